/*
 * Registers a bean post-processor that passes the bootstrap to every BootstrapAware bean before
 * its init callbacks run, so afterPropertiesSet can already use it. The context must get this
 * initializer before it is refreshed for the processor to see every bean.
 */
package com.meltatia.boot;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Hands the bootstrap to every {@link BootstrapAware} bean before it is initialised.
 */
public class InjectBootstrapContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private final Bootstrap bootstrap;

    public InjectBootstrapContextInitializer(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }
    @Override
    public void initialize(ConfigurableApplicationContext context) {
        context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) {
                if (bean instanceof BootstrapAware) {
                    ((BootstrapAware) bean).setBootstrap(bootstrap);
                }
                return bean;
            }
        });
    }
}
