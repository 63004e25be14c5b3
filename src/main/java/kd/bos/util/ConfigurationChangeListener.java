package kd.bos.util;

/**
 * One abstract method, so a lambda or a method reference such as map::put serves as a listener.
 */
public interface ConfigurationChangeListener {

    /**
     * @param key   the changed key
     * @param value its new value, null when the key was removed
     */
    void onChange(Object key, Object value);
}
