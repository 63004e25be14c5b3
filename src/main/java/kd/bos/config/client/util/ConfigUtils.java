/*
 * Decides which configuration backend is in use, then builds config node paths under a root chosen
 * for it. The backend comes from an explicit type setting, else from the scheme prefix of the
 * config URL, else defaults to zookeeper. The root path is computed once when the class loads:
 * zookeeper takes it from the config URL, and every other type uses "/". The path helpers then
 * join root, cluster name and app name by plain concatenation.
 */
package kd.bos.config.client.util;

import java.util.Locale;

import kd.bos.config.client.ConfigUrlType;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class ConfigUtils {
	// 集群名称
	public static final String CLUSTER_NAME_KEY = "clusterName";
	
	// 应用名称
	public static final String APP_NAME_KEY = "appName";
	
	// 配置中心配置
	public static final String CONFIG_URL_KEY = "configUrl";
	
	// nacos地址
	public static final String NACOS_CONFIG_URL_KEY = "configServer.extra.nacos.configUrl";

	// 配置地址类型
	public static final String  CONFIG_URL_TYPE_KEY = "configUrl.type";
	
	// 配置中根路径
	public static final String CONFIG_ROOTPATH_KEY = "configRootPath";
	
	// 节点名称
	public static final String NODE_NAME_KEY = "nodeName";
	
	// 节点路径
	public static final String NODE_CONFIG_PATH_KEY = "nodeConfigPath";
	
	// 配置中心地址
	public static final String CONFIGSERVER_URL_KEY = "configServerUrl";

	/**
	 * Returns the first match of three steps: a non-blank explicit type, trimmed; a "db" or "mc"
	 * scheme before "@" in the config URL; otherwise the type setting, defaulting to "zookeeper".
	 */
	public static String getConfigUrlType() {
		// 首先从系统属性／环境变量中获取配置
		String configUrlType = SystemProperties.getWithEnv(CONFIG_URL_TYPE_KEY);
		if (configUrlType != null && configUrlType.trim().length() > 0) {
			return configUrlType.trim();
		}

		// 然后从系统属性／环境变量中获取配置地址, 分析连接地址的schema
		String configUrl = SystemProperties.getWithEnv(CONFIG_URL_KEY);
		if (configUrl != null && configUrl.trim().length() > 0) {
			// For "MC@host:port" the split gives ["MC", "host:port"], so the type becomes "mc"; a
			// URL without "@" yields one element and skips this step.
			String[] schemaAndUrl = configUrl.trim().split("@");
			if (schemaAndUrl.length > 1) {
                configUrlType =  schemaAndUrl[0].toLowerCase(Locale.ENGLISH);
                if ("db".equals(configUrlType)||"mc".equals(configUrlType)) {
                    // Stores the detected type as a system property. Any other scheme, such as
                    // "nacos@...", is not taken here and falls through to the default.
                    System.setProperty(CONFIG_URL_TYPE_KEY,configUrlType);
                    return configUrlType;
                }
			}
		}

		// 最后使用默认
		return SystemProperties.getWithEnv(CONFIG_URL_TYPE_KEY, "zookeeper");
	}

    public static boolean isKCommonConfigServiceEnable() {
        return "true".equals(SystemProperties.getWithEnv("enableKConfigService"));
    }


    public static String getCommonConfigUrlType() {
        return getConfigUrlType();
    }

    /**
     * Only the exact string "nacos" maps to nacos; "db", "mc" and anything else map to zookeeper.
     */
    public static ConfigUrlType getConfigUrlTypeEnum() {
		String configUrlType = getConfigUrlType();
		if (configUrlType.equals("nacos")){
			return ConfigUrlType.nacos;
		}

		return ConfigUrlType.zookeeper;
	}

	/**
	 * Set during class loading, before any path helper runs, so later changes to the URL or type
	 * settings do not move the root.
	 */
	private final static String configRootPath = initRootPath();

	private static String initRootPath() {
		String configUrl = SystemProperties.getWithEnv(CONFIG_URL_KEY);
		ConfigUrlType configUrlType = getConfigUrlTypeEnum();
		if (ConfigUrlType.zookeeper == configUrlType) {
			return ZKFactory.getZkRootPath(configUrl);
		}

		return "/";
	}

	public static String getCommonVarPath(String clusterName) {
		// No separator is added after the root, so with root "/" and cluster "c1" this gives
		// "/c1/config/common/var".
		return configRootPath + clusterName + "/config/common/var";
	}
	
	public static String getCommonPropertyPath(String clusterName) {
		return configRootPath + clusterName + "/config/common/prop";
	}
	
	public static String getAppPropertyPath(String clusterName, String configAppName) {
		return configRootPath + clusterName + "/config/" + configAppName + "/prop";
	}
	
	public static String getAppServicePath(String clusterName, String configAppName) {
		return configRootPath + clusterName + "/config/" + configAppName + "/service";
	}

	/**
	 * General form of the app helpers: passing "prop" or "service" as configtype gives the same
	 * path as getAppPropertyPath or getAppServicePath.
	 */
	public static String getConfigPath(String clusterName, String configAppName, String configtype) {
		return configRootPath + clusterName + "/config/" + configAppName + "/" + configtype;
	}

}
