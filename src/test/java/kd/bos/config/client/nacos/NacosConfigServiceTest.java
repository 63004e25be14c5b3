/*
 * Publishes three configs to an in-process Nacos HTTP server, points configUrl at it and builds a
 * CommonConfiguration over the nacos ConfigService for app1. It checks the first load, then
 * republishes prop.properties with a different complex.dataids list and waits for the listener to
 * see the new dataId.
 */
package kd.bos.config.client.nacos;

import static kd.bos.config.client.TestSupport.await;
import static kd.bos.config.client.TestSupport.publish;
import static kd.bos.config.client.TestSupport.startNacos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.config.client.ConfigService;
import kd.bos.config.client.ConfigServiceFactory;
import kd.bos.config.client.adapter.CommonConfiguration;
import nacos.NacosServer;

/**
 * complex.dataids loads each listed dataId as one value, and follows the list as it changes;
 * "{nil}" stands for an empty value.
 */
public class NacosConfigServiceTest {

    /**
     * Kept static so the class teardown can stop it; startNacos picks a free port on each run.
     */
    private static NacosServer server = new NacosServer();

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void complexDataIdsAndNil() throws Exception {
        int port = startNacos(server);
        // Published under group app1, the same name given to setConfigAppName below;
        // complex.dataids lists x.properties.
        publish(port, "app1", "prop.properties", "a=1\nb={nil}\ncomplex.dataids=x.properties\n");
        publish(port, "app1", "x.properties", "p={nil}");
        publish(port, "app1", "y.yaml", "q: {nil}");
        System.setProperty("configUrl", "127.0.0.1:" + port);
        ConfigService service = ConfigServiceFactory.getConfigService("nacos");
        service.setConfigAppName("app1");
        CommonConfiguration configuration = new CommonConfiguration(service);
        Map<Object, Object> heard = new ConcurrentHashMap<>();
        configuration.addConfigurationChangeListener((key, value) -> heard.put(key, String.valueOf(value)));

        Iterator<String> keys = configuration.keys();
        // The listed dataId comes first among the keys.
        assertEquals("x.properties", keys.next());
        assertEquals("", configuration.getProperty("b"));
        // x.properties is kept whole as one value, with {nil} turned into an empty value: p=.
        assertEquals("p=", configuration.getProperty("x.properties"));
        // The list key itself is not exposed as a property.
        assertNull(configuration.getProperty("complex.dataids"));

        publish(port, "app1", "prop.properties", "a=1\ncomplex.dataids=y.yaml\n");
        // the dropped dataId's null is fired before the new dataId loads
        await(() -> "q: {nil}".equals(heard.get("y.yaml")));
        // String.valueOf in the listener turns a null value into the text null.
        assertEquals("null", heard.get("x.properties"));
        assertNull(configuration.getProperty("x.properties"));
        assertEquals("q: {nil}", configuration.getProperty("y.yaml"));
        // b is missing from the new prop.properties, so its removal is also heard as null.
        assertEquals("null", heard.get("b"));
    }
}
