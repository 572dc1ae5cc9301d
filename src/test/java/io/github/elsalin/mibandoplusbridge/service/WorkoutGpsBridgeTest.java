package io.github.elsalin.mibandoplusbridge.service;

import static io.github.elsalin.mibandoplusbridge.service.BandLiveServiceRootTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;

import io.github.elsalin.mibandoplusbridge.protocol.BandWorkoutCommand;
import io.github.elsalin.mibandoplusbridge.standin.StandInBand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class WorkoutGpsBridgeTest {
    /**
     * The access field decides what checkAccess reports, so a test can change it between commands.
     */
    private static final class Host implements WorkoutGpsBridge.Host {
        WorkoutGpsBridge.Access access = WorkoutGpsBridge.Access.READY;
        final List<List<Integer>> replies = new ArrayList<>();
        final List<Runnable> timeouts = new ArrayList<>();
        int locations;
        boolean gps;

        public WorkoutGpsBridge.Access checkAccess() { return access; }
        public boolean startGps() { gps = true; return true; }
        public void stopGps() { gps = false; }
        public CompletionStage<Void> sendCommand(XiaomiProto.Command command) {
            // A command with the open subtype is recorded by its reply list; anything else the
            // bridge sends is counted as a location.
            if (command.getSubtype() == BandWorkoutCommand.SUBTYPE_OPEN) replies.add(command.getWorkout().getOpenReplyList());
            else locations++;
            return CompletableFuture.completedFuture(null);
        }
        /**
         * Tasks are only stored; the returned canceller removes the task from the list, but a test
         * that kept the Runnable can still run it by hand.
         */
        public Runnable scheduleTimeout(long delayMs, Runnable task) { timeouts.add(task); return () -> timeouts.remove(task); }
    }

    /**
     * Builds the band's command that these tests treat as a workout open, for sport 1.
     */
    private static XiaomiProto.Command open() {
        return XiaomiProto.Command.newBuilder().setType(8).setSubtype(30)
                .setWorkout(XiaomiProto.Workout.newBuilder().setSport(1)).build();
    }

    private static XiaomiProto.Command status(int status) {
        return XiaomiProto.Command.newBuilder().setType(8).setSubtype(26)
                .setWorkout(XiaomiProto.Workout.newBuilder().setSport(1).setStatus(status)).build();
    }

    /**
     * One location fix reused by the first test each time it feeds the bridge a fix.
     */
    private static final BandWorkoutCommand.LocationFix FIX =
            new BandWorkoutCommand.LocationFix(31.2, 121.5, 4, 5f, 1f, 0f, 1_000L);

    @Test
    public void openGetsReadyAfterAFixAndLocationsFlowOnceStarted() {
        Host host = new Host();
        WorkoutGpsBridge bridge = new WorkoutGpsBridge(host);
        // The open is accepted and GPS starts at once, but no reply is sent yet.
        assertTrue(bridge.onCommand(open()));
        assertTrue(host.gps);
        bridge.onLocation(FIX);
        // Only the first fix triggers the open reply, expected here as 0, 2, 10.
        assertEquals(List.of(List.of(0, 2, 10)), host.replies);
        // Before the band reports a status, fixes are not forwarded.
        assertEquals(0, host.locations);
        bridge.onCommand(status(0));
        bridge.onLocation(FIX);
        // After status 0, the same fix is sent on as one location command.
        assertEquals(1, host.locations);
        bridge.onCommand(status(3));
        // Status 3 ends the workout and must turn GPS off.
        assertFalse(host.gps);
    }

    @Test
    public void missingPermissionsGetTheirReplies() {
        // When access is not READY, each open is answered at once, and the first reply value
        // follows the access state.
        Host host = new Host();
        WorkoutGpsBridge bridge = new WorkoutGpsBridge(host);
        host.access = WorkoutGpsBridge.Access.UNAVAILABLE;
        bridge.onCommand(open());
        host.access = WorkoutGpsBridge.Access.NO_BACKGROUND_PERMISSION;
        bridge.onCommand(open());
        assertEquals(List.of(List.of(3, 2, 10), List.of(5, 2, 10)), host.replies);
        // Neither refused open may start GPS.
        assertFalse(host.gps);
    }

    /**
     * A timeout scheduled for one session must not end a later one; the fake host lets the test
     * run an old timeout after the bridge has moved on.
     */
    @Test
    public void aStaleTimeoutDoesNotStopANewerSession() {
        Host host = new Host();
        WorkoutGpsBridge bridge = new WorkoutGpsBridge(host);
        bridge.onCommand(open());
        // The timeout scheduled by the first open, kept before the disconnect cancels it.
        Runnable stale = host.timeouts.get(0);
        bridge.onDisconnected();
        bridge.onCommand(open());
        stale.run();
        // The old task runs but GPS stays on for the second session.
        assertTrue(bridge.isGpsStarted());
        host.timeouts.get(host.timeouts.size() - 1).run();
        // The newest timeout belongs to the live session, and with no fix received it stops GPS.
        assertFalse(bridge.isGpsStarted());
    }

    @Test
    public void turningLocationOffMidWorkoutStopsTheServicesGps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        app.getSharedPreferences("band-state", 0).edit().putBoolean("registered", true)
                .putString("mac", "AA:BB:CC:DD:EE:01").commit();
        StandInBand band = new StandInBand(new File("."), 0, 256, "3.1.7", 87);
        band.attach(app, "AA:BB:CC:DD:EE:01");
        ServiceController<BandLiveService> service = Robolectric.buildService(BandLiveService.class).create();
        service.startCommand(0, 1);
        // Waits until the band has received its first command, which shows the service has opened
        // the link.
        await(() -> band.received.size() == 1);
        band.sendWorkoutOpen(1);
        // The service must react to the band's workout open by registering a GPS listener.
        await(() -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Turning the provider off mid-workout must make the service remove that listener.
        await(() -> shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        service.destroy();
    }
}
