package kd.bos.util;

import org.apache.log4j.Logger;

/**
 * Logging for static initialisers: a failure of logging itself is swallowed.
 */
public class SafeLogUtils {

    public static void error(Class<?> clazz, String message, Throwable t) {
        try {
            // Catches Throwable, so even a missing logging class cannot fail a static initialiser.
            Logger.getLogger(clazz).error(message, t);
        } catch (Throwable e) {
            // logging must not break the caller's initialisation
        }
    }
}
