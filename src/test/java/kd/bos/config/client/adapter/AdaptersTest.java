/*
 * Drives a Commons Configuration AbstractConfiguration through add, set, clear of one property and
 * clear of all, and records what each adapter reports. NetflixConfiguration's inner configuration
 * is reached through its private dc field. Both adapters must report the same four events in the
 * same order.
 */
package kd.bos.config.client.adapter;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.BaseConfiguration;
import org.junit.Test;

import kd.bos.config.client.Configuration;

/**
 * The adapters pass their configuration's add, set and clear events on to listeners, once each.
 */
public class AdaptersTest {

    @Test
    public void apacheConfigurationPassesEventsOn() {
        BaseConfiguration base = new BaseConfiguration();
        // The order is: add gives k=1, set gives k=2, clearProperty gives k=null and clear gives
        // null=null.
        assertEquals(Arrays.asList("k=1", "k=2", "k=null", "null=null"), heard(new ApacheConfiguration(base), base));
    }

    @Test
    public void netflixConfigurationPassesEventsOn() throws Exception {
        NetflixConfiguration netflix = new NetflixConfiguration();
        // dc is private, so reflection with setAccessible is needed to fire events on the
        // configuration the adapter listens to.
        Field dc = NetflixConfiguration.class.getDeclaredField("dc");
        dc.setAccessible(true);
        assertEquals(Arrays.asList("k=1", "k=2", "k=null", "null=null"), heard(netflix, (AbstractConfiguration) dc.get(netflix)));
    }

    private static List<String> heard(Configuration adapter, AbstractConfiguration source) {
        List<String> heard = new ArrayList<>();
        adapter.addConfigurationChangeListener((key, value) -> heard.add(key + "=" + value));
        source.addProperty("k", "1");
        source.setProperty("k", "2");
        source.clearProperty("k");
        // Clearing everything is reported with a null key and a null value.
        source.clear();
        return heard;
    }
}
