/*
 * Publishes four dataIds to a Nacos server on a local port, then points the settings at that
 * server. It checks the merged global configuration: the app beats common, common-only keys and
 * resolved placeholders appear as system properties, {nil} reads as empty, and dataIds listed in
 * complex.dataids are loaded. Later publishes, including creating a listed dataId that did not
 * exist yet, must reach the configuration.
 */
package kd.bos.config.client;

import static kd.bos.config.client.TestSupport.await;
import static kd.bos.config.client.TestSupport.publish;
import static kd.bos.config.client.TestSupport.startNacos;
import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.config.client.util.ConfigUtils;
import nacos.NacosServer;

/**
 * The Nacos job, against the stand-in server: prop.properties of the app and of common,
 * var.properties and a complex dataId merge into the global configuration, and stay live.
 */
public class NacosJobTest {

    private static NacosServer server = new NacosServer();

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void mergesResolvesAndFollowsNacos() throws Exception {
        int port = startNacos(server);
        // complex.dataids names extra dataIds separated by a comma and a space, and
        // later.properties is not published yet.
        publish(port, "app1", "prop.properties", "k=from-app\nurl=http://{{host}}/x\ncomplex.dataids=extra.properties, later.properties\n");
        publish(port, "app1", "extra.properties", "extra.key=from-extra\n");
        // empty={nil} is expected to read back as the empty string.
        publish(port, "common", "prop.properties", "k=from-common\nonly.common=c\nempty={nil}\n");
        publish(port, "common", "var.properties", "host=h1\n");
        // The settings are written after publishing and before the first getGlobalConfiguration
        // call.
        System.setProperty("configUrl.type", "nacos");
        System.setProperty("configUrl", "127.0.0.1:" + port);
        System.setProperty("clusterName", "c1");
        System.setProperty("appName", "app1");

        Configuration global = ConfigurationFactory.getGlobalConfiguration();
        Map<Object, Object> heard = new ConcurrentHashMap<>();
        global.addConfigurationChangeListener(heard::put);

        assertEquals("from-app", global.getProperty("k"));
        assertEquals("c", System.getProperty("only.common"));
        assertEquals("", global.getProperty("empty"));
        assertEquals("from-extra", global.getProperty("extra.key"));
        assertEquals("http://h1/x", System.getProperty("url"));

        // The whole dataId is republished with only k changed, and the listener is expected to
        // hear k.
        publish(port, "app1", "prop.properties", "k=changed\nurl=http://{{host}}/x\ncomplex.dataids=extra.properties, later.properties\n");
        await(() -> "changed".equals(heard.get("k")));
        assertEquals("changed", global.getProperty("k"));

        publish(port, "app1", "extra.properties", "extra.key=extra-changed\n");
        // This change is checked through getProperty instead of the listener.
        await(() -> "extra-changed".equals(global.getProperty("extra.key")));
        // later.properties was named in complex.dataids before it existed, so creating it is
        // expected to bring later.key in.
        publish(port, "app1", "later.properties", "later.key=created\n");
        await(() -> "created".equals(System.getProperty("later.key")));

        Configuration common = ConfigurationFactory.getConfigurationByPath(ConfigUtils.getCommonPropertyPath("c1"));
        // Only common's prop configuration is read here, and only.common is one of its entries.
        assertEquals("c", common.toMap().get("only.common"));
    }
}
