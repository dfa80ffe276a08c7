package com.meltatia.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;

/**
 * Future of one correlated reply; however it completes, its pending timeout task is cancelled.
 */
public class RequestReplyFuture<V> extends CompletableFuture<V> {
    public RequestReplyFuture(Object key, ScheduledFuture<?> timeoutTask) {
        // Runs on any completion, normal or exceptional. cancel(false) does not interrupt the
        // timeout task if it has already started.
        whenComplete((value, err) -> timeoutTask.cancel(false));
    }
}
