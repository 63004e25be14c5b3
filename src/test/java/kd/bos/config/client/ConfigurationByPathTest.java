/*
 * Starts a ZooKeeper test server and writes two children under /c1/custom. It then checks that a
 * configuration fetched by path returns them, and that a later write reaches both a change
 * listener and getProperty.
 */
package kd.bos.config.client;

import static kd.bos.config.client.TestSupport.await;
import static kd.bos.config.client.TestSupport.bytes;
import static kd.bos.config.client.TestSupport.create;
import static kd.bos.config.client.TestSupport.zooKeeper;
import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.config.client.zk.ZookeeperConfiguration;
import kd.bos.zk.ZKFactory;

public class ConfigurationByPathTest {

    private static TestingServer server;

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void readsTheChildrenOfAPathAndSeesAChange() throws Exception {
        server = zooKeeper("");
        CuratorFramework zk = ZKFactory.getZKClient(server.getConnectString());
        create(zk, "/c1/custom/x", "1");
        create(zk, "/c1/custom/list", "a,b");
        // built before the factory turns list splitting off for every configuration
        assertEquals("a,b", new ZookeeperConfiguration(server.getConnectString(), "/c1/custom").getProperty("list"));

        // From here on, list splitting is off for every configuration, so the direct instance
        // above must be built first.
        Configuration configuration = ConfigurationFactory.getConfigurationByPath("/c1/custom");
        Map<Object, Object> heard = new ConcurrentHashMap<>();
        // heard keeps the latest value each key was changed to, and the test reads it while the
        // listener may still be writing.
        configuration.addConfigurationChangeListener(heard::put);
        assertEquals("1", configuration.getProperty("x"));

        zk.setData().forPath("/c1/custom/x", bytes("2"));
        // The new data arrives asynchronously, so the test waits until the listener has heard 2
        // before it checks getProperty.
        await(() -> "2".equals(heard.get("x")));
        assertEquals("2", configuration.getProperty("x"));
    }
}
