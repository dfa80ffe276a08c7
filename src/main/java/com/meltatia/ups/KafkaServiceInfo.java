/*
 * Describes a Kafka service either by URI or by host and port, with optional credentials. Every
 * constructor except the two-argument URI one uses kafka as the id.
 */
package com.meltatia.ups;

import com.google.common.net.HostAndPort;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class KafkaServiceInfo extends UriBasedServiceInfo {
    public static final String KAFKA_SCHEME = "kafka";

    public KafkaServiceInfo(String id, String uri) {
        super(id, uri);
    }

    public KafkaServiceInfo(String uri) {
        super(KAFKA_SCHEME, uri);
    }

    public KafkaServiceInfo(String host, int port, String username, String password) {
        // No path is passed, so the built URI has none.
        super(KAFKA_SCHEME, KAFKA_SCHEME, host, port, username, password, null);
    }

    public KafkaServiceInfo(String host, int port) {
        super(KAFKA_SCHEME, KAFKA_SCHEME, host, port, null, null, null);
    }

    /**
     * Guava's getPort throws IllegalStateException when the HostAndPort carries no port.
     */
    public KafkaServiceInfo(HostAndPort hostAndPort) {
        super(KAFKA_SCHEME, KAFKA_SCHEME, hostAndPort.getHost(), hostAndPort.getPort(), null, null, null);
    }
}
