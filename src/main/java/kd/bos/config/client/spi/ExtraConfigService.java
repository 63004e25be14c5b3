/*
 * Lets pluggable extra configuration sources expose keys and properties per config app name. Each
 * source is linked to a Configuration through one map shared by every implementation, keyed by
 * spiName, "_" and the app name.
 */
package kd.bos.config.client.spi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.config.client.Configuration;

public interface ExtraConfigService {

	static Map<String, Configuration> configAppName_configuration_map = new HashMap<>();

	default void addConfiguration(Configuration configuration) {
		String key = spiName() + "_" + getConfigAppName();
		configAppName_configuration_map.putIfAbsent(key, configuration);
	}

	default void fireConfigurationChanged(Object key, Object value) {
		String configurationKey = spiName() + "_" + getConfigAppName();
		Configuration configuration = configAppName_configuration_map.get(configurationKey);
		// Needs addConfiguration to have run for the same key first; otherwise the lookup yields
		// null and this line throws NullPointerException.
		configuration.fireConfigurationChanged(key, value);
	}

	String spiName();

	void setConfigAppName(String configAppName);

	String getConfigAppName();

	Iterator<String> keys();

	String getProperty(String key, String defaultValue);

}
