package kd.bos.config.client;

import static kd.bos.config.client.TestSupport.create;
import static kd.bos.config.client.TestSupport.zooKeeper;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.zk.ZKFactory;

/**
 * An extra config center merges above the ZooKeeper entries, or below them once
 * configServer.extra.override.enable=false; reinit builds the merged configuration anew.
 */
public class ExtraConfigServiceTest {

    private static TestingServer server;

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void extraEntriesMergeByTheOverrideSetting() throws Exception {
        server = zooKeeper("");
        // "memory" matches MemoryExtraConfigService.spiName.
        System.setProperty("configServer.extra.types", "memory");
        create(ZKFactory.getZKClient(server.getConnectString()), "/c1/config/app1/prop/k", "from-zk");
        // Filled before the global configuration is first built, which reads it.
        MemoryExtraConfigService.ENTRIES.put("app1", Collections.singletonMap("k", "from-extra"));

        // By default the extra center's value wins over ZooKeeper's.
        assertEquals("from-extra", ConfigurationFactory.getGlobalConfiguration().getProperty("k"));

        System.setProperty("configServer.extra.override.enable", "false");
        // the pushed value would stand first, as a system property
        System.clearProperty("k");
        // Rebuilds the merged configuration so that the new override setting takes effect.
        ConfigurationFactory.reinit();
        assertEquals("from-zk", ConfigurationFactory.getGlobalConfiguration().getProperty("k"));
    }
}
