/*
 * Reads properties stored under a ZooKeeper path through an Archaius ZooKeeperConfigurationSource
 * wrapped in a DynamicWatchedConfiguration, which tracks changes. The constructor starts the
 * source, builds the watched configuration, loads the current data again with delimiter parsing
 * turned off, and then attaches an adapter that passes changes on to this Configuration. Any
 * failure at either stage is wrapped in a KDException carrying the zookeepConfiguration error
 * code. Reads go to the watched configuration, and a missing key falls back to the caller's
 * default.
 */
package kd.bos.config.client.zk;

import com.netflix.config.DynamicWatchedConfiguration;
import com.netflix.config.source.ZooKeeperConfigurationSource;

import java.util.Iterator;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.adapter.ApacheConfigurationListenerAdapter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.zk.ZKFactory;

public class ZookeeperConfiguration extends Configuration {
    private ZooKeeperConfigurationSource zkConfigSource;
    private final DynamicWatchedConfiguration zkConfiguration;

    public ZookeeperConfiguration(String zookeeperUrl, String propertyPath) {
        zkConfigSource =  new ZooKeeperConfigurationSource(ZKFactory.getZKClient(zookeeperUrl), propertyPath);
        try {
            // The source has to be started before its current data can be read further down.
            zkConfigSource.start();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.zookeepConfiguration);
        }

        try {
            this.zkConfiguration =  new DynamicWatchedConfiguration(this.zkConfigSource);
            // Disables delimiter parsing and sets the initial data again, so a value containing
            // commas stays one string instead of being split into a list.
            this.zkConfiguration.setDelimiterParsingDisabled(true);
            this.zkConfigSource.getCurrentData().forEach(this.zkConfiguration::setProperty);
            // The listener is registered after the reload above, so that initial load produces no
            // change callbacks.
            this.zkConfiguration.addConfigurationListener(new ApacheConfigurationListenerAdapter(this));
        } catch (Exception t) {
            throw new KDException(t, BosErrorCode.zookeepConfiguration);
        }

    }

    public DynamicWatchedConfiguration getZKConfiguration() {
        return this.zkConfiguration;
    }

    @Override
    public Iterator<String> keys() {
        return this.zkConfiguration.getKeys();
    }

    @Override
    public String getProperty(String key) {
        // The one-argument form passes a null default, so a missing key returns null.
        return this.getProperty(key, null);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = this.zkConfiguration.getString(key);
        return value == null ? defaultValue : value;
    }
}
