/*
 * For each logging event, denies it when its exception, formatted message or logger is on an
 * ignore list, and otherwise stays neutral so the next filter decides. The checks run in a fixed
 * order: exception class, exception message text, exception message pattern, whole message, logger
 * name. While disabled it stays neutral for every event.
 */
package com.meltatia.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.netflix.archaius.api.Property;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps known noise away from the alert appender. The properties are read on every event, so their
 * changes apply at once.
 */
public class AlertLoggingFilter extends Filter<ILoggingEvent> {
    private final Property<Boolean> enabled;
    private final Property<List<Class<? extends Throwable>>> exClassesToIgnore;
    private final Property<List<String>> exMsgsToIgnore;
    private final Property<List<String>> exPatternsToIgnore;
    private final Property<List<String>> logMessagesToIgnore;
    private final Property<List<String>> loggersToIgnore;

    public AlertLoggingFilter(Property<Boolean> enabled,
                              Property<List<Class<? extends Throwable>>> exClassesToIgnore,
                              Property<List<String>> exMsgsToIgnore,
                              Property<List<String>> exPatternsToIgnore,
                              Property<List<String>> logMessagesToIgnore,
                              Property<List<String>> loggersToIgnore) {
        this.enabled = enabled;
        this.exClassesToIgnore = exClassesToIgnore;
        this.exMsgsToIgnore = exMsgsToIgnore;
        this.exPatternsToIgnore = exPatternsToIgnore;
        this.logMessagesToIgnore = logMessagesToIgnore;
        this.loggersToIgnore = loggersToIgnore;
    }

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (!enabled.get()) {
            return FilterReply.NEUTRAL;
        }
        IThrowableProxy proxy = event.getThrowableProxy();
        // Only a proxy that holds a live throwable can be checked; any other proxy skips the
        // exception checks.
        if (proxy instanceof ThrowableProxy) {
            Throwable err = ((ThrowableProxy) proxy).getThrowable();
            for (Class<? extends Throwable> type : exClassesToIgnore.get()) {
                // Matches subclasses too, so ignoring IOException also denies a
                // FileNotFoundException.
                if (type.isInstance(err)) {
                    return FilterReply.DENY;
                }
            }
            String msg = err.getMessage();
            // An exception without a message skips both message checks but still goes on to the
            // event checks.
            if (msg != null) {
                for (String part : exMsgsToIgnore.get()) {
                    if (msg.contains(part)) {
                        return FilterReply.DENY;
                    }
                }
                for (String regex : exPatternsToIgnore.get()) {
                    // find() matches anywhere in the message, so the pattern "timed out" denies
                    // "read timed out after 5s"; each pattern is compiled again on every event.
                    if (Pattern.compile(regex).matcher(msg).find()) {
                        return FilterReply.DENY;
                    }
                }
            }
        }
        // Compares the whole formatted message, arguments filled in, for equality, not
        // containment.
        if (logMessagesToIgnore.get().contains(event.getFormattedMessage())) {
            return FilterReply.DENY;
        }
        String loggerName = event.getLoggerName();
        for (String ignored : loggersToIgnore.get()) {
            // Denies the named logger and its children: org.apache matches org.apache.kafka but
            // not org.apachex.
            if (loggerName.equals(ignored) || loggerName.startsWith(ignored + ".")) {
                return FilterReply.DENY;
            }
        }
        return FilterReply.NEUTRAL;
    }
}
