/*
 * Provides the "zookeeper" configuration service, which reads one application's properties from a
 * ZooKeeper path. setConfigAppName must be called first, because it creates the
 * ZookeeperConfiguration that keys, getProperty and the change listener all use. The app name
 * "var" picks the cluster's shared variable path, and any other name picks that app's property
 * path under the cluster.
 */
package kd.bos.config.client.zk;

import java.util.Iterator;

import kd.bos.config.client.AbstractConfigService;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;

public class ZookeeperConfigService  extends AbstractConfigService {

    private ZookeeperConfiguration zookeeperConfiguration;
    private String configAppName;

    @Override
    public String spiName() {
        return "zookeeper";
    }

    @Override
    public void setConfigAppName(String configAppName) {
        this.configAppName = configAppName;
        String propertyPath = null;
        if (configAppName.equals("var")) {
            propertyPath = ConfigUtils.getCommonVarPath(Instance.getClusterName());
        } else {
            propertyPath = ConfigUtils.getAppPropertyPath(Instance.getClusterName(),configAppName);
        }
        // Each call builds a new ZookeeperConfiguration that replaces the previous one, and it
        // uses the URL from getConfigUrl at that moment.
        zookeeperConfiguration =  new ZookeeperConfiguration(getConfigUrl(), propertyPath);
    }

    @Override
    public String getConfigAppName() {
        return configAppName;
    }

    @Override
    public Iterator<String> keys() {
        return zookeeperConfiguration.keys();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return zookeeperConfiguration.getProperty(key,defaultValue);
    }

    @Override
    public String[] needProperties() {
        // Returns null, meaning this service asks for no required properties.
        return null;
    }


    @Override
    public String[] getConfigAppNames() {
        return Instance.getConfigAppName();
    }

    @Override
    public String getVarConfigName() {
        return "var";
    }

    @Override
    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        zookeeperConfiguration.addConfigurationChangeListener(listener);
    }
}
