/*
 * Static get and put forward to one RuntimeGlobalPropertiesImpl, created when this class
 * initializes, so every caller shares the same instance.
 */
package kd.bos.config.client;

import kd.bos.config.client.impl.RuntimeGlobalPropertiesImpl;

public abstract class RuntimeGlobalProperties {
    public static String get(String key) {
        return instance._get(key);
    }

    public static void put(String key, String value) {
        instance._put(key, value);
    }

    public abstract String _get(String key);
    public abstract void _put(String key, String value);

    private static RuntimeGlobalProperties instance = new RuntimeGlobalPropertiesImpl();
}
