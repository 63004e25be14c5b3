/*
 * Bridges a pluggable KConfigCenterSource to the Netflix watched-configuration contract.
 * getCurrentData returns the source's full data for an initial load. start registers a callback
 * whose add, update and remove hooks each wrap one key/value pair into an incremental
 * WatchedUpdateResult, which fireEvent delivers to every listener added through addUpdateListener.
 * The source comes from KConfigCenterFactory, which caches by location, so instances built with
 * the same arguments share one source.
 */
package kd.bos.config.client.configcenter;

import com.netflix.config.WatchedConfigurationSource;
import com.netflix.config.WatchedUpdateListener;
import com.netflix.config.WatchedUpdateResult;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.config.client.util.ConfigUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KConfigCenterConfigurationSource implements WatchedConfigurationSource, Closeable {

    private static final Logger logger = LoggerFactory.getLogger(KConfigCenterConfigurationSource.class);

    /**
     * The copy-on-write list lets fireEvent iterate while listeners are added or removed from
     * other threads, without locking.
     */
    private List<WatchedUpdateListener> listeners = new CopyOnWriteArrayList<WatchedUpdateListener>();

    private KConfigCenterSource source;


    public KConfigCenterConfigurationSource(String url, String clusterName, String configAppName, String configType) {
        String commonType = ConfigUtils.getCommonConfigUrlType();
        // commonType selects which KConfigCenterSource extension the factory creates.
        source = KConfigCenterFactory.getSourceForRegister(commonType,url,clusterName,configAppName,configType);
    }



    public void start() {
        this.source.registListener(new CallBackEvent() {

            @Override
            public void fireAddedEvent(String key,String value) {
                Map<String,Object> added = new HashMap<>();
                added.put(key,value);
                // Only the map for this event kind is filled, and the other two are passed as
                // null.
                _fireEvent(added, null, null);
            }

            @Override
            public void fireUpdatedEvent(String key,String value) {
                Map<String,Object> updated = new HashMap<>();
                updated.put(key,value);
                _fireEvent(null, updated, null);
            }

            @Override
            public void fireRemovedEvent(String key,String value) {
                Map<String,Object> removed = new HashMap<>();
                removed.put(key,value);
                // A removal carries the key together with whatever value the callback supplied.
                _fireEvent(null, null, removed);
            }

            private void _fireEvent(Map<String,Object> added,
                    Map<String,Object> changed, Map<String,Object> deleted) {
                WatchedUpdateResult result = WatchedUpdateResult.createIncremental(
                        added, changed, deleted);
                fireEvent(result);
            }
        });
    }

    @Override
    public Map<String,Object> getCurrentData() {
        logger.debug("getCurrentData() retrieving current data.");
        return this.source.getData();
    }

    @Override
    public void addUpdateListener(WatchedUpdateListener l) {
        // Null listeners are ignored rather than stored.
        if (l != null) {
            this.listeners.add(l);
        }
    }

    @Override
    public void removeUpdateListener(WatchedUpdateListener l) {
        if (l != null) {
            this.listeners.remove(l);
        }
    }

    protected void fireEvent(WatchedUpdateResult result) {
        for (WatchedUpdateListener l : listeners) {
            try {
                l.updateConfiguration(result);
            } catch (Exception ex) {
                logger.error("Error in invoking WatchedUpdateListener", ex);
            }
        }
    }

    @Override
    public void close() {
       this.source.close();
    }

    public static interface CallBackEvent {

        public void fireAddedEvent(String key,String value);

        public void fireUpdatedEvent(String key,String value);

        public void fireRemovedEvent(String key,String value);
    }

}
