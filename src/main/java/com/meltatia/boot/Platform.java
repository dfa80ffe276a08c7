package com.meltatia.boot;

import java.util.concurrent.ScheduledExecutorService;

import reactor.core.scheduler.Scheduler;

/**
 * Adds a Reactor Scheduler to the executor, used for retry backoff and Spring scheduling.
 */
public interface Platform extends ScheduledExecutorService, ExecutionPlatform {
    /**
     * @return used {@link Scheduler} for the {@link Platform}
     */
    Scheduler scheduler();
}
