/*
 * Presents a Properties object whose entries actually live in a ConcurrentHashMap, while most
 * writes are also copied onto the Properties given to the constructor. Reads, iteration, size
 * checks and store use only the concurrent map, and the inherited Hashtable storage stays empty.
 * setProperty, put, remove, putAll, clear, replaceAll, putIfAbsent, replace and merge update the
 * constructor's object first and then the map, returning the map's result. compute,
 * computeIfAbsent and computeIfPresent change only the map.
 */
package kd.bos.config.client.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.iterators.IteratorEnumeration;

public class _Properties extends Properties {
	private static final long serialVersionUID = 4112578634029874840L;
	
	/**
	 * Holds every entry this object reports. Being a ConcurrentHashMap, it rejects null keys and
	 * values with NullPointerException, and its iterators never throw
	 * ConcurrentModificationException.
	 */
	private transient Map<Object,Object> m = new ConcurrentHashMap<Object,Object>();
	/**
	 * Receives the mirrored writes. Like m it is transient, so default serialization writes
	 * neither.
	 */
	private transient Properties origin_properties;
	
	public _Properties(Properties defaults) {
		super();
		// Must be assigned before init, because setProperty writes through origin_properties; if
		// it were still null, the first key would fail.
		this.origin_properties = defaults;
		init(defaults);
	}

	/**
	 * Copies the keys that stringPropertyNames reports, including those from the given object's
	 * own defaults chain. Each copy also goes back through setProperty into defaults, so a key
	 * found only in its chain ends up stored in the object itself.
	 */
	private void init(Properties defaults) {
		Set<String> s = defaults.stringPropertyNames();
		for(String key : s) {
			this.setProperty(key, defaults.getProperty(key));
		}
	}

	@Override
	public Object setProperty(String key, String value) {
		// A null key or value is ignored and returns null instead of reaching ConcurrentHashMap,
		// which would throw.
		if(key != null && value != null) {
			origin_properties.setProperty(key, value);
			return m.put(key,value);
		} else {
			return null;
		}
	}
	
	@Override
	public String getProperty(String key) {
		// No defaults chain is consulted here. A missing key and a non-String value (for example
		// an Integer stored through put) both give null.
		Object oval = m.get(key);
        if (oval == null) {
        	return null;
        }
        return ((oval instanceof String) ? (String)oval : null);
	}
	
	@Override
	public String getProperty(String key, String defaultValue) {
        // A non-String value counts as absent: after put("a", 1), getProperty("a", "x") returns
        // "x".
        String val = getProperty(key);
        return (val == null) ? defaultValue : val;
    }
	
	@Override
	public Object put(Object key, Object value) {
		// Needs a non-null key and value, since both stores throw NullPointerException on null,
		// the constructor's object first.
		origin_properties.put(key, value);
		return m.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		origin_properties.remove(key);
		return m.remove(key);
	}

	@Override
	public void putAll(Map<? extends Object, ? extends Object> t) {
		origin_properties.putAll(t);
		m.putAll(t);
	}

	@Override
	public void clear() {
		origin_properties.clear();
		m.clear();
	}

	@Override
	public void replaceAll(
			BiFunction<? super Object, ? super Object, ? extends Object> function) {
		// The function is applied separately to each store, so it runs twice per key.
		origin_properties.replaceAll(function);
		m.replaceAll(function);
	}

	@Override
	public Object putIfAbsent(Object key, Object value) {
		origin_properties.putIfAbsent(key, value);
		return m.putIfAbsent(key, value);
	}

	@Override
	public boolean remove(Object key, Object value) {
		origin_properties.remove(key, value);
		return m.remove(key, value);
	}

	@Override
	public boolean replace(Object key, Object oldValue,
			Object newValue) {
		origin_properties.replace(key, oldValue, newValue);
		return m.replace(key, oldValue, newValue);
	}

	@Override
	public Object replace(Object key, Object value) {
		origin_properties.replace(key, value);
		return m.replace(key, value);
	}

	@Override
	public boolean containsKey(Object key) {
		return m.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return m.containsValue(value);
	}

	@Override
	public Set<Object> keySet() {
		return m.keySet();
	}

	@Override
	public Collection<Object> values() {
		return m.values();
	}

	@Override
	public Set<java.util.Map.Entry<Object, Object>> entrySet() {
		return m.entrySet();
	}

	@Override
	public int size() {
		return m.size();
	}

	@Override
	public boolean isEmpty() {
		return m.isEmpty();
	}

	@Override
	public Enumeration<Object> keys() {
		// The wrapper reads m's weakly consistent iterator, so entries added during enumeration
		// may or may not appear.
		Iterator<Object> iter = m.keySet().iterator();
		return new IteratorEnumeration(iter);
	}
	
	@Override
	public Enumeration<Object> elements() {
		Iterator<Object> iter = m.values().iterator();
		return new IteratorEnumeration(iter);
	}

	@Override
	public Object get(Object key) {
		return m.get(key);
	}

	@Override
	public void store(Writer writer, String comments) throws IOException {
		// The inherited storage is empty, so the entries are copied into a fresh Properties for
		// the standard writer. A non-String key or value there makes store throw
		// ClassCastException.
		Properties prop = new Properties();
		prop.putAll(m);
		prop.store(writer, comments);
	}

	@Override
	public void store(OutputStream out, String comments) throws IOException {
		// Same copy as the Writer form; the standard encoder then writes ISO 8859-1 with escapes.
		Properties prop = new Properties();
		prop.putAll(m);
		prop.store(out, comments);
	}

	@Override
	public Enumeration<?> propertyNames() {
		Set<Object> keys = m.keySet();
		return new IteratorEnumeration(keys.iterator());
	}
	
	@Override
	public Set<String> stringPropertyNames() {
		// Returns a new set holding only the String keys. Changes to it do not reach m, and no
		// defaults chain is added.
		return m.keySet().stream()
		    .filter(s->(s instanceof String))
		    .map(String.class::cast)
		    .collect(Collectors.toSet());
	}

	@Override
	public boolean contains(Object value) {
		return m.containsValue(value);
	}

	@Override
	public Object getOrDefault(Object key, Object defaultValue) {
		return m.getOrDefault(key, defaultValue);
	}

	@Override
	public void forEach(BiConsumer<? super Object, ? super Object> action) {
		m.forEach(action);
	}

	@Override
	public Object computeIfAbsent(Object key,
			Function<? super Object, ? extends Object> mappingFunction) {
		return m.computeIfAbsent(key, mappingFunction);
	}

	@Override
	public Object computeIfPresent(Object key,
			BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction) {
		return m.computeIfPresent(key, remappingFunction);
	}

	@Override
	public Object compute(Object key,
			BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction) {
		return m.compute(key, remappingFunction);
	}

	@Override
	public Object merge(Object key, Object value,
			BiFunction<? super Object, ? super Object, ? extends Object> remappingFunction) {
		// The function runs once against each store, so for a present key it is called twice.
		origin_properties.merge(key, value, remappingFunction);
		return m.merge(key, value, remappingFunction);
	}
	
}
