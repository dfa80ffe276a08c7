/*
 * Base for Dropwizard health checks that Spring can dispose of as beans; each subclass answers
 * isBootstrapOnly, and isPermanent reports the inverse.
 */
package com.meltatia.boot;

import com.codahale.metrics.health.HealthCheck;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public abstract class AbstractHealtchCheck extends HealthCheck implements DisposableBean {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public abstract boolean isBootstrapOnly();

    public boolean isPermanent() {
        return BooleanUtils.negate(isBootstrapOnly());
    }
}
