/*
 * Tests ApplicationConfig's layers (system properties, defaults, command line, local), its loading
 * of local dev files and default resources, and ApplicationProperties. It covers typed properties
 * that decode lists, sets, maps, patterns and durations and follow later changes, plus the analyze
 * report and the external IP lookup. Each test creates its own config; any global state it touches
 * (a system property, a logback appender, stdout and stderr) is restored in finally.
 */
package com.meltatia.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.netflix.archaius.api.Property;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ConfigTest {
	@Test
	void layersShadowEachOtherInOrder() throws Exception {
		// Set before create() so the system layer holds it; the asserts show local over command
		// line over system over defaults.
		System.setProperty("layer.key", "system");
		try {
			ApplicationConfig cfg = ApplicationConfig.create();
			cfg.setDefaultProperty("layer.key", "default");
			cfg.setDefaultProperty("layer.default", "default");
			assertEquals("system", cfg.getString("layer.key"));
			assertEquals("default", cfg.getString("layer.default"));
			cfg.setCmdLineParams("layer.key", "cmd");
			assertEquals("cmd", cfg.getString("layer.key"));
			cfg.setLocalProperty("layer.key", "local");
			assertEquals("local", cfg.getString("layer.key"));
			// Clearing the two upper layers exposes the system value again.
			cfg.clearLocalProperty("layer.key");
			cfg.clearCmdLineParams("layer.key");
			assertEquals("system", cfg.getString("layer.key"));
			cfg.clearAllDefaultProperties();
			assertFalse(cfg.containsKey("layer.default"));
		} finally {
			System.clearProperty("layer.key");
		}
	}

	@Test
	void loadsLocalDevFilesAndDefaultsFromTheClasspath() throws Exception {
		// "tester" selects the dev files; dev.shared is set in both the .properties and the .conf
		// file.
		ApplicationConfig cfg = ApplicationConfig.create().loadLocalDevProperties("tester");
		assertEquals("tester", cfg.getString("dev.owner"));
		// the .conf file is applied after the .properties file
		assertEquals("conf", cfg.getString("dev.shared"));
		assertEquals("a,b", cfg.getString("dev.list"));
		assertEquals("1", cfg.getString("dev.map.x"));

		// An owner with no dev file of its own falls back to the template's values.
		ApplicationConfig fallback = ApplicationConfig.create().loadLocalDevProperties("nobody");
		assertEquals("template", fallback.getString("dev.owner"));

		// The resource is loaded as defaults, so a local value shadows it only until it is
		// cleared.
		ApplicationConfig defaults = ApplicationConfig.create().loadDefaultPropsFromResource(getClass().getResource("/local-dev-template.properties"));
		defaults.setLocalProperty("dev.owner", "local");
		assertEquals("local", defaults.getString("dev.owner"));
		defaults.clearLocalProperty("dev.owner");
		assertEquals("template", defaults.getString("dev.owner"));
	}

	@Test
	void typedPropertiesDecodeAndFollowChanges() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.create();
		// Wraps the same config, so properties read later see the local values set below.
		ApplicationProperties props = new ApplicationProperties(cfg);
		cfg.setLocalProperty("typed.list", "a,b");
		// Decoded as a set at 269, the duplicate 2 collapses to {1, 2}.
		cfg.setLocalProperty("typed.ints", "1,2,2");
		cfg.setLocalProperty("typed.map", "x=1,y=2");
		cfg.setLocalProperty("typed.patterns", "ab+,c");

		Property<List<String>> list = props.listOfStrings("typed.list");
		assertEquals(Arrays.asList("a", "b"), list.get());
		assertEquals(ImmutableSet.of(1, 2), props.setOfInts("typed.ints").get());
		assertEquals(ImmutableMap.of("x", "1", "y", "2"), props.mapOfStringStrings("typed.map").get());
		// A key that is not set yields an empty map, not null.
		assertEquals(Collections.emptyMap(), props.mapOfStringStrings("typed.no-map").get());
		List<Pattern> patterns = props.listOfPatterns("typed.patterns").get();
		assertTrue(patterns.get(0).matcher("abbb").matches());

		cfg.setLocalProperty("typed.list", "c");
		// The Property object from 267 follows the config, so get() returns the new value without
		// a new lookup.
		assertEquals(Arrays.asList("c"), list.get());

		// the sentry ignore list keeps only the names of throwable classes that exist
		assertEquals(Collections.emptyList(), props.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE.get());
		// Only IOException survives: the missing class, String (not a throwable) and the trailing
		// empty entry are dropped, and the spaces are trimmed.
		cfg.setLocalProperty("sentry.alerts.ex.classes.to.ignore", "java.io.IOException, no.such.Type,java.lang.String,");
		assertEquals(Arrays.asList(IOException.class), props.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE.get());
		cfg.setLocalProperty("sentry.alerts.ex.msgs.to.ignore", "one, two~three");
		// Messages split on "~", not on commas, so "one, two" stays a single entry.
		assertEquals(Arrays.asList("one, two", "three"), props.SENTRY_ALERTS_EX_MSGS_TO_IGNORE.get());
	}

	@Test
	void durationsOutOfRangeAreLoggedButKept() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.create();
		ApplicationProperties props = new ApplicationProperties(cfg);
		// The default idle time is one minute.
		assertEquals(Duration.ofMinutes(1), props.APP_PLATFORM_MAX_IDLE.get());

		// Captures events logged by ApplicationProperties' logback logger; the appender is
		// detached in finally.
		ListAppender<ILoggingEvent> logged = new ListAppender<>();
		logged.start();
		Logger logger = (Logger) LoggerFactory.getLogger(ApplicationProperties.class);
		logger.addAppender(logged);
		try {
			// Two hours is outside the allowed range: an error is logged, yet the value is kept as
			// given.
			cfg.setLocalProperty("app.platform.max-idle", "PT2H");
			assertEquals(Duration.ofHours(2), props.APP_PLATFORM_MAX_IDLE.get());
			List<String> errors = logged.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
			assertTrue(errors.stream().anyMatch(m -> m.contains("app.platform.max-idle is out of range")), errors.toString());
		} finally {
			logger.detachAppender(logged);
		}
	}

	@Test
	void analyzeNamesUnknownAndRedundantKeys() throws Exception {
		ApplicationProperties props = new ApplicationProperties(ApplicationConfig.create());
		// Both streams go to one buffer and are restored in finally before the asserts, so a
		// failure message prints normally.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			props.analyze(getClass().getResource("/local-dev-template.properties"));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String report = printed.toString();
		// The report lists keys it does not know with "unknown:" and keys it marks for removal
		// with "toRemove:".
		assertTrue(report.contains("unknown: no.such.key"), report);
		assertTrue(report.contains("unknown: dev.owner"), report);
		assertTrue(report.contains("toRemove: app.jmx.domain"), report);
	}

	@Test
	void externalIpResolvesTheConfiguredHost() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.create();
		cfg.setLocalProperty("app.dns.query", "localhost");
		// The configured host "localhost" resolves to 127.0.0.1.
		assertEquals("127.0.0.1", new ApplicationProperties(cfg).externalIp());

		ApplicationConfig unset = ApplicationConfig.create();
		// With app.dns.query unset, externalIp still returns a non-empty value.
		assertNull(unset.getString("app.dns.query", null));
		assertFalse(new ApplicationProperties(unset).externalIp().isEmpty());
	}
}
