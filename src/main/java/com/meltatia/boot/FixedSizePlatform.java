/*
 * The global pool keeps its threads for the whole run and also serves as a Reactor scheduler, so
 * reactive pipelines and direct work share the same threads.
 */
package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * The global platform: <tt>app.platform.pool-size</tt> threads that stay, also serving as a Reactor
 * scheduler.
 */
public class FixedSizePlatform extends ConfigurablePlatform implements Platform {
    private final Scheduler scheduler;

    public FixedSizePlatform(ApplicationProperties props, MeterRegistry meters) {
        super("platform", props, meters);
        // Undoes the parent's core-thread timeout, so threads stay once started.
        allowCoreThreadTimeOut(false);
        scheduler = Schedulers.fromExecutorService(this);
    }
    @Override
    public Scheduler scheduler() {
        return scheduler;
    }
}
