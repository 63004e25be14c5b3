/*
 * Presents an Apache Commons AbstractConfiguration as a Configuration, forwarding key listing and
 * string lookups to it.
 */
package kd.bos.config.client.adapter;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

import org.apache.commons.configuration.AbstractConfiguration;

public class ApacheConfiguration extends Configuration {

	private AbstractConfiguration ac;
	
	public ApacheConfiguration(AbstractConfiguration ac) {
		this.ac = ac;
		// Registers the adapter so changes made to the wrapped configuration reach this object's
		// change listeners.
		ac.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
	}
	
	@Override
	public Iterator<String> keys() {
		return ac.getKeys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return ac.getString(key, defaultValue);
	}

}
