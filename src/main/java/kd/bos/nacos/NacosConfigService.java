/*
 * Wraps a Nacos ConfigService so that every read uses one fixed timeout. Each call passes straight
 * through to the wrapped service. getConfigAndSignListener reads the current content and registers
 * a change listener in one call. The listener calls themselves take no timeout.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * One Nacos config client; reads wait at most READ_TIMEOUT_MS.
 */
public class NacosConfigService {

    /**
     * The value is in milliseconds, the unit Nacos's read calls take, so reads wait five seconds.
     */
    private static final long READ_TIMEOUT_MS = 5000;

    private ConfigService configService;

    public NacosConfigService(ConfigService configService) {
        this.configService = configService;
    }

    public String getConfigAndSignListener(String dataId, String group, Listener listener) throws NacosException {
        return configService.getConfigAndSignListener(dataId, group, READ_TIMEOUT_MS, listener);
    }

    public String getConfig(String dataId, String group) throws NacosException {
        return configService.getConfig(dataId, group, READ_TIMEOUT_MS);
    }

    public void addListener(String dataId, String group, Listener listener) throws NacosException {
        configService.addListener(dataId, group, listener);
    }

    public void removeListener(String dataId, String group, Listener listener) {
        configService.removeListener(dataId, group, listener);
    }
}
