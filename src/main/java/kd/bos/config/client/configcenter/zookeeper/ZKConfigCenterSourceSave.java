/*
 * Writes, deletes and reads config center entries held in ZooKeeper through a Curator client
 * shared by address. init must run before any other call: it takes the client for the url and
 * keeps the cluster name, which each other method passes to ConfigUtils.getConfigPath with the app
 * and type to find the parent node of the keys. save creates a missing key node or overwrites an
 * existing one, delete removes only key nodes that exist, and getData reads every child back as
 * text. Any ZooKeeper failure is rethrown as a KDException that names the operation and the parent
 * path.
 */
package kd.bos.config.client.configcenter.zookeeper;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.configcenter.KConfigCenterSourceSave;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

/**
 * Saves config center entries to Zookeeper: one child node a key under
 * ConfigUtils.getConfigPath(cluster, app, type), the value as UTF-8 node data.
 */
public class ZKConfigCenterSourceSave implements KConfigCenterSourceSave
{
    
    /**
     * save and getData use the same charset, so a string value reads back exactly as it was
     * written.
     */
    private final Charset charset = Charset.forName("UTF-8");
    
    /**
     * Comes from ZKFactory, so it is shared with every other caller of the same address; it stays
     * null until init runs.
     */
    private CuratorFramework client = null;
    
    private String clusterName = null;
    
    @Override
    public void init(String url, String cluster)
    {
        client = ZKFactory.getZKClient(url);
        clusterName = cluster;
    }
    
    @Override
    public void save(String app, String type, Map<String, Object> datas)
    {
        String path = ConfigUtils.getConfigPath(clusterName, app, type);
        try
        {
            for (Map.Entry<String, Object> entry : datas.entrySet())
            {
                String keyPath = path + "/" + entry.getKey();
                // String.valueOf turns any value into text, so a null entry value is stored as the
                // four characters null instead of failing.
                byte[] value = String.valueOf(entry.getValue()).getBytes(charset);
                // Creating a node that exists fails, and so does setting data on one that does
                // not, so the existence check picks the call that fits.
                if (client.checkExists().forPath(keyPath) == null)
                {
                    // creatingParentsIfNeeded also builds any missing ancestors, such as the app
                    // and type nodes on the first save for them.
                    client.create().creatingParentsIfNeeded().forPath(keyPath, value);
                }
                else
                {
                    client.setData().forPath(keyPath, value);
                }
            }
        }
        catch (Exception e)
        {
            // One failing key ends the loop: keys written before it stay written, and keys after
            // it are not written.
            throw new KDException(e, BosErrorCode.configZookeepConfig, new Object[] {"save failed:" + path});
        }
    }
    
    @Override
    public void delete(String app, String type, Map<String, Object> datas)
    {
        String path = ConfigUtils.getConfigPath(clusterName, app, type);
        try
        {
            // Only the keys are used and the values are ignored, so callers may pass null values.
            for (String key : datas.keySet())
            {
                String keyPath = path + "/" + key;
                // A key that has no node is skipped instead of failing.
                if (client.checkExists().forPath(keyPath) != null)
                {
                    client.delete().forPath(keyPath);
                }
            }
        }
        catch (Exception e)
        {
            throw new KDException(e, BosErrorCode.configZookeepConfig, new Object[] {"delete failed:" + path});
        }
    }
    
    @Override
    public Map<String, Object> getData(String app, String type)
    {
        String path = ConfigUtils.getConfigPath(clusterName, app, type);
        try
        {
            Map<String, Object> all = new HashMap<>();
            // A path that was never saved to gives an empty map instead of an error.
            if (client.checkExists().forPath(path) != null)
            {
                for (String key : client.getChildren().forPath(path))
                {
                    // Map keys are the child node names, and map values are their data decoded
                    // with the charset save used.
                    all.put(key, new String(client.getData().forPath(path + "/" + key), charset));
                }
            }
            return all;
        }
        catch (Exception e)
        {
            throw new KDException(e, BosErrorCode.configZookeepConfig, new Object[] {"getData failed:" + path});
        }
    }
    
    /**
     * The app names under &lt;root&gt;&lt;cluster&gt;/config.
     */
    @Override
    public List<String> getConfigNames()
    {
        // "<root><cluster>/config//" without its two trailing slashes
        String path = ConfigUtils.getConfigPath(clusterName, "", "");
        // Example: if getConfigPath gives /r/c1/config// for an empty app and type, cutting two
        // characters leaves /r/c1/config, whose children are the app names.
        path = path.substring(0, path.length() - 2);
        try
        {
            // Unlike getData, this makes no existence check, so a missing config node ends in a
            // KDException.
            return client.getChildren().forPath(path);
        }
        catch (Exception e)
        {
            throw new KDException(e, BosErrorCode.configZookeepConfig, new Object[] {"getConfigNames failed:" + path});
        }
    }
}
