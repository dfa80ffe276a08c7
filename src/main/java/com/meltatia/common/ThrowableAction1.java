/*
 * An action taking one argument that may throw any checked exception.
 */
package com.meltatia.common;

public interface ThrowableAction1<T> {
    public void apply(T dispatcher) throws Exception;
}
