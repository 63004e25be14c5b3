/*
 * Serves the process environment variables as a Configuration, returning the default when a
 * variable is unset.
 */
package kd.bos.config.client.abc;

import java.util.Iterator;

import kd.bos.config.client.Configuration;

public class SystemEnvConfiguration extends Configuration{

	@Override
	public Iterator<String> keys() {
		return System.getenv().keySet().iterator();
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		String v = System.getenv(key);
		if( v == null ){
			v = defaultValue;
		}
		return v;
	}
}
