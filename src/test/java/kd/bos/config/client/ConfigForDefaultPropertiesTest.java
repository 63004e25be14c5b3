/*
 * Tests how ConfigForDefaultProperties fills system properties with defaults. System properties
 * are shared across the whole JVM, so each case first clears the keys whose defaults it expects to
 * see written.
 */
package kd.bos.config.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigForDefaultPropertiesTest {

    @Test
    public void registryDefaultsYieldToSetValues() {
        System.clearProperty("bos.zookeeper.notuse.subkey");
        System.clearProperty("configUrl.type");
        System.setProperty("bos.zookeeper.notuse", "true");
        System.setProperty("kregistrycenter.enable", "true");
        System.setProperty("DLock.type", "zk");
        System.setProperty("dubbo.registry.protocol", "zookeeper");
        // With bos.zookeeper.notuse and kregistrycenter.enable on, the expected result is:
        // configUrl.type becomes nacos, IDService.assigner.type becomes redis, DLock.type keeps
        // its preset zk, and the preset zookeeper protocol becomes kregistrycenter.
        ConfigForDefaultProperties.setRegistryProperty();
        assertEquals("nacos", System.getProperty("configUrl.type"));
        assertEquals("redis", System.getProperty("IDService.assigner.type"));
        assertEquals("zk", System.getProperty("DLock.type"));
        assertEquals("kregistrycenter", System.getProperty("dubbo.registry.protocol"));
        // The sub-key list is written as one comma-separated value.
        assertEquals("configUrl.type,mservice.discovery.type,IDService.assigner.type,DLock.type,algox.ha.type,bos.zoowhisper.type",
                System.getProperty("bos.zookeeper.notuse.subkey"));
    }

    @Test
    public void aDbConfigUrlEnablesTheKConfigService() {
        System.clearProperty("configUrl.type");
        System.clearProperty("IDService.assigner.type");
        System.setProperty("configUrl", "db@jdbc:x");
        // A configUrl that starts with db@ is expected to set the type to db and switch the K
        // config service on.
        ConfigForDefaultProperties.setConfigProperty();
        assertEquals("db", System.getProperty("configUrl.type"));
        assertEquals("true", System.getProperty("enableKConfigService"));
        assertEquals("redis", System.getProperty("IDService.assigner.type"));

        System.clearProperty("IDService.assigner.type");
        System.clearProperty("configUrl");
        System.setProperty("configUrl.type", "");
        // Even with configUrl gone and configUrl.type blank, the assigner type is still expected
        // to default to redis.
        ConfigForDefaultProperties.setConfigProperty();
        assertEquals("redis", System.getProperty("IDService.assigner.type"));
    }
}
