/*
 * Wraps a Configuration so that reads of keys registered in the VarMap come back with their
 * {{name}} placeholders replaced, while all other keys pass through unchanged.
 */
package kd.bos.config.client.var;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

/**
 * @bo.ignore
 */
public class VarProxyConfiguration extends Configuration {
    private Configuration inner;
    private VarMap varMap;

    public VarProxyConfiguration(Configuration inner, VarMap varMap) {
        this.inner = inner;
        this.varMap = varMap;
    }

    @Override
    public Iterator<String> keys() {
        return inner.keys();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = inner.getProperty(key);
        // The default value is returned as given and never goes through variable substitution.
        if (value == null) {
            return defaultValue;
        }
        if (this.varMap.containsRefKey(key)) {
            return this.varMap.transform(key, value);
        }
        return value;
    }
}
