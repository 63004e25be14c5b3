package kd.bos.config.client.var;

/**
 * Callback fired once per referencing key whenever a variable that key uses is added or changed.
 */
public interface VarChangeListener {
    /**
     * 变量值变化时的回调
     * @param key 引用了这个变量的配置键
     * @param varName 发生变更的变量名
     * @param value 发生变更的变量值
     */
    void onChange(String key, String varName, String value);
}
