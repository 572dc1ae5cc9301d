/*
 * Converts one weather condition numbering into another. Several input codes often collapse into
 * one output code. For example, inputs 2 through 5 all give 3, and 38 to 40 and 50 to 53 all give
 * 18. An input not listed, such as 21 or anything above 69, gives -1, so callers need to treat -1
 * as having no match.
 */
package io.github.elsalin.mibandoplusbridge.protocol;

public final class WeatherConditionMap {
    private WeatherConditionMap() {
    }

    /**
     * The input is a plain int with no range check. Each case group returns at once, so no case
     * falls through into another group's result.
     */
    public static int fromOHealth(int conditionCode) {
        switch (conditionCode) {
            case 1:
            case 6:
            case 7:
                return 7;
            case 2:
            case 3:
            case 4:
            case 5:
                return 3;
            case 8:
                return 8;
            case 9:
            case 10:
            case 11:
                return 9;
            case 12:
            case 13:
                return 10;
            case 14:
            case 15:
            case 16:
                return 12;
            case 17:
                return 19;
            case 18:
            case 19:
            case 20:
                return 5;
            case 22:
            case 23:
            case 24:
            case 25:
                return 4;
            case 26:
                return 33;
            case 27:
            case 28:
                return 13;
            case 29:
                return 14;
            case 30:
                return 26;
            case 31:
                return 15;
            case 32:
                return 27;
            case 33:
                return 16;
            case 34:
                return 28;
            case 35:
            case 36:
                return 17;
            case 37:
                return 6;
            case 38:
            case 39:
            case 40:
            case 50:
            case 51:
            case 52:
            case 53:
                return 18;
            case 41:
            case 42:
            case 43:
            case 44:
                return 32;
            case 45:
            case 46:
            case 47:
                return 29;
            case 48:
                return 20;
            case 49:
                return 31;
            case 54:
            case 55:
            case 68:
                return 0;
            case 56:
            case 57:
            case 58:
            case 69:
                return 1;
            case 59:
                return 2;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                return 30;
            default:
                // -1 is the only value returned for an unknown code. No listed input maps to it,
                // so it cannot be confused with a real result.
                return -1;
        }
    }
}
