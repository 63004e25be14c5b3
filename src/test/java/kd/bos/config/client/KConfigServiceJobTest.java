/*
 * Saves entries through the ZooKeeper save source under root /root and cluster c1, then checks the
 * global configuration. For the same key, the app's value beats common's. A {{host}} placeholder
 * in common's prop is filled from common's var. Later saves and deletes reach both a listener and
 * getProperty. The same entries can also be read by path, and getConfigNames lists the saved apps.
 */
package kd.bos.config.client;

import static kd.bos.config.client.TestSupport.await;
import static kd.bos.config.client.TestSupport.map;
import static kd.bos.config.client.TestSupport.zooKeeper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.config.client.configcenter.KConfigCenterConfiguration;
import kd.bos.config.client.configcenter.KConfigCenterFactory;
import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.config.client.util.ConfigUtils;

/**
 * The K config center service over ZooKeeper: entries saved through the save source merge into the
 * global configuration, and later saves and deletes reach it.
 */
public class KConfigServiceJobTest {

    private static TestingServer server;

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void savedEntriesMergeAndStayLive() throws Exception {
        // This is set before the first global configuration is built, so the factory takes the K
        // config service into account.
        System.setProperty("enableKConfigService", "true");
        server = zooKeeper("/root");
        // The root goes in the url after the address, and ZKFactory keys the client on the address
        // alone.
        String url = server.getConnectString() + "/root";
        KConfigCenterSourceSave save = KConfigCenterFactory.getSourceForSave("zookeeper", url, "c1");
        save.save("app1", "prop", Collections.singletonMap("k", "from-app"));
        save.save("common", "prop", map("k", "from-common", "url", "http://{{host}}/x", "list", "a,b"));
        save.save("common", "var", Collections.singletonMap("host", "h1"));
        // built before the factory turns list splitting off for every configuration
        assertEquals("a,b", new KConfigCenterConfiguration(url, "c1", "common", "prop").getProperty("list"));

        Configuration global = ConfigurationFactory.getGlobalConfiguration();
        Map<Object, Object> heard = new ConcurrentHashMap<>();
        // A delete reports a null value, which a ConcurrentHashMap cannot store. String.valueOf
        // turns it into the text null, and the delete check below waits for that text.
        global.addConfigurationChangeListener((key, value) -> heard.put(key, String.valueOf(value)));
        assertEquals("from-app", global.getProperty("k"));
        // The resolved value is checked in the system properties, which the merge writes.
        assertEquals("http://h1/x", System.getProperty("url"));

        save.save("app1", "prop", Collections.singletonMap("added", "new"));
        await(() -> "new".equals(heard.get("added")));
        assertEquals("new", global.getProperty("added"));
        // Only the key matters to delete, so a null map value is fine.
        save.delete("app1", "prop", Collections.singletonMap("added", null));
        await(() -> "null".equals(heard.get("added")));
        assertNull(global.getProperty("added"));

        Configuration app = ConfigurationFactory.getConfigurationByPath(ConfigUtils.getAppPropertyPath("c1", "app1"));
        assertEquals("from-app", app.getProperty("k"));
        // The names are the children of the cluster's config node, one for each app saved above.
        assertEquals(new HashSet<>(Arrays.asList("app1", "common")), new HashSet<>(save.getConfigNames()));
    }
}
