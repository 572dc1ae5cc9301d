/*
 * Tests NotifyCoalescer, which holds band notification commands in one slot per package and key,
 * and also tests BandDndSync. Each test offers commands stamped with a clock value in milliseconds
 * and polls the entry due at a given time. It then settles that entry with succeed or fail. The
 * future returned by offer finishes only when its command is settled, replaced or cancelled, so
 * the tests check that future alongside size and nextDueAtMs.
 */
package io.github.elsalin.mibandoplusbridge.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

import org.junit.Test;

public class NotifyCoalescerTest {
    private static XiaomiProto.Command post(String pkg, String key) {
        return XiaomiProto.Command.newBuilder().setType(7).setSubtype(0)
                .setNotification(XiaomiProto.Notification.newBuilder().setNotification2(XiaomiProto.Notification2.newBuilder()
                        .setNotification3(XiaomiProto.Notification3.newBuilder().setPackage(pkg).setKey(key).setId(1)))).build();
    }

    /**
     * Adds the same id count times. With count 2 the dismiss no longer names a single slot, so
     * slotKey gives "" for it.
     */
    private static XiaomiProto.Command dismiss(String pkg, String key, int id, int count) {
        XiaomiProto.NotificationDismiss.Builder ids = XiaomiProto.NotificationDismiss.newBuilder();
        for (int i = 0; i < count; i++) ids.addNotificationId(XiaomiProto.NotificationId.newBuilder().setPackage(pkg).setKey(key).setId(id));
        return XiaomiProto.Command.newBuilder().setType(7).setSubtype(1)
                .setNotification(XiaomiProto.Notification.newBuilder().setNotificationDismiss(ids)).build();
    }

    @Test
    public void newerPostsReplaceOlderOnesAndPostsAreSpaced() {
        NotifyCoalescer queue = new NotifyCoalescer();
        // Chat is offered at 0 and mail at 50. A second chat at 100 takes over the chat slot and
        // finishes the first future. Mail is due at 400, 350 after its offer, and comes out first
        // because the chat slot now counts from 100.
        CompletableFuture<Void> first = queue.offer(post("chat", "a"), 0);
        CompletableFuture<Void> other = queue.offer(post("mail", "b"), 50);
        XiaomiProto.Command newer = post("chat", "a");
        CompletableFuture<Void> second = queue.offer(newer, 100);
        assertTrue(first.isDone());
        assertEquals(2, queue.size());
        assertNull(queue.pollNext(399));
        assertEquals(400, queue.nextDueAtMs());

        NotifyCoalescer.Entry mail = queue.pollNext(400);
        assertEquals("mail", mail.command.getNotification().getNotification2().getNotification3().getPackage());
        mail.succeed();
        assertTrue(other.isDone());
        // After mail goes out at 400, chat waits until 750, which is 350 later, rather than 450.
        // Posts are spaced even when one is due earlier.
        assertEquals(750, queue.nextDueAtMs());
        assertNull(queue.pollNext(500));
        NotifyCoalescer.Entry chat = queue.pollNext(750);
        assertSame(newer, chat.command);
        // Polling hands the entry out but leaves its future open until fail or succeed.
        assertFalse(second.isDone());
        chat.fail(new IllegalStateException("LINK_DOWN"));
        assertTrue(second.isCompletedExceptionally());
        // An empty queue reports Long.MAX_VALUE as its next due time.
        assertEquals(Long.MAX_VALUE, queue.nextDueAtMs());
    }

    @Test
    public void dismissesCancelUnsentPostsFollowSentOnesAndSkipTheSpacing() {
        NotifyCoalescer queue = new NotifyCoalescer();
        CompletableFuture<Void> post = queue.offer(post("chat", "a"), 0);
        // A dismiss for a post not yet polled removes that post and needs no sending. Both futures
        // finish at once and nothing stays queued.
        assertTrue(queue.offer(dismiss("chat", "a", 1, 1), 100).isDone());
        assertTrue(post.isDone());
        assertEquals(0, queue.size());

        queue.offer(post("chat", "a"), 0);
        queue.pollNext(350).succeed();
        queue.offer(post("mail", "b"), 300);
        // Chat was sent at 350 here, so its dismiss has to go to the band. Its future stays open
        // until that entry succeeds.
        CompletableFuture<Void> gone = queue.offer(dismiss("chat", "a", 1, 1), 300);
        assertFalse(gone.isDone());
        // The dismiss comes out at 650, ahead of the mail post offered at the same moment. Mail is
        // still held at 650 and comes at 700, 350 after the chat post, so sending a dismiss does
        // not move the post spacing.
        NotifyCoalescer.Entry sent = queue.pollNext(650);
        assertFalse(sent.post);
        sent.succeed();
        assertTrue(gone.isDone());
        assertNull(queue.pollNext(650));
        assertTrue(queue.pollNext(700).post);

        queue.offer(post("news", "c"), 2000);
        // Repeating the post at 2900 does not push it to 3250. It is due at 3000, which is 1000
        // after the first offer at 2000.
        queue.offer(post("news", "c"), 2900);
        assertEquals(3000, queue.nextDueAtMs());
    }

    @Test
    public void callsAndUnkeyedCommandsAreNotCoalesced() {
        // These all give the empty slot key: a phone/call post, an empty key, a dismiss of a call,
        // and a dismiss listing more than one id. offer rejects such commands with
        // IllegalArgumentException.
        assertEquals("", NotifyCoalescer.slotKey(post("phone", "call")));
        assertEquals("", NotifyCoalescer.slotKey(post("chat", "")));
        assertEquals("", NotifyCoalescer.slotKey(dismiss("phone", "call", 0, 1)));
        assertEquals("", NotifyCoalescer.slotKey(dismiss("chat", "a", 1, 2)));
        assertEquals(NotifyCoalescer.slotKey(post("chat", "a")), NotifyCoalescer.slotKey(dismiss("chat", "a", 1, 1)));
        assertThrows(IllegalArgumentException.class, () -> new NotifyCoalescer().offer(post("phone", "call"), 0));
    }

    @Test
    public void failAllAndResetSessionDropWhatWasPendingOrSent() {
        NotifyCoalescer queue = new NotifyCoalescer();
        queue.offer(post("chat", "a"), 0);
        queue.pollNext(350).succeed();
        CompletableFuture<Void> waiting = queue.offer(post("mail", "b"), 400);
        // Only the unsent mail post is counted, since the chat post had already succeeded.
        assertEquals(1, queue.failAll(new IllegalStateException("LINK_DOWN")));
        assertTrue(waiting.isCompletedExceptionally());

        // After resetSession, the dismiss at 600 cancels the unsent post offered at 500 and leaves
        // nothing queued.
        queue.resetSession();
        queue.offer(post("chat", "a"), 500);
        assertTrue(queue.offer(dismiss("chat", "a", 1, 1), 600).isDone());
        assertEquals(0, queue.size());
    }

    @Test
    public void dndIsAskedOncePerLinkThenMirroredOrHeld() {
        BandDndSync dnd = new BandDndSync();
        // The first before on a new instance is ASK, and the first answer returns true. After
        // that, before gives MIRROR and the repeated answers return false. After the true and
        // false answers, before gives HOLD and the next answer returns true again.
        assertEquals(BandDndSync.Next.ASK, dnd.before());
        assertTrue(dnd.waiting());
        assertTrue(dnd.answered(true));
        assertEquals(BandDndSync.Next.MIRROR, dnd.before());
        assertFalse(dnd.answered(true));
        assertFalse(dnd.answered(false));
        assertEquals(BandDndSync.Next.HOLD, dnd.before());
        assertTrue(dnd.answered(true));

        // newLink starts over with ASK. A null answer then returns true once and false when
        // repeated.
        dnd.newLink();
        assertEquals(BandDndSync.Next.ASK, dnd.before());
        assertTrue(dnd.answered(null));
        assertFalse(dnd.answered(null));

        BandDndSync off = new BandDndSync();
        // Seeded with false, the null answer after before returns false and the next before is
        // HOLD.
        off.seed(false);
        off.before();
        assertFalse(off.answered(null));
        assertEquals(BandDndSync.Next.HOLD, off.before());
    }
}
