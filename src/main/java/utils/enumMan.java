/*
 * Looks up constants of an enum type by exact, case-sensitive name, reaching the type's full
 * constant list through the one constant given to the constructor.
 */
package utils;

import java.util.InputMismatchException;
import java.util.LinkedList;
import java.util.List;

public class enumMan<T extends Enum<T>> {
    T _enum;

    public enumMan(T pEnum) {
        this._enum = pEnum;
    }

    public Boolean isDefined(String pVal) {
        for (Enum e : _enum.getClass().getEnumConstants()) {
            if (e.name().equals(pVal)) {
                return true;
            }
        }
        return false;
    }

    public int getOrdinal(String pVal) {
        for (Enum e : _enum.getClass().getEnumConstants()) {
            if (e.name().equals(pVal)) {
                return e.ordinal();
            }
        }
        throw new InputMismatchException(String.format("Unknown value: %1$s ", pVal));
    }

    public List<T> getListFromString(String pInput) {
        // Splits on each single space or comma, so "a, b" yields an empty token and getOrdinal
        // throws InputMismatchException.
        String[] parts = pInput.split("[ ,]");
        List<T> result = new LinkedList<T>();
        for (String token : parts) {
            // An ordinal equals the constant's index in getEnumConstants, so this picks the named
            // constant.
            result.add((T) _enum.getClass().getEnumConstants()[getOrdinal(token)]);
        }
        return result;
    }
}
