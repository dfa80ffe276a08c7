/*
 * Binds the application's configuration keys to typed Archaius Property handles, each created once
 * in the constructor from the DynamicPropertyFactory that ApplicationConfig supplies, usually with
 * a default and sometimes with a closed range of allowed durations. Callers read current values
 * through the public final fields. retry() builds a Reactor backoff policy from three of those
 * fields, and externalIp() prefers a configured address over one fetched once through PlatformUtil
 * and then cached. warnInconsistency() checks the keys of per-application files in a composite
 * config against the map from readFieldAsMap(), then logs and reports any key the map lacks. Two
 * helpers split comma- or tilde-separated strings into lists and return an empty list when parsing
 * fails.
 */
package com.meltatia.cfg;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.netflix.archaius.api.Property;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;
import com.meltatia.common.PlatformUtil;
import com.meltatia.logging.ClassUtils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

/**
 * Implements TypedPropertyFactory by holding one handle per key. All handles are final and public,
 * so they exist once the constructor returns and are shared by every reader.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ApplicationProperties implements TypedPropertyFactory {
	private final static Logger LOGGER = LoggerFactory.getLogger( ApplicationProperties.class );
	// Fallback ports for the three cloud.application port keys when those keys are absent. The
	// values are 8089, 8091 and 8093, two apart.
	public static final int PRIMARY_PORT = 8089;
	public static final int SECONDARY_PORT = 8091;
	public static final int TERTIARY_PORT = 8093;

	// The factory every handle below is obtained from. It must be assigned first in the
	// constructor because every later assignment calls it, and factory() returns it unchanged.
	private final DynamicPropertyFactory pf;

	// cloud related properties
	public final Property<String> CLOUD_APP_ID;
	// Space name and app name get no orElse default, unlike app id, instance index, host and the
	// ports.
	public final Property<String> CLOUD_APP_SPACE_NAME;
	public final Property<String> CLOUD_APP_NAME;
	public final Property<String> CLOUD_APP_INSTANCE_INDEX;
	public final Property<String> CLOUD_APP_HOST;
	public final Property<Integer> CLOUD_APP_PORT;
	public final Property<Integer> CLOUD_APP_SECONDARY_PORT;
	public final Property<Integer> CLOUD_APP_TERTIARY_PORT;

	// cache related properties
	public final Property<Duration> CACHE_DEFAULT_MAX_TTL;
	public final Property<Duration> CACHE_DEFAULT_MAX_IDLE;
	public final Property<Integer> CACHE_DEFAULT_MAX_SIZE;
	public final Property<Boolean> CACHE_REPLICATED_NEVER_EXPIRE;
	public final Property<Boolean> CACHE_LOCAL_NEVER_EXPIRE;

	// tcp related properties
	public final Property<Boolean> TCP_REUSE_ADDRESS;
	public final Property<Boolean> TCP_NO_DELAY;
	public final Property<Boolean> TCP_KEEP_ALIVE;
	public final Property<Duration> TCP_KEEP_ALIVE_TIMEOUT;
	public final Property<Duration> TCP_CONNECTION_TIMEOUT;
	public final Property<Duration> TCP_SOCKET_TIMEOUT;
	public final Property<Integer> TCP_SOCKET_BACKLOG;
	public final Property<Integer> TCP_FRAME_MAX_SIZE;

	public final Property<Integer> HTTP_POOL_MAX_SIZE;

	// netty related properties
	public final Property<Integer> NETTY_ACCEPTOR_POOL_SIZE;
	public final Property<Integer> NETTY_WORKER_POOL_SIZE;
	public final Property<Boolean> NETTY_VERSION_SEND_HTTP_HEADER;
	public final Property<String> NETTY_VERSION_HTTP_HEADER_NAME;

	// jetty related properties
	public final Property<Integer> JETTY_POOL_MAX_SIZE;
	public final Property<Integer> JETTY_POOL_MIN_SIZE;
	public final Property<Integer> JETTY_POOL_QUEUE_MAX_SIZE;
	public final Property<Duration> JETTY_POOL_MAX_IDLE;
	public final Property<Boolean> JETTY_HTTP_SEND_DATE_HEADER;
	public final Property<Boolean> JETTY_GZIP_ENABLED;

	// cors related properties
	public final Property<List<String>> CORS_ALLOWED_ORIGINS;
	public final Property<List<String>> CORS_ALLOWED_HEADERS;
	public final Property<List<String>> CORS_ALLOWED_METHODS;
	public final Property<List<String>> CORS_EXPOSED_HEADERS;
	public final Property<Boolean> CORS_ALLOW_CREDENTIALS;
	public final Property<Duration> CORS_MAX_AGE;

	public final Property<Integer> JDBC_PERSIST_BATCH_SIZE;
	public final Property<Integer> JDBC_QUERY_BATCH_SIZE;
	public final Property<Integer> JDBC_LAZY_BATCH_SIZE;
	public final Property<Integer> JDBC_LAZY_SEQUENCE_BATCH_SIZE;
	public final Property<Integer> JDBC_POOL_MIN_SIZE;
	public final Property<Integer> JDBC_POOL_MAX_SIZE;
	public final Property<Integer> JDBC_READ_ONLY_POOL_MIN_SIZE;
	public final Property<Integer> JDBC_READ_ONLY_POOL_MAX_SIZE;
	public final Property<Duration> JDBC_CONNECTION_TIMEOUT;

	// kafka related properties
	public final Property<Duration> KAFKA_MAX_BLOCK;
	public final Property<Boolean> KAFKA_IDEMPOTENCE_ENABLE;
	public final Property<String> KAFKA_ACKS;
	public final Property<String> KAFKA_COMPRESSION_TYPE;
	public final Property<Integer> KAFKA_RECORD_MAX_REQUEST_SIZE;
	public final Property<String> KAFKA_AUTO_OFFSET_RESET;
	public final Property<Duration> KAFKA_HEARTBEAT_INTERVAL;
	public final Property<Duration> KAFKA_SESSION_TIMEOUT;
	public final Property<Duration> KAFKA_POLL_MAX_INTERVAL;
	public final Property<Integer> KAFKA_POLL_MAX_RECORDS;
	public final Property<Integer> KAFKA_MIN_WORKERS;
	public final Property<Integer> KAFKA_MAX_WORKERS;
	public final Property<Integer> KAFKA_MAX_POLL_CONCURRENCY;
	public final Property<Boolean> KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL;
	public final Property<Boolean> KAFKA_NACK_ON_QUEUE_FULL;
	public final Property<Integer> KAFKA_SYSTEM_EXIT_CODE;
	public final Property<Duration> KAFKA_SYSTEM_EXIT_DELAY;

	// quartz properties
	public final Property<String> QUARTZ_SCHEDULER_ID;
	public final Property<Integer> QUARTZ_WORKER_POOL_COUNT;
	public final Property<String> QUARTZ_JOBSTORE_TABLE_PREFIX;
	public final Property<Boolean> QUARTZ_JOBSTORE_USE_PROPS;
	public final Property<Boolean> QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK;
	public final Property<Integer> QUARTZ_CONNECTION_POOL_MIN;
	public final Property<Integer> QUARTZ_CONNECTION_POOL_MAX;
	public final Property<Boolean> QUARTZ_JOBSTORE_IS_CLUSTERED;
	public final Property<String> QUARTZ_INSTANCE_ID;
	public final Property<Duration> QUARTZ_AUTO_RECOVERY_INTERVAL;
	public final Property<Boolean> QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION;
	public final Property<Boolean> QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED;

	// Filled through listOfPatterns, so these hold compiled regular expressions rather than raw
	// strings.
	public final Property<List<Pattern>> HTTP_METRICS_INBOUND_PATH_MASK;
	public final Property<List<Pattern>> HTTP_METRICS_OUTBOUND_PATH_MASK;
	public final Property<String> HTTP_METRICS_LATENCY_KEY;
	public final Property<String> HTTP_PROXY;
	public final Property<Integer> HTTP_POOL_MAX_PER_ROUTE;
	public final Property<List<Pattern>> HTTP_REQUEST_TO_PROXY_PATTERNS;

	public final Property<String> MOCK_HTTP_PROXY;
	public final Property<List<Pattern>> MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS;

	public final Property<List<String>> HTTP_HEADERS_TO_MASK;
	public final Property<List<String>> HTTP_QUERY_PARAMS_TO_MASK;
	public final Property<List<String>> HTTP_COOKIES_TO_MASK;

	public final Property<Boolean> APP_DEV_MODE;
	public final Property<String> APP_DNS_QUERY;
	public final Property<Duration> APP_BACKOFF_RETRY_FIRST;
	public final Property<Duration> APP_BACKOFF_RETRY_MAX;
	public final Property<Integer> APP_BACKOFF_RETRY_NUM;
	public final Property<Boolean> APP_SENTRY_ENABLED;
	public final Property<Boolean> APP_USE_SELF_SIGNED_CERTIFICATE;
	public final Property<String> APP_LOGGING_RESET_TO;
	public final Property<Boolean> APP_LOGGING_DRY_RUN;
	public final Property<Boolean> APP_METRICS_DRY_RUN;
	public final Property<Boolean> APP_METRICS_ELK_REPORTER_ENABLED;
	public final Property<Boolean> APP_METRICS_INFLUX_REPORTER_ENABLED;
	public final Property<Boolean> APP_METRICS_PROMETHEUS_REPORTER_ENABLED;
	public final Property<Boolean> APP_ALERTS_DRY_RUN;
	public final Property<String> APP_EXTERNAL_IP;
	public final Property<String> APP_JMX_DOMAIN;
	public final Property<Boolean> APP_DB_MIGRATION_ENABLED;
	public final Property<String> APP_DB_MIGRATION_PATH;
	public final Property<Integer> APP_PLATFORM_POOL_SIZE;
	public final Property<Duration> APP_PLATFORM_MAX_IDLE;
	public final Property<Duration> APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT;
	public final Property<Duration> APP_TIMER_INTERVAL;
	public final Property<Integer> APP_METRICS_BULK_SIZE;
	public final Property<Boolean> APP_HEAP_DUMP_ON_OOM_ENABLED;
	public final Property<String> APP_HEAP_DUMP_DIR;
	public final Property<Boolean> APP_DATA_START_CLEAN;
	public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_INTERVAL;
	public final Property<Boolean> APP_WAIT_FOR_HEALTHCHECKS_ENABLED;
	public final Property<Duration> APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT;
	public final Property<Boolean> APP_SHUTDOWN_HOOK_ENABLED;
	public final Property<Boolean> APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED;
	public final Property<Boolean> APP_CFG_DYNAMIC_POLLING_ENABLED;

	// sentry related properties
	public final Property<Boolean> SENTRY_ALERTS_FILTER_ENABLED;
	// Parsed with a comma separator by ClassUtils.parseThrowableClasses. The four sentry lists
	// after it are split on a tilde instead, so their entries may contain commas.
	public final Property<List<Class<? extends Throwable>>> SENTRY_ALERTS_EX_CLASSES_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_EX_MSGS_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_EX_PATTERNS_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE;
	public final Property<List<String>> SENTRY_ALERTS_LOGGERS_TO_IGNORE;

	// Each assignment targets a final field, so each field must be set exactly once here or
	// compilation fails. Arguments to orElse are evaluated now, so defaults drawn from system
	// properties or the processor count reflect the JVM at construction time.
	public ApplicationProperties(final ApplicationConfig cfg) {
		pf = cfg.factory();

		// Defaults to the user.name system property, read once here. The resolved value is also
		// the directory part of each path that warnInconsistency() looks up.
		CLOUD_APP_ID = pf.get( "cloud.application.app-id", String.class ).orElse( System.getProperty( "user.name" ) );
		CLOUD_APP_INSTANCE_INDEX = pf.get( "cloud.application.instance_index", String.class ).orElse( "0" );
		CLOUD_APP_NAME = pf.get( "cloud.application.name", String.class );
		CLOUD_APP_SPACE_NAME = pf.get( "cloud.application.space_name", String.class );
		CLOUD_APP_HOST = pf.get( "cloud.application.host", String.class ).orElse( "localhost" );
		// The lowercase int.class is passed as the type for integer keys. The port defaults come
		// from the constants above, for example 8089 when cloud.application.port is unset.
		CLOUD_APP_PORT = pf.get( "cloud.application.port", int.class ).orElse( PRIMARY_PORT );
		CLOUD_APP_SECONDARY_PORT = pf.get( "cloud.application.secondary-port", int.class ).orElse( SECONDARY_PORT );
		CLOUD_APP_TERTIARY_PORT = pf.get( "cloud.application.tertiary-port", int.class ).orElse( TERTIARY_PORT );

		CACHE_DEFAULT_MAX_TTL = pf.get( "cache.default.max-ttl", Duration.class ).orElse( Duration.ofMinutes( 30 ) );
		CACHE_DEFAULT_MAX_IDLE = pf.get( "cache.default.max-idle", Duration.class ).orElse( Duration.ofMinutes( 1 ) );
		CACHE_DEFAULT_MAX_SIZE = pf.get( "cache.default.max-size", int.class ).orElse( 16384 );
		CACHE_LOCAL_NEVER_EXPIRE = pf.get( "cache.local.never-expire", boolean.class ).orElse( false );
		CACHE_REPLICATED_NEVER_EXPIRE = pf.get( "cache.replicated.never-expire", boolean.class ).orElse( true );

		TCP_REUSE_ADDRESS = pf.get( "tcp.reuse-address", boolean.class ).orElse( true );
		TCP_NO_DELAY = pf.get( "tcp.no-delay", boolean.class ).orElse( true );
		TCP_KEEP_ALIVE = pf.get( "tcp.keep-alive", boolean.class ).orElse( true );
		// rangeValue receives the key, a default and a closed Range of allowed durations. Here the
		// 1 minute default lies inside 0 to 15 minutes.
		TCP_KEEP_ALIVE_TIMEOUT = rangeValue( "tcp.keep-alive.timeout", Duration.ofMinutes( 1 ), Range.closed( Duration.ZERO, Duration.ofMinutes( 15 ) ) );
		TCP_CONNECTION_TIMEOUT = rangeValue( "tcp.connection.timeout", Duration.ofSeconds( 15 ), Range.closed( Duration.ZERO, Duration.ofMinutes( 1 ) ) );
		// The 60 second default equals the upper bound of 1 minute, which a closed range still
		// includes.
		TCP_SOCKET_TIMEOUT = rangeValue( "tcp.socket.timeout", Duration.ofSeconds( 60 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
		TCP_SOCKET_BACKLOG = pf.get( "tcp.socket.backlog", int.class ).orElse( 1024 );
		// 16777216 is 2^24.
		TCP_FRAME_MAX_SIZE = pf.get( "tcp.frame.max-size", int.class ).orElse( 16777216 );

		// The default is the processor count at construction time, for example 8 on an 8-core
		// host, and it does not change if the count changes later.
		NETTY_ACCEPTOR_POOL_SIZE = pf.get( "netty.acceptor-pool.size", int.class ).orElse( Runtime.getRuntime().availableProcessors() );
		NETTY_WORKER_POOL_SIZE = pf.get( "netty.worker-pool.size", int.class ).orElse( 32 );

		NETTY_VERSION_SEND_HTTP_HEADER = pf.get( "netty.version.send-http-header", boolean.class ).orElse( false );
		NETTY_VERSION_HTTP_HEADER_NAME = pf.get( "netty.version.http-header-name", String.class ).orElse( "X-Netty-Version" );

		JETTY_POOL_MIN_SIZE = pf.get( "jetty.pool.min-size", int.class ).orElse( 32 );
		JETTY_POOL_MAX_SIZE = pf.get( "jetty.pool.max-size", int.class ).orElse( 64 );
		JETTY_POOL_QUEUE_MAX_SIZE = pf.get( "jetty.pool.queue-max-size", int.class ).orElse( 16384 );
		JETTY_POOL_MAX_IDLE = pf.get( "jetty.pool.max-idle", Duration.class ).orElse( Duration.ofMinutes( 1 ) );
		JETTY_HTTP_SEND_DATE_HEADER = pf.get( "jetty.http.send-date-header", boolean.class ).orElse( true );
		JETTY_GZIP_ENABLED = pf.get( "jetty.gzip.enabled", boolean.class ).orElse( true );

		// Origins have no default list, unlike the other CORS list keys below.
		CORS_ALLOWED_ORIGINS = listOfStrings( "cors.allowed-origins" );
		// The fallback lists are built with Lists.newArrayList, which creates a new, mutable
		// ArrayList for each default.
		CORS_ALLOWED_HEADERS = listOfStrings( "cors.allowed-headers" ).orElse( Lists.newArrayList( "access-control-allow-origin", "content-type", "sentry-trace", "x-platform" ) );
		CORS_ALLOWED_METHODS = listOfStrings( "cors.allowed-methods" ).orElse( Lists.newArrayList( "GET", "POST", "DELETE", "PUT", "PATCH" ) );
		CORS_EXPOSED_HEADERS = listOfStrings( "cors.exposed-headers" ).orElse( Lists.newArrayList( "location" ) );
		CORS_ALLOW_CREDENTIALS = pf.get( "cors.allow-credentials", boolean.class ).orElse( true );
		// The allowed range is 15 seconds to 1 hour, and the 1 minute default lies inside it.
		CORS_MAX_AGE = rangeValue( "cors.max-age", Duration.ofMinutes( 1 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofHours( 1 ) ) );

		JDBC_PERSIST_BATCH_SIZE = pf.get( "jdbc.persist-batch.size", int.class ).orElse( 100 );
		JDBC_QUERY_BATCH_SIZE = pf.get( "jdbc.query-batch.size", int.class ).orElse( 250 );
		JDBC_LAZY_BATCH_SIZE = pf.get( "jdbc.lazy-batch.size", int.class ).orElse( 100 );
		JDBC_LAZY_SEQUENCE_BATCH_SIZE = pf.get( "jdbc.lazy-sequence-batch.size", int.class ).orElse( 100 );
		JDBC_POOL_MIN_SIZE = pf.get( "jdbc.pool.min-size", int.class ).orElse( 1 );
		JDBC_POOL_MAX_SIZE = pf.get( "jdbc.pool.max-size", int.class ).orElse( 10 );
		JDBC_READ_ONLY_POOL_MIN_SIZE = pf.get( "jdbc.read-only-pool.min-size", int.class ).orElse( 1 );
		JDBC_READ_ONLY_POOL_MAX_SIZE = pf.get( "jdbc.read-only-pool.max-size", int.class ).orElse( 5 );
		JDBC_CONNECTION_TIMEOUT = rangeValue( "jdbc.connection.timeout", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 1 ) ) );

		// Kafka durations are also range-checked. The 30 second default lies inside 15 seconds to
		// 1 minute.
		KAFKA_MAX_BLOCK = rangeValue( "kafka.max-block", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 1 ) ) );
		KAFKA_IDEMPOTENCE_ENABLE = pf.get( "kafka.idempotence.enable", boolean.class ).orElse( true );
		KAFKA_ACKS = pf.get( "kafka.acks", String.class ).orElse( "all" );
		KAFKA_COMPRESSION_TYPE = pf.get( "kafka.compression.type", String.class ).orElse( "none" );
		// 4194304 is 2^22.
		KAFKA_RECORD_MAX_REQUEST_SIZE = pf.get( "kafka.record.max-request-size", int.class ).orElse( 4194304 );
		// No default is given here, so the value applies only when the key is configured.
		KAFKA_AUTO_OFFSET_RESET = pf.get( "kafka.auto.offset.reset", String.class );
		KAFKA_HEARTBEAT_INTERVAL = rangeValue( "kafka.heartbeat.interval", Duration.ofSeconds( 5 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofSeconds( 15 ) ) );
		KAFKA_SESSION_TIMEOUT = rangeValue( "kafka.session.timeout", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 1 ) ) );
		// The 10 minute default sits within a range of 15 seconds to 30 minutes.
		KAFKA_POLL_MAX_INTERVAL = rangeValue( "kafka.poll.max-interval", Duration.ofMinutes( 10 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 30 ) ) );
		KAFKA_POLL_MAX_RECORDS = pf.get( "kafka.poll.max-records", int.class ).orElse( 1024 );
		KAFKA_MIN_WORKERS = pf.get( "kafka.min-workers", int.class ).orElse( 16 );
		KAFKA_MAX_WORKERS = pf.get( "kafka.max-workers", int.class ).orElse( 128 );
		KAFKA_MAX_POLL_CONCURRENCY = pf.get( "kafka.max-poll-concurrency", int.class ).orElse( 2 );
		KAFKA_NACK_ON_QUEUE_FULL = pf.get( "kafka.nack.on-queue-full", boolean.class ).orElse( false );
		KAFKA_SYSTEM_EXIT_ON_QUEUE_FULL = pf.get( "kafka.system-exit.on-queue-full", boolean.class ).orElse( true );
		// The exit code defaults to -1, and the delay on the next key defaults to 5 seconds within
		// 1 second to 1 minute.
		KAFKA_SYSTEM_EXIT_CODE = pf.get( "kafka.system-exit.code", int.class ).orElse( -1 );
		KAFKA_SYSTEM_EXIT_DELAY = rangeValue( "kafka.system-exit.delay", Duration.ofSeconds( 5 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );

		QUARTZ_SCHEDULER_ID = pf.get( "quartz.scheduler.id", String.class ).orElse( "AUTO" );
		// The Quartz keys pass boxed Integer and Boolean as the type, while the other sections use
		// int and boolean.
		QUARTZ_WORKER_POOL_COUNT = pf.get( "quartz.worker-pool.count", Integer.class ).orElse( 8 );
		QUARTZ_JOBSTORE_TABLE_PREFIX = pf.get( "quartz.jobstore.table-prefix", String.class ).orElse( "qrtz_" );
		QUARTZ_JOBSTORE_USE_PROPS = pf.get( "quartz.jobstore.use-props", Boolean.class ).orElse( false );
		QUARTZ_JOBSTORE_ACQUIRE_TRIGGERS_WITHIN_LOCK = pf.get( "quartz.jobstore.acquire-triggers-within-lock", Boolean.class ).orElse( false );
		QUARTZ_JOBSTORE_IS_CLUSTERED = pf.get( "quartz.jobstore.is-clustered", Boolean.class ).orElse( false );
		QUARTZ_CONNECTION_POOL_MIN = pf.get( "quartz.connection-pool.min", Integer.class ).orElse( 1 );
		QUARTZ_CONNECTION_POOL_MAX = pf.get( "quartz.connection-pool.max", Integer.class ).orElse( 5 );
		// Instance id and wait-for-jobs-completion have no default, while the scheduler id falls
		// back to AUTO.
		QUARTZ_INSTANCE_ID = pf.get( "quartz.instance.id", String.class );
		QUARTZ_AUTO_RECOVERY_INTERVAL = pf.get( "quartz.auto-recovery.interval", Duration.class ).orElse( Duration.ofHours( 1 ) );
		QUARTZ_SHUTDOWN_WAIT_FOR_JOBS_COMPLETION = pf.get( "quartz.shutdown.wait-for-jobs-completion", boolean.class );
		QUARTZ_ENFORCE_DISABLED_JOBS_ENABLED = pf.get( "quartz.enforce-disabled-jobs.enabled", boolean.class ).orElse( true );

		APP_DEV_MODE = pf.get( "app.dev.mode", boolean.class ).orElse( true );
		APP_DNS_QUERY = pf.get( "app.dns.query", String.class );
		// These three keys feed retry(). The first delay defaults to 1 second, which is its lower
		// bound, and the cap defaults to 30 seconds within 15 seconds to 1 minute.
		APP_BACKOFF_RETRY_FIRST = rangeValue( "app.backoff-retry.first", Duration.ofSeconds( 1 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
		APP_BACKOFF_RETRY_MAX = rangeValue( "app.backoff-retry.max", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 1 ) ) );
		APP_BACKOFF_RETRY_NUM = pf.get( "app.backoff-retry.num", int.class ).orElse( 10 );
		APP_SENTRY_ENABLED = pf.get( "app.sentry.enabled", boolean.class ).orElse( true );
		APP_USE_SELF_SIGNED_CERTIFICATE = pf.get( "app.use.self-signed-certificate", boolean.class ).orElse( false );
		APP_LOGGING_RESET_TO = pf.get( "app.logging.reset-to", String.class );
		APP_LOGGING_DRY_RUN = pf.get( "app.logging.dry-run", boolean.class ).orElse( false );
		APP_METRICS_DRY_RUN = pf.get( "app.metrics.dry-run", boolean.class ).orElse( false );
		APP_METRICS_ELK_REPORTER_ENABLED = pf.get( "app.metrics.elk-reporter.enabled", boolean.class ).orElse( false );
		APP_METRICS_INFLUX_REPORTER_ENABLED = pf.get( "app.metrics.influx-reporter.enabled", boolean.class ).orElse( true );
		APP_METRICS_PROMETHEUS_REPORTER_ENABLED = pf.get( "app.metrics.prometheus-reporter.enabled", boolean.class ).orElse( true );
		APP_ALERTS_DRY_RUN = pf.get( "app.alerts.dry-run", boolean.class ).orElse( false );
		APP_EXTERNAL_IP = pf.get( "app.external.ip", String.class );
		APP_JMX_DOMAIN = pf.get( "app.jmx.domain", String.class ).orElse( "metrics" );
		APP_DB_MIGRATION_ENABLED = pf.get( "app.db-migration.enabled", boolean.class ).orElse( true );
		APP_DB_MIGRATION_PATH = pf.get( "app.db-migration.path", String.class ).orElse( "db/sql-migration" );
		APP_PLATFORM_POOL_SIZE = pf.get( "app.platform.pool-size", int.class ).orElse( 64 );
		APP_PLATFORM_MAX_IDLE = rangeValue( "app.platform.max-idle", Duration.ofMinutes( 1 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofHours( 1 ) ) );
		APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT = rangeValue( "app.platform.graceful-shutdown-timeout", Duration.ofSeconds( 30 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
		APP_TIMER_INTERVAL = rangeValue( "app.timer.interval", Duration.ofSeconds( 15 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
		APP_METRICS_BULK_SIZE = pf.get( "app.metrics.bulk-size", int.class ).orElse( 1024 );
		APP_HEAP_DUMP_ON_OOM_ENABLED = pf.get( "app.heap-dump-on-oom.enabled", boolean.class ).orElse( true );
		// Defaults to the java.io.tmpdir system property, read once at construction.
		APP_HEAP_DUMP_DIR = pf.get( "app.heap-dump.dir", String.class ).orElse( System.getProperty( "java.io.tmpdir" ) );
		APP_WAIT_FOR_HEALTHCHECKS_INTERVAL = rangeValue( "app.wait-for-healthchecks.interval", Duration.ofSeconds( 1 ), Range.closed( Duration.ofSeconds( 1 ), Duration.ofMinutes( 1 ) ) );
		APP_WAIT_FOR_HEALTHCHECKS_ENABLED = pf.get( "app.wait-for-healthchecks.enabled", boolean.class ).orElse( false );
		// The timeout range is 15 seconds to 5 minutes, wider than the 1 second to 1 minute range
		// of the polling interval.
		APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT = rangeValue( "app.wait-for-healthchecks.timeout", Duration.ofSeconds( 60 ), Range.closed( Duration.ofSeconds( 15 ), Duration.ofMinutes( 5 ) ) );
		APP_DATA_START_CLEAN = pf.get( "app.data.start-clean", boolean.class ).orElse( false );
		APP_SHUTDOWN_HOOK_ENABLED = pf.get( "app.shutdown-hook.enabled", boolean.class ).orElse( true );
		APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED = pf.get( "app.clear-config-at-shutdown.enabled", boolean.class ).orElse( false );
		APP_CFG_DYNAMIC_POLLING_ENABLED = pf.get( "app.cfg-dynamic-polling.enabled", boolean.class ).orElse( true );

		HTTP_POOL_MAX_PER_ROUTE = pf.get( "http.pool.max-per-route", int.class ).orElse( 32 );
		HTTP_POOL_MAX_SIZE = pf.get( "http.pool.max-size", int.class ).orElse( 256 );
		HTTP_METRICS_LATENCY_KEY = pf.get( "http.metrics.latency-key", String.class ).orElse( "server-latency" );
		// Masks Authorization and X-Api-Key by default. Cookies have no default, and query
		// parameters default to password only.
		HTTP_HEADERS_TO_MASK = listOfStrings( "http.headers.to-mask" ).orElse( Lists.newArrayList( "Authorization", "X-Api-Key" ) );
		HTTP_COOKIES_TO_MASK = listOfStrings( "http.cookies.to-mask" );
		HTTP_QUERY_PARAMS_TO_MASK = listOfStrings( "http.query-params.to-mask" ).orElse( Lists.newArrayList( "password" ) );
		// The four pattern keys carry no orElse default.
		HTTP_METRICS_INBOUND_PATH_MASK = listOfPatterns( "http.metrics.inbound-path-mask" );
		HTTP_METRICS_OUTBOUND_PATH_MASK = listOfPatterns( "http.metrics.outbound-path-mask" );
		HTTP_PROXY = pf.get( "http.proxy", String.class );
		HTTP_REQUEST_TO_PROXY_PATTERNS = listOfPatterns( "http.request-to-proxy.patterns" );
		MOCK_HTTP_PROXY = pf.get( "mock.http.proxy", String.class );
		MOCK_HTTP_REQUEST_TO_PROXY_PATTERNS = listOfPatterns( "mock.http.request-to-proxy.patterns" );

		SENTRY_ALERTS_FILTER_ENABLED = pf.get( "sentry.alerts-filter.enabled", boolean.class ).orElse( true );
		// asType maps the raw string through the given function, with "" as the raw default. An
		// absent key therefore reaches the parser as an empty string, which splitString turns into
		// an empty list.
		SENTRY_ALERTS_EX_CLASSES_TO_IGNORE = pf.getProperty( "sentry.alerts.ex.classes.to.ignore" ).asType( s -> ClassUtils.parseThrowableClasses( s, "," ), "" );
		SENTRY_ALERTS_EX_MSGS_TO_IGNORE = pf.getProperty( "sentry.alerts.ex.msgs.to.ignore" ).asType( s -> splitString( s, "~" ), "" );
		SENTRY_ALERTS_EX_PATTERNS_TO_IGNORE = pf.getProperty( "sentry.alerts.ex.patterns.to.ignore" ).asType( s -> splitString( s, "~" ), "" );
		SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE = pf.getProperty( "sentry.alerts.log.messages.to.ignore" ).asType( s -> splitString( s, "~" ), "" );
		SENTRY_ALERTS_LOGGERS_TO_IGNORE = pf.getProperty( "sentry.alerts.loggers.to.ignore" ).asType( s -> splitString( s, "~" ), "" );
	}
	@Override
	public DynamicPropertyFactory factory() {
		// Returns the same factory instance the constructor received from ApplicationConfig.
		return pf;
	}
	@Override
	public Retry retry(Scheduler scheduler) {
		// All three values are read at call time, so a Retry built earlier keeps the settings it
		// was built with even if the properties change later.
		int numRetries = APP_BACKOFF_RETRY_NUM.get();
		Duration firstBackoff = APP_BACKOFF_RETRY_FIRST.get();
		Duration maxBackoff = APP_BACKOFF_RETRY_MAX.get();
		// Reactor's backoff grows exponentially from the first delay and is capped by maxBackoff.
		// With the defaults of 10 retries, 1s and 30s, the base delays run 1, 2, 4, 8 and 16
		// seconds, then stay at 30, with Reactor's jitter added. Delays are scheduled on the given
		// scheduler.
		return Retry.backoff( numRetries, firstBackoff ).maxBackoff( maxBackoff ).scheduler( scheduler );
	}
	@Override
	public boolean warnInconsistency(String... cfgs) throws Exception {
		boolean toReturn = false;
		// When no names are passed, only application.properties is checked. Otherwise exactly the
		// given names are checked, in order.
		ImmutableList<String> files = ArrayUtils.isEmpty( cfgs ) ? ImmutableList.of( "application.properties" ) : ImmutableList.copyOf( cfgs );
		// The child named core.GIT_CFG must be a DefaultCompositeConfig, and each per-file child
		// must be a DefaultSettableConfig, or these casts throw ClassCastException.
		DefaultCompositeConfig gitComposeConfig = (DefaultCompositeConfig) pf.getConfig().getConfig( "core.GIT_CFG" );
		// Only the key set of this map is used, as the list of known keys.
		Map<String, Object> map = readFieldAsMap();
		for ( String next : files ) {
			// The child config's name is the app id joined to the file name. For app id orders and
			// the default file this gives orders/application.properties with the platform's path
			// separator.
			Path path = Paths.get( CLOUD_APP_ID.get(), next );
			DefaultSettableConfig config = (DefaultSettableConfig) gitComposeConfig.getConfig( path.toString() );
			// A file with no matching child config is skipped silently.
			if ( Objects.nonNull( config ) ) {
				Iterator<String> it = config.getKeys();
				List<String> unknowns = Lists.newArrayList();
				while ( it.hasNext() ) {
					String key = it.next();
					if ( BooleanUtils.isFalse( map.containsKey( key ) ) ) {
						unknowns.add( key );
						// Once set, the flag stays true for all remaining files, so the result is
						// true if any file held any unknown key.
						toReturn = true;
					}
				}
				// Logs at most one error per file, listing that file's unknown keys next to every
				// known key.
				if ( BooleanUtils.isFalse( unknowns.isEmpty() ) )
					LOGGER.error( "unknown keys: {} in {}", unknowns, map.keySet() );
			}
		}
		return toReturn;
	}
	@Override
	public String externalIp() {
		// The fetched address is computed before orElse runs, so the first call performs the
		// memoized fetch even when app.external.ip is set. The configured value still wins when
		// present.
		return APP_EXTERNAL_IP.orElse( ipSupplier.get() ).get();
	}
	// Splits on commas and compiles each part as a regex. Parts are not trimmed, so "a, b" yields
	// a pattern with a leading space, and trailing empty parts are dropped by split.
	protected List<Pattern> parsePatterns(String patterns) {
		try {
			// An empty input returns an immutable empty list without compiling anything.
			return patterns.isEmpty() ? Collections.emptyList()
					: Arrays.stream( patterns.split( "," ) )
							.map( Pattern::compile )
							.collect( Collectors.toList() );
		}
		catch ( Exception e ) {
			// A single bad regex discards the whole list, not just that entry. A null input also
			// ends up here and returns an empty list.
			LOGGER.error( "Error on patter init {}", patterns, e );
			return Collections.emptyList();
		}
	}
	// The separator is a regex, which is why a single tilde works as a literal. Parts are not
	// trimmed, and trailing empty parts are dropped, so "a~b~" gives [a, b].
	protected List<String> splitString(String value, String separator) {
		try {
			// Input that is blank after trimming gives an empty list. Otherwise the result is a
			// fixed-size list backed by the split array.
			return value.trim().isEmpty() ? Collections.emptyList() : Arrays.asList( value.split( separator ) );
		}
		catch ( Exception e ) {
			// Any parsing exception, including a null value, is logged here without its stack
			// trace and yields an empty list.
			LOGGER.error( "Error on string list parse {}", value );
			return Collections.emptyList();
		}
	}

	// Guava's memoize calls the delegate on first use and then returns the cached address to all
	// later callers from any thread. Its only caller is externalIp(), so no fetch happens during
	// construction.
	private final java.util.function.Supplier<String> ipSupplier = Suppliers.memoize( new Supplier<String>() {
		@Override
		public String get() {
			// Passes this instance so the fetch can read its own settings from these properties.
			return PlatformUtil.fetchExternalIp( ApplicationProperties.this );
		}
	} );
}
