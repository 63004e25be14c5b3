/*
 * Checks how ConfigUtils builds ZooKeeper paths under the root taken from configUrl, and how it
 * derives configUrl.type either from the text before @ or from an explicit property.
 */
package kd.bos.config.client.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigUtilsTest {

    @BeforeClass
    public static void root() {
        System.setProperty("configUrl", "127.0.0.1:2181/base");
        System.clearProperty("configUrl.type");
        // Computes a path while configUrl points at /base; paths still expects that root even if
        // it runs after tests that change configUrl.
        ConfigUtils.getCommonVarPath("c1");
    }

    @Before
    public void clearType() {
        // getConfigUrlType writes the type it derives back to configUrl.type, so the property is
        // cleared before each test.
        System.clearProperty("configUrl.type");
    }

    @Test
    public void paths() {
        assertEquals("/base/c1/config/common/var", ConfigUtils.getCommonVarPath("c1"));
        assertEquals("/base/c1/config/common/prop", ConfigUtils.getCommonPropertyPath("c1"));
        assertEquals("/base/c1/config/app1/prop", ConfigUtils.getAppPropertyPath("c1", "app1"));
        assertEquals("/base/c1/config/app1/service", ConfigUtils.getAppServicePath("c1", "app1"));
        assertEquals("/base/c1/config/app1/var", ConfigUtils.getConfigPath("c1", "app1", "var"));
    }

    @Test
    public void typeFromTheSchema() {
        // The schema before @ is lower-cased: DB gives db.
        System.setProperty("configUrl", "DB@jdbc:x");
        assertEquals("db", ConfigUtils.getConfigUrlType());
        assertEquals("db", System.getProperty("configUrl.type"));
        System.clearProperty("configUrl.type");
        System.setProperty("configUrl", "mc@host");
        assertEquals("mc", ConfigUtils.getConfigUrlType());
    }

    @Test
    public void zookeeperByDefault() {
        // An unknown schema such as other falls back to zookeeper, while an explicit
        // configUrl.type wins once trimmed.
        System.setProperty("configUrl", "other@host");
        assertEquals("zookeeper", ConfigUtils.getConfigUrlType());
        System.setProperty("configUrl.type", " nacos ");
        assertEquals("nacos", ConfigUtils.getConfigUrlType());
    }
}
