/*
 * Supplies typed configuration lookups on top of a DynamicPropertyFactory that implementations
 * provide through factory(). Default methods build list, set and map properties by passing a full
 * generic Type to the factory and casting the result, watch a Duration property against an
 * optional range, and copy raw string values into an ImmutableMap builder. The analyze and
 * readFieldAsMap pair compares a properties file against the live values held in the implementing
 * object's public Property fields to report unknown and redundant keys.
 */
package com.meltatia.cfg;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.reflect.TypeToken;
import com.netflix.archaius.api.Property;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

public interface TypedPropertyFactory {
    String APPLICATION_PROPERTIES = "application.properties";

    /**
     * Source of every lookup below; each default method calls it again rather than keeping the
     * result.
     */
    DynamicPropertyFactory factory();

    String externalIp();

    Retry retry(Scheduler s);

    boolean warnInconsistency(String... resources) throws Exception;

    /**
     * Shortcut to the factory's config, the same object that putValueIfPresent and putValue query.
     */
    default ApplicationConfig cfg() {
        return factory().getConfig();
    }

    /**
     * The anonymous TypeToken subclass keeps the full List<Integer> type at runtime so the factory
     * can convert elements, while getRawType yields only List.class for the unchecked cast of the
     * returned value. No orElse default is set here, unlike the map methods below; every list and
     * set method below repeats this pattern with a different element type.
     */
    default Property<List<Integer>> listOfInts(String key) {
        TypeToken<List<Integer>> token = new TypeToken<List<Integer>>() {
        };
        Class<List<Integer>> rawType = (Class<List<Integer>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<List<Long>> listOfLongs(String key) {
        TypeToken<List<Long>> token = new TypeToken<List<Long>>() {
        };
        Class<List<Long>> rawType = (Class<List<Long>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<List<String>> listOfStrings(String key) {
        TypeToken<List<String>> token = new TypeToken<List<String>>() {
        };
        Class<List<String>> rawType = (Class<List<String>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<List<Double>> listOfDoubles(String key) {
        TypeToken<List<Double>> token = new TypeToken<List<Double>>() {
        };
        Class<List<Double>> rawType = (Class<List<Double>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<List<BigDecimal>> listOfBigDecimals(String key) {
        TypeToken<List<BigDecimal>> token = new TypeToken<List<BigDecimal>>() {
        };
        Class<List<BigDecimal>> rawType = (Class<List<BigDecimal>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<Set<LocalDate>> setOfLocalDates(String key) {
        TypeToken<Set<LocalDate>> token = new TypeToken<Set<LocalDate>>() {
        };
        Class<Set<LocalDate>> rawType = (Class<Set<LocalDate>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<Set<Pattern>> setOfPatterns(String key) {
        TypeToken<Set<Pattern>> token = new TypeToken<Set<Pattern>>() {
        };
        Class<Set<Pattern>> rawType = (Class<Set<Pattern>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<Set<Integer>> setOfInts(String key) {
        TypeToken<Set<Integer>> token = new TypeToken<Set<Integer>>() {
        };
        Class<Set<Integer>> rawType = (Class<Set<Integer>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<Set<Long>> setOfLongs(String key) {
        TypeToken<Set<Long>> token = new TypeToken<Set<Long>>() {
        };
        Class<Set<Long>> rawType = (Class<Set<Long>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<Set<String>> setOfStrings(String key) {
        TypeToken<Set<String>> token = new TypeToken<Set<String>>() {
        };
        Class<Set<String>> rawType = (Class<Set<String>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<Set<Double>> setOfDoubles(String key) {
        TypeToken<Set<Double>> token = new TypeToken<Set<Double>>() {
        };
        Class<Set<Double>> rawType = (Class<Set<Double>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<Set<BigDecimal>> setOfBigDecimals(String key) {
        TypeToken<Set<BigDecimal>> token = new TypeToken<Set<BigDecimal>>() {
        };
        Class<Set<BigDecimal>> rawType = (Class<Set<BigDecimal>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<List<LocalDate>> listOfLocalDates(String key) {
        TypeToken<List<LocalDate>> token = new TypeToken<List<LocalDate>>() {
        };
        Class<List<LocalDate>> rawType = (Class<List<LocalDate>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    default Property<List<Pattern>> listOfPatterns(String key) {
        TypeToken<List<Pattern>> token = new TypeToken<List<Pattern>>() {
        };
        Class<List<Pattern>> rawType = (Class<List<Pattern>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast);
    }

    /**
     * Map lookups differ from the lists and sets by falling back to an immutable empty map, so
     * get() on an unset key yields an empty map; the other map methods below do the same.
     */
    default Property<Map<String, String>> mapOfStringStrings(String key) {
        TypeToken<Map<String, String>> token = new TypeToken<Map<String, String>>() {
        };
        Class<Map<String, String>> rawType = (Class<Map<String, String>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast).orElse(Collections.emptyMap());
    }

    default Property<Map<String, Integer>> mapOfStringInts(String key) {
        TypeToken<Map<String, Integer>> token = new TypeToken<Map<String, Integer>>() {
        };
        Class<Map<String, Integer>> rawType = (Class<Map<String, Integer>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast).orElse(Collections.emptyMap());
    }

    default Property<Map<String, Long>> mapOfStringLongs(String key) {
        TypeToken<Map<String, Long>> token = new TypeToken<Map<String, Long>>() {
        };
        Class<Map<String, Long>> rawType = (Class<Map<String, Long>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast).orElse(Collections.emptyMap());
    }

    default Property<Map<String, Double>> mapOfStringDoubles(String key) {
        TypeToken<Map<String, Double>> token = new TypeToken<Map<String, Double>>() {
        };
        Class<Map<String, Double>> rawType = (Class<Map<String, Double>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast).orElse(Collections.emptyMap());
    }

    default Property<Map<String, BigDecimal>> mapOfStringBigDecimals(String key) {
        TypeToken<Map<String, BigDecimal>> token = new TypeToken<Map<String, BigDecimal>>() {
        };
        Class<Map<String, BigDecimal>> rawType = (Class<Map<String, BigDecimal>>) token.getRawType();
        return factory().get(key, token.getType()).map(rawType::cast).orElse(Collections.emptyMap());
    }

    /**
     * Returns the Duration property with defaultValue when unset; the range is only monitored and
     * never enforced, so an out-of-range value is logged and still returned.
     */
    default Property<Duration> rangeValue(String key, Duration defaultValue, final Range<Duration> boundary) {
        // The logger is named after the implementing class, not this interface.
        final Logger logger = LoggerFactory.getLogger(getClass());
        final Property<Duration> prop = factory().get(key, Duration.class).orElse(defaultValue);
        // A null boundary skips monitoring entirely and the plain property is returned.
        if (Objects.nonNull(boundary)) {
            prop.subscribe(new Consumer<Duration>() {

                @Override
                public void accept(Duration t) {
                    // Null values are ignored; with boundary Range.closed(1s, 10s), a new value of
                    // 30s logs an error but the property keeps reporting 30s.
                    if (Objects.nonNull(t) && BooleanUtils.isFalse(boundary.contains(t)))
                        logger.error("property: {} is out of range: {}, new value: {}", prop.getKey(), boundary, t);
                }
            });
            logger.debug("subscribed to: {} and will monitor value of range: {}", prop.getKey(), boundary);
        }
        return prop;
    }

    /**
     * Loads the properties file at url and checks each entry against readFieldAsMap: keys with no
     * matching Property field are printed to stderr as unknown, and keys whose file value equals
     * the current value are printed as removable.
     */
    default void analyze(URL url) throws Exception {
        Map<String, Object> map = readFieldAsMap();
        Properties table = new Properties();
        // try-with-resources closes the stream even when load fails; the exception then propagates
        // out of analyze.
        try (InputStream io = url.openStream()) {
            table.load(io);
        }

        for (Map.Entry<Object, Object> it : table.entrySet()) {
            String key = it.getKey().toString();
            String value = it.getValue().toString();

            if (BooleanUtils.isFalse(map.containsKey(key))) {
                System.err.println(String.format("unknown: %s", key));
                continue;
            }

            // Both sides are compared as strings, so a current value of 5 matches a file value of
            // "5", while an unset value becomes "null" and only matches the literal text null.
            String current = Objects.toString(map.get(key));
            if (Objects.equals(current, value))
                System.out.println(String.format("toRemove: %s", key));
        }
    }

    /**
     * Collects key-to-current-value pairs from every public instance field of the implementing
     * class and its superclasses; each such field must hold a non-null Property, since the cast
     * and getKey would fail otherwise. When two fields share a key, the field read last wins.
     */
    default Map<String, Object> readFieldAsMap() throws IllegalAccessException {
        Map<String, Object> map = Maps.newHashMap();
        for (Field f : FieldUtils.getAllFields(getClass()))
            if (Modifier.isPublic(f.getModifiers()) && BooleanUtils.isFalse(Modifier.isStatic(f.getModifiers()))) {
                @SuppressWarnings("unchecked")
                Property<Object> prop = (Property<Object>) FieldUtils.readField(f, this);
                String key = prop.getKey();
                Object value = prop.get();
                map.put(key, value);
            }
        // Entries are removed by the CloudOptions keys, the values of its constants.
        for (Field f : FieldUtils.getAllFields(CloudOptions.class))
            map.remove(FieldUtils.readStaticField(f));
        return map;
    }

    /**
     * Copies the raw string only when the key exists; if getString returns null for a present key,
     * requireNonNull throws NullPointerException instead of skipping it.
     */
    default void putValueIfPresent(String key, ImmutableMap.Builder<String, String> map) {
        if (factory().getConfig().containsKey(key)) {
            String raw = Objects.requireNonNull(factory().getConfig().getString(key));
            map.put(key, raw);
        }
    }

    /**
     * Like putValueIfPresent but always adds an entry; defaultValue must be non-null, and Guava's
     * builder rejects a key added twice when build() is called.
     */
    default void putValue(String key, ImmutableMap.Builder<String, String> map, String defaultValue) {
        if (factory().getConfig().containsKey(key)) {
            String raw = Objects.requireNonNull(factory().getConfig().getString(key));
            map.put(key, raw);
        } else
            map.put(key, Objects.requireNonNull(defaultValue));
    }
}
