/*
 * Tests band protocol helpers: log-export result codes, chunked icon uploads and their reassembly
 * by XiaomiMassReceive, icon pixel packing, and the weather condition map. All commands are built
 * as protobuf objects in memory, with no link involved.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

import org.junit.Test;

public class BandProtocolTest {
    /**
     * Builds a report-data result on type 2 with BandLogCommand's result subtype. The status goes
     * in as a raw number.
     */
    private static XiaomiProto.Command result(XiaomiProto.ReportData.Type type, int status) {
        return XiaomiProto.Command.newBuilder().setType(2).setSubtype(BandLogCommand.RESULT_SUBTYPE)
                .setSystem(XiaomiProto.System.newBuilder().setReportDataResult(XiaomiProto.ReportData.Result.newBuilder()
                        .setType(type).setStatus(XiaomiProto.ReportData.Result.Status.forNumber(status)))).build();
    }

    @Test
    public void logResultStatusesMapToCodesAndRejectionsAreSeen() {
        // The status number comes back unchanged for both log types. An UNKNOWN type, or a command
        // with no result such as the export request itself, gives -1, which statusCode names as
        // invalid.
        assertEquals(3, BandLogCommand.resultStatus(result(XiaomiProto.ReportData.Type.DEVICE_LOG, 3)));
        assertEquals(10, BandLogCommand.resultStatus(result(XiaomiProto.ReportData.Type.DUMP_LOG, 10)));
        assertEquals(-1, BandLogCommand.resultStatus(result(XiaomiProto.ReportData.Type.UNKNOWN, 0)));
        assertEquals(-1, BandLogCommand.resultStatus(BandLogCommand.exportDeviceLog()));
        assertEquals("DEVICE_LOG_NO_DATA", BandLogCommand.statusCode(1));
        assertEquals("DEVICE_LOG_DIRECT_UPLOAD_UNSUPPORTED", BandLogCommand.statusCode(2));
        assertEquals("DEVICE_LOG_DEVICE_BUSY", BandLogCommand.statusCode(3));
        assertEquals("DEVICE_LOG_DEVICE_REJECTED", BandLogCommand.statusCode(10));
        assertEquals("DEVICE_LOG_RESULT_INVALID", BandLogCommand.statusCode(-1));
        // The export request with status 5 set on the command counts as a protocol rejection. A
        // log result reporting busy does not.
        assertTrue(BandLogCommand.isProtocolRejection(BandLogCommand.exportDeviceLog().toBuilder().setStatus(5).build()));
        assertFalse(BandLogCommand.isProtocolRejection(result(XiaomiProto.ReportData.Type.DEVICE_LOG, 3)));
    }

    @Test
    public void iconChunksAreSizedFromTheAckAndCarryTheEnvelope() {
        byte[] payload = new byte[1000];
        byte[] envelope = NotificationIconUpload.envelope(payload);
        // The envelope adds 26 bytes: 1000 in, 1026 out.
        assertEquals(1026, envelope.length);
        XiaomiProto.Command ack = XiaomiProto.Command.newBuilder().setDataUpload(XiaomiProto.DataUpload.newBuilder()
                .setDataUploadAck(XiaomiProto.DataUploadAck.newBuilder().setChunkSize(600))).build();
        // A second argument of 0 uses the ack's chunk size of 600. A second argument of 300 gives
        // 300, the smaller value.
        assertEquals(600, NotificationIconUpload.acceptedChunk(ack, 0));
        assertEquals(300, NotificationIconUpload.acceptedChunk(ack, 300));
        XiaomiProto.Command resumed = ack.toBuilder().setDataUpload(XiaomiProto.DataUpload.newBuilder()
                .setDataUploadAck(XiaomiProto.DataUploadAck.newBuilder().setResumePosition(4))).build();
        // An ack that asks to resume at a nonzero position is refused.
        assertThrows(IllegalArgumentException.class, () -> NotificationIconUpload.acceptedChunk(resumed, 0));
        List<byte[]> chunks = NotificationIconUpload.chunks(new byte[5000], 2048);
        // The lengths add up to 5012, twelve more than the input. That fits a 4-byte head on each
        // of the three chunks, carrying 2044 + 2044 + 912 data bytes. The last chunk starts with
        // 3,0,3,0.
        assertEquals(List.of(2048, 2048, 916), chunks.stream().map(c -> c.length).toList());
        assertArrayEquals(new byte[] {3, 0, 3, 0}, java.util.Arrays.copyOf(chunks.get(2), 4));
    }

    @Test
    public void iconPixelsPackEachFormat() {
        int[] red = {0xFFFF0000};
        // Opaque red in RGB 565 is 0xF800. LE stores the low byte first and BE the high byte
        // first.
        assertArrayEquals(new byte[] {0, (byte) 0xF8}, NotificationIconPixels.encode(red, 1, 1, NotificationIconPixels.RGB_565_LE));
        assertArrayEquals(new byte[] {(byte) 0xF8, 0}, NotificationIconPixels.encode(red, 1, 1, NotificationIconPixels.RGB_565_BE));
        int[] halfRed = {0x80FF0000};
        // The 8565 formats write the 565 word first and the alpha 0x80 after it. The ABGR variant
        // swaps red and blue, so red becomes 0x001F.
        assertArrayEquals(new byte[] {0, (byte) 0xF8, (byte) 0x80},
                NotificationIconPixels.encode(halfRed, 1, 1, NotificationIconPixels.ARGB_8565_LE));
        assertArrayEquals(new byte[] {0x1F, 0, (byte) 0x80},
                NotificationIconPixels.encode(halfRed, 1, 1, NotificationIconPixels.ABGR_8565_LE));
        // ARGB 8888 LE writes each int low byte first, so 0x11223344 becomes 44 33 22 11.
        assertArrayEquals(new byte[] {0x44, 0x33, 0x22, 0x11, 0, 0, 0, 0},
                NotificationIconPixels.encode(new int[] {0x11223344, 0}, 2, 1, NotificationIconPixels.ARGB_8888_LE));
        // Three inputs are rejected: one pixel for a 1x2 image, a width of 257, and format number
        // 5.
        assertThrows(IllegalArgumentException.class, () -> NotificationIconPixels.encode(red, 1, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> NotificationIconPixels.encode(new int[257], 257, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> NotificationIconPixels.encode(red, 1, 1, 5));
    }

    @Test
    public void weatherCodesShareOutputsAndUnlistedGiveMinusOne() {
        // Several source codes share one output: 1 and 6 both give 7, and 38 and 53 both give 18.
        assertEquals(List.of(7, 7, 18, 18, 0, 1, 30), List.of(1, 6, 38, 53, 68, 69, 67).stream()
                .map(WeatherConditionMap::fromOHealth).toList());
        assertEquals(List.of(-1, -1, -1), List.of(21, 0, 70).stream().map(WeatherConditionMap::fromOHealth).toList());
    }

    @Test
    public void massReceiveReassemblesTheChunksAndRefusesABadPart() {
        // Round trip: the payload is enveloped and cut into 512-byte parts as an upload would be.
        // XiaomiMassReceive must hand back exactly the original payload.
        byte[] payload = "log line\n".repeat(300).getBytes();
        List<byte[]> parts = NotificationIconUpload.chunks(NotificationIconUpload.envelope(payload), 512);
        XiaomiMassReceive receive = new XiaomiMassReceive("log.tar.gz");
        for (byte[] part : parts) receive.accept(part);
        assertTrue(receive.complete());
        assertEquals(parts.size(), receive.progress().totalParts());
        assertArrayEquals(payload, receive.payload());

        XiaomiMassReceive skipped = new XiaomiMassReceive("log.tar.gz");
        // Part 1 is skipped, so part 2 is refused when it arrives.
        skipped.accept(parts.get(0));
        assertThrows(IllegalArgumentException.class, () -> skipped.accept(parts.get(2)));
        XiaomiMassReceive corrupt = new XiaomiMassReceive("log.tar.gz");
        // accept takes a part 1 with one changed byte, but payload refuses the assembled result.
        for (byte[] part : parts) corrupt.accept(part == parts.get(1) ? flip(part) : part);
        assertThrows(IllegalArgumentException.class, corrupt::payload);
    }

    private static byte[] flip(byte[] part) {
        // Works on a clone so the shared parts list keeps its original bytes.
        byte[] copy = part.clone();
        copy[10] ^= 1;
        return copy;
    }
}
