/*
 * Reads configuration items stored as child nodes of one ZooKeeper path and reports their changes.
 * init resolves a Curator client and the root path from cluster, app name and config type, then
 * builds a PathChildrenCache over that path; init must run before any other method. registListener
 * attaches a listener that turns child add, update and remove events into callback calls, and the
 * first successful call also starts the cache. getData copies the cache into a map of key to UTF-8
 * string. Keys in both paths are node paths with the root prefix stripped.
 */
package kd.bos.config.client.configcenter.zookeeper;

import com.google.common.io.Closeables;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.config.client.configcenter.KConfigCenterConfigurationSource;
import kd.bos.config.client.configcenter.KConfigCenterSource;
import kd.bos.config.client.util.ConfigUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZKConfigCenterSource implements KConfigCenterSource
{
    
    private static final Logger logger = LoggerFactory.getLogger(ZKConfigCenterSource.class);
    
    private final Charset charset = Charset.forName("UTF-8");
    
    private CuratorFramework client = null;
    
    private String configRootPath = null;
    
    private PathChildrenCache pathChildrenCache = null;
    
    /**
     * Guards the single start of the cache. Each registListener call adds another listener, but
     * only the first one that succeeds starts the cache.
     */
    private AtomicBoolean hasStarted = new AtomicBoolean(false);
    
    /**
     * 基于Zookeeper初始化
     * @param url
     * @param clusterName
     * @param configAppName
     * @param configtype
     */
    public void init(String url, String clusterName, String configAppName, String configtype)
    {
        client = ZKFactory.getZKClient(url);
        configRootPath = ConfigUtils.getConfigPath(clusterName, configAppName, configtype);
        // The third argument makes the cache keep node data, so getData and the events carry value
        // bytes rather than only paths.
        pathChildrenCache = new PathChildrenCache(client, configRootPath, true);
    }
    
    public Map<String, Object> getData()
    {
        try
        {
            List<ChildData> children = pathChildrenCache.getCurrentData();
            // Presized to the child count, since each child gives exactly one entry.
            Map<String, Object> all = new HashMap<>(children.size());
            for (ChildData child : children)
            {
                String path = child.getPath();
                // Example: with root "/a/b", node "/a/b/db.url" gives the key "db.url".
                String key = removeRootPath(path);
                byte[] value = child.getData();
                all.put(key, new String(value, charset));
            }
            logger.debug("getCurrentData() retrieved [{}] config elements.", children.size());
            return all;
        }
        catch (Exception e)
        {
            // Any failure while copying is rethrown as KDException, including a child whose data
            // is null, because new String cannot take a null array.
            throw new KDException(e,
                BosErrorCode.configZookeepConfig,
                new Object[] {"getCurrentData failed"});
        }
    }
    
    /**
     * 注册配置项变动监听
     * @param callBackEvent 监听回调事件
     */
    @Override
    public void registListener(KConfigCenterConfigurationSource.CallBackEvent callBackEvent)
    {
        pathChildrenCache.getListenable().addListener(new PathChildrenCacheListener()
        {
            public void childEvent(CuratorFramework aClient, PathChildrenCacheEvent event)
            {
                PathChildrenCacheEvent.Type eventType = event.getType();
                ChildData data = event.getData();
                String path = null;
                // Events without node data, such as connection-state events, are dropped here.
                if (data != null)
                {
                    path = data.getPath();
                    String key = removeRootPath(path);
                    byte[] value = data.getData();
                    String stringValue = new String(value, charset);
                    logger.debug("received update to pathName [{}], eventType [{}]",
                        path,
                        eventType);
                    logger.debug("key [{}], and value [{}]", key, stringValue);
                    // Only add, update and remove reach the callback; any other event type is
                    // ignored.
                    if (eventType == PathChildrenCacheEvent.Type.CHILD_ADDED)
                    {
                        //发送refreshevent
                        callBackEvent.fireAddedEvent(key, stringValue);
                    }
                    else if (eventType == PathChildrenCacheEvent.Type.CHILD_UPDATED)
                    {
                        //发送refreshevent
                        callBackEvent.fireUpdatedEvent(key, stringValue);
                    }
                    else if (eventType == PathChildrenCacheEvent.Type.CHILD_REMOVED)
                    {
                        //发送refreshevent
                        callBackEvent.fireRemovedEvent(key, stringValue);
                    }
                }
            }
        });
        if (hasStarted.compareAndSet(false, true))
        {
            try
            {
                // Passing true builds the initial cache before start returns, so a getData call
                // right after registration sees the current children.
                pathChildrenCache.start(true);
            }
            catch (Exception e)
            {
                // Resetting the flag lets a later registListener call try to start the cache
                // again.
                hasStarted.set(false);
                throw new KDException(e,
                    BosErrorCode.configZookeepConfig,
                    new Object[] {"start zookeeper failed"});
            }
        }
    }
    
    /**
     * 关闭
     */
    public void close()
    {
        try
        {
            // Passing true makes Closeables log and swallow an IOException, so the catch below is
            // not expected to run.
            Closeables.close(pathChildrenCache, true);
        }
        catch (IOException exc)
        {
            logger.error("IOException should not have been thrown.", exc);
        }
    }
    
    private String removeRootPath(String nodePath)
    {
        // Strips the root plus the separator from the node path. For example, root "/a/b" and
        // "/a/b/x" give "x".
        return nodePath.replace(configRootPath + "/", "");
    }
}
