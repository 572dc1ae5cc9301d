/*
 * Tests the three workout-file parsers. SportReportParser reads the summary, SportDetailsParser
 * reads per-point heart rate, cadence and pace, and SportGpsParser reads the track. The helpers
 * build files byte by byte in little-endian order. Each parser returns times in milliseconds and
 * series as comma-separated text. A refused file throws an IllegalArgumentException whose message
 * is a code, which rejected checks.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SportParsersTest {
    /** A summary file holding the given fields, laid out as SportReportLayouts lists them. */
    private static byte[] report(int type, int version, Map<String, Long> values) {
        // Type 10 files are built with type 9's layout, and the parser takes them too (mode 809
        // below).
        SportReportLayouts.Layout layout = SportReportLayouts.layout(type == 10 ? 9 : type, version);
        Map<String, Integer> flagIndex = new HashMap<>();
        // Maps each flag name to its bit number in the validity block.
        for (int i = 0; i < layout.flags.length; i++) flagIndex.put(layout.flags[i], i);
        byte[] validity = new byte[layout.validityBytes];
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        for (SportReportLayouts.Field field : layout.fields) {
            Long value = values.get(field.name);
            // A field with no given value or no gate flag is left out entirely, so ungated fields
            // never appear in these files.
            if (value == null || field.gate == null) continue;
            int bit = flagIndex.get(field.gate);
            // Bits count from the top bit of each byte: bit 0 is 0x80 of byte 0, and bit 9 is 0x40
            // of byte 1.
            validity[bit / 8] |= (byte) (0x80 >>> (bit % 8));
            // Writes field.bytes bytes, low byte first. Any higher bytes of the value are dropped.
            for (int i = 0; i < field.bytes; i++) fields.write((int) (value >>> (8 * i)));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Byte 5 holds the version. Byte 6 packs the sport type above two low bits set to 01, so
        // type 22 gives 0x81 | 0x58 = 0xD9.
        out.writeBytes(new byte[] {0, 0, 0, 0, 0, (byte) version, (byte) (0x81 | type << 2), 0});
        out.writeBytes(validity);
        out.writeBytes(fields.toByteArray());
        // Four zero bytes end the file. The truncation test cuts five, so one byte of the fields
        // goes too.
        out.writeBytes(new byte[4]);
        return out.toByteArray();
    }

    private static Map<String, Long> times(long start, long end) {
        Map<String, Long> values = new HashMap<>();
        values.put("startTime", start);
        // An end of 0 means the end time field is omitted, which the rope case relies on.
        if (end > 0) values.put("endTime", end);
        return values;
    }

    private static void rejected(String code, ThrowingRunnable parse) {
        // Passes only if parse throws IllegalArgumentException with exactly this message.
        assertEquals(code, assertThrows(IllegalArgumentException.class, parse).getMessage());
    }

    @Test
    public void summaryMapsEachSportAndKeepsOnlyPlausibleValues() {
        Map<String, Long> run = times(1_700_000_000L, 1_700_001_800L);
        run.put("subSportType", 1L);
        run.put("totalCalories", 250L);
        run.put("totalSteps", 4000L);
        run.put("bestPace", 300L);
        // Type 22, version 8, sub-type 1 maps to mode 2. Times are seconds in the file and
        // milliseconds in the session, and total steps become reps. A best pace of 300 is dropped
        // here, while the ride below keeps 120.
        SportReportParser.Session session = SportReportParser.parse(report(22, 8, run));
        assertEquals(2, session.mode);
        assertEquals("户外跑步", session.name);
        assertEquals(1_700_000_000_000L, session.startMs);
        assertEquals(1_700_001_800_000L, session.endMs);
        assertEquals(Integer.valueOf(250), session.calories);
        assertEquals(Integer.valueOf(4000), session.reps);
        assertNull(session.bestPace);

        Map<String, Long> rope = times(1_700_000_000L, 0);
        rope.put("totalDuration", 600L);
        rope.put("activeCalories", 80L);
        rope.put("totalJumps", 1200L);
        rope.put("totalSteps", 5L);
        rope.put("avgHeartRate", 255L);
        // With no end time, the end is the start plus the total duration: 1_700_000_000 + 600
        // seconds. Reps come from total jumps rather than steps, and calories from active
        // calories. A heart rate of 255 is left out.
        session = SportReportParser.parse(report(14, 7, rope));
        assertEquals(908, session.mode);
        assertEquals(1_700_000_600_000L, session.endMs);
        assertEquals(Integer.valueOf(1200), session.reps);
        assertEquals(Integer.valueOf(80), session.calories);
        assertNull(session.heart);

        Map<String, Long> ride = times(1_700_000_000L, 1_700_003_600L);
        ride.put("bestPace", 120L);
        session = SportReportParser.parse(report(23, 5, ride));
        assertEquals(3, session.mode);
        assertEquals(Integer.valueOf(120), session.bestPace);

        // A type 10 file read through type 9's layout maps to mode 809.
        assertEquals(809, SportReportParser.parse(report(10, 8, times(1_700_000_000L, 1_700_000_900L))).mode);
    }

    @Test
    public void summaryRejectsUnknownSportsBadTimesAndMalformedFiles() {
        Map<String, Long> ride = times(1_700_000_000L, 1_700_003_600L);
        ride.put("subSportType", 2L);
        byte[] cycling = report(23, 8, ride);
        // Type 23 with sub-type 2 has no matching mode.
        rejected("UNSUPPORTED_SPORT_TYPE", () -> SportReportParser.parse(cycling));
        // Three end times are refused: an end equal to the start, no end time and no duration, and
        // an end 200,000 seconds after the start.
        for (long end : new long[] {1_700_000_000L, 0, 1_700_200_000L}) {
            byte[] badTimes = report(9, 8, times(1_700_000_000L, end));
            rejected("INVALID_SPORT_TIMESTAMP", () -> SportReportParser.parse(badTimes));
        }
        rejected("UNSUPPORTED_SPORT_FILE", () -> SportReportParser.parse(new byte[11]));
        byte[] swim = report(9, 8, times(1_700_000_000L, 1_700_000_900L));
        byte[] wrongBits = swim.clone();
        // Clearing the two low bits of byte 6 breaks the 01 pattern under the sport type.
        wrongBits[6] &= (byte) 0xFC;
        rejected("UNSUPPORTED_SPORT_FILE", () -> SportReportParser.parse(wrongBits));
        byte[] unlisted = swim.clone();
        // There is no type 9 layout for version 7.
        unlisted[5] = 7;
        rejected("UNSUPPORTED_SPORT_FILE", () -> SportReportParser.parse(unlisted));
        // Cutting five bytes removes the 4-byte tail and one byte of fields.
        byte[] truncated = java.util.Arrays.copyOf(swim, swim.length - 5);
        rejected("UNSUPPORTED_SPORT_FILE", () -> SportReportParser.parse(truncated));
    }

    /** A mode-8 detail file with heart rate, cadence and pace per point. */
    private static byte[] details(int mode, long headerStart, long blockStart, int count, int[][] points) {
        // The file has a 15-byte header: header start time at 0, mode at byte 5, fixed bytes at 6,
        // 8, 11 and 12. A 27-byte block follows, starting with an int 0, the point count and the
        // block start time. Each point then takes 4 bytes: heart rate, cadence and a 16-bit pace.
        ByteBuffer out = ByteBuffer.allocate(15 + 27 + points.length * 4 + 4).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt((int) headerStart).put(4, (byte) 0).put(5, (byte) mode).put(6, (byte) 0xD8);
        out.put(8, (byte) 0x08).put(11, (byte) 0x08).put(12, (byte) 0x80);
        out.position(15);
        out.putInt(0).putInt(count).putInt((int) blockStart);
        out.position(15 + 27);
        for (int[] point : points) out.put((byte) point[0]).put((byte) point[1]).putShort((short) point[2]);
        return out.array();
    }

    @Test
    public void detailsKeepUsablePointsAndBuildSeries() throws Exception {
        int[][] points = {{120, 160, 360}, {0, 0, 10}, {125, 170, 330}};
        // The middle point has zero heart rate and cadence and is dropped, leaving 2.
        SportDetailsParser.Details details = SportDetailsParser.parse(details(8, 0, 1000, 3, points));
        assertEquals(2, details.points);
        assertEquals(1_000_000L, details.startMs);
        // The third point still sits 2 seconds after the block start. Points are one second apart,
        // and a dropped point leaves a gap rather than shifting the later times.
        assertEquals(1_002_000L, details.endMs);
        JSONObject series = new JSONObject(details.payload);
        // Each series is the point count, the column names, then time and value pairs with the
        // time in seconds.
        assertEquals("2,time,heartRate,1000,120,1002,125", series.getString("heartRate"));
        assertEquals("2,time,frequency,1000,160,1002,170", series.getString("frequency"));
        assertEquals("2,time,pace,1000,360,1002,330", series.getString("pace"));
        assertFalse(series.has("stride"));
        // A nonzero header start of 500 is used instead of the block's 1000.
        assertEquals(500_000L, SportDetailsParser.parse(details(8, 500, 1000, 3, points)).startMs);
    }

    @Test
    public void detailsRejectOtherLayoutsOverlongBlocksAndTooFewPoints() {
        int[][] points = {{120, 160, 360}, {125, 170, 330}};
        // Four files are refused: mode 6, a count of 3 with room for only 2 points, a second point
        // of all zeros that leaves one usable point, and a 15-byte file with no block.
        for (byte[] bad : List.of(details(6, 0, 1000, 2, points), details(8, 0, 1000, 3, points),
                details(8, 0, 1000, 2, new int[][] {{120, 160, 360}, {0, 0, 0}}), new byte[15])) {
            rejected("UNSUPPORTED_SPORT_FILE", () -> SportDetailsParser.parse(bad));
        }
    }

    /** A version-4 or 5 GPS file with time, longitude and latitude per point. */
    private static byte[] gps(int version, int track, int flags, long count, float[][] points) {
        // The point count sits at byte 10 from version 5 up and at byte 9 before that. Byte 6
        // packs the track type over low bits 10, and byte 8 holds the flags. Each point is an int
        // time in seconds, then longitude and latitude as floats.
        int base = version >= 5 ? 10 : 9;
        ByteBuffer out = ByteBuffer.allocate(base + 4 + points.length * 12 + 4).order(ByteOrder.LITTLE_ENDIAN);
        out.put(5, (byte) version).put(6, (byte) (0x82 | track << 2)).put(8, (byte) flags);
        out.position(base);
        out.putInt((int) count);
        for (float[] point : points) out.putInt((int) point[0]).putFloat(point[1]).putFloat(point[2]);
        return out.array();
    }

    @Test
    public void gpsTrackDropsNullIslandAndFeedsThePaceSeries() {
        float[][] points = {{100, 116.3f, 39.9f}, {101, 0, 0}, {104, 116.31f, 39.91f}};
        // The 0,0 point is dropped. Times go from seconds to milliseconds. The payload lists each
        // point as time, latitude, longitude, 0 and 0.00, with floats printed to six places.
        SportGpsParser.Track track = SportGpsParser.parse(gps(4, 22, 0xE0, 3, points));
        assertEquals(2, track.points);
        assertEquals(100_000L, track.startMs);
        assertEquals(104_000L, track.endMs);
        assertEquals("5,0,0,0,0,0,100000,39.900002,116.300003,0,0.00,104000,39.910000,116.309998,0,0.00",
                track.payload);

        // Each row is latitude, longitude, time in ms and speed. Pace matches 1000 divided by
        // speed: 2.5 gives 400 and 5.0 gives 200. At 0.1 the pace would be 10000, and that point
        // is left out.
        String series = SportGpsParser.paceSeries(SportGpsParser.payload(List.of(
                new double[] {39.9, 116.3, 1000, 2.5}, new double[] {39.9, 116.3, 2000, 5.0},
                new double[] {39.9, 116.3, 3000, 0.1})));
        assertEquals("2,0,0,1000,400,2000,200", series);
        // The fastest pace is the smallest value, 200.
        assertEquals(Integer.valueOf(200), SportGpsParser.fastestPace(series));
    }

    @Test
    public void gpsRejectsOtherTracksMissingCoordinatesAndHugeCounts() {
        float[][] points = {{100, 116.3f, 39.9f}, {104, 116.31f, 39.91f}};
        // Four files are refused: track 23, flags 0xA0 instead of 0xE0, a count of 100,001, and a
        // 15-byte file.
        for (byte[] bad : List.of(gps(5, 23, 0xE0, 2, points), gps(4, 22, 0xA0, 2, points),
                gps(4, 22, 0xE0, 100_001, points), new byte[15])) {
            rejected("UNSUPPORTED_SPORT_FILE", () -> SportGpsParser.parse(bad));
        }
    }
}
