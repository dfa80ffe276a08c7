/*
 * Annotation kept at runtime on methods or types that carries per-endpoint settings for reflective
 * readers: a trace header name, a metrics URI, headers and query parameters to mask, body masking
 * and an allow-list key.
 */
package com.meltatia.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ApiEndpoint {
    public static final String HEADER_TRACE_PARENT = "Traceparent";

    // Annotation values cannot be null, so an unset attribute reads as an empty string or empty
    // array.
    String traceHeader() default "";
    String metricsUri() default "";
    String[] headersToMask() default {};
    String[] queryParamsToMask() default {};
    boolean obfuscateRequestBody() default false;
    String ipWhitelistKey() default "";
}
