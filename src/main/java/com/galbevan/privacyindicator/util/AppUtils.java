/*
 * Static helpers that read installed apps through the PackageManager, format durations, open the
 * system app details screen, and turn the indicator's size and position settings into pixels. A
 * lookup of a missing package falls back to an empty label, the default icon or an empty
 * permission list instead of throwing. Size and position come from a new PreferenceStore on every
 * call, so they reflect whatever is stored at that moment.
 */
package com.galbevan.privacyindicator.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the service, the history dialog and its adapter.
 */
public class AppUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * The installed app's label; empty when the package is null or not installed.
     */
    public static String getAppLabel(Context context, String packageName) {
        // Returned before any PackageManager call is made.
        if (packageName == null) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags of 0 fetch only the base application info, which is enough to get the label.
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The installed app's icon; the system's default app icon when it is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        if (packageName != null) {
            try {
                return packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return packageManager.getDefaultActivityIcon();
    }

    /**
     * A length of time as "5s", "1m 05s" or "2h 03m 05s".
     */
    public static String formatDuration(long millis) {
        // Negative durations count as zero. Example: 3,725,000 ms gives 3725 s, so hours 1,
        // minutes 3725 % 3600 / 60 = 2, seconds 5, giving "1h 02m 05s". 65,000 ms gives "1m 05s",
        // and 999 ms gives "0s".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%dh %02dm %02ds", hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format(Locale.US, "%dm %02ds", minutes, seconds);
        }
        return seconds + "s";
    }

    /**
     * Opens the system's app details screen for the package, where its permissions are changed.
     */
    public static void openAppSettings(String packageName, Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        // Needed because the context may be a service or the application, and these cannot start
        // an activity without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // The null check covers an environment that has no UI mode service.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * The indicator's diameter in dp.
     */
    public static int getIndicatorSize(Context context) {
        // Returns dp, which callers pass through toPixels; the default of 12 at density 2 becomes
        // 24 px.
        return new PreferenceStore(context).getInt("com.example.privacyindicatorpref_indicator_size");
    }

    public static int toPixels(Context context, int dp) {
        // Rounds to the nearest whole pixel: 12 dp at density 1.5 is 18.0 px, and 5 dp at density
        // 1.5 is 7.5, which becomes 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * The indicator's left and top margins in px, from the preference "left,top" in dp.
     */
    public static int[] getIndicatorPosition(Context context) {
        // Expects two comma-separated integers, each trimmed, so "30, 40" works; fewer parts or
        // non-digits throw. The default "8,8" at density 2 gives {16, 16}.
        String[] margins = new PreferenceStore(context).getString("com.example.privacyindicatorpref_indicator_position").split(",");
        return new int[]{
                toPixels(context, Integer.parseInt(margins[0].trim())),
                toPixels(context, Integer.parseInt(margins[1].trim()))
        };
    }

    /**
     * The permissions that the app's manifest requests; empty when the package is null or not
     * installed.
     */
    public static List<String> getRequestedPermissions(Context context, String packageName) {
        if (packageName == null) {
            return new ArrayList<>();
        }
        try {
            String[] permissions = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            // The field is null for an app that requests no permissions. Arrays.asList returns a
            // fixed-size list backed by the array, so callers must not add to it or remove from
            // it.
            return permissions == null ? new ArrayList<>() : Arrays.asList(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            return new ArrayList<>();
        }
    }
}
