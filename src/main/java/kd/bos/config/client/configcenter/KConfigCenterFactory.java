/*
 * Caches config-center source objects in static concurrent maps, creating each one through the
 * extension factory the first time its location is requested. Register sources are keyed by url,
 * cluster, app and type, while save sources are keyed by url and cluster only.
 */
package kd.bos.config.client.configcenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.extension.ExtensionFactory;

public class KConfigCenterFactory {

    private static ExtensionFactory<KConfigCenterSource> kConfigCenterSourceExtensionFactory = ExtensionFactory.getExtensionFacotry(KConfigCenterSource.class);

    private static ExtensionFactory<KConfigCenterSourceSave> kConfigCenterSaveExtensionFactory = ExtensionFactory.getExtensionFacotry(KConfigCenterSourceSave.class);

    private static Map<String,KConfigCenterSource> sourceMap = new ConcurrentHashMap<>(1);

    private static Map<String,KConfigCenterSourceSave> sourceForSaveMap = new ConcurrentHashMap<>(1);

    public static KConfigCenterSource getSourceForRegister(final String commonType, final String url, final String clusterName, final String configAppName, final String configType) {
        // The key is the four parts joined with no separator; for example, u, c1, sales and prop
        // give uc1salesprop.
        String key = url + clusterName + configAppName + configType;
        // computeIfAbsent runs the creation lambda at most once per key, so init is called once
        // and later callers get the same initialised instance.
        return sourceMap.computeIfAbsent(key,k->{
            KConfigCenterSource source = kConfigCenterSourceExtensionFactory.getExtension(commonType, false);
            source.init(url,clusterName,configAppName,configType);
            return source;
        });
    }

    public static KConfigCenterSourceSave getSourceForSave(final String commonType, final String url, final String clusterName) {
        // Save sources ignore app and type, so one instance serves every app in a cluster.
        String key = url + clusterName;
        return sourceForSaveMap.computeIfAbsent(key,k-> {
            KConfigCenterSourceSave source = kConfigCenterSaveExtensionFactory.getExtension(commonType, false);
            source.init(url,clusterName);
            return source;
        });
    }
}
