/*
 * Runs a bootstrap against a MockCloud and checks three things. The mock's config must carry the
 * application's identity. Services added to or removed from the mock or the running bootstrap must
 * come back as typed service infos, including space-scoped lookups. Metrics must carry the app's
 * tags and be reported to an elastic and an influx endpoint on a mock web server. Each test builds
 * its SimpleBootstrap through TestApps.bootstrap and shuts it down in a finally block or before
 * its final asserts.
 */
package com.meltatia.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltatia.TestApps;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.ups.FileServiceInfo;
import com.meltatia.ups.H2ServiceInfo;
import com.meltatia.ups.KafkaServiceInfo;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.RawServiceInfo;
import com.meltatia.ups.UPSs;

import io.micrometer.core.instrument.Meter;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;

class CloudTest {
    @Test
    void mockCloudBuildsTheConfigABootstrapRunsOn() throws Exception {
        // appPort(4321) fixes the port that boot.port() is expected to report below; the remaining
        // identity values come from the classpath application properties.
        ApplicationConfig cfg = MockCloud.fromClasspathAppProps().appPort(4321).build();
        assertEquals("demo-app", cfg.getString("cloud.application.app-id"));
        // Only the length of the space name is asserted, four characters, not its value.
        assertEquals(4, cfg.getString("cloud.application.space_name").length());
        // The instance index reaches the config as the string "0", not as a number.
        assertEquals("0", cfg.getString("cloud.application.instance_index"));

        // A second builder is handed to the bootstrap; the empty object array adds no extra
        // key/value settings.
        SimpleBootstrap boot = TestApps.bootstrap(MockCloud.fromClasspathAppProps().appPort(4321), new Object[0]);
        try {
            boot.run();
            assertEquals("demo-app", boot.appId());
            assertEquals("1.2.3", boot.release());
            assertEquals(4321, boot.port());
            // The instance properties seen through boot.cloud() must agree with boot.spaceName(),
            // so both views are read from the same config.
            Map<String, Object> instance = boot.cloud().getApplicationInstanceInfo().getProperties();
            assertEquals(boot.spaceName(), instance.get("cloud.application.space_name"));
            assertEquals("0", instance.get("cloud.application.instance_index"));
        } finally {
            boot.shutdown();
        }
    }

    @Test
    void servicesReachTheBootstrapAsTypedInfos() throws Exception {
        MockCloud mock = MockCloud.newMock();
        // Built from "broker-1" and 9092; the lookups below find it under the plain name "kafka"
        // with host broker-1.
        mock.addUps(new KafkaServiceInfo("broker-1", 9092));
        // A name with an "eu." prefix is a space-scoped entry: the "eu" lookup returns broker-2,
        // while "us" has no entry of its own and gets the unscoped broker-1.
        mock.addUps(new KafkaServiceInfo("eu.kafka", "kafka://broker-2:9092"));
        mock.addUps(new PlainServiceInfo("api", "http://api.local:8080/v1"));
        mock.addUps(new FileServiceInfo("data", "file:///var/data"));
        mock.addUps(new H2ServiceInfo("db", "file:/data/sample"));
        mock.addUps(new RawServiceInfo("cache", "redis://cache:6379".getBytes(StandardCharsets.UTF_8)));
        mock.addUps(new PlainServiceInfo("gone", "http://gone:1"));
        // removeUps returns true because "gone" was present, so the bootstrap must not see it
        // (checked at 78).
        assertTrue(mock.removeUps("gone"));
        SimpleBootstrap boot = TestApps.bootstrap(mock, new Object[0]);
        try {
            // blockFirst takes the first element of the reactive lookup, or null when no service
            // has that name.
            assertInstanceOf(KafkaServiceInfo.class, boot.serviceInfoByName("kafka").blockFirst());
            assertInstanceOf(PlainServiceInfo.class, boot.serviceInfoByName("api").blockFirst());
            assertInstanceOf(FileServiceInfo.class, boot.serviceInfoByName("data").blockFirst());
            // The bootstrap's types need not match the classes added: the H2 service comes back as
            // a FileServiceInfo and the raw-bytes "cache" service as a PlainServiceInfo.
            assertInstanceOf(FileServiceInfo.class, boot.serviceInfoByName("db").blockFirst());
            assertInstanceOf(PlainServiceInfo.class, boot.serviceInfoByName("cache").blockFirst());
            assertNull(boot.serviceInfoByName("gone").blockFirst());
            // The typed Optional for "api" reports path "v1" from its URL, without the leading
            // slash; the file service "data" yields an empty Optional.
            assertEquals("v1", UPSs.findServiceInfoByName(boot, "api").get().getPath());
            assertFalse(UPSs.findServiceInfoByName(boot, "data").isPresent());

            assertEquals("broker-2", host(boot.scopedServiceInfoByName("eu", "kafka").blockFirst()));
            assertEquals("broker-1", host(boot.scopedServiceInfoByName("us", "kafka").blockFirst()));

            // Adding under an existing name replaces that entry, so the eu lookup now reports host
            // "replaced".
            boot.addUps(new PlainServiceInfo("eu.kafka", "http://replaced:1"));
            assertEquals("replaced", host(boot.scopedServiceInfoByName("eu", "kafka").blockFirst()));
            // Removing by the info returns true; the following removal by name returns false since
            // the entry is already gone, and the eu lookup falls back to the unscoped broker-1.
            assertTrue(boot.removeUps(new PlainServiceInfo("eu.kafka", "http://replaced:1")));
            assertFalse(boot.removeUps("eu.kafka"));
            assertEquals("broker-1", host(boot.scopedServiceInfoByName("eu", "kafka").blockFirst()));
            assertEquals("broker-1", host(boot.cloud().getServiceInfo("kafka")));

            // With these services the key store is expected to stay empty.
            assertEquals(0, boot.keyStore().size());
        } finally {
            boot.shutdown();
        }
    }

    @Test
    void metricsCarryTheAppTagsAndReachElasticAndInflux() throws Exception {
        // Records the path of every request the mock server gets; each is answered with an empty
        // default response.
        List<String> paths = new ArrayList<>();
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    paths.add(request.getPath());
                    return new MockResponse();
                }
            });
            server.start();
            String url = "http://localhost:" + server.getPort();

            // Settings are alternating key/value pairs: the elk reporter is switched on and the
            // JMX domain "cloud-test" is the one queried at 114.
            SimpleBootstrap boot = TestApps.bootstrap(reporting(url), new Object[] { "app.metrics.elk-reporter.enabled", true, "app.jmx.domain", "cloud-test" });
            boot.run();
            assertFalse(ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("cloud-test:*"), null).isEmpty());
            // Takes the first jvm.memory.used meter; its env, service, release and host tags must
            // mirror the bootstrap's own values.
            Meter memory = boot.meterRegistry().find("jvm.memory.used").meters().iterator().next();
            assertEquals(boot.spaceName(), memory.getId().getTag("env"));
            assertEquals(boot.appId(), memory.getId().getTag("service"));
            assertEquals(boot.release(), memory.getId().getTag("release"));
            assertEquals(boot.props().CLOUD_APP_HOST.get(), memory.getId().getTag("host"));
            // The path asserts run after shutdown, so the elastic bulk request and the influx
            // write to db "metrics" must have been sent by then.
            boot.shutdown();
            assertTrue(paths.stream().anyMatch(p -> p.contains("_bulk")), paths.toString());
            assertTrue(paths.stream().anyMatch(p -> p.startsWith("/write") && p.contains("db=metrics")), paths.toString());

            paths.clear();
            // With dry-run on, a bootstrap that is shut down without run must send no request at
            // all.
            TestApps.bootstrap(reporting(url), new Object[] { "app.metrics.elk-reporter.enabled", true, "app.metrics.dry-run", true }).shutdown();
            assertEquals(new ArrayList<>(), paths);
        }
    }

    /**
     * Both services point at the same mock server; elastic gets the bare URL and influx the URL
     * plus "/metrics", and the requests are told apart only by path.
     */
    private static MockCloud reporting(String url) throws Exception {
        MockCloud mock = MockCloud.newMock();
        mock.addUps(new PlainServiceInfo("elastic-search", url));
        mock.addUps(new PlainServiceInfo("influx", url + "/metrics"));
        return mock;
    }

    /**
     * Unchecked cast: a service info that is not URI-based fails here with ClassCastException.
     */
    private static String host(ServiceInfo info) {
        return ((UriBasedServiceInfo) info).getHost();
    }
}
