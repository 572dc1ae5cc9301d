/*
 * Builds the type-2, subtype-80 request asking the band to export its device log, and reads the
 * subtype-81 reply. resultStatus returns the reported status number, or -1 when the command is not
 * such a reply. isProtocolRejection flags a nonzero top-level status on either subtype, and
 * statusCode maps a result status to a fixed code name.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

import nodomain.freeyourgadget.gadgetbridge.proto.xiaomi.XiaomiProto;

/** Builds the device-log export request and reads its result. */
public final class BandLogCommand {
    public static final int REQUEST_SUBTYPE = 80;
    public static final int RESULT_SUBTYPE = 81;

    private BandLogCommand() {
    }

    public static XiaomiProto.Command exportDeviceLog() {
        return XiaomiProto.Command.newBuilder()
                .setType(2)
                .setSubtype(REQUEST_SUBTYPE)
                .setSystem(XiaomiProto.System.newBuilder()
                        .setReportData(XiaomiProto.ReportData.newBuilder()
                                .setType(XiaomiProto.ReportData.Type.DEVICE_LOG)))
                .build();
    }

    /**
     * Returns -1 for null, another type or subtype, a missing system or result block, or a result
     * type other than DEVICE_LOG or DUMP_LOG; otherwise it returns the status enum's number.
     */
    public static int resultStatus(XiaomiProto.Command command) {
        if (command == null || command.getType() != 2 || !command.hasSubtype()
                || command.getSubtype() != RESULT_SUBTYPE || !command.hasSystem()
                || !command.getSystem().hasReportDataResult()) return -1;
        XiaomiProto.ReportData.Result result = command.getSystem().getReportDataResult();
        XiaomiProto.ReportData.Type type = result.getType();
        return type == XiaomiProto.ReportData.Type.DEVICE_LOG
                || type == XiaomiProto.ReportData.Type.DUMP_LOG ? result.getStatus().getNumber() : -1;
    }

    /**
     * This checks the command's own status, not the report result's status.
     */
    public static boolean isProtocolRejection(XiaomiProto.Command command) {
        return command != null && command.getType() == 2 && command.hasSubtype()
                && (command.getSubtype() == REQUEST_SUBTYPE || command.getSubtype() == RESULT_SUBTYPE)
                && command.hasStatus() && command.getStatus() != 0;
    }

    /**
     * Any number not listed, including -1 from resultStatus, becomes DEVICE_LOG_RESULT_INVALID.
     */
    public static String statusCode(int status) {
        switch (status) {
            case 1: return "DEVICE_LOG_NO_DATA";
            case 2: return "DEVICE_LOG_DIRECT_UPLOAD_UNSUPPORTED";
            case 3: return "DEVICE_LOG_DEVICE_BUSY";
            case 10: return "DEVICE_LOG_DEVICE_REJECTED";
            default: return "DEVICE_LOG_RESULT_INVALID";
        }
    }
}
