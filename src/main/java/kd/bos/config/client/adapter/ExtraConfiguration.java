/*
 * Wraps an ExtraConfigService as a Configuration and forwards key listing and property lookups to
 * it. The constructor registers the new object with that service, so construction changes the
 * service's state.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.spi.ExtraConfigService;

public class ExtraConfiguration extends Configuration {

	private ExtraConfigService extraConfigService;

	public ExtraConfiguration(ExtraConfigService extraConfigService) {
		this.extraConfigService = extraConfigService;
		extraConfigService.addConfiguration(this);
	}

	@Override
	public Iterator<String> keys() {
		return extraConfigService.keys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return extraConfigService.getProperty(key, defaultValue);
	}

}
