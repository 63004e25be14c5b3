package kd.bos.config.client.abc;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * Reads the JVM's system properties on each call, with no caching.
 */
public class SystemPropertiesConfiguration extends Configuration{

	@Override
	public Iterator<String> keys() {
		// A fresh snapshot on each call, holding only entries whose key and value are both
		// strings.
		return System.getProperties().stringPropertyNames().iterator();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
