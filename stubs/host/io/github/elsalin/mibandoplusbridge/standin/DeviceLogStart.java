/*
 * The README's start: a short host that does only the phone's part around DeviceLogActivity under
 * Robolectric (SDK 35). It seeds band-state as an imported binding would, attaches the stand-in
 * band, starts the services the app asks for, taps buttons by label in the given order, lets the
 * main looper run, and prints what the screen shows. Robolectric builds its sandbox through JUnit,
 * so main runs the nested Run class with JUnitCore; it is not part of the test run.
 *
 * Options (system properties, set from the command line as key=value arguments):
 *   mac, model, name     the binding (default AA:BB:CC:DD:EE:01, M2345B1, empty name)
 *   files                folder whose files the band sends as its log (required for a pull)
 *   status               the band's export result status (0, 1, 2, 3 or 10; default 0)
 *   part                 part size in bytes (default 256)
 *   bluetooth            on or off (default on)
 *   location             granted, foreground or denied (default granted)
 *   voice                on or off: the user's voice-assistant bridge setting (default on)
 *   steps                ;-separated: a button label (also 取消拉取 in the modal), band:workout-open,
 *                        band:workout-status:<n>, band:voice-wake, fix:<lat>,<lon>
 */
package io.github.elsalin.mibandoplusbridge.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.github.elsalin.mibandoplusbridge.DeviceLogActivity;
import io.github.elsalin.mibandoplusbridge.data.SessionLog;
import io.github.elsalin.mibandoplusbridge.service.BandLiveService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class DeviceLogStart {
    private DeviceLogStart() {}

    public static void main(String[] args) {
        for (String arg : args) {
            int split = arg.indexOf('=');
            if (split > 0) System.setProperty("start." + arg.substring(0, split), arg.substring(split + 1));
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean ok = new JUnitCore().run(Run.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    static String option(String name, String fallback) {
        return System.getProperty("start." + name, fallback);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        private Application app;
        private ServiceController<BandLiveService> service;
        private StandInBand band;
        private DeviceLogActivity activity;
        private String lastProgress = "";

        @Test
        public void start() throws Exception {
            app = RuntimeEnvironment.getApplication();
            ShadowProcess.setPid((int) ProcessHandle.current().pid());
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.POST_NOTIFICATIONS);
            String location = option("location", "granted");
            if (!location.equals("denied")) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            if (location.equals("granted")) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(app.getSystemService(BluetoothManager.class).getAdapter())
                    .setEnabled(!option("bluetooth", "on").equals("off"));
            // The phone has a voice assistant that answers the voice command intent.
            ResolveInfo assistant = new ResolveInfo();
            assistant.activityInfo = shadowOf(app.getPackageManager())
                    .addActivityIfNotPresent(new ComponentName("com.example.assistant", "com.example.assistant.Voice"));
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VOICE_COMMAND), assistant);
            app.getSharedPreferences("features", 0).edit()
                    .putBoolean("voiceAssistantBridge", option("voice", "on").equals("on")).commit();

            String mac = option("mac", "AA:BB:CC:DD:EE:01");
            app.getSharedPreferences("band-state", 0).edit().putBoolean("registered", true)
                    .putString("mac", mac).putString("modelId", option("model", "M2345B1"))
                    .putString("name", option("name", "")).commit();
            band = new StandInBand(new File(option("files", ".")), Integer.parseInt(option("status", "0")),
                    Integer.parseInt(option("part", "256")), "3.1.7", 87);
            band.attach(app, mac);
            BandLiveService.requestSync(app);

            activity = Robolectric.buildActivity(DeviceLogActivity.class).setup().get();
            pump(3_000, false);
            print("start");
            String[] steps = option("steps", "").split(";");
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i].trim();
                if (step.isEmpty()) continue;
                boolean nextInModal = i + 1 < steps.length && steps[i + 1].trim().equals("取消拉取");
                run(step);
                pump(20_000, nextInModal);
                print(step);
            }
            printFolder();
            for (String line : Files.readAllLines(new File(app.getNoBackupFilesDir(), SessionLog.FILE).toPath())) {
                if (line.matches(".*(VOICE_|WORKOUT_|FREEZE_GUARD|LIVE ).*")) System.out.println("log: " + line);
            }
            for (var command : band.received)
                System.out.println("band got: type=" + command.getType() + " subtype=" + command.getSubtype()
                        + (command.hasWorkout() ? " workout=" + command.getWorkout().toString().replace('\n', ' ') : ""));
            File[] prefs = new File(app.getDataDir(), "shared_prefs").listFiles();
            if (prefs != null) for (File file : prefs) System.out.println("shared_prefs: " + file.getName());
            if (service != null) service.destroy();
        }

        private void run(String step) {
            System.out.println("== " + step);
            if (step.equals("band:workout-open")) band.sendWorkoutOpen(1);
            else if (step.startsWith("band:workout-status:")) band.sendWorkoutStatus(Integer.parseInt(step.substring(20)), 1, true);
            else if (step.equals("band:voice-wake")) band.sendVoiceWake("dialog-1");
            else if (step.startsWith("fix:")) {
                String[] at = step.substring(4).split(",");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(at[0]));
                fix.setLongitude(Double.parseDouble(at[1]));
                fix.setAccuracy(5f);
                fix.setTime(System.currentTimeMillis());
                // Robolectric delivers a fix only once its elapsed time passes the previous one's by the interval.
                fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            } else {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog alert && alert.isShowing()
                        && label(alert.getButton(AlertDialog.BUTTON_NEGATIVE)).equals(step)) {
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                    return;
                }
                View button = find(activity.getWindow().getDecorView(), step);
                if (button == null) System.out.println("no button " + step);
                else if (!button.isEnabled() || !button.isShown()) System.out.println("button not available: " + step);
                else button.performClick();
            }
        }

        /** Runs the main looper with the clock until the screen settles or a modal step is due. */
        private void pump(long maxMs, boolean untilParts) throws InterruptedException {
            long end = System.currentTimeMillis() + maxMs;
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Intent started;
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    if (service == null) service = Robolectric.buildService(BandLiveService.class, started).create();
                    service.withIntent(started).startCommand(0, 1);
                }
                boolean modal = showProgress();
                if (untilParts && !lastProgress.isEmpty()) return;
                if (modal) quietSince = System.currentTimeMillis();
                else if (System.currentTimeMillis() - quietSince > 1_500) return;
                Thread.sleep(20);
            }
        }

        private boolean showProgress() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) return false;
            LinearProgressIndicator bar = findBar(dialog.getWindow().getDecorView());
            TextView text = dialog.findViewById(io.github.elsalin.mibandoplusbridge.R.id.device_log_progress_status);
            String now = bar == null ? "" : (bar.isIndeterminate() ? "waiting" : bar.getProgress() + "%")
                    + " " + (text == null ? "" : text.getText().toString().replace('\n', ' '));
            if (!now.equals(lastProgress)) System.out.println("progress: " + now);
            lastProgress = now;
            return true;
        }

        private void print(String after) {
            List<String> texts = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), texts);
            int device = texts.indexOf("设备");
            System.out.println("card: " + texts.get(device + 1) + " | " + texts.get(device + 2) + " | "
                    + texts.get(device + 3).replace('\n', ' '));
            System.out.println("status: " + texts.get(texts.size() - 1).replace("\n", " / "));
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            while (chooser != null) {
                Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("started: " + chooser.getAction() + " title=" + chooser.getStringExtra(Intent.EXTRA_TITLE)
                        + (inner == null ? "" : " -> " + inner.getAction() + " " + inner.getType() + " "
                        + inner.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class)
                        + " flags=" + Integer.toHexString(inner.getFlags())));
                chooser = shadowOf(activity).getNextStartedActivity();
            }
        }

        private void printFolder() throws Exception {
            File root = new File(new File(android.os.Environment.getExternalStorageDirectory(),
                    android.os.Environment.DIRECTORY_DOWNLOADS), "OplusBandLogs");
            if (!root.isDirectory()) return;
            try (var walk = Files.walk(root.toPath())) {
                walk.filter(Files::isRegularFile).forEach(path -> System.out.println("file: Download/"
                        + root.getName() + "/" + root.toPath().relativize(path) + " (" + path.toFile().length() + " B)"));
            }
        }

        private static void collect(View view, List<String> texts) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView text && !(view instanceof Button)) texts.add(text.getText().toString());
            if (view instanceof ViewGroup group)
                for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }

        private static View find(View view, String label) {
            if (view instanceof Button && label(view).equals(label)) return view;
            if (view instanceof ViewGroup group)
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), label);
                    if (found != null) return found;
                }
            return null;
        }

        private static LinearProgressIndicator findBar(View view) {
            if (view instanceof LinearProgressIndicator bar) return bar;
            if (view instanceof ViewGroup group)
                for (int i = 0; i < group.getChildCount(); i++) {
                    LinearProgressIndicator found = findBar(group.getChildAt(i));
                    if (found != null) return found;
                }
            return null;
        }

        private static String label(View view) {
            return view instanceof Button button ? button.getText().toString() : "";
        }
    }
}
