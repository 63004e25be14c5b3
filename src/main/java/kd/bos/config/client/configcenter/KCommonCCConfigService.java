/*
 * Provides a config service backed by a config-center source. Each call to setConfigAppName or
 * setConfigPath builds a fresh KConfigCenterConfiguration, and key listing, lookups and listener
 * registration all delegate to it. One of those setters must run first, because the other methods
 * use that field without a null check.
 */
package kd.bos.config.client.configcenter;

import java.util.Iterator;

import kd.bos.config.client.AbstractConfigService;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;

public class KCommonCCConfigService extends AbstractConfigService {

	private KConfigCenterConfiguration kConfigCenterConfiguration;
	
	private String configAppName;
	
	@Override
	public String spiName() {
		return "kconfigservice";
	}

	@Override
	public void setConfigAppName(String configAppName) {
		this.configAppName = configAppName;
		String configType;
		// The name var maps to app common with type var, and any other name keeps itself with type
		// prop. For example, setConfigAppName("var") makes getConfigAppName return common. A null
		// name throws NullPointerException here.
		if(configAppName.equals("var")) {
			configType = "var";
			this.configAppName = "common";
		}
		else {
			configType = "prop";
		}
		String clusterName = Instance.getClusterName();
		kConfigCenterConfiguration = new KConfigCenterConfiguration(this.getConfigUrl(), clusterName, this.configAppName, configType);
	}

	@Override
    public String getConfigAppName() {
        return this.configAppName;
    }
    
	@Override
	public Iterator<String> keys() {
		return kConfigCenterConfiguration.keys();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		return kConfigCenterConfiguration.getProperty(key, defaultValue);
	}

	@Override
	public String[] needProperties() {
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
		// Listeners go on the current configuration object, and a later setter call replaces it
		// without carrying them over.
		kConfigCenterConfiguration.addConfigurationChangeListener(listener);
	}
	
	@Override
	public void setConfigPath(String configPath) {
        // The path is read from its end: cluster is fourth from last, app second from last, and
        // type last. For example, a/prod/x/sales/prop gives cluster prod, app sales and type prop.
        // Fewer than four segments throws ArrayIndexOutOfBoundsException.
        String[] tempArray = configPath.split("/");
        String clusterName = tempArray[tempArray.length-4];
        String configAppName = tempArray[tempArray.length-2];
        String configType = tempArray[tempArray.length-1];
        this.configAppName = configAppName;
		kConfigCenterConfiguration = new KConfigCenterConfiguration(this.getConfigUrl(), clusterName, configAppName, configType);
	}

}
