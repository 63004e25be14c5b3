package kd.bos.config.client;

import static kd.bos.config.client.TestSupport.await;
import static kd.bos.config.client.TestSupport.zooKeeper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.zk.ZKFactory;

public class RuntimeGlobalPropertiesTest {

    private static TestingServer server;

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void putCreatesSetsAndDeletesNodes() throws Exception {
        server = zooKeeper("/rt");
        CuratorFramework zk = ZKFactory.getZKClient(server.getConnectString());
        String node = "/rt/c1/runtime/globalproperties/k";

        RuntimeGlobalProperties.put("k", "v1");
        assertEquals("v1", new String(zk.getData().forPath(node), "UTF-8"));
        await(() -> "v1".equals(RuntimeGlobalProperties.get("k")));

        RuntimeGlobalProperties.put("k", "v2");
        await(() -> "v2".equals(RuntimeGlobalProperties.get("k")));

        RuntimeGlobalProperties.put("k", null);
        assertNull(zk.checkExists().forPath(node));
        await(() -> RuntimeGlobalProperties.get("k") == null);
    }
}
