package kd.bos.config.client.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

import kd.bos.config.client.ConfigForDefaultProperties;
import kd.bos.config.client.ConfigService;
import kd.bos.config.client.ConfigServiceFactory;
import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.abc.ABCConfiguration;
import kd.bos.config.client.abc.ApplicationPropertiesConfiguration;
import kd.bos.config.client.abc.SystemEnvConfiguration;
import kd.bos.config.client.abc.SystemPropertiesConfiguration;
import kd.bos.config.client.adapter.CommonConfiguration;
import kd.bos.config.client.adapter.ExtraConfiguration;
import kd.bos.config.client.configurl.ConfigUrlService;
import kd.bos.config.client.spi.ExtraConfigService;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.config.client.var.VarChangeListener;
import kd.bos.config.client.var.VarItem;
import kd.bos.config.client.var.VarMap;
import kd.bos.config.client.var.VarProxyConfiguration;
import kd.bos.config.client.var.VarSystemPropertySetter;
import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.ha.component.KeepAliveService;
import kd.bos.instance.Instance;
import kd.bos.util.SafeLogUtils;
import kd.bos.config.client.util.StringUtils;
import kd.bos.util.SystemProperties;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.log4j.Logger;

public class ConfigurationFactoryNew extends ConfigurationFactory {
    private static Logger logger = Logger
            .getLogger(ConfigurationFactoryNew.class);
    private String configUrl = null;//配置中心地址
    private String configUrlType = null;//配置中心类型
    private String[] configAppName = null;//配置app名称
    private VarMap varMap = null;
    private ABCConfiguration abcConfiguration;
    private VarProxyConfiguration globalConfiguration = null;

    static {
        // 注册默认配置中心信息. 先于init方法调用
        try {
            ConfigForDefaultProperties.setConfigProperty();
        } catch (Exception | Error t) {
            SafeLogUtils
                    .error(ConfigurationFactoryNew.class, "set default properties error", t);
        }
    }

    public ConfigurationFactoryNew() {
        super();
        init();
        try {
            ConfigForDefaultProperties.setRegistryProperty();
        } catch (Exception | Error t) {
            SafeLogUtils
                    .error(ConfigurationFactoryNew.class, "set default properties error", t);
        }
    }

    @Override
    public void _reinit() {
        if (varMap != null) {
            varMap.clear();
        }
        if (abcConfiguration != null) {
            abcConfiguration.clearListeners();
        }
        if (globalConfiguration != null) {
            globalConfiguration.clearListeners();
        }
        init();
    }

    private void init() {
        //不拆解List
        AbstractConfiguration.setDefaultListDelimiter('\u0000');
        configUrl = getConfigUrlBySPI();
        if (configUrl == null) {
            // 从配置文件获取
            configUrl = getConfigUrlByConfigFile();
        }
        if (configUrl == null) {
            configUrl = SystemProperties.getWithEnv("configUrl");
            if (configUrl == null) {
                throw new KDException(BosErrorCode.zookeepConfiguration, new Object[] {
                        "Config Url not assigned,configUrl"});
            }
        }
        configAppName = Instance.getConfigAppName();
        configUrlType = ConfigUtils.getConfigUrlType();
        ConfigService configService = ConfigServiceFactory
                .getConfigService(configUrlType);
        String[] needPros = configService.needProperties();
        //如果配置服务所依赖的参数有空，不继续进行后续的配置加载
        if (needPros != null && needPros.length > 0) {
            for (String needP : needPros) {
                if (System.getProperty(needP) == null || System.getProperty(needP).length() == 0) {
                    return;
                }
            }
        }

        initVar();
        initGlobal();

        // hook property
        _Properties p = new _Properties(System.getProperties());
        System.setProperties(p);

        System.setProperty("mc.isstarted", "true");
        try {
            //全局变量,可以使用在运行态
            String property = globalConfiguration.getProperty("ha.component.enable", "false");
            if (Boolean.parseBoolean(property)) {
                System.setProperty("ha.component.enable", property);
                KeepAliveService.start();
            }
        } catch (Exception e) {
            logger.error("start ha component error", e);
        }
    }

    private String getConfigUrlBySPI() {
        String configUrl = null;
        ServiceLoader<ConfigUrlService> serviceLoader = ServiceLoader
                .load(ConfigUrlService.class);

        Iterator itr = serviceLoader.iterator();
        while (itr.hasNext()) {
            try {
                Object configUrlServices = itr.next();
                if (!(configUrlServices instanceof ConfigUrlService)) {
                    continue;
                }
                configUrl = ((ConfigUrlService) configUrlServices).getConfigUrl();
                logger.info("ConfigurationFactoryNew getConfigUrlBySPI successfully loaded class: " + configUrlServices.getClass().getName());
                if (configUrl == null) {
                    continue;
                }
                return configUrl;
            } catch (Exception | Error e) {
                logger.warn("Load configUrlServices failed,errorMessage:" + e.getMessage(), e);
            }
        }

        return configUrl;
    }

    private String getConfigUrlByConfigFile() {
        Properties properties = new Properties();
        try {
            try (InputStream inputStream = this.getClass().getResourceAsStream("/app.properties")) {
                if (inputStream == null) {
                    return null;
                }
                properties.load(inputStream);
            }
            String configUrl = properties.getProperty("configUrl");
            if (StringUtils.isNotEmpty(configUrl)) {
                System.setProperty("configUrl", configUrl);
                return configUrl;
            }
            return null;
        } catch (Exception e) {
            logger.error("load /app.properties error", e);
            return null;
        }
    }

    private void initVar() {
        ConfigService configService = ConfigServiceFactory
                .getConfigService(configUrlType);
        if (configService.getVarConfigName() != null) {
            configService.setConfigAppName(configService.getVarConfigName());
            ConfigurationFactoryNew.this.varMap = new VarMap(new CommonConfiguration(configService), new VarChangeListener() {
                @Override
                public void onChange(String refKey,
                        String varName, String varValue) {
                    // 通常、globalConfigurationにしかないはず　なため
                    String value = ConfigurationFactoryNew.this.globalConfiguration.getProperty(refKey);
                    //globalConfiguration含有这项配置项，那么进行加工发布
                    if (value != null) {
                        VarItem varItem = ConfigurationFactoryNew.this.varMap.get(varName);
                        // 変数を反映させた値
                        value = varItem.transform(value);
                        System.setProperty(refKey, value);
                    }
                }
            });
        }
    }

    @Override
    public Configuration _getGlobalConfiguration() {
        return globalConfiguration;
    }

    private void initGlobal() {
        AbstractConfiguration.setDefaultListDelimiter('\u0000');
        List<Configuration> configurationList = new ArrayList<Configuration>();
        configurationList.add(new SystemPropertiesConfiguration());
        configurationList.add(new SystemEnvConfiguration());
        configurationList.add(new ApplicationPropertiesConfiguration());

        //支持扩展配置中心优先,同时兼容之前的配置
        String extConfigLoadFirst = SystemProperties.getWithEnv("configServer.extra.override.enable", "true");
        boolean extConfigLoadFirstFlag = Boolean.parseBoolean(extConfigLoadFirst);
        if (extConfigLoadFirstFlag) {
            //优先使用扩展配置中心
            //K10扩展配置中心
            loadExtConfigServer(configurationList);
            //zk使用
            loadCommonConfigServer(configurationList);
        } else {
            //优先使用配置中心
            //zk使用
            loadCommonConfigServer(configurationList);
            //K10扩展配置中心
            loadExtConfigServer(configurationList);
        }

        VarSystemPropertySetter vps = new VarSystemPropertySetter(varMap);
        abcConfiguration = new ABCConfiguration(configurationList.toArray(new Configuration[configurationList.size()]), vps);
        globalConfiguration = new VarProxyConfiguration(abcConfiguration, varMap);
        abcConfiguration.addConfigurationChangeListener(globalConfiguration::fireConfigurationChanged);
    }

    private void loadCommonConfigServer(List<Configuration> configurationList) {
        //加载其他的appful的配置
        for (int i = 0; i < configAppName.length; i++) {
            String tempConfigAppName = configAppName[i];
            ConfigService configService = ConfigServiceFactory
                    .getConfigService(configUrlType);

            configService.setConfigAppName(tempConfigAppName);
            configurationList.add(new CommonConfiguration(configService));
        }
        //加载common的配置
        ConfigService configService = ConfigServiceFactory
                .getConfigService(configUrlType);
        configService.setConfigAppName("common");
        configurationList.add(new CommonConfiguration(configService));
    }

    private void loadExtConfigServer(List<Configuration> configurationList) {
        //查看是否存在扩展的配置中心,将其添加到配置list
        String extConfigCenters = SystemProperties.getWithEnv("configServer.extra.types");
        if (StringUtils.isEmpty(extConfigCenters)) {
            return;
        }
        ExtensionFactory<ExtraConfigService> configSpiFactory = ExtensionFactory.getExtensionFacotry(ExtraConfigService.class);
        String[] configCenterArray = extConfigCenters.split(",");
        for (String tempConfigCenter : configCenterArray) {
            for (int i = 0; i < configAppName.length; i++) {
                String tempConfigAppName = configAppName[i];
                ExtraConfigService extExtraConfigService = configSpiFactory.getExtension(tempConfigCenter, false);
                extExtraConfigService.setConfigAppName(tempConfigAppName);
                configurationList.add(new ExtraConfiguration(extExtraConfigService));
            }
            //加载common的配置
            ExtraConfigService extExtraConfigService = configSpiFactory.getExtension(tempConfigCenter, false);
            extExtraConfigService.setConfigAppName("common");
            configurationList.add(new ExtraConfiguration(extExtraConfigService));
        }
    }

    @Override
    public Configuration _getConfigurationByPath(String path) {
        String configUrlType = ConfigUtils.getConfigUrlType();
        if (configUrlType.equals("zookeeper")
                && !ConfigUtils.isKCommonConfigServiceEnable()) {
            return new ZookeeperConfiguration(configUrl, path);

        }
        ConfigService configService = ConfigServiceFactory
                .getConfigService(configUrlType);
        configService.setConfigPath(path);

        return new CommonConfiguration(configService);
    }

}
