package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extensions of one type, by name. Each jar on the classpath may register names in the resource
 * META-INF/extension/&lt;type's class name&gt;.properties, as lines name=class.
 */
public class ExtensionFactory<T> {

    /**
     * One factory per type for the whole JVM; computeIfAbsent builds each only once, even when
     * threads race.
     */
    private static Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private Class<T> type;

    private Properties names = new Properties();

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        // The unchecked cast holds because each map entry's key is the type its factory was built
        // for.
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
    }

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        try {
            // One resource for each jar that has the file; all of them are merged into names.
            Enumeration<URL> urls = type.getClassLoader().getResources("META-INF/extension/" + type.getName() + ".properties");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    // A name that appears in several files resolves to the class from the file
                    // loaded last.
                    names.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the extensions of " + type.getName(), e);
        }
    }

    /**
     * @return a new instance of the class registered under the name; every caller passes
     *         singleton false
     */
    public T getExtension(String name, boolean singleton) {
        // The name is trimmed before lookup; a null or unknown name gives an
        // IllegalArgumentException.
        String className = name == null ? null : names.getProperty(name.trim());
        if (className == null) {
            throw new IllegalArgumentException("No extension of " + type.getName() + " named " + name);
        }
        try {
            // The class needs a public no-arg constructor; a new instance is made on every call.
            return type.cast(Class.forName(className.trim(), true, type.getClassLoader()).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create extension " + name + " of " + type.getName() + ": " + className, e);
        }
    }
}
