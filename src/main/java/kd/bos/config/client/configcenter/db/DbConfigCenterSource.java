/*
 * Implements the config-center source contract with no behaviour: init and close ignore their
 * arguments, getData returns null rather than a map, and registListener keeps no callback, so no
 * change events are ever delivered.
 */
package kd.bos.config.client.configcenter.db;

import java.util.Map;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.configcenter.KConfigCenterSource;

public class DbConfigCenterSource implements KConfigCenterSource {
	
	/**
     * 基于db初始化,后续基于数据库逻辑实现即可
     * @param url
     * @param clusterName
     * @param configAppName
     * @param configtype
     */
	@Override
	public void init(String url, String clusterName, String configAppName, String configtype)
    {
        
    }

	@Override
	public Map<String, Object> getData() {
		return null;
	}

	@Override
	public void registListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent) {
	}

	/**
     * 关闭
     */
    @Override
    public void close()
    {
        
    }
    
}
