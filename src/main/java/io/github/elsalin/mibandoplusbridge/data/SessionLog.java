package io.github.elsalin.mibandoplusbridge.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The session trace: time-stamped lines in noBackupFiles/session-log.txt. */
public final class SessionLog {
    public static final String FILE = "session-log.txt";

    private SessionLog() {}

    /** Marks the start of a new trace, keeping the lines already written. */
    public static synchronized void start(Context context) {
        write(context, "SESSION start");
    }

    public static synchronized void line(Context context, String text) {
        write(context, text);
    }

    /** Hides MAC addresses and long hex keys before text is shown or kept. */
    public static String redact(String text) {
        if (text == null) return "";
        return text.replaceAll("(?i)\\b([0-9a-f]{2}[:-]){5}[0-9a-f]{2}\\b", "XX:XX:XX:XX:XX:XX")
                .replaceAll("(?i)\\b[0-9a-f]{32,}\\b", "<key>");
    }

    private static void write(Context context, String text) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
        File file = new File(context.getApplicationContext().getNoBackupFilesDir(), FILE);
        try (FileOutputStream output = new FileOutputStream(file, true)) {
            output.write((stamp + " " + redact(text) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // The trace is best effort; a failed write never stops the caller.
        }
    }
}
