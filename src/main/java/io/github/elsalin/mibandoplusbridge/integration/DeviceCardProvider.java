package io.github.elsalin.mibandoplusbridge.integration;

import android.net.Uri;

/** The device card's content URI; the live service notifies it whenever the band state changes. */
public final class DeviceCardProvider {
    public static final Uri URI = Uri.parse("content://io.github.elsalin.mibandoplusbridge.devicecard/card");

    private DeviceCardProvider() {}
}
