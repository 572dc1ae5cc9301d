package io.github.elsalin.mibandoplusbridge.protocol;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

/**
 * The band's voice-assistant (AIVS) commands: wake, stop and status events from the band, and the
 * template reply and end-session commands sent back. Microphone frames come on their own link
 * channel, VOICE_CHANNEL, each a 16-bit little-endian index followed by one Opus frame.
 */
public final class BandAivsCommand {
    public static final int COMMAND_TYPE = 23;
    public static final int SUBTYPE_WAKE = 1;
    public static final int SUBTYPE_STOP = 2;
    public static final int SUBTYPE_STATUS = 3;
    public static final int SUBTYPE_TEMPLATE_REPLY = 10;
    public static final int SUBTYPE_END_SESSION = 11;
    public static final int VOICE_CHANNEL = 3;

    public enum Kind { WAKE, STOP, STATUS, UNKNOWN }

    public record Event(Kind kind, int subtype, String dialogId) {}

    private BandAivsCommand() {}

    /** Returns null for anything that is not an AIVS command. */
    public static Event parse(XiaomiProto.Command command) {
        if (command == null || command.getType() != COMMAND_TYPE) return null;
        int subtype = command.getSubtype();
        Kind kind = switch (subtype) {
            case SUBTYPE_WAKE -> Kind.WAKE;
            case SUBTYPE_STOP -> Kind.STOP;
            case SUBTYPE_STATUS -> Kind.STATUS;
            default -> Kind.UNKNOWN;
        };
        return new Event(kind, subtype, command.getAivs().getDialogId());
    }

    public static String describe(XiaomiProto.Command command) {
        return "VOICE_BRIDGE band type=" + command.getType() + " subtype=" + command.getSubtype()
                + " dialog=" + command.getAivs().getDialogId();
    }

    public static XiaomiProto.Command templateReply(String dialogId, String title, String text) {
        return XiaomiProto.Command.newBuilder().setType(COMMAND_TYPE).setSubtype(SUBTYPE_TEMPLATE_REPLY)
                .setAivs(XiaomiProto.Aivs.newBuilder().setDialogId(dialogId).setTitle(title).setText(text))
                .build();
    }

    public static XiaomiProto.Command endSession(String dialogId) {
        return XiaomiProto.Command.newBuilder().setType(COMMAND_TYPE).setSubtype(SUBTYPE_END_SESSION)
                .setAivs(XiaomiProto.Aivs.newBuilder().setDialogId(dialogId)).build();
    }
}
