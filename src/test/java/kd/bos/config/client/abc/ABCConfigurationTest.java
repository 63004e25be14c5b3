/*
 * Tests ABCConfiguration merging two in-memory sources, where the one at index 0 wins, and passing
 * merged entries to the setter it is given, here System::setProperty. A key ending in .properties
 * is expanded into its own entries instead of being kept, and changes to it add, replace or remove
 * those entries. Each test fires changes on the sources and checks the merged value, the system
 * property and the listener record.
 */
package kd.bos.config.client.abc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.config.client.Configuration;

public class ABCConfigurationTest {

    /**
     * A source whose changes are told to its listeners.
     */
    public static class Source extends Configuration {
        /**
         * LinkedHashMap keeps insertion order, so keys() lists entries in the order they were
         * added.
         */
        private Map<String, String> entries = new LinkedHashMap<>();

        public Source with(String key, String value) {
            entries.put(key, value);
            return this;
        }

        /**
         * The map is updated before firing, so a listener that reads getProperty back sees the new
         * value; a null value removes the key.
         */
        public void change(String key, String value) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, value);
            }
            fireConfigurationChanged(key, value);
        }

        @Override
        public Iterator<String> keys() {
            // Iterates over a copy of the keys, so callers can keep iterating while change edits
            // the map.
            return new ArrayList<>(entries.keySet()).iterator();
        }

        @Override
        public String getProperty(String key, String defaultValue) {
            return entries.getOrDefault(key, defaultValue);
        }
    }

    private Source high = new Source();
    private Source low = new Source();
    private List<String> heard = new ArrayList<>();

    @Before
    public void clear() {
        // System properties outlive each test and merge() writes into them, so the keys used here
        // are cleared first.
        for (String key : new String[] {"k", "only.low", "a", "b", "c", "d", "x.properties"}) {
            System.clearProperty(key);
        }
    }

    private ABCConfiguration merge() {
        // high is index 0 and low is index 1.
        ABCConfiguration abc = new ABCConfiguration(new Configuration[] {high, low}, System::setProperty);
        abc.addConfigurationChangeListener((key, value) -> heard.add(key + "=" + value));
        return abc;
    }

    @Test
    public void theLowerIndexWins() {
        high.with("k", "high");
        low.with("k", "low").with("only.low", "l");
        ABCConfiguration abc = merge();
        assertEquals("high", abc.getProperty("k"));
        assertEquals("l", System.getProperty("only.low"));
        assertEquals("high", System.getProperty("k"));

        // A change in the lower source, under a key the higher one holds, leaves both the merged
        // value and the system property at high.
        low.change("k", "low2");
        assertEquals("high", abc.getProperty("k"));
        assertEquals("high", System.getProperty("k"));
        // Removing k from high falls back to low's current value, low2.
        high.change("k", null);
        assertEquals("low2", abc.getProperty("k"));
        assertEquals("low2", System.getProperty("k"));
        low.change("k", null);
        assertNull(abc.getProperty("k"));
        assertNull(System.getProperty("k"));
        // Once no source holds k, the last event for it reports null.
        assertEquals("k=null", heard.get(heard.size() - 1));
    }

    @Test
    public void aPropertiesKeyMergesItsEntries() {
        high.with("b", "high");
        // x.properties is parsed into a, b and d; b stays high because high's plain entry outranks
        // low, and x.properties itself never reaches system properties.
        low.with("x.properties", "a=1\nb=2\nd=4");
        ABCConfiguration abc = merge();
        assertEquals("1", abc.getProperty("a"));
        assertEquals("high", abc.getProperty("b"));
        assertEquals("4", System.getProperty("d"));
        assertNull(System.getProperty("x.properties"));

        // The new content drops d, adds c and updates a; the dropped key is fired as d=null.
        low.change("x.properties", "a=2\nb=3\nc=3");
        assertEquals("2", System.getProperty("a"));
        assertEquals("3", abc.getProperty("c"));
        assertEquals("high", abc.getProperty("b"));
        assertNull(abc.getProperty("d"));
        assertNull(System.getProperty("d"));
        assertEquals(true, heard.contains("d=null"));

        // Removing the whole key removes every entry it gave, but b is still served by high.
        low.change("x.properties", null);
        assertNull(abc.getProperty("a"));
        assertNull(System.getProperty("c"));
        assertEquals("high", abc.getProperty("b"));
    }

    @Test
    public void aPropertiesKeyAddedBesideAnotherSourcesMerges() {
        low.with("x.properties", "a=1");
        ABCConfiguration abc = merge();
        // A .properties key that arrives later in the higher source merges over the lower one's
        // entry, taking a from 1 to 2.
        high.change("x.properties", "a=2");
        assertEquals("2", abc.getProperty("a"));
        assertEquals("2", System.getProperty("a"));
    }
}
