package io.github.elsalin.mibandoplusbridge.protocol;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

/** Reads the band's notification commands. */
public final class BandNotificationCommand {
    public static final String CALL_PACKAGE = "phone";

    private BandNotificationCommand() {}

    /** Incoming calls are posted under the "phone" package, not as ordinary notifications. */
    public static boolean isCall(XiaomiProto.Notification3 notification) {
        return notification != null && CALL_PACKAGE.equals(notification.getPackage());
    }
}
