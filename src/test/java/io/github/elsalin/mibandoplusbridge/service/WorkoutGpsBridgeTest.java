package io.github.elsalin.mibandoplusbridge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.elsalin.mibandoplusbridge.protocol.BandWorkoutCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

import org.junit.Test;

public class WorkoutGpsBridgeTest {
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
            if (command.getSubtype() == BandWorkoutCommand.SUBTYPE_OPEN) replies.add(command.getWorkout().getOpenReplyList());
            else locations++;
            return CompletableFuture.completedFuture(null);
        }
        public Runnable scheduleTimeout(long delayMs, Runnable task) { timeouts.add(task); return () -> timeouts.remove(task); }
    }

    private static XiaomiProto.Command open() {
        return XiaomiProto.Command.newBuilder().setType(8).setSubtype(30)
                .setWorkout(XiaomiProto.Workout.newBuilder().setSport(1)).build();
    }

    private static XiaomiProto.Command status(int status) {
        return XiaomiProto.Command.newBuilder().setType(8).setSubtype(26)
                .setWorkout(XiaomiProto.Workout.newBuilder().setSport(1).setStatus(status)).build();
    }

    private static final BandWorkoutCommand.LocationFix FIX =
            new BandWorkoutCommand.LocationFix(31.2, 121.5, 4, 5f, 1f, 0f, 1_000L);

    @Test
    public void openGetsReadyAfterAFixAndLocationsFlowOnceStarted() {
        Host host = new Host();
        WorkoutGpsBridge bridge = new WorkoutGpsBridge(host);
        assertTrue(bridge.onCommand(open()));
        assertTrue(host.gps);
        bridge.onLocation(FIX);
        assertEquals(List.of(List.of(0, 2, 10)), host.replies);
        assertEquals(0, host.locations);
        bridge.onCommand(status(0));
        bridge.onLocation(FIX);
        assertEquals(1, host.locations);
        bridge.onCommand(status(3));
        assertFalse(host.gps);
    }

    @Test
    public void missingPermissionsGetTheirReplies() {
        Host host = new Host();
        WorkoutGpsBridge bridge = new WorkoutGpsBridge(host);
        host.access = WorkoutGpsBridge.Access.UNAVAILABLE;
        bridge.onCommand(open());
        host.access = WorkoutGpsBridge.Access.NO_BACKGROUND_PERMISSION;
        bridge.onCommand(open());
        assertEquals(List.of(List.of(3, 2, 10), List.of(5, 2, 10)), host.replies);
        assertFalse(host.gps);
    }

    @Test
    public void aStaleTimeoutDoesNotStopANewerSession() {
        Host host = new Host();
        WorkoutGpsBridge bridge = new WorkoutGpsBridge(host);
        bridge.onCommand(open());
        Runnable stale = host.timeouts.get(0);
        bridge.onDisconnected();
        bridge.onCommand(open());
        stale.run();
        assertTrue(bridge.isGpsStarted());
        host.timeouts.get(host.timeouts.size() - 1).run();
        assertFalse(bridge.isGpsStarted());
    }
}
