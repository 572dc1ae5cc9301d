/*
 * Queues ordinary notification posts and dismisses per slot (package, key and id) and lets a
 * sender poll them once due. A newer command for the same slot replaces the older one: a dismiss
 * of a post the band never received cancels it outright. Posts are spaced POST_SPACING_MS apart,
 * and delivered posts are remembered so that later dismisses are still sent. Callers offer
 * commands, poll with pollNext at nextDueAtMs, then complete each Entry with succeed or fail.
 */
package io.github.elsalin.mibandoplusbridge.notify;

import io.github.elsalin.mibandoplusbridge.protocol.BandNotificationCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

/**
 * Coalesces ordinary notification post and dismiss commands per slot.
 */
public final class NotifyCoalescer {
    public static final long COALESCE_MS = 350L;
    public static final long MAX_HOLD_MS = 1000L;
    public static final long POST_SPACING_MS = 350L;

    /**
     * Insertion order decides ties in pollNext and the order of drainAll.
     */
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    /**
     * Slots whose post was handed out; bounded to DELIVERED_LIMIT, evicting the oldest.
     */
    private final Map<String, Boolean> delivered = new LinkedHashMap<>();
    private static final int DELIVERED_LIMIT = 128;
    /**
     * Long.MIN_VALUE means no post has gone out this session, so posts are not held back.
     */
    private long lastPostSentAtMs = Long.MIN_VALUE;

    /**
     * An empty key marks a command that cannot be coalesced: not type 7, a call, a phone dismiss
     * with id 0, a dismiss of other than exactly one id, or a missing package or key.
     */
    public static String slotKey(XiaomiProto.Command cmd) {
        if (cmd == null || cmd.getType() != 7 || !cmd.hasNotification()) return "";
        XiaomiProto.Notification n = cmd.getNotification();
        if (cmd.getSubtype() == 0 && n.hasNotification2() && n.getNotification2().hasNotification3()) {
            XiaomiProto.Notification3 ordinary = n.getNotification2().getNotification3();
            if (BandNotificationCommand.isCall(ordinary)) return "";
            if (ordinary.getPackage().isEmpty() || ordinary.getKey().isEmpty()) return "";
            return ordinary.getPackage() + "\n" + ordinary.getKey() + "\n" + ordinary.getId();
        }
        if (cmd.getSubtype() == 1 && n.hasNotificationDismiss() && n.getNotificationDismiss().getNotificationIdCount() == 1) {
            XiaomiProto.NotificationId id = n.getNotificationDismiss().getNotificationId(0);
            if (BandNotificationCommand.CALL_PACKAGE.equals(id.getPackage()) && id.getId() == 0) return "";
            if (id.getPackage().isEmpty() || id.getKey().isEmpty()) return "";
            return id.getPackage() + "\n" + id.getKey() + "\n" + id.getId();
        }
        return "";
    }

    /**
     * Adds or supersedes the slot's pending entry. Waiters of a superseded entry are completed at once;
     * the returned future completes when the surviving entry is reported delivered or failed.
     */
    public synchronized CompletableFuture<Void> offer(XiaomiProto.Command command, long nowMs) {
        String key = slotKey(command);
        if (key.isEmpty()) throw new IllegalArgumentException("COALESCE_ORDINARY_ONLY");
        boolean post = command.getSubtype() == 0;
        CompletableFuture<Void> result = new CompletableFuture<>();
        Pending existing = pending.get(key);
        // A dismiss completes the waiters of a pending post as if it had succeeded.
        if (!post) {
            if (existing != null && existing.post) {
                for (CompletableFuture<Void> old : existing.waiters) old.complete(null);
                existing.waiters.clear();
                // If the slot's post was never handed out, nothing needs sending, so the slot is
                // dropped and the dismiss completes at once.
                if (!delivered.containsKey(key)) {
                    pending.remove(key);
                    result.complete(null);
                    return result;
                }
                existing.command = command;
                existing.post = false;
                // Example: first offer at 0 and a dismiss at 800 give min(1150, 1000) = 1000, so a
                // slot is held at most MAX_HOLD_MS past its first offer.
                existing.dueAtMs = Math.min(nowMs + COALESCE_MS, existing.firstAtMs + MAX_HOLD_MS);
                existing.waiters.add(result);
                return result;
            }
            // A dismiss replacing a pending dismiss keeps its due time and earlier waiters.
            if (existing != null) {
                existing.command = command;
                existing.waiters.add(result);
                return result;
            }
        } else if (existing != null) {
            for (CompletableFuture<Void> old : existing.waiters) old.complete(null);
            existing.waiters.clear();
            existing.command = command;
            existing.post = true;
            existing.dueAtMs = Math.min(nowMs + COALESCE_MS, existing.firstAtMs + MAX_HOLD_MS);
            existing.waiters.add(result);
            return result;
        }
        pending.put(key, new Pending(command, post, nowMs, nowMs + COALESCE_MS, result));
        return result;
    }

    public synchronized Entry pollNext(long nowMs) {
        long postReleaseAtMs = lastPostSentAtMs == Long.MIN_VALUE
                ? Long.MIN_VALUE : lastPostSentAtMs + POST_SPACING_MS;
        Pending chosen = null;
        String chosenKey = null;
        for (Map.Entry<String, Pending> e : pending.entrySet()) {
            Pending p = e.getValue();
            if (p.dueAtMs > nowMs) continue;
            // Only posts wait for spacing; due dismisses pass.
            if (p.post && nowMs < postReleaseAtMs) continue;
            // Among due entries the earliest due time wins; ties keep the first in insertion
            // order.
            if (chosen == null || p.dueAtMs < chosen.dueAtMs) {
                chosen = p;
                chosenKey = e.getKey();
            }
        }
        if (chosen == null) return null;
        pending.remove(chosenKey);
        // A handed-out post marks the slot delivered so a later dismiss is sent; a dismiss clears
        // the mark.
        if (chosen.post) { lastPostSentAtMs = nowMs; rememberDelivered(chosenKey); }
        else delivered.remove(chosenKey);
        // The Entry carries a copy of the waiters, and the caller must call succeed or fail on it.
        return new Entry(chosen.command, chosen.post, new ArrayList<>(chosen.waiters));
    }

    public synchronized long nextDueAtMs() {
        long postReleaseAtMs = lastPostSentAtMs == Long.MIN_VALUE
                ? Long.MIN_VALUE : lastPostSentAtMs + POST_SPACING_MS;
        long next = Long.MAX_VALUE;
        for (Pending p : pending.values()) {
            // For a post the later of its due time and the spacing release counts. Example: last
            // post at 1000 and a post due at 1200 give 1350. With nothing pending the result is
            // Long.MAX_VALUE.
            long due = p.post && postReleaseAtMs > p.dueAtMs ? postReleaseAtMs : p.dueAtMs;
            if (due < next) next = due;
        }
        return next;
    }

    /** Drains every slot immediately. */
    public synchronized List<Entry> drainAll() {
        // Due times and spacing are ignored, and neither delivered nor lastPostSentAtMs changes.
        List<Entry> out = new ArrayList<>(pending.size());
        for (Pending p : pending.values()) out.add(new Entry(
                p.command, p.post, new ArrayList<>(p.waiters)));
        pending.clear();
        return out;
    }

    /**
     * Returns the number of slots whose waiters were failed.
     */
    public synchronized int failAll(Throwable cause) {
        int count = pending.size();
        for (Pending p : pending.values()) {
            for (CompletableFuture<Void> waiter : p.waiters) waiter.completeExceptionally(cause);
        }
        pending.clear();
        return count;
    }

    /** Forgets delivered POST slots and the POST-spacing state; pending slots are kept. */
    public synchronized void resetSession() { delivered.clear(); lastPostSentAtMs = Long.MIN_VALUE; }

    public synchronized int size() { return pending.size(); }

    /**
     * Removing before putting moves a key to the newest end, so trimming evicts the
     * longest-delivered slot first.
     */
    private void rememberDelivered(String key) {
        delivered.remove(key);
        delivered.put(key, Boolean.TRUE);
        while (delivered.size() > DELIVERED_LIMIT) {
            Iterator<String> oldest = delivered.keySet().iterator();
            if (!oldest.hasNext()) break;
            oldest.next();
            oldest.remove();
        }
    }

    public static final class Entry {
        public final XiaomiProto.Command command;
        public final boolean post;
        private final List<CompletableFuture<Void>> waiters;
        Entry(XiaomiProto.Command command, boolean post, List<CompletableFuture<Void>> waiters) {
            this.command = command; this.post = post; this.waiters = waiters;
        }
        public void succeed() { for (CompletableFuture<Void> waiter : waiters) waiter.complete(null); }
        public void fail(Throwable cause) {
            for (CompletableFuture<Void> waiter : waiters) waiter.completeExceptionally(cause);
        }
    }

    /**
     * firstAtMs stays fixed when a slot is replaced and caps the hold; dueAtMs can move.
     */
    private static final class Pending {
        XiaomiProto.Command command;
        boolean post;
        final long firstAtMs;
        long dueAtMs;
        final List<CompletableFuture<Void>> waiters = new ArrayList<>();
        Pending(XiaomiProto.Command command, boolean post, long firstAtMs, long dueAtMs,
                CompletableFuture<Void> firstWaiter) {
            this.command = command; this.post = post; this.firstAtMs = firstAtMs; this.dueAtMs = dueAtMs;
            waiters.add(firstWaiter);
        }
    }
}
