// Stand-in for the XML editor's API, which is not part of this project.
package com.obdelio.util;

/**
 * Throwable helpers.
 */
public final class ThrowableUtil {
    private ThrowableUtil() {
    }

    /**
     * The message of the innermost cause, which says what went wrong most precisely, or its class
     * name when it has none. Wrappers such as Batik's TranscoderException have no message of
     * their own and would otherwise read "null".
     */
    public static String reason(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return (message == null || message.trim().isEmpty()) ?
            root.getClass().getName() : message.trim();
    }
}
