/*
 * Fills in default system properties that pick registry, lock, ID and HA back ends, without
 * overriding values that SystemProperties.getWithEnv already finds. Both public methods route
 * their defaults through setPropertyIfEmpty.
 */
package kd.bos.config.client;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.util.SystemProperties;

public class ConfigForDefaultProperties {


	public static void setRegistryProperty() {
		if ("true".equals(System.getProperty("bos.zookeeper.notuse"))) {
			setPropertyIfEmpty("configUrl.type", "nacos");
			setPropertyIfEmpty("mservice.discovery.type", "nacos");
			setPropertyIfEmpty("IDService.assigner.type", "redis");
			setPropertyIfEmpty("DLock.type", "redis");
			setPropertyIfEmpty("algox.ha.type", "redis");
			setPropertyIfEmpty("bos.zoowhisper.type", "redis");
		}
		if ("true".equals(System.getProperty("kregistrycenter.enable"))) {
			// Unlike the defaults above, this overwrites any existing dubbo.registry.protocol.
			System.setProperty("dubbo.registry.protocol", "kregistrycenter");
		}

	}

	public static void setConfigProperty() {
		String configType = ConfigUtils.getConfigUrlType();
		// A null type also passes this test, so enableKConfigService then defaults to true.
		if( !"zookeeper" .equals(configType) && !"nacos".equals(configType) ){
			setPropertyIfEmpty("enableKConfigService", "true");
		}

		if(ConfigUtils.isKCommonConfigServiceEnable() && !"zookeeper".equals(configType)){
			setPropertyIfEmpty("IDService.assigner.type", "redis");
			setPropertyIfEmpty("DLock.type", "redis");
			setPropertyIfEmpty("algox.ha.type", "redis");
			setPropertyIfEmpty("bos.zoowhisper.type", "redis");
		}
	}



	private static void setPropertyIfEmpty(String key, String value) {
		if (SystemProperties.getWithEnv(key) == null) {
			System.setProperty(key, value);
		}
		// Every key passed in is appended to this comma list, whether or not it was set and
		// without removing duplicates. Starting from an empty list, "DLock.type" and then
		// "algox.ha.type" give "DLock.type,algox.ha.type".
		String k = "bos.zookeeper.notuse.subkey";
		String oldValue = System.getProperty(k);
		String nk;
		if (oldValue == null || oldValue.length() == 0) {
			nk = key;
		} else {
			nk = oldValue + "," + key;
		}
		System.setProperty(k, nk);
	}



}
