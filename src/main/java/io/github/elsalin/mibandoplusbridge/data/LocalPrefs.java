/*
 * Wraps one named SharedPreferences file in private mode. Instances come only from open, and the
 * getters pass a fallback for missing keys.
 */
package io.github.elsalin.mibandoplusbridge.data;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's private preference files under shared_prefs, opened by name. */
public final class LocalPrefs {
    private final SharedPreferences prefs;

    private LocalPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static LocalPrefs open(Context context, String name) {
        // The application context keeps the wrapper from holding a shorter-lived context.
        return new LocalPrefs(context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String fallback) {
        return prefs.getString(key, fallback);
    }

    public boolean getBoolean(String key, boolean fallback) {
        return prefs.getBoolean(key, fallback);
    }

    public int getInt(String key, int fallback) {
        return prefs.getInt(key, fallback);
    }

    public long getLong(String key, long fallback) {
        return prefs.getLong(key, fallback);
    }

    /**
     * Returns the platform editor; changes take effect only when the caller commits or applies it.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
