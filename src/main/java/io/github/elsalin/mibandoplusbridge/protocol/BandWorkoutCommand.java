/*
 * Parses the band's workout commands and builds the phone's replies as XiaomiProto messages. The
 * parse methods share the is check and return null for any command that does not match. isValidFix
 * screens phone fixes before location wraps them for the band.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

/**
 * The band's workout commands (type 8): an open request (subtype 30) asking the phone for GPS, the
 * phone's open reply (status, 2, 10 with status 0 ready, 3 no permission, 5 no background
 * permission), status events (subtype 26: 0 started, 1 resumed, 2 paused, 3 finished) and the
 * phone's location fixes (subtype 31).
 */
public final class BandWorkoutCommand {
    public static final int COMMAND_TYPE = 8;
    public static final int SUBTYPE_STATUS = 26;
    public static final int SUBTYPE_OPEN = 30;
    public static final int SUBTYPE_LOCATION = 31;

    public record OpenRequest(int sport) {}

    public record StatusEvent(int status, int sport, boolean hasActivityFiles) {}

    public record LocationFix(double latitude, double longitude, double altitude, float accuracy,
                              float speed, float bearing, long timeMs) {}

    private BandWorkoutCommand() {}

    /**
     * Returns null unless this is an open request that carries a sport.
     */
    public static OpenRequest parseOpenWatch(XiaomiProto.Command command) {
        if (!is(command, SUBTYPE_OPEN) || !command.getWorkout().hasSport()) return null;
        return new OpenRequest(command.getWorkout().getSport());
    }

    public static StatusEvent parseStatusWatch(XiaomiProto.Command command) {
        if (!is(command, SUBTYPE_STATUS) || !command.getWorkout().hasStatus()) return null;
        XiaomiProto.Workout workout = command.getWorkout();
        // sport is read even when unset, giving the protobuf default. hasActivityFiles is true
        // when at least one activity file is listed.
        return new StatusEvent(workout.getStatus(), workout.getSport(), workout.getActivityFileCount() > 0);
    }

    /** A fix needs a time, finite coordinates in range, not exactly 0,0, and a non-negative accuracy. */
    public static boolean isValidFix(LocationFix fix) {
        // Examples: latitude 91 fails the range check, 0,0 fails the exact-origin check, and NaN
        // accuracy fails the finiteness check. A time of 0 or less is rejected.
        return fix != null && fix.timeMs() > 0
                && Double.isFinite(fix.latitude()) && Math.abs(fix.latitude()) <= 90
                && Double.isFinite(fix.longitude()) && Math.abs(fix.longitude()) <= 180
                && !(fix.latitude() == 0 && fix.longitude() == 0)
                && Float.isFinite(fix.accuracy()) && fix.accuracy() >= 0;
    }

    public static XiaomiProto.Command openReplyGpsReady() {
        return openReply(0);
    }

    public static XiaomiProto.Command openReplyNoPermission() {
        return openReply(3);
    }

    public static XiaomiProto.Command openReplyNoBackgroundPermission() {
        return openReply(5);
    }

    /**
     * Callers are expected to pass the fix through isValidFix first. Every field is copied
     * unchanged, with the time in milliseconds.
     */
    public static XiaomiProto.Command location(LocationFix fix) {
        return XiaomiProto.Command.newBuilder().setType(COMMAND_TYPE).setSubtype(SUBTYPE_LOCATION)
                .setWorkout(XiaomiProto.Workout.newBuilder().setLocation(XiaomiProto.WorkoutLocation.newBuilder()
                        .setLatitude(fix.latitude()).setLongitude(fix.longitude()).setAltitude(fix.altitude())
                        .setAccuracy(fix.accuracy()).setSpeed(fix.speed()).setBearing(fix.bearing())
                        .setTimeMs(fix.timeMs())))
                .build();
    }

    private static XiaomiProto.Command openReply(int status) {
        // The reply list is the status followed by 2 and 10: openReplyNoPermission sends [3, 2,
        // 10].
        return XiaomiProto.Command.newBuilder().setType(COMMAND_TYPE).setSubtype(SUBTYPE_OPEN)
                .setWorkout(XiaomiProto.Workout.newBuilder().addOpenReply(status).addOpenReply(2).addOpenReply(10))
                .build();
    }

    private static boolean is(XiaomiProto.Command command, int subtype) {
        // The phone's open reply also uses subtype 30. A workout that carries open-reply values is
        // therefore never mistaken for a band request.
        return command != null && command.getType() == COMMAND_TYPE && command.getSubtype() == subtype
                && command.hasWorkout() && command.getWorkout().getOpenReplyCount() == 0;
    }
}
