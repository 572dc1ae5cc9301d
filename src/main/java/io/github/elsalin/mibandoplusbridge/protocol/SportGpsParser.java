/*
 * Decodes a binary sport GPS file into latitude, longitude and timestamp samples (plus altitude
 * for version 2), thins them to at most MAX_POINTS, and renders them with payload; paceSeries and
 * fastestPace derive pace text from such strings. parse checks header bytes 5 and 6, sends version
 * 2 to parseFixedStride and handles versions 3 to 5 itself. Both read field-presence flags from
 * byte 8 to size each point record, skip points with invalid coordinates and need at least two
 * valid points. Binary values are little-endian, parse rejections throw IllegalArgumentException,
 * and the pace methods return null instead.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Parses sport GPS bin files (versions 2 to 5) into a text payload
 * ("5,0,0,0,0,0" followed by "timestampMs,lat,lon,0,value" per point).
 * Other formats are rejected as unsupported.
 */
public final class SportGpsParser {
    /** A parsed GPS track. */
    public static final class Track {
        /**
         * Timeline start from the file header, or the first valid sample's time when the header
         * holds zero.
         */
        public final long startMs;
        /**
         * At least one second after startMs.
         */
        public final long endMs;
        /**
         * Number of points after downsampling, matching the points in payload.
         */
        public final int points;
        /** Text GPS payload built by {@link #payload(List)}. */
        public final String payload;

        Track(long startMs, long endMs, int points, String payload) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.points = points;
            this.payload = payload;
        }
    }

    /**
     * Upper bound on emitted points, enforced by downsample.
     */
    private static final int MAX_POINTS = 1500;

    private SportGpsParser() {}

    /**
     * Byte 6 must have its high bit set and low two bits equal to 2, and bits 2 to 6 give a track
     * that must be 22 or 23: for example 0xDA masks to 0x5A, shifted right by two gives 22.
     */
    public static Track parse(byte[] bin) {
        if (bin == null || bin.length < 16) throw unsupported("UNSUPPORTED_SPORT_FILE");
        int sportDesc = bin[6];
        if ((sportDesc & 0x80) == 0 || (sportDesc & 0x3) != 2) throw unsupported("UNSUPPORTED_SPORT_FILE");
        int track = (sportDesc & 0x7f) >>> 2;
        if (track != 22 && track != 23) throw unsupported("UNSUPPORTED_SPORT_FILE");
        int version = bin[5] & 0xff;
        if (version == 2) return parseFixedStride(bin, 1, 4, 2);
        // v5 uses a two-byte has_fields map; v3/v4 use one byte.
        int flags = version >= 5 ? 2 : 1;
        if (version < 3 || version > 5) throw unsupported("UNSUPPORTED_SPORT_FILE");
        if (track == 23 && version > 4) throw unsupported("UNSUPPORTED_SPORT_FILE");
        // The flag map starts at byte 8, so the body follows it at byte 9 for v3/v4 and byte 10
        // for v5.
        int base = flags + 8;
        if (base > bin.length - 4) throw unsupported("UNSUPPORTED_SPORT_FILE");
        boolean timeInLocation = flagAt(bin, 0);
        boolean hasLat = flagAt(bin, 1);
        boolean hasLon = flagAt(bin, 2);
        if (!hasLat || !hasLon) {
            throw unsupported("UNSUPPORTED_SPORT_FILE");
        }
        boolean hasAlt = flagAt(bin, 3);
        boolean speed = flagAt(bin, 4);
        boolean distance = flagAt(bin, 5);
        boolean timestamp = flagAt(bin, 6);
        boolean heart = flagAt(bin, 7);
        boolean basePointCount = version >= 5 && flagAt(bin, 8);

        // Record size from the flags: speed and distance share one 2-byte slot. For example, time,
        // location, altitude and speed give 4 + 8 + 4 + 2 = 18 bytes.
        int stride = (timeInLocation ? 4 : 0) + 8 + (hasAlt ? 4 : 0)
                + (speed || distance ? 2 : 0) + (timestamp ? 4 : 0) + (heart ? 4 : 0)
                + (basePointCount ? 1 : 0);
        int pointsOffset = base;
        int pointCount = Integer.MAX_VALUE;
        // From v4 a 4-byte point count precedes the records; v3 has none, so MAX_VALUE leaves the
        // loop bounded only by the file length.
        if (version >= 4) {
            if (pointsOffset > bin.length - 8) throw unsupported("UNSUPPORTED_SPORT_FILE");
            pointCount = leInt(bin, pointsOffset);
            pointsOffset = base + 4;
            // A count above Integer.MAX_VALUE reads as a negative int, so the < 0 test rejects it.
            if (pointCount < 0 || pointCount > 100_000) {
                throw unsupported("UNSUPPORTED_SPORT_FILE");
            }
        }
        // Bytes 0 to 3 are unsigned seconds, converted to milliseconds, and serve as each point's
        // time when records carry none.
        long timeline = Integer.toUnsignedLong(leInt(bin, 0)) * 1000L;
        List<double[]> samples = new ArrayList<>();
        long firstMs = 0;
        long lastMs = 0;
        // Stops at the declared count or when a full record no longer fits before the last 4
        // bytes. Only time, longitude and latitude are read; the stride skips the other fields.
        for (int index = 0; index < pointCount && pointsOffset <= bin.length - 4 - stride; index++) {
            int pointOffset = pointsOffset;
            long timestampMs = timeline;
            if (timeInLocation) {
                timestampMs = Integer.toUnsignedLong(leInt(bin, pointOffset)) * 1000L;
                pointOffset += 4;
            }
            float longitude = leFloat(bin, pointOffset);
            pointOffset += 4;
            float latitude = leFloat(bin, pointOffset);
            pointOffset += 4;
            // The offset moves on before validation, so rejected points still use up their bytes.
            pointsOffset += stride;
            // Drops non-finite or out-of-range coordinates and the exact point (0, 0).
            if (!Float.isFinite(latitude) || !Float.isFinite(longitude) || latitude < -90
                    || latitude > 90 || longitude < -180 || longitude > 180 || (latitude == 0 && longitude == 0)) {
                continue;
            }
            if (samples.isEmpty()) firstMs = timestampMs;
            lastMs = timestampMs;
            samples.add(new double[]{latitude, longitude, timestampMs});
        }
        if (samples.size() < 2) throw unsupported("UNSUPPORTED_SPORT_FILE");
        if (timeline <= 0) timeline = firstMs;
        // For example, a timeline of 1,000,000 ms and points with no times of their own give
        // lastMs 1,000,000, so end is 1,001,000.
        long end = Math.max(timeline + 1_000L, Math.max(lastMs, firstMs));
        List<double[]> simplified = downsample(samples);
        return new Track(timeline, end, simplified.size(), payload(simplified));
    }

    /**
     * Version 2 layout: parse passes base 1 (records from byte 9), a 4-byte altitude and a 2-byte
     * speed/distance slot. There is no point count; records are read until the 4-byte trailer.
     */
    private static Track parseFixedStride(byte[] bin, int base, int altWidth, int speedDistanceWidth) {
        int pointsOffset = base + 8;
        int endOffset = bin.length - 4;
        if (pointsOffset > endOffset) throw unsupported("UNSUPPORTED_SPORT_FILE");
        boolean timeInLocation = flagAt(bin, 0);
        if (!flagAt(bin, 1) || !flagAt(bin, 2)) {
            throw unsupported("UNSUPPORTED_SPORT_FILE");
        }
        boolean hasAlt = flagAt(bin, 3);
        int stride = (timeInLocation ? 4 : 0) + 8
                + (hasAlt ? altWidth : 0) + (flagAt(bin, 4) ? speedDistanceWidth : 0);
        long timeline = Integer.toUnsignedLong(leInt(bin, 0)) * 1000L;
        List<double[]> samples = new ArrayList<>();
        long firstMs = 0, lastMs = 0;
        while (pointsOffset <= endOffset - stride) {
            int offset = pointsOffset;
            long timestampMs = timeline;
            if (timeInLocation) {
                timestampMs = Integer.toUnsignedLong(leInt(bin, offset)) * 1000L;
                offset += 4;
            }
            float longitude = leFloat(bin, offset);
            float latitude = leFloat(bin, offset + 4);
            offset += 8;
            double altitude = 0;
            if (hasAlt && altWidth == 4) {
                float meters = leFloat(bin, offset);
                // Altitude is kept only strictly between 0 and 80; any other value becomes 0.
                if (Float.isFinite(meters) && meters > 0 && meters < 80) altitude = meters;
            }
            pointsOffset += stride;
            if (!Float.isFinite(latitude) || !Float.isFinite(longitude) || latitude < -90 || latitude > 90
                    || longitude < -180 || longitude > 180 || (latitude == 0 && longitude == 0)) {
                continue;
            }
            if (samples.isEmpty()) firstMs = timestampMs;
            lastMs = timestampMs;
            samples.add(new double[]{latitude, longitude, timestampMs, altitude});
        }
        if (samples.size() < 2) throw unsupported("UNSUPPORTED_SPORT_FILE");
        if (timeline <= 0) timeline = firstMs;
        long end = Math.max(timeline + 1_000L, Math.max(lastMs, firstMs));
        List<double[]> simplified = downsample(samples);
        return new Track(timeline, end, simplified.size(), payload(simplified));
    }

    /**
     * Builds a "2,0,0" pace series (seconds per km) from a "5,..." payload, using the last field of
     * each point as its speed. Speeds below 0.3 or above four times the median (at least 6) are dropped.
     * Returns null if fewer than two paces remain.
     */
    public static String paceSeries(String payload) {
        // Field 0 is the group size. The five zeros after "5" form one head group, which the loops
        // skip by starting at stride + 1.
        if (payload == null || !payload.startsWith("5,")) return null;
        String[] fields = payload.split(",");
        int stride;
        try { stride = Integer.parseInt(fields[0]); } catch (NumberFormatException error) { return null; }
        // The fields after the size must split into whole groups: a payload with two points has 1
        // + 5 + 10 = 16 fields, and 15 divides by 5.
        if (stride < 5 || (fields.length - 1) % stride != 0) return null;
        double[] speeds = new double[(fields.length - 1) / stride];
        int count = 0;
        // The fifth field of each group (index + 4) is read as its speed; non-numeric values read
        // as 0 and are not counted.
        for (int index = stride + 1; index + 4 < fields.length; index += stride) {
            double speed = speedAt(fields, index + 4);
            if (speed > 0) speeds[count++] = speed;
        }
        if (count < 2) return null;
        double[] medianPart = Arrays.copyOf(speeds, count);
        Arrays.sort(medianPart);
        // Uses the upper median of the sorted speeds: speeds 2, 3 and 4 give a median of 3 and a
        // cap of max(12, 6) = 12.
        double cap = Math.max(medianPart[count / 2] * 4.0, 6.0);
        StringBuilder out = new StringBuilder("2,0,0");
        int kept = 0;
        for (int index = stride + 1; index + 4 < fields.length; index += stride) {
            double speed = speedAt(fields, index + 4);
            if (speed < 0.3 || speed > cap) continue;
            // For example, speed 2.5 gives round(400.0) = 400 s/km. Each kept pace is written
            // after the group's first field, its timestamp.
            int secondsPerKm = (int) Math.round(1000.0 / speed);
            if (secondsPerKm < 30 || secondsPerKm > 7200) continue;
            out.append(',').append(fields[index]).append(',').append(secondsPerKm);
            kept++;
        }
        return kept < 2 ? null : out.toString();
    }

    private static double speedAt(String[] fields, int index) {
        // A non-numeric field counts as speed 0, which both callers' filters then drop.
        try { return Double.parseDouble(fields[index]); } catch (NumberFormatException error) { return 0; }
    }

    /**
     * Fastest pace (seconds per km) of a "2,..." series, ignoring paces below 30.
     * Null if no pace qualifies or a pace field is not a number.
     */
    public static Integer fastestPace(String series) {
        if (series == null || !series.startsWith("2,")) return null;
        String[] fields = series.split(",");
        int fastest = Integer.MAX_VALUE;
        // For example, "2,0,0,1000,400,2000,350" reads 400 and 350 and returns 350.
        for (int index = 4; index < fields.length; index += 2) {   // each pace follows its timestamp after the 3-field head
            int pace;
            try { pace = Integer.parseInt(fields[index]); } catch (NumberFormatException error) { return null; }
            if (pace >= 30 && pace < fastest) fastest = pace;
        }
        return fastest == Integer.MAX_VALUE ? null : fastest;
    }

    public static String payload(List<double[]> points) {
        // Each point becomes the timestamp in whole milliseconds, latitude and longitude to six
        // decimals, a literal 0, and the fourth array value (altitude) or 0 to two decimals.
        // Locale.US keeps '.' as the decimal separator, so the comma split in paceSeries stays
        // aligned.
        StringBuilder out = new StringBuilder("5,0,0,0,0,0");
        for (double[] point : points) {
            out.append(',').append((long) point[2]).append(',')
                    .append(String.format(Locale.US, "%.6f", point[0])).append(',')
                    .append(String.format(Locale.US, "%.6f", point[1])).append(",0,")
                    .append(String.format(Locale.US, "%.2f", point.length > 3 ? point[3] : 0));
        }
        return out.toString();
    }

    private static List<double[]> downsample(List<double[]> points) {
        // Short lists are returned as the same list. Otherwise evenly spaced indices are taken,
        // keeping the first and last: 3000 points give a ratio of 2999 / 1499, and index 1499 maps
        // to 2999.
        if (points.size() <= MAX_POINTS) return points;
        List<double[]> out = new ArrayList<>(MAX_POINTS);
        double ratio = (points.size() - 1) / (double) (MAX_POINTS - 1);
        for (int index = 0; index < MAX_POINTS; index++) {
            out.add(points.get((int) Math.round(index * ratio)));
        }
        return out;
    }

    // Field-presence bits start at byte 8, most significant bit first.
    private static boolean flagAt(byte[] bin, int index) {
        // Flag 0 is bit 0x80 of byte 8, and flag 8 is bit 0x80 of byte 9.
        return (bin[8 + index / 8] & (1 << (7 - index % 8))) != 0;
    }

    /**
     * No bounds check of its own; callers compare offsets against the array length before reading.
     */
    private static int leInt(byte[] bin, int offset) {
        return (bin[offset] & 0xff) | (bin[offset + 1] & 0xff) << 8
                | (bin[offset + 2] & 0xff) << 16 | (bin[offset + 3] & 0xff) << 24;
    }

    private static float leFloat(byte[] bin, int offset) {
        return ByteBuffer.wrap(bin, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw and the compiler sees
     * each branch end.
     */
    private static IllegalArgumentException unsupported(String code) {
        return new IllegalArgumentException(code);
    }
}
