/*
 * Drives BandVoiceBridge with a clock the tests advance by hand, and fakes its collaborators to
 * record what it does. The fake launcher can succeed only through the voice-command path. The
 * handler records the reason for each stop, and the sender records the subtype of every command
 * sent back to the band. Together these let each test check the results the bridge returns, its
 * state after time passes, and the replies it sends.
 */
package io.github.elsalin.mibandoplusbridge.assistant;

import static org.junit.Assert.assertEquals;

import io.github.elsalin.mibandoplusbridge.assistant.VoiceAssistantHandler.Result;
import io.github.elsalin.mibandoplusbridge.protocol.BandAivsCommand;

import java.util.ArrayList;
import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

import org.junit.Test;

public class BandVoiceBridgeTest {
    /**
     * The bridge reads this field through the clock lambda, so changing it moves time for the
     * bridge without any sleeping.
     */
    private long now = 10_000L;
    private final List<String> stops = new ArrayList<>();
    private final List<Integer> sent = new ArrayList<>();

    /**
     * The tests advance the clock against the last two values passed here, by 1200 ms and 8000 ms.
     */
    private BandVoiceBridge bridge(boolean launches) {
        BandVoiceBridge.PhoneLauncher launcher = new BandVoiceBridge.PhoneLauncher() {
            public boolean tryBreeno() { return false; }
            public boolean tryVoiceCommand() { return launches; }
            public boolean tryAssist() { return false; }
            public boolean tryRootKeyEvent() { return false; }
        };
        // The handler passes wake events to the phone handler, so whether a launch succeeds
        // depends only on the launches flag.
        VoiceAssistantHandler phone = new BandVoiceBridge.PhoneAssistantHandler(launcher, null);
        VoiceAssistantHandler handler = new VoiceAssistantHandler() {
            public Result onWake(WakeEvent wake) { return phone.onWake(wake); }
            public void onVoiceFrame(int index, byte[] frame) { }
            public void onStop(String dialogId, String reason) { stops.add(reason); }
            public void onDisconnect() { stops.add("handler-disconnect"); }
        };
        return new BandVoiceBridge(() -> true, handler, command -> sent.add(command.getSubtype()), null,
                () -> now, 1500L, 8000L);
    }

    /**
     * Every wake built here carries the same dialog id, so repeated wakes look like the same
     * dialog to the bridge.
     */
    private static XiaomiProto.Command wake() {
        return XiaomiProto.Command.newBuilder().setType(BandAivsCommand.COMMAND_TYPE)
                .setSubtype(BandAivsCommand.SUBTYPE_WAKE).setAivs(XiaomiProto.Aivs.newBuilder().setDialogId("d1")).build();
    }

    @Test
    public void wakeLaunchesRepliesAndDebounces() {
        BandVoiceBridge bridge = bridge(true);
        assertEquals(Result.LAUNCHED, bridge.onBandCommand(wake()));
        // A successful launch replies to the band twice, first with a template reply and then with
        // an end-of-session command, in that order.
        assertEquals(List.of(BandAivsCommand.SUBTYPE_TEMPLATE_REPLY, BandAivsCommand.SUBTYPE_END_SESSION), sent);
        now += 1200;
        assertEquals(Result.DEBOUNCED, bridge.onBandCommand(wake()));
        // A command of another type is reported as unavailable, even while the previous wake is
        // still being debounced.
        assertEquals(Result.UNAVAILABLE, bridge.onBandCommand(XiaomiProto.Command.newBuilder().setType(8).build()));
    }

    @Test
    public void sessionsTimeOutAndEndOnDisconnect() {
        BandVoiceBridge bridge = bridge(true);
        bridge.onBandCommand(wake());
        now += 8000;
        // No call is made between moving the clock and reading the state, so the state reflects
        // the time at which it is read, and the timeout stop is recorded then.
        assertEquals(BandVoiceBridge.State.IDLE, bridge.state());
        assertEquals(List.of("timeout"), stops);
        bridge.onVoiceFrame(0, new byte[] {1});
        bridge.onDisconnect();
        // A voice frame after the session has ended adds no stop, and a disconnect is reported
        // first as a "disconnect" stop and then through onDisconnect.
        assertEquals(List.of("timeout", "disconnect", "handler-disconnect"), stops);
    }

    @Test
    public void aFailedLaunchReturnsToIdle() {
        BandVoiceBridge bridge = bridge(false);
        assertEquals(Result.UNAVAILABLE, bridge.onBandCommand(wake()));
        assertEquals(BandVoiceBridge.State.IDLE, bridge.state());
        // When the launch fails, the result is unavailable, the state is back to idle and nothing
        // is sent to the band.
        assertEquals(List.of(), sent);
    }
}
