/*
 * Merges an ordered array of Configuration sources into one view, where a lower index has higher
 * priority. Each key maps to an ArrayValue holding, per source, a direct value and a value
 * expanded from that source's keys ending in ".properties", whose values are parsed as properties
 * text. The constructor builds the map, pushes the merged values through the SystemPropertySetter,
 * then attaches one MyListener per source. Each listener edits its source's slots, recomputes
 * merged values and forwards changes to system properties, ConfigurationUtil and this object's own
 * listeners.
 */
package kd.bos.config.client.abc;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import kd.bos.config.client.Configuration;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.apache.log4j.Logger;

public class ABCConfiguration extends Configuration {
    private static Logger logger = Logger.getLogger(ABCConfiguration.class);
    private static final String PROPERTIES_SUFFIX = ".properties";
    private int n;
    private Configuration[] configurations;
    /**
     * Merged entries keyed by name: direct keys, ".properties" keys, and names expanded from their
     * text.
     */
    private HashMap<String, ArrayValue> map = new HashMap<>();
    private SystemPropertySetter systemPropertySetter;

    public ABCConfiguration(Configuration[] configurations, SystemPropertySetter systemPropertySetter) {
        this.systemPropertySetter = systemPropertySetter;
        n = configurations.length;
        this.configurations = configurations;
        init();
        initSystemProperties();

        // Listeners are attached only after the initial merge and the system-property push, so
        // callbacks act on a built map.
        for (int i = 0; i < n; i++) {
            configurations[i].addConfigurationChangeListener(new MyListener(i));
        }
    }

    private void initSystemProperties() {
        map.forEach((key, av) -> setSystemProperty(key, av.get()));
    }

    private void setSystemProperty(String key, String value) {
        // Keys ending in ".properties" hold whole property texts and are never pushed to the
        // setter. The entries expanded from them are pushed like any other key.
        if (!key.endsWith(PROPERTIES_SUFFIX)) {
            this.systemPropertySetter.set(key, value);
        }
    }

    private void init() {
        boolean firstLevel = true;
        // The walk runs from the last source to the first, but slot index, not walk order, decides
        // priority, because ArrayValue.get always prefers the lowest index.
        for (int i = n - 1; i >= 0; i--) {
            Iterator<String> iter = configurations[i].keys();
            while (iter.hasNext()) {
                setMapValue(iter, i, firstLevel);
            }
            firstLevel = false;
        }
    }

    private void setMapValue(Iterator<String> iter, int i, boolean firstLevel) {
        String key = iter.next();
        String value = configurations[i].getProperty(key);
        ArrayValue av;
        // For the first source read, the map holds only entries of its own ".properties" keys, so a
        // fresh ArrayValue is created unless one of those is there.
        if (firstLevel && !map.containsKey(key)) {
            av = new ArrayValue(n);
            map.put(key, av);
        } else {
            av = map.get(key);
            if (av == null) {
                av = new ArrayValue(n);
                map.put(key, av);
            }
        }
        av.set(i, value);
        if (key.endsWith(PROPERTIES_SUFFIX)) {
            createProperties(i, key, value);
        }
    }

    public class MyListener implements ConfigurationChangeListener {
        private int index;

        public MyListener(int index) {
            this.index = index;
        }

        /**
         * Used for a key not yet in the map. The new ArrayValue holds only this source's value,
         * which becomes the merged value and is published at once.
         */
        private void buildArrayValue(Object key, Object value) {
            ArrayValue av = new ArrayValue(n);
            map.put((String)key, av);
            av.set(index, (String)value);
            setSystemProperty((String)key, (String)value);
            ConfigurationUtil.fireChanged((String)key, av.get());
            fireConfigurationChanged(key,av.get());
            if(((String)key).endsWith(PROPERTIES_SUFFIX)){
                onAddProperties(index, (String)key, (String)value);
            }
        }

        /**
         * Handles removal of the key from this source. If no slot holds the key anymore, it is
         * dropped from the map and from the system properties, and null is fired. Otherwise the
         * merged value from the remaining slots is published when it differs from this source's
         * old value.
         */
        private void changeValue(ArrayValue av, Object key, String oldValue) {
            if (av.isEmpty()) {
                map.remove(key);
                System.getProperties().remove(key);
                ConfigurationUtil.fireChanged((String)key, null);
                fireConfigurationChanged(key,null);
            } else {
                String v = av.get();
                if (v == null || !v.equals(oldValue)) {
                    setSystemProperty((String)key, v);
                    ConfigurationUtil.fireChanged((String)key, v);
                    fireConfigurationChanged(key,v);
                }
            }
            if(((String)key).endsWith(PROPERTIES_SUFFIX)){
                onRemoveProperties(index, (String)key, oldValue);
            }
        }

        @Override
        public void onChange(Object key, Object value) {
            ArrayValue av = map.get(key);

            if (av == null) {
                buildArrayValue(key, value);
            }
            else {
                // Only this source's own previous direct value is kept for the test below.
                // Example: source 0 holds "a" and source 1 changes from "b" to "c". The merged
                // value stays "a", yet it differs from "b", so "a" is fired again.
                String oldValue = av.get(index);
                av.set(index, (String) value);
                if (value == null) {
                    changeValue(av, key, oldValue);
                }
                else {
                    String v = av.get();
                    // Fires only when the merged value differs from this source's previous one.
                    if (v == null || !v.equals(oldValue)) {
                        setSystemProperty((String)key, v);
                        ConfigurationUtil.fireChanged((String) key, v);
                        fireConfigurationChanged(key,v);
                    }
                    if(((String)key).endsWith(PROPERTIES_SUFFIX)){
                        onUpdateProperties(index, (String) key, oldValue, (String) value);
                    }
                }
            }
        }
    }

    /**
     * Expands a newly seen properties text. Each entry fills this source's properties slot, and is
     * fired only when the merged value becomes non-null and different from before.
     */
    private void onAddProperties(int index, String key, String value) {
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(value));
            for (String name : prop.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                String oldValue = null;
                if (av == null) {
                    av = new ArrayValue(n);
                    map.put(name, av);
                } else {
                    // The effective value is captured before the update.
                    oldValue = av.get();
                }
                av.setInProperties(index, prop.getProperty(name));
                String newValue = av.get();
                if (newValue != null && !newValue.equals(oldValue)) {
                    fireChanged(name, newValue);
                }
            }
        }
        catch (IOException e) {
            logger.error("onAddProperties error：", e);
        }
    }

    /**
     * Diffs one source's old and new text. Names in the new text get their slot replaced; names
     * only in the old text get their slot cleared. Each fires on a merged change, and cleared ones
     * also fire on a null result. A null old text counts as empty.
     */
    public void onUpdateProperties(int index, String key, String oldValue, String newValue) {
        Properties oldProp = new Properties();
        Properties newProp = new Properties();
        try {
            oldProp.load(new StringReader(oldValue == null ? "" : oldValue));
            newProp.load(new StringReader(newValue));

            for (String name : newProp.stringPropertyNames()) {
                // 1).newProp中的项:原先已经存在则覆盖值,原先不存在则新建后set
                ArrayValue av = map.get(name);
                if (av == null) {
                    av = new ArrayValue(n);
                    map.put(name, av);
                }
                String beforePropValue = av.get();

                av.setInProperties(index, newProp.getProperty(name));
                String afterPropValue = av.get();
                // After a non-null slot is set, the merged value cannot be null, so equals is
                // called on it directly.
                if (!afterPropValue.equals(beforePropValue)) {
                    fireChanged(name, afterPropValue);
                }

                // Removing the name here leaves oldProp holding only the entries that disappeared
                // from the new text.
                oldProp.remove(name);

            }

            for (String name : oldProp.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                String beforePropValue = av.get();

                // 2) 更新后已不存在的项,清除后值有变化才fireChanged
                av.setInProperties(index, null);
                String afterPropValue = av.get();
                if (afterPropValue == null || !afterPropValue.equals(beforePropValue)) {
                    fireChanged(name, afterPropValue);
                }
            }
        }
        catch (IOException e) {
            logger.error("onUpdateProperties error:", e);
        }

    }

    /**
     * Clears this source's properties slot for every entry of the removed text. Entries stay in
     * the map even when all their slots end up null.
     */
    private void onRemoveProperties(int index, String key, String value) {
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(value));
            for (String name : prop.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                String oldValue = av.get();
                av.setInProperties(index, null);
                String newValue = av.get();
                if (newValue == null || !newValue.equals(oldValue)) {
                    fireChanged(name, newValue);
                }
            }
        }
        catch (IOException e) {
            logger.error("onRemoveProperties error:", e);
        }
    }

    /**
     * A null value removes the system property directly, bypassing the setter; a non-null one goes
     * through setSystemProperty. Either way, ConfigurationUtil and this object's listeners are
     * then notified.
     */
    private void fireChanged(String key, String value) {
        if (value == null) {
            System.getProperties().remove(key);
        }
        else {
            setSystemProperty(key, value);
        }
        ConfigurationUtil.fireChanged(key, value);
        fireConfigurationChanged(key,value);
    }

    private void createProperties(int index, String key, String value) {
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(value));
            for (String name : prop.stringPropertyNames()) {
                ArrayValue av = map.get(name);
                if (av == null) {
                    av = new ArrayValue(n);
                    map.put(name, av);
                }
                else {
                    // Only a direct value already stored for this source at this point in the walk
                    // triggers the warning. A second ".properties" key of the same source that
                    // defines the name overwrites the slot silently.
                    if (av.get(index) != null) {
                        logger.warn("Config item "+name+" of "+key+" defined twice.");
                    }
                }
                av.setInProperties(index, prop.getProperty(name));
            }
        }
        catch (IOException e) {
            logger.error("createProperties error:", e);
        }
    }

    @Override
    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        ArrayValue av = map.get(key);
        // The default applies only to unknown keys; an entry whose slots are all null returns
        // null.
        if (av == null) {
            return defaultValue;
        }
        return av.get();
    }
}
