/*
 * Callback through which ABCConfiguration publishes merged non-".properties" values; removals
 * bypass it.
 */
package kd.bos.config.client.abc;

public interface SystemPropertySetter {
    public void set(String key, String value);
}
