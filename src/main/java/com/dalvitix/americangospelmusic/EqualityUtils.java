/*
 * Equality check for values that may be null: two nulls are equal, and a null never equals a
 * non-null.
 */
package com.dalvitix.americangospelmusic;

public class EqualityUtils {

    /** Null-safe equals. */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
