package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * A ZooKeeper url is "host:port[,host:port...][/root/path]". Clients have no chroot: paths carry
 * the root themselves.
 */
public class ZKFactory {

    /**
     * Keyed by address alone, so urls that differ only in their root path share one client.
     */
    private static Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

    /**
     * @return one started client per address, the part of the url before the first "/"
     */
    public static CuratorFramework getZKClient(String url) {
        int index = url.indexOf('/');
        String address = index < 0 ? url : url.substring(0, index);
        return clients.computeIfAbsent(address, k -> {
            // Retries a failed operation up to 3 times, starting from a one-second sleep.
            CuratorFramework client = CuratorFrameworkFactory.newClient(k, new ExponentialBackoffRetry(1000, 3));
            // Started before it is put in the map, so callers never see an unstarted client.
            // Nothing here closes it.
            client.start();
            return client;
        });
    }

    /**
     * @return the part of the url from the first "/" on, ending in "/"; "/" where there is none
     */
    public static String getZkRootPath(String url) {
        int index = url == null ? -1 : url.indexOf('/');
        if (index < 0) {
            return "/";
        }
        String path = url.substring(index);
        // For example, "h:1/root" gives "/root/", and "h:1" gives "/".
        return path.endsWith("/") ? path : path + "/";
    }
}
