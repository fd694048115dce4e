/*
 * Checks the Room database through TestSupport's helpers, which run every query off the main
 * thread. The first test inserts two records and reads them back with every column, then deletes
 * one and then all. The second writes a database file by hand in the shape Room expects. It then
 * checks that Room opens the file, adds to it, and opens it again after closing. Each test closes
 * the singleton afterwards so the next test gets a new database.
 */
package com.galbevan.privacyindicator.Database;

import static com.galbevan.privacyindicator.TestSupport.closeDatabase;
import static com.galbevan.privacyindicator.TestSupport.inBackground;
import static com.galbevan.privacyindicator.TestSupport.store;
import static com.galbevan.privacyindicator.TestSupport.storedRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galbevan.privacyindicator.model.UsageHistory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageHistoryDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        closeDatabase();
    }

    @Test
    public void recordsAreListedWithEveryFieldAndDeleted() throws Exception {
        store("com.example.camera", "indicator_type_camera", 1000, 4000);
        // A null package name is accepted, and the read-back keeps it null.
        store(null, "indicator_type_mic", 5000, 9000);

        List<UsageHistory> records = storedRecords();
        assertEquals(2, records.size());
        UsageHistory camera = records.get(0);
        UsageHistory mic = records.get(1);
        // Stored with id 0, the record comes back with a positive generated id.
        assertTrue(camera.getId() > 0);
        assertNotEquals(camera.getId(), mic.getId());
        assertEquals(1000, camera.getStartTime());
        assertEquals(4000, camera.getEndTime());
        assertEquals("com.example.camera", camera.getPackageName());
        assertEquals("indicator_type_camera", camera.getIndicatorType());
        assertNull(mic.getPackageName());
        assertEquals("indicator_type_mic", mic.getIndicatorType());

        UsageHistoryDao dao = PrivacyIndicatorDatabase.getInstance(context).usageHistoryDao();
        inBackground(() -> {
            // The record passed here is the one read back, so it carries the stored id.
            dao.delete(camera);
            return null;
        });
        records = storedRecords();
        assertEquals(1, records.size());
        // Only the mic record remains, matched by its id.
        assertEquals(mic.getId(), records.get(0).getId());

        inBackground(() -> {
            dao.deleteAll();
            return null;
        });
        assertTrue(storedRecords().isEmpty());
    }

    @Test
    public void fileWrittenBeforeOpensAgainAndPassesSchemaCheck() throws Exception {
        // A file with the table but without Room's identity table: Room validates its schema.
        File file = context.getDatabasePath("privacy_indicator_db");
        // The databases directory may not exist yet in a fresh data directory.
        file.getParentFile().mkdirs();
        SQLiteDatabase written = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Matches the columns that the usage_history entity maps. The id autoincrements and is
        // required, both times are required integers, and the two text columns are nullable.
        written.execSQL("CREATE TABLE IF NOT EXISTS `usage_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `packageName` TEXT, `indicatorType` TEXT)");
        ContentValues values = new ContentValues();
        values.put("startTime", 1000L);
        values.put("endTime", 2000L);
        values.put("packageName", "com.example.camera");
        values.put("indicatorType", "indicator_type_camera");
        written.insert("usage_history", null, values);
        // A version above 0 makes Room treat the file as already created, so it checks the schema
        // instead of creating tables.
        written.setVersion(1);
        written.close();

        // This first read opens the file through Room, which must accept the hand-written table.
        assertEquals("com.example.camera", storedRecords().get(0).getPackageName());
        store("com.example.recorder", "indicator_type_mic", 3000, 4000);

        // Opened again, now with the identity that Room wrote.
        closeDatabase();
        // Two rows after reopening show that both the hand-written row and the new one survived.
        assertEquals(2, storedRecords().size());
    }
}
