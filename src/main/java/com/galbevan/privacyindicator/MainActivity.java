/*
 * Marks the app as in front in the shared preferences on every resume, and as not in front on
 * every pause. On the first resume it also builds the usage history dialog and shows it. The key
 * string equals PreferenceStore's prefix plus app_foreground, so every reader of that store sees
 * the same flag.
 */
package com.galbevan.privacyindicator;

import androidx.appcompat.app.AppCompatActivity;

import com.galbevan.privacyindicator.dialog.UsageHistoryDialog;
import com.galbevan.privacyindicator.util.PreferenceStore;

/**
 * The launcher activity: it opens the usage history, and tells the dialog and the indicator
 * service through the app_foreground preference whether the app is in front.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Must stay equal to PreferenceStore's prefix plus "app_foreground"; otherwise this flag and
     * the stored default of false would be two separate keys.
     */
    private static final String APP_FOREGROUND = "com.example.privacyindicatorpref_app_foreground";

    private UsageHistoryDialog usageHistoryDialog;

    @Override
    protected void onResume() {
        super.onResume();
        // apply() updates the in-memory preferences at once and writes to disk later.
        new PreferenceStore(this).preferences.edit().putBoolean(APP_FOREGROUND, true).apply();
        // Made after the first write, so that write starts no second load beside the dialog's own.
        // The app has no billing code: the free tier is what runs.
        if (usageHistoryDialog == null) {
            usageHistoryDialog = new UsageHistoryDialog(this, false);
            usageHistoryDialog.showDialog();
        }
    }

    @Override
    protected void onPause() {
        new PreferenceStore(this).preferences.edit().putBoolean(APP_FOREGROUND, false).apply();
        super.onPause();
    }
}
