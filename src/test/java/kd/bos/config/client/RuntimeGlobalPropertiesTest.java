/*
 * Exercises RuntimeGlobalProperties against an embedded ZooKeeper. A put writes the value under
 * /rt/c1/runtime/globalproperties, a second put overwrites it and a null put deletes the node,
 * while get catches up with each change. A child JVM then runs main with configUrl given only in
 * its environment, and the test reads back the node that the child wrote. The server sits in a
 * static field so that the class-level teardown can close it.
 */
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

    /**
     * Run in a JVM of its own whose configUrl is set in the environment alone.
     */
    public static void main(String[] args) {
        // Runs only in the child process, which has no configUrl system property, so this value
        // can reach ZooKeeper only if the environment variable was read.
        RuntimeGlobalProperties.put("env", "from-env");
        // An exit code of 0 is what the parent's waitFor assertion expects.
        System.exit(0);
    }

    @Test
    public void putCreatesSetsAndDeletesNodes() throws Exception {
        server = zooKeeper("/rt");
        CuratorFramework zk = ZKFactory.getZKClient(server.getConnectString());
        String node = "/rt/c1/runtime/globalproperties/k";

        RuntimeGlobalProperties.put("k", "v1");
        // ZooKeeper is read straight after put, so the write must already be there, while get is
        // polled with await because it is only expected to catch up later.
        assertEquals("v1", new String(zk.getData().forPath(node), "UTF-8"));
        await(() -> "v1".equals(RuntimeGlobalProperties.get("k")));

        RuntimeGlobalProperties.put("k", "v2");
        await(() -> "v2".equals(RuntimeGlobalProperties.get("k")));

        RuntimeGlobalProperties.put("k", null);
        assertNull(zk.checkExists().forPath(node));
        await(() -> RuntimeGlobalProperties.get("k") == null);

        ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-DclusterName=c1", "-DappName=app1", RuntimeGlobalPropertiesTest.class.getName()).inheritIO();
        // configUrl goes in the environment alone, and clusterName c1 comes from the -D flag,
        // giving the node /rt/c1/runtime/globalproperties/env.
        child.environment().put("configUrl", server.getConnectString() + "/rt");
        assertEquals(0, child.start().waitFor());
        assertEquals("from-env", new String(zk.getData().forPath("/rt/c1/runtime/globalproperties/env"), "UTF-8"));
    }
}
