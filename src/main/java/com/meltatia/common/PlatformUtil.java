package com.meltatia.common;

import com.meltatia.cfg.ApplicationProperties;
import com.netflix.archaius.api.Property;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlatformUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformUtil.class);

    private PlatformUtil() {}

    /**
     * @return the version part of an app name written <tt>group:artifact:version</tt>, or an empty
     *         string when there is none
     */
    public static String version(Property<String> appName) {
        // A null name becomes "" and a name without a colon gives "". Example: "com.x:app:1.4.0"
        // gives "1.4.0".
        return StringUtils.substringAfterLast(StringUtils.defaultString(appName.get()), ":");
    }

    /**
     * @return this host's IP address, or the loopback address when it cannot be found
     */
    public static String detectIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException err) {
            LOGGER.warn(err.getMessage(), err);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * @return a TCP port that is free on this machine now
     */
    public static int findAvailableTcpPort() throws IOException {
        // Port 0 lets the system pick. The socket is closed on return, so nothing holds the port
        // for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * @return the address of the host named by <tt>app.dns.query</tt>; {@link #detectIp()} when it is
     *         unset or does not resolve
     */
    public static String fetchExternalIp(ApplicationProperties props) {
        String query = props.APP_DNS_QUERY.get();
        // A null or blank query skips the lookup. A name that does not resolve is logged and falls
        // through to detectIp.
        if (StringUtils.isNotBlank(query)) {
            try {
                return InetAddress.getByName(query).getHostAddress();
            } catch (UnknownHostException err) {
                LOGGER.warn("unable to resolve external ip via: {}", query, err);
            }
        }
        return detectIp();
    }
}
