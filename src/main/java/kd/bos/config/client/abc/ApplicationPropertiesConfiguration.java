/*
 * Exposes the entries of /app.properties from the classpath, read once in the constructor. When
 * the file is absent, prop stays null, so keys returns an empty iterator and getProperty returns
 * the caller's default.
 */
package kd.bos.config.client.abc;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import kd.bos.config.client.Configuration;

import org.apache.log4j.Logger;

public class ApplicationPropertiesConfiguration extends Configuration {
    private static Logger logger = Logger.getLogger(ApplicationPropertiesConfiguration.class);
    private static final String fileName = "app.properties";
    private Properties prop = null;

    public ApplicationPropertiesConfiguration() {
        try (InputStream in = getClass().getResourceAsStream("/" + fileName)) {
            if (in != null) {
                prop = new Properties();
                prop.load(in);
            }
        }
        catch (IOException e) {
            logger.error("Load property file " + fileName + "error.", e);
        }
    }

    @Override
    public Iterator<String> keys() {
        if (prop == null) {
            return Collections.emptyIterator();
        }

        // Keys are cast lazily as the iterator advances; Properties.load stores only String keys.
        return Iterators.transform(prop.keySet().iterator(), new Function<Object, String>() {

            @Override
            public String apply(Object key) {
                return (String) key;
            }
        });
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        if (prop == null) {
            return defaultValue;
        }
        return prop.getProperty(key, defaultValue);
    }

}
