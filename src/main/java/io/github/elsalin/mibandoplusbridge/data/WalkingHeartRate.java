/*
 * Averages heart rate over walking minutes. Continuous heart-rate readings of 40–220 bpm are
 * indexed by start time. Each step interval in the walking range that starts outside every sport
 * session is matched to the nearest reading within five minutes, and each reading counts at most
 * once. The result is null when either main list is null, no reading qualifies, or fewer than
 * MIN_SAMPLES distinct readings were matched.
 */
package io.github.elsalin.mibandoplusbridge.data;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class WalkingHeartRate {
    static final int MIN_STEPS_PER_MINUTE = 60;
    static final int MAX_STEPS_PER_MINUTE = 140;
    static final long MATCH_WINDOW_MS = 300_000L;
    static final int MIN_SAMPLES = 10;

    private WalkingHeartRate() {
    }

    public static Integer average(List<HealthRecord> stepRecords, List<HealthRecord> heartRecords, List<HealthRecord> sportSessions) {
        if (stepRecords == null || heartRecords == null) return null;
        TreeMap<Long, Integer> samples = new TreeMap<>();
        // putIfAbsent keeps the first reading when two share a start time.
        for (HealthRecord heart : heartRecords) {
            if (heart != null && "heart_rate".equals(heart.kind) && "continuous".equals(heart.measurementMode)
                    && heart.value != null) {
                int bpm = heart.value.intValue();
                if (bpm >= 40 && bpm <= 220) samples.putIfAbsent(heart.startMs, bpm);
            }
        }
        if (samples.isEmpty()) return null;
        List<HealthRecord> sports = sportSessions == null ? List.of() : sportSessions;
        long total = 0L;
        Set<Long> used = new TreeSet<>();
        // Adding to used drops a reading already matched, so two intervals whose nearest reading
        // is the same add it once.
        for (HealthRecord steps : stepRecords) {
            if (walking(steps) && !duringWorkout(sports, steps.startMs)) {
                var nearest = nearest(samples, steps.startMs);
                if (nearest != null && used.add(nearest.getKey())) total += nearest.getValue();
            }
        }
        // Example: 10 distinct readings summing to 905 give 90.5, which Math.round makes 91.
        if (used.size() < MIN_SAMPLES) return null;
        return (int) Math.round((double) total / used.size());
    }

    private static boolean walking(HealthRecord interval) {
        if (interval == null || !"steps_interval".equals(interval.kind) || interval.value == null) return false;
        int steps = interval.value.intValue();
        return steps >= MIN_STEPS_PER_MINUTE && steps <= MAX_STEPS_PER_MINUTE;
    }

    /**
     * A reading is discarded if it is more than MATCH_WINDOW_MS away. On equal distance the
     * earlier one wins, because the later one must be strictly closer; if neither lies in the
     * window the result is null.
     */
    private static Map.Entry<Long, Integer> nearest(TreeMap<Long, Integer> samples, long atMs) {
        var before = samples.floorEntry(atMs);
        var after = samples.ceilingEntry(atMs);
        if (before != null && atMs - before.getKey() > MATCH_WINDOW_MS) before = null;
        if (after != null && after.getKey() - atMs > MATCH_WINDOW_MS) after = null;
        return before == null || after != null && (after.getKey() - atMs < atMs - before.getKey()) ? after : before;
    }

    /**
     * A session covers start inclusive to end exclusive.
     */
    private static boolean duringWorkout(List<HealthRecord> sports, long atMs) {
        for (HealthRecord session : sports) {
            if (session != null && "sport_session".equals(session.kind) && atMs >= session.startMs
                    && atMs < session.endMs) return true;
        }
        return false;
    }
}
