/*
 * An action with no arguments that may throw any checked exception.
 */
package com.meltatia.common;

public interface ThrowableAction {
    public void apply() throws Exception;
}
