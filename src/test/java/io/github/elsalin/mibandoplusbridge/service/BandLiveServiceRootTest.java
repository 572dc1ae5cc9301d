/*
 * Robolectric tests of BandLiveService start-up and bond handling. The first test places a legacy
 * prefs file under /data/misc and starts the service. It waits until the copy shows up in
 * shared_prefs and the session log reports the freeze guard started, then checks that a later
 * start does not copy again. The other tests check BondRecovery's decisions directly, and that
 * tapping the service's bond notice sends an intent back to the service that restarts the bond
 * removal.
 */
package io.github.elsalin.mibandoplusbridge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import io.github.elsalin.mibandoplusbridge.data.SessionLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BandLiveServiceRootTest {
    @Test
    public void serviceStartCopiesLegacyPrefsOnceAndStartsTheFreezeGuard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the real JVM pid, which the guard shell carries as APP_PID= in its command line.
        // The cleanup below finds leftover shells by that text.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        File legacy = new File("/data/misc/bridge-test/prefs/" + app.getPackageName() + "/legacy.xml");
        // The highest folder this test creates, so that cleanup removes only what it made.
        File top = legacy.getParentFile();
        while (!top.getParentFile().exists()) top = top.getParentFile();
        // Where the service is expected to put its copy of the legacy file.
        File copied = new File(app.getDataDir(), "shared_prefs/legacy.xml");
        try {
            legacy.getParentFile().mkdirs();
            String prefs = "<map><boolean name=\"voice\" value=\"false\" /></map>";
            Files.writeString(legacy.toPath(), prefs);
            File log = new File(app.getNoBackupFilesDir(), SessionLog.FILE);
            // A guard shell left by an earlier test in this JVM would keep the new start from logging.
            // Its shell goes first so that su, this JVM's child, reaps it; then su is reaped here.
            ProcessHandle.current().children().filter(su -> su.info().commandLine().orElse("")
                    .contains("APP_PID=" + ProcessHandle.current().pid() + ";"))
                    .forEach(su -> {
                        su.descendants().forEach(ProcessHandle::destroyForcibly);
                        su.destroyForcibly();
                        su.onExit().join();
                    });
            // join can return before su's Process object records the exit that RootFreezeGuard reads.
            Thread.sleep(100);
            // Waits up to 20 seconds and stops as soon as both the copy and the log line exist.
            start(() -> copied.exists() && read(log).contains("FREEZE_GUARD started"), 20_000);
            assertEquals(prefs, Files.readString(copied.toPath()));
            assertTrue(read(log).contains("FREEZE_GUARD started"));

            // Deletes the copy so the second start can show that it is not made again.
            assertTrue(copied.delete());
            // This start waits up to 2 seconds for a copy that should not come back.
            start(copied::exists, 2_000);
            assertFalse(copied.exists());
        } finally {
            try (Stream<java.nio.file.Path> paths = Files.walk(top.toPath())) {
                // Reverse order deletes files before their folders, from the highest folder this
                // test created.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    /** Keeps the service up until done, or for waitMs at most. */
    private static void start(BooleanSupplier done, long waitMs) throws InterruptedException {
        // The service is destroyed after the wait whether or not done became true, so callers
        // check the outcome themselves.
        ServiceController<BandLiveService> service = Robolectric.buildService(BandLiveService.class).create();
        long end = System.currentTimeMillis() + waitMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
        service.destroy();
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (java.io.IOException missing) {
            return "";
        }
    }

    @Test
    public void bondRecoveryRemovesTheBondOnceThenGivesUpUntilConnected() {
        BondRecovery bond = new BondRecovery();
        // BONDED gives READY, BONDING gives WAIT, and NONE gives ASK while no removal has been
        // asked for.
        assertEquals(BondRecovery.READY, bond.decide(BondRecovery.BONDED, 0));
        assertEquals(BondRecovery.WAIT, bond.decide(BondRecovery.BONDING, 0));
        assertEquals(BondRecovery.ASK, bond.decide(BondRecovery.NONE, 0));
        bond.asked(0);
        // After asked at 0, NONE at 60,000 gives GAVE_UP, so the bond is removed only once.
        assertEquals(BondRecovery.GAVE_UP, bond.decide(BondRecovery.NONE, 60_000));
        // Seeing BONDED returns true and allows asking again.
        assertTrue(bond.note(BondRecovery.BONDED));
        assertEquals(BondRecovery.ASK, bond.decide(BondRecovery.NONE, 60_000));
        bond.asked(60_000);
        // connected also allows asking again: NONE 1 ms after the last ask gives ASK.
        bond.connected();
        assertEquals(BondRecovery.ASK, bond.decide(BondRecovery.NONE, 60_001));
    }

    @Test
    public void tappingTheBondNoticeRemovesTheBondAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Seeds band-state prefs with a registered band and its MAC for the service's connect
        // attempt.
        app.getSharedPreferences("band-state", 0).edit().putBoolean("registered", true)
                .putString("mac", "AA:BB:CC:DD:EE:01").commit();
        NotificationManager notices = app.getSystemService(NotificationManager.class);
        ServiceController<BandLiveService> service = Robolectric.buildService(BandLiveService.class).create();
        // Unbonded: the first connect removes the bond once, the retry gives up and asks for a tap.
        service.startCommand(0, 1);
        // The first connect posts the notice text for false. After the retry runs, it changes to
        // the text for true.
        await(() -> notice(notices).equals(BondRecovery.notice(false)));
        // The link thread posts the retry just after that notice, so time moves on until it has run.
        await(() -> {
            // Each poll moves the main looper ahead by one retry interval, so the retry runs once
            // the link thread has posted it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BandLiveService.RETRY_MS));
            return notice(notices).equals(BondRecovery.notice(true));
        });
        Notification tapped = shadowOf(notices).getNotification(1);
        // The tap targets the service itself. Starting the service with that intent brings back
        // the false notice.
        assertTrue(shadowOf(tapped.contentIntent).isServiceIntent());
        Intent tap = shadowOf(tapped.contentIntent).getSavedIntent();
        service.withIntent(tap).startCommand(0, 2);
        await(() -> notice(notices).equals(BondRecovery.notice(false)));
        service.destroy();
    }

    private static String notice(NotificationManager notices) {
        Notification notice = shadowOf(notices).getNotification(1);
        // Returns an empty string when no notice with id 1 is showing.
        return notice == null ? "" : String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Runs the main looper's due tasks, where the service's GPS and broadcasts run, until done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Fails with "timed out" after 20 seconds. Each round runs the main looper's due tasks,
        // then sleeps 20 ms so other threads can move on.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
