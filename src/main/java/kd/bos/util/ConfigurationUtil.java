package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners registered for one key, told of that key's changes.
 */
public class ConfigurationUtil {

    private static Map<String, List<ConfigurationChangeListener>> listeners = new ConcurrentHashMap<>();

    public static void addChangeListener(String key, ConfigurationChangeListener listener) {
        // CopyOnWriteArrayList lets fireChanged iterate while other threads add listeners to the
        // same key.
        listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * @param value the new value, null when the key was removed
     */
    public static void fireChanged(String key, String value) {
        List<ConfigurationChangeListener> keyListeners = listeners.get(key);
        if (keyListeners != null) {
            for (ConfigurationChangeListener listener : keyListeners) {
                // A listener that throws stops the rest of this key's listeners from hearing the
                // change.
                listener.onChange(key, value);
            }
        }
    }
}
