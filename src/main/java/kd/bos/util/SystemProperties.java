package kd.bos.util;

/**
 * Reads a setting from the system properties, then from the environment.
 */
public class SystemProperties {

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        // A system property, even an empty one, hides the environment variable.
        if (value == null) {
            value = System.getenv(key);
        }
        return value;
    }

    public static String getWithEnv(String key, String defaultValue) {
        String value = getWithEnv(key);
        // The default replaces only null, not an empty value.
        return value == null ? defaultValue : value;
    }
}
