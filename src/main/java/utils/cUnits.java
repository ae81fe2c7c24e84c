/*
 * Converts a length in metric units, mils, inches, feet or yards to nanometres, from a number plus
 * an eUnits value or from text such as "3.5 mm". Text is split by a regex, its unit checked
 * against eUnits through enumMan, and the number scaled by the Double overload.
 */
package utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class cUnits {
    /**
     * Nanometres in one mil (a thousandth of an inch); the inch, foot and yard cases build on it,
     * e.g. one inch is 25400 * 1000 = 25,400,000 nm.
     */
    static final Long conNMperMIL = new Long(25400);

    public static class UnitsException extends Exception {
        public UnitsException() {
        }

        public UnitsException(String message) {
            super("UnitsException: " + message);
        }

        public UnitsException(String message, Throwable cause) {
            super("UnitsException: " + message, cause);
        }

        public UnitsException(Throwable cause) {
            super(cause);
        }
    }

    public enum eUnits {
        nm, um, mm, cm, mil, in, ft, yd
    }

    /**
     * Whole-number factors keep the result exact within long range; e.g. 2 cm gives 2 * 10,000,000
     * = 20,000,000.
     */
    public static Long convertToNm(Long value, eUnits unit) {
        switch (unit) {
            case nm:
                return value;
            case um:
                return value * 1000;
            case mm:
                return value * 1000 * 1000;
            case cm:
                return value * 1000 * 1000 * 10;
            case mil:
                return value * conNMperMIL;
            case in:
                return value * conNMperMIL * 1000;
            case ft:
                return value * conNMperMIL * 1000 * 12;
            case yd:
                return value * conNMperMIL * 1000 * 12 * 3;
            default:
                return new Long(0);
        }
    }

    public static Double convertToNm(Double value, eUnits unit) {
        switch (unit) {
            case nm:
                return value;
            case um:
                return value * 1000;
            case mm:
                return value * 1000 * 1000;
            case cm:
                return value * 1000 * 1000 * 10;
            case mil:
                return value * conNMperMIL;
            case in:
                return value * conNMperMIL * 1000;
            case ft:
                return value * conNMperMIL * 1000 * 12;
            case yd:
                return value * conNMperMIL * 1000 * 12 * 3;
            default:
                return new Double(0);
        }
    }

    public static Long convertToNm(String value) throws UnitsException {
        // longValue truncates toward zero, so "1.9" (no unit, read as nm) gives 1.
        return convertToNmDouble(value).longValue();
    }

    public static Double convertToNmDouble(String value) throws UnitsException {
        // Group 1 takes digits, dots, signs and exponent letters, group 2 an optional run of
        // letters; the whole trimmed text must match.
        Pattern patLenght = Pattern.compile("([0-9.Ee+-]+)\\s*([A-Za-z]*)");
        Matcher matcher;

        matcher = patLenght.matcher(value.trim());
        if (matcher.matches()) {
            // Lower-casing lets "MM" match the constant mm; a unit not named exactly as a
            // constant, such as "inch", ends in the exception below.
            String sUnit = matcher.group(2).toLowerCase();
            if (sUnit.isEmpty()) sUnit = "nm";
            enumMan<cUnits.eUnits> emElements = new enumMan(cUnits.eUnits.nm);
            if (emElements.isDefined(sUnit)) {
                cUnits.eUnits unit = cUnits.eUnits.valueOf(sUnit);
                try {
                    return convertToNm(Double.parseDouble(matcher.group(1)), unit);
                } catch (NumberFormatException ex) {
                    // not a number, such as "-" or "1.2.3": reported as UnitsException below
                }
            }
        }
        throw new UnitsException(String.format("Cannot parse %1$s\n", value));

    }
}
