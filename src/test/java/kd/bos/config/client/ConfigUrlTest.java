/*
 * Each lookup loads ZookeeperConfigService by reflection inside a fresh isolated loader and calls
 * its getConfigUrl. The loader decides which /app.properties and service registrations exist,
 * while the configUrl setting is a JVM-wide system property.
 */
package kd.bos.config.client;

import static kd.bos.config.client.TestSupport.isolated;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.config.client.configurl.ConfigUrlService;

/**
 * A ConfigUrlService wins over /app.properties, which wins over the configUrl setting. Each case
 * runs in a class loader of its own, with its own /app.properties and service registrations.
 */
public class ConfigUrlTest {

    public static class FixedConfigUrl implements ConfigUrlService {
        @Override
        public String getConfigUrl() {
            return "spi-host:1";
        }
    }

    private static final String SERVICES = "META-INF/services/" + ConfigUrlService.class.getName();

    @Test
    public void serviceThenFileThenSetting() throws Exception {
        System.setProperty("configUrl", "setting-host:3");
        // With no file and no service, the setting made above is the answer.
        assertEquals("setting-host:3", configUrl(isolated()));
        // This loader has both a file and a registered service, and the service's url wins.
        assertEquals("spi-host:1", configUrl(isolated("app.properties", "configUrl=file-host:2",
                SERVICES, FixedConfigUrl.class.getName())));
        assertEquals("file-host:2", configUrl(isolated("app.properties", "configUrl=file-host:2")));
        // Reading the file is also expected to copy its url into the configUrl system property,
        // replacing setting-host:3.
        assertEquals("file-host:2", System.getProperty("configUrl"));
    }

    @Test
    public void startupFailsWithoutAConfigUrl() throws Exception {
        System.clearProperty("configUrl");
        ClassLoader loader = isolated();
        try {
            // The false argument leaves the class uninitialised, so its static initialiser runs
            // only at invoke, and its failure arrives wrapped in ExceptionInInitializerError.
            Class.forName(ConfigurationFactory.class.getName(), false, loader).getMethod("getGlobalConfiguration").invoke(null);
            fail();
        } catch (ExceptionInInitializerError e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("Config Url not assigned"));
        }
    }

    private static String configUrl(ClassLoader loader) throws Exception {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // For the call, the isolated loader is made the thread's context loader, and the finally
        // block restores the previous one so later tests are unaffected.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Object service = Class.forName("kd.bos.config.client.zk.ZookeeperConfigService", true, loader).newInstance();
            return (String) service.getClass().getMethod("getConfigUrl").invoke(service);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
