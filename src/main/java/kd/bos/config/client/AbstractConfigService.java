/*
 * Resolves the configuration-center URL once and caches it in an instance field for later calls.
 * The lookup tries three sources in order: every ConfigUrlService found by ServiceLoader, then the
 * configUrl entry of /app.properties on the classpath, then
 * SystemProperties.getWithEnv("configUrl"). The first non-null result wins. When all three give
 * nothing, getConfigUrl throws KDException, and because nothing was cached the next call repeats
 * the whole search.
 */
package kd.bos.config.client;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;

import kd.bos.config.client.configurl.ConfigUrlService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.config.client.util.StringUtils;
import kd.bos.util.SystemProperties;

import org.apache.log4j.Logger;

public abstract class AbstractConfigService implements ConfigService {

  private static final Logger         logger   =  Logger.getLogger(AbstractConfigService.class);

  private String configUrl;

  public String getConfigUrl(){
    if(configUrl != null){
      return configUrl;
    }
    this.configUrl = getConfigUrlBySPI();
    if(configUrl == null){
      configUrl = getConfigUrlByConfigFile();
    }
    if(configUrl == null){
      configUrl = SystemProperties.getWithEnv("configUrl");
      if(configUrl == null){
        throw new KDException(BosErrorCode.zookeepConfiguration, new Object[]{"Config Url not assigned,configUrl"});
      }
    }
    return configUrl;
  }

  /**
   * Walks providers in ServiceLoader order and stops at the first non-null URL, even an empty
   * string. A provider that returns null, or that throws an Exception or Error (which is logged),
   * is skipped.
   */
  private String getConfigUrlBySPI(){
    String configUrl = null;
    ServiceLoader<ConfigUrlService> serviceLoader = ServiceLoader.load(ConfigUrlService.class);
    Iterator itr = serviceLoader.iterator();
    while (itr.hasNext()){
      try{
        Object configUrlServices = itr.next();
        if(!(configUrlServices instanceof ConfigUrlService)){
          continue;
        }

        configUrl = ((ConfigUrlService)configUrlServices).getConfigUrl();
        logger.info("ConfigurationFactoryNew getConfigUrlBySPI successfully loaded class: " + configUrlServices.getClass().getName());
        if(configUrl == null){
          continue;
        }else{
          break;
        }
      }catch (Exception | Error e){
        logger.warn("Load configUrlServices failed,errorMessage:" + e.getMessage(), e);
      }
    }
    return configUrl;
  }

  /**
   * Only a non-empty value counts, and it is also copied into the configUrl system property. A
   * missing file, an empty value or a load failure all give null.
   */
  private String getConfigUrlByConfigFile(){
    Properties properties = new Properties();
    try (InputStream inputStream = getClass().getResourceAsStream("/app.properties")) {
      if (inputStream == null) {
        return null;
      }
      properties.load(inputStream);
      String configUrl = properties.getProperty("configUrl");
      if (StringUtils.isNotEmpty(configUrl)) {
        System.setProperty("configUrl", configUrl);
        return configUrl;
      }
    }catch (Exception e){
      logger.error("load /app.properties error", e);
      return null;
    }
    return null;
  }
}
