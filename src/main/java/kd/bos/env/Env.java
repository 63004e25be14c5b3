package kd.bos.env;

import kd.bos.util.SystemProperties;

public class Env {

    /**
     * @return the ConfigurationFactory implementation named by the setting "configureClassName"
     */
    public static String getConfigureClassName() {
        // A system property wins over an environment variable of the same name.
        return SystemProperties.getWithEnv("configureClassName", "kd.bos.config.client.impl.ConfigurationFactoryNew");
    }
}
