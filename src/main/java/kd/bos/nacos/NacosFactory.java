/*
 * Builds Nacos config clients from urls and caches them, so every caller of the same url string
 * shares one client. The server list is the part of the url before its first slash. The rest, when
 * it is not empty, becomes the namespace.
 */
package kd.bos.nacos;

import com.alibaba.nacos.api.PropertyKeyConst;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * A Nacos url is "host:port[,host:port...][/namespace]".
 */
public class NacosFactory {

    private static Map<String, NacosConfigService> clients = new ConcurrentHashMap<>();

    /**
     * @return one client per url
     */
    public static NacosConfigService getNacosConfigClient(String url) {
        // The cache key is the whole url. For example, h:1 and h:1/ get separate clients, though
        // both have server h:1 and no namespace.
        return clients.computeIfAbsent(url, k -> {
            Properties properties = new Properties();
            int index = url.indexOf('/');
            properties.setProperty(PropertyKeyConst.SERVER_ADDR, index < 0 ? url : url.substring(0, index));
            String namespace = getNacosNamespace(url);
            if (namespace != null) {
                properties.setProperty(PropertyKeyConst.NAMESPACE, namespace);
            }
            try {
                return new NacosConfigService(com.alibaba.nacos.api.NacosFactory.createConfigService(properties));
            } catch (NacosException e) {
                // An exception thrown inside computeIfAbsent leaves nothing cached, so the next
                // call for this url tries again.
                throw new KDException(e, BosErrorCode.nacosConfiguration, "create config client failed:" + url);
            }
        });
    }

    /**
     * @return the part of the url after the first "/", null where there is none
     */
    public static String getNacosNamespace(String url) {
        int index = url.indexOf('/');
        // Example: a:1,b:2/dev gives dev, while a:1/ and a:1 both give null.
        return index < 0 || index == url.length() - 1 ? null : url.substring(index + 1);
    }
}
