package io.github.elsalin.mibandoplusbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.github.elsalin.mibandoplusbridge.data.SessionLog;
import io.github.elsalin.mibandoplusbridge.service.BandLiveService;
import io.github.elsalin.mibandoplusbridge.standin.StandInBand;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The device log screen with the live service and the stand-in band, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLogActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private ServiceController<BandLiveService> service;
    private DeviceLogActivity activity;
    private StandInBand band;

    @After
    public void stop() {
        if (service != null) service.destroy();
    }

    @Test
    public void pullsSavesExpandsAndSharesTheLog() throws Exception {
        launch(0, true);
        assertTrue(text().contains("已连接"));
        click("开始拉取");
        pumpUntil(() -> status().startsWith("已拉取"));
        assertTrue(status(), status().contains("已展开 2 个文件"));
        // The trace of this pull keeps the lines the screen wrote before it started the trace.
        assertTrue(Files.readString(new File(app.getNoBackupFilesDir(), SessionLog.FILE).toPath())
                .contains("UI_LOG_MODAL open"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/zip", send.getType());
        click("再次分享上次日志");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void busyBandShowsItsText() throws Exception {
        launch(3, true);
        click("开始拉取");
        pumpUntil(() -> status().equals("手环正在准备日志，请稍后再试。"));
    }

    @Test
    public void bluetoothOffShowsTheOfflineReasonAndNoPull() throws Exception {
        launch(0, false);
        pumpUntil(() -> status().equals("打开蓝牙即可连接"));
        assertTrue(text().contains("等待连接"));
    }

    @Test
    public void cancelFailsThePull() throws Exception {
        launch(0, true);
        click("开始拉取");
        pumpUntil(() -> BandLiveService.deviceLogProgressSnapshot() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pumpUntil(() -> status().equals("已取消本次设备日志拉取，可随时重新开始。"));
    }

    @Test
    public void partsThatStopMidwayFailAsStalled() throws Exception {
        launch(0, true);
        click("开始拉取");
        pumpUntil(() -> BandLiveService.deviceLogProgressSnapshot() != null);
        band.stall();
        pumpUntil(() -> status().equals("手环日志回传中途停滞，确认手环保持连接后再试一次。"));
    }

    @Test
    public void aLostLinkConnectsAgainByItself() throws Exception {
        launch(0, true);
        band.dropLink(app, "AA:BB:CC:DD:EE:01");
        pumpUntil(() -> !text().contains("已连接"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pumpUntil(() -> text().contains("已连接"));
    }

    private void launch(int logStatus, boolean bluetooth) throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(bluetooth);
        app.getSharedPreferences("band-state", 0).edit().putBoolean("registered", true)
                .putString("mac", "AA:BB:CC:DD:EE:01").putString("modelId", "M2345B1").commit();
        File logs = temp.newFolder("logs");
        // Random bytes do not compress, so the archive takes many parts.
        byte[] noise = new byte[4000];
        new java.util.Random(7).nextBytes(noise);
        Files.write(new File(logs, "a.log").toPath(), noise);
        Files.writeString(new File(logs, "b.log").toPath(), "b\n".repeat(200));
        band = new StandInBand(logs, logStatus, 256, "3.1.7", 87);
        band.attach(app, "AA:BB:CC:DD:EE:01");
        BandLiveService.requestSync(app);
        activity = Robolectric.buildActivity(DeviceLogActivity.class).setup().get();
        if (bluetooth) pumpUntil(() -> text().contains("已连接"));
    }

    private void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Past BandLiveService.STREAM_TIMEOUT_MS, which a stalled pull waits out.
        long end = System.currentTimeMillis() + BandLiveService.STREAM_TIMEOUT_MS + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; status: " + status(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(BandLiveService.class, started).create();
                service.startCommand(0, 1);
            }
            Thread.sleep(10);
        }
    }

    private void click(String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        assertTrue(label, button != null && button.isEnabled() && button.isShown());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        StringBuilder all = new StringBuilder();
        collect(activity.getWindow().getDecorView(), all);
        String[] lines = all.toString().split("\u0000");
        return lines[lines.length - 1];
    }

    private String text() {
        StringBuilder all = new StringBuilder();
        collect(activity.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && !(view instanceof Button)) all.append(text.getText()).append('\u0000');
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), all);
    }

    private static View find(View view, String label) {
        if (view instanceof Button button && button.getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }
}
