/*
 * Builds the pieces of a notification icon upload over the Xiaomi protobuf protocol: a request
 * command that announces the payload's MD5 and size, a binary envelope that wraps the payload with
 * a header and a trailing CRC32, and the envelope split into numbered chunks. A caller sends
 * request, passes the device's reply to acceptedChunk to get a chunk size, then builds envelope
 * and chunks with that size. The request and the envelope each hash the payload separately, so
 * both must be given the same bytes. The class holds no state.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

public final class NotificationIconUpload {
    public static final int COMMAND_TYPE = 22;
    public static final int ICON_TYPE = 50;
    public static final int DEFAULT_CHUNK = 2_048;

    private NotificationIconUpload() {}

    /**
     * Rejects a null or empty payload before hashing. The announced size is the raw payload
     * length, not the envelope length.
     */
    public static XiaomiProto.Command request(byte[] payload) {
        if (payload == null || payload.length == 0) throw new IllegalArgumentException("ICON_PAYLOAD");
        return XiaomiProto.Command.newBuilder().setType(COMMAND_TYPE).setSubtype(0)
                .setDataUpload(XiaomiProto.DataUpload.newBuilder().setDataUploadRequest(XiaomiProto.DataUploadRequest.newBuilder()
                        .setType(ICON_TYPE).setMd5Sum(ByteString.copyFrom(md5(payload))).setSize(payload.length))).build();
    }

    /**
     * Little-endian layout: a 0 byte, the ICON_TYPE byte, the 16-byte MD5, a 4-byte payload
     * length, the payload, then a CRC32 of everything before it. For example, a 100-byte payload
     * gives a 1+1+16+4+100 = 122-byte body and 126 bytes in all.
     */
    public static byte[] envelope(byte[] payload) {
        byte[] signature = md5(payload);
        ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + signature.length + Integer.BYTES + payload.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0).put((byte) ICON_TYPE).put(signature).putInt(payload.length).put(payload);
        // array() returns the whole backing array, and the allocation matches the bytes written,
        // so it is exactly the body.
        byte[] body = buffer.array();
        CRC32 crc32 = new CRC32();
        crc32.update(body);
        // The cast keeps the low 32 bits of the unsigned CRC value, written little-endian after
        // the body.
        return ByteBuffer.allocate(body.length + Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN)
                .put(body).putInt((int) crc32.getValue()).array();
    }

    /**
     * Accepts only a reply that carries a DataUploadAck with unknown2 and resume position both
     * zero; anything else throws. The limit is the ack's chunk size if positive, else
     * DEFAULT_CHUNK, then capped by a positive preferredLimit: ack 4096 with preferred 1024 gives
     * 1024, and no chunk size with preferred 0 gives 2048.
     */
    public static int acceptedChunk(XiaomiProto.Command response, int preferredLimit) {
        if (response == null || !response.hasDataUpload() || !response.getDataUpload().hasDataUploadAck()) {
            throw new IllegalArgumentException("ICON_UPLOAD_REJECTED");
        }
        XiaomiProto.DataUploadAck ack = response.getDataUpload().getDataUploadAck();
        if (ack.getUnknown2() != 0 || ack.getResumePosition() != 0) throw new IllegalArgumentException("ICON_UPLOAD_REJECTED");
        int limit = ack.hasChunkSize() && ack.getChunkSize() > 0 ? ack.getChunkSize() : DEFAULT_CHUNK;
        if (preferredLimit > 0) limit = Math.min(limit, preferredLimit);
        // Matches the minimum that chunks requires, so the result can always be passed to it.
        if (limit < 8) throw new IllegalArgumentException("ICON_CHUNK");
        return limit;
    }

    /**
     * Each chunk has a 4-byte header holding the total count and the 1-based sequence number, each
     * as a little-endian 16-bit value, followed by up to maxChunkBytes - 4 envelope bytes. For
     * example, a 126-byte envelope with a 64-byte limit gives 60-byte slices and 3 chunks carrying
     * 60, 60 and 6 bytes.
     */
    public static List<byte[]> chunks(byte[] envelope, int maxChunkBytes) {
        if (envelope == null || envelope.length == 0 || maxChunkBytes < 8) throw new IllegalArgumentException("ICON_CHUNK");
        int dataLimit = maxChunkBytes - 4;
        // Ceiling division, so a final partial slice gets its own chunk.
        int count = (envelope.length + dataLimit - 1) / dataLimit;
        // The count must fit the 16-bit header field.
        if (count > 0xffff) throw new IllegalArgumentException("ICON_CHUNK");
        List<byte[]> chunks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int offset = i * dataLimit;
            int length = Math.min(dataLimit, envelope.length - offset);
            byte[] chunk = new byte[4 + length];
            int sequence = i + 1;
            chunk[0] = (byte) count; chunk[1] = (byte) (count >> 8);
            chunk[2] = (byte) sequence; chunk[3] = (byte) (sequence >> 8);
            System.arraycopy(envelope, offset, chunk, 4, length);
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Every Java platform must provide MD5, so the checked exception is rethrown as unchecked.
     */
    static byte[] md5(byte[] value) {
        try { return MessageDigest.getInstance("MD5").digest(value); }
        catch (NoSuchAlgorithmException error) { throw new IllegalStateException("ICON_MD5"); }
    }
}
