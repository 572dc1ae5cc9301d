/*
 * Runs HookRuntime's static parts in one test, in an order that matters because they share state.
 * attach() comes first so that later failures have somewhere to be logged. Then come carried
 * state, a bounded worker and a broadcast receiver, and close() comes last. That final step checks
 * that close() undoes everything registered so far, and what happens to posts and cleanups made
 * after it.
 */
package io.github.elsalin.mibandoplusbridge.hook.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import io.github.libxposed.api.XposedInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HookRuntimeTest {
    @Test
    public void hooksLogCarryStateAndCloseUndoesEverythingNewestFirst() throws Exception {
        List<String> logged = new ArrayList<>();
        // The fake logs priority and message, so the values 4 and 5 below are Android's INFO and
        // WARN levels.
        HookRuntime.attach(new XposedInterface() {
            public void log(int priority, String tag, String message) { logged.add(priority + " " + message); }
            public void log(int priority, String tag, String message, Throwable error) {
                logged.add(priority + " " + message + " " + error.getMessage());
            }
        });
        HookRuntime.log("HOOKED");
        // A failing hook does not throw out of tryHook; it is logged at WARN with the hook's name
        // and the exception message.
        HookRuntime.tryHook("Target#method", () -> { throw new NoSuchMethodException("gone"); });
        assertEquals(List.of("4 HOOKED", "5 Target#method gone"), logged);

        HookRuntime.carry("steps", 10);
        Map<Object, Object> saved = new HashMap<>();
        saved.put("day", "monday");
        saved.put(7, "number key");
        saved.put("empty", null);
        HookRuntime.restoreCarried(saved);
        HookRuntime.carry("steps", null);
        // After the restore and the null carry, neither steps, the integer key nor the null value
        // is left; only the string key with a non-null value remains.
        assertEquals(Map.of("day", "monday"), HookRuntime.carriedState());

        CountDownLatch hold = new CountDownLatch(1);
        ThreadPoolExecutor worker = HookRuntime.worker("hook-worker", 1);
        worker.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        while (worker.getActiveCount() == 0) Thread.sleep(5);
        worker.execute(() -> { });
        // With one task running and one waiting, this worker is full, so a third task is rejected
        // at once.
        assertThrows(RejectedExecutionException.class, () -> worker.execute(() -> { }));
        // Releases the blocked task so the worker's thread can end when close() shuts the worker
        // down.
        hold.countDown();

        Application app = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { received.add(intent.getAction()); }
        };
        HookRuntime.receive(app, receiver, new IntentFilter("STEP"), null, null, Context.RECEIVER_NOT_EXPORTED);
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent("STEP"));
        // The main looper is idled after both registering and sending, so delivery has happened
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STEP"), received);

        List<String> order = new ArrayList<>();
        HookRuntime.track(() -> order.add("first"));
        HookRuntime.track(() -> { throw new IllegalStateException("broken"); });
        HookRuntime.track(() -> order.add("last"));
        HookRuntime.close();
        // close() runs cleanups newest first. A cleanup that throws is logged and does not stop
        // the ones after it, so "first" still runs.
        assertEquals(List.of("last", "first"), order);
        assertTrue(logged.contains("5 HOT_RELOAD_CLEANUP_FAILED broken"));
        assertTrue(worker.isShutdown());
        app.sendBroadcast(new Intent("STEP"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver was unregistered by close(), so the second broadcast is not counted.
        assertEquals(1, received.size());

        // After close(), posting to the main handler is refused and returns false.
        assertFalse(HookRuntime.main().post(() -> order.add("late")));
        HookRuntime.track(() -> order.add("late cleanup"));
        // A cleanup tracked after close() runs immediately, becoming the third entry in the order
        // list.
        assertEquals("late cleanup", order.get(2));
    }
}
