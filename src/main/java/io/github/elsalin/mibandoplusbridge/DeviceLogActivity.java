/*
 * Shows the registered band's state and lets the user pull the band's full log directory, save it
 * to the phone's Downloads, and share it. A main-thread handler re-reads the device card every two
 * seconds and also whenever the card provider's URI changes. A pull asks the live service for an
 * export and feeds part progress into a blocking modal through two routes, a callback and a 200 ms
 * poll. The received file then goes to a single background worker to be published before the share
 * chooser opens. Fields such as pulling, lastBundle and lastProgressPart are changed on the main
 * thread, either directly or through posts to the main handler.
 */
package io.github.elsalin.mibandoplusbridge;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import io.github.elsalin.mibandoplusbridge.data.BandCatalog;
import io.github.elsalin.mibandoplusbridge.data.BandStateRepository;
import io.github.elsalin.mibandoplusbridge.data.DeviceLogPublisher;
import io.github.elsalin.mibandoplusbridge.data.LocalPrefs;
import io.github.elsalin.mibandoplusbridge.data.SessionLog;
import io.github.elsalin.mibandoplusbridge.integration.DeviceCardProvider;
import io.github.elsalin.mibandoplusbridge.protocol.XiaomiMassReceive;
import io.github.elsalin.mibandoplusbridge.service.BandLiveService;
import io.github.elsalin.mibandoplusbridge.ui.BridgeScreen;
import io.github.elsalin.mibandoplusbridge.ui.Copy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class DeviceLogActivity extends AppCompatActivity {
    /**
     * Delay between device-card refreshes; pollState reschedules itself with it, so the card is
     * re-read about every two seconds while the activity lives.
     */
    private static final long REFRESH_MS = 2_000L;

    /**
     * A single daemon thread runs the publish step, so saving and unpacking the received file
     * stays off the main thread and does not keep the process alive; onDestroy shuts it down.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "OplusBandDeviceLog");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Every UI change that starts on a transfer callback, a future completion or the worker is
     * posted through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private BridgeScreen screen;
    private TextView deviceTitle;
    private TextView deviceChip;
    private TextView deviceDetail;
    private TextView status;
    private MaterialButton pull;
    private MaterialButton reconnect;
    private MaterialButton share;
    private TextView progressStatus;
    private LinearProgressIndicator progressBar;
    private Dialog progressDialog;
    /**
     * True from the start of a pull until its success or failure post runs. It gates the pull
     * button, the progress updates and the idle offline text in refreshDevice.
     */
    private boolean pulling;
    /**
     * File offered by the share-again button. After a good publish it is the browse ZIP, or the
     * raw file if there is none; if publishing fails it is the raw received file.
     */
    private File lastBundle;
    /**
     * True while status shows the message of a reconnect tap, a refused pull or a failed pull, so
     * the idle offline text in refreshDevice leaves it in place. It is cleared when the band turns
     * live again.
     */
    private boolean statusHeld;
    /** Whether the last refresh saw the band live, so that only a change to live clears statusHeld. */
    private boolean shownLive;
    /** UI_LOG_* instrumentation for the progress bar. */
    private long progressNullCalls;
    private long progressValueCalls;
    /**
     * Last percent that setProgress wrote to the session log; -1 means nothing has been logged
     * yet, so the first value is always logged.
     */
    private int lastLoggedProgress = -1;
    /**
     * Highest part number already shown. applyTransferProgress drops any snapshot whose part is
     * not greater, so the callback and the poll can report the same part without double updates or
     * the bar moving backwards. It is reset to -1 at each pull.
     */
    private int lastProgressPart = -1;
    /**
     * Whether the current modal's bar has switched from indeterminate to determinate. Dismissing
     * the modal or calling setProgress(null) clears it.
     */
    private boolean determinateStarted;

    private final Runnable refreshTick = this::pollState;
    private final Runnable progressPoll = this::pollTransferProgress;
    /**
     * The observer is bound to the main handler, so refreshDevice runs on the UI thread when the
     * provider signals a change.
     */
    private final ContentObserver stateObserver = new ContentObserver(main) {
        @Override
        public void onChange(boolean selfChange) {
            refreshDevice();
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        screen = BridgeScreen.attach(this, "拉取设备日志", true);

        LinearLayout device = screen.section("设备");
        deviceTitle = screen.title(device, "正在读取手环…");
        deviceChip = screen.chip(device, "检查连接", BridgeScreen.Tone.NEUTRAL);
        deviceDetail = screen.caption(device, "");

        LinearLayout content = screen.section("日志内容");
        screen.bodyText(content,
                "请求手环导出完整 log 目录，经反向 MASS 通道逐片接收，并保存到手机下载目录。"
                        + "zip、tar 和 tar.gz 包会同时展开。");
        screen.caption(content,
                "设备日志由手环生成，可能包含运行记录和健康相关信息；分享前请检查内容。");

        LinearLayout actions = screen.section("操作");
        pull = screen.filled(actions, "开始拉取", this::pull);
        reconnect = screen.outlined(actions, "尝试重新连接", this::reconnect);
        share = screen.outlined(actions, "再次分享上次日志", this::shareLast);
        share.setVisibility(View.GONE);
        status = screen.bodyText(actions, "有已连接的手环后即可开始。");

        getContentResolver().registerContentObserver(
                DeviceCardProvider.URI, false, stateObserver);
        refreshDevice();
        scheduleRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDevice();
    }

    /**
     * Chooses one of three card states: the phone is locked, no band is registered, or a band is
     * registered and its saved details are shown. In the first two, pull is disabled and reconnect
     * is hidden. In the third, pull is enabled only when the band is live and no pull is running.
     */
    private void refreshDevice() {
        if (isDestroyed()) return;
        UserManager users = getSystemService(UserManager.class);
        // Until the user unlocks after boot, the saved band state is not read at all; only the
        // locked card is shown.
        if (users != null && !users.isUserUnlocked()) {
            deviceTitle.setText("解锁后读取手环");
            screen.setChip(deviceChip, "已锁定", BridgeScreen.Tone.NEUTRAL);
            deviceDetail.setText("设备日志需要先解锁手机。");
            pull.setEnabled(false);
            reconnect.setVisibility(View.GONE);
            return;
        }
        BandStateRepository repository = new BandStateRepository(this);
        boolean registered;
        try {
            registered = repository.isRegistered();
        } catch (RuntimeException ignored) {
            registered = false;
        }
        if (!registered) {
            deviceTitle.setText("等待已连接的手环");
            screen.setChip(deviceChip, "等待连接", BridgeScreen.Tone.NEUTRAL);
            deviceDetail.setText("先在首页导入绑定并添加到健康，再回来拉取设备日志。");
            pull.setEnabled(false);
            reconnect.setVisibility(View.GONE);
            return;
        }
        LocalPrefs prefs = LocalPrefs.open(this, "band-state");
        String name = BandCatalog.displayName(
                prefs.getString("modelId", ""), prefs.getString("name", ""));
        boolean live = prefs.getBoolean("connected", false);
        if (live && !shownLive) statusHeld = false;
        shownLive = live;
        deviceTitle.setText(name.isBlank() ? "已登记手环" : name);
        screen.setChip(deviceChip, live ? "已连接" : "等待连接",
                live ? BridgeScreen.Tone.POSITIVE : BridgeScreen.Tone.NEUTRAL);
        StringBuilder detail = new StringBuilder();
        String model = prefs.getString("modelId", "");
        // The verified firmware is preferred; the plain firmware value is used only when no
        // verified one is stored.
        String firmware = prefs.getString("verifiedFirmware", prefs.getString("firmware", ""));
        if (!model.isBlank()) detail.append("型号 ").append(model);
        // Each detail line after the first is preceded by a newline. For example, a model plus a
        // battery of 80 gives "型号 X\n电量 80%".
        if (!firmware.isBlank())
            detail.append(detail.length() == 0 ? "" : "\n").append("固件 ").append(firmware);
        int battery = prefs.getInt("battery", -1);
        // The default of -1 and any value outside 0..100 leave the battery line out.
        if (battery >= 0 && battery <= 100)
            detail.append(detail.length() == 0 ? "" : "\n").append("电量 ").append(battery).append('%');
        // A value of 0 means there was never a sync, so no time line is added.
        long synced = prefs.getLong("lastSyncAtMs", 0L);
        if (synced > 0L) {
            detail.append(detail.length() == 0 ? "" : "\n")
                    .append("上次同步 ")
                    .append(DateFormat.getMediumDateFormat(this).format(new Date(synced)))
                    .append(' ')
                    .append(DateFormat.getTimeFormat(this).format(new Date(synced)));
        }
        deviceDetail.setText(detail.length() == 0 ? "尚无验证过的设备信息。" : detail.toString());
        pull.setEnabled(live && !pulling);
        // Reconnect is only offered while the band is shown disconnected.
        reconnect.setVisibility(live ? View.GONE : View.VISIBLE);
        // Replaced only when idle with no saved bundle and no held message, so this text never
        // overwrites progress, a tap's message or a finished pull's result.
        if (!live && !pulling && lastBundle == null && !statusHeld) {
            // An empty or unreadable live-status file gives an empty reason, and the generic hint
            // is shown in its place.
            String offline = Copy.offlineReason(readLiveStatus());
            status.setText(offline.isBlank()
                    ? "手环连接建立后即可拉取。可点「尝试重新连接」，或在首页点「立即同步」。"
                    : offline);
        }
    }

    private void scheduleRefresh() {
        // Removing before posting keeps at most one tick pending, even when scheduleRefresh runs
        // again before the previous tick fires.
        main.removeCallbacks(refreshTick);
        main.postDelayed(refreshTick, REFRESH_MS);
    }

    private void pollState() {
        if (isDestroyed()) return;
        refreshDevice();
        scheduleRefresh();
    }

    /**
     * Asks the live service to sync and turns its result code into user text; any code not listed
     * gets the generic fallback. The card is refreshed afterwards so the chip and buttons match
     * the new state.
     */
    private void reconnect() {
        String result = BandLiveService.requestSync(this);
        String message;
        switch (result) {
            case "ACCEPTED":
                message = "正在重新连接手环，连接后即可开始拉取。";
                break;
            case "NATIVE_OWNERSHIP_REQUIRED":
                message = "当前由官方应用管理。请在首页点「立即同步」重新接管。";
                break;
            case "OPEN_CONFIG_REQUIRED":
                message = "请打开小米手环桥接首页完成配置后再试。";
                break;
            case "DEVICE_NOT_REGISTERED":
                message = "先连接手环，再回来拉取设备日志。";
                break;
            default:
                message = "回首页查看手环状态，再重新发起连接。";
                break;
        }
        status.setText(message);
        statusHeld = true;
        refreshDevice();
    }

    private void pull() {
        if (pulling) return;
        LocalPrefs prefs = LocalPrefs.open(this, "band-state");
        // Reads the saved flags directly instead of trusting the button, so a click that lands
        // before the next refresh cannot start a pull without a registered, connected band.
        if (!prefs.getBoolean("registered", false) || !prefs.getBoolean("connected", false)) {
            status.setText("先让手环连上，再开始拉取。");
            statusHeld = true;
            refreshDevice();
            return;
        }
        pulling = true;
        pull.setEnabled(false);
        pull.setText("正在拉取…");
        reconnect.setVisibility(View.GONE);
        status.setText("正在请求手环准备完整 log 目录…");
        // The modal must exist before setProgress(null) so that a bar is there to make
        // indeterminate. Resetting lastProgressPart lets part 1 of the new transfer show. Only
        // then does the 200 ms poll start.
        showProgressModal();
        setProgress(null);
        lastProgressPart = -1;
        main.removeCallbacks(progressPoll);
        main.post(progressPoll);
        // Capture the session trace for this pull.
        SessionLog.start(this);
        // Each progress callback is posted to the main handler, so views and pulling are touched
        // only on the UI thread.
        BandLiveService.requestDeviceLogExport(this,
                        transfer -> main.post(() -> applyTransferProgress(transfer)))
                .whenComplete((result, throwable) -> {
            // Any failure of the export future goes to showFailure, which resets the pull state
            // and maps the cause to a message.
            if (throwable != null) {
                showFailure(throwable);
                return;
            }
            main.post(() -> {
                if (isDestroyed()) return;
                setProgress(100);
                if (progressStatus != null)
                    progressStatus.setText("接收完成，正在保存、展开并生成可浏览 ZIP…");
                status.setText("手环日志接收完成，正在保存到手机下载目录…");
                // Publishing runs on the worker thread; each outcome posts back to main before it
                // touches fields or views.
                worker.execute(() -> {
                    try {
                        DeviceLogPublisher.Result published =
                                DeviceLogPublisher.publish(this, result.file());
                        main.post(() -> {
                            if (isDestroyed()) return;
                            pulling = false;
                            main.removeCallbacks(progressPoll);
                            // Falls back to the raw received file when publishing produced no
                            // browsable ZIP.
                            File openTarget = published.browseFile() == null
                                    ? result.file() : published.browseFile();
                            lastBundle = openTarget;
                            setProgress(100);
                            pull.setText("重新拉取");
                            share.setVisibility(View.VISIBLE);
                            String expanded = published.extractedFiles() == 0 ? "压缩包已保存。"
                                    : "已展开 " + published.extractedFiles() + " 个文件（"
                                            + size(published.extractedBytes()) + "），并生成可浏览 ZIP。";
                            dismissProgressModal();
                            status.setText("已拉取 " + result.fileName() + "（"
                                    + size(result.bytes()) + "）。\n保存到 "
                                    + published.relativeDirectory().replaceFirst("^Download/", "下载/")
                                    + "\n" + expanded);
                            refreshDevice();
                            // The share chooser opens at once after a successful save; the share
                            // button lets the user open it again later.
                            share(openTarget);
                        });
                    } catch (Exception failure) {
                        main.post(() -> {
                            if (isDestroyed()) return;
                            // Publishing failed after a good receive, so the raw file becomes
                            // lastBundle and can still be shared from the button.
                            pulling = false;
                            main.removeCallbacks(progressPoll);
                            dismissProgressModal();
                            pull.setText("重新拉取");
                            lastBundle = result.file();
                            share.setVisibility(View.VISIBLE);
                            status.setText("手环日志已收到，但保存到下载目录时中断："
                                    + safeFailure(failure) + "。可先通过下方按钮分享。");
                            refreshDevice();
                        });
                    }
                });
            });
        });
    }

    private void showFailure(Throwable throwable) {
        // Runs on the main handler, so it can be called from the future's completion thread. It
        // stops the progress poll and closes the modal before showing the mapped failure text.
        main.post(() -> {
            if (isDestroyed()) return;
            pulling = false;
            main.removeCallbacks(progressPoll);
            pull.setText("重试拉取");
            dismissProgressModal();
            status.setText(deviceLogFailure(throwable));
            statusHeld = true;
            refreshDevice();
        });
    }

    /**
     * Polls the service snapshot every 200 ms while pulling. The loop ends on its own once pulling
     * is false or the activity is destroyed.
     */
    private void pollTransferProgress() {
        if (isDestroyed() || !pulling) return;
        applyTransferProgress(BandLiveService.deviceLogProgressSnapshot());
        main.postDelayed(progressPoll, 200L);
    }

    private void applyTransferProgress(XiaomiMassReceive.Progress transfer) {
        // Ignores null snapshots, a zero or negative part count (which would divide by zero below)
        // and parts already shown.
        if (isDestroyed() || !pulling || transfer == null
                || transfer.totalParts() <= 0
                || transfer.currentPart() <= lastProgressPart) return;
        lastProgressPart = transfer.currentPart();
        // Integer percent rounded down; for example part 3 of 8 gives 300/8 = 37. The min caps it
        // at 100 if the current part ever passes the total.
        int percent = Math.min(100, transfer.currentPart() * 100 / transfer.totalParts());
        SessionLog.line(this, "UI_LOG_POLL part=" + transfer.currentPart()
                + "/" + transfer.totalParts() + " percent=" + percent
                + " view=" + (progressBar == null ? "null" : System.identityHashCode(progressBar)));
        // On the first part the bar switches to determinate mode starting at 0, because part
        // updates arrive while setProgress is still in its waiting mode.
        if (progressBar != null && !determinateStarted) {
            SessionLog.line(this, "UI_LOG_APPLY firstValue percent=" + percent
                    + " oldIndeterminate=" + progressBar.isIndeterminate());
            configureDeterminateWave();
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgressCompat(0, false);
            determinateStarted = true;
            SessionLog.line(this, "UI_LOG_APPLY determinateStarted id="
                    + System.identityHashCode(progressBar));
        }
        if (progressBar != null) progressBar.setProgressCompat(percent, false);
        String message = "正在接收 " + transfer.fileName() + "\n"
                + transfer.currentPart() + "/" + transfer.totalParts()
                + " 片 · " + percent + "% · "
                + size(transfer.bytes());
        if (progressStatus != null) progressStatus.setText(message);
        // The same text goes to both the modal and the page status, so the page still shows
        // progress after the modal closes.
        status.setText(message);
    }

    private void showProgressModal() {
        // Any earlier modal is closed first, so only one dialog and one bar are live at a time.
        dismissProgressModal();
        View content = getLayoutInflater().inflate(R.layout.dialog_device_log_progress, null, false);
        progressStatus = content.findViewById(R.id.device_log_progress_status);
        progressBar = content.findViewById(R.id.device_log_progress);
        configureRequestWave();
        // Indeterminate while waiting for the band to start sending parts.
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        determinateStarted = false;
        progressNullCalls = 0L;
        progressValueCalls = 0L;
        lastLoggedProgress = -1;
        SessionLog.line(this, "UI_LOG_MODAL open build=141 view="
                + progressBar.getClass().getName() + " id=" + System.identityHashCode(progressBar));
        progressDialog = new MaterialAlertDialogBuilder(this)
                .setTitle("正在拉取设备日志")
                .setView(content)
                .setCancelable(false)
                .setNegativeButton("取消拉取", (dialog, which) ->
                        BandLiveService.cancelDeviceLogExport("DEVICE_LOG_CANCELLED"))
                .create();
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning true for the back key consumes it, so only the cancel button can stop the
        // pull; other keys are not consumed.
        progressDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        progressDialog.show();
    }

    private void dismissProgressModal() {
        // Fields are cleared before the dismiss, so any later progress post finds a null bar and
        // status view and skips those updates.
        Dialog dialog = progressDialog;
        progressDialog = null;
        progressBar = null;
        progressStatus = null;
        determinateStarted = false;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * A null percent puts the bar back into indeterminate waiting mode. A number is clamped to
     * 0..100 and switches the bar to determinate on first use. Values are counted even when no bar
     * exists, so the logged call counts include calls made after the modal closed.
     */
    private void setProgress(Integer percent) {
        if (percent == null) {
            progressNullCalls += 1L;
            SessionLog.line(this, "UI_LOG_ACTIVITY null calls=" + progressNullCalls
                    + " viewId=" + (progressBar == null ? 0 : System.identityHashCode(progressBar)));
            determinateStarted = false;
            if (progressBar != null) {
                configureRequestWave();
                progressBar.setIndeterminate(true);
            }
            return;
        }
        progressValueCalls += 1L;
        if (progressBar == null) return;
        int value = Math.max(0, Math.min(100, percent));
        if (!determinateStarted) {
            SessionLog.line(this, "UI_LOG_ACTIVITY firstValue percent=" + percent
                    + " calls=" + progressValueCalls
                    + " oldIndeterminate=" + progressBar.isIndeterminate());
            configureDeterminateWave();
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            determinateStarted = true;
            SessionLog.line(this, "UI_LOG_ACTIVITY determinateStarted"
                    + "  view=" + progressBar.getClass().getName()
                    + " id=" + System.identityHashCode(progressBar));
        }
        progressBar.setProgressCompat(value, false);
        // Log only every 10 percent, and always at 100.
        if (value != 100 && lastLoggedProgress >= 0
                && value < lastLoggedProgress + 10) return;
        lastLoggedProgress = value;
        SessionLog.line(this, "UI_LOG_ACTIVITY value=" + value
                + " calls=" + progressValueCalls
                + " viewId=" + System.identityHashCode(progressBar));
    }

    private void configureRequestWave() {
        // A wave speed of 0 keeps the wave from moving during the indeterminate waiting phase.
        progressBar.setWaveSpeed(0);
    }

    private void configureDeterminateWave() {
        // Amplitude, wavelength and speed come from dimension resources and apply only once the
        // bar shows real part progress.
        progressBar.setWaveAmplitude(getResources()
                .getDimensionPixelSize(R.dimen.device_log_progress_wave_amplitude));
        progressBar.setWavelengthDeterminate(getResources()
                .getDimensionPixelSize(R.dimen.device_log_progress_wavelength_determinate));
        progressBar.setWaveSpeed(getResources()
                .getDimensionPixelSize(R.dimen.device_log_progress_wave_speed));
    }

    /**
     * Walks to the deepest cause, stopping if a throwable names itself as its cause. That cause's
     * redacted message, or its class name when the message is null, is matched against known
     * codes. Any other message is shown inside the generic interrupted text.
     */
    private static String deviceLogFailure(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String message = cause.getMessage() == null ? cause.getClass().getSimpleName()
                : SessionLog.redact(cause.getMessage());
        switch (message) {
            case "DEVICE_LOG_CANCELLED":
                return "已取消本次设备日志拉取，可随时重新开始。";
            case "DEVICE_LOG_NO_DATA":
                return "手环暂无可导出的日志。稍后再试一次。";
            case "DEVICE_LOG_STREAM_STALLED":
                return "手环日志回传中途停滞，确认手环保持连接后再试一次。";
            case "DEVICE_LOG_DIRECT_UPLOAD_UNSUPPORTED":
                return "此固件使用直传模式，可先用「发送调试日志」。";
            case "DEVICE_LOG_RECEIVE_ACTIVE":
                return "已有设备日志拉取正在进行，完成后再试一次。";
            case "DEVICE_LOG_DEVICE_BUSY":
                return "手环正在准备日志，请稍后再试。";
            case "DEVICE_LOG_DEVICE_REJECTED":
                return "手环暂缓了日志导出请求。稍后再试一次。";
            case "LIVE_COMMAND_TIMEOUT":
                return "等待手环响应超时，确认手环保持连接后再试一次。";
            case "DEVICE_LOG_SESSION_UNAVAILABLE":
            case "LIVE_SESSION_REQUIRED":
                return "手环连接正在重建，等状态显示「已连接」后再试。";
            case "MASS_RECEIVE_CANCELLED":
            case "DEVICE_LOG_RECEIVE_FAILED":
                return "接收中途停止。确认手环保持连接后再试一次。";
            case "DEVICE_LOG_STREAM_TIMEOUT":
                return "手环已应答，等待日志回传超时，确认手环保持连接后再试一次。";
            default:
                return "设备日志拉取中断：" + message + "。确认手环连接后重试。";
        }
    }

    private void shareLast() {
        // Does nothing if no bundle was kept or the file no longer exists as a regular file.
        if (lastBundle == null || !lastBundle.isFile()) return;
        share(lastBundle);
    }

    private void share(File bundle) {
        // Shares through the app's FileProvider authority with a one-off read grant on both the
        // stream extra and the clip data. Any runtime failure leaves a hint to try again from the
        // share button.
        try {
            Uri uri = FileProvider.getUriForFile(this, "io.github.elsalin.mibandoplusbridge.debuglog", bundle);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(logMime(bundle));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "小米手环桥接设备日志");
            intent.setClipData(ClipData.newRawUri("device-log", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "分享设备日志"));
        } catch (RuntimeException ignored) {
            status.setText("日志已保存在应用缓存，可稍后点「再次分享上次日志」。");
        }
    }

    // Sniffs the gzip/zip magic bytes first, then falls back to the file extension.
    private static String logMime(File file) {
        // Only the first two of up to four bytes are checked. Fewer than two bytes, a read
        // failure, or no match falls through to the extension check, which is also the only way a
        // tar is recognised.
        try (InputStream input = new FileInputStream(file)) {
            byte[] magic = new byte[4];
            int read = input.read(magic);
            if (read >= 2 && (magic[0] & 0xff) == 0x1f && (magic[1] & 0xff) == 0x8b)
                return "application/gzip";
            if (read >= 2 && magic[0] == 'P' && magic[1] == 'K') return "application/zip";
        } catch (Exception ignored) {
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".tar")) return "application/x-tar";
        if (name.endsWith(".gz") || name.endsWith(".tgz")) return "application/gzip";
        return "application/octet-stream";
    }

    private String readLiveStatus() {
        File file = new File(getNoBackupFilesDir(), "live-status.txt");
        // A missing, empty or larger-than-2048-byte file gives an empty string, and so does a read
        // failure.
        if (!file.isFile() || file.length() <= 0L || file.length() > 2048L) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String safeFailure(Exception failure) {
        String message = failure.getMessage();
        // The message is redacted before it is shown to the user.
        return message == null || message.isBlank()
                ? failure.getClass().getSimpleName() : SessionLog.redact(message);
    }

    /**
     * Kilobytes round up, so 1500 bytes gives (1500 + 1023) / 1024 = 2 KB. From 1 MiB on, one
     * decimal is shown, so 3,145,728 bytes gives "3.0 MB".
     */
    private static String size(long value) {
        if (value < 1024L) return value + " B";
        if (value < 1024L * 1024L) return (value + 1023L) / 1024L + " KB";
        return String.format(Locale.ROOT, "%.1f MB", value / 1_048_576d);
    }

    @Override
    protected void onDestroy() {
        // Closes the modal and removes both pending loops before shutting the worker down. Posts
        // already queued still run, which is why each posted block first checks isDestroyed.
        dismissProgressModal();
        getContentResolver().unregisterContentObserver(stateObserver);
        main.removeCallbacks(refreshTick);
        main.removeCallbacks(progressPoll);
        worker.shutdown();
        super.onDestroy();
    }
}
