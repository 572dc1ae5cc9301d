/*
 * Maps a feature flag and an Android call state to the Bluetooth link level to request.
 */
package io.github.elsalin.mibandoplusbridge.notify;

import android.telephony.TelephonyManager;

public final class WatchCallRoute {

    public enum Link {
        NONE,
        PROFILE,
        HANDSET
    }

    private WatchCallRoute() {}

    public static Link link(boolean enabled, int androidState) {
        if (!enabled || androidState == TelephonyManager.CALL_STATE_IDLE) {
            return Link.NONE;
        }
        // Any non-idle state other than OFFHOOK, such as ringing, gets PROFILE.
        return androidState == TelephonyManager.CALL_STATE_OFFHOOK
                ? Link.HANDSET
                : Link.PROFILE;
    }
}
