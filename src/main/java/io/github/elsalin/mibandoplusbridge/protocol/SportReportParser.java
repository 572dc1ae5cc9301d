/*
 * Decodes a binary sport summary into a Session. parse checks the header bytes, takes a field
 * layout from SportReportLayouts, and has read decode the fields that layout allows. session then
 * turns seconds into milliseconds, checks the values against fixed ranges and maps the sport type
 * to a mode and a display name. A payload that fails any check throws IllegalArgumentException
 * whose message is a short code string. The last four bytes of the payload are never read as
 * fields.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import java.util.HashMap;
import java.util.Map;

public final class SportReportParser {
    private SportReportParser() {
    }

    static Session parse(byte[] payload) {
        // Twelve bytes is the eight-byte header plus the four trailing bytes that read excludes.
        if (payload.length < 12) {
            throw unsupported("UNSUPPORTED_SPORT_FILE");
        }
        int sportBits = payload[6] & 0xFF;
        // Byte 6 needs its top bit set and its low two bits equal to 01. For example, 0xA9 passes,
        // and (0xA9 & 0x7F) >>> 2 gives base type 10.
        if ((sportBits & 0x80) == 0 || (sportBits & 3) != 1) {
            throw unsupported("UNSUPPORTED_SPORT_FILE");
        }
        int baseType = (sportBits & 0x7F) >>> 2;
        // Base type 10 borrows the layout of type 9, but map still receives the raw base type, so
        // 10 keeps its own mode.
        int displayType = baseType == 10 ? 9 : baseType;
        SportReportLayouts.Layout layout = SportReportLayouts.layout(
                displayType, payload[5] & 0xFF);
        // The validity bitmap has to end before the four trailing bytes. For example, a 16-byte
        // payload leaves a limit of 12, so validityBytes can be at most 4.
        if (layout == null || 8 + layout.validityBytes > payload.length - 4) {
            throw unsupported("UNSUPPORTED_SPORT_FILE");
        }
        return session(baseType, payload, read(payload, layout));
    }

    private static Map<String, Long> read(byte[] payload,
            SportReportLayouts.Layout layout) {
        // Validity flags start at byte 8, most significant bit first.
        boolean[] values = new boolean[layout.flags.length];
        for (int i = 0; i < layout.flags.length; i++) {
            int byteIndex = 8 + (i / 8);
            // Flag i sits in byte 8 + i/8 under the mask 1 << (7 - i%8). For example, i = 9 reads
            // byte 9 with mask 0x40.
            int mask = 1 << (7 - i % 8);
            values[i] = (payload[byteIndex] & mask) != 0;
        }
        Map<String, Integer> flagIndex = new HashMap<>();
        for (int i = 0; i < layout.flags.length; i++) {
            // If two flags share a name, the later index wins.
            flagIndex.put(layout.flags[i], i);
        }
        Map<String, Long> parsed = new HashMap<>();
        // Field values are packed right after the bitmap, in layout order. A skipped field takes
        // no bytes, so offset moves only for included fields.
        int offset = 8 + layout.validityBytes;
        int limit = payload.length - 4;
        for (SportReportLayouts.Field field : layout.fields) {
            if (!included(field, values, flagIndex, parsed)) {
                continue;
            }
            // This tests offset + bytes > limit in a form that cannot overflow. For example, limit
            // 20, offset 18 and 4 bytes gives 18 > 16, so the payload is rejected.
            if (offset > limit - field.bytes) {
                throw unsupported("UNSUPPORTED_SPORT_FILE");
            }
            parsed.put(field.name,
                    field.floating ? 0L : unsigned(payload, offset, field.bytes));
            offset += field.bytes;
        }
        return parsed;
    }

    private static boolean included(SportReportLayouts.Field field,
            boolean[] flags, Map<String, Integer> flagIndex,
            Map<String, Long> values) {
        // A gate has to name a known flag, and that flag has to be set.
        if (field.gate != null) {
            Integer index = flagIndex.get(field.gate);
            if (index == null || !flags[index]) {
                return false;
            }
        }
        if (field.when == null) {
            return true;
        }
        // values holds only fields read earlier, so a field's when condition must refer to a field
        // that comes before it in the layout.
        Long value = values.get(field.when);
        if (value == null || field.values == null) {
            return false;
        }
        for (int allowed : field.values) {
            if (value == allowed) {
                return true;
            }
        }
        return false;
    }

    private static long unsigned(byte[] payload, int offset, int bytes) {
        long value = 0L;
        for (int i = 0; i < bytes; i++) {
            // Little-endian: the bytes 0x10 0x27 give 0x2710, which is 10000.
            value |= (payload[offset + i] & 0xFFL) << (i * 8);
        }
        return value;
    }

    private static Session session(int baseType, byte[] payload,
            Map<String, Long> fields) {
        // The first four payload bytes stand in for the start time, in seconds, when startTime was
        // not read.
        long payloadStart = unsigned(payload, 0, 4);
        long start = fields.getOrDefault("startTime", payloadStart) * 1_000L;
        Long end = fields.get("endTime");
        long totalDuration = fields.getOrDefault("totalDuration", 0L);
        // The end time is endTime if present, else start plus totalDuration. Otherwise it equals
        // start and fails the check below. For example, a start of 1000 s and a duration of 600 s
        // give 1_000_000 to 1_600_000 ms.
        long endTime = end != null ? end * 1_000L
                : (totalDuration != 0L ? start + totalDuration * 1_000L : start);
        // 172_800_000 ms is 48 hours, the longest span allowed.
        if (start < 0L || endTime <= start || endTime - start > 172_800_000L) {
            throw unsupported("INVALID_SPORT_TIMESTAMP");
        }
        // totalCalories takes precedence over activeCalories.
        Integer calories = first(fields, "totalCalories", "activeCalories");
        Integer distance = narrow(fields.get("totalDistance"));
        Integer stepValue = narrow(fields.get("totalSteps"));
        Integer jumpValue = narrow(fields.get("totalJumps"));
        Integer heart = narrow(fields.get("avgHeartRate"));
        // A value outside its range is dropped to null instead of rejecting the session.
        if (heart != null && (heart < 1 || heart > 250)) {
            heart = null;
        }
        Integer duration = narrow(fields.get("totalDuration"));
        if (duration != null && (duration < 1 || duration > 172_800)) {
            duration = null;
        }
        Integer bestPace = narrow(fields.get("bestPace"));
        if (bestPace != null && (bestPace < 30 || bestPace > 7_200)) {
            bestPace = null;
        }
        Mapped mapped = map(baseType, narrow(fields.get("subSportType")));
        // bestPace is kept only for mode 3.
        if (mapped.mode != 3) {
            bestPace = null;
        }
        // Only the base-type-14 mapping sets repsAreJumps, so reps come from totalJumps there and
        // from totalSteps everywhere else.
        Integer activityCount = mapped.repsAreJumps ? jumpValue : stepValue;
        return new Session(mapped.mode, mapped.name, start, endTime, calories,
                distance, activityCount, heart, duration, bestPace);
    }

    private static Integer first(Map<String, Long> fields, String preferred,
            String fallback) {
        Integer value = narrow(fields.get(preferred));
        return value != null ? value : narrow(fields.get(fallback));
    }

    private static Integer narrow(Long value) {
        // Negative values and values above Integer.MAX_VALUE count as absent.
        return value == null || value < 0L || value > Integer.MAX_VALUE
                ? null : value.intValue();
    }

    private static Mapped map(int baseType, Integer subSport) {
        switch (baseType) {
            case 3:
                return indoor(subSport);
            case 14:
                return new Mapped(908, "跳绳", true);
            case 22:
                return foot(subSport);
            case 23:
                // Base type 23 accepts a missing sub-sport or sub-sport 6. Any other sub-sport is
                // rejected.
                return subSport == null || subSport == 6
                        ? new Mapped(3, "户外骑行", false)
                        : unsupportedMapped();
            case 8:
                return new Mapped(35, "自由活动", false);
            case 9:
                return new Mapped(7, "泳池游泳", false);
            case 10:
                return new Mapped(809, "开放水域游泳", false);
            default:
                return unsupportedMapped();
        }
    }

    private static Mapped foot(Integer subSport) {
        if (subSport == null) {
            return unsupportedMapped();
        }
        switch (subSport) {
            case 1:
                return new Mapped(2, "户外跑步", false);
            case 2:
            // Sub-sports 2 and 207 share mode 1.
            case 207:
                return new Mapped(1, "健走", false);
            case 4:
                return new Mapped(36, "登山", false);
            case 5:
                return new Mapped(37, "越野跑", false);
            case 15:
                return new Mapped(506, "徒步", false);
            default:
                return unsupportedMapped();
        }
    }

    private static Mapped indoor(Integer subSport) {
        if (subSport == null) {
            return unsupportedMapped();
        }
        switch (subSport) {
            case 3:
                return new Mapped(10, "室内跑步", false);
            case 333:
                return new Mapped(19, "室内健走", false);
            default:
                return unsupportedMapped();
        }
    }

    /**
     * It is declared to return Mapped but always throws, so it can stand in return expressions.
     */
    private static Mapped unsupportedMapped() {
        throw unsupported("UNSUPPORTED_SPORT_TYPE");
    }

    private static IllegalArgumentException unsupported(String code) {
        return new IllegalArgumentException(code);
    }

    /**
     * Returns the same name strings that map attaches to its twelve modes. Any other mode gets a
     * generic fallback name.
     */
    public static String name(int mode) {
        switch (mode) {
            case 1:
                return "健走";
            case 2:
                return "户外跑步";
            case 3:
                return "户外骑行";
            case 7:
                return "泳池游泳";
            case 10:
                return "室内跑步";
            case 19:
                return "室内健走";
            case 35:
                return "自由活动";
            case 36:
                return "登山";
            case 37:
                return "越野跑";
            case 506:
                return "徒步";
            case 809:
                return "开放水域游泳";
            case 908:
                return "跳绳";
            default:
                return "运动";
        }
    }

    /**
     * Times are in milliseconds and duration is in seconds. A null Integer means the field was
     * missing or out of range.
     */
    static final class Session {
        final int mode;
        final String name;
        final long startMs;
        final long endMs;
        final Integer calories;
        final Integer distance;
        final Integer reps;
        final Integer heart;
        final Integer duration;
        final Integer bestPace;

        Session(int mode, String name, long startMs, long endMs,
                Integer calories, Integer distance, Integer reps, Integer heart,
                Integer duration, Integer bestPace) {
            this.mode = mode;
            this.name = name;
            this.startMs = startMs;
            this.endMs = endMs;
            this.calories = calories;
            this.distance = distance;
            this.reps = reps;
            this.heart = heart;
            this.duration = duration;
            this.bestPace = bestPace;
        }
    }

    private static final class Mapped {
        final int mode;
        final String name;
        final boolean repsAreJumps;

        Mapped(int mode, String name, boolean repsAreJumps) {
            this.mode = mode;
            this.name = name;
            this.repsAreJumps = repsAreJumps;
        }
    }
}
