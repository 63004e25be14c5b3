/*
 * Pins StringUtils helpers down by example: parsing booleans, dropping and building prefixed names
 * with case changes, listing candidate sub-keys, and turning typed values into strings.
 */
package kd.bos.config.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void toBoolean() {
        // YES and 1 count as true; blank text and no do not.
        assertTrue(StringUtils.toBoolean("YES"));
        assertTrue(StringUtils.toBoolean("1"));
        assertFalse(StringUtils.toBoolean(" "));
        assertFalse(StringUtils.toBoolean("no"));
    }

    @Test
    public void dropAndBuildString() {
        // The text after the prefix is kept, and a true flag lower-cases its first letter; when
        // the prefix is at the very start, as in pre.Name, the input comes back unchanged.
        assertEquals("name", StringUtils.dropString("pre.", "x.pre.Name", true));
        assertEquals("Name", StringUtils.dropString("pre.", "x.pre.Name", false));
        assertEquals("pre.Name", StringUtils.dropString("pre.", "pre.Name", true));
        // A true flag upper-cases the first letter of the appended part; an empty part gives an
        // empty result.
        assertEquals("setName", StringUtils.buildString("set", "name", true));
        assertEquals("setname", StringUtils.buildString("set", "name", false));
        assertEquals("", StringUtils.buildString("set", "", true));
    }

    @Test
    public void getSubKeyGivesOneCandidateASegment() {
        // For a_b_c the list is a_c, then a_b_c, then a_b_c_c, one per segment; the dot separator
        // works the same way, and a null key gives an empty list.
        assertEquals(Arrays.asList("a_c", "a_b_c", "a_b_c_c"), StringUtils.getSubKey("a_b_c", "_"));
        assertEquals(Arrays.asList("a.c", "a.b.c", "a.b.c.c"), StringUtils.getSubKey("a.b.c", "."));
        assertTrue(StringUtils.getSubKey(null, "_").isEmpty());
    }

    @Test
    public void valueOf() {
        // Booleans become 1 or 0, and null becomes an empty string.
        assertEquals("1", StringUtils.valueOf(Boolean.class, true));
        assertEquals("5", StringUtils.valueOf(int.class, 5));
        assertEquals("", StringUtils.valueOf(Integer.class, null));
        // Arrays and maps use compact bracket forms, with the Booleans inside also written as 1
        // and 0.
        assertEquals("[1,0]", StringUtils.valueOf(Boolean[].class, new Boolean[] {true, false}));
        assertEquals("{a:1}", StringUtils.valueOf(java.util.Map.class, Collections.singletonMap("a", 1)));
        assertEquals("s", StringUtils.valueOf(String.class, "s"));
        // When a type name has a fallback after /, the fallback is used if the first type is
        // unknown; with no fallback the result is null.
        assertEquals("0", StringUtils.valueOf("no.such.Type/java.lang.Boolean", false));
        assertNull(StringUtils.valueOf("no.such.Type", false));
    }
}
