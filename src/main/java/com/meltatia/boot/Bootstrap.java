package com.meltatia.boot;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.common.base.Throwables;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.SSL;
import com.meltatia.common.SelfSignedCertificateGenerator;
import com.meltatia.common.ThrowableAction1;
import com.meltatia.ups.UPSs;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.KeyStore;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

/**
 * Adds UPS mutations to the cloud view by delegating to cloud(), and adds retry helpers driven by
 * the configured policy.
 */
public interface Bootstrap extends BeanFactory, SmartCloud, UPSs {
    /**
     * launches bootstrap context, must be called externally
     *
     * @param args
     * @return application context
     */
    ConfigurableApplicationContext run(String... args);

    /**
     * stops bootstrap context, must be called externally
     *
     * @throws Exception
     */
    void shutdown() throws Exception;

    /**
     * terminates current JVM, notifies shutdown hooks
     *
     * @param code
     *            to be passed to JVM exit procedure
     */
    void exit(int code);

    /**
     * most probably you don't need to touch it, mainly for internal use only
     *
     * @return dynamic cloud instance which capable of mutable operations during startup stage
     */
    DynamicCloud cloud();

    /**
     * @return copy of application space_name attribute
     */
    String spaceName();

    /**
     * @return copy of application app-id attribute
     */
    String appId();

    /**
     * @return release identifier of the running application
     */
    String release();

    /**
     * @return indicates whenever application(such as user beans definitions, etc. excluding internal framework entities) part of
     *         context is done and generally ready to perform actual job
     */
    boolean isHealthy();

    /**
     * @return indicates whenever current application is running under development or production mode
     */
    boolean isDevMode();

    /**
     * @return negated {@link #isDevMode()}
     */
    default boolean isProdMode() {
        return BooleanUtils.isFalse(isDevMode());
    }

    /**
     * @return global application context for framework usage
     */
    GenericApplicationContext context();

    /**
     * @see #platform(String)
     *
     * @return default platform for the application
     */
    Platform globalPlatform();

    /**
     * returns the execution platform of the given <code>name</code>, made on its first use
     *
     * @param name
     *            platform name, also the prefix of its thread names
     *
     * @return <code>ExecutionPlatform</code> instance
     */
    ExecutionPlatform platform(String name);

    /**
     * @return application properties
     */
    ApplicationProperties props();

    /**
     * @return {@link ApplicationConfig} bean
     */
    ApplicationConfig cfg();

    /**
     * @return application keystore
     */
    KeyStore keyStore();

    /**
     * @return application <code>io.opentracing.Tracer</code>
     */
    Tracer tracer();

    /**
     * reloads config
     *
     * @throws Exception
     */
    void refreshCfg() throws Exception;

    /**
     * adjusts logging level of the application
     *
     * @throws Exception
     */
    void squashLogging() throws Exception;

    /**
     * @return tcp port for primary http entry point
     */
    int port();

    /**
     * @return tcp port for secondary http entry point
     */
    int secondaryPort();

    /**
     * @return tcp port for tertiary http entry point
     */
    int tertiaryPort();

    /**
     * @see MetricRegistry
     * @return codahale/dropwizard metrics bridge
     */
    MetricRegistry metricRegistry();

    /**
     * @see io.micrometer.core.instrument.MeterRegistry
     * @return micrometer registry provider instance
     */
    MeterRegistry meterRegistry();

    /**
     * @see HealthCheckRegistry
     * @return codahale/dropwizard health check provider instance
     */
    HealthCheckRegistry healthCheckRegistry();

    /**
     * registers external health check handler
     *
     * @param name
     *            assoc name
     * @param check
     *            health check handler
     */
    void registerHealthCheck(String name, HealthCheck check);

    /*
     ***********************************************************************************
     * SERVICE-TO-SERVICE ROUTINES
     ***********************************************************************************
     */

    @Override
    default void addUps(ServiceInfo info) {
        // Goes through cloud(), which is documented as mutable only during startup.
        cloud().addUps(info);
    }
    @Override
    default boolean removeUps(String id) {
        return cloud().removeUps(id);
    }
    @Override
    default boolean removeUps(ServiceInfo si) {
        return cloud().removeUps(si);
    }
    @Override
    default <T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(String ups) {
        return cloud().serviceInfoByName(ups);
    }
    @Override
    default <T extends ServiceInfo> Flux<ServiceInfo> scopedServiceInfoByName(String scope, String name) {
        return cloud().scopedServiceInfoByName(scope, name);
    }

    /*
     ***********************************************************************************
     * HIGH LEVEL ROUTINES TO ASSIST WITH APPLICATION CONFIGURED RETRY POLICY
     ***********************************************************************************
     */

    /**
     * @return configured retry instance
     * @see ApplicationProperties#retry(Scheduler)
     */
    default Retry retry() {
        // Uses the global platform's scheduler, so backoff delays run on that platform, not on the
        // caller's thread.
        return props().retry(globalPlatform().scheduler());
    }

    /**
     * handy retry utility do perform something in fail safety way according to application configured retry policy
     *
     * @see ApplicationProperties#retry(Scheduler)
     * @see Mono#retryWhen(Function)
     *
     * @param value
     *            to be digested and consumed from action handler
     * @param action
     *            consumer of value
     */
    default <V> void retry(V value, ThrowableAction1<V> action) {
        retry(value, action, globalPlatform().scheduler());
    }

    /**
     * handy retry utility do perform something in fail safety way according to application configured retry policy
     *
     * @see ApplicationProperties#retry(Scheduler)
     * @see Mono#retryWhen(Function)
     *
     * @param <V>
     *            the value type
     * @param value
     *            the value to consume
     * @param action
     *            action to make with value
     * @param scheduler
     *            sheduler to use while retrying failed processings
     */
    default <V> void retry(final V value, final ThrowableAction1<V> action, Scheduler scheduler) {
        // Named after the runtime class, so log lines show the concrete bootstrap, not this
        // interface.
        final Logger logger = LoggerFactory.getLogger(getClass());
        // Counts failed attempts for the log only; it starts at 0 and never limits retries.
        AtomicLong seq = new AtomicLong();
        // Mono.just re-emits the same value on each resubscribe, so every retry calls the action
        // again with that same value.
        Mono.just(value).doOnNext(new Consumer<V>() {
            @Override
            public void accept(V t) {
                try {
                    action.apply(t);
                } catch (Exception err) {
                    logger.warn("got failure on iteration: " + seq.getAndIncrement(), err);
                    // Checked exceptions are wrapped so they can leave the Consumer; unchecked
                    // ones pass through unchanged for the retry predicate.
                    Throwables.throwIfUnchecked(err);
                    throw new UndeclaredThrowableException(err);
                }
            }
        }).retryWhen(props().retry(scheduler)).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                // Fires only on the final error, after the retry policy gives up; failed attempts
                // are logged as warnings above.
                logger.error(t.getMessage(), t);
            }
        }).block();
    }

    /**
     * handy retry utility do perform something with collected stream in fail safety way according to application configured retry policy
     *
     * @see ApplicationProperties#retry(Scheduler)
     * @see Mono#retryWhen(Function)
     * @see Flux#collectList()
     *
     * @param <V>
     *            the value type
     * @param stream
     *            the value to consume
     * @param action
     *            action to make with value
     */
    default <V> void retry(Flux<V> stream, ThrowableAction1<List<V>> action) {
        retry(stream, action, globalPlatform().scheduler());
    }

    /**
     * handy retry utility do perform something with collected stream in fail safety way according to application configured retry policy
     *
     * @see ApplicationProperties#retry(Scheduler)
     * @see Mono#retryWhen(Function)
     * @see Flux#collectList()
     *
     * @param <V>
     *            the value type
     * @param stream
     *            the value to consume
     * @param action
     *            action to make with value
     * @param scheduler
     *            sheduler to use while retrying failed processings
     */
    default <V> void retry(final Flux<V> stream, final ThrowableAction1<List<V>> action, Scheduler scheduler) {
        final Logger logger = LoggerFactory.getLogger(getClass());
        final AtomicLong seq = new AtomicLong();
        // collectList runs on every retry, so a cold stream is subscribed again and a hot one may
        // give a different list.
        stream.collectList().doOnNext(new Consumer<List<V>>() {
            @Override
            public void accept(List<V> t) {
                try {
                    action.apply(t);
                } catch (Exception err) {
                    logger.warn("got failure on iteration: " + seq.getAndIncrement(), err);
                    Throwables.throwIfUnchecked(err);
                    throw new UndeclaredThrowableException(err);
                }
            }
        }).retryWhen(props().retry(scheduler)).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }).block();
    }

    /**
     * handy retry utility do perform something in fail safety way according to application configured retry policy and scheduled on
     * the global platform's scheduler
     *
     * @see ApplicationProperties#retry(Scheduler)
     * @see Mono#retryWhen(Function)
     * @see Platform#scheduler()
     *
     * @param <V>
     *            the value type
     * @param callback
     *            who will do something delegate value
     * @return value
     */
    default <V> V retryCallable(Callable<V> callback) {
        // Backoff delays need a scheduler that can wait; the immediate one rejects them.
        return retryCallable(callback, globalPlatform().scheduler());
    }

    /**
     * handy retry utility do perform something in fail safety way according to application configured retry policy
     *
     * @see ApplicationProperties#retry(Scheduler)
     * @see Mono#retryWhen(Function)
     *
     * @param <V>
     *            the value type
     * @param callback
     *            who will do something delegate value
     * @param scheduler
     *            sheduler to use while retrying failed processings
     * @return value
     */
    default <V> V retryCallable(final Callable<V> callback, Scheduler scheduler) {
        final Logger logger = LoggerFactory.getLogger(getClass());
        // The result is kept outside the pipeline because the Mono only carries the callable; a
        // failed attempt leaves the last set value in place.
        final MutableObject<V> result = new MutableObject<>();
        AtomicLong seq = new AtomicLong();
        Mono.just(callback).doOnNext(new Consumer<Callable<V>>() {
            @Override
            public void accept(Callable<V> t) {
                try {
                    result.setValue(t.call());
                } catch (Exception err) {
                    logger.warn("got failure on iteration: " + seq.getAndIncrement(), err);
                    Throwables.throwIfUnchecked(err);
                    throw new UndeclaredThrowableException(err);
                }
            }
        }).retryWhen(props().retry(scheduler)).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) {
                logger.error(t.getMessage(), t);
            }
        }).block();
        // Is null if the callable returned null.
        return result.getValue();
    }

    /**
     * generates and creates self signed certificate if absent
     *
     * @param file
     * @throws Exception
     */
    default void createSelfSignedKeyStoreIfAbsent(File file) throws Exception {
        createSelfSignedKeyStoreIfAbsent(file, SelfSignedCertificateGenerator.PASSWORD);
    }

    /**
     * generates and creates self signed certificate if absent
     *
     * @param file
     * @param password
     * @throws Exception
     */
    default void createSelfSignedKeyStoreIfAbsent(File file, String password) throws Exception {
        // An existing file is never checked or replaced, even if it was stored with a different
        // password.
        if (file.exists() == false) {
            SelfSignedCertificateGenerator ssc = new SelfSignedCertificateGenerator(password);
            ssc.setBootstrap(this);

            KeyStore keystore = ssc.call();
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                keystore.store(out, password.toCharArray());
                FileUtils.writeByteArrayToFile(file, out.toByteArray());
            }
        }
    }

    /**
     * generates new self-signed certificate if APP_USE_SELF_SIGNED_CERTIFICATE flag is true and dev mode is enabled
     *
     * @return SSL context built from the self-signed keystore, or empty
     * @throws Exception
     */
    default Optional<SSLContext> generateSelfSignedCertificate() throws Exception {
        // Both conditions are needed, so production mode never makes a self-signed keystore, even
        // with the flag on.
        if (props().APP_USE_SELF_SIGNED_CERTIFICATE.get() && isDevMode()) {
            // Fixed name in the user's home directory, so a later run reuses the same keystore.
            File keystoreFile = new File(FileUtils.getUserDirectory().getAbsolutePath() + "/self_signed_keystore");
            createSelfSignedKeyStoreIfAbsent(keystoreFile);

            final SSL ssl = new SSL();
            // Loaded with the default password, so this matches only keystores written by the
            // single-argument method above.
            ssl.loadKeyStore(keystoreFile, SelfSignedCertificateGenerator.PASSWORD);

            return Optional.of(ssl.build());
        }
        return Optional.empty();
    }
}
