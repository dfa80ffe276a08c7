/*
 * Boots a Spring application without a web server on top of a cloud connector. The constructor
 * loads properties and a key store through the connector, and it builds an optional Sentry client,
 * the Logback setup, a Jaeger tracer, and a composite Micrometer registry. That registry feeds a
 * Dropwizard registry and, optionally, Elastic and Influx reporters. run() holds a write lock
 * while it waits for health checks, starts the Spring context through doStart and registers a JVM
 * shutdown hook; on any failure it tears everything down and rethrows unchecked. shutdown and exit
 * take the same lock. Once started, the class delegates bean-factory calls to the context and
 * hands its shared objects to it as singletons.
 */
package com.meltatia.boot;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckFilter;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.health.HealthCheckRegistryListener;
import com.codahale.metrics.jmx.JmxReporter;
import com.codahale.metrics.jvm.ThreadDump;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Uninterruptibles;
import com.netflix.archaius.config.DefaultConfigListener;
import com.netflix.archaius.config.PollingDynamicConfig;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.logging.AlertLoggingFilter;
import com.meltatia.logging.Logback;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.UPSs;

import io.jaegertracing.Configuration;
import io.jaegertracing.internal.JaegerTracer;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmCompilationMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmInfoMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.logging.LogbackMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.dropwizard.DropwizardConfig;
import io.micrometer.core.instrument.dropwizard.DropwizardMeterRegistry;
import io.micrometer.core.instrument.util.HierarchicalNameMapper;
import io.micrometer.core.ipc.http.HttpSender;
import io.micrometer.core.ipc.http.OkHttpSender;
import io.micrometer.elastic.ElasticConfig;
import io.micrometer.elastic.ElasticMeterRegistry;
import io.micrometer.influx.InfluxConfig;
import io.micrometer.influx.InfluxMeterRegistry;
import io.opentracing.Tracer;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.connection.EventSendCallback;
import io.sentry.event.Event;
import io.sentry.event.helper.ShouldSendEventCallback;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.security.KeyStore;
import java.security.Security;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.BootstrapContextClosedEvent;
import org.springframework.boot.BootstrapRegistry;
import org.springframework.boot.BootstrapRegistryInitializer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.cloud.ConfigurableCloudConnector;
import org.springframework.cloud.ConfigurableCloudFactory;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.SmartCloudConnector;
import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.util.ResourceUtils;

/**
 * PROPS fixes the concrete properties type returned by props(); a subclass passes its instance and
 * the Spring source classes to a constructor and then calls run.
 */
public abstract class AbstractBootstrap<PROPS extends ApplicationProperties> extends SpringApplication implements Bootstrap {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Guards the lifecycle: run, shutdown and exit each take the write lock, so a shutdown from
     * another thread, such as the JVM hook, waits until a start attempt ends. The lock is
     * reentrant, which lets run's failure path call shutdown() while still holding it.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Dropwizard registry that receives Micrometer meters through the bridge added in the
     * constructor; the JMX reporter and the failure-time Slf4j report both read it.
     */
    private final MetricRegistry metricRegistry = new MetricRegistry();
    /**
     * Parent registry that the meter binders and named platforms register against; its children
     * are the Dropwizard bridge and, unless metrics are in dry run, the enabled Elastic and Influx
     * registries.
     */
    private final CompositeMeterRegistry meterRegistry = new CompositeMeterRegistry();
    /**
     * Named platforms created lazily by platform(name), one per distinct name, all disposed in
     * doStop.
     */
    private final ConcurrentHashMap<String, ConfigurablePlatform> platforms = new ConcurrentHashMap<>();
    private final JmxReporter jmxReporter;
    private final HealthCheckRegistry healthCheckRegistry;
    /**
     * Calls shutdown(); it is added to the JVM only after a successful start and only when the
     * shutdown-hook property is on.
     */
    private final Thread shutdownHook;
    private final String release;

    private final ConfigurableCloudFactory cloudFactory;
    private final DynamicCloud cloud;
    private final PROPS props;
    private final FixedSizePlatform platform;
    private final JaegerTracer tracer;
    private final KeyStore keyStore;

    /**
     * Set by afterRefresh during super.run and again when doStart returns; it is null until then,
     * so context() and the bean-factory delegates need a started application.
     */
    private GenericApplicationContext applicationContext;
    /**
     * Stays null unless the connector lists a service with id sentry; configureLogging passes this
     * value to Logback, and doStop checks it before closing.
     */
    private SentryClient sentry;

    static {
        // Registers Bouncy Castle once, when the class loads and before any instance is built, so
        // JCA lookups made by any instance can find its algorithms.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Uses a ConfigurableCloudConnector as the source of properties, application instance info and
     * service infos.
     */
    protected AbstractBootstrap(PROPS props, Class<?>... mainClasses) throws Exception {
        this(props, new ConfigurableCloudConnector(), mainClasses);
    }
    /**
     * Everything needed before Spring starts is built here, and the order matters. The connector
     * must load before its infos are read. Sentry and the cloud must exist before
     * configureLogging. The optional reporters are attached to the composite before the binders
     * bind.
     */
    protected AbstractBootstrap(PROPS props, SmartCloudConnector connector, Class<?>... mainClasses) throws Exception {
        super(mainClasses);

        this.props = Objects.requireNonNull(props);
        // Key store of the platform default type, handed to the connector in load together with
        // props.
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // Turns off the web server, the startup info log, Spring's own shutdown hook and the
        // command-line property source; the lifecycle is driven by run, shutdown and exit instead.
        setWebApplicationType(WebApplicationType.NONE);
        setLogStartupInfo(false);
        setRegisterShutdownHook(false);
        setAddCommandLineProperties(false);

        // Must run before the instance info and the service infos are read below.
        connector.load(props, keyStore);

        ApplicationInstanceInfo info = connector.getApplicationInstanceInfo();
        Map<String, Object> cloudProps = info.getProperties();
        // These three keys must be present; a missing one makes toString throw
        // NullPointerException and aborts construction.
        String space = cloudProps.get("cloud.application.space_name").toString();
        String host = cloudProps.get("cloud.application.host").toString();
        String slot = cloudProps.get("cloud.application.instance_index").toString();
        String service = info.getAppId();

        release = PlatformUtil.version(props.CLOUD_APP_NAME);
        platform = new FixedSizePlatform(props, meterRegistry);

        // Only a service whose id is exactly sentry creates a client, and it must be a
        // UriBasedServiceInfo or the cast throws ClassCastException. If several such entries
        // exist, the field keeps the last one.
        connector.getServiceInfos().forEach(new Consumer<ServiceInfo>() {
            @Override
            public void accept(ServiceInfo t) {
                if (t.getId().equals("sentry")) {
                    UriBasedServiceInfo serviceInfo = (UriBasedServiceInfo) t;
                    sentry = SentryClientFactory.sentryClient(serviceInfo.getUri());
                    sentry.setEnvironment(space);
                    sentry.setRelease(release);
                    // Server name joins app id and instance index, e.g. app id orders with index 2
                    // gives orders/2.
                    sentry.setServerName(service + '/' + slot);
                    sentry.addShouldSendEventCallback(new ShouldSendEventCallback() {
                        @Override
                        public boolean shouldSend(Event event) {
                            // The flag is read on every event rather than captured once when the
                            // client is built.
                            return props.APP_SENTRY_ENABLED.get();
                        }
                    });
                    sentry.addEventSendCallback(new EventSendCallback() {
                        @Override
                        public void onSuccess(Event event) {
                            // The counters appear in metricRegistry as sentry.success and
                            // sentry.failure, since MetricRegistry.name joins its parts with dots.
                            metricRegistry.counter(MetricRegistry.name("sentry", "success")).inc();
                        }
                        @Override
                        public void onFailure(Event event, Exception exception) {
                            metricRegistry.counter(MetricRegistry.name("sentry", "failure")).inc();
                        }
                    });
                }
            }
        });

        LoggerContext loggerFactory = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Packaging data adds jar information to logged stack traces at the cost of extra lookups,
        // so it is on only in dev mode.
        loggerFactory.setPackagingDataEnabled(isDevMode());

        // Pins the listed package loggers to INFO before any logging configuration is applied.
        String[] infoByDefault = new String[] { "org.eclipse.jgit" };
        for (String packageName : infoByDefault) {
            loggerFactory.getLogger(packageName).setLevel(Level.INFO);
        }

        // Holder the cloud factory can fill with a log configuration URL; configureLogging reads
        // it, so the factory must be built first.
        MutableObject<URL> logFile = new MutableObject<>();
        cloudFactory = new ConfigurableCloudFactory(connector, this, logFile);
        cloud = cloudFactory.getCloud();

        // Runs after cloud and sentry are set, because it reads instance info from cloud and
        // passes sentry to the Logback setup.
        configureLogging(logFile);

        ImmutableMap.Builder<String, String> tracingTags = ImmutableMap.builder();
        tracingTags.put("ip", PlatformUtil.detectIp());
        tracingTags.put("hostname", host);
        tracingTags.put("cloud.application.instance_index", slot);

        // Jaeger settings come from environment variables; the service name is the app id, and the
        // tags identify this instance.
        Configuration tracerCfg = Configuration.fromEnv(service).withTracerTags(tracingTags.build());

        JaegerTracer.Builder tracerBuilder = tracerCfg.getTracerBuilder();
        // Turns off Jaeger's own JVM shutdown hook, so the tracer stays open until doStop closes
        // it.
        tracerBuilder.withManualShutdown();
        tracer = tracerBuilder.build();

        ImmutableList.Builder<Tag> meterTags = ImmutableList.builder();
        meterTags.add(Tag.of("env", space));
        meterTags.add(Tag.of("release", release));
        meterTags.add(Tag.of("service", service));
        meterTags.add(Tag.of("host", host));

        // Common tags are set before any child registry or binder is added, so meters carry env,
        // release, service and host.
        meterRegistry.config().commonTags(meterTags.build());
        // Bridges Micrometer meters into metricRegistry under the boot prefix; other
        // DropwizardConfig keys are read from the application config, where null means the library
        // default.
        meterRegistry.add(new DropwizardMeterRegistry(new DropwizardConfig() {
            @Override
            public String prefix() {
                return "boot";
            }
            @Override
            public String get(String key) {
                return props.cfg().getString(key, null);
            }
        }, metricRegistry, HierarchicalNameMapper.DEFAULT, Clock.SYSTEM) {
            @Override
            protected Double nullGaugeValue() {
                // Value reported when a gauge's source object is no longer available.
                return Double.NaN;
            }
        });

        // Binders are collected first and bound at the end, after the optional child registries
        // have been added.
        List<MeterBinder> binders = Lists.newLinkedList();
        binders.add(new FileDescriptorMetrics());
        binders.add(new ClassLoaderMetrics());

        binders.add(new JvmGcMetrics());
        binders.add(new ProcessorMetrics());
        binders.add(new JvmThreadMetrics());
        binders.add(new JvmHeapPressureMetrics());
        binders.add(new JvmCompilationMetrics());
        binders.add(new JvmInfoMetrics());
        binders.add(new JvmMemoryMetrics());
        binders.add(new LogbackMetrics());

        // isFalse is true only for Boolean.FALSE, so a null dry-run value also skips the Elastic
        // and Influx reporters.
        if (BooleanUtils.isFalse(props.APP_METRICS_DRY_RUN.get())) {
            Optional<PlainServiceInfo> optelk = UPSs.findServiceInfoByName(this, "elastic-search");
            Optional<PlainServiceInfo> optinf = UPSs.findServiceInfoByName(this, "influx");

            // OkHttp sender
            Supplier<OkHttpSender> http = Suppliers.memoize(new Supplier<OkHttpSender>() {
                @Override
                public OkHttpSender get() {
                    // The memoized supplier gives both reporters one shared sender. It is built on
                    // the first get(), so only when at least one reporter is enabled. The timeouts
                    // are read once at that moment, and connection failures are retried.
                    OkHttpClient.Builder ok = new OkHttpClient.Builder();
                    ok.connectTimeout(props.TCP_CONNECTION_TIMEOUT.get());
                    ok.readTimeout(props.TCP_SOCKET_TIMEOUT.get());
                    ok.writeTimeout(props.TCP_SOCKET_TIMEOUT.get());
                    ok.retryOnConnectionFailure(true);
                    return new OkHttpSender(ok.build());
                }
            });
            // Each reporter needs both its user-provided service, found by name, and its own
            // enable flag.
            if (optelk.isPresent()) {
                PlainServiceInfo si = optelk.get();
                if (props.APP_METRICS_ELK_REPORTER_ENABLED.get()) {
                    meterRegistry.add(ElasticMeterRegistry.builder(new ElasticConfig() {
                        @Override
                        public int batchSize() {
                            // Bulk size is read on each call, from the same property the Influx
                            // reporter uses.
                            return props.APP_METRICS_BULK_SIZE.get();
                        }

                        @Override
                        public String host() {
                            return String.format("%s://%s:%d", si.getScheme(), si.getHost(), si.getPort());
                        }

                        @Override
                        public String userName() {
                            return si.getUserName();
                        }

                        @Override
                        public String password() {
                            return si.getPassword();
                        }

                        @Override
                        public Duration connectTimeout() {
                            return props.TCP_CONNECTION_TIMEOUT.get();
                        }

                        @Override
                        public Duration readTimeout() {
                            return props.TCP_SOCKET_TIMEOUT.get();
                        }

                        @Override
                        public String get(String k) {
                            // Other Elastic settings are looked up by key in the application
                            // config; null leaves the Micrometer default.
                            return props.cfg().getString(k, null);
                        }
                    }).httpClient(http.get()).build());
                }
            }
            if (optinf.isPresent()) {
                PlainServiceInfo si = optinf.get();
                if (props.APP_METRICS_INFLUX_REPORTER_ENABLED.get()) {
                    meterRegistry.add(InfluxMeterRegistry.builder(new InfluxConfig() {
                        @Override
                        public int batchSize() {
                            return props.APP_METRICS_BULK_SIZE.get();
                        }

                        @Override
                        public String uri() {
                            return String.format("%s://%s:%d", si.getScheme(), si.getHost(), si.getPort());
                        }

                        @Override
                        public String userName() {
                            return si.getUserName();
                        }

                        @Override
                        public String password() {
                            return si.getPassword();
                        }

                        @Override
                        public String db() {
                            // The path of the service info is used as the database name.
                            return si.getPath();
                        }

                        @Override
                        public String get(String k) {
                            return props.cfg().getString(k, null);
                        }
                    }).httpClient(http.get()).build());
                }
            }
        }

        // meterRegistry() returns the same composite, so the JVM, process and Logback meters are
        // registered against it and reach its child registries.
        for (MeterBinder binder : binders) {
            binder.bindTo(meterRegistry());
        }

        // Built now but started only at the end of doStart and closed in doStop, so JMX exposure
        // begins only after the context runs.
        jmxReporter = JmxReporter.forRegistry(metricRegistry).inDomain(props.APP_JMX_DOMAIN.get()).build();

        // Errors from shutdown() are logged here instead of escaping the hook thread.
        shutdownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("running shutdown hook now ...");
                try {
                    shutdown();
                } catch (Throwable err) {
                    logger.error(err.getMessage(), err);
                }
            }
        });
        healthCheckRegistry = new HealthCheckRegistry();
        // Ties a check's lifecycle to the bootstrap: added BootstrapAware checks receive this
        // instance, and removed AbstractHealtchCheck instances are destroyed.
        healthCheckRegistry.addListener(new HealthCheckRegistryListener() {
            @Override
            public void onHealthCheckAdded(String name, HealthCheck healthCheck) {
                if (healthCheck instanceof BootstrapAware) {
                    try {
                        ((BootstrapAware) healthCheck).setBootstrap(AbstractBootstrap.this);
                    } catch (Exception err) {
                        // wrapAndThrow rethrows, wrapping checked exceptions, so a failing
                        // setBootstrap surfaces to whoever called register.
                        ExceptionUtils.wrapAndThrow(err);
                    }
                }
            }
            @Override
            public void onHealthCheckRemoved(String name, HealthCheck healthCheck) {
                if (healthCheck instanceof AbstractHealtchCheck) {
                    try {
                        ((AbstractHealtchCheck) healthCheck).destroy();
                    } catch (Exception err) {
                        // Destroy errors are only logged, so the remaining removals in
                        // removeAllHealthChecks go on.
                        logger.error(err.getMessage(), err);
                    }
                }
            }
        });
    }

    @Override
    public ConfigurableApplicationContext run(String... args) {
        boolean isHealthy = true;
        Set<String> unhealthy = new HashSet<String>();
        Lock rwLock = lock.writeLock();
        rwLock.lock();
        try {
            // When waiting is off, isHealthy stays true and the start goes ahead at once.
            if (props.APP_WAIT_FOR_HEALTHCHECKS_ENABLED.get()) {
                logger.debug("about to run health-checks now ...");
                int iteration = 0;
                long now = System.currentTimeMillis();
                long timeout = props.APP_WAIT_FOR_HEALTHCHECKS_TIMEOUT.get().toMillis();

                isHealthy = false;
                // Elapsed time is checked before each attempt. With a 60 s timeout, a 5 s interval
                // and instant checks, attempts run at about 0, 5, …, 60 s, thirteen in all. A zero
                // timeout gives one attempt if it starts within the same millisecond.
                while ((System.currentTimeMillis() - now) <= timeout) {
                    boolean allHealthy = true;
                    ++iteration;
                    unhealthy.clear();

                    // The filter skips AbstractHealtchCheck instances that are not bootstrap-only
                    // and keeps every other check; with no matching checks the map is empty and
                    // the first attempt counts as healthy.
                    for (Map.Entry<String, HealthCheck.Result> entry : healthCheckRegistry().runHealthChecks(new HealthCheckFilter() {
                        @Override
                        public boolean matches(String name, HealthCheck healthCheck) {
                            if (healthCheck instanceof AbstractHealtchCheck) {
                                AbstractHealtchCheck check = (AbstractHealtchCheck) healthCheck;
                                return check.isBootstrapOnly();
                            }
                            return true;
                        }
                    }).entrySet()) {
                        logger.debug("iteration({}) ::: healthcheck({}) - isHealthy({})", iteration, entry.getKey(), entry.getValue().isHealthy());
                        // Every result is examined, not only up to the first failure, so unhealthy
                        // names every failing check.
                        allHealthy &= entry.getValue().isHealthy();
                        if (!entry.getValue().isHealthy()) {
                            unhealthy.add(entry.getKey());
                        }
                    }
                    if (allHealthy) {
                        isHealthy = true;
                        break;
                    }

                    // getSeconds drops fractions, so an interval under one second sleeps zero
                    // seconds and attempts run back to back; sleepUninterruptibly defers any
                    // interrupt until the sleep ends.
                    int waitSec = (int) props.APP_WAIT_FOR_HEALTHCHECKS_INTERVAL.get().getSeconds();
                    logger.debug("about to wait {} sec before next health_check attempt ...", waitSec);
                    Uninterruptibles.sleepUninterruptibly(waitSec, TimeUnit.SECONDS);
                }
            }

            // The catch below skips shutdown() and error logging when isHealthy is false, so this
            // path releases all that the bootstrap owns itself.
            if (!isHealthy) {
                // The thrown message lists the failing names from the last attempt, e.g. unhealthy
                // = [db, queue].
                logger.info("app will not start due to failed health checks ...");
                doStop();
                throw new Throwable("unhealthy = " + unhealthy);
            }

            // The timing covers only doStart, not the health wait.
            long now = System.currentTimeMillis();
            logger.debug("about to perform actual application start ...");

            doStart(args);

            // toSeconds truncates, so a start of 1900 ms logs 1.
            logger.info("application started in={} sec ...", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - now));
            // The hook is added only after a successful start, so a failed start never leaves it
            // registered.
            if (props.APP_SHUTDOWN_HOOK_ENABLED.get()) {
                logger.info("shutdown hook has been registered ...");
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }
        } catch (Throwable err) {

            // If isHealthy is false here, the failure came from the health wait, which already
            // logged and already called doStop.
            if (isHealthy) {
                logger.error(err.getMessage(), err);
            }

            // The hook may not be registered at this point; removal then returns false and nothing
            // is logged.
            boolean removed = Runtime.getRuntime().removeShutdownHook(shutdownHook);
            if (removed) {
                logger.info("removed shutdown hook ...");
            }

            if (isHealthy) {
                logger.error("application failed to start, stopping lifecycle thread ...");
                try {
                    // shutdown() reenters the write lock that this thread already holds.
                    shutdown();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }

            // A thread dump and, outside dev mode, a one-off Slf4j report of metricRegistry are
            // written before the error propagates.
            logger.info("dumping all threads now before termination ... ");
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            ThreadDump dump = new ThreadDump(threadMXBean);
            dump.dump(System.err);
            if (!isDevMode()) {
                try (Slf4jReporter reporter = Slf4jReporter.forRegistry(metricRegistry).scheduleOn(platform).build()) {
                    reporter.report();
                }
            }
            // Runtime exceptions and errors pass through unchanged; checked ones, including the
            // health-wait Throwable, are wrapped in RuntimeException.
            Throwables.throwIfUnchecked(err);
            throw new RuntimeException(err);
        } finally {
            rwLock.unlock();
        }
        // Set by afterRefresh and doStart on the successful path.
        return applicationContext;

    }
    @Override
    public void shutdown() throws Exception {
        Lock rwLock = lock.writeLock();
        rwLock.lock();
        try {
            doStop();
        } finally {
            rwLock.unlock();
        }
    }
    @Override
    public void exit(int code) {
        Lock rwLock = lock.writeLock();
        rwLock.lock();
        try {
            if (shutdownHook != null) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
            System.exit(code);
        } finally {
            rwLock.unlock();
        }
    }
    @Override
    public void squashLogging() {
        // Nothing happens when the reset property is null or empty; Logback's Level.valueOf maps
        // an unknown name to DEBUG.
        if (StringUtils.isNotEmpty(props.APP_LOGGING_RESET_TO.get())) {
            Logback.resetToLevel(Level.valueOf(props.APP_LOGGING_RESET_TO.get()));
        }
    }

    @Override
    public void refreshCfg() throws Exception {
        cloudFactory.refresh();
    }

    @Override
    public PROPS props() {
        return props;
    }
    @Override
    public ApplicationConfig cfg() {
        return props.cfg();
    }
    @Override
    public FixedSizePlatform globalPlatform() {
        return platform;
    }
    @Override
    public ExecutionPlatform platform(String name) {
        // computeIfAbsent creates one ConfigurablePlatform per name even under concurrent calls,
        // and later calls with the same name return that instance.
        return platforms.computeIfAbsent(name, key -> {
            return new ConfigurablePlatform(key, props, meterRegistry());
        });
    }
    @Override
    public MetricRegistry metricRegistry() {
        return metricRegistry;
    }
    @Override
    public MeterRegistry meterRegistry() {
        return meterRegistry;
    }
    @Override
    public HealthCheckRegistry healthCheckRegistry() {
        return healthCheckRegistry;
    }
    @Override
    public DynamicCloud cloud() {
        return cloud;
    }
    @Override
    public GenericApplicationContext context() {
        return applicationContext;
    }
    @Override
    public KeyStore keyStore() {
        return keyStore;
    }
    @Override
    public String release() {
        return release;
    }
    @Override
    public boolean isDevMode() {
        return props.APP_DEV_MODE.get();
    }
    @Override
    public int port() {
        return props.CLOUD_APP_PORT.get();
    }
    @Override
    public int secondaryPort() {
        return props.CLOUD_APP_SECONDARY_PORT.get();
    }
    @Override
    public int tertiaryPort() {
        return props.CLOUD_APP_TERTIARY_PORT.get();
    }
    @Override
    public String spaceName() {
        return props.CLOUD_APP_SPACE_NAME.get();
    }
    @Override
    public String appId() {
        return props.CLOUD_APP_ID.get();
    }
    @Override
    public void addBootstrapRegistryInitializer(BootstrapRegistryInitializer initializer) {
        // Bootstrap-aware initializers receive this instance before Spring invokes them during
        // run.
        if (initializer instanceof BootstrapAware) {
            ((BootstrapAware) initializer).setBootstrap(this);
        }
        super.addBootstrapRegistryInitializer(initializer);
    }
    @Override
    public boolean isHealthy() {
        // Unlike the start-up wait, this runs every registered check with no filter; an empty
        // registry counts as healthy.
        SortedMap<String, HealthCheck.Result> results = healthCheckRegistry.runHealthChecks();
        return results.values().stream().allMatch(HealthCheck.Result::isHealthy);
    }
    @Override
    public void registerHealthCheck(String name, HealthCheck check) {
        // Registration fires the listener set up in the constructor, which may inject this
        // bootstrap or throw.
        healthCheckRegistry().register(name, check);
    }
    @Override
    public Tracer tracer() {
        return tracer;
    }

    /*
     * Bean Factory
     */
    @Override
    public Object getBean(String name) throws BeansException {
        // Each bean-factory method delegates to the current context; before the context is set,
        // context() returns null and the call throws NullPointerException.
        return context().getBean(name);
    }
    @Override
    public <T> T getBean(String name, Class<T> requiredType) throws BeansException {
        return context().getBean(name, requiredType);
    }
    @Override
    public Object getBean(String name, Object... args) throws BeansException {
        return context().getBean(name, args);
    }
    @Override
    public <T> T getBean(Class<T> requiredType) throws BeansException {
        return context().getBean(requiredType);
    }
    @Override
    public <T> T getBean(Class<T> requiredType, Object... args) throws BeansException {
        return context().getBean(requiredType, args);
    }
    @Override
    public <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType) {
        return context().getBeanProvider(requiredType);
    }
    @Override
    public <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType) {
        return context().getBeanProvider(requiredType);
    }
    @Override
    public boolean containsBean(String name) {
        return context().containsBean(name);
    }
    @Override
    public boolean isSingleton(String name) throws NoSuchBeanDefinitionException {
        return context().isSingleton(name);
    }
    @Override
    public boolean isPrototype(String name) throws NoSuchBeanDefinitionException {
        return context().isPrototype(name);
    }
    @Override
    public boolean isTypeMatch(String name, ResolvableType typeToMatch) throws NoSuchBeanDefinitionException {
        return context().isTypeMatch(name, typeToMatch);
    }
    @Override
    public boolean isTypeMatch(String name, Class<?> typeToMatch) throws NoSuchBeanDefinitionException {
        return context().isTypeMatch(name, typeToMatch);
    }
    @Override
    public Class<?> getType(String name) throws NoSuchBeanDefinitionException {
        return context().getType(name);
    }
    @Override
    public Class<?> getType(String name, boolean allowFactoryBeanInit) throws NoSuchBeanDefinitionException {
        return context().getType(name, allowFactoryBeanInit);
    }
    @Override
    public String[] getAliases(String name) {
        return context().getAliases(name);
    }

    /*
     * Internal Links
     */
    @Override
    protected void configurePropertySources(ConfigurableEnvironment environment, String[] args) {
        // Archaius is added first, so its values take precedence over all Spring sources; a key it
        // does not hold returns null, and lookup falls through to the next source.
        super.configurePropertySources(environment, args);
        environment.getPropertySources().addFirst(new PropertySource<Object>("archaius") {
            @Override
            public Object getProperty(String key) {
                return props.cfg().getRawProperty(key);
            }
        });
    }

    @Override
    protected void postProcessApplicationContext(ConfigurableApplicationContext context) {
        super.postProcessApplicationContext(context);
    }
    /**
     * Called by run while it holds the write lock.
     */
    protected void doStart(String... args) throws Throwable {
        addBootstrapRegistryInitializer(new BootstrapRegistryInitializer() {
            @Override
            public void initialize(BootstrapRegistry registry) {
                // The close listener fires when the bootstrap context closes during context
                // preparation, before refresh, so these objects are singletons by the time beans
                // are created and can be injected by name or type.
                registry.addCloseListener(new ApplicationListener<BootstrapContextClosedEvent>() {
                    @Override
                    public void onApplicationEvent(BootstrapContextClosedEvent event) {
                        ConfigurableListableBeanFactory beanFactory = event.getApplicationContext().getBeanFactory();
                        beanFactory.registerSingleton("cloud", cloud());
                        beanFactory.registerSingleton("props", props());
                        beanFactory.registerSingleton("cfg", cfg());
                        beanFactory.registerSingleton("tracer", tracer());
                        beanFactory.registerSingleton("platform", globalPlatform());
                        beanFactory.registerSingleton("metric-registry", metricRegistry());
                        beanFactory.registerSingleton("health-check-registry", healthCheckRegistry());
                    }
                });
            }
        });
        addInitializers(new InjectBootstrapContextInitializer(this));
        // super.run refreshes the context, and afterRefresh has already stored it before this
        // assignment.
        applicationContext = (GenericApplicationContext) super.run(args);
        // JMX exposure starts only after the context has run without error.
        jmxReporter.start();
    }
    @Override
    protected void afterRefresh(ConfigurableApplicationContext context, ApplicationArguments args) {
        // Stores the context before Spring calls the runners, so context() and getBean work from
        // inside application and command-line runners.
        this.applicationContext = (GenericApplicationContext) context;
    }
    protected void doStop() throws Exception {
        // Removing the checks first fires the registry listener, which destroys
        // AbstractHealtchCheck instances before the context is closed.
        removeAllHealthChecks();
        try {
            if (applicationContext != null) {
                logger.info("closing application now ...");
                applicationContext.close();
            }
        } finally {
            // The finally block releases the remaining resources even when closing the context
            // throws; that exception still propagates afterwards.
            logger.info("stoppping JMX reporter ...");
            jmxReporter.close();
            logger.info("shutting down platform now ...");
            platform.dispose();
            // A failing named platform is logged, and the others are still disposed.
            for (ConfigurablePlatform configurablePlatform : platforms.values()) {
                try {
                    configurablePlatform.dispose();
                } catch (Throwable t) {
                    logger.warn(t.getMessage(), t);
                }
            }
            if (sentry != null) {
                logger.info("closing sentry now ...");
                sentry.closeConnection();
            }
            // close stops the child registries; clear then drops all meters from the composite.
            meterRegistry.close();
            meterRegistry.clear();
            tracer.close();
            cloud.dispose();

            // Removes every named configuration from the application config and shuts down the
            // polling ones so their background polling stops.
            if (props.APP_CLEAR_CONFIG_AT_SHUTDOWN_ENABLED.get()) {
                logger.debug("disposing CFG ...");
                ApplicationConfig cfg = props.cfg();
                for (String next : cfg.getConfigNames()) {
                    com.netflix.archaius.api.Config removed = cfg.removeConfig(next);
                    if (removed instanceof PollingDynamicConfig) {
                        ((PollingDynamicConfig) removed).shutdown();
                    }
                }
            }
        }
    }
    /*
     * Private
     */
    private void configureLogging(MutableObject<URL> logFile) throws Exception {
        // Instance info comes from the cloud built by the factory, and the same three keys must be
        // present.
        ApplicationInstanceInfo info = cloud.getApplicationInstanceInfo();
        Map<String, Object> cloudProps = info.getProperties();
        String space = cloudProps.get("cloud.application.space_name").toString();
        String host = cloudProps.get("cloud.application.host").toString();
        String slot = cloudProps.get("cloud.application.instance_index").toString();
        String service = info.getAppId();
        LoggerContext loggerFactory = (LoggerContext) LoggerFactory.getILoggerFactory();
        loggerFactory.setPackagingDataEnabled(isDevMode());
        boolean toConfigure = true;

        // options carry the instance identity into the Logback setup.
        Map<String, String> options = new HashMap<>();
        options.put("space", space);
        options.put("host", host);
        options.put("service", service);
        options.put("slot", slot);
        options.put("release", release());

        // Snapshot of every raw config value at this moment; later config changes are not
        // reflected in it.
        Map<String, Object> copyOfCfg = Maps.newHashMap();
        Iterator<String> keys = cfg().getKeys();
        while (keys.hasNext()) {
            String next = keys.next();
            Object raw = cfg().getRawProperty(next);
            copyOfCfg.put(next, raw);
        }

        // The dry-run flags start from the properties and are kept current by the listener below,
        // which reads them from each update of the core.GIT_CFG config.
        AtomicBoolean logging = new AtomicBoolean(props().APP_LOGGING_DRY_RUN.get());
        AtomicBoolean alerts = new AtomicBoolean(props().APP_ALERTS_DRY_RUN.get());

        com.netflix.archaius.api.Config git = cfg().getConfig("core.GIT_CFG");
        git.addListener(new DefaultConfigListener() {
            @Override
            public void onConfigUpdated(com.netflix.archaius.api.Config config) {
                String klog = props.APP_LOGGING_DRY_RUN.getKey();
                String kalert = props.APP_ALERTS_DRY_RUN.getKey();
                // An update without the key keeps the previous flag value.
                if (config.containsKey(klog)) {
                    logging.set(config.getBoolean(klog));
                }
                if (config.containsKey(kalert)) {
                    alerts.set(config.getBoolean(kalert));
                }
            }
        });

        // The suppliers give Logback the live flag value on each call, not the value at
        // configuration time.
        java.util.function.Supplier<Boolean> loggingDryRun = new java.util.function.Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return logging.get();
            }
        };
        java.util.function.Supplier<Boolean> alertsDryRun = new java.util.function.Supplier<Boolean>() {
            @Override
            public Boolean get() {
                return alerts.get();
            }
        };

        // In dev mode, a logback-test.xml on the classpath takes over. The stream is opened only
        // to prove the file exists, and the custom setup is skipped.
        if (props().APP_DEV_MODE.get()) {
            try {
                URL logbackTest = ResourceUtils.getURL("classpath:logback-test.xml");
                try (InputStream io = logbackTest.openStream()) {
                    toConfigure = false;
                    // Spring Boot's Logback logging system treats a context holding an object
                    // under this key as already initialized and leaves its configuration alone.
                    loggerFactory.putObject(LoggingSystem.class.getName(), new Object());
                }
            } catch (FileNotFoundException err) {
                // ResourceUtils.getURL throws FileNotFoundException when the classpath resource is
                // missing; that only means the normal setup runs.
                logger.trace(err.getMessage(), err);
            }
        }

        if (toConfigure) {
            // The filter receives the property objects themselves, not their current values.
            AlertLoggingFilter alertFilter = new AlertLoggingFilter(
                    props.SENTRY_ALERTS_FILTER_ENABLED,
                    props.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE,
                    props.SENTRY_ALERTS_EX_MSGS_TO_IGNORE,
                    props.SENTRY_ALERTS_EX_PATTERNS_TO_IGNORE,
                    props.SENTRY_ALERTS_LOG_MESSAGES_TO_IGNORE,
                    props.SENTRY_ALERTS_LOGGERS_TO_IGNORE);

            // A log configuration URL set by the cloud factory takes precedence over the classpath
            // logging.xml.
            if (logFile.getValue() != null) {
                try (InputStream io = logFile.getValue().openStream()) {
                    Logback.configureFrom(loggerFactory, alertFilter, io, options, sentry, meterRegistry, copyOfCfg, loggingDryRun, alertsDryRun);
                    loggerFactory.putObject(LoggingSystem.class.getName(), new Object());
                }
            } else {
                // When neither exists, the empty catch leaves Logback with whatever configuration
                // it already had.
                try {
                    URL loggingXml = ResourceUtils.getURL("classpath:logging.xml");
                    try (InputStream io = loggingXml.openStream()) {
                        Logback.configureFrom(loggerFactory, alertFilter, io, options, sentry, meterRegistry, copyOfCfg, loggingDryRun, alertsDryRun);
                        loggerFactory.putObject(LoggingSystem.class.getName(), new Object());
                    }
                } catch (FileNotFoundException err) {}
            }
        }
    }
    protected void removeAllHealthChecks() {
        // Each unregister fires the registry listener's removal callback.
        for (String name : healthCheckRegistry.getNames()) {
            logger.info("removing health-check {} ...", name);
            healthCheckRegistry.unregister(name);
        }
    }
}
