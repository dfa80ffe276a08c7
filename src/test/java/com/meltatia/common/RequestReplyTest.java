/*
 * Checks CompletableRequestReplyMapper. acquire registers a pending future per key with its own
 * timeout, and a second acquire on a live key throws. complete and completeExceptionally settle a
 * future only once, and a key left unanswered fails with a RequestReplyTimeout. afterPropertiesSet
 * runs before use and destroy runs in finally.
 */
package com.meltatia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RequestReplyTest {
    @Test
    void repliesCompleteTimeoutsFailAndDuplicatesAreRefused() throws Exception {
        CompletableRequestReplyMapper<String, String> mapper = new CompletableRequestReplyMapper<>();
        mapper.afterPropertiesSet();
        try {
            RequestReplyFuture<String> replied = mapper.acquire("a", 5, TimeUnit.SECONDS);
            assertThrows(RuntimeException.class, () -> mapper.acquire("a", 5, TimeUnit.SECONDS));
            // complete returns true for a pending key and false once it has been answered.
            assertTrue(mapper.complete("a", "reply"));
            assertFalse(mapper.complete("a", "late"));
            assertEquals("reply", replied.get(1, TimeUnit.SECONDS));

            RequestReplyFuture<String> failed = mapper.acquire("b", 5, TimeUnit.SECONDS);
            mapper.completeExceptionally("b", new IllegalStateException("refused"));
            assertInstanceOf(IllegalStateException.class, assertThrows(ExecutionException.class, () -> failed.get(1, TimeUnit.SECONDS)).getCause());

            // The 100 ms timeout expires well inside the 5 s wait, so the future fails with a
            // RequestReplyTimeout whose message names the key.
            RequestReplyFuture<String> silent = mapper.acquire("c", 100, TimeUnit.MILLISECONDS);
            Throwable timeout = assertThrows(ExecutionException.class, () -> silent.get(5, TimeUnit.SECONDS)).getCause();
            assertInstanceOf(RequestReplyTimeout.class, timeout);
            assertTrue(timeout.getMessage().contains("c"), timeout.getMessage());
            // All three keys have been settled, so none remain pending.
            assertEquals(0, mapper.pendingCount());
        } finally {
            mapper.destroy();
        }
    }
}
