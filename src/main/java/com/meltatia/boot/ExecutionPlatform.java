package com.meltatia.boot;

import com.meltatia.common.ThrowableAction;

import java.util.concurrent.ExecutorService;

import reactor.core.Disposable;

/**
 * Adds work on top of plain ExecutorService and Disposable; executor returns the pool underneath.
 */
public interface ExecutionPlatform extends ExecutorService, Disposable {
    /**
     * @return underlying executor service
     */
    ExecutorService executor();

    /**
     * guarded assist to perform some callback task
     *
     * @param callback
     */
    void work(ThrowableAction callback);
}
