package com.miremex.engine;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class UtilitiesError {

    private UtilitiesError() {
    }

    /**
     * {@link String#format} for user-facing messages: where the pattern and the arguments don't match,
     * gives the pattern and the arguments instead of throwing.
     */
    public static String formatSafe(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
