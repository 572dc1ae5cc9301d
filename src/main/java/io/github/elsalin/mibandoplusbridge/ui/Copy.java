/*
 * Turns setup steps and reason codes, passed in as strings, into the Chinese text the user sees.
 * Each method is a stateless lookup, so the methods can be called in any order and from any
 * thread. A null reason becomes the empty string before the string switch runs, because switching
 * on a null String throws NullPointerException. Codes that no case matches get a general fallback
 * message, or an empty string in some methods, so an unknown code never throws. importResult adds
 * a block of band details, filled in by dash, to its success messages.
 */
package io.github.elsalin.mibandoplusbridge.ui;

/** 用户可见的说明文案。 */
public final class Copy {
    /**
     * The last three steps of the guide repeat SETUP_PREREQ word for word, but the two are
     * separate literals, so editing one does not change the other. The text block drops its shared
     * indentation, and because the closing delimiter sits on the last line there is no trailing
     * newline.
     */
    public static final String GUIDE = """
        1. 检查 Root：在 KernelSU 中允许本应用，回来点「检查 Root」。
        2. 导入绑定：从小米运动健康的本地数据库读取手环密钥。
        3. 添加到健康：桥接接管手环，设备空间和 OPPO 健康里随即出现这只手环。

        日常使用：在控制中心添加「手环」磁贴，下拉或点按即可连接。

        开始前准备
        1. 在系统蓝牙里配对手环。
        2. 在 LSPosed 启用本模块，勾选小米运动健康、OPPO 健康、设备空间，然后强停这三个应用一次。
        3. 在 KernelSU 中允许本应用使用超级用户。""";
    public static final String SETUP_PREREQ = """
        1. 在系统蓝牙里配对手环。
        2. 在 LSPosed 启用本模块，勾选小米运动健康、OPPO 健康、设备空间，然后强停这三个应用一次。
        3. 在 KernelSU 中允许本应用使用超级用户。""";

    /**
     * There are only static members, so the class is never instantiated.
     */
    private Copy() {}

    /**
     * A switch expression over an enum with no default must cover every constant. Adding a Step
     * constant therefore stops this from compiling until it gets a label. A null step throws
     * NullPointerException.
     */
    public static String setupLabel(SetupProgress.Step step) {
        return switch (step) {
            case ROOT -> "检查 Root";
            case IMPORT -> "导入绑定";
            case PROFILE -> "采集连接参数";
            case ADD -> "添加到健康";
            case DONE -> "立即同步";
        };
    }

    /**
     * DONE returns an empty string rather than null, so callers always get a non-null hint.
     */
    public static String setupHint(SetupProgress.Step step) {
        return switch (step) {
            case ROOT -> "在 KernelSU 中为「小米手环桥接」打开超级用户，回到这里点「检查 Root」。";
            case IMPORT -> "从小米运动健康的本地数据库读取手环密钥，全程在本机完成。";
            case PROFILE -> "绑定已保存，点「添加到健康」即可连接。";
            case ADD -> "小米运动健康会暂停，由桥接接管手环。手环离线时也可以先添加。";
            case DONE -> "";
        };
    }

    public static String offlineReason(String reason) {
        switch (reason == null ? "" : reason) {
            // These six binding and credential codes fall through to one shared message.
            case "UNPROVISIONED":
            case "BINDING_INCOMPLETE":
            case "BINDING_ADDRESS":
            case "BINDING_REGION":
            case "TOKEN_ENCODING_UNSUPPORTED":
            case "CREDENTIAL_REFRESH_REQUIRED":
                return "重新导入绑定即可连接";
            case "BLUETOOTH_DISABLED": return "打开蓝牙即可连接";
            case "NATIVE_OWNERSHIP_REQUIRED": return "点「立即同步」重新接管";
            case "OBSERVED_PROFILE_REQUIRED": return "到高级设置采集连接参数后即可连接";
            // Default covers null, the empty string and any unlisted code, all of which get the
            // proximity message.
            default: return "手环靠近手机后会自动连接";
        }
    }

    /**
     * Some codes share one message through fall-through. Any code not listed here gets the
     * retry-then-restore fallback.
     */
    public static String ownershipFailure(String reason) {
        switch (reason == null ? "" : reason) {
            case "USER_LOCKED":
                return "解锁手机后再点一次。";
            case "ROOT_REQUIRED":
            case "ROOT_ACTION_TIMEOUT":
            case "ROOT_ACTION_FAILED":
                return "在 KernelSU 中确认已允许本应用，再点一次。";
            case "FIRMWARE_OR_MODEL_UNSUPPORTED":
                return "让手环在小米运动健康里连上一次，读到型号和固件后再添加。";
            case "HOST_VERSION_UNSUPPORTED":
                return "请把小米运动健康换到实测版本 3.59.1 后再试。";
            case "OWNERSHIP_RECOVERY_REQUIRED":
            case "OFFICIAL_ALREADY_DISABLED":
                return "先恢复官方管理，确认小米运动健康已启用，再接管。";
            case "NEARBY_PERMISSION_REQUIRED":
                return "授权附近设备后再点一次。";
            case "UNPROVISIONED":
                return "到高级设置重新导入绑定，然后再添加。";
            case "BINDING_INCOMPLETE":
                return "到高级设置重新导入绑定，然后再添加。";
            case "BINDING_REGION":
                return "在小米运动健康里打开这只手环，等它连上后再导入一次。";
            case "BINDING_ADDRESS":
                return "重新选择这只手环并导入绑定，蓝牙地址会按大写 MAC 保存。";
            case "DEVICE_NOT_REGISTERED":
                return "先点「添加到健康」。";
            case "OBSERVED_PROFILE_REQUIRED":
                return "到高级设置点「采集连接参数」，在小米运动健康里重连一次手环。";
            case "PROTOCOL_VERSION_UNSUPPORTED":
            case "SESSION_CONFIGURATION_UNSUPPORTED":
                return "桥接适配官方以 SPP 或 BLE 重连的手环。在小米运动健康里重连一次后再试。";
            case "OOB_BRANCH_UNSUPPORTED":
                return "这只设备使用带外配对认证。桥接适配 SPP 和 BLE 的 WearAuthV2 认证。";
            case "TOKEN_ENCODING_UNSUPPORTED":
                return "让手环在小米运动健康里连上一次，再导入绑定。";
            case "DEVICE_IDENTITY_CHANGED":
                return "这次导入的是另一只手环。请导入原来那只，或先移除再添加新手环。";
            case "OWNERSHIP_STORAGE_FAILED":
            case "BAND_STATE_STORAGE_FAILED":
                return "清理一些存储空间后再点一次。";
            case "DIAGNOSTIC_SOCKET_STILL_ACTIVE":
                return "连接正在关闭，稍等几秒再恢复官方管理。";
            case "OWNERSHIP_ROLLBACK_FAILED":
                return "小米运动健康可能仍在暂停，再点一次「恢复小米运动健康」。";
            default:
                return "这次操作中断了。再点一次；仍然中断时先恢复官方管理。";
        }
    }

    public static String importResult(
        String reason, String model, String product, String firmware
    ) {
        // The band block is built before the switch even though only BINDING_SAVED and
        // BINDING_INCOMPLETE append it. For example, model "X", a null product and a blank
        // firmware give "\n型号：X\n产品：—\n固件：连接后读取". Firmware uses its own placeholder rather than
        // dash.
        String band = "\n型号：" + dash(model)
            + "\n产品：" + dash(product)
            + "\n固件：" + (firmware == null || firmware.isBlank() ? "连接后读取" : firmware);
        switch (reason == null ? "" : reason) {
            case "BINDING_SAVED": return "绑定已保存。" + band;
            case "IMPORT_WINDOW_OPEN":
                return "导入窗口已开启。在小米运动健康中打开所选设备，官方应用会重新读取绑定。";
            case "IMPORT_WINDOW_CLOSED":
                return "导入和协议采集窗口都已关闭。";
            case "BINDING_INCOMPLETE":
                return "绑定已保存，点「添加到健康」即可连接。" + band;
            case "UNPROVISIONED": return "等待导入绑定。";
            case "ROOT_ACTION_TIMEOUT":
            case "ROOT_ACTION_FAILED":
                return "在 KernelSU 中确认已允许本应用，再导入一次。";
            case "NO_BAND_KEY": return "先在小米运动健康里完成手环配对，再导入。";
            case "MI_DATABASE_MISSING": return "安装并登录小米运动健康、配对手环后再导入。";
            case "MI_DATABASE_UNREADABLE": return "设备数据库正被占用，稍等片刻再导入。";
            case "MULTIPLE_BANDS": return "数据库里有多只手环，选一只导入。";
            case "PROTOCOL_CAPTURE_OPEN":
                return "协议消息采集已开启，120 秒后自动关闭。现在执行要测试的操作。";
            case "CREDENTIAL_STORAGE_FAILED": return "解锁手机后再点一次「导入绑定」。";
            case "USER_LOCKED": return "解锁手机后再导入。";
            case "DIAGNOSTIC_WINDOW_OPEN": return "连接参数采集已开启。只记录连接类型和协议版本。在官方应用中重连手环。";
            // Unlisted codes, including a null reason, end here.
            default: return "这次操作中断了，再点一次。";
        }
    }

    /**
     * String.isBlank treats a string of only whitespace as empty, so "  " also becomes the em
     * dash. Any other value is returned unchanged, including any leading or trailing whitespace.
     */
    public static String dash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * The Integer parameter is checked for null first, because the switch would unbox it and throw
     * NullPointerException on null.
     */
    public static String stageName(Integer stage) {
        if (stage == null) return "其他阶段";
        // Only codes 2 through 6 have their own labels. For example, 1 or 7 reaches default and
        // reads the same as null.
        switch (stage) {
            case 2: return "深睡";
            case 3: return "浅睡";
            case 4: return "快速眼动（REM）";
            case 5: return "清醒";
            case 6: return "整段";
            default: return "其他阶段";
        }
    }

    /**
     * The checks run in order of priority. If the tile is not added, that message wins whatever
     * the other flags are. connected counts only when bound is also true, so connected without
     * bound falls through to the last line.
     */
    public static String tileSubtitle(boolean added, boolean bound, boolean connected, int battery) {
        if (!added) return "在应用中添加";
        if (bound && connected) {
            // A battery value outside 0..100, such as -1, leaves out the percentage. A value of 85
            // gives "已连接 · 85%".
            return battery >= 0 && battery <= 100
                ? "已连接 · " + battery + "%" : "已连接";
        }
        if (bound) {
            return "正在连接";
        }
        return "点按连接";
    }

    /**
     * Unlisted codes and null give an empty string, so no collection message is produced for them.
     */
    public static String healthCollection(String reason) {
        switch (reason == null ? "" : reason) {
            case "HEALTH_OUTBOX_FULL":
                return "健康记录排队中，OHealth 处理完后会继续采集，记录都已保存。";
            case "HEALTH_STORAGE_UNAVAILABLE":
            case "HISTORY_STORAGE_FAILED":
                return "清理一些存储空间后，健康同步会继续。";
            case "HISTORY_CONFIRMATION_PENDING":
            case "HEALTH_REPLAY_PAUSED":
                return "健康同步稍后继续，已保存的记录都在。";
            case "ACCOUNT_CONFIRMATION_REQUIRED":
                return "健康记录写入当前 OHealth 账号，由 OHealth 同步到云端。";
            case "HISTORY_FILE_REJECTED":
                return "一份健康文件需要重新获取，下次同步时自动完成。";
            case "HISTORY_FORMAT_UNSUPPORTED":
                return "部分健康文件以原始格式保存，等待后续版本解析。";
            default: return "";
        }
    }

    public static String healthHost(String status) {
        // Calling equals on the constant makes a null status simply return the empty string.
        return "UNAVAILABLE".equals(status) ? "打开一次 OPPO 健康，健康记录会接着写入。" : "";
    }

    public static String weatherSource(String source, boolean waitingForHealth) {
        // waitingForHealth takes priority over any source value.
        if (waitingForHealth) return "正在等待 OHealth 更新天气";
        switch (source == null ? "" : source) {
            case "OHEALTH_LOCATION_PERMISSION_REQUIRED":
                return "在系统设置里允许 OHealth 使用位置";
            case "OHEALTH_LOCATION_DISABLED":
                return "打开系统定位后再获取";
            case "OHEALTH_LOCATION_UNAVAILABLE":
                return "正在等待更准确的位置，稍后再获取";
            case "OHEALTH_WEATHER_CLOUD_UNAVAILABLE":
                return "检查网络后再获取";
            case "OHEALTH_WEATHER_TIMEOUT":
                return "天气处理较慢，打开一次 OHealth 再获取";
            // Empty and null sources return empty text explicitly. Any other unrecognized source
            // falls to the generic prompt below.
            case "":
                return "";
            default: return "打开一次 OHealth 再获取天气";
        }
    }

    /**
     * Several connection-related codes map to the same "sync from the home screen" message. Any
     * unlisted code gets the general interruption text.
     */
    public static String weatherError(String reason) {
        switch (reason == null ? "" : reason) {
            case "LIVE_SESSION_UNAVAILABLE": return "回首页点「立即同步」，连上后再发送。";
            case "NATIVE_OWNERSHIP_REQUIRED": return "回首页点「立即同步」，连上后再发送。";
            case "WEATHER_SOURCE_STALE": return "天气已过期，点「获取当前位置天气」刷新后再发送。";
            case "WEATHER_FORECAST_STALE": return "天气已过期，点「获取当前位置天气」刷新后再发送。";
            case "WEATHER_CITY_SETUP_REQUIRED": return "先在小米运动健康里给手环设置一个城市，再切回桥接。";
            case "WEATHER_CITY_CONFIRMATION_REQUIRED": return "城市有变化，点「核对手环城市」重新关联。";
            case "WEATHER_CITY_LIST_INVALID": return "在小米运动健康里检查手环的城市列表，再发送。";
            case "WEATHER_PREVIEW_CHANGED": return "城市有变化，点「核对手环城市」重新关联。";
            case "WEATHER_BAND_REJECTED": return "手环这次保留了原有天气，健康连接照常运行，稍后再发送一次。";
            case "WEATHER_DISCONNECTED": return "回首页点「立即同步」，连上后再发送。";
            case "WEATHER_BUSY": return "上一次天气任务还在进行，稍后再点。";
            case "WEATHER_CLOSED": return "回首页点「立即同步」，连上后再发送。";
            case "WEATHER_DATA_INVALID": return "点「获取当前位置天气」换一份天气再发送。";
            default: return "天气发送中断，检查连接和天气源后再点一次。";
        }
    }
}
