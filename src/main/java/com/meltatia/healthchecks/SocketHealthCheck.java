/*
 * Reports whether a TCP connection can be opened to the host and port of a URI-based service:
 * healthy with the address on success, unhealthy with the error message otherwise. Each check
 * opens and closes its own socket, using options and timeouts read from the application
 * properties, so no connection state is kept between calls.
 */
package com.meltatia.healthchecks;

import com.codahale.metrics.health.HealthCheck;
import com.meltatia.boot.AbstractHealtchCheck;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.PlainServiceInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class SocketHealthCheck extends AbstractHealtchCheck {
    private final ApplicationProperties props;
    private final UriBasedServiceInfo serviceInfo;
    private final boolean bootstrapOnly;

    /**
     * Defaults the bootstrap-only flag to false.
     */
    public SocketHealthCheck(ApplicationProperties props, UriBasedServiceInfo serviceInfo) {
        this(props, serviceInfo, false);
    }

    public SocketHealthCheck(ApplicationProperties props, UriBasedServiceInfo serviceInfo, boolean bootstrapOnly) {
        this.props = Objects.requireNonNull(props);
        this.serviceInfo = Objects.requireNonNull(serviceInfo);
        this.bootstrapOnly = bootstrapOnly;
    }

    @Override
    protected HealthCheck.Result check() throws Exception {
        String host = serviceInfo.getHost();
        int port = serviceInfo.getPort();
        // For http or https the scheme's default port is used (80 or 443). Any other scheme keeps
        // the non-positive port, so InetSocketAddress rejects it below and the check reports
        // unhealthy.
        if (port <= 0) {
            // no explicit port: fall back to the scheme's default port
            switch (serviceInfo.getScheme()) {
                case PlainServiceInfo.HTTP_SCHEME:
                case PlainServiceInfo.HTTPS_SCHEME:
                    // A malformed URI throws here, outside the try, so the exception leaves
                    // check() instead of becoming an unhealthy result.
                    URL url = new URI(serviceInfo.getUri()).toURL();
                    port = url.getDefaultPort();
                default: // fall-through
            }
        }

        logger.debug("checking TCP connection on {}:{} ...", host, port);

        try (Socket socket = new Socket()) {
            InetSocketAddress addr = new InetSocketAddress(host, port);
            socket.setTcpNoDelay(props.TCP_NO_DELAY.get());
            socket.setKeepAlive(props.TCP_KEEP_ALIVE.get());
            // Nothing is read, so only the connect timeout on the next line bounds the check.
            socket.setSoTimeout((int) props.TCP_SOCKET_TIMEOUT.get().toMillis());
            socket.connect(addr, (int) props.TCP_CONNECTION_TIMEOUT.get().toMillis());
            return HealthCheck.Result.healthy("connected to: " + addr.toString());
        } catch (Exception err) {
            logger.warn(err.getMessage(), err);
            return HealthCheck.Result.unhealthy(err.getMessage());
        }
    }

    @Override
    public boolean isBootstrapOnly() {
        return bootstrapOnly;
    }

    @Override
    public void destroy() throws Exception {}
}
