/*
 * Base for a readable key/value source that also notifies change listeners. Subclasses supply keys
 * and the two-argument getProperty. toMap copies every key into a new HashMap, using null as the
 * default. fireConfigurationChanged calls each listener's onChange in registration order.
 */
package kd.bos.config.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ConfigurationChangeListener;

public abstract class Configuration {
    public abstract Iterator<String> keys();

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public abstract String getProperty(String key, String defaultValue);

    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        Iterator<String> iter = keys();
        while (iter.hasNext()) {
            String key = iter.next();
            map.put(key, getProperty(key));
        }
        return map;
    }

    /**
     * The list is copy-on-write, so firing iterates a snapshot, and listeners added or cleared
     * during a callback do not disturb the loop in progress.
     */
    private List<ConfigurationChangeListener> listeners
            = new CopyOnWriteArrayList<>();

    public void addConfigurationChangeListener(ConfigurationChangeListener l) {
        listeners.add(l);
    }

    public void clearListeners(){
        listeners.clear();
    }

    public void fireConfigurationChanged( Object key , Object value ) {
        for (ConfigurationChangeListener l : listeners) {
            l.onChange(key,value);
        }
    }

}
