package io.github.elsalin.mibandoplusbridge.assistant;

/** Receives the band's voice-assistant session events on the phone side. */
public interface VoiceAssistantHandler {
    enum Result { LAUNCHED, UNAVAILABLE, DISABLED, DEBOUNCED }

    record WakeEvent(int subtype, String dialogId, long nowMs, boolean fromVoiceFrame) {}

    Result onWake(WakeEvent wake);

    void onVoiceFrame(int index, byte[] opusFrame);

    void onStop(String dialogId, String reason);

    void onDisconnect();
}
