package com.meltatia.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.meltatia.TestApps;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.ups.PlainServiceInfo;

import io.micrometer.core.instrument.Counter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LoggingTest {
    final List<String> alerts = new ArrayList<>();
    MockWebServer sentry;

    @BeforeEach
    void startSentry() throws IOException {
        sentry = new MockWebServer();
        sentry.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                alerts.add(request.getBody().readUtf8());
                return new MockResponse();
            }
        });
        sentry.start();
    }

    @AfterEach
    void stopSentry() throws Exception {
        sentry.shutdown();
        TestApps.resetLogging();
    }

    SimpleBootstrap bootstrap(Object... settings) throws Exception {
        MockCloud mock = MockCloud.newMock();
        mock.addUps(new PlainServiceInfo("sentry", "http://public:secret@localhost:" + sentry.getPort() + "/1?async=false&compression=false"));
        Object[] all = Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "app.dev.mode";
        all[settings.length + 1] = false;
        return TestApps.bootstrap(mock, all);
    }

    @Test
    void errorsGoToSentryAndLogsShowTheService() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        SimpleBootstrap boot = bootstrap();
        try {
            LoggerFactory.getLogger("orders").warn("only a warning", new IllegalStateException("warned"));
            LoggerFactory.getLogger("orders").error("payment failed", new IllegalStateException("card declined"));
        } finally {
            System.setOut(out);
            boot.shutdown();
        }
        assertEquals(1, alerts.size(), alerts.toString());
        assertTrue(alerts.get(0).contains("payment failed"), alerts.get(0));
        assertTrue(console.toString().contains("[" + boot.appId() + ":" + boot.release() + "]"), console.toString());
    }

    @Test
    void alertFilterDropsWhatIsListedWhileItIsOn() throws Exception {
        SimpleBootstrap boot = bootstrap(
                "sentry.alerts.ex.classes.to.ignore", "java.io.IOException",
                "sentry.alerts.ex.msgs.to.ignore", "connection reset",
                "sentry.alerts.ex.patterns.to.ignore", "code=\\d+",
                "sentry.alerts.log.messages.to.ignore", "known noise",
                "sentry.alerts.loggers.to.ignore", "com.example.noisy");
        try {
            LoggerFactory.getLogger("orders").error("io", new FileNotFoundException("subclass of an ignored class"));
            LoggerFactory.getLogger("orders").error("reset", new IllegalStateException("the connection reset by peer"));
            LoggerFactory.getLogger("orders").error("coded", new IllegalStateException("failed with code=42"));
            LoggerFactory.getLogger("orders").error("known noise");
            LoggerFactory.getLogger("com.example.noisy.Child").error("from a noisy logger");
            assertEquals(0, alerts.size(), alerts.toString());

            LoggerFactory.getLogger("com.example.noisyneighbour").error("a logger that only shares a prefix");
            LoggerFactory.getLogger("orders").error("coded", new IllegalStateException("failed with code=none"));
            assertEquals(2, alerts.size(), alerts.toString());

            boot.cfg().setLocalProperty("sentry.alerts-filter.enabled", false);
            LoggerFactory.getLogger("orders").error("io", new IOException("sent now"));
            assertEquals(3, alerts.size(), alerts.toString());
        } finally {
            boot.shutdown();
        }
    }

    @Test
    void dryRunsHoldBackAlertsAndLogs() throws Exception {
        SimpleBootstrap alertsDryRun = bootstrap("app.alerts.dry-run", true);
        LoggerFactory.getLogger("orders").error("held back", new IllegalStateException("boom"));
        Counter held = alertsDryRun.meterRegistry().find("logging.alerts.dry-run").counter();
        assertEquals(1.0, held.count());
        assertEquals(alertsDryRun.meterRegistry().find("jvm.threads.live").gauge().getId().getTags(), held.getId().getTags());
        assertEquals(alertsDryRun.appId(), held.getId().getTag("service"));
        alertsDryRun.shutdown();
        assertEquals(0, alerts.size(), alerts.toString());

        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        SimpleBootstrap loggingDryRun = bootstrap("app.logging.dry-run", true);
        try {
            LoggerFactory.getLogger("orders").warn("not written");
        } finally {
            System.setOut(out);
            loggingDryRun.shutdown();
        }
        assertFalse(console.toString().contains("not written"), console.toString());
    }

    @Test
    void squashLoggingResetsEveryLogger() throws Exception {
        SimpleBootstrap boot = bootstrap("app.logging.reset-to", "WARN");
        try {
            ((Logger) LoggerFactory.getLogger("orders.detail")).setLevel(Level.TRACE);
            boot.squashLogging();
            LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
            for (Logger logger : ctx.getLoggerList()) {
                assertEquals(Level.WARN, logger.getLevel(), logger.getName());
            }
        } finally {
            boot.shutdown();
        }
    }
}
