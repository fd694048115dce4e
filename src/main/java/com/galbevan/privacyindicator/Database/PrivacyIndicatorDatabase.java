/*
 * Holds the Room database for usage history and hands out its DAO and one lazily built,
 * synchronized instance per process. It is built on the application context, and with no migration
 * supplied, a version change drops the tables and recreates them, losing stored history.
 */
package com.galbevan.privacyindicator.Database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class PrivacyIndicatorDatabase extends RoomDatabase {
    private static PrivacyIndicatorDatabase instance = null;

    public abstract UsageHistoryDao usageHistoryDao();

    public static synchronized PrivacyIndicatorDatabase getInstance(Context context){
        if(instance == null){
            instance = Room.databaseBuilder(
                    context.getApplicationContext(),
                    PrivacyIndicatorDatabase.class, "privacy_indicator_db")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }
}
