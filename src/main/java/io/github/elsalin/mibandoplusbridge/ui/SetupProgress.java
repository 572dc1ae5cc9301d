package io.github.elsalin.mibandoplusbridge.ui;

/** The setup steps, in order. */
public final class SetupProgress {
    public enum Step { ROOT, IMPORT, PROFILE, ADD, DONE }

    private SetupProgress() {}
}
