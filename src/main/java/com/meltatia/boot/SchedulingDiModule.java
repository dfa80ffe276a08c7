/*
 * Runs Spring's scheduled tasks on the bootstrap's global platform: @EnableScheduling turns
 * scheduling on, and configureTasks gives the registrar a scheduler built on that platform.
 */
package com.meltatia.boot;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@EnableScheduling
public class SchedulingDiModule extends AbstractBootstrapAware implements SchedulingConfigurer {
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // Platform is a ScheduledExecutorService, so delayed tasks run on it as well; the
        // bootstrap must already be set.
        ConcurrentTaskScheduler scheduler = new ConcurrentTaskScheduler(bootstrap.globalPlatform());
        taskRegistrar.setTaskScheduler(scheduler);
    }
}
