/*
 * Chooses the ConfigService extension by name. When the common config service is enabled it
 * returns the "kconfigservice" extension and ignores urlType; otherwise it returns the extension
 * registered under urlType.
 */
package kd.bos.config.client;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.extension.ExtensionFactory;

public class ConfigServiceFactory {
    private static ExtensionFactory<ConfigService> configSpiFactory = ExtensionFactory.getExtensionFacotry(ConfigService.class);

    private static String commonConfigServiceType = "kconfigservice";

    public static ConfigService getConfigService(String urlType) {
        if (ConfigUtils.isKCommonConfigServiceEnable()){
            return configSpiFactory.getExtension(commonConfigServiceType, false);
        }else{
            return configSpiFactory.getExtension(urlType, false);
        }
    }
}
