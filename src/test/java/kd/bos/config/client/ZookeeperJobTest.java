/*
 * Seeds ZooKeeper under /root/c1/config with app and common properties and one common variable,
 * then reads the global configuration to check precedence, substitution and the copies in system
 * properties. It then changes a property node and the variable in ZooKeeper and waits until the
 * listener and system properties follow.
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

import kd.bos.zk.ZKFactory;

/**
 * The default job: system properties, environment, /app.properties, then the ZooKeeper entries of
 * the app and of common merge into the global configuration, and stay live.
 */
public class ZookeeperJobTest {

    private static TestingServer server;

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void mergesResolvesAndFollowsZooKeeper() throws Exception {
        server = zooKeeper("/root");
        // Set before the configuration is built; common also holds both.sys, and the assertion
        // below expects the system value to win.
        System.setProperty("both.sys", "from-sys");
        CuratorFramework zk = ZKFactory.getZKClient(server.getConnectString());
        create(zk, "/root/c1/config/app1/prop/k", "from-app");
        create(zk, "/root/c1/config/common/prop/k", "from-common");
        create(zk, "/root/c1/config/common/prop/only.common", "c");
        create(zk, "/root/c1/config/common/prop/both.sys", "from-common");
        // The expected value from-file shows that an earlier source outranks common for this key.
        create(zk, "/root/c1/config/common/prop/from.file", "from-common");
        create(zk, "/root/c1/config/app1/prop/url", "http://{{host}}:80/{{appName}}");
        create(zk, "/root/c1/config/common/var/host", "h1");

        Configuration global = ConfigurationFactory.getGlobalConfiguration();
        Map<Object, Object> heard = new ConcurrentHashMap<>();
        // heard keeps each changed key's latest value, and await polls it for the change.
        global.addConfigurationChangeListener(heard::put);

        assertEquals("from-app", global.getProperty("k"));
        // only.common exists only in common, yet it still shows up as a system property.
        assertEquals("c", System.getProperty("only.common"));
        assertEquals("from-sys", global.getProperty("both.sys"));
        assertEquals("from-file", global.getProperty("from.file"));
        assertEquals("http://h1:80/app1", global.getProperty("url"));
        assertEquals("http://h1:80/app1", System.getProperty("url"));

        zk.setData().forPath("/root/c1/config/app1/prop/k", bytes("changed"));
        await(() -> "changed".equals(heard.get("k")));
        assertEquals("changed", global.getProperty("k"));
        assertEquals("changed", System.getProperty("k"));

        zk.setData().forPath("/root/c1/config/common/var/host", bytes("h2"));
        await(() -> "http://h2:80/app1".equals(System.getProperty("url")));
        assertEquals("http://h2:80/app1", global.getProperty("url"));
    }
}
