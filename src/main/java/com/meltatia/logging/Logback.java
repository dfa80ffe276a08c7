package com.meltatia.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import io.micrometer.core.instrument.MeterRegistry;
import io.sentry.Sentry;
import io.sentry.SentryClient;
import io.sentry.logback.SentryAppender;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

public final class Logback {
    private Logback() {}

    /**
     * Configures the context from the XML with the options and the config as its properties. The
     * XML's appenders drop events while loggingDryRun says true; ERROR events go to sentry, when
     * given, behind the filter and held back (and counted) while alertsDryRun says true.
     */
    public static void configureFrom(LoggerContext ctx,
                                     AlertLoggingFilter filter,
                                     InputStream xml,
                                     Map<String, String> options,
                                     SentryClient sentry,
                                     MeterRegistry meters,
                                     Map<String, Object> cfg,
                                     Supplier<Boolean> loggingDryRun,
                                     Supplier<Boolean> alertsDryRun) throws Exception {
        // Reset drops earlier appenders, filters and properties, so a second call does not stack
        // on the first.
        ctx.reset();
        // Config values go in first and options after, so an option with the same key wins. Null
        // values are skipped.
        cfg.forEach((key, value) -> {
            if (value != null) {
                ctx.putProperty(key, value.toString());
            }
        });
        options.forEach(ctx::putProperty);

        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(ctx);
        // The properties must be in the context before this, so the XML's ${...} references
        // resolve.
        configurator.doConfigure(xml);

        // One gate instance is shared by all appenders, so the contains check below can find it.
        Filter<ILoggingEvent> loggingGate = gate(ctx, loggingDryRun, null);
        for (Logger logger : ctx.getLoggerList()) {
            Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders();
            while (it.hasNext()) {
                // The gate goes first, so no filter of the XML can accept an event past it.
                Appender<ILoggingEvent> appender = it.next();
                List<Filter<ILoggingEvent>> filters = appender.getCopyOfAttachedFiltersList();
                // An appender attached to several loggers is met more than once. This check keeps
                // it from getting the gate twice.
                if (filters.contains(loggingGate)) {
                    continue;
                }
                appender.clearAllFilters();
                appender.addFilter(loggingGate);
                filters.forEach(appender::addFilter);
            }
        }

        // Without sentry, no alert appender is added, and the filter and alertsDryRun go unused.
        if (sentry != null) {
            Sentry.setStoredClient(sentry);
            // Filters run in the order added. Events below ERROR are denied before the alert
            // filter, so the dry-run counter counts only ERROR events that passed the filter.
            ThresholdFilter errors = new ThresholdFilter();
            errors.setLevel(Level.ERROR.toString());
            errors.start();
            filter.setContext(ctx);
            filter.start();

            SentryAppender appender = new SentryAppender();
            appender.setContext(ctx);
            appender.setName("SENTRY");
            appender.addFilter(errors);
            appender.addFilter(filter);
            appender.addFilter(gate(ctx, alertsDryRun, meters));
            // An appender that is not started drops every event.
            appender.start();
            ctx.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
        }
    }

    /**
     * Sets the level of the root and of every other logger of the context.
     */
    public static void resetToLevel(Level level) {
        // This cast holds only while logback is the SLF4J binding.
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The list holds the root and every logger created so far. Loggers created later are not
        // touched here.
        for (Logger logger : ctx.getLoggerList()) {
            logger.setLevel(level);
        }
    }

    private static Filter<ILoggingEvent> gate(LoggerContext ctx, Supplier<Boolean> dryRun, MeterRegistry meters) {
        Filter<ILoggingEvent> gate = new Filter<ILoggingEvent>() {
            @Override
            public FilterReply decide(ILoggingEvent event) {
                // A null from the supplier counts as false.
                if (Boolean.TRUE.equals(dryRun.get())) {
                    if (meters != null) {
                        // Looked up when an alert is held back, so it carries the common tags.
                        meters.counter("logging.alerts.dry-run").increment();
                    }
                    return FilterReply.DENY;
                }
                return FilterReply.NEUTRAL;
            }
        };
        gate.setContext(ctx);
        gate.start();
        return gate;
    }
}
