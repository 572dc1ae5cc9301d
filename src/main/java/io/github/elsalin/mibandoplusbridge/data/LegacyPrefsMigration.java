/*
 * Copies this package's preference XML files from /data/misc into the app's own shared_prefs
 * directory. run gets candidate paths from a root shell, filters them with lines, reads each file
 * through rootBytes and stores it with write. A marker in the no-backup directory makes later
 * calls return at once, and it is only created after the loop finishes, so any failure is logged
 * and the whole migration is retried on the next call.
 */
package io.github.elsalin.mibandoplusbridge.data;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class LegacyPrefsMigration {
    private static final String TAG = "OplusBandBridge";
    private static final String MARKER = "legacy-prefs-migrated";
    private static final int ROOT_TIMEOUT_SECONDS = 4;

    private LegacyPrefsMigration() {}

    public static void run(Context context) {
        File marker = new File(context.getNoBackupFilesDir(), MARKER);
        if (marker.exists()) return;
        String packageName = context.getPackageName();
        // The package name goes unquoted into the shell glob below, so only these characters are
        // allowed.
        if (!packageName.matches("[A-Za-z0-9._]+")) return;
        File destinationDirectory = new File(context.getDataDir(), "shared_prefs");
        try {
            int copied = 0;
            // Lists this package's preference XML files under /data/misc through a root shell.
            for (String path : lines(root("for f in /data/misc/*/prefs/" + packageName + "/*.xml /data/misc/*/*/prefs/" + packageName + "/*.xml; do [ -f \"$f\" ] && echo \"$f\"; done; true"))) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                // Only plain file names are accepted, which keeps target inside
                // destinationDirectory.
                if (!name.matches("[A-Za-z0-9._-]+\\.xml")) continue;
                File target = new File(destinationDirectory, name);
                // Preferences already present are never overwritten; after a deferred run this
                // also skips files copied before the failure.
                if (target.exists()) continue;
                // Each single quote closes the quoted string, adds an escaped quote and reopens
                // it: a path a'b becomes 'a'\''b'.
                byte[] bytes = rootBytes("cat '" + path.replace("'", "'\\''") + "'");
                if (bytes.length == 0) continue;
                write(destinationDirectory, target, bytes);
                copied++;
            }
            // createNewFile returns false when the marker already exists, so only a still-missing
            // marker is an error.
            if (!marker.createNewFile() && !marker.exists()) throw new IOException("MARKER_NOT_WRITTEN");
            Log.i(TAG, "LEGACY_PREFS_MIGRATED files=" + copied);
        } catch (IOException | RuntimeException error) {
            Log.i(TAG, "LEGACY_PREFS_MIGRATION_DEFERRED " + error.getMessage());
        }
    }

    /**
     * Keeps trimmed lines that start with /data/misc/, end in .xml and contain no "..", dropping
     * any other shell output; empty output gives an empty list.
     */
    static List<String> lines(String output) {
        List<String> result = new ArrayList<>();
        for (String line : output.split("\n")) {
            String clean = line.trim();
            if (clean.startsWith("/data/misc/") && clean.endsWith(".xml") && !clean.contains("..")) result.add(clean);
        }
        return result;
    }

    /**
     * Writes and syncs a temporary file, then renames it over target, so an interrupted write
     * never leaves a partial preference file.
     */
    private static void write(File directory, File target, byte[] bytes) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("PREFS_DIR_UNAVAILABLE");
        File temporary = new File(directory, target.getName() + ".migrating");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("PREFS_RENAME_FAILED");
        }
    }

    private static String root(String command) throws IOException {
        return new String(rootBytes(command), StandardCharsets.UTF_8);
    }

    /**
     * Closes stdin and drains stdout on a separate thread so the process cannot stall on a full
     * pipe before waitFor gives up after four seconds.
     */
    private static byte[] rootBytes(String command) throws IOException {
        Process process = new ProcessBuilder("su", "-c", command).start();
        try {
            process.getOutputStream().close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> copy(process.getInputStream(), output), "OplusBandPrefsMigration");
            reader.start();
            if (!process.waitFor(ROOT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) throw new IOException("ROOT_TIMEOUT");
            reader.join(1000);
            if (process.exitValue() != 0) throw new IOException("ROOT_DENIED");
            // Locked because the reader may still be writing if the join above timed out.
            synchronized (output) { return output.toByteArray(); }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("ROOT_INTERRUPTED");
        } finally {
            process.destroy();
        }
    }

    /**
     * A read error just ends the copy, leaving whatever was read so far.
     */
    private static void copy(InputStream input, ByteArrayOutputStream output) {
        byte[] buffer = new byte[8192];
        try (input) {
            int count;
            while ((count = input.read(buffer)) > 0) {
                synchronized (output) {
                    output.write(buffer, 0, count);
                }
            }
        } catch (IOException ignored) {
        }
    }
}
