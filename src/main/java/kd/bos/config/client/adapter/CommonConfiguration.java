/*
 * Adapts a ConfigService to the Configuration API; lookups and key listing go straight to the
 * service, and the constructor registers this object with the service.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.ConfigService;
import kd.bos.config.client.Configuration;
import kd.bos.util.ConfigurationChangeListener;

public class CommonConfiguration extends Configuration {

	private ConfigService configService;

	public CommonConfiguration(ConfigService configService) {
		this.configService = configService;
		configService.addConfiguration(this);
	}

	@Override
	public Iterator<String> keys() {
		return configService.keys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return configService.getProperty(key, defaultValue);
	}

	@Override
	public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
		// The listener is registered both in the base class and on the service itself.
		super.addConfigurationChangeListener(listener);
		configService.addConfigurationChangeListener(listener);
	}

}
