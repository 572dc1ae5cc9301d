/*
 * Keeps process-wide state for hooks: the attached Xposed framework, a stack of undo actions, and
 * a string-keyed map of carried values. Each resource helper (main handler, handler thread,
 * single-thread executor, content observer, broadcast receiver) records how to undo itself through
 * track. close marks the runtime closed and runs those actions newest first. After that, track
 * runs any new action at once, main hands out a handler that drops messages, and pending receiver
 * registrations are skipped. Logging writes to the Android log and, once attached, to the
 * framework log, and ignores failures of either.
 */
package io.github.elsalin.mibandoplusbridge.hook.xposed;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HookRuntime {
    public static final String TAG = "OplusBandBridge";

    private static volatile XposedInterface framework;
    /**
     * push adds at the head and toArray reads from the head, so close runs cleanups in reverse
     * order of registration.
     */
    private static final Deque<Runnable> cleanups = new ArrayDeque<>();
    /**
     * Guarded by the class lock; null values are never stored, and close does not clear it.
     */
    private static final Map<String, Object> carried = new HashMap<>();
    private static Handler main;
    private static Handler retired;
    /**
     * Read and written only under the class lock; nothing shown sets it back to false.
     */
    private static boolean closed;

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Throwable;
    }
    private HookRuntime() {}
    public static void attach(XposedInterface value) { framework = value; }

    static XposedInterface framework() {
        // Reading the volatile field once means the null check and the return see the same value.
        XposedInterface value = framework;
        if (value == null) {
            throw new IllegalStateException("XPOSED_FRAMEWORK_NOT_ATTACHED");
        }
        return value;
    }

    public static void log(String message) {
        write(Log.INFO, message, null);
    }

    public static void log(String message, Throwable error) {
        write(Log.WARN, message, error);
    }

    /**
     * Any Throwable, Errors included, is logged at WARN with target as the message and is not
     * rethrown.
     */
    public static void tryHook(String target, ThrowingRunnable hook) {
        try {
            hook.run();
        } catch (Throwable throwable) {
            log(target, throwable);
        }
    }

    private static void write(int priority, String message, Throwable error) {
        try {
            Log.println(priority, TAG, error == null ? message : message + "\n" + Log.getStackTraceString(error));
        } catch (RuntimeException ignored) {
            // Failures of the Android log are ignored.
        }

        XposedInterface value = framework;
        if (value != null) {
            try {
                if (error == null) {
                    value.log(priority, TAG, message);
                } else {
                    value.log(priority, TAG, message, error);
                }
            } catch (RuntimeException ignored) {
                // Failures of the framework log are ignored.
            }
        }
    }

    /**
     * Synchronized so only one main handler is created and tracked before close.
     */
    public static synchronized Handler main() {
        if (closed) {
            if (retired == null) {
                // Once closed, hand out a handler that drops every message.
                retired = new Handler(Looper.getMainLooper()) {
                    // Returning false reports the message as not queued.
                    @Override public boolean sendMessageAtTime(Message message, long uptimeMillis) { return false; }
                };
            }
            return retired;
        }
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
            // The lambda captures this local rather than the field, because close sets the field
            // to null before the cleanup runs.
            Handler handler = main;
            track(() -> handler.removeCallbacksAndMessages(null));
        }
        return main;
    }

    public static HandlerThread thread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        track(thread::quit);
        return thread;
    }

    public static ThreadPoolExecutor worker(String name, int queueCapacity) {
        // With queueCapacity 4, one task runs and four wait, so a sixth submission is rejected;
        // zero or less gives an unbounded queue.
        BlockingQueue<Runnable> queue = queueCapacity > 0
                ? new ArrayBlockingQueue<>(queueCapacity) : new LinkedBlockingQueue<>();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, queue, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        }, (r, e) -> {
            // Once close has shut the executor down, rejected tasks are dropped quietly instead of
            // throwing.
            if (!e.isShutdown()) {
                throw new RejectedExecutionException("Task " + r + " rejected from " + name);
            }
        });
        track(executor::shutdown);
        return executor;
    }

    public static void observe(ContentResolver resolver, Uri uri, boolean byDescendants, ContentObserver observer) {
        resolver.registerContentObserver(uri, byDescendants, observer);
        track(() -> resolver.unregisterContentObserver(observer));
    }

    public static void receive(Context context, BroadcastReceiver receiver, IntentFilter filter,
                               String permission, Handler scheduler, int flags) {
        // Registration happens on the main looper, and closed is checked again when the task runs,
        // so a call made just before close registers nothing.
        main().post(() -> {
            synchronized (HookRuntime.class) {
                if (closed) {
                    return;
                }
            }
            try {
                context.registerReceiver(receiver, filter, permission, scheduler, flags);
                // If close ran after the check above, track unregisters the receiver at once.
                track(() -> context.unregisterReceiver(receiver));
            } catch (RuntimeException error) {
                log("RECEIVER_REGISTER_FAILED " + receiver.getClass().getName(), error);
            }
        });
    }

    /**
     * After close, cleanups are not stored but run straight away, with failures logged.
     */
    public static void track(Runnable cleanup) {
        synchronized (HookRuntime.class) {
            if (!closed) {
                cleanups.push(cleanup);
                return;
            }
        }
        try {
            cleanup.run();
        } catch (Throwable error) {
            log("HOT_RELOAD_LATE_CLEANUP_FAILED", error);
        }
    }

    public static synchronized void carry(String key, Object value) {
        // A null value removes the key, matching the rule that carried holds no nulls.
        if (value == null) {
            carried.remove(key);
        } else {
            carried.put(key, value);
        }
    }

    public static synchronized Object carried(String key) {
        return carried.get(key);
    }

    public static synchronized Map<String, Object> carriedState() {
        // Returns a shallow copy, so callers never hold the live map.
        return new HashMap<>(carried);
    }

    /**
     * Merges into the current map rather than replacing it: entries with non-String keys or null
     * values are skipped, and existing keys are overwritten.
     */
    public static synchronized void restoreCarried(Map<?, ?> state) {
        if (state == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : state.entrySet()) {
            Object key = entry.getKey();
            if (key instanceof String && entry.getValue() != null) {
                carried.put((String) key, entry.getValue());
            }
        }
    }

    public static void close() {
        Runnable[] drained;
        synchronized (HookRuntime.class) {
            closed = true;
            // Drained under the lock but run outside it, so a cleanup can call synchronized
            // methods here without blocking on the lock.
            drained = cleanups.toArray(new Runnable[0]);
            cleanups.clear();
            // Clearing main makes later calls to main() return the dropping handler.
            main = null;
        }
        for (Runnable cleanup : drained) {
            try {
                cleanup.run();
            } catch (Throwable error) {
                log("HOT_RELOAD_CLEANUP_FAILED", error);
            }
        }
    }
}
