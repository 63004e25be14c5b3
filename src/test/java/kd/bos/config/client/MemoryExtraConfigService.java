/*
 * Serves the entries stored in the static ENTRIES map under the app name it was given. A test
 * fills ENTRIES before the configuration reads it. An app with no entries reads as empty, and a
 * missing key gives the caller's default.
 */
package kd.bos.config.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.config.client.spi.ExtraConfigService;

/**
 * An extra config center for the tests, registered as "memory": entries by app name.
 */
public class MemoryExtraConfigService implements ExtraConfigService {

    /**
     * Every instance shares this map, so each instance sees entries by its own app name.
     */
    public static final Map<String, Map<String, String>> ENTRIES = new HashMap<>();

    private String configAppName;

    @Override
    public String spiName() {
        return "memory";
    }

    @Override
    public void setConfigAppName(String configAppName) {
        this.configAppName = configAppName;
    }

    @Override
    public String getConfigAppName() {
        return configAppName;
    }

    @Override
    public Iterator<String> keys() {
        // For an unknown app, a fresh empty map stands in, so the iteration yields nothing and
        // does not throw.
        return ENTRIES.getOrDefault(configAppName, new HashMap<>()).keySet().iterator();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return ENTRIES.getOrDefault(configAppName, new HashMap<>()).getOrDefault(key, defaultValue);
    }
}
