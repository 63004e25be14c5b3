/*
 * Turns Apache Commons configuration events into fireConfigurationChanged calls on a target
 * Configuration, relaying only notifications sent after an update.
 */
package kd.bos.config.client.adapter;

import kd.bos.config.client.Configuration;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

public class ApacheConfigurationListenerAdapter implements ConfigurationListener {

	private Configuration configuration;
	
	public ApacheConfigurationListenerAdapter(Configuration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	public void configurationChanged(ConfigurationEvent event) {
		String name = event.getPropertyName();
		Object value = event.getPropertyValue();
		// Event types other than add, set, clear-property and clear fall through the switch and
		// are ignored.
		switch (event.getType()) {
		case AbstractConfiguration.EVENT_ADD_PROPERTY:
		case AbstractConfiguration.EVENT_SET_PROPERTY:
			// Commons sends each change twice, before and after the update; only the after-update
			// event is relayed, so listeners see each change once.
			if(!event.isBeforeUpdate())
				configuration.fireConfigurationChanged(name, value);
			break;
		case AbstractConfiguration.EVENT_CLEAR_PROPERTY:
		case AbstractConfiguration.EVENT_CLEAR:
			// Removals and full clears are relayed with a null value rather than the event's
			// value.
			if(!event.isBeforeUpdate())
				configuration.fireConfigurationChanged(name, null);
			break;
		}
	}

}
