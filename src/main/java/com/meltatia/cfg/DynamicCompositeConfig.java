package com.meltatia.cfg;

import com.netflix.archaius.api.config.CompositeConfig;
import com.netflix.archaius.api.exceptions.ConfigException;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * A composite config whose local, command line and default layers can be set at run time, with the
 * property factory bound to it.
 */
public interface DynamicCompositeConfig extends CompositeConfig {
	/**
	 * The property factory bound to this config. Its properties see changes made through the
	 * setters below.
	 */
	DynamicPropertyFactory factory();

	void clearLocalProperty(String key);

	/**
	 * The local, command line and default layers each take one key or a whole Properties at a
	 * time.
	 */
	void setLocalProperty(String key, Object value);

	void setLocalProperties(Properties props);

	void clearCmdLineParams(String key);

	void setCmdLineParams(String key, Object value);

	void setCmdLineParams(Properties props);

	void clearDefaultProperty(String key);

	void setDefaultProperty(String key, Object value);

	void setDefaultProperties(Properties props);

	void clearAllDefaultProperties() throws ConfigException;

	DynamicCompositeConfig loadLocalDevProperties() throws Exception;

	DynamicCompositeConfig loadLocalDevProperties(String username) throws Exception;

	DynamicCompositeConfig loadDefaultPropsFromResource(URL resource) throws IOException;
}
