/*
 * Checks that _Properties reads from the Properties it wraps and writes through to it:
 * setProperty, put, remove and clear all show up in the origin.
 */
package kd.bos.config.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class PropertiesTest {

    @Test
    public void keepsTheWrappedPropertiesInStep() {
        Properties origin = new Properties();
        origin.setProperty("a", "1");
        _Properties p = new _Properties(origin);
        assertEquals("1", p.getProperty("a"));

        p.setProperty("b", "2");
        p.put("c", "3");
        // A null value given through setProperty leaves getProperty returning null instead of
        // throwing.
        p.setProperty("d", null);
        assertEquals("2", origin.getProperty("b"));
        assertEquals("3", origin.get("c"));
        assertNull(p.getProperty("d"));

        p.remove("a");
        assertNull(origin.getProperty("a"));
        p.clear();
        assertEquals(0, origin.size());
    }
}
