/*
 * Presents Archaius dynamic properties as a Configuration. Keys come from a DynamicConfiguration
 * this object creates, while values are read through the process-wide DynamicPropertyFactory
 * instance.
 */
package kd.bos.config.client.adapter;

import com.netflix.config.DynamicConfiguration;
import com.netflix.config.DynamicPropertyFactory;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

public class NetflixConfiguration extends Configuration {

    private DynamicConfiguration dc;

    public NetflixConfiguration() {
        dc = new DynamicConfiguration();
        // Commons events from that configuration are relayed as this object's change
        // notifications.
        dc.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
    }

    @Override
    public Iterator<String> keys() {
        return dc.getKeys();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return DynamicPropertyFactory.getInstance().getStringProperty(key, defaultValue).get();
    }

}
