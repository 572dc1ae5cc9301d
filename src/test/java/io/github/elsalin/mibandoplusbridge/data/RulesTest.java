/*
 * Checks two data rules with small inputs built for each case. WalkingHeartRate.average receives
 * step and heart-rate records laid one minute apart, plus an optional list of workouts.
 * LegacyPrefsMigration.lines filters a newline-separated list of paths.
 */
package io.github.elsalin.mibandoplusbridge.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RulesTest {
    private static List<HealthRecord> heart(int count, int bpm) {
        List<HealthRecord> records = new ArrayList<>();
        // Record i is stamped at i minutes, so ten records cover minutes 0 to 9.
        for (int i = 0; i < count; i++) records.add(new HealthRecord("heart_rate", "continuous", bpm, i * 60_000L, 0));
        return records;
    }

    private static List<HealthRecord> steps(int count, int perMinute) {
        List<HealthRecord> records = new ArrayList<>();
        for (int i = 0; i < count; i++) records.add(new HealthRecord("steps_interval", null, perMinute, i * 60_000L, 0));
        return records;
    }

    @Test
    public void walkingHeartRateKeepsToItsLimits() {
        // Ten minutes at 100 steps and 90 bpm give 90. Nine minutes, 150 steps a minute, 230 bpm,
        // or a workout covering the first minute each give no value.
        assertEquals(Integer.valueOf(90), WalkingHeartRate.average(steps(10, 100), heart(10, 90), null));
        assertNull(WalkingHeartRate.average(steps(9, 100), heart(9, 90), null));
        assertNull(WalkingHeartRate.average(steps(10, 150), heart(10, 90), null));
        assertNull(WalkingHeartRate.average(steps(10, 100), heart(10, 230), null));
        List<HealthRecord> workout = List.of(new HealthRecord("sport_session", null, 1, 0, 60_000L));
        assertNull(WalkingHeartRate.average(steps(10, 100), heart(10, 90), workout));
    }

    @Test
    public void legacyPrefsLinesKeepOnlyMiscXmlPaths() {
        // Only the path under /data/misc that ends in .xml and has no ".." is kept; the other path
        // and the noise line are dropped.
        assertEquals(List.of("/data/misc/a/prefs/p/x.xml"), LegacyPrefsMigration.lines(
                "/data/misc/a/prefs/p/x.xml\n/data/misc/../etc/y.xml\n/sdcard/z.xml\nnoise\n"));
    }
}
