package com.meltatia.boot;

import com.meltatia.cfg.ApplicationProperties;

/**
 * simplified case of <code>AbstractBootstrap</code> over plain {@link ApplicationProperties}, accepting one or more application
 * component classes
 *
 * @see AbstractBootstrap
 */
public class SimpleBootstrap extends AbstractBootstrap<ApplicationProperties> {
    public SimpleBootstrap(ApplicationProperties props) throws Exception {
        // Object.class is passed when no application component class is given.
        super(props, Object.class);
    }
    public SimpleBootstrap(ApplicationProperties props, Class<?>... mainClass) throws Exception {
        super(props, mainClass);
    }
}
