/*
 * Argument checks: requirePositive returns a positive value unchanged and throws
 * IllegalArgumentException for zero or less, and EMPTY is one shared instance of an empty marker
 * type.
 */
package util;

import functions.ThrowingBiMarker;

/**
 * Utility class for argument checks.
 * 实用程序类，用于参数判断
 */
public final class Preconditions {

    public static int requirePositive(int value, String paramName) {
        if (value <= 0) {
            throw new IllegalArgumentException(paramName + " > 0 required but it was " + value);
        }
        return value;
    }

    static final ThrowingBiMarker<Object, Object> EMPTY = new EmptyAction();

    static final class EmptyAction implements ThrowingBiMarker<Object, Object> {
    }
}
