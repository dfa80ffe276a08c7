/*
 * An action taking two arguments that may throw any checked exception.
 */
package com.meltatia.common;

public interface ThrowableAction2<T1, T2> {
    public void apply(T1 dispatcher, T2 body) throws Exception;
}
