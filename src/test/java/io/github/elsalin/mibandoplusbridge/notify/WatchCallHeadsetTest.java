/*
 * Robolectric test of WatchCallHeadset.apply. It takes the link WatchCallRoute.link picks for a
 * telephony call state and makes the band, the device with the MAC stored in band-state prefs, the
 * headset profile's connected and active device. Ringing and off-hook keep the band active, and
 * idle clears the active device. Without BLUETOOTH_CONNECT the band stays disconnected.
 */
package io.github.elsalin.mibandoplusbridge.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.telephony.TelephonyManager;

import io.github.elsalin.mibandoplusbridge.data.LocalPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class WatchCallHeadsetTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";

    @Test
    public void callStatesRouteTheBandAsHeadset() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the MAC synchronously, so it is already stored when apply runs below.
        LocalPrefs.open(app, "band-state").edit().putString("mac", MAC).commit();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow adapter hands out this headset instance for headset proxy requests, so its
        // state can be read back after each apply.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        BluetoothDevice band = adapter.getRemoteDevice(MAC);

        // With the first argument false, even a ringing call yields no link.
        assertEquals(WatchCallRoute.Link.NONE, WatchCallRoute.link(false, TelephonyManager.CALL_STATE_RINGING));
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        WatchCallHeadset.apply(app, WatchCallRoute.link(true, TelephonyManager.CALL_STATE_RINGING));
        // With the permission denied, apply leaves the band disconnected.
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, headset.getConnectionState(band));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        WatchCallHeadset.apply(app, WatchCallRoute.link(true, TelephonyManager.CALL_STATE_RINGING));
        assertEquals(BluetoothProfile.STATE_CONNECTED, headset.getConnectionState(band));
        assertEquals(band, headset.getActiveDevice());

        // Off-hook keeps the band as the active device.
        WatchCallHeadset.apply(app, WatchCallRoute.link(true, TelephonyManager.CALL_STATE_OFFHOOK));
        assertEquals(band, headset.getActiveDevice());
        // Idle drops the active device.
        WatchCallHeadset.apply(app, WatchCallRoute.link(true, TelephonyManager.CALL_STATE_IDLE));
        assertNull(headset.getActiveDevice());
    }
}
