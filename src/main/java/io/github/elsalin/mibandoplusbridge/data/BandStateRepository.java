/*
 * Answers whether a band is bound by reading the "registered" flag in the band-state preferences,
 * which is false when the file or key is absent.
 */
package io.github.elsalin.mibandoplusbridge.data;

import android.content.Context;

/** Reads the saved band binding in band-state. */
public final class BandStateRepository {
    private final Context context;

    public BandStateRepository(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isRegistered() {
        return LocalPrefs.open(context, "band-state").getBoolean("registered", false);
    }
}
