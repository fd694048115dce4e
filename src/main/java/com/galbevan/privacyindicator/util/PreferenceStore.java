/*
 * Wraps the default SharedPreferences with a table of per-key defaults that the constructor
 * builds, so each getter falls back to the app's starting value when nothing is stored. Keys are
 * passed in full, prefix included. A key with no entry in the table, or whose default has another
 * type, falls back to false, 0 or an empty string. Each instance rebuilds the table and reads a
 * string array from resources, so callers that make one per call pay that cost every time.
 */
package com.galbevan.privacyindicator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.galbevan.privacyindicator.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, in its one SharedPreferences. Each getter returns the stored value, or the
 * key's default when nothing is stored.
 */
public class PreferenceStore {
    private static final String PREFIX = "com.example.privacyindicatorpref_";
    /**
     * Holds Boolean, Integer or String values; each getter checks the type before using one.
     */
    private final Map<String, Object> defaults = new HashMap<>();

    /**
     * Public so callers can edit values and register listeners directly; writes through it bypass
     * the defaults table.
     */
    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaults.put(PREFIX + "camera_indicator", true);
        defaults.put(PREFIX + "mic_indicator", true);
        defaults.put(PREFIX + "sound_indicator", false);
        defaults.put(PREFIX + "vibration_indicator", false);
        defaults.put(PREFIX + "app_foreground", false);
        defaults.put(PREFIX + "indicator_color_camera", Color.rgb(0x4C, 0xAF, 0x50));
        defaults.put(PREFIX + "indicator_color_mic", Color.rgb(0xFF, 0x98, 0x00));
        defaults.put(PREFIX + "indicator_color_common", Color.rgb(0xF4, 0x43, 0x36));
        defaults.put(PREFIX + "indicator_color_border", Color.WHITE);
        defaults.put(PREFIX + "indicator_color_shadow", Color.BLACK);
        defaults.put(PREFIX + "border_width", 0);
        defaults.put(PREFIX + "shadow_radius", 0);
        // Diameter in dp.
        defaults.put(PREFIX + "indicator_size", 12);
        // Left and top margins in dp, as "left,top".
        defaults.put(PREFIX + "indicator_position", "8,8");
        // The first animation after "none", so a fresh install animates.
        defaults.put(PREFIX + "indicator_animation", context.getResources().getStringArray(R.array.list_animation)[1]);
    }

    public boolean getBoolean(String key) {
        Object value = defaults.get(key);
        // Example: "com.example.privacyindicatorpref_camera_indicator" with nothing stored gives
        // true, while a key missing from the table gives false.
        return preferences.getBoolean(key, value instanceof Boolean && (Boolean) value);
    }

    public int getInt(String key) {
        Object value = defaults.get(key);
        // If the key holds a stored value of another type, SharedPreferences throws
        // ClassCastException instead of using the default.
        return preferences.getInt(key, value instanceof Integer ? (Integer) value : 0);
    }

    public String getString(String key) {
        Object value = defaults.get(key);
        return preferences.getString(key, value instanceof String ? (String) value : "");
    }
}
