package com.meltatia.boot;

import org.springframework.beans.factory.Aware;

/**
 * Spring Aware marker, so the bootstrap is injected by its processor instead of by a constructor.
 */
public interface BootstrapAware extends Aware {
    /**
     * this method is most the time invoked by underlying {@link Bootstrap} implementation automatic/aware processor
     *
     * @param bootstrap
     */
    void setBootstrap(Bootstrap bootstrap);
}
