/*
 * Stand-in for the band (a device): it sits on the far side of Robolectric's Bluetooth shadows and
 * answers the live service's frames as a band would. It reports its battery and firmware, answers
 * the device-log export with a subtype-81 result of the status it is given, and on status 0 packs
 * the files of its log folder into a tar.gz and sends it in numbered parts. On request it sends a
 * workout open or status command and a voice-assistant wake, stops its parts midway, or drops the
 * link and waits for the next one. Everything it sends is computed from its input.
 */
package io.github.elsalin.mibandoplusbridge.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import io.github.elsalin.mibandoplusbridge.protocol.BandAivsCommand;
import io.github.elsalin.mibandoplusbridge.protocol.BandLogCommand;
import io.github.elsalin.mibandoplusbridge.protocol.BandWorkoutCommand;
import io.github.elsalin.mibandoplusbridge.protocol.NotificationIconUpload;
import io.github.elsalin.mibandoplusbridge.service.BandLiveService;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

public final class StandInBand {
    public final List<XiaomiProto.Command> received = new CopyOnWriteArrayList<>();
    private final File logFolder;
    private final int logStatus;
    private final int partSize;
    private final String firmware;
    private final int battery;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInBand");
        thread.setDaemon(true);
        return thread;
    });
    private OutputStream toPhone;
    private volatile boolean stalled;

    public StandInBand(File logFolder, int logStatus, int partSize, String firmware, int battery) {
        this.logFolder = logFolder;
        this.logStatus = logStatus;
        this.partSize = partSize;
        this.firmware = firmware;
        this.battery = battery;
    }

    /** Pairs the band at mac with the phone and listens on the socket the service will open. */
    public void attach(Context context, String mac) throws IOException {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BandLiveService.SERIAL_UUID);
        toPhone = shadowOf(socket).getInputStreamFeeder();
        DataInputStream fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    int channel = fromPhone.read();
                    if (channel < 0) return;
                    byte[] payload = new byte[Integer.reverseBytes(fromPhone.readInt())];
                    fromPhone.readFully(payload);
                    XiaomiProto.Command command = XiaomiProto.Command.parseFrom(payload);
                    worker.execute(() -> answer(command));
                }
            } catch (IOException closed) {
                // The phone closed the link.
            }
        }, "StandInBandReader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Ends the link as a band out of range does, and listens for the phone's next one. */
    public void dropLink(Context context, String mac) throws IOException {
        toPhone.close();
        ShadowBluetoothDevice.reset();
        attach(context, mac);
    }

    /** Sends no further log parts. */
    public void stall() {
        stalled = true;
    }

    public void sendWorkoutOpen(int sport) {
        send(BandLiveService.CHANNEL_COMMAND, workout(BandWorkoutCommand.SUBTYPE_OPEN,
                XiaomiProto.Workout.newBuilder().setSport(sport)).toByteArray());
    }

    public void sendWorkoutStatus(int status, int sport, boolean hasFiles) {
        XiaomiProto.Workout.Builder body = XiaomiProto.Workout.newBuilder().setStatus(status).setSport(sport);
        if (hasFiles) body.addActivityFile("workout-" + sport);
        send(BandLiveService.CHANNEL_COMMAND, workout(BandWorkoutCommand.SUBTYPE_STATUS, body).toByteArray());
    }

    public void sendVoiceWake(String dialogId) {
        send(BandLiveService.CHANNEL_COMMAND, XiaomiProto.Command.newBuilder()
                .setType(BandAivsCommand.COMMAND_TYPE).setSubtype(BandAivsCommand.SUBTYPE_WAKE)
                .setAivs(XiaomiProto.Aivs.newBuilder().setDialogId(dialogId)).build().toByteArray());
    }

    private void answer(XiaomiProto.Command command) {
        received.add(command);
        if (command.getType() != BandLiveService.SYSTEM_TYPE) return;
        if (command.getSubtype() == BandLiveService.DEVICE_INFO_SUBTYPE) {
            reply(command.toBuilder().setSystem(XiaomiProto.System.newBuilder().setDeviceInfo(
                    XiaomiProto.DeviceInfo.newBuilder().setFirmware(firmware).setBattery(battery))).build());
        } else if (command.getSubtype() == BandLogCommand.REQUEST_SUBTYPE) {
            XiaomiProto.ReportData.Type type = command.getSystem().getReportData().getType();
            reply(XiaomiProto.Command.newBuilder().setType(BandLiveService.SYSTEM_TYPE)
                    .setSubtype(BandLogCommand.RESULT_SUBTYPE)
                    .setSystem(XiaomiProto.System.newBuilder().setReportDataResult(XiaomiProto.ReportData.Result
                            .newBuilder().setType(type)
                            .setStatus(XiaomiProto.ReportData.Result.Status.forNumber(logStatus)))).build());
            if (logStatus != 0) return;
            try {
                for (byte[] part : NotificationIconUpload.chunks(envelope(type.getNumber(), archive()), partSize)) {
                    if (stalled) return;
                    send(BandLiveService.CHANNEL_MASS, part);
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** A tar.gz of the log folder's regular files. */
    private byte[] archive() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            File[] files = logFolder.listFiles(File::isFile);
            if (files == null) throw new IOException("NO_LOG_FOLDER " + logFolder);
            for (File file : files) {
                TarArchiveEntry entry = new TarArchiveEntry("log/" + file.getName());
                entry.setSize(file.length());
                tar.putArchiveEntry(entry);
                Files.copy(file.toPath(), tar);
                tar.closeArchiveEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** 0, type, MD5, length, payload, then a CRC32 of all before it, little-endian. */
    private static byte[] envelope(int type, byte[] payload) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(payload);
            ByteBuffer body = ByteBuffer.allocate(22 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0).put((byte) type).put(md5).putInt(payload.length).put(payload);
            CRC32 crc32 = new CRC32();
            crc32.update(body.array());
            return ByteBuffer.allocate(body.capacity() + 4).order(ByteOrder.LITTLE_ENDIAN)
                    .put(body.array()).putInt((int) crc32.getValue()).array();
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    private static XiaomiProto.Command workout(int subtype, XiaomiProto.Workout.Builder body) {
        return XiaomiProto.Command.newBuilder().setType(BandWorkoutCommand.COMMAND_TYPE).setSubtype(subtype)
                .setWorkout(body).build();
    }

    private void reply(XiaomiProto.Command command) {
        send(BandLiveService.CHANNEL_COMMAND, command.toByteArray());
    }

    /** Frames are written from the band's own thread, which the phone's pipe needs alive. */
    private void send(int channel, byte[] payload) {
        Runnable write = () -> {
            try {
                toPhone.write(ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                        .put((byte) channel).putInt(payload.length).put(payload).array());
                toPhone.flush();
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        };
        if (Thread.currentThread().getName().equals("StandInBand")) write.run();
        else worker.execute(write);
    }
}
