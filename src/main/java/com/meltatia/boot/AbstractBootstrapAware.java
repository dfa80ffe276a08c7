/*
 * Base class that receives the Bootstrap through setBootstrap and then answers every BeanFactory
 * call by forwarding it to bootstrap.context(), the shared application context. Subclasses can
 * therefore look up beans and use the bootstrap without holding a factory of their own. The
 * bootstrap field starts null, so setBootstrap must run before any lookup or getBeanFactory; until
 * then these methods throw NullPointerException.
 */
package com.meltatia.boot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.ResolvableType;

public abstract class AbstractBootstrapAware implements BootstrapAware, BeanFactory {
    /**
     * getClass() names the logger after the concrete subclass rather than this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected Bootstrap bootstrap;

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }
    /**
     * Gives access to the context's configurable factory, which offers bean-definition level
     * operations beyond the plain lookups below.
     */
    public ConfigurableListableBeanFactory getBeanFactory() {
        return bootstrap.context().getBeanFactory();
    }
    @Override
    public Object getBean(String name) throws BeansException {
        // Each lookup calls bootstrap.context() afresh rather than caching it, so the current
        // bootstrap's context is always the one consulted.
        return bootstrap.context().getBean(name);
    }
    @Override
    public <T> T getBean(String name, Class<T> requiredType) throws BeansException {
        return bootstrap.context().getBean(name, requiredType);
    }
    @Override
    public Object getBean(String name, Object... args) throws BeansException {
        return bootstrap.context().getBean(name, args);
    }
    @Override
    public <T> T getBean(Class<T> requiredType) throws BeansException {
        return bootstrap.context().getBean(requiredType);
    }
    @Override
    public <T> T getBean(Class<T> requiredType, Object... args) throws BeansException {
        return bootstrap.context().getBean(requiredType, args);
    }
    @Override
    public <T> ObjectProvider<T> getBeanProvider(Class<T> requiredType) {
        return bootstrap.context().getBeanProvider(requiredType);
    }
    @Override
    public <T> ObjectProvider<T> getBeanProvider(ResolvableType requiredType) {
        return bootstrap.context().getBeanProvider(requiredType);
    }
    @Override
    public boolean containsBean(String name) {
        return bootstrap.context().containsBean(name);
    }
    @Override
    public boolean isSingleton(String name) throws NoSuchBeanDefinitionException {
        return bootstrap.context().isSingleton(name);
    }
    @Override
    public boolean isPrototype(String name) throws NoSuchBeanDefinitionException {
        return bootstrap.context().isPrototype(name);
    }
    @Override
    public boolean isTypeMatch(String name, ResolvableType typeToMatch) throws NoSuchBeanDefinitionException {
        return bootstrap.context().isTypeMatch(name, typeToMatch);
    }
    @Override
    public boolean isTypeMatch(String name, Class<?> typeToMatch) throws NoSuchBeanDefinitionException {
        return bootstrap.context().isTypeMatch(name, typeToMatch);
    }
    @Override
    public Class<?> getType(String name) throws NoSuchBeanDefinitionException {
        return bootstrap.context().getType(name);
    }
    /**
     * With allowFactoryBeanInit false, Spring may answer without initializing a FactoryBean just
     * to learn its object type, so the result can be null.
     */
    @Override
    public Class<?> getType(String name, boolean allowFactoryBeanInit) throws NoSuchBeanDefinitionException {
        return bootstrap.context().getType(name, allowFactoryBeanInit);
    }
    @Override
    public String[] getAliases(String name) {
        return bootstrap.context().getAliases(name);
    }
}
