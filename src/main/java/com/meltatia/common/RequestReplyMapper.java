/*
 * Contract for pairing request keys with pending reply futures: acquire with a timeout, then
 * settle by key, fail all at once, or clear.
 */
package com.meltatia.common;

import java.util.concurrent.TimeUnit;

public interface RequestReplyMapper<K, V> {
    RequestReplyFuture<V> acquire(K key,
                                  int timeout,
                                  TimeUnit unit) ;

    boolean complete(K key,
                     V value) ;

    void completeExceptionally(K key,
                               Throwable reason) ;

    void completeExceptionally(Throwable reason) ;

    void clear() ;

    int pendingCount() ;
}
