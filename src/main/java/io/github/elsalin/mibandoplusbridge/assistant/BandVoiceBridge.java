/*
 * Turns band wake events and microphone frames into a phone voice-assistant launch, and keeps at
 * most one session open at a time. onBandCommand and onVoiceFrame both go through triggerWake,
 * which checks the enable flag and the debounce window, marks the session ACTIVE and asks the
 * handler to launch. On LAUNCHED it sends a template reply followed by an end-session command to
 * the band; any other result drops straight back to IDLE. All public methods are synchronized over
 * the shared session fields, and each one checks the timeout lazily.
 */
package io.github.elsalin.mibandoplusbridge.assistant;

import android.content.Context;
import android.content.Intent;

import io.github.elsalin.mibandoplusbridge.assistant.VoiceAssistantHandler.Result;
import io.github.elsalin.mibandoplusbridge.data.LocalPrefs;
import io.github.elsalin.mibandoplusbridge.data.SessionLog;
import io.github.elsalin.mibandoplusbridge.protocol.BandAivsCommand;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

/**
 * 手环呼醒语音助手：把手环端的唤醒事件或语音帧转成手机端语音助手启动。
 *
 * <p>启动依次尝试 Breeno、系统 VoiceCommand、Assist，最后通过 Root 注入 Assistant 键。
 * 启动成功后向手环回一个模板回应并结束会话。
 * 本桥只在用户开启 features/voiceAssistantBridge 后生效；Android 装配入口是 {@link #forService}。
 */
public final class BandVoiceBridge {
    public static final String PREFS = "features";
    public static final String KEY = "voiceAssistantBridge";
    /**
     * The minimum gap between two accepted wakes, measured from the last accepted wake, whether or
     * not that launch succeeded.
     */
    public static final long DEFAULT_DEBOUNCE_MS = 1500L;
    public static final long DEFAULT_SESSION_TIMEOUT_MS = 8000L;
    public static final String BREENO_PACKAGE = "com.heytap.speechassist";
    public static final String ACTION_BREENO_ACTIVATE = "heytap.intent.action.ACTIVATE_SPEECH_ASSIST";
    private static final String REPLY_TITLE = "语音助手";
    private static final String REPLY_TEXT = "已在手机唤起语音助手";

    public enum State { IDLE, ACTIVE }

    /**
     * The flag is read on every wake attempt and every voice frame, so turning the preference off
     * takes effect without rebuilding the bridge.
     */
    private final BooleanSupplier enabled;
    private final VoiceAssistantHandler handler;
    private final Consumer<XiaomiProto.Command> sender;
    private final Consumer<String> log;
    private final LongSupplier clockMs;
    private final long debounceMs;
    private final long sessionTimeoutMs;

    private State state = State.IDLE;
    private String activeDialogId = "";
    /**
     * Long.MIN_VALUE means no wake has been accepted yet, so the debounce check cannot subtract
     * from it.
     */
    private long lastWakeAtMs = Long.MIN_VALUE;
    // 会话起始时间；超时由 expireIfTimedOut 在每次调用时检查，无需外部定时器。
    private long sessionStartedAtMs = Long.MIN_VALUE;
    /**
     * Reset to zero whenever a session starts or ends; it is only reported in the stop log line.
     */
    private int voiceFrameCount;

    public BandVoiceBridge(
            BooleanSupplier enabled,
            VoiceAssistantHandler handler,
            Consumer<XiaomiProto.Command> sender,
            Consumer<String> log,
            LongSupplier clockMs,
            long debounceMs,
            long sessionTimeoutMs) {
        this.enabled = Objects.requireNonNull(enabled, "enabled");
        this.handler = Objects.requireNonNull(handler, "handler");
        // A null sender or logger is replaced by a no-op, so later calls never need a null check.
        this.sender = sender == null ? command -> {
        } : sender;
        this.log = log == null ? line -> {
        } : log;
        this.clockMs = Objects.requireNonNull(clockMs, "clockMs");
        // A negative debounce is clamped to 0, which disables debouncing.
        this.debounceMs = Math.max(0L, debounceMs);
        // The timeout is at least one second, e.g. 500 becomes 1000, so a session can never expire
        // the instant it starts.
        this.sessionTimeoutMs = Math.max(1_000L, sessionTimeoutMs);
    }

    /** 构造连接真实手机上下文的运行期实例。 */
    public static BandVoiceBridge forService(Context context, Consumer<XiaomiProto.Command> sender) {
        // The application context is shared by the logger and the launcher, so neither holds the
        // caller's service or activity.
        Context app = context.getApplicationContext();
        Consumer<String> logger = line -> SessionLog.line(app, line);
        VoiceAssistantHandler handler = new PhoneAssistantHandler(new AndroidPhoneLauncher(app, logger), logger);
        return new BandVoiceBridge(
                () -> enabled(app),
                handler,
                sender,
                logger,
                System::currentTimeMillis,
                DEFAULT_DEBOUNCE_MS,
                DEFAULT_SESSION_TIMEOUT_MS);
    }

    public static boolean enabled(Context context) {
        return LocalPrefs.open(context, PREFS).getBoolean(KEY, false);
    }

    public static boolean setEnabled(Context context, boolean value) {
        // commit writes synchronously and returns whether the write succeeded.
        return LocalPrefs.open(context, PREFS).edit().putBoolean(KEY, value).commit();
    }

    public synchronized State state() {
        // A session that has passed its timeout is reported as IDLE without needing a timer.
        expireIfTimedOut(clockMs.getAsLong());
        return state;
    }

    /**
     * 处理设备→手机控制指令。非 AIVS 事件返回 UNAVAILABLE；唤醒事件尝试启动助手，结束事件停止会话。
     * 返回 Result 供呼叫方诊断；本方法内部已写会话日志。
     */
    public synchronized Result onBandCommand(XiaomiProto.Command command) {
        // A null event means the command is not an AIVS command, and nothing is logged for it.
        BandAivsCommand.Event event = BandAivsCommand.parse(command);
        if (event == null) {
            return Result.UNAVAILABLE;
        }
        // 一律记一行原始事件，便于从会话日志分析固件格式。
        log.accept(BandAivsCommand.describe(command));
        long now = clockMs.getAsLong();
        // Expiry runs before dispatch, so a wake arriving after an expired session is handled as a
        // new session.
        expireIfTimedOut(now);
        switch (event.kind()) {
            case WAKE:
                return triggerWake(event.subtype(), event.dialogId(), now, false);
            case STOP:
                stopSession(event.dialogId(), "band_stop");
                // A band stop reports DISABLED even when it closed an active session.
                return Result.DISABLED;
            case STATUS:
            case UNKNOWN:
            default:
                return Result.DISABLED;
        }
    }

    /**
     * 处理手环上送的麦克风音频帧。无活动会话时视为一次唤醒尝试（同样受防抖约束）；
     * 活动会话中只计数。
     */
    public synchronized Result onVoiceFrame(int index, byte[] opusFrame) {
        long now = clockMs.getAsLong();
        expireIfTimedOut(now);
        // When disabled, frames are neither counted nor passed to the handler.
        if (!enabled.getAsBoolean()) {
            return Result.DISABLED;
        }
        voiceFrameCount++;
        // Frames inside an active session report DEBOUNCED, because they do not start a launch.
        Result result = Result.DEBOUNCED;
        if (state == State.IDLE) {
            result = triggerWake(-1, "", now, true);
        }
        // A null frame becomes an empty array, and the handler gets a copy, so it cannot change
        // the caller's buffer.
        handler.onVoiceFrame(index, opusFrame == null ? new byte[0] : opusFrame.clone());
        return result;
    }

    /** 蓝牙断链：结束活动会话并通知处理器。 */
    public synchronized void onDisconnect() {
        // Unlike stopSession, this path writes no log line and always passes the reason
        // "disconnect".
        if (state == State.ACTIVE) {
            String dialogId = activeDialogId;
            state = State.IDLE;
            activeDialogId = "";
            voiceFrameCount = 0;
            handler.onStop(dialogId, "disconnect");
        }
        handler.onDisconnect();
    }

    private Result triggerWake(int subtype, String dialogId, long now, boolean fromVoiceFrame) {
        if (!enabled.getAsBoolean()) {
            log.accept("VOICE_BRIDGE wake ignored reason=disabled");
            return Result.DISABLED;
        }
        // Example with a 1500 ms debounce: last wake at 10000 and now 11200 gives a delta of 1200,
        // which is debounced; at 11500 the wake is accepted.
        if (lastWakeAtMs != Long.MIN_VALUE && now - lastWakeAtMs < debounceMs) {
            log.accept("VOICE_BRIDGE wake debounced deltaMs=" + (now - lastWakeAtMs));
            return Result.DEBOUNCED;
        }
        // The timestamp is updated before the launch, so a failed launch still blocks another
        // attempt for the debounce window.
        lastWakeAtMs = now;
        sessionStartedAtMs = now;
        activeDialogId = dialogId == null ? "" : dialogId;
        state = State.ACTIVE;
        voiceFrameCount = 0;
        // The session is already ACTIVE while the handler runs, so a reentrant voice frame is not
        // treated as a new wake.
        Result result = handler.onWake(new VoiceAssistantHandler.WakeEvent(subtype, activeDialogId, now, fromVoiceFrame));
        log.accept("VOICE_BRIDGE wake result=" + result + " source=" + (fromVoiceFrame ? "channel" : "proto:" + subtype));
        if (result == Result.LAUNCHED) {
            // The reply goes out only after a successful launch.
            sendCleanReply(activeDialogId);
            return result;
        }
        // 启动失败立即回到空闲。
        state = State.IDLE;
        activeDialogId = "";
        voiceFrameCount = 0;
        return result;
    }

    private void sendCleanReply(String dialogId) {
        try {
            // The template is sent before endSession; if the first send throws, endSession is
            // skipped, but the wake still reports LAUNCHED.
            sender.accept(BandAivsCommand.templateReply(dialogId, REPLY_TITLE, REPLY_TEXT));
            sender.accept(BandAivsCommand.endSession(dialogId));
        } catch (RuntimeException error) {
            log.accept("VOICE_BRIDGE reply send skipped");
        }
    }

    private void stopSession(String dialogId, String reason) {
        if (state == State.IDLE) {
            return;
        }
        // A stop without a dialog id falls back to the active session's id.
        String effectiveDialog = dialogId == null || dialogId.isEmpty() ? activeDialogId : dialogId;
        // The frame count is captured before the reset so the log line can report it.
        int frames = voiceFrameCount;
        state = State.IDLE;
        activeDialogId = "";
        voiceFrameCount = 0;
        log.accept("VOICE_BRIDGE stop reason=" + reason + " frames=" + frames);
        handler.onStop(effectiveDialog, reason);
    }

    private void expireIfTimedOut(long now) {
        // Example: a session started at 10000 with an 8000 ms timeout expires on the first call at
        // 18000 or later.
        if (state == State.ACTIVE && sessionStartedAtMs != Long.MIN_VALUE
                && now - sessionStartedAtMs >= sessionTimeoutMs) {
            stopSession(activeDialogId, "timeout");
        }
    }

    /**
     * 手机端语音助手处理器：依次尝试 {@link PhoneLauncher} 的各启动方式，任一成功即视为已启动。
     */
    public static final class PhoneAssistantHandler implements VoiceAssistantHandler {
        private final PhoneLauncher launcher;
        private final Consumer<String> log;

        public PhoneAssistantHandler(PhoneLauncher launcher, Consumer<String> log) {
            this.launcher = Objects.requireNonNull(launcher, "launcher");
            this.log = log == null ? line -> {
            } : log;
        }

        @Override
        public Result onWake(WakeEvent wake) {
            // Launch methods are tried in a fixed order, and the first one that succeeds ends the
            // chain, so later methods never run.
            if (launcher.tryBreeno()) {
                log.accept("VOICE_ASSISTANT launched via=breeno");
                return Result.LAUNCHED;
            }
            if (launcher.tryVoiceCommand()) {
                log.accept("VOICE_ASSISTANT launched via=voice_command");
                return Result.LAUNCHED;
            }
            if (launcher.tryAssist()) {
                log.accept("VOICE_ASSISTANT launched via=assist");
                return Result.LAUNCHED;
            }
            if (launcher.tryRootKeyEvent()) {
                log.accept("VOICE_ASSISTANT launched via=root_keyevent");
                return Result.LAUNCHED;
            }
            log.accept("VOICE_ASSISTANT launch unavailable");
            return Result.UNAVAILABLE;
        }

        @Override
        public void onVoiceFrame(int index, byte[] opusFrame) {
            // 音频不转发、不录制。
        }

        @Override
        public void onStop(String dialogId, String reason) {
            // 无需处理。
        }

        @Override
        public void onDisconnect() {
            // 无持久句柄需要清理。
        }
    }

    /** 可替换的手机语音助手启动尝试链。 */
    public interface PhoneLauncher {
        boolean tryBreeno();

        boolean tryVoiceCommand();

        boolean tryAssist();

        boolean tryRootKeyEvent();
    }

    static final class AndroidPhoneLauncher implements PhoneLauncher {
        private final Context context;
        private final Consumer<String> log;

        AndroidPhoneLauncher(Context context, Consumer<String> log) {
            // The application context cannot start activities in an existing task, so every intent
            // below adds FLAG_ACTIVITY_NEW_TASK.
            this.context = context.getApplicationContext();
            this.log = log;
        }

        @Override
        public boolean tryBreeno() {
            // First tries the package's activation action, then falls back to its ordinary launch
            // intent.
            if (tryStartActivity(new Intent(ACTION_BREENO_ACTIVATE).setPackage(BREENO_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))) {
                return true;
            }
            try {
                Intent launcher = context.getPackageManager().getLaunchIntentForPackage(BREENO_PACKAGE);
                if (launcher != null) {
                    launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return tryStartActivity(launcher);
                }
            } catch (RuntimeException ignored) {
            }
            return false;
        }

        @Override
        public boolean tryVoiceCommand() {
            return tryStartActivity(new Intent(Intent.ACTION_VOICE_COMMAND).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        public boolean tryAssist() {
            return tryStartActivity(new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        public boolean tryRootKeyEvent() {
            Process process = null;
            try {
                process = new ProcessBuilder("su", "-c", "input keyevent 231").start();
                // Only a process that exits within four seconds with status 0 counts; exitValue is
                // read only after waitFor returns true.
                return process.waitFor(4, TimeUnit.SECONDS) && process.exitValue() == 0;
            } catch (Exception error) {
                log.accept("VOICE_ASSISTANT root keyevent skipped");
                return false;
            } finally {
                if (process != null) {
                    // destroy runs on every path, which ends a process that is still running after
                    // the wait times out.
                    process.destroy();
                }
            }
        }

        private boolean tryStartActivity(Intent intent) {
            try {
                // With no matching activity the method returns false before calling startActivity,
                // so the chain moves on to the next method.
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    return false;
                }
                context.startActivity(intent);
                return true;
            } catch (RuntimeException error) {
                return false;
            }
        }
    }
}
