/*
 * Holds the start time of the current episode and whether wake evidence has been seen in it.
 * beginEpisode clears the flag, and acceptsClosedInterval admits an interval only if it ends at or
 * after that start.
 */
package io.github.elsalin.mibandoplusbridge.service;

/**
 * 夜间唤醒证据状态机：记录当前段的起点，以及本段内是否已观察到唤醒证据。
 * 纯逻辑，可脱 Android 单测。
 */
final class NightWakeEvidence {
    private boolean observed;
    private long episodeStartedAtMs;

    void reset() {
        observed = false;
        episodeStartedAtMs = 0L;
    }

    void beginEpisode(long startMs) {
        observed = false;
        episodeStartedAtMs = startMs;
    }

    void observe() {
        observed = true;
    }

    boolean observed() {
        return observed;
    }

    boolean acceptsClosedInterval(long endExclusiveMs) {
        return endExclusiveMs >= episodeStartedAtMs;
    }
}
