/*
 * Keeps named variables and substitutes them into configuration values written with {{name}}
 * placeholders. The variables come from the given Configuration, one entry per key, plus
 * clusterName and appName for the running instance. A separate map records which configuration
 * keys use which variables, and each variable also records the keys that use it. When the
 * Configuration reports a change, the variable is updated and the VarChangeListener is called once
 * for each key that uses it, so those keys can be read again through transform.
 */
package kd.bos.config.client.var;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.config.client.Configuration;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;

/**
 * @bo.ignore
 */
public class VarMap extends HashMap<String, VarItem> {
    private static final Pattern pattern = Pattern.compile("(?<=\\{\\{)(.+?)(?=\\}\\})");
    // key: ${configurationKey}, value: [varName]
    private HashMap<String, List<String>> refKey2Var = new HashMap<>();
    private Configuration conf;
    private VarChangeListener listener;

    public VarMap(Configuration conf, VarChangeListener listener) {
        this.conf = conf;
        this.listener = listener;
        // System variables go in first, so a configuration key named clusterName or appName
        // replaces them in the loop below.
        initSystemVar();
        Iterator<String> iter = conf.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = conf.getProperty(key);
            put(key, new VarItem(key, value));
        }
        // The change listener is attached only after every variable has been loaded.
        initListener();
    }

    @Override
    public void clear() {
        conf.clearListeners();
    }

    private void initSystemVar() {
        put("clusterName", new VarItem("clusterName", Instance.getClusterName()));
        put("appName", new VarItem("appName", Instance.getAppName()));
    }

    private void initListener() {
        conf.addConfigurationChangeListener(new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object value) {
                onVarChange((String) key, (String) value);
            }
        });
    }

    /**
     * A null value means the variable was deleted, and no listener is called in that case. A newly
     * created item has no refs yet, so no listener is called for it either. Only an existing item
     * notifies the keys that use it.
     */
    private void onVarChange(String varName, String value) {
        if (value == null) {
            this.remove(varName);
        } else {
            VarItem varItem = this.get(varName);
            if (varItem == null) {
                varItem = new VarItem(varName, value);
                put(varName, varItem);
            } else {
                varItem.setVarValue(value);
            }
            for (String refKey : varItem.getRefs()) {
                listener.onChange(refKey, varName, value);
            }
        }
    }

    public String transform(String key, String value) {
        List<String> varNames = refKey2Var.get(key);
        if (varNames == null) {
            return value;
        }

        for (String varName : varNames) {
            VarItem varItem = this.get(varName);
            if (varItem != null) {
                value = varItem.transform(value);
            }
        }
        return value;
    }

    public boolean containsRefKey(String key) {
        return refKey2Var.containsKey(key);
    }

    /**
     * Returns true only when the value holds at least one {{name}} placeholder, and in that case
     * the key is registered.
     */
    public boolean addRefKeyIfPossible(String key, String value) {
        List<String> varNames = extractVars(value);
        if (varNames != null) {
            addRef(key, varNames);
            return true;
        }
        return false;
    }

    private static List<String> extractVars(String value) {
        Matcher matcher = pattern.matcher(value);
        ArrayList<String> list = new ArrayList<>(2);
        while (matcher.find()) {
            String group = matcher.group();
            if (!list.contains(group)) {
                list.add(group);
            }
        }
        // Repeated names are kept once, and the method returns null rather than an empty list when
        // there is no placeholder.
        return list.size() > 0 ? list : null;
    }

    /**
     * Replaces any list already stored for the key. Only variables that already exist get the
     * back-reference, so a variable added later does not know about this key.
     */
    public void addRef(String key, List<String> varNames) {
        refKey2Var.put(key, varNames);
        for (String varName : varNames) {
            VarItem varItem = this.get(varName);
            if (varItem != null) {
                varItem.addRef(key);
            }
        }
    }

    /**
     * Undoes addRef for the key, removing it from both directions of the mapping.
     */
    public void removeRef(String key) {
        List<String> varNames = refKey2Var.remove(key);
        for (String varName : varNames) {
            VarItem varItem = this.get(varName);
            if (varItem != null) {
                varItem.removeRef(key);
            }
        }
    }

    public static void main(String[] args) {
        String url = "http://{{ip}}:{{port}}/";
        List<String> vars = extractVars(url);
        for (String varName : vars) {
            String pattern = "\\{\\{" + varName + "\\}\\}";
            url = url.replaceAll(pattern, "value");
        }
    }
}
