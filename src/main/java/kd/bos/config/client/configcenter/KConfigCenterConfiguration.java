/*
 * Builds a Netflix DynamicWatchedConfiguration over a KConfigCenterConfigurationSource and serves
 * lookups from it. The constructor starts the source so it relays change callbacks, then wraps it,
 * loads its current data, and attaches an adapter that turns the watched configuration's Commons
 * events into this object's change notifications. Any failure during setup is rethrown as a
 * KDException with code zookeepConfiguration.
 */
package kd.bos.config.client.configcenter;

import com.netflix.config.DynamicWatchedConfiguration;

import java.util.Iterator;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.adapter.ApacheConfigurationListenerAdapter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class KConfigCenterConfiguration extends Configuration {

    private KConfigCenterConfigurationSource kccConfigSource;

    private final DynamicWatchedConfiguration kccConfiguration;

    public KConfigCenterConfiguration(String url, String clusterName, String configAppName, String configType) {
        kccConfigSource = new KConfigCenterConfigurationSource(url, clusterName, configAppName, configType);
        try {
            // Starting registers the callback that forwards config-center changes to the source's
            // update listeners.
            this.kccConfigSource.start();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.zookeepConfiguration);
        }
        try {
            this.kccConfiguration = new DynamicWatchedConfiguration(this.kccConfigSource);
            // Turns off comma splitting and sets the initial data again, so delimited values come
            // back whole from getString.
            this.kccConfiguration.setDelimiterParsingDisabled(true);
            this.kccConfigSource.getCurrentData().forEach(this.kccConfiguration::setProperty);
            // Added after the initial load.
            this.kccConfiguration.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
        } catch (Exception t) {
            throw new KDException(t, BosErrorCode.zookeepConfiguration);
        }
    }

    public DynamicWatchedConfiguration getZKConfiguration() {
        return this.kccConfiguration;
    }

    @Override
    public Iterator<String> keys() {
        return this.kccConfiguration.getKeys();
    }

    @Override
    public String getProperty(String key) {
        // With no default, an absent key yields null.
        return this.getProperty(key, null);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = this.kccConfiguration.getString(key);
        // A null from getString means the key is absent, so the caller's default is returned.
        return (value == null) ? defaultValue : value;
    }

}
