/*
 * Keeps this app's processes from staying frozen on a rooted device. It runs one su shell that
 * loops while the app's pid is alive, writes 0 to every cgroup.freeze file under the app's uid
 * directory that reads 1, and prints a thaw line for each one. A daemon thread reads that output
 * and logs each thaw. A failed launch clears the flags so that a later start tries again.
 */
package io.github.elsalin.mibandoplusbridge.service;

import android.content.Context;

import io.github.elsalin.mibandoplusbridge.data.SessionLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * root 保活：系统可能冻结 App 进程的 cgroup。这里用 su 启动一个长命 shell，每 15 秒扫描
 * 当前 uid 下所有已冻结进程组并解冻；App 进程退出后脚本随之结束，启动失败时下次 start 重试。
 * 每次解冻记日志。
 */
final class RootFreezeGuard {
    static final long POLL_SECONDS = 15L;
    private static final Object LOCK = new Object();
    private static Process process;
    private static boolean started;

    private RootFreezeGuard() {}

    /** 单条长命 shell（su 只提权一次，不是每轮一个）：每轮扫描当前 uid 下所有已冻结进程组并解冻。 */
    static String guardScript(int appPid, int uid) {
        return "APP_PID=" + appPid + "; APP_UID=" + uid
                + "; while kill -0 $APP_PID 2>/dev/null; do"
                + " for f in /sys/fs/cgroup/apps/uid_$APP_UID/pid_*/cgroup.freeze;"
                + " do [ -f \"$f\" ] || continue; v=; IFS= read -r v 2>/dev/null < \"$f\";"
                + " if [ \"$v\" = 1 ]; then p=${f%/cgroup.freeze};"
                + " echo 0 2>/dev/null > \"$f\" && echo thaw \"${p##*/}\"; fi;"
                + " done; sleep 15; done";
    }

    /** 幂等：同一进程内只启动一次；已在运行则直接返回。 */
    static void start(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        int uid = app.getApplicationInfo().uid;
        int appPid = android.os.Process.myPid();
        synchronized (LOCK) {
            // Returns early while an earlier start is still launching its shell (process not yet
            // stored) or its shell has not exited. If it has exited, started is set again, the old
            // process is cleared and a new shell is launched.
            if (started && (process == null || isAlive(process))) return;
            started = true;
            process = null;
        }
        try {
            Process p = new ProcessBuilder("su", "-c", guardScript(appPid, uid)).redirectErrorStream(true).start();
            synchronized (LOCK) {
                process = p;
            }
            SessionLog.line(app, "FREEZE_GUARD started uid=" + uid + " pid=" + appPid);
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        if (line.startsWith("thaw ")) {
                            SessionLog.line(app, "FREEZE_GUARD " + line.trim());
                        }
                    }
                } catch (Exception ignored) {
                }
            }, "band-freeze-guard");
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            // Clearing both flags keeps the next start call from returning early, so it tries the
            // launch again.
            synchronized (LOCK) {
                started = false;
                process = null;
            }
            SessionLog.line(app, "FREEZE_GUARD unavailable "
                    + e.getClass().getSimpleName());
        }
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is still running, so
     * catching that exception means alive.
     */
    private static boolean isAlive(Process p) {
        try {
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }
}
