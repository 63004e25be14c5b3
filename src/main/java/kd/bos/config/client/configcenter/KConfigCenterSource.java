/*
 * Contract for a config-center backend that is located by init, returns its full data and pushes
 * changes to a CallBackEvent.
 */
package kd.bos.config.client.configcenter;

import java.util.Map;

public interface KConfigCenterSource {
    public void init(String url,String cluster,String app,String type);
    public Map<String,Object> getData();
    public void registListener(KConfigCenterConfigurationSource.CallBackEvent listener);
    public void close();
}
