package com.meltatia;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import org.slf4j.LoggerFactory;

/**
 * Builds a bootstrap the way a caller does, over a mock cloud, with settings in the local layer.
 */
public final class TestApps {
    private TestApps() {}

    /**
     * @param settings key, value, key, value ...
     */
    public static SimpleBootstrap bootstrap(MockCloud mock, Object[] settings, Class<?>... configurations) throws Exception {
        ApplicationConfig cfg = mock.build();
        // Set before the settings, so a test can turn the hook back on.
        cfg.setLocalProperty("app.shutdown-hook.enabled", false);
        // Settings come in key and value pairs. An odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            cfg.setLocalProperty(settings[i].toString(), settings[i + 1]);
        }
        // With no configuration classes, Object.class is passed alone.
        return new SimpleBootstrap(new ApplicationProperties(cfg), configurations.length == 0 ? new Class<?>[] { Object.class } : configurations);
    }

    /**
     * Puts back the test logging that a bootstrap out of dev mode replaced.
     */
    public static void resetLogging() throws Exception {
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        // autoConfig reads the test classpath's logback configuration again.
        ctx.reset();
        new ContextInitializer(ctx).autoConfig();
    }
}
