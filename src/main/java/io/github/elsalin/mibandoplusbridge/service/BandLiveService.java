/*
 * Keeps the link to the registered band: connects over Bluetooth to band-state "mac", exchanges
 * XiaomiProto.Command frames, writes the band's state into band-state and the reason it is offline
 * into noBackupFiles/live-status.txt, and notifies DeviceCardProvider.URI on each change. It runs
 * the device-log export, hands workout commands to WorkoutGpsBridge and voice-assistant commands
 * and frames to BandVoiceBridge. Each link frame is a channel byte, a 32-bit little-endian length
 * and the payload: channel 1 carries commands, 2 the band's numbered file parts, and
 * BandAivsCommand.VOICE_CHANNEL microphone frames.
 */
package io.github.elsalin.mibandoplusbridge.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import io.github.elsalin.mibandoplusbridge.R;
import io.github.elsalin.mibandoplusbridge.assistant.BandVoiceBridge;
import io.github.elsalin.mibandoplusbridge.data.BandStateRepository;
import io.github.elsalin.mibandoplusbridge.data.LegacyPrefsMigration;
import io.github.elsalin.mibandoplusbridge.data.LocalPrefs;
import io.github.elsalin.mibandoplusbridge.data.SessionLog;
import io.github.elsalin.mibandoplusbridge.integration.DeviceCardProvider;
import io.github.elsalin.mibandoplusbridge.protocol.BandAivsCommand;
import io.github.elsalin.mibandoplusbridge.protocol.BandLogCommand;
import io.github.elsalin.mibandoplusbridge.protocol.BandWorkoutCommand;
import io.github.elsalin.mibandoplusbridge.protocol.XiaomiMassReceive;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

public final class BandLiveService extends Service {
    /**
     * This is the standard Serial Port Profile UUID, used to open the RFCOMM socket to the band.
     */
    public static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final int CHANNEL_COMMAND = 1;
    public static final int CHANNEL_MASS = 2;
    /**
     * This command type covers both the device-info exchange and the log export replies.
     */
    public static final int SYSTEM_TYPE = 2;
    public static final int DEVICE_INFO_SUBTYPE = 1;
    /**
     * This is how long request waits for a matching reply before failing with
     * LIVE_COMMAND_TIMEOUT.
     */
    public static final long COMMAND_TIMEOUT_MS = 10_000L;
    /**
     * This is the longest gap allowed before the first part of a pulled log, and between later
     * parts.
     */
    public static final long STREAM_TIMEOUT_MS = 30_000L;
    static final long RETRY_MS = 5_000L;
    /** The bond notice's tap: resets the bond recovery budget and connects again. */
    static final String ACTION_RETRY_BOND = "io.github.elsalin.mibandoplusbridge.action.RETRY_BOND";
    private static final String NOTICE_CHANNEL = "band";

    public record DeviceLog(File file, String fileName, long bytes) {}

    /**
     * Pairs a reply filter with the future it completes. The first inbound command that the filter
     * accepts completes the future and removes the waiter.
     */
    private record Waiter(Predicate<XiaomiProto.Command> matches, CompletableFuture<XiaomiProto.Command> reply) {}

    /**
     * Guards the static export fields (export, exportListener, receive and streamTimeout).
     * progress is volatile so the screen can poll it without the lock.
     */
    private static final Object EXPORT_LOCK = new Object();
    /**
     * This is the running instance, so the static entry points can reach it. It is set in onCreate
     * and cleared in onDestroy.
     */
    private static volatile BandLiveService live;
    /**
     * Holds the current or last pull. A pull that is not done blocks any new request.
     */
    private static CompletableFuture<DeviceLog> export;
    private static Consumer<XiaomiMassReceive.Progress> exportListener;
    private static XiaomiMassReceive receive;
    private static volatile XiaomiMassReceive.Progress progress;
    private static ScheduledFuture<?> streamTimeout;

    /**
     * The link thread runs connect and start-up work one task at a time, in submission order.
     */
    private final ExecutorService link = Executors.newSingleThreadExecutor(daemon("BandLiveLink"));
    /**
     * A single writer thread keeps frames from different callers from interleaving on the socket.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(daemon("BandLiveWriter"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("BandLiveTimer"));
    /**
     * Copy-on-write lets dispatch iterate while timeout, send-failure and drop paths remove
     * waiters on other threads.
     */
    private final List<Waiter> waiters = new CopyOnWriteArrayList<>();
    private final BondRecovery bondRecovery = new BondRecovery();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This runs connect only while this instance is still the live one, so a retry left over from
     * a destroyed service does nothing.
     */
    private final Runnable retry = () -> {
        if (live == this) link.execute(this::connect);
    };
    private final BroadcastReceiver locationSettings = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            workout.onSettingsChanged();
        }
    };
    /**
     * socket and output are set on the link thread and cleared by drop. A non-null output means
     * the link is up, and other threads read both.
     */
    private volatile BluetoothSocket socket;
    private volatile OutputStream output;
    private WorkoutGpsBridge workout;
    private BandVoiceBridge voice;

    /** Starts the service, which connects to the registered band. */
    public static String requestSync(Context context) {
        // Returns a status code instead of throwing. An accepted request leads to onStartCommand,
        // which queues connect.
        if (!new BandStateRepository(context).isRegistered()) return "DEVICE_NOT_REGISTERED";
        context.startService(new Intent(context, BandLiveService.class));
        return "ACCEPTED";
    }

    /**
     * Asks the live band to export its device log and receives it. The future fails with a code:
     * DEVICE_LOG_SESSION_UNAVAILABLE without a link, DEVICE_LOG_RECEIVE_ACTIVE while another pull
     * runs, LIVE_COMMAND_TIMEOUT, DEVICE_LOG_DEVICE_REJECTED, the result's status code,
     * DEVICE_LOG_STREAM_TIMEOUT when no part comes, DEVICE_LOG_STREAM_STALLED when parts stop
     * midway, or DEVICE_LOG_RECEIVE_FAILED.
     */
    public static CompletableFuture<DeviceLog> requestDeviceLogExport(
            Context context, Consumer<XiaomiMassReceive.Progress> listener) {
        synchronized (EXPORT_LOCK) {
            // A second pull while one is running fails at once and leaves the running pull's state
            // alone.
            if (export != null && !export.isDone()) return CompletableFuture.failedFuture(
                    new IllegalStateException("DEVICE_LOG_RECEIVE_ACTIVE"));
            BandLiveService service = live;
            if (service == null || service.output == null) return CompletableFuture.failedFuture(
                    new IllegalStateException("DEVICE_LOG_SESSION_UNAVAILABLE"));
            CompletableFuture<DeviceLog> future = new CompletableFuture<>();
            export = future;
            exportListener = listener;
            // These clear the previous pull's receiver and progress. Parts are ignored until
            // onExportReply creates a new receiver.
            receive = null;
            progress = null;
            // Both the request subtype and the result subtype count as the answer, so either a
            // rejection or a result resolves the waiter.
            service.request(BandLogCommand.exportDeviceLog(), reply -> reply.getType() == SYSTEM_TYPE
                            && (reply.getSubtype() == BandLogCommand.REQUEST_SUBTYPE
                            || reply.getSubtype() == BandLogCommand.RESULT_SUBTYPE))
                    .whenComplete((reply, error) -> service.onExportReply(future, reply, error));
            return future;
        }
    }

    /**
     * This is null before the first part of a pull arrives.
     */
    public static XiaomiMassReceive.Progress deviceLogProgressSnapshot() {
        return progress;
    }

    public static void cancelDeviceLogExport(String reason) {
        synchronized (EXPORT_LOCK) {
            // failExport on a pull that has already finished only clears the shared state.
            if (export != null) failExport(export, reason);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
        workout = new WorkoutGpsBridge(new GpsHost());
        // The voice bridge sends its replies through send, so they share the writer thread and the
        // framing.
        voice = BandVoiceBridge.forService(this, this::send);
        registerReceiver(locationSettings, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                Context.RECEIVER_NOT_EXPORTED);
        // Migration and the freeze guard are queued first. The connect that onStartCommand queues
        // later on the same single thread therefore runs after them.
        link.execute(() -> {
            LegacyPrefsMigration.run(this);
            RootFreezeGuard.start(this);
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The bond notice's tap arrives here with ACTION_RETRY_BOND. Any other start just
        // connects.
        if (intent != null && ACTION_RETRY_BOND.equals(intent.getAction())) bondRecovery.manualRetry();
        link.execute(this::connect);
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // live is cleared first, so a retry that is already posted finds it changed and does not
        // reconnect.
        if (live == this) live = null;
        main.removeCallbacks(retry);
        unregisterReceiver(locationSettings);
        // The SERVICE_STOPPED reason stops drop from scheduling a retry.
        drop("SERVICE_STOPPED");
        workout.close();
        link.shutdownNow();
        // shutdown, not shutdownNow, lets queued frames run. Because drop already cleared output,
        // each one completes its future with LIVE_SESSION_REQUIRED.
        writer.shutdown();
        timer.shutdownNow();
        super.onDestroy();
    }

    private void connect() {
        // connect does nothing while a link exists, so repeated starts do not open a second
        // socket.
        if (output != null) return;
        // Each failed precondition below records its own offline reason for the screen and stops
        // without retrying.
        LocalPrefs prefs = LocalPrefs.open(this, "band-state");
        if (!prefs.getBoolean("registered", false)) {
            offline("UNPROVISIONED");
            return;
        }
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            offline("BLUETOOTH_DISABLED");
            return;
        }
        String mac = prefs.getString("mac", "");
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            offline("BINDING_ADDRESS");
            return;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            int bond = device.getBondState();
            // bondRecovery sees the current bond state before it decides what to do.
            bondRecovery.note(bond);
            long now = System.currentTimeMillis();
            switch (bondRecovery.decide(bond, now)) {
                case BondRecovery.ASK -> {
                    // The ask branch removes the bond, records when it asked, posts the notice and
                    // checks again after RETRY_MS.
                    device.removeBond();
                    bondRecovery.asked(now);
                    notice(BondRecovery.notice(false));
                    offline("BOND_RECOVERY");
                    main.postDelayed(retry, RETRY_MS);
                    return;
                }
                case BondRecovery.WAIT -> {
                    offline("BOND_PENDING");
                    main.postDelayed(retry, RETRY_MS);
                    return;
                }
                // In the give-up branch the notice invites a tap, and the service stops itself
                // instead of retrying.
                case BondRecovery.GAVE_UP -> {
                    notice(BondRecovery.notice(true));
                    offline("BOND_LOST");
                    stopSelf();
                    return;
                }
                // Any other decision goes on to open the socket.
                default -> { }
            }
            BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
            // connect blocks the link thread until the band accepts the connection or an
            // IOException is thrown.
            opened.connect();
            InputStream input = opened.getInputStream();
            // socket and output are published only once the streams exist. The reader keeps its
            // own reference so it can tell whether it has been replaced.
            socket = opened;
            output = opened.getOutputStream();
            bondRecovery.connected();
            // A dedicated daemon reader does the blocking reads, leaving the link thread free for
            // later tasks.
            Thread reader = new Thread(() -> read(opened, input), "BandLiveReader");
            reader.setDaemon(true);
            reader.start();
            SessionLog.line(this, "LIVE link up " + mac);
            // The link counts as up only after the band answers a device-info request. Without an
            // answer within COMMAND_TIMEOUT_MS, drop ends the link and schedules a retry.
            request(XiaomiProto.Command.newBuilder().setType(SYSTEM_TYPE).setSubtype(DEVICE_INFO_SUBTYPE).build(),
                    reply -> reply.getType() == SYSTEM_TYPE && reply.getSubtype() == DEVICE_INFO_SUBTYPE)
                    .whenComplete((reply, error) -> {
                        if (reply != null) onDeviceInfo(reply.getSystem().getDeviceInfo());
                        else drop("DEVICE_INFO_TIMEOUT");
                    });
        } catch (IOException | RuntimeException error) {
            SessionLog.line(this, "LIVE connect failed " + error.getClass().getSimpleName());
            offline("CONNECT_FAILED");
            retryLater();
        }
    }

    private void onDeviceInfo(XiaomiProto.DeviceInfo info) {
        // The battery is stored as -1 when the band omits it. commit is synchronous, so the card
        // sees the new values when it is notified below.
        LocalPrefs.open(this, "band-state").edit()
                .putBoolean("connected", true)
                .putInt("battery", info.hasBattery() ? info.getBattery() : -1)
                .putString("firmware", info.getFirmware())
                .putLong("lastSyncAtMs", System.currentTimeMillis())
                .commit();
        // An empty reason clears the offline text.
        writeLiveStatus("");
        getContentResolver().notifyChange(DeviceCardProvider.URI, null);
    }

    private void read(BluetoothSocket opened, InputStream input) {
        DataInputStream in = new DataInputStream(input);
        try {
            while (true) {
                // A channel byte of -1 is the end of the stream, which closes the link normally.
                int channel = in.read();
                if (channel < 0) break;
                // DataInputStream reads big-endian, so reversing gives the little-endian length:
                // bytes 10 00 00 00 read as 0x10000000 and reverse to 16.
                int length = Integer.reverseBytes(in.readInt());
                // A negative length ends the link rather than attempting to allocate it.
                if (length < 0) break;
                byte[] payload = new byte[length];
                in.readFully(payload);
                // Dispatch runs on the reader thread. A command that fails to parse throws
                // InvalidProtocolBufferException, an IOException, which ends the loop and the
                // link.
                dispatch(channel, payload);
            }
        } catch (IOException ignored) {
            // A closed or broken stream ends the link below.
        }
        // Only the reader of the current socket drops the link, so an old reader that exits after
        // a reconnect leaves the new link alone.
        if (socket == opened) drop("LINK_LOST");
    }

    private void dispatch(int channel, byte[] payload) throws IOException {
        if (channel == CHANNEL_MASS) {
            onMassPart(payload);
        } else if (channel == BandAivsCommand.VOICE_CHANNEL && payload.length >= 2) {
            // The index is 16-bit little-endian: bytes 05 01 give 261. A voice payload shorter
            // than 2 bytes is ignored.
            int index = (payload[0] & 0xff) | (payload[1] & 0xff) << 8;
            voice.onVoiceFrame(index, java.util.Arrays.copyOfRange(payload, 2, payload.length));
        } else if (channel == CHANNEL_COMMAND) {
            XiaomiProto.Command command = XiaomiProto.Command.parseFrom(payload);
            // Only the first matching waiter gets the command. It is removed before completion so
            // its timeout finds nothing to fail.
            for (Waiter waiter : waiters) {
                if (waiter.matches().test(command)) {
                    waiters.remove(waiter);
                    waiter.reply().complete(command);
                    return;
                }
            }
            // A command that no waiter wanted is routed by its type. Any other type is dropped.
            if (command.getType() == BandWorkoutCommand.COMMAND_TYPE) workout.onCommand(command);
            else if (command.getType() == BandAivsCommand.COMMAND_TYPE) voice.onBandCommand(command);
        }
    }

    /** Sends one command over the link; the future fails with LIVE_SESSION_REQUIRED without one. */
    CompletableFuture<Void> send(XiaomiProto.Command command) {
        return frame(CHANNEL_COMMAND, command.toByteArray());
    }

    private CompletableFuture<Void> frame(int channel, byte[] payload) {
        CompletableFuture<Void> sent = new CompletableFuture<>();
        // The output is read on the writer thread, so a frame queued before a drop fails cleanly
        // instead of writing to a closed socket.
        writer.execute(() -> {
            OutputStream out = output;
            try {
                if (out == null) throw new IOException("LIVE_SESSION_REQUIRED");
                // The header is 5 bytes: a 3-byte command payload on channel 1 goes out as 01 03
                // 00 00 00 followed by the payload.
                out.write(ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) channel).putInt(payload.length).put(payload).array());
                out.flush();
                sent.complete(null);
            } catch (IOException error) {
                // Every write failure is reported as LIVE_SESSION_REQUIRED, with the IOException
                // kept as the cause.
                sent.completeExceptionally(new IllegalStateException("LIVE_SESSION_REQUIRED", error));
            }
        });
        return sent;
    }

    private CompletableFuture<XiaomiProto.Command> request(XiaomiProto.Command command,
                                                           Predicate<XiaomiProto.Command> matches) {
        Waiter waiter = new Waiter(matches, new CompletableFuture<>());
        // The waiter is registered before sending, so a reply that arrives before send returns is
        // still matched.
        waiters.add(waiter);
        send(command).whenComplete((ignored, error) -> {
            // The remove guard means only one of send failure, timeout, drop or a matching reply
            // settles the future.
            if (error != null && waiters.remove(waiter)) waiter.reply().completeExceptionally(error);
        });
        timer.schedule(() -> {
            if (waiters.remove(waiter))
                waiter.reply().completeExceptionally(new IllegalStateException("LIVE_COMMAND_TIMEOUT"));
        }, COMMAND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return waiter.reply();
    }

    private void onExportReply(CompletableFuture<DeviceLog> future, XiaomiProto.Command reply, Throwable error) {
        synchronized (EXPORT_LOCK) {
            // A pull that was cancelled or failed before its reply arrived stays as it is.
            if (future.isDone()) return;
            if (error != null) {
                failExport(future, error.getMessage());
            } else if (BandLogCommand.isProtocolRejection(reply)) {
                failExport(future, "DEVICE_LOG_DEVICE_REJECTED");
            } else {
                int status = BandLogCommand.resultStatus(reply);
                if (status != 0) {
                    // A non-zero result status becomes the code that BandLogCommand maps it to.
                    failExport(future, BandLogCommand.statusCode(status));
                    return;
                }
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                // The received file is named device-log-yyyyMMdd-HHmmss.tar.gz. Creating the
                // receiver is what starts accepting parts.
                receive = new XiaomiMassReceive("device-log-" + stamp + ".tar.gz");
                armStreamTimeout(future, "DEVICE_LOG_STREAM_TIMEOUT");
            }
        }
    }

    private void onMassPart(byte[] part) {
        synchronized (EXPORT_LOCK) {
            CompletableFuture<DeviceLog> future = export;
            XiaomiMassReceive current = receive;
            // Parts that arrive with no active pull, or before the result reply, are discarded.
            if (future == null || future.isDone() || current == null) return;
            try {
                // accept throws IllegalArgumentException on a part that is short or out of order,
                // which fails the pull with DEVICE_LOG_RECEIVE_FAILED.
                progress = current.accept(part);
                if (exportListener != null) exportListener.accept(progress);
                if (!current.complete()) {
                    // Each part restarts the timer, now with the stall code, so only a gap longer
                    // than STREAM_TIMEOUT_MS fails the pull.
                    armStreamTimeout(future, "DEVICE_LOG_STREAM_STALLED");
                    return;
                }
                // payload throws on a length, CRC32 or MD5 mismatch.
                byte[] payload = current.payload();
                File directory = new File(getCacheDir(), "device-log");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("DEVICE_LOG_DIRECTORY");
                File file = new File(directory, progress.fileName());
                Files.write(file.toPath(), payload);
                // export still refers to the completed future, and isDone then lets the next pull
                // start.
                clearExport();
                future.complete(new DeviceLog(file, file.getName(), payload.length));
            } catch (IOException | IllegalArgumentException error) {
                SessionLog.line(this, "DEVICE_LOG receive failed " + error.getMessage());
                failExport(future, "DEVICE_LOG_RECEIVE_FAILED");
            }
        }
    }

    /** Fails the pull with code unless a part comes within STREAM_TIMEOUT_MS. */
    private void armStreamTimeout(CompletableFuture<DeviceLog> future, String code) {
        // Cancelling the previous timer keeps at most one timeout pending per pull.
        if (streamTimeout != null) streamTimeout.cancel(false);
        streamTimeout = timer.schedule(() -> {
            synchronized (EXPORT_LOCK) {
                // If the future has finished meanwhile, completeExceptionally has no effect on it.
                failExport(future, code);
            }
        }, STREAM_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    private static void failExport(CompletableFuture<DeviceLog> future, String reason) {
        // Shared state is cleared only for the current pull, so a late timeout from an older pull
        // leaves a newer one intact.
        if (future == export) clearExport();
        future.completeExceptionally(new IllegalStateException(reason));
    }

    private static void clearExport() {
        if (streamTimeout != null) streamTimeout.cancel(false);
        streamTimeout = null;
        receive = null;
        exportListener = null;
    }

    /** Closes the link and tells every part that took its commands; unless stopped, tries again. */
    private synchronized void drop(String reason) {
        // Capturing the socket and clearing both fields under the monitor means only the first
        // drop for a socket closes it, notifies the bridges and logs.
        BluetoothSocket closing = socket;
        socket = null;
        output = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException ignored) {
            }
            workout.onDisconnected();
            voice.onDisconnect();
            SessionLog.line(this, "LIVE link down " + reason);
        }
        // Pending requests fail at once instead of waiting out their timeouts.
        for (Waiter waiter : waiters) {
            if (waiters.remove(waiter))
                waiter.reply().completeExceptionally(new IllegalStateException("LIVE_SESSION_REQUIRED"));
        }
        synchronized (EXPORT_LOCK) {
            // A running pull cannot finish without the link.
            if (export != null && !export.isDone()) failExport(export, "DEVICE_LOG_SESSION_UNAVAILABLE");
        }
        offline(reason);
        if (!reason.equals("SERVICE_STOPPED")) retryLater();
    }

    /** Connects again after RETRY_MS, once, while the service runs. */
    private void retryLater() {
        // Removing the pending retry first keeps repeated drops from stacking several reconnects.
        main.removeCallbacks(retry);
        main.postDelayed(retry, RETRY_MS);
    }

    private void offline(String reason) {
        LocalPrefs.open(this, "band-state").edit().putBoolean("connected", false).commit();
        writeLiveStatus(reason);
        getContentResolver().notifyChange(DeviceCardProvider.URI, null);
    }

    private void writeLiveStatus(String reason) {
        try {
            // The file is overwritten each time, so it holds only the latest reason, or nothing
            // once the link is up.
            Files.write(new File(getNoBackupFilesDir(), "live-status.txt").toPath(),
                    reason.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // The screen then shows its generic offline hint.
        }
    }

    private void notice(String text) {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        if (notifications == null) return;
        // Creating a channel that already exists with the same id does not add a second one.
        notifications.createNotificationChannel(new NotificationChannel(
                NOTICE_CHANNEL, "手环连接", NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed notification id 1 makes each notice replace the previous one. Tapping it
        // restarts the service with ACTION_RETRY_BOND.
        notifications.notify(1, new Notification.Builder(this, NOTICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_qs_band)
                .setContentTitle("小米手环桥接")
                .setContentText(text)
                .setContentIntent(PendingIntent.getService(this, 0,
                        new Intent(this, BandLiveService.class).setAction(ACTION_RETRY_BOND),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /**
     * Daemon threads do not keep the process alive on their own.
     */
    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** The phone's side of the workout GPS: permissions, the GPS provider and the band link. */
    private final class GpsHost implements WorkoutGpsBridge.Host, LocationListener {
        @Override
        public WorkoutGpsBridge.Access checkAccess() {
            LocationManager locations = getSystemService(LocationManager.class);
            // No fine-location permission, no LocationManager or GPS turned off all count as
            // unavailable. These are checked before background permission.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || locations == null || !locations.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return WorkoutGpsBridge.Access.UNAVAILABLE;
            if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return WorkoutGpsBridge.Access.NO_BACKGROUND_PERMISSION;
            return WorkoutGpsBridge.Access.READY;
        }

        @Override
        public boolean startGps() {
            try {
                // Updates come every 1000 ms with no minimum distance and are delivered on the
                // main looper.
                getSystemService(LocationManager.class).requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1_000L, 0f, this, Looper.getMainLooper());
                return true;
            } catch (RuntimeException error) {
                // A refused request, for example a SecurityException, is reported as false instead
                // of being thrown.
                return false;
            }
        }

        @Override
        public void stopGps() {
            getSystemService(LocationManager.class).removeUpdates(this);
        }

        @Override
        public CompletableFuture<Void> sendCommand(XiaomiProto.Command command) {
            return send(command);
        }

        @Override
        public Runnable scheduleTimeout(long delayMs, Runnable task) {
            main.postDelayed(task, delayMs);
            // The returned Runnable cancels the timeout if it has not yet run.
            return () -> main.removeCallbacks(task);
        }

        @Override
        public void log(String line) {
            SessionLog.line(BandLiveService.this, line);
        }

        @Override
        public void onLocationChanged(Location location) {
            // The platform fix becomes a LocationFix with its time in epoch milliseconds, and the
            // workout bridge decides whether to send it.
            workout.onLocation(new BandWorkoutCommand.LocationFix(location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getAccuracy(), location.getSpeed(), location.getBearing(),
                    location.getTime()));
        }
    }
}
