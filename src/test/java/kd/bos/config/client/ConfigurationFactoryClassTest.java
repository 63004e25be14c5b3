/*
 * Each case loads ConfigurationFactory fresh in an isolated loader, so the factory is chosen again
 * under the configureClassName that the case writes. The class name of the global configuration
 * shows which factory answered.
 */
package kd.bos.config.client;

import static kd.bos.config.client.TestSupport.isolated;
import static kd.bos.config.client.TestSupport.zooKeeper;
import static org.junit.Assert.assertEquals;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

import kd.bos.config.client.abc.SystemPropertiesConfiguration;
import kd.bos.config.client.var.VarProxyConfiguration;

/**
 * The setting configureClassName picks the ConfigurationFactory; a class that cannot load falls
 * back to ConfigurationFactoryNew. Each case runs in a class loader of its own.
 */
public class ConfigurationFactoryClassTest {

    /**
     * Its by-path lookup returns null, since only the global configuration is checked here.
     */
    public static class CustomFactory extends ConfigurationFactory {
        @Override
        public Configuration _getGlobalConfiguration() {
            return new SystemPropertiesConfiguration();
        }

        @Override
        protected Configuration _getConfigurationByPath(String path) {
            return null;
        }
    }

    @Test
    public void theSettingPicksTheFactory() throws Exception {
        System.setProperty("configureClassName", CustomFactory.class.getName());
        assertEquals(SystemPropertiesConfiguration.class.getName(), globalConfigurationClass());
    }

    @Test
    public void aClassThatCannotLoadFallsBack() throws Exception {
        // A test server runs for the length of this case, so the fallback factory's global
        // configuration can be built against it.
        try (TestingServer server = zooKeeper("")) {
            System.setProperty("configureClassName", "no.such.Factory");
            assertEquals(VarProxyConfiguration.class.getName(), globalConfigurationClass());
        }
    }

    private static String globalConfigurationClass() throws Exception {
        ClassLoader loader = isolated();
        // The true argument initialises the class at once in the isolated loader, independent of
        // any copy already loaded by the test's own loader.
        Object global = Class.forName(ConfigurationFactory.class.getName(), true, loader).getMethod("getGlobalConfiguration").invoke(null);
        return global.getClass().getName();
    }
}
