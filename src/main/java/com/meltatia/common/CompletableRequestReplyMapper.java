/*
 * Correlates outstanding requests with their replies: acquire registers a future under a key and
 * schedules a timeout, and the per-key completions and the timeout each remove the key before
 * acting, so only one of them settles a given future. The map is shared between caller threads and
 * the scheduler's threads. afterPropertiesSet must run before acquire so the scheduler can accept
 * tasks, and destroy shuts it down.
 */
package com.meltatia.common;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class CompletableRequestReplyMapper<K, V> implements RequestReplyMapper<K, V>, InitializingBean, DisposableBean {

    private final Logger logger;
    private final ConcurrentMap<K, RequestReplyFuture<V>> corr;
    private final ThreadPoolTaskScheduler timer;

    public CompletableRequestReplyMapper() {
        corr = new ConcurrentHashMap<K, RequestReplyFuture<V>>();
        timer = new ThreadPoolTaskScheduler();

        logger = LoggerFactory.getLogger(getClass());

        // Daemon threads keep pending timeouts from blocking JVM exit; remove-on-cancel drops a
        // cancelled timeout from the queue at once instead of holding it until its deadline.
        timer.setDaemon(true);
        timer.setRemoveOnCancelPolicy(true);
        timer.setPoolSize(Runtime.getRuntime().availableProcessors());
    }

    @Override
    public void afterPropertiesSet() {
        timer.afterPropertiesSet();
    }
    @Override
    public void destroy() {
        timer.destroy();
    }

    @Override
    public RequestReplyFuture<V> acquire(final K key, final int timeout, final TimeUnit unit) {
        // The caller's MDC is copied here because the timeout runs on a scheduler thread; it is
        // restored there for logging and cleared afterwards.
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        ScheduledFuture<?> timeoutTask = timer.schedule(new Runnable() {

            @Override
            public void run() {
                // Removing before completing means a reply arriving later finds no entry, and
                // complete returns false.
                final RequestReplyFuture<V> pending = corr.remove(key);
                if (pending != null && BooleanUtils.isFalse(pending.isDone())) {
                    if (mdc != null) {
                        MDC.setContextMap(mdc);
                    }
                    try {
                        pending.completeExceptionally(new RequestReplyTimeout(timeout, unit, key));
                        logger.debug("request-reply(m={}) removing subj due to timeout", key);
                    } catch (Exception err) {
                        logger.error(err.getMessage(), err);
                    } finally {
                        MDC.clear();
                    }
                }
            }
        }, Instant.now().plusMillis(unit.toMillis(timeout)));

        final RequestReplyFuture<V> toReturn = new RequestReplyFuture<V>(key, timeoutTask);
        final long now = System.currentTimeMillis();

        toReturn.whenComplete(new BiConsumer<V, Throwable>() {
            @Override
            public void accept(V resp, Throwable err) {
                if (Objects.isNull(err)) {
                    logger.debug("request-reply(m={}) completed in {} 'ms'", key, System.currentTimeMillis() - now);
                }
            }
        });

        // The timeout was scheduled before this check, so a duplicate cancels it; the earlier
        // request's entry stays in place.
        boolean duplicate = corr.putIfAbsent(key, toReturn) != null;
        if (duplicate) {
            timeoutTask.cancel(true);
            throw new RuntimeException("duplicate key violation corrId: " + key);
        }
        return toReturn;
    }

    @Override
    public boolean complete(K key, V value) {
        // A null key throws; false means the key was never acquired, or was already completed or
        // timed out.
        CompletableFuture<V> subj = corr.remove(Objects.requireNonNull(key));
        if (subj != null) {
            subj.complete(value);
            return true;
        } else {
            logger.trace("no such correlation for key: {}", key);
            return false;
        }
    }

    @Override
    public void completeExceptionally(K key, Throwable reason) {
        CompletableFuture<V> subj = corr.remove(Objects.requireNonNull(key));
        if (subj != null)
            subj.completeExceptionally(reason);
    }

    @Override
    public void completeExceptionally(Throwable reason) {
        // Entries are not removed here; their timeout tasks later remove them and skip completion
        // because the futures are already done.
        for (CompletableFuture<V> f : corr.values())
            f.completeExceptionally(reason);
    }

    @Override
    public void clear() {
        // Drops entries without completing or cancelling their futures; their timeout tasks then
        // find no entry to act on.
        corr.clear();
    }

    @Override
    public int pendingCount() {
        return corr.size();
    }
}
