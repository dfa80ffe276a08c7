package com.meltatia.boot;

import com.google.common.collect.Maps;
import com.google.common.net.HostAndPort;
import com.netflix.archaius.api.exceptions.ConfigException;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.common.PlatformUtil;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.RawServiceInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.jgit.lib.Repository;
import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;
import org.springframework.util.ResourceUtils;

import reactor.core.Disposable;

/**
 * Builds local ApplicationConfig for tests; the space name is random and services live only in
 * memory.
 */
public class MockCloud implements SmartCloud, Disposable {
    private final Properties cloudPropsOverride = new Properties();
    private final ApplicationConfig cfg;
    /**
     * Keyed by service id, so adding a service with an existing id replaces the old one.
     */
    private final Map<String, ServiceInfo> services = Maps.newHashMap();
    private final String spaceName;
    private final String appId;
    private final String appName;

    /**
     * creational
     *
     * @param appId
     * @param appName
     * @throws ConfigException
     */
    private MockCloud(String appId, String appName) throws ConfigException {
        // app-id cannot be null, so a properties file without cloud.application.app-id fails here.
        this.appId = Objects.requireNonNull(appId);
        this.appName = Objects.requireNonNull(appName);
        // Four random letters, so each mock gets its own space name.
        spaceName = RandomStringUtils.randomAlphabetic(4);
        cfg = ApplicationConfig.create(Duration.ofSeconds(30));
    }

    @Override
    public void addUps(ServiceInfo ups) {
        // Used by withCfg as well; a second cfg entry replaces the first.
        services.put(ups.getId(), ups);
    }
    @Override
    public boolean removeUps(String id) {
        return Objects.nonNull(services.remove(id));
    }
    @Override
    public void dispose() {
        services.clear();
    }

    /**
     * configures mock cloud with <tt>cfg</tt> service info on localhost at the given port
     *
     * @param port
     * @param repo
     * @return this mock cloud
     */
    public MockCloud witCfg(int port, Repository repo) {
        // Always localhost; use withCfg with a HostAndPort for other hosts.
        return withCfg(HostAndPort.fromParts("localhost", port), repo);
    }

    /**
     * configures mock cloud with UPS <tt>cfg</tt> top-level service info with JGit <code>org.eclipse.jgit.lib.Repository</code> identifier
     *
     * @param addr
     * @param repo
     * @return this mock cloud
     */
    public MockCloud withCfg(HostAndPort addr, Repository repo) {
        // The service is named "cfg" and the repository identifier is passed as the last argument.
        PlainServiceInfo info = new PlainServiceInfo("cfg", "http", addr, null, null, repo.getIdentifier());
        addUps(info);
        return this;
    }

    /**
     * overrides <code>cloud.application.port</code> property
     *
     * @param port
     *            to override with
     * @return mock cloud DSL, used to setup meta cloud
     */
    public MockCloud appPort(int port) {
        // Stored as an Integer; since it is applied after the defaults in build, it wins over the
        // free port found there.
        cloudPropsOverride.put("cloud.application.port", port);
        return this;
    }

    /**
     * @return new instance of local application configuration, based on predefined properties
     * @throws Exception
     */
    public ApplicationConfig build() throws Exception {
        String slot = "0";
        // A free port is looked up on every build call, even when appPort overrides it.
        int port = PlatformUtil.findAvailableTcpPort();
        String hostname = PlatformUtil.detectIp();

        Properties props = new Properties();
        props.put("cloud.application.app-id", appId);
        props.put("cloud.application.space_name", spaceName);
        props.put("cloud.application.host", hostname);
        props.put("cloud.application.port", port);
        props.put("cloud.application.instance_index", slot);
        props.put("cloud.application.name", appName);
        // Added last, so overrides replace the defaults above.
        props.putAll(cloudPropsOverride);

        // Only URI-based and raw services can be turned into a service.<id>.uri property; any
        // other type fails the whole build.
        for (ServiceInfo info : services.values()) {
            String uri = null;
            if (info instanceof UriBasedServiceInfo) {
                uri = ((UriBasedServiceInfo) info).getUri();
            } else if (info instanceof RawServiceInfo) {
                // Raw payloads are decoded as UTF-8 and stored as the URI text as is.
                uri = new String(((RawServiceInfo) info).getPayload(), StandardCharsets.UTF_8);
            } else {
                throw new IllegalArgumentException();
            }

            props.put("service." + info.getId() + ".uri", uri);
        }

        // Each build fills the same cfg instance, so configs from earlier builds change too.
        cfg.setLocalProperties(props);
        return cfg;
    }

    /**
     * resolves env/application config from classpath from <tt>classpath:application.properties</tt>
     *
     * @return mock cloud DSL, used to setup meta cloud with cloud foundry properties
     * @throws Exception
     *             if failed to load
     */
    public static MockCloud fromClasspathAppProps() throws Exception {
        URL resource = ResourceUtils.getURL("classpath:application.properties");
        return fromClasspathAppProps(resource);
    }

    /**
     * resolves env/application config from the properties at the given url
     *
     * @param url
     *            to read env/application config
     *
     * @return mock cloud DSL, used to setup meta cloud with cloud foundry properties
     * @throws Exception
     *             if failed to load
     */
    public static MockCloud fromClasspathAppProps(URL url) throws Exception {
        try (InputStream io = url.openStream()) {
            Properties props = new Properties();
            props.load(io);

            String appId = props.getProperty("cloud.application.app-id");
            // Only the app name gets a random fallback; a missing app-id still fails in the
            // constructor.
            String appName = props.getProperty("cloud.application.name", randomAppName());
            return new MockCloud(appId, appName);
        }
    }

    /**
     * mock cloud with random app id and app name
     *
     * @return random {@link MockCloud}
     * @throws ConfigException
     */
    public static MockCloud newMock() throws ConfigException {
        // The length of "MockCloud" is 9, so the id is "app-" followed by 9 random characters.
        int length = MockCloud.class.getSimpleName().length();
        String randomAppId = "app-" + RandomStringUtils.randomAlphanumeric(length);
        return new MockCloud(randomAppId, randomAppName());
    }

    private static String randomAppName() {
        LocalDate now = LocalDate.now(ZoneOffset.UTC);
        String randomGroup = "group-" + RandomStringUtils.randomAlphanumeric(2);
        String randomAppId = "app-" + RandomStringUtils.randomAlphanumeric(4);
        // Digits are joined with no padding, so 5 January 2024 gives "202415", which can match
        // other dates.
        String randomVersion = now.getYear() + "" + now.getMonthValue() + "" + now.getDayOfMonth();
        return String.format("%s:%s:%s", randomGroup, randomAppId, randomVersion);
    }
}
