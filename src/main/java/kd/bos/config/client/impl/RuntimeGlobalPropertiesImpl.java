/*
 * Keeps runtime global properties as ZooKeeper nodes under a cluster-specific path, one node per
 * key. The constructor builds that path, connects with the configUrl setting, creates any missing
 * nodes along the path, then gets a Configuration for it. _get reads through that Configuration.
 * _put writes straight to ZooKeeper: it creates, overwrites or deletes the key's node.
 */
package kd.bos.config.client.impl;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.config.client.RuntimeGlobalProperties;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class RuntimeGlobalPropertiesImpl extends RuntimeGlobalProperties {
	private static final Charset charset = Charset.forName("UTF-8");

	private CuratorFramework client;

	private Configuration configuration;
	
	private String rootPath;

	public RuntimeGlobalPropertiesImpl() {
	    rootPath = getPath();
	    
		String zookeeper = SystemProperties.getWithEnv("configUrl");
		client = ZKFactory.getZKClient(zookeeper);
		
		// A File is used only to walk up the parent chain; its path is turned back into ZooKeeper
		// form in createPath.
		File file = new File(rootPath);
		try {
			createPath(client, file);
		} catch (Exception t) {
			throw new KDException(t, BosErrorCode.configZookeepConfig,
					new Object[] { "create path failed:" + rootPath });
		}
		
		configuration = ConfigurationFactory.getConfigurationByPath(rootPath);
	}

	/**
	 * Recurses to the parent first because ZooKeeper refuses to create a node whose parent is
	 * absent. The recursion stops at an existing node or when getParentFile returns null.
	 */
	private void createPath(CuratorFramework client, File file) {
		if (file == null) {
			return;
		}
		String path = null;
		try {
			// Turns backslashes from a Windows File path into ZooKeeper's forward slashes.
			path = file.getPath().replaceAll("\\\\", "/");
			Stat exists = client.checkExists().forPath(path);
			if(exists == null) {
				//父节点不存在先创建父节点
				createPath(client, file.getParentFile());
				client.getZookeeperClient().getZooKeeper()
					.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE,
							CreateMode.PERSISTENT);
			} 
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.configZookeepConfig,
					new Object[] { "create path failed:" + path });
		}
	}

	private String getPath() {
		String configUrl = SystemProperties.getWithEnv("configUrl");
		String path = ZKFactory.getZkRootPath(configUrl);
		String clusterName = Instance.getClusterName();
		// Example: a root of "/kd/" and cluster "c1" give "/kd/c1/runtime/globalproperties".
		return path + clusterName + "/runtime/globalproperties";
	}

	@Override
	public String _get(String key) {
		return configuration.getProperty(key);

	}

	@Override
	public void _put(final String key, final String value) {
		// Skips the write when the value is unchanged. A null value always goes on, so the key's
		// node can be deleted.
		if(value != null && value.equals(_get(key))){
			return;
		}
		
		try {
			String path = rootPath + "/" + key;
			Stat exists = client.checkExists().forPath(path);
			if(exists == null) {
				// A null value for a key with no node means nothing to delete, so nothing is
				// written.
				if(value != null) {
					client.getZookeeperClient().getZooKeeper()
						.create(path, value.getBytes(charset),
								ZooDefs.Ids.OPEN_ACL_UNSAFE,
								CreateMode.PERSISTENT);
				}
			} else {
				if(value != null) {
					// Version -1 tells ZooKeeper to apply the change whatever the node's current
					// version is.
					client.getZookeeperClient().getZooKeeper()
						.setData(path, value.getBytes(charset), -1);
				} else {
					client.getZookeeperClient().getZooKeeper()
						.delete(path, -1);
				}
			}
		} catch (Exception t) {
			throw new KDException(t, BosErrorCode.configZookeepConfig,
					new Object[] { "put global property failed. key=" + key
							+ ", value=" + value });
		}
	}

}
