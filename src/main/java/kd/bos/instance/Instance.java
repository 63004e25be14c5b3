package kd.bos.instance;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.util.SystemProperties;

/**
 * The running instance's names, from the settings.
 */
public class Instance {

    public static String getClusterName() {
        // Null when neither a system property nor an environment variable is set.
        return SystemProperties.getWithEnv(ConfigUtils.CLUSTER_NAME_KEY);
    }

    public static String getAppName() {
        return SystemProperties.getWithEnv(ConfigUtils.APP_NAME_KEY);
    }

    /**
     * @return the comma list "configAppName", else just the app name
     */
    public static String[] getConfigAppName() {
        String configAppName = SystemProperties.getWithEnv("configAppName");
        if (configAppName == null || configAppName.trim().isEmpty()) {
            return new String[] {getAppName()};
        }
        // Items are not trimmed: "a, b" yields "a" and " b".
        return configAppName.split(",");
    }
}
