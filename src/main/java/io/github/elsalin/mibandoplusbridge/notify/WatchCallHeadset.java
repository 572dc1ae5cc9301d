/*
 * Drives the phone's Bluetooth hands-free profile toward the device whose MAC is stored under
 * "mac" in the "band-state" prefs, at the link level last requested. apply stores that level. If
 * no headset proxy exists yet it asks for one and the work waits for onServiceConnected; otherwise
 * applyNow acts at once. Each headset connection or audio state broadcast runs applyNow again with
 * the latest level. All static state is read and written under LOCK.
 */
package io.github.elsalin.mibandoplusbridge.notify;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

import io.github.elsalin.mibandoplusbridge.data.LocalPrefs;
import io.github.elsalin.mibandoplusbridge.data.SessionLog;

public final class WatchCallHeadset {

    /**
     * Held by apply, both listener callbacks and the receiver, so applyNow always runs with LOCK
     * held.
     */
    private static final Object LOCK = new Object();

    /**
     * Application context when one is available, else the context passed to apply; used for prefs,
     * logging, the receiver and the proxy.
     */
    private static Context app;
    private static BluetoothAdapter adapter;
    private static BluetoothHeadset headset;
    /**
     * Set only when getProfileProxy accepted the request, so a pending request is not repeated.
     */
    private static boolean proxyRequested;
    private static boolean receiverRegistered;
    /**
     * Callbacks read this when they fire, so they act on the newest target rather than the one set
     * when the proxy was requested.
     */
    private static WatchCallRoute.Link wanted = WatchCallRoute.Link.NONE;

    private WatchCallHeadset() {}

    public static void apply(Context base, WatchCallRoute.Link target) {
        if (base == null || target == null) return;
        synchronized (LOCK) {
            Context context = base.getApplicationContext();
            app = context == null ? base : context;
            wanted = target;
            SessionLog.line(app, "CALL_HFP " + target);
            // wanted is stored before this check, so a receiver registered earlier still applies
            // the new target on its next broadcast.
            if (app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                SessionLog.line(app, "CALL_HFP denied");
                return;
            }
            if (headset == null) {
                ensureProxy();
            } else {
                applyNow();
            }
        }
    }

    private static void ensureProxy() {
        if (proxyRequested) return;
        BluetoothManager manager = app.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            SessionLog.line(app, "CALL_HFP unavailable");
            return;
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            receiverRegistered = true;
        }
        // getProfileProxy returns false when no request could be made; proxyRequested then stays
        // false and the next apply tries again.
        proxyRequested = adapter.getProfileProxy(app, listener, BluetoothProfile.HEADSET);
        if (!proxyRequested) SessionLog.line(app, "CALL_HFP unavailable");
    }

    private static void applyNow() {
        if (app == null || headset == null) return;
        // The MAC is read on each run, so a changed band address takes effect on the next
        // callback.
        String mac = LocalPrefs.open(app, "band-state").getString("mac", "");
        if (mac == null || mac.isBlank()) {
            SessionLog.line(app, "CALL_HFP no-device");
            return;
        }
        BluetoothDevice device;
        try {
            if (adapter == null) {
                BluetoothManager manager = app.getSystemService(BluetoothManager.class);
                adapter = manager == null ? null : manager.getAdapter();
            }
            if (adapter == null) return;
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // logged as no-device.
            device = adapter.getRemoteDevice(mac);
        } catch (IllegalArgumentException e) {
            SessionLog.line(app, "CALL_HFP no-device");
            return;
        }
        try {
            // The explicit Object[] makes the varargs pass one null argument rather than a null
            // array; null clears the active device for NONE.
            invoke("setActiveDevice", new Class[]{BluetoothDevice.class},
                    wanted == WatchCallRoute.Link.NONE ? new Object[]{null} : new Object[]{device});
            int state = headset.getConnectionState(device);
            if (wanted == WatchCallRoute.Link.NONE) {
                if (headset.isAudioConnected(device)) invoke("disconnectAudio", new Class[0]);
                SessionLog.line(app, "CALL_HFP audio=release state=" + state);
                return;
            }
            // When the profile is not connected, only a connect is requested; audio is handled on
            // a later run, such as the connection-state broadcast.
            if (state != BluetoothProfile.STATE_CONNECTED) {
                boolean ok = Boolean.TRUE.equals(invoke("connect", new Class[]{BluetoothDevice.class}, device));
                SessionLog.line(app, "CALL_HFP profile=" + ok + " state=" + state);
                return;
            }
            // Only HANDSET (off-hook) opens call audio; PROFILE keeps the profile connected
            // without audio.
            if (wanted == WatchCallRoute.Link.HANDSET && !headset.isAudioConnected(device)) {
                boolean ok = Boolean.TRUE.equals(invoke("connectAudio", new Class[0]));
                SessionLog.line(app, "CALL_HFP audio=" + ok);
            } else {
                SessionLog.line(app, "CALL_HFP profile=up audio=" + headset.isAudioConnected(device));
            }
        } catch (SecurityException e) {
            SessionLog.line(app, "CALL_HFP denied");
        } catch (RuntimeException e) {
            SessionLog.line(app, "CALL_HFP failed " + e.getClass().getSimpleName());
        }
    }

    // Hidden BluetoothHeadset methods are reached through reflection.
    private static Object invoke(String name, Class<?>[] types, Object... args) {
        // Any ReflectiveOperationException, including a missing method or an exception thrown
        // inside it, is logged and returns Boolean.FALSE, which callers read as not ok.
        try {
            Method method = BluetoothHeadset.class.getMethod(name, types);
            return method.invoke(headset, args);
        } catch (ReflectiveOperationException e) {
            SessionLog.line(app, "CALL_HFP " + name + "-unavailable");
            return Boolean.FALSE;
        }
    }

    private static final BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile != BluetoothProfile.HEADSET) return;
            synchronized (LOCK) {
                // The proxy arrives asynchronously; applyNow then carries out whatever target is
                // current at that moment.
                headset = (BluetoothHeadset) proxy;
                applyNow();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET) return;
            synchronized (LOCK) {
                // With headset null, the next apply takes the ensureProxy path instead of
                // applyNow.
                headset = null;
            }
        }
    };

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (LOCK) {
                applyNow();
            }
        }
    };
}
