package io.github.elsalin.mibandoplusbridge.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Assembles a file the band sends in numbered parts, the reverse of NotificationIconUpload: each
 * part starts with the part count and its 1-based sequence (16-bit little-endian), and the joined
 * data is an envelope of 0, type, 16-byte MD5, 4-byte length, payload and a CRC32 of all before it.
 */
public final class XiaomiMassReceive {
    public record Progress(String fileName, int currentPart, int totalParts, long bytes) {}

    private final String fileName;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int totalParts;
    private int currentPart;

    public XiaomiMassReceive(String fileName) {
        this.fileName = fileName;
    }

    /** Takes the next part; a short part, a changed count or a part out of order throws MASS_PART. */
    public synchronized Progress accept(byte[] part) {
        if (part == null || part.length < 5) throw new IllegalArgumentException("MASS_PART");
        int count = (part[0] & 0xff) | (part[1] & 0xff) << 8;
        int sequence = (part[2] & 0xff) | (part[3] & 0xff) << 8;
        if (count == 0 || (totalParts != 0 && count != totalParts) || sequence != currentPart + 1
                || sequence > count) throw new IllegalArgumentException("MASS_PART");
        totalParts = count;
        currentPart = sequence;
        data.write(part, 4, part.length - 4);
        return progress();
    }

    public synchronized Progress progress() {
        return new Progress(fileName, currentPart, totalParts, data.size());
    }

    public synchronized boolean complete() {
        return totalParts > 0 && currentPart == totalParts;
    }

    /** The payload of a complete envelope whose length, CRC32 and MD5 match; else MASS_CHECKSUM. */
    public synchronized byte[] payload() {
        byte[] all = data.toByteArray();
        if (!complete() || all.length < 26) throw new IllegalArgumentException("MASS_CHECKSUM");
        ByteBuffer buffer = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        int length = buffer.getInt(18);
        if (length < 0 || length != all.length - 26) throw new IllegalArgumentException("MASS_CHECKSUM");
        CRC32 crc32 = new CRC32();
        crc32.update(all, 0, all.length - 4);
        byte[] payload = Arrays.copyOfRange(all, 22, 22 + length);
        if ((int) crc32.getValue() != buffer.getInt(all.length - 4)
                || !Arrays.equals(NotificationIconUpload.md5(payload), Arrays.copyOfRange(all, 2, 18)))
            throw new IllegalArgumentException("MASS_CHECKSUM");
        return payload;
    }
}
