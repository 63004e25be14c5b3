/*
 * Defines the contract for a pluggable configuration-center client: a named SPI that reads keys
 * for one application name. Implementations register their Configuration in a static HashMap
 * shared by all of them, keyed by spiName, "_" and the app name. Change events are later routed to
 * that registered object's listeners, so setConfigAppName and addConfiguration must come before
 * fireConfigurationChanged.
 */
package kd.bos.config.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.util.ConfigurationChangeListener;

public interface ConfigService {

    public static  Map<String,Configuration> configAppName_configuration_map = new HashMap<>();


    /**
     * @return spi的名称
     */
    public String spiName();

    /**
     * 设置配置中心的应用名
     *
     * @param appName 应用名
     */
    public void setConfigAppName(String appName);

    /**
     * 设置配置中心的配置项Path，默认不做处理
     *
     * @param configPath 配置中心配置项Path
     */
    default public void setConfigPath(String configPath) {

    }

    /**
     * 增加配置变化监听器，默认不做处理
     *
     * @param listener 监听器
     */
    default public void addConfigurationChangeListener(ConfigurationChangeListener listener) {

    }

    /**
     * @return 配置中心的应用名
     */
    public String getConfigAppName();


    /**
     * 迭代所有键
     *
     * @return 迭代器
     */
    public Iterator<String> keys();

    /**
     * 获取配置项，如果配置项没有，返回默认值
     */
    public String getProperty(String key, String defaultValue);

    String[] needProperties();

    String[] getConfigAppNames();

    String getVarConfigName();

    /**
     * 按 spiName_应用名 登记Configuration，已存在时不覆盖
     */
    default void addConfiguration(Configuration configuration) {
        // With spiName "a" and app "b" the key is "a_b". A second registration under that key is
        // ignored, so the first Configuration stays.
        String key = spiName() + "_" + getConfigAppName();
        configAppName_configuration_map.putIfAbsent(key,configuration);
    }

    /**
     * 触发已登记Configuration的所有listener回调
     */
    default void fireConfigurationChanged(Object key, Object value){
        String configurationKey = spiName() + "_" + getConfigAppName();
        // Requires an earlier addConfiguration under the same key; with none registered, this
        // lookup gives null.
        Configuration configuration = configAppName_configuration_map.get(configurationKey);
        configuration.fireConfigurationChanged(key,value);
    }



}
