/*
 * Tests the bootstrap end to end over a mock cloud: its Spring context and platforms, its retry
 * helpers and its health-check gate at start. Each test builds its own bootstrap with TestApps and
 * shuts it down at the end. Tests that inspect log output attach a list appender to one logger and
 * detach it again in finally.
 */
package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.net.HostAndPort;
import com.meltatia.TestApps;
import com.meltatia.common.PlatformUtil;
import com.meltatia.common.ThrowableAction1;
import com.meltatia.healthchecks.SocketHealthCheck;
import com.meltatia.ups.PlainServiceInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.Scheduled;

import reactor.core.publisher.Flux;

class BootstrapTest {
    /**
     * Short backoffs keep retry tests fast; with num 2, a callable that always fails runs three
     * times, as the last retry test asserts.
     */
    static final Object[] FAST_RETRY = { "app.backoff-retry.first", "PT0.01S", "app.backoff-retry.max", "PT0.02S", "app.backoff-retry.num", 2 };

    /**
     * Captures the bootstrap during afterPropertiesSet, which shows it was injected before
     * initialisation.
     */
    static class Aware extends AbstractBootstrapAware implements InitializingBean {
        Bootstrap atInit;

        @Override
        public void afterPropertiesSet() {
            atInit = bootstrap;
        }
    }

    @Configuration
    @Import(SchedulingDiModule.class)
    static class App {
        /**
         * Static so the test can read the thread names the scheduled method saw; copy-on-write
         * because the scheduler thread writes while the test reads.
         */
        static final List<String> TICKS = new CopyOnWriteArrayList<>();

        @Bean
        Aware aware() {
            return new Aware();
        }

        /**
         * Runs on the scheduler set up by SchedulingDiModule; the test checks that its thread
         * comes from the global platform.
         */
        @Scheduled(fixedDelay = 20)
        void tick() {
            TICKS.add(Thread.currentThread().getName());
        }
    }

    @Test
    void runsTheCallersContextAndReleasesEverythingAtShutdown() throws Exception {
        SimpleBootstrap boot = TestApps.bootstrap(MockCloud.newMock(), new Object[0], App.class);
        boot.run();
        // Beans the bootstrap registers in the context next to the caller's configuration.
        for (String name : Arrays.asList("cloud", "props", "cfg", "tracer", "platform", "metric-registry", "health-check-registry")) {
            assertTrue(boot.containsBean(name), name);
        }
        assertSame(boot.globalPlatform(), boot.getBean("platform"));
        // Same instance as the running bootstrap, already there at init.
        assertSame(boot, boot.getBean(Aware.class).atInit);
        // Polls up to 100 times every 50 ms, about 5 seconds in all, for the first tick.
        for (int i = 0; i < 100 && App.TICKS.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(App.TICKS.get(0).startsWith("platform-"), App.TICKS.toString());

        // Created before shutdown so the test can check that shutdown disposes named platforms
        // too.
        ExecutionPlatform named = boot.platform("io");
        boot.shutdown();
        assertFalse(boot.context().isActive());
        assertTrue(boot.globalPlatform().isDisposed());
        assertTrue(named.isDisposed());
        assertTrue(boot.cloud().isDisposed());
        // the JVM hook runs a second shutdown
        boot.shutdown();
    }

    @Test
    void platformsRunWorkAndLogWhatItThrows() throws Exception {
        // No configuration classes, so TestApps falls back to Object.
        SimpleBootstrap boot = TestApps.bootstrap(MockCloud.newMock(), new Object[0]);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        ((Logger) LoggerFactory.getLogger(FixedSizePlatform.class)).addAppender(logged);
        try {
            CountDownLatch done = new CountDownLatch(1);
            List<String> threads = new ArrayList<>();
            // The throwing callback must not stop the pool; the next callback still runs.
            boot.globalPlatform().work(() -> {
                throw new IllegalStateException("broken work");
            });
            boot.globalPlatform().work(() -> {
                // The latch wait below makes this write visible to the test thread.
                threads.add(Thread.currentThread().getName());
                done.countDown();
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertTrue(threads.get(0).startsWith("platform-"));
            // The failure may be logged after the second task finishes, so the test waits for it.
            for (int i = 0; i < 100 && logged.list.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // The logged message is the exception's own message.
            assertEquals("broken work", logged.list.get(0).getFormattedMessage());

            // Asking for the same name returns the same platform.
            assertSame(boot.platform("io"), boot.platform("io"));
            CountDownLatch named = new CountDownLatch(1);
            boot.platform("io").work(named::countDown);
            assertTrue(named.await(5, TimeUnit.SECONDS));
        } finally {
            ((Logger) LoggerFactory.getLogger(FixedSizePlatform.class)).detachAppender(logged);
            boot.shutdown();
        }
    }

    @Test
    void retriesWithinThePolicyAndFailsWhenItRunsOut() throws Exception {
        SimpleBootstrap boot = TestApps.bootstrap(MockCloud.newMock(), FAST_RETRY);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        ((Logger) LoggerFactory.getLogger(SimpleBootstrap.class)).addAppender(logged);
        try {
            List<String> seen = new ArrayList<>();
            // Fails once, then succeeds, and the retry gets the same value again.
            boot.retry("value", value -> {
                seen.add(value);
                if (seen.size() < 2) {
                    throw new Exception("first try fails");
                }
            });
            assertEquals(Arrays.asList("value", "value"), seen);

            List<List<Integer>> lists = new ArrayList<>();
            ThrowableAction1<List<Integer>> collect = list -> {
                lists.add(list);
                if (lists.size() < 3) {
                    throw new IllegalStateException("not yet");
                }
            };
            // The Flux is collected into a list first; the third call, with the full list,
            // succeeds.
            boot.retry(Flux.just(1, 2, 3), collect);
            assertEquals(Arrays.asList(1, 2, 3), lists.get(2));

            AtomicInteger calls = new AtomicInteger();
            assertEquals("ok", boot.retryCallable(() -> {
                if (calls.incrementAndGet() == 1) {
                    throw new Exception("first call fails");
                }
                return "ok";
            }));

            // Retries that end in success log no errors.
            assertTrue(logged.list.stream().noneMatch(event -> event.getLevel() == Level.ERROR));

            // the final error of each run out of retries is logged once
            AtomicInteger failures = new AtomicInteger();
            // The first try plus two retries from FAST_RETRY gives three calls.
            assertThrows(RuntimeException.class, () -> boot.retryCallable(() -> {
                failures.incrementAndGet();
                throw new Exception("always fails");
            }));
            assertEquals(3, failures.get());
            ThrowableAction1<List<Integer>> fail = value -> {
                throw new Exception("always fails");
            };
            // Both the list and the Flux forms give up and throw.
            assertThrows(RuntimeException.class, () -> boot.retry(Arrays.asList(1), fail));
            assertThrows(RuntimeException.class, () -> boot.retry(Flux.just(1), fail));
            // One error per failing run: three runs give three events.
            assertEquals(3, logged.list.stream().filter(event -> event.getLevel() == Level.ERROR).count());
        } finally {
            ((Logger) LoggerFactory.getLogger(SimpleBootstrap.class)).detachAppender(logged);
            boot.shutdown();
        }
    }

    @Test
    void healthChecksGateTheStartWhenAsked() throws Exception {
        Object[] waitForChecks = { "app.wait-for-healthchecks.enabled", true, "app.wait-for-healthchecks.timeout", "PT1S" };
        // Nothing listens on a port freed by closing its socket, so connections to it are refused.
        HostAndPort closed = HostAndPort.fromParts("localhost", PlatformUtil.findAvailableTcpPort());

        SimpleBootstrap refused = TestApps.bootstrap(MockCloud.newMock(), waitForChecks);
        // The true flag marks the check as bootstrap-only, so run() waits on it.
        refused.registerHealthCheck("db", new SocketHealthCheck(refused.props(), new PlainServiceInfo("db", "http", closed), true));
        // The start fails within the one-second wait and names the failed check.
        RuntimeException err = assertThrows(RuntimeException.class, () -> refused.run());
        assertTrue(err.getMessage().contains("db"), err.getMessage());
        // A bootstrap that failed to start still has to be shut down.
        refused.shutdown();

        // An open server socket accepts connections through its backlog without any accept() call,
        // so the check passes.
        try (ServerSocket open = new ServerSocket(0)) {
            SimpleBootstrap boot = TestApps.bootstrap(MockCloud.newMock(), waitForChecks);
            HostAndPort reachable = HostAndPort.fromParts("localhost", open.getLocalPort());
            boot.registerHealthCheck("db", new SocketHealthCheck(boot.props(), new PlainServiceInfo("db", "http", reachable), true));
            // a check that is not bootstrap-only does not hold the start back
            boot.registerHealthCheck("later", new SocketHealthCheck(boot.props(), new PlainServiceInfo("later", "http", closed)));
            boot.run();
            // isHealthy covers every registered check, so the refused later check makes it false.
            assertFalse(boot.isHealthy());
            boot.healthCheckRegistry().unregister("later");
            // Unregistering the failing check restores health.
            assertTrue(boot.isHealthy());
            boot.registerHealthCheck("custom", new HealthCheck() {
                @Override
                protected Result check() {
                    return Result.unhealthy("down");
                }
            });
            // A plain HealthCheck takes part in the same way.
            assertFalse(boot.isHealthy());
            boot.shutdown();
        }
    }
}
