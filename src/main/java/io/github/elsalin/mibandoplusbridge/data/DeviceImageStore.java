/*
 * Caches a preview image of the registered band model under app storage, and exposes it through a
 * versioned content URI. requestRefresh queues refreshIfNeeded on one daemon thread. That method
 * skips the work when the cache is fresh or a recent attempt failed, downloads the image URL
 * chosen from the product config over HTTPS, re-encodes it as PNG and records it under the next
 * version. Metadata is kept in the "device-image" preferences, and uri and file read it back, but
 * only while "band-state" says a band is registered with the same model.
 */
package io.github.elsalin.mibandoplusbridge.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 仅在用户解锁后缓存官方预览图 */
public final class DeviceImageStore {
    /**
     * 30 days; a stored preview younger than this is not fetched again.
     */
    private static final long FRESH_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * 6 hours between attempts for the same model and sku.
     */
    private static final long RETRY_MS = 6L * 60L * 60L * 1000L;
    /**
     * 4 MiB (4,194,304 bytes) cap on the downloaded body.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * The largest width or height in pixels accepted before a full decode.
     */
    private static final int MAX_EDGE = 4096;
    /**
     * A single worker thread runs refreshes one at a time, so two of them never write the same
     * version number; as a daemon thread it does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "band-device-image");
        thread.setDaemon(true);
        return thread;
    });

    private DeviceImageStore() {
    }

    public static void requestRefresh(Context context) {
        Context app = context.getApplicationContext();
        Context safe = app != null ? app : context;
        EXECUTOR.execute(() -> {
            try {
                if (refreshIfNeeded(safe)) {
                    // The repository is notified only when a new image was actually stored.
                    new BandStateRepository(safe).noteDeviceImage();
                }
            } catch (RuntimeException error) {
                SessionLog.line(safe, "bridge DEVICE_IMAGE_UNAVAILABLE " + error.getClass().getSimpleName());
            }
        });
    }

    public static String uri(Context context) {
        try {
            LocalPrefs state = LocalPrefs.open(context, "band-state");
            if (!state.getBoolean("registered", false)) return "";
            LocalPrefs image = LocalPrefs.open(context, "device-image");
            // Only the model is compared here, not the sku.
            if (!state.getString("modelId", "").equals(image.getString("model", ""))) return "";
            File file = new File(image.getString("file", ""));
            if (!file.isFile() || file.length() == 0) return "";
            // The version in the name changes on each refresh, so a consumer that caches by URI
            // sees the new image.
            return "content://io.github.elsalin.mibandoplusbridge.devices/device_image/miband-body-"
                    + image.getLong("version", 0) + ".png";
        } catch (RuntimeException ignored) {
            // 存储读取失败时视为无缓存
            return "";
        }
    }

    /** 返回已缓存的图片文件，无缓存时返回 null */
    public static File file(Context context) {
        // Reuses the registration, model and non-empty file checks in uri.
        if (uri(context).isEmpty()) return null;
        try {
            File file = new File(LocalPrefs.open(context, "device-image").getString("file", ""));
            return file.isFile() ? file : null;
        } catch (RuntimeException ignored) {
            // 读取失败降级为无缓存
            return null;
        }
    }

    static boolean refreshIfNeeded(Context context) {
        UserManager users = context.getSystemService(UserManager.class);
        // Returns early until the user has unlocked the device, because app files and preferences
        // may not be readable before then.
        if (users == null || !users.isUserUnlocked()) return false;
        LocalPrefs state = LocalPrefs.open(context, "band-state");
        if (!state.getBoolean("registered", false)) return false;
        String modelId = state.getString("modelId", "");
        String sku = state.getString("sku", "");
        if (modelId.isBlank()) return false;

        LocalPrefs image = LocalPrefs.open(context, "device-image");
        boolean modelMatch = modelId.equals(image.getString("model", "")) && sku.equals(image.getString("sku", ""));
        boolean preview = "preview".equals(image.getString("pick", ""));
        File file = new File(image.getString("file", ""));
        // A refresh is skipped only when the model and sku match, a preview pick is stored, the
        // file is non-empty and it was fetched less than 30 days ago.
        if (modelMatch && preview && file.isFile() && file.length() > 0
                && System.currentTimeMillis() - image.getLong("fetchedAtMs", 0) < FRESH_MS) return false;

        long lastAttempt = image.getLong("lastAttemptMs", 0);
        // The retry throttle needs a stored preview pick; until one exists, every call tries
        // again.
        if (modelId.equals(image.getString("attemptModel", "")) && sku.equals(image.getString("attemptSku", ""))
                && preview && lastAttempt > 0
                && System.currentTimeMillis() - lastAttempt < RETRY_MS) return false;
        // The attempt is recorded before any network work, so a failed download still counts
        // toward the 6-hour throttle.
        image.edit().putLong("lastAttemptMs", System.currentTimeMillis())
                .putString("attemptModel", modelId).putString("attemptSku", sku).commit();

        try {
            MiProductImage.Choice choice = MiProductImage.choose(MiFitnessDatabase.productConfig(context), modelId, sku);
            if (choice == null) {
                SessionLog.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE MI_PRODUCT_CONFIG_MISSING");
                return false;
            }
            byte[] bytes = download(choice.url());
            // Example: stored version 3 gives body-4.png, so the new file never overwrites the
            // file the current URI points to.
            long version = image.getLong("version", 0) + 1;
            File directory = new File(context.getFilesDir(), "device-image");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                SessionLog.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE DEVICE_IMAGE_STORE");
                return false;
            }
            File target = new File(directory, "body-" + version + ".png");
            File temp = new File(directory, "body-" + version + ".tmp");
            // Bytes go to a .tmp file first and are renamed afterwards, so a partial write never
            // appears under the .png name.
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(bytes);
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                SessionLog.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE DEVICE_IMAGE_STORE");
                return false;
            }
            String oldFile = image.getString("file", "");
            boolean saved = image.edit()
                    .putString("model", modelId).putString("sku", sku)
                    .putString("pick", "preview")
                    .putString("url", choice.url()).putString("source", choice.source())
                    .putString("file", target.getAbsolutePath()).putLong("fetchedAtMs", System.currentTimeMillis())
                    .putLong("version", version)
                    .commit();
            // If the metadata commit fails, the new file is removed and the old metadata and file
            // stay as they were.
            if (!saved) {
                target.delete();
                SessionLog.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE DEVICE_IMAGE_STORE");
                return false;
            }
            // The old file is deleted only after the new metadata has been committed.
            if (!oldFile.isEmpty() && !oldFile.equals(target.getAbsolutePath())) new File(oldFile).delete();
            SessionLog.line(context, "bridge DEVICE_IMAGE source=" + choice.source() + " version=" + version);
            return true;
        } catch (MiFitnessDatabase.Failure error) {
            SessionLog.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE " + error.code);
            return false;
        } catch (Exception error) {
            SessionLog.line(context, "bridge DEVICE_IMAGE_UNAVAILABLE " + error.getClass().getSimpleName());
            return false;
        }
    }

    private static byte[] download(String rawUrl) throws Exception {
        URL url = new URL(rawUrl);
        // Only https URLs are accepted, both here and again after redirects.
        if (!"https".equals(url.getProtocol())) throw new IllegalStateException("DEVICE_IMAGE_URL");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("DEVICE_IMAGE_HTTP");
            // After getResponseCode, getURL gives the final address, which catches a redirect away
            // from https.
            if (connection.getURL() == null || !"https".equals(connection.getURL().getProtocol())) {
                throw new IllegalStateException("DEVICE_IMAGE_URL");
            }
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("image/")) {
                throw new IllegalStateException("DEVICE_IMAGE_TYPE");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                while (total < MAX_BYTES) {
                    // Each read is limited to the bytes left under the cap, so the loop stops at
                    // exactly MAX_BYTES.
                    int read = input.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - total));
                    if (read < 0) break;
                    total += read;
                    body.write(buffer, 0, read);
                }
                // One extra byte after the cap means the body is too large; a body of exactly 4
                // MiB passes, and 4 MiB plus one byte fails.
                if (input.read() >= 0) throw new IllegalStateException("DEVICE_IMAGE_SIZE");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            byte[] raw = body.toByteArray();
            // A bounds-only decode reads the dimensions without allocating pixels, so an oversized
            // image is rejected cheaply.
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > MAX_EDGE || bounds.outHeight > MAX_EDGE) {
                throw new IllegalStateException("DEVICE_IMAGE_BOUNDS");
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (bitmap == null) throw new IllegalStateException("DEVICE_IMAGE_DECODE");
            try {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value has no effect; the re-encode stores only
                // decoded pixels, not the server's original bytes.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                    throw new IllegalStateException("DEVICE_IMAGE_DECODE");
                }
                return png.toByteArray();
            } finally {
                // The bitmap's pixel memory is released whether or not the compress succeeds.
                bitmap.recycle();
            }
        } finally {
            connection.disconnect();
        }
    }
}
