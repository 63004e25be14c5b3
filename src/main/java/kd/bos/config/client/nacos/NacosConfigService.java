/*
 * Loads one application's configuration from a Nacos config server and keeps it live in
 * innerConfigMap, which getProperty reads. The group and main dataId are set by setConfigAppName
 * or setConfigPath, and keys() must then be called to fetch that dataId and register its listener;
 * until then the map is empty. Each load parses the main content as properties: scalar entries
 * become individual keys, while the dataIds named in complex.dataids are fetched and stored whole,
 * each with its own listener. Additions, changes and removals are reported through
 * fireConfigurationChanged, and reloads and complex-listener updates are serialized on this
 * object's lock.
 */
package kd.bos.config.client.nacos;

import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

import kd.bos.config.client.AbstractConfigService;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.nacos.NacosFactory;
import kd.bos.config.client.util.StringUtils;
import kd.bos.util.SystemProperties;

import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * nacos 配置服务
 */
public class NacosConfigService extends AbstractConfigService {
	
	private static Logger logger = Logger.getLogger(NacosConfigService.class);
	
	/**
	 * Key in the main content whose comma-separated value names extra dataIds to load whole.
	 */
	private static final String COMPLEX_DATAIDS = "complex.dataids";
	
	private static final String COMPLEX_PROPERTIES_SUFFIX = ".properties";
	
	/**
	 * Marker in server content meaning an empty string. A trimmed simple value equal to it becomes
	 * "", and in .properties complex dataIds every occurrence is replaced.
	 */
	private static final String EMPTY_VALUE_NIL = "{nil}";
	
	/**
	 * Maps simple keys to their values and complex dataIds to their full text. The whole map is
	 * replaced on each reload, so code must read the field anew rather than keep a reference.
	 */
	private Map<String,String> innerConfigMap = Collections.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Registered complex dataIds and their listeners. Its key set tells loadSimpleConfig which
	 * entries to carry across a reload, and it is read and replaced only inside the load methods.
	 */
	private Map<String,Listener> complexDataId_listener_map = new HashMap<String,Listener>();
	
	private String configAppName;
	
	private String nacosConfigUrl;
	
	private String namespace;
	
	private String group;
	
	/**
	 * Default main dataId. setConfigAppName("var") and setConfigPath can replace it, and no call
	 * sets it back.
	 */
	private String dataId = "prop.properties";
	
	private kd.bos.nacos.NacosConfigService configService;

	/**
	 * getConfigUrl comes from the parent class; without a URL no client can be built, so
	 * construction fails at once.
	 */
	public NacosConfigService() {
		this.nacosConfigUrl = getConfigUrl();
		if(nacosConfigUrl == null) {
			throw new KDException(BosErrorCode.nacosConfiguration,new Object[]{"nacosConfigUrl not assigned,configServer.extra.nacos.configUrl"});
		}
		this.configService = NacosFactory.getNacosConfigClient(nacosConfigUrl);
		this.namespace = NacosFactory.getNacosNamespace(nacosConfigUrl);
	}


	@Override
	public void setConfigAppName(String configAppName) {
		this.configAppName = configAppName;
		this.group = configAppName;
		// Example: app "var" gives group "common" and dataId "var.properties". With
		// nacos.namespace.inone=true and cluster "c1", the group becomes "c1_common".
		if(configAppName.equals("var")) {
			this.group = "common";
			this.dataId = "var.properties";
		}
		String namespaceInone = SystemProperties.getWithEnv("nacos.namespace.inone", "false");
		boolean namespaceInoneFlag = Boolean.parseBoolean(namespaceInone);
		if(namespaceInoneFlag) {
			group = Instance.getClusterName()+"_"+group;
		}
	}
	
	@Override
	public void setConfigPath(String configPath) {
		
		if(configPath.equals(ConfigUtils.getCommonPropertyPath(Instance.getClusterName()))) {	//公共配置文件
			setConfigAppName("common");
		}
		else if(configPath.equals(ConfigUtils.getCommonVarPath(Instance.getClusterName()))) {	//公共变量
			setConfigAppName("var");
		}
		else {
			// Otherwise the path's last two segments decide: "/x/myapp/service" gives app "myapp"
			// and dataId "service.properties", and any other last segment leaves dataId as it was.
			// A path with no "/" throws ArrayIndexOutOfBoundsException.
			String[] tempArray = configPath.split("/");
			String configAppName = tempArray[tempArray.length-2];
			setConfigAppName(configAppName);
			String propertyOrService = tempArray[tempArray.length - 1];
			if (propertyOrService.equals("service")) {
				dataId = "service.properties";
			}
		}
		
	}
 
	@Override
	public Iterator<String> keys() {
		String config = null;
		try {
			// Fetches the main dataId and registers a listener so later pushes reload it; reload
			// errors inside the listener are logged.
			config = configService.getConfigAndSignListener(dataId,group,new Listener() {
	            public void receiveConfigInfo(String config) {
	            	try {
	            		loadProperties(config);
					} catch (NacosException e) {
						logger.error("reload config error,group="+getGroup()+",dataId="+getDataId(), e);
					}
	            }

				@Override
				public Executor getExecutor() {
					return null;
				}
	        });
			
			loadProperties(config);
		} catch (NacosException e) {
			throw new KDException(BosErrorCode.nacosConfiguration,"getConfigError,namespace="+getNacosNamespace()+",group="+getGroup()+",dataId="+getDataId(),e);
		}
		
		// Keys ending in .properties, such as complex dataId "a.properties", come first in the
		// returned order, then the rest. The list is a snapshot, so later reloads do not change
		// it.
		Set<String> innerConfigKeySet = innerConfigMap.keySet();
		List<String> tempKeyList = new ArrayList<String>(innerConfigKeySet.size());
		for(String tempConfigKey : innerConfigKeySet) {
			if(tempConfigKey.endsWith(COMPLEX_PROPERTIES_SUFFIX)) {
				tempKeyList.add(tempConfigKey);
			}
		}
		for(String tempConfigKey : innerConfigKeySet) {
			if(!tempKeyList.contains(tempConfigKey)) {
				tempKeyList.add(tempConfigKey);
			}
		}
		return tempKeyList.iterator();
	}
	
	/**
	 * Synchronized so that a push through the main listener and a call from keys() never rebuild
	 * the maps at the same time.
	 */
	private synchronized void loadProperties(String propConfig) throws NacosException {

		// Empty or missing content drops every simple key, firing each as null, and every complex
		// dataId together with its listener.
		if (StringUtils.isEmpty(propConfig)) {
			loadSimpleConfig(new HashMap<String,Object>());
			removeComplexConfigAndListener(null);
			return;
		}
		
		Properties properties = new Properties();
		StringReader reader = new StringReader(propConfig);
		try {
			properties.load(reader);
		} catch (IOException e) {
			throw new KDException(e,BosErrorCode.nacosConfiguration,new Object[]{e.getMessage()});
		}
		
		// complex.dataids is turned from a comma string into a List so loadComplexConfig can cast
		// it; items are trimmed here.
		Map<String,Object> configMap = new HashMap<String,Object>((Map)properties);
		// complex.dataids is taken out before loadSimpleConfig; re-put as a List, it fails the
		// scalar type check there and never becomes a simple key. Example: " a.properties , b.yml
		// " gives [a.properties, b.yml].
		Object complexDataIdsObject = configMap.remove(COMPLEX_DATAIDS);
		if(complexDataIdsObject != null) {
			String[] tempDataIdsArray = complexDataIdsObject.toString().trim().split("\\s*,\\s*");
			List<String> complexDataIdList = new ArrayList<String>();
			Collections.addAll(complexDataIdList, tempDataIdsArray);
			configMap.put(COMPLEX_DATAIDS, complexDataIdList);
		}
		
		// Simple keys go first: loadSimpleConfig keeps complex entries according to the listener
		// map as it stands, and loadComplexConfig updates that map afterwards.
		loadSimpleConfig(configMap);
		loadComplexConfig(configMap);
	}
	
	
	/**
	 * Same flow for YAML content. Nested maps and lists are skipped as non-scalar, so
	 * complex.dataids must be a YAML list for the cast in loadComplexConfig. Unlike
	 * loadProperties, empty content leaves the simple keys in place.
	 */
	private void loadYaml(String propConfig) throws NacosException {
		
		if (StringUtils.isEmpty(propConfig)) {
			removeComplexConfigAndListener(null);
			return;
		}
		
		Yaml snakeYaml = new Yaml();
		Map<String, Object> configMap = snakeYaml.load(propConfig);
		loadSimpleConfig(configMap);
		loadComplexConfig(configMap);
	}

	private void loadSimpleConfig(Map<String, Object> configMap) {
		// Works on a copy so the live map stays whole until the swap at the end.
		Map<String,String> allConfigMap = new HashMap<String, String>(this.innerConfigMap);
		Map<String,String> complexConfigMap = new HashMap<String, String>();
		
		// Complex dataId entries are set aside so the removal pass below does not treat them as
		// stale simple keys.
		if(complexDataId_listener_map.size() > 0) {
			Set<String> complexDataIdSet = complexDataId_listener_map.keySet();
			for(String tempComplexDataId : complexDataIdSet) {
				String tempComplexValue = allConfigMap.remove(tempComplexDataId);
				complexConfigMap.put(tempComplexDataId, tempComplexValue);
			}
		}
		
		Map<String,String> simpleConfigMap = allConfigMap;
		
		// Example: old {a=1, b=2} and new content {a=3} fire b as null and drop it, then set a and
		// fire it as 3.
		Iterator<String> simpleDataIdIt = simpleConfigMap.keySet().iterator();
		while(simpleDataIdIt.hasNext()) {
			String tempSimpleDataId = simpleDataIdIt.next().trim();
			if(!configMap.containsKey(tempSimpleDataId)) {
				fireConfigurationChanged(tempSimpleDataId, null);
				simpleDataIdIt.remove();
			}
		}
		for(Map.Entry<String,Object> entry : configMap.entrySet()){
			String key = entry.getKey().trim();
			Object value = entry.getValue();
			// Only scalar values are kept, turned into trimmed strings (Integer 5 becomes "5").
			// Every kept key is fired, even when its value is unchanged.
			if (! (value instanceof String) &&
					! (value instanceof Integer) &&
					! (value instanceof Boolean ) &&
					! (value instanceof Float) &&
					! (value instanceof Double) &&
					! (value instanceof Long)) {
				continue;
			}
			String valueString = value.toString().trim();
			if(valueString.equals(EMPTY_VALUE_NIL)) {
				valueString = "";
			}
			simpleConfigMap.put(key, valueString);
			fireConfigurationChanged(key,valueString);
		}
		
		// Complex entries go back unchanged, including null for a dataId whose content was never
		// found, which getProperty then treats as absent.
		allConfigMap.putAll(complexConfigMap);
		// The whole map is swapped in at the end, so readers never see the map half rebuilt; a
		// complex listener's put waits for the reload, so it is not lost with the old map.
		this.innerConfigMap = Collections.synchronizedMap(allConfigMap);
	}


	private void loadComplexConfig(Map<String, Object> configMap) throws NacosException {
		
		// Listeners are reconciled before contents are fetched, so a dataId dropped from the list
		// is already removed, and a new one is already listened to, when the fetches run.
		if(configMap.containsKey(COMPLEX_DATAIDS)) {
			List<String> complexDataIdList = (List<String>)configMap.get(COMPLEX_DATAIDS);
			removeComplexConfigAndListener(complexDataIdList);
			loadComplexDataIds(complexDataIdList);
		}
		else {
			removeComplexConfigAndListener(null);
		}
	}


	private void removeComplexConfigAndListener(List<String> complexDataIdList) throws NacosException {
		// A null or empty list means no complex dataIds remain: each one is unregistered, removed
		// from the map and fired as null.
		if(complexDataIdList == null || complexDataIdList.size() == 0) {
			if (complexDataId_listener_map.size() > 0) {
				for (Map.Entry<String, Listener> tempEntry : complexDataId_listener_map.entrySet()) {
					String tempDataId = tempEntry.getKey();
					Listener listener = tempEntry.getValue();
					configService.removeListener(tempDataId, group, listener);
					innerConfigMap.remove(tempDataId);
					fireConfigurationChanged(tempDataId,null);
				}
				complexDataId_listener_map.clear();
			}
			return;
		}
		
		// Existing listeners are reused for dataIds still listed, so none of them gets a second
		// listener; only new dataIds get one.
		if(complexDataId_listener_map.size() > 0) {
			Map<String, Listener> complexDataIdListenerMap = new HashMap<String, Listener>(complexDataIdList.size());
			for (String tempComplexDataId : complexDataIdList) {
				Listener complexDataIdListener = complexDataId_listener_map.get(tempComplexDataId);
				if(complexDataIdListener == null) {
					complexDataIdListener = new Listener()
					{
						public Executor getExecutor() {
							return null;
						}

						public void receiveConfigInfo(String complexConfig) {
				            // For .properties dataIds the marker is replaced throughout the pushed
				            // text; other dataIds are stored as received, null included.
				            if(complexConfig != null && tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX)) {
				            	complexConfig = complexConfig.replace(EMPTY_VALUE_NIL, "");
				            }
				            synchronized (NacosConfigService.this) {
				            	innerConfigMap.put(tempComplexDataId, complexConfig);
				            }
				            fireConfigurationChanged(tempComplexDataId,complexConfig);
				        }
				    };
				    configService.addListener(tempComplexDataId, group, complexDataIdListener);
				}
				complexDataIdListenerMap.put(tempComplexDataId, complexDataIdListener);
			}
			
			// Listeners for dataIds no longer listed are removed from Nacos, and their entries are
			// dropped and fired as null, before the new map replaces the old one.
			for(Map.Entry<String,Listener> tempEntry : complexDataId_listener_map.entrySet()) {
				String tempDataId = tempEntry.getKey();
				Listener listener = tempEntry.getValue();
				if(!complexDataIdList.contains(tempDataId)) {
					configService.removeListener(tempDataId, group, listener);
					innerConfigMap.remove(tempDataId);
					fireConfigurationChanged(tempDataId,null);
				}
			}
			
			this.complexDataId_listener_map = complexDataIdListenerMap;
		}
		else {
			// With no listeners yet, every listed dataId gets a new one, built like the one above.
			for (String tempComplexDataId : complexDataIdList) {
				Listener complexDataIdListener = new Listener() {
					public Executor getExecutor() {
						return null;
					}

					public void receiveConfigInfo(String complexConfig) {
	                    if(complexConfig != null && tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX)) {
	                    	complexConfig = complexConfig.replace(EMPTY_VALUE_NIL, "");
	                    }
	                    synchronized (NacosConfigService.this) {
	                    	innerConfigMap.put(tempComplexDataId, complexConfig);
	                    }
	            		fireConfigurationChanged(tempComplexDataId,complexConfig);
	                }
	            };
	            configService.addListener(tempComplexDataId, group, complexDataIdListener);
				complexDataId_listener_map.put(tempComplexDataId, complexDataIdListener);
			}
			
		}
	}


	private void loadComplexDataIds(List<String> complexDataIdList) throws NacosException {
		if(complexDataIdList == null || complexDataIdList.size() == 0) {
			return;
		}
		for(String tempComplexDataId : complexDataIdList) {
			tempComplexDataId = tempComplexDataId.trim();
			String tempComplexConfig = this.configService.getConfig(tempComplexDataId, group);
			// A dataId not created yet has no content: its listener loads it once it is.
			if(tempComplexConfig == null) {
				continue;
			}
			// The whole text is stored under the dataId itself, not parsed into keys. Example:
			// dataId "a.properties" holding "x={nil}" is stored as "x=".
			if(tempComplexDataId.endsWith(COMPLEX_PROPERTIES_SUFFIX)) {
				tempComplexConfig = tempComplexConfig.replace(EMPTY_VALUE_NIL, "");
			}
			// When reached from loadProperties, the lock on this is already held, so this put
			// cannot interleave with a complex listener's put.
			innerConfigMap.put(tempComplexDataId, tempComplexConfig);
			fireConfigurationChanged(tempComplexDataId,tempComplexConfig);
		}
	}
	
	@Override
	public String getProperty(String key, String defaultValue) {
		// Reads whatever map the last reload installed; a complex dataId returns its full text.
		String value = innerConfigMap.get(key);
		return value == null ? defaultValue : value;
	}

	private String getNacosNamespace() {
		return this.namespace;
	}


	public String getGroup() {
		return group;
	}


	public String getDataId() {
		return dataId;
	}
	

	@Override
	public String getConfigAppName() {
		return configAppName;
	}


	@Override
	public String spiName() {
		return "nacos";
	}


	@Override
	public String[] needProperties() {
		return null;
	}


	@Override
	public String[] getConfigAppNames() {
		return Instance.getConfigAppName();
	}


	/**
	 * Matches the "var" name that setConfigAppName maps to group common and var.properties.
	 */
	@Override
	public String getVarConfigName() {
		return "var";
	}

	@Override
	public String toString() {
		return "NacosConfigService [namespace=" + namespace + ", group=" + group + ", dataId=" + dataId + "]";
	}
	
}
