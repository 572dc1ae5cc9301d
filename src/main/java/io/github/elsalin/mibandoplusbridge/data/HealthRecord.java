package io.github.elsalin.mibandoplusbridge.data;

/** One health sample or interval: its kind, how it was measured, its value and its time span. */
public final class HealthRecord {
    public final String kind;
    public final String measurementMode;
    public final Number value;
    public final long startMs;
    public final long endMs;

    public HealthRecord(String kind, String measurementMode, Number value, long startMs, long endMs) {
        this.kind = kind;
        this.measurementMode = measurementMode;
        this.value = value;
        this.startMs = startMs;
        this.endMs = endMs;
    }
}
