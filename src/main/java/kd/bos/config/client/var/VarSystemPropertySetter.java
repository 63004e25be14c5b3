/*
 * Registers the key's variable references when its value has placeholders, then sets the system
 * property to the substituted value.
 */
package kd.bos.config.client.var;

import kd.bos.config.client.abc.SystemPropertySetter;

/**
 * @bo.ignore
 */
public class VarSystemPropertySetter implements SystemPropertySetter {
    private VarMap varMap;

    public VarSystemPropertySetter(VarMap varMap) {
        this.varMap = varMap;
    }

    @Override
    public void set(String key, String value) {
        if (this.varMap.addRefKeyIfPossible(key, value)) {
            value = this.varMap.transform(key, value);

        }
        System.setProperty(key, value);
    }
}
