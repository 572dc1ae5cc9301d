/*
 * Turns an ARGB int array into the byte payload for a notification icon, picking an encoding by
 * numeric pixel-format code. The public encode method checks the size and array length, then hands
 * the pixels to one of three private packers. Each packer writes a fixed number of bytes per
 * pixel, in input order, into a new buffer and returns its backing array.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Converts ARGB pixels into the notification icon pixel payload for the selected pixel format. */
public final class NotificationIconPixels {
    public static final int ARGB_8888_LE = 3;
    public static final int RGB_565_BE = 1;
    public static final int XRGB_8888_LE = 2;
    public static final int RGB_565_LE = 0;
    public static final int ARGB_8565_LE = 7;
    public static final int ABGR_8565_LE = 8;

    private NotificationIconPixels() {}

    public static byte[] encode(int[] argbPixels, int width, int height, int pixelFormat) {
        // Sizes above 256 are refused, which keeps width * height far from int overflow; the
        // product is only evaluated once both sizes pass.
        if (width < 1 || height < 1 || width > 256 || height > 256 || argbPixels == null || argbPixels.length != width * height) {
            throw new IllegalArgumentException("ICON_BITMAP");
        }
        switch (pixelFormat) {
            case RGB_565_LE:
                return rgb565(argbPixels, ByteOrder.LITTLE_ENDIAN);
            case RGB_565_BE:
                return rgb565(argbPixels, ByteOrder.BIG_ENDIAN);
            case XRGB_8888_LE:
            // Both codes share one path that writes the pixel int unchanged, so XRGB output
            // carries the input alpha byte as is.
            case ARGB_8888_LE:
                return argb8888(argbPixels);
            case ARGB_8565_LE:
                return rgb8565(argbPixels, false);
            case ABGR_8565_LE:
                return rgb8565(argbPixels, true);
            default:
                throw new IllegalArgumentException("ICON_PIXEL_FORMAT");
        }
    }

    private static byte[] rgb565(int[] pixels, ByteOrder order) {
        ByteBuffer out = ByteBuffer.allocate(pixels.length * 2).order(order);
        for (int p : pixels) {
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            // The top bits of each channel are kept and alpha is dropped: pure red 0xFFFF0000
            // gives 0xF800, written as 00 F8 in little-endian order.
            int value = ((b >> 3) & 0x1f) | (((g >> 2) & 0x3f) << 5) | (((r >> 3) & 0x1f) << 11);
            out.putShort((short) value);
        }
        return out.array();
    }

    private static byte[] argb8888(int[] pixels) {
        ByteBuffer out = ByteBuffer.allocate(pixels.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int p : pixels) {
            // Little-endian order stores the bytes as blue, green, red, alpha.
            out.putInt(p);
        }
        return out.array();
    }

    private static byte[] rgb8565(int[] pixels, boolean reverseRgbOrder) {
        ByteBuffer out = ByteBuffer.allocate(pixels.length * 3).order(ByteOrder.LITTLE_ENDIAN);
        for (int p : pixels) {
            int a = (p >> 24) & 0xff;
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            int r5 = (r >> 3) & 0x1f;
            int g6 = (g >> 2) & 0x3f;
            int b5 = (b >> 3) & 0x1f;
            // With reverseRgbOrder the red and blue fields swap places; green stays in bits 5-10.
            int color16 = (reverseRgbOrder ? b5 : r5) << 11 | (g6 << 5) | (reverseRgbOrder ? r5 : b5);
            out.putShort((short) color16);
            // Each pixel takes three bytes: the 16-bit color first, then alpha.
            out.put((byte) a);
        }
        return out.array();
    }
}
