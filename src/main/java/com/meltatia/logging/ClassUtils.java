/*
 * Turns a separated list of class names into Throwable subtypes.
 */
package com.meltatia.logging;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClassUtils.class);

    private ClassUtils() {}

    /**
     * Loads each listed class; a name that is not found or not a Throwable is logged and skipped.
     */
    public static List<Class<? extends Throwable>> parseThrowableClasses(String value, String separator) {
        List<Class<? extends Throwable>> classes = new ArrayList<>();
        // Trims each name and drops empty ones, so "a.B, ,c.D" yields two names.
        for (String name : Splitter.on(separator).trimResults().omitEmptyStrings().split(value)) {
            try {
                // Loads through the current thread's context class loader without initialising the
                // class, so no static initialiser runs.
                Class<?> type = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
                if (Throwable.class.isAssignableFrom(type)) {
                    // The check above guarantees asSubclass cannot throw here.
                    classes.add(type.asSubclass(Throwable.class));
                } else {
                    LOGGER.warn("not a throwable class: {}", name);
                }
            } catch (ClassNotFoundException err) {
                LOGGER.warn("no such throwable class: {}", name);
            }
        }
        // Input order is kept, and a name listed twice appears twice.
        return classes;
    }
}
