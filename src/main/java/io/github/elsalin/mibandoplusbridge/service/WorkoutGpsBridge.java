/*
 * Links the band's workout-GPS commands to the phone's location source. onCommand picks out open
 * and status commands; handleOpenWatch checks access and starts GPS; status events mark the
 * workout started, paused, resumed or finished; onLocation forwards fixes to the band. All session
 * flags sit under one lock, and host calls are made outside it. Every stopSession bumps
 * sessionGen, and each asynchronous callback compares the generation it captured, so leftover work
 * from an ended session cannot change a newer one.
 */
package io.github.elsalin.mibandoplusbridge.service;

import io.github.elsalin.mibandoplusbridge.protocol.BandWorkoutCommand;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

public final class WorkoutGpsBridge {
    public static final long PRE_START_TIMEOUT_MS = 15_000L;

    public enum Access { READY, NO_BACKGROUND_PERMISSION, UNAVAILABLE }

    /**
     * scheduleTimeout returns a Runnable that cancels the scheduled task. sendCommand may return
     * null, which callers handle without waiting on anything.
     */
    public interface Host {
        Access checkAccess();
        boolean startGps();
        void stopGps();
        CompletionStage<Void> sendCommand(XiaomiProto.Command command);
        Runnable scheduleTimeout(long delayMs, Runnable task);
        default void onWorkoutFinished(boolean hasFiles) {}
        default void log(String line) {}
    }

    private final Host host;
    private final long preStartTimeoutMs;
    private final Object lock = new Object();
    private boolean gpsStarted;
    private boolean gpsFixAcquired;
    private boolean locationInFlight;
    private boolean workoutStarted;
    private boolean workoutPaused;
    private int activeSport;
    private long sessionGen;
    private Runnable cancelPreStartTimeout;

    public WorkoutGpsBridge(Host host) {
        this(host, PRE_START_TIMEOUT_MS);
    }

    public WorkoutGpsBridge(Host host, long preStartTimeoutMs) {
        this.host = Objects.requireNonNull(host, "WORKOUT_GPS_HOST_REQUIRED");
        // A zero or negative timeout falls back to PRE_START_TIMEOUT_MS.
        this.preStartTimeoutMs = preStartTimeoutMs > 0 ? preStartTimeoutMs : PRE_START_TIMEOUT_MS;
    }

    /** @return true when the command was handled as a workout-GPS command. */
    public boolean onCommand(XiaomiProto.Command command) {
        // Returns false for any command that is not type 8 with a subtype, or that fails to parse,
        // so the caller can handle it elsewhere.
        if (command == null || command.getType() != BandWorkoutCommand.COMMAND_TYPE || !command.hasSubtype()) return false;
        int subtype = command.getSubtype();
        if (subtype == BandWorkoutCommand.SUBTYPE_OPEN) {
            BandWorkoutCommand.OpenRequest request = BandWorkoutCommand.parseOpenWatch(command);
            if (request == null) return false;
            handleOpenWatch(request);
            return true;
        }
        if (subtype == BandWorkoutCommand.SUBTYPE_STATUS) {
            BandWorkoutCommand.StatusEvent event = BandWorkoutCommand.parseStatusWatch(command);
            if (event == null) return false;
            handleStatusWatch(event);
            return true;
        }
        return false;
    }

    public void onLocation(BandWorkoutCommand.LocationFix fix) {
        if (!BandWorkoutCommand.isValidFix(fix)) return;
        boolean firstFix;
        boolean send;
        long generation;
        synchronized (lock) {
            if (!gpsStarted) return;
            // Only the first valid fix after GPS starts sends the ready reply. gpsFixAcquired is
            // cleared whenever GPS starts for a new session and whenever a session stops.
            firstFix = !gpsFixAcquired;
            gpsFixAcquired = true;
            generation = sessionGen;
            // At most one location command is outstanding at a time. Fixes that arrive while one
            // is in flight, before the workout starts, or while it is paused are dropped, not
            // queued.
            send = workoutStarted && !workoutPaused && !locationInFlight;
            if (send) locationInFlight = true;
        }
        if (firstFix) {
            host.log("WORKOUT_GPS_FIX_ACQUIRED");
            sendFireAndForget(BandWorkoutCommand.openReplyGpsReady());
        }
        if (!send) return;
        CompletionStage<Void> sending = host.sendCommand(BandWorkoutCommand.location(fix));
        // A null stage gives nothing to wait on, so the in-flight flag is cleared at once.
        if (sending == null) {
            clearInFlight(generation);
            return;
        }
        // The flag is cleared on success and on failure alike. The generation check stops a late
        // completion from an ended session from clearing a newer session's flag.
        sending.whenComplete((ignored, failure) -> clearInFlight(generation));
    }

    /** 断开时只停本地 GPS，不向手环发送任何命令。 */
    public void onDisconnected() {
        stopSession("DISCONNECTED");
    }

    public void close() {
        stopSession("CLOSED");
    }

    public void onSettingsChanged() {
        // Only a running session is stopped here. A permission lost while GPS is idle is caught
        // instead by the access check on the next open request.
        if (!isGpsStarted()) return;
        if (host.checkAccess() != Access.READY) stopSession("SETTINGS_CHANGED");
    }

    public boolean isGpsStarted() {
        synchronized (lock) {
            return gpsStarted;
        }
    }

    public boolean isGpsFixAcquired() {
        synchronized (lock) {
            return gpsFixAcquired;
        }
    }

    public boolean isWorkoutStarted() {
        synchronized (lock) {
            return workoutStarted;
        }
    }

    public boolean isWorkoutPaused() {
        synchronized (lock) {
            return workoutPaused;
        }
    }

    public boolean isLocationInFlight() {
        synchronized (lock) {
            return locationInFlight;
        }
    }

    private void handleOpenWatch(BandWorkoutCommand.OpenRequest request) {
        Access access = host.checkAccess();
        // Both refusal paths stop any running session before replying, so GPS does not keep
        // running once access is lost.
        if (access == Access.UNAVAILABLE) {
            stopSession("ACCESS_UNAVAILABLE");
            host.log("WORKOUT_GPS_OPEN sport=" + request.sport() + " reply=3,2,10");
            sendFireAndForget(BandWorkoutCommand.openReplyNoPermission());
            return;
        }
        if (access == Access.NO_BACKGROUND_PERMISSION) {
            stopSession("NO_BACKGROUND_PERMISSION");
            host.log("WORKOUT_GPS_OPEN sport=" + request.sport() + " reply=5,2,10");
            sendFireAndForget(BandWorkoutCommand.openReplyNoBackgroundPermission());
            return;
        }

        boolean alreadyStarted;
        boolean alreadyReady;
        boolean shouldArmTimeout;
        long generation;
        synchronized (lock) {
            activeSport = request.sport();
            alreadyStarted = gpsStarted;
            generation = sessionGen;
            // A repeated open while GPS already has a fix re-sends the ready reply at once,
            // instead of waiting for a first fix that will not come again.
            alreadyReady = alreadyStarted && gpsFixAcquired;
            shouldArmTimeout = !workoutStarted;
        }
        if (!alreadyStarted) {
            // startGps runs outside the lock, so stopSession may run meanwhile. The generation
            // captured above detects that.
            if (!host.startGps()) {
                host.log("WORKOUT_GPS_START_FAILED sport=" + request.sport() + " reply=3,2,10");
                sendFireAndForget(BandWorkoutCommand.openReplyNoPermission());
                return;
            }
            // The session may have been stopped while GPS was starting.
            boolean superseded;
            synchronized (lock) {
                superseded = sessionGen != generation;
                if (!superseded) {
                    gpsStarted = true;
                    gpsFixAcquired = false;
                    locationInFlight = false;
                    // Recomputed because a status event may have started the workout while GPS was
                    // starting.
                    shouldArmTimeout = !workoutStarted;
                }
            }
            if (superseded) {
                // The session this start belonged to has already ended, so the GPS just started is
                // stopped and no reply is sent.
                host.stopGps();
                return;
            }
            host.log("WORKOUT_GPS_STARTED sport=" + request.sport());
        } else if (alreadyReady) {
            sendFireAndForget(BandWorkoutCommand.openReplyGpsReady());
        }
        if (shouldArmTimeout) armPreStartTimeout();
    }

    private void handleStatusWatch(BandWorkoutCommand.StatusEvent event) {
        Runnable cancel = null;
        switch (event.status()) {
            // Cases 0 and 1 both mark the workout running and cancel the pre-start timeout, but
            // only while GPS is on. With GPS off they only log.
            case 0 -> {
                boolean active;
                synchronized (lock) {
                    active = gpsStarted;
                    if (gpsStarted) {
                        workoutStarted = true;
                        workoutPaused = false;
                        activeSport = event.sport();
                        cancel = cancelPreStartTimeout;
                        cancelPreStartTimeout = null;
                    }
                }
                if (cancel != null) cancel.run();
                host.log("WORKOUT_GPS_STATUS started sport=" + event.sport() + " active=" + active);
            }
            case 3 -> {
                // The session is torn down before onWorkoutFinished, so the host sees GPS already
                // stopped.
                stopSession("WORKOUT_FINISHED");
                host.log("WORKOUT_GPS_STATUS finished sport=" + event.sport()
                        + " files=" + event.hasActivityFiles());
                host.onWorkoutFinished(event.hasActivityFiles());
            }
            case 2 -> {
                synchronized (lock) {
                    // A pause is recorded only for a started workout. onLocation then drops fixes
                    // until case 0 or 1 clears the flag.
                    if (gpsStarted && workoutStarted) workoutPaused = true;
                }
                host.log("WORKOUT_GPS_STATUS paused sport=" + event.sport());
            }
            case 1 -> {
                synchronized (lock) {
                    if (gpsStarted) {
                        workoutStarted = true;
                        workoutPaused = false;
                        cancel = cancelPreStartTimeout;
                        cancelPreStartTimeout = null;
                    }
                }
                if (cancel != null) cancel.run();
                host.log("WORKOUT_GPS_STATUS resumed sport=" + event.sport());
            }
            default -> {
            }
        }
    }

    private void armPreStartTimeout() {
        Runnable previous;
        long generation;
        synchronized (lock) {
            // No timeout is needed while GPS is off or once the workout has started.
            if (!gpsStarted || workoutStarted) return;
            previous = cancelPreStartTimeout;
            cancelPreStartTimeout = null;
            generation = sessionGen;
        }
        // Any earlier timer is cancelled, so at most one pre-start timer is stored for the
        // session.
        if (previous != null) previous.run();
        Runnable cancel = host.scheduleTimeout(preStartTimeoutMs, () -> onPreStartTimeout(generation));
        boolean stale;
        synchronized (lock) {
            // The session may have stopped, or the workout started, between the two locked blocks.
            // In that case nobody would cancel the new timer later, so it is cancelled here
            // instead of being stored.
            stale = sessionGen != generation || !gpsStarted || workoutStarted;
            if (!stale) cancelPreStartTimeout = cancel;
        }
        if (stale && cancel != null) cancel.run();
    }

    private void onPreStartTimeout(long generation) {
        boolean matches;
        synchronized (lock) {
            // Example: an open at generation 4 arms a timer; a finish and a reopen move sessionGen
            // to 5, so the old timer, if it still fires, does nothing.
            matches = sessionGen == generation && gpsStarted && !workoutStarted;
        }
        if (matches) stopSession("PRE_START_TIMEOUT");
    }

    private void stopSession(String reason) {
        Runnable cancel;
        boolean stop;
        int sport;
        synchronized (lock) {
            stop = gpsStarted;
            sport = activeSport;
            cancel = cancelPreStartTimeout;
            cancelPreStartTimeout = null;
            // Bumping the generation invalidates every captured generation, even when GPS was not
            // running.
            sessionGen++;
            gpsStarted = false;
            gpsFixAcquired = false;
            workoutStarted = false;
            workoutPaused = false;
            locationInFlight = false;
            activeSport = 0;
        }
        if (cancel != null) cancel.run();
        // stopGps and the stop log run only if GPS was on, so a second stop, such as close after a
        // disconnect, calls nothing on the host.
        if (stop) {
            host.stopGps();
            host.log("WORKOUT_GPS_STOPPED reason=" + reason + " sport=" + sport);
        }
    }

    private void clearInFlight(long generation) {
        synchronized (lock) {
            if (sessionGen == generation) locationInFlight = false;
        }
    }

    private void sendFireAndForget(XiaomiProto.Command command) {
        CompletionStage<Void> send = host.sendCommand(command);
        // Failures are absorbed here, since nothing waits on these replies.
        if (send != null) send.exceptionally(ignored -> null);
    }
}
