package com.dm.alanwalkermp3fulloffline;

/**
 * Helpers for plain objects.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * a.equals(b), where two nulls are equal and null equals nothing else.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
