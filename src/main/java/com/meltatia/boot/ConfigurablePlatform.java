/*
 * Runs callbacks on a scheduled thread pool and exports the pool's metrics to the registry under
 * the given name. The properties set the pool size, the idle timeout and the shutdown wait. work()
 * wraps each callback so whatever it throws is logged rather than lost in the pool. dispose()
 * stops the pool in two stages: an orderly shutdown, then a forced one once the graceful timeout
 * has passed.
 */
package com.meltatia.boot;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.ThrowableAction;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named pool of up to <tt>app.platform.pool-size</tt> threads; idle threads end after
 * <tt>app.platform.max-idle</tt>.
 */
public class ConfigurablePlatform extends ScheduledThreadPoolExecutor implements ExecutionPlatform {
    /**
     * Named after the runtime class, so a subclass such as FixedSizePlatform logs under its own
     * name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final ApplicationProperties props;

    public ConfigurablePlatform(String name, ApplicationProperties props, MeterRegistry meters) {
        // Threads take their names from the format, so name io gives threads io-0, io-1 and so on.
        super(props.APP_PLATFORM_POOL_SIZE.get(), new ThreadFactoryBuilder().setNameFormat(name + "-%d").build());
        this.props = props;
        setKeepAliveTime(props.APP_PLATFORM_MAX_IDLE.get().toMillis(), TimeUnit.MILLISECONDS);
        // Lets even core threads end after the keep-alive, so an idle pool holds no threads.
        allowCoreThreadTimeOut(true);
        new ExecutorServiceMetrics(this, name, Tags.empty()).bindTo(meters);
    }
    @Override
    public ExecutorService executor() {
        return this;
    }
    @Override
    public void work(ThrowableAction callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.apply();
                } catch (Throwable err) {
                    logger.error(err.getMessage(), err);
                }
            }
        });
    }
    @Override
    public void dispose() {
        // Safe to call again: a stopped pool is already terminated.
        shutdown();
        try {
            if (!awaitTermination(props.APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT.get().toMillis(), TimeUnit.MILLISECONDS)) {
                // shutdownNow() interrupts running tasks and drops the queued ones; the count it
                // logs is the queued tasks that never ran.
                logger.warn("platform did not stop in time, interrupting {} tasks ...", shutdownNow().size());
            }
        } catch (InterruptedException err) {
            // On interrupt the pool is forced down at once, and the flag is set again so the
            // caller still sees the interrupt.
            shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
    @Override
    public boolean isDisposed() {
        return isShutdown();
    }
}
