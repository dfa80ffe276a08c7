/*
 * Builds a layered property store on an Archaius composite config: runtime, local, cloud and
 * command-line layers are settable, environment variables and system properties are read in, and
 * defaults and git build metadata sit at the bottom. Each setter or clear method looks up one
 * named layer, casts it to a settable config and changes it in place, so lookups through this
 * composite see the change at once. Local developer values come from per-user classpath resources.
 * The shared Archaius decoder is patched so properties can decode into regex patterns. A property
 * factory is built over the whole composite once every layer is in place.
 */
package com.meltatia.cfg;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Primitives;
import com.netflix.archaius.DefaultDecoder;
import com.netflix.archaius.api.TypeConverter;
import com.netflix.archaius.api.config.SettableConfig;
import com.netflix.archaius.api.exceptions.ConfigException;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;
import com.netflix.archaius.config.EmptyConfig;
import com.netflix.archaius.config.MapConfig;
import com.netflix.archaius.config.SystemConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.ResourceUtils;

@SuppressWarnings("serial")
public class ApplicationConfig extends DefaultCompositeConfig implements DynamicCompositeConfig {
	private final Logger logger = LoggerFactory.getLogger(ApplicationConfig.class);
	/**
	 * Built once in the constructor, over this composite, after every layer has been added;
	 * factory() returns this same instance.
	 */
	private final DynamicPropertyFactory propertyFactory;

	/**
	 * application central config constructor.
	 *
	 * see already added configurations (order represented where first configuration shadows subsequent ones):
	 * <ul>
	 * <li>core.RUNTIME_CFG: used to hold runtime properties;</li>
	 * <li>core.LOCAL_APPLICATION_CFG: used to store local developer properties;</li>
	 * <li>core.CLOUD_CFG: all cloud related properties (binary releases) are populated here</li>
	 * <li>core.CMD_LINE_CFG: command line arguments;</li>
	 * <li>core.ENV_PROPS_CFG: environment variables;</li>
	 * <li>core.SYSTEM_PROPS_CFG: java system variable;</li>
	 * <li>core.DEFAULT_APP_CFG: default property set. also client is able to put defaults which are governed by this on;</li>
	 * <li>core.BUILD_META_CFG: git build meta-data;</li>
	 * </ul>
	 */
	public ApplicationConfig(Duration refreshInterval) throws ConfigException {
		// Environment variables whose names start with any of these prefixes are left out of the
		// environment layer.
		List<String> ignorePattern = new LinkedList<>();
		ignorePattern.add("UPS_");
		ignorePattern.add("SPACE_NAME");
		ignorePattern.add("HOSTNAME");

		// Each kept variable name is lower-cased and its underscores become dots, so JAVA_HOME is
		// stored as java.home, while UPS_X or HOSTNAME are dropped.
		Map<String, String> oldgetenv = new HashMap<>(System.getenv());
		Map<String, String> newgetenv = new HashMap<>();
		for (Map.Entry<String, String> it : oldgetenv.entrySet()) {
			String oldProp = it.getKey();
			String newProp = oldProp.toLowerCase().replaceAll("_", ".");
			boolean allowed = true;
			for (String s : ignorePattern)
				if (oldProp.startsWith(s)) {
					allowed = false;
					break;
				}
			if (allowed) {
				logger.trace("adding ENV prop {}={}", oldProp, newProp, it.getValue());
				newgetenv.put(newProp, it.getValue());
			}
		}

		// Layers are added in precedence order, and the set and clear methods below look them up
		// by these exact names and cast them. The settable names must therefore keep holding
		// settable config instances.
		addConfig("core.RUNTIME_CFG", new DefaultSettableConfig());
		addConfig("core.LOCAL_APPLICATION_CFG", new DefaultSettableConfig());
		addConfig("core.CLOUD_CFG", new DefaultSettableConfig());
		addConfig("core.CMD_LINE_CFG", new DefaultSettableConfig());
		addConfig("core.ENV_PROPS_CFG", new MapConfig(newgetenv));
		addConfig("core.SYSTEM_PROPS_CFG", new SystemConfig());
		// GIT_CFG starts as an empty composite and LEGACY_CFG as the empty config; both rank above
		// the defaults layer.
		addConfig("core.GIT_CFG", new DefaultCompositeConfig());
		addConfig("core.LEGACY_CFG", EmptyConfig.INSTANCE);
		addConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());
		// Added last, and only when git.properties is on the classpath.
		addBuildMetaConfig(new DefaultSettableConfig());
		
		// Created only after every layer exists, so the factory is bound to the full composite.
		propertyFactory = DynamicPropertyFactory.from(this);

		try {
			// Reflection errors raised while patching the decoder are rethrown as ConfigException,
			// so construction fails as a whole.
			setDecoder(decoder());
		}
		catch ( IllegalArgumentException | IllegalAccessException err ) {
			throw new ConfigException(err.getMessage(), err);
		}
	}
	@Override
	public DynamicPropertyFactory factory() {
		return propertyFactory;
	}
	@Override
	public void clearLocalProperty(String key) {
		// The local developer layer shadows the cloud, command-line, environment, system and
		// default values, but the runtime layer shadows it.
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
		c.clearProperty(key);
		logger.info("clearing local prop: {}", key);
	}
	@Override
	public void setLocalProperty(String key, Object value) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
		c.setProperty(key, value);
		logger.info("setting local prop: {} -> {}", key, value);
	}
	@Override
	public void setLocalProperties(Properties props) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
		c.setProperties(props);
		logger.info("setting local props: {}", props);
	}
	@Override
	public void clearCmdLineParams(String key) {
		// The command-line layer ranks below the runtime, local and cloud layers.
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
		c.clearProperty(key);
		logger.info("clearing command line prop: {}", key);
	}
	@Override
	public void setCmdLineParams(String key, Object value) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
		c.setProperty(key, value);
		logger.info("setting command line prop: {} -> {}", key, value);
	}
	@Override
	public void setCmdLineParams(Properties props) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
		c.setProperties(props);
		logger.info("setting command line props: {}", props);
	}
	@Override
	public void clearDefaultProperty(String key) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");
		c.clearProperty(key);
		logger.info("clearing default prop: {}", key);
	}
	@Override
	public void setDefaultProperty(String key, Object value) {
		// Defaults rank below every layer but build metadata, so the same key held in any other
		// layer wins.
		SettableConfig c = (SettableConfig) getConfig("core.DEFAULT_APP_CFG");
		c.setProperty(key, value);
		logger.info("setting default prop: {} -> {}", key, value);
	}
	@Override
	public void setDefaultProperties(Properties props) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");
		c.setProperties(props);
		logger.info("setting default props: {}", props);
	}
	@Override
	public void clearAllDefaultProperties() throws ConfigException {
		// The keys are copied into an immutable list for the log before the layer is swapped for a
		// new, empty settable config under the same name.
		logger.info("clearing default cfg: {}", ImmutableList.copyOf(getConfig("core.DEFAULT_APP_CFG").getKeys()));
		replaceConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());
	}
	@Override
	public ApplicationConfig loadLocalDevProperties(String username) throws Exception {
		// Per-user resources are tried first; for example, user dev looks for
		// classpath:local-dev-dev.properties and local-dev-dev.conf. Each missing one falls back
		// to its local-dev-template counterpart, and if that is missing too, the URL stays null
		// and the file is skipped.
		String userOverrideProps = String.format("classpath:local-dev-%s.properties", username);
		String userOverrideCfg = String.format("classpath:local-dev-%s.conf", username);
		URL propsURL = null;
		URL cfgURL = null;

		try {
			propsURL = ResourceUtils.getURL(userOverrideProps);
		}
		catch (FileNotFoundException err) {
			try {
				userOverrideProps = "classpath:local-dev-template.properties";
				logger.debug("no user specific props file found, will try to lookup = '{}'", userOverrideProps);
				propsURL = ResourceUtils.getURL(userOverrideProps);
			}
			catch (FileNotFoundException e) {
				// OK.
			}
		}

		try {
			cfgURL = ResourceUtils.getURL(userOverrideCfg);
		}
		catch (FileNotFoundException err) {
			try {
				userOverrideCfg = "classpath:local-dev-template.conf";
				logger.debug("no user specific cfg file found, attempting to lookup = '{}'", userOverrideCfg);
				cfgURL = ResourceUtils.getURL(userOverrideCfg);
			}
			catch (FileNotFoundException e) {
				// OK.
			}
		}

		// The properties file is applied before the HOCON file, so a key set in both ends up with
		// the .conf value.
		if (propsURL != null)
			try (InputStream io = propsURL.openStream()) {
				Properties tmp = new Properties();
				tmp.load(io);
				setLocalProperties(tmp);
			}
		if (cfgURL != null) {
			// The .conf resource must resolve to a file-system path, because it is opened with new
			// File on its URI. resolve() substitutes references inside the file before any entries
			// are read.
			File file = new File(cfgURL.toURI());
			ConfigParseOptions parseOptions = ConfigParseOptions.defaults()
					.setAllowMissing(false)
					.setSyntax(ConfigSyntax.CONF);
			Config typesafeConfig = ConfigFactory.parseFile(file, parseOptions).resolve();

			// Each entry is keyed by its dotted path. Null values remove the key from the local
			// layer, and lists, sets and maps are flattened into one delimited string.
			for (Map.Entry<String, ConfigValue> entry : typesafeConfig.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue().unwrapped();

				if (Objects.isNull(value)) {
					clearLocalProperty(key);
				}
				else if (value instanceof List) {
					List<?> list = (List<?>) value;
					// For example, the list [a, b, c] with the delimiter ',' becomes the string
					// a,b,c.
					setLocalProperty(key, Joiner.on(getListDelimiter()).join(list));
				}
				else if (value instanceof Set) {
					Set<?> set = (Set<?>) value;
					setLocalProperty(key, Joiner.on(getListDelimiter()).join(set));
				}
				else if (value instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) value;
					// Map entries are written as key=value pairs joined by the list delimiter; for
					// example, {x=1, y=2} becomes x=1,y=2 when the delimiter is ','. The builder
					// itself is passed as the value.
					StringBuilder builder = new StringBuilder();
					Iterator<?> it = map.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<?, ?> next = (Map.Entry<?, ?>) it.next();
						builder.append(next.getKey() + "=" + next.getValue());
						if (it.hasNext())
							builder.append(getListDelimiter());
					}
					setLocalProperty(key, builder);
				}
				else if (Primitives.allWrapperTypes().contains(value.getClass())) {
					setLocalProperty(key, value);
				}
				else {
					setLocalProperty(key, value);
				}
			}
		}
		// Returns this instance so further load calls can be chained.
		return this;
	}
	@Override
	public ApplicationConfig loadDefaultPropsFromResource(URL resource) throws IOException {
		try (InputStream io = resource.openStream()) {
			Properties props = new Properties();
			props.load(io);
			setDefaultProperties(props);
		}
		return this;
	}
	@Override
	public ApplicationConfig loadLocalDevProperties() throws Exception {
		// The JVM user.name system property picks the per-user resource names.
		String username = System.getProperty("user.name");
		loadLocalDevProperties(username);
		return this;
	}
	private void addBuildMetaConfig(DefaultSettableConfig cfg) throws ConfigException {
		// When git.properties is absent, nothing is added. A read failure is logged, not thrown,
		// so construction goes on without build metadata.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream("git.properties")) {
			if (is != null) {
				addConfig("core.BUILD_META_CFG", cfg);
				Properties props = new Properties();
				props.load(is);
				cfg.setProperties(props);
			}
		}
		catch (IOException e) {
			logger.error("Can't load git build properties", e);
		}
	}
	private DefaultDecoder decoder() throws IllegalArgumentException, IllegalAccessException {
		// DefaultDecoder.INSTANCE is shared, so the factory added here applies to every user of
		// that instance.
		DefaultDecoder decoder = DefaultDecoder.INSTANCE;
		logger.info("attempting to patch default codec: {}", decoder);

		// registers a converter for java.util.regex.Pattern in the decoder's private factory list
		Field f = ReflectionUtils.findField(DefaultDecoder.class, "factories");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<TypeConverter.Factory> factories = (List<TypeConverter.Factory>) f.get(decoder);
		// The factory answers only for java.util.regex.Pattern, compiling the property string into
		// a pattern; for any other type it returns empty, declining that type.
		factories.add(new TypeConverter.Factory() {

			@Override
			public Optional<TypeConverter<?>> get(Type type, TypeConverter.Registry registry) {
				if (type.equals(Pattern.class)) {
					return Optional.of(Pattern::compile);
				}
				else {
					return Optional.empty();
				}
			}

		});
		return decoder;
	}

	/**
	 * factory method to create {@link ApplicationConfig} with DynamicProperty refresh interval equals to 15 seconds.
	 * @return
	 * 			the newly initialiased {@link ApplicationConfig}.
	 * @throws ConfigException
	 */
	public static ApplicationConfig create() throws ConfigException {
		return create(Duration.ofSeconds(15));
	}

	/**
	 * factory method to create {@link ApplicationConfig}.
	 * @param refreshInterval
	 * 			the retry interval duration for configuration manager (to obtain the most recent value).
	 * @return
	 * 			the newly initialiased {@link ApplicationConfig}.
	 * @throws ConfigException
	 */
	public static ApplicationConfig create(Duration refreshInterval) throws ConfigException {
		return new ApplicationConfig(refreshInterval);
	}

	/**
	 * factory method to create {@link ApplicationConfig}.
	 * @return
	 * 			the newly initialiased {@link ApplicationConfig}.
	 * @throws ConfigException
	 */
	public static ApplicationConfig create(String appId, Duration refreshInterval) throws ConfigException {
		ApplicationConfig cfg = create(refreshInterval);
		// The app id is stored as a default, so a value for the same key in any higher layer
		// overrides it.
		cfg.setDefaultProperty(CloudOptions.CLOUD_APP_ID, appId);
		return cfg;
	}
}
