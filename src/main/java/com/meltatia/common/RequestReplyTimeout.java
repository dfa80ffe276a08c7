/*
 * Timeout for a reply that never came; key 42 with 5 and SECONDS reads "no reply for key: 42
 * within 5 SECONDS".
 */
package com.meltatia.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("serial")
public class RequestReplyTimeout extends TimeoutException {
    public RequestReplyTimeout(int timeout, TimeUnit unit, Object key) {
        super(String.format("no reply for key: %s within %d %s", key, timeout, unit));
    }
}
