package com.meltatia.example;

import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SchedulingDiModule;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * What a caller does: a local cloud config, a bootstrap over the caller's configuration, run and
 * shutdown.
 */
public class Example {
    static final CountDownLatch TICK = new CountDownLatch(1);

    public static class Greeter extends AbstractBootstrapAware {
        public Bootstrap bootstrap() {
            return bootstrap;
        }
    }

    @Configuration
    @Import(SchedulingDiModule.class)
    public static class ExampleConfiguration {
        @Bean
        public Greeter greeter() {
            return new Greeter();
        }

        @Scheduled(fixedDelay = 100)
        public void tick() {
            if (TICK.getCount() > 0) {
                System.out.println("scheduled tick on " + Thread.currentThread().getName());
                TICK.countDown();
            }
        }
    }

    public static void main(String... args) throws Exception {
        ApplicationConfig cfg = MockCloud.newMock().build();
        cfg.setLocalProperty("app.shutdown-hook.enabled", false);
        ApplicationProperties props = new ApplicationProperties(cfg);
        SimpleBootstrap bootstrap = new SimpleBootstrap(props, ExampleConfiguration.class);
        bootstrap.run();
        try {
            System.out.println("app id: " + bootstrap.appId());
            System.out.println("release: " + bootstrap.release());
            System.out.println("greeter got the bootstrap: " + (bootstrap.getBean(Greeter.class).bootstrap() == bootstrap));
            TICK.await(10, TimeUnit.SECONDS);
            AtomicInteger attempts = new AtomicInteger();
            String value = bootstrap.retryCallable(() -> {
                if (attempts.incrementAndGet() < 2) {
                    throw new IllegalStateException("first attempt fails");
                }
                return "done after " + attempts.get() + " attempts";
            });
            System.out.println("retryCallable: " + value);
            System.out.println("healthy: " + bootstrap.isHealthy());
        } finally {
            bootstrap.shutdown();
        }
    }
}
