/*
 * Holds one process-wide ConfigurationFactory, chosen in the static initializer by instantiating,
 * through its no-argument constructor, the class named by Env.getConfigureClassName. Any Exception
 * or Error there is logged, and ConfigurationFactoryNew is used instead. The static getters and
 * reinit forward to that instance; _reinit does nothing unless a subclass overrides it.
 */
package kd.bos.config.client;

import kd.bos.config.client.impl.ConfigurationFactoryNew;
import kd.bos.env.Env;
import kd.bos.util.SafeLogUtils;

public abstract class ConfigurationFactory {
	private static ConfigurationFactory instance;
	
	static {
		try {
            String className = Env.getConfigureClassName();
            instance = (ConfigurationFactory) Class.forName(className).newInstance();
        }
		catch (Exception | Error e) {
			SafeLogUtils.error(ConfigurationFactory.class,"get ConfigurationFactory Impl from env error,will use default ",e);
            instance = new ConfigurationFactoryNew();
        }
	}
	
	public abstract Configuration _getGlobalConfiguration();
	protected abstract Configuration _getConfigurationByPath(String path);
	
	public void _reinit() {
		
	}
	public static Configuration getGlobalConfiguration() {
		return instance._getGlobalConfiguration();
	}
	
	public static Configuration getConfigurationByPath(String path) {
		return instance._getConfigurationByPath(path);
	}

	public static void reinit() {
		instance._reinit();
	}
}
