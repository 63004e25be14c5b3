/*
 * Covers {{name}} substitution at three levels: VarUtils over a plain map, VarItem for a single
 * variable, and VarMap over a configuration source. VarMap passes source changes to a callback
 * that names the key, the variable and the new value.
 */
package kd.bos.config.client.var;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.config.client.abc.ABCConfigurationTest;
import kd.bos.config.client.util.VarUtils;

public class VariablesTest {

    @Test
    public void varUtilsMatchesNamesWithoutCaseOrSpaces() {
        Map<String, String> vars = new HashMap<>();
        // Keys with a different case or stray spaces still match {{ host }} and {{PORT}}, and the
        // $ in 1$2 is copied as plain text.
        vars.put("Host ", "h");
        vars.put("port", "1$2");
        assertEquals("h:1$2/", VarUtils.get("{{ host }}:{{PORT}}/", vars));
    }

    @Test
    public void varUtilsLeavesUnclosedBracesAsTheyAre() {
        // Without a closing }}, the text comes back unchanged.
        assertEquals("a{{b} c", VarUtils.get("a{{b} c", new HashMap<>()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void varUtilsRefusesAnUnknownVariable() {
        // VarUtils rejects an unknown variable, unlike VarMap below.
        VarUtils.get("{{nope}}", new HashMap<>());
    }

    @Test
    public void varItemKeepsDollarSignsAndBackslashes() {
        // The value is a$1 followed by a backslash; both special characters must survive
        // replacement, giving xa$1 and the backslash.
        VarItem item = new VarItem("p", "a$1\\");
        assertEquals("xa$1\\", item.transform("x{{p}}"));
        item.setVarValue("$2\\d");
        assertEquals("x$2\\d", item.transform("x{{p}}"));
    }

    @Test
    public void varMapResolvesAndTellsTheKeysThatUseAVariable() {
        // Set so that {{appName}} resolves to app1.
        System.setProperty("clusterName", "c1");
        System.setProperty("appName", "app1");
        ABCConfigurationTest.Source source = new ABCConfigurationTest.Source().with("host", "h1");
        List<String> heard = new ArrayList<>();
        VarMap varMap = new VarMap(source, (key, varName, value) -> heard.add(key + ":" + varName + "=" + value));

        // Returns true because url refers to a known variable; the unknown {{nope}} is left as it
        // stands instead of being rejected.
        assertTrue(varMap.addRefKeyIfPossible("url", "{{host}}/{{appName}}/{{nope}}"));
        assertEquals("h1/app1/{{nope}}", varMap.transform("url", "{{host}}/{{appName}}/{{nope}}"));
        // Changing host fires the callback once, for the one key that refers to it.
        source.change("host", "h2");
        assertEquals("[url:host=h2]", heard.toString());
        assertEquals("h2/app1/{{nope}}", varMap.transform("url", "{{host}}/{{appName}}/{{nope}}"));
        // Once host is gone, {{host}} is left unresolved.
        source.change("host", null);
        assertEquals("{{host}}", varMap.transform("url", "{{host}}"));
    }
}
