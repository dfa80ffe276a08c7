/*
 * Describes a service of any scheme, given either as a full URI or as parts that the parent class
 * joins into one URI. The HTTP and HTTPS constants are what the socket health check matches when
 * it falls back to a default port.
 */
package com.meltatia.ups;

import com.google.common.net.HostAndPort;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class PlainServiceInfo extends UriBasedServiceInfo {
    public static final String HTTP_SCHEME = "http";
    public static final String HTTPS_SCHEME = "https";

    public PlainServiceInfo(String id, String uri) {
        super(id, uri);
    }

    public PlainServiceInfo(String id, String scheme, String host, int port, String username, String password, String path) {
        super(id, scheme, host, port, username, password, path);
    }

    public PlainServiceInfo(String id, String scheme, HostAndPort hostAndPort, String username, String password, String path) {
        super(id, scheme, hostAndPort.getHost(), hostAndPort.getPort(), username, password, path);
    }

    /**
     * Leaves credentials and path null.
     */
    public PlainServiceInfo(String id, String scheme, HostAndPort hostAndPort) {
        super(id, scheme, hostAndPort.getHost(), hostAndPort.getPort(), null, null, null);
    }
}
