/*
 * Decodes a sport-detail file into per-second samples and packs them into chart series. A header
 * selects the layout, and a nibble mask at byte 8 says which value groups each point holds. Blocks
 * of points follow, each with a count and a start timestamp. Values outside plausible ranges are
 * ignored, points with no usable value are dropped, and long recordings are thinned to MAX_POINTS.
 * Any layout or length mismatch throws UNSUPPORTED_SPORT_FILE.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses the running/walking sport-detail binary into per-series chart payloads. */
public final class SportDetailsParser {
    private static final int MAX_POINTS = 1500;
    private static final int STEP_LENGTH_FLOOR_CM = 35;
    private static final int GROUP_HR = 1, GROUP_STEP_LENGTH = 4, GROUP_CADENCE = 7, GROUP_PACE = 8;
    /**
     * Byte width of each value group, indexed by group number; the mode-5 layout uses only the
     * first 9.
     */
    private static final int[] RUN_WALK_GROUP_BYTES = {
            1, 1, 1, 1, 1, 4, 1, 1, 2, 2, 2, 2, 2
    };

    public static final class Details {
        public final long startMs;
        public final long endMs;
        public final int points;
        public final String payload;
        Details(long startMs, long endMs, int points, String payload) {
            this.startMs = startMs; this.endMs = endMs; this.points = points; this.payload = payload;
        }
    }

    private SportDetailsParser() {}

    public static Details parse(byte[] bin) {
        if (bin == null || bin.length < 16) throw unsupported();
        int flags = bin[6] & 0xff;
        // The flag byte needs its top bit set, its low two bits clear, and bits 2–6 equal to 22.
        if ((flags & 0x80) == 0 || (flags & 3) != 0) throw unsupported();
        if (((flags & 0x7f) >>> 2) != 22) throw unsupported();
        int mode = bin[5] & 0xff;
        if (mode != 5 && mode != 8) throw unsupported();
        int nibbleOffset = mode == 5 ? 5 : 7;
        int groupCount = mode == 5 ? 9 : RUN_WALK_GROUP_BYTES.length;
        int blockHeaderSize = mode == 5 ? 17 : 27;
        // Blocks start right after the nibble mask: 13 mask nibbles fill bytes 8–14, so mode 8
        // starts at 15, and 9 nibbles fill bytes 8–12, so mode 5 starts at 13.
        int off = nibbleOffset + 8;
        if (bin.length < off + 4) throw unsupported();
        int pointSize = 0;
        // Bit 8 of a group's nibble marks the group present. Example: groups 1 and 5 present give
        // 1 + 4 = 5 bytes per point.
        for (int i = 0; i < groupCount; i++) {
            if ((nibble(bin, 8, i) & 8) != 0) pointSize += RUN_WALK_GROUP_BYTES[i];
        }
        if (pointSize == 0) throw unsupported();
        // The last 4 bytes are never read as block data.
        int limit = bin.length - 4;
        List<long[]> parsed = new ArrayList<>();
        while (off < limit) {
            if (off > limit - blockHeaderSize) throw unsupported();
            int points = leInt(bin, off + 4);
            long ts = Integer.toUnsignedLong(leInt(bin, off + 8));
            off += blockHeaderSize;
            // The long product keeps a huge count from overflowing past the bounds check.
            if (points < 0 || (long) points * pointSize > limit - off) throw unsupported();
            // Timestamps are whole seconds and advance by one per point within a block.
            for (int p = 0; p < points; p++, ts++) {
                int hr = 0, freq = 0, pace = 0, stride = 0;
                for (int g = 0; g < groupCount; g++) {
                    if ((nibble(bin, 8, g) & 8) == 0) continue;
                    int width = RUN_WALK_GROUP_BYTES[g];
                    int value = readUnsigned(bin, off, width);
                    off += width;
                    // Each group's bytes are consumed even when its value is out of range or the
                    // group is unnamed.
                    if (g == GROUP_HR && value >= 30 && value <= 250) hr = value;
                    else if (g == GROUP_STEP_LENGTH && value > STEP_LENGTH_FLOOR_CM && value <= 250) stride = value;
                    else if (g == GROUP_CADENCE && value > 0 && value <= 300) freq = value;
                    else if (g == GROUP_PACE && value >= 30 && value <= 7200) pace = value;
                }
                // A point with zero timestamp or no usable value is skipped.
                if (ts > 0 && (hr > 0 || freq > 0 || pace > 0 || stride > 0))
                    parsed.add(new long[]{ts, hr, freq, pace, stride});
            }
        }
        if (parsed.size() < 2) throw unsupported();
        // The start comes from header bytes 0–3, or from the first point when that is zero.
        long start = Integer.toUnsignedLong(leInt(bin, 0));
        long firstPoint = parsed.get(0)[0];
        long lastPoint = parsed.get(parsed.size() - 1)[0];
        // Example: header start 0, first point 100 and last 160 give startMs 100000 and endMs
        // 160000; endMs is always at least a second after startMs.
        long startMs = (start > 0 ? start : firstPoint) * 1000L;
        long endMs = Math.max(startMs + 1000L, Math.max(lastPoint, firstPoint) * 1000L);
        List<long[]> sampled = downsample(parsed);
        String payload = buildPayload(sampled);
        if (payload == null) throw unsupported();
        return new Details(startMs, endMs, sampled.size(), payload);
    }

    private static String buildPayload(List<long[]> points) {
        // Each series reads "2,time,<name>" followed by time,value pairs; zero values are omitted.
        StringBuilder hr = new StringBuilder("2,time,heartRate");
        StringBuilder freq = new StringBuilder("2,time,frequency");
        StringBuilder pace = new StringBuilder("2,time,pace");
        StringBuilder stride = new StringBuilder("2,time,stride");
        int hrCount = 0, freqCount = 0, paceCount = 0, strideCount = 0;
        for (long[] point : points) {
            long t = point[0];
            if (point[1] > 0) { hr.append(',').append(t).append(',').append(point[1]); hrCount++; }
            if (point[2] > 0) { freq.append(',').append(t).append(',').append(point[2]); freqCount++; }
            if (point[3] > 0) { pace.append(',').append(t).append(',').append(point[3]); paceCount++; }
            if (point[4] > 0) { stride.append(',').append(t).append(',').append(point[4]); strideCount++; }
        }
        JSONObject obj = new JSONObject();
        try {
            // A series needs at least two values to be included; with none included the payload is
            // null.
            if (hrCount >= 2) obj.put("heartRate", hr.toString());
            if (freqCount >= 2) obj.put("frequency", freq.toString());
            if (paceCount >= 2) obj.put("pace", pace.toString());
            if (strideCount >= 2) obj.put("stride", stride.toString());
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return obj.length() == 0 ? null : obj.toString();
    }

    private static List<long[]> downsample(List<long[]> points) {
        if (points.size() <= MAX_POINTS) return points;
        List<long[]> out = new ArrayList<>(MAX_POINTS);
        int last = points.size() - 1;
        // Evenly spaced indices keep the first and last point. Example: 3000 points give i * 2999
        // / 1499, so i = 1499 maps to 2999.
        for (int i = 0; i < MAX_POINTS; i++) {
            out.add(points.get((int) ((long) i * last / (MAX_POINTS - 1))));
        }
        return out;
    }

    private static int nibble(byte[] value, int offset, int index) {
        // Even indices take the high nibble of their byte.
        int b = value[offset + index / 2] & 0xff;
        return ((index % 2 == 0) ? (b >>> 4) : b) & 0x0f;
    }

    private static int readUnsigned(byte[] value, int offset, int width) {
        // Little-endian, unsigned for widths up to 3.
        int out = 0;
        for (int i = 0; i < width; i++) out |= (value[offset + i] & 0xff) << (i * 8);
        return out;
    }

    private static int leInt(byte[] value, int offset) {
        return (value[offset] & 0xff)
                | ((value[offset + 1] & 0xff) << 8)
                | ((value[offset + 2] & 0xff) << 16)
                | ((value[offset + 3] & 0xff) << 24);
    }

    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException("UNSUPPORTED_SPORT_FILE");
    }
}
