/*
 * Serves a fresh JGit repository over HTTP through an embedded Jetty GitServlet. The tests check
 * that a bootstrap whose MockCloud points at it reads space and app property files, logging.xml
 * and alert settings from it, and picks up later commits on refreshCfg. @BeforeEach creates a new
 * repo and server in a temp dir for each test; @AfterEach stops the server and resets logging,
 * because one test installs the repository's logging.xml.
 */
package com.meltatia.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;

import com.google.common.net.HostAndPort;
import com.meltatia.TestApps;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.ups.PlainServiceInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.Repository;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class GitCfgTest {
	@TempDir
	File dir;
	Repository repo;
	Server server;
	HostAndPort addr;

	@BeforeEach
	void serveRepository() throws Exception {
		repo = Git.init().setDirectory(dir).call().getRepository();
		GitServlet servlet = new GitServlet();
		// Every repository name resolves to the one test repo; incrementOpen raises its use count
		// each time it is handed out.
		servlet.setRepositoryResolver((request, name) -> {
			repo.incrementOpen();
			return repo;
		});
		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(new ServletHolder(servlet), "/*");
		// Port 0 lets the OS pick a free port; the actual port is read back from the first
		// connector.
		server = new Server(new InetSocketAddress("localhost", 0));
		server.setHandler(handler);
		server.start();
		addr = HostAndPort.fromParts("localhost", ((ServerConnector) server.getConnectors()[0]).getLocalPort());
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		TestApps.resetLogging();
	}

	@Test
	void bootstrapSeesTheRepositoryAndItsNewCommits() throws Exception {
		MockCloud mock = MockCloud.newMock();
		// Commits property files into repo, laid out by the mock config's space name (437 removes
		// one from the space-name directory).
		JGitRepository git = new JGitRepository(repo, mock.build());
		git.spaceProps("application.properties", props("app.jmx.domain", "space", "app.metrics.bulk-size", "7"));
		git.appProps("application.properties", props("app.jmx.domain", "app"));

		// The app file's jmx domain "app" shadows the space file's "space"; the bulk size, 7, is
		// set only in the space file.
		SimpleBootstrap boot = TestApps.bootstrap(mock.withCfg(addr, repo), new Object[0]);
		try {
			assertEquals("app", boot.props().APP_JMX_DOMAIN.get());
			assertEquals(7, boot.props().APP_METRICS_BULK_SIZE.get());
			assertFalse(boot.props().warnInconsistency("application.properties"));

			git.appProps("application.properties", props("app.jmx.domain", "changed", "no.such.key", "1"));
			// A commit alone changes nothing until refreshCfg runs.
			assertEquals("app", boot.props().APP_JMX_DOMAIN.get());
			boot.refreshCfg();
			assertEquals("changed", boot.props().APP_JMX_DOMAIN.get());
			// The app file now holds a key the properties do not know, so an inconsistency is
			// reported.
			assertTrue(boot.props().warnInconsistency("application.properties"));

			// a key removed from the file is gone after the next refresh
			git.spaceProps("application.properties", props("app.jmx.domain", "space", "http.metrics.latency-key", "space-latency"));
			boot.refreshCfg();
			// The space file no longer sets the bulk size, so it returns to its default of 1024.
			assertEquals(1024, boot.props().APP_METRICS_BULK_SIZE.get());

			// an app file committed after the start shadows the space file; a deleted file is gone
			git.spaceProps("extra.properties", props("app.metrics.bulk-size", "9"));
			git.appProps("latency.properties", props("http.metrics.latency-key", "app-latency"));
			boot.refreshCfg();
			// The app latency key shadows the space one, and the extra space file adds bulk size
			// 9.
			assertEquals("app-latency", boot.props().HTTP_METRICS_LATENCY_KEY.get());
			assertEquals(9, boot.props().APP_METRICS_BULK_SIZE.get());
			try (Git rm = new Git(repo)) {
				rm.rm().addFilepattern(boot.spaceName() + "/extra.properties").call();
				rm.commit().setMessage("rm extra.properties").call();
			}
			boot.refreshCfg();
			// With extra.properties deleted and committed, the bulk size is back at 1024.
			assertEquals(1024, boot.props().APP_METRICS_BULK_SIZE.get());
		} finally {
			boot.shutdown();
		}
	}

	@Test
	void loggingAndAlertDryRunComeFromTheRepository() throws Exception {
		try (MockWebServer sentry = new MockWebServer()) {
			// Two responses are queued, one for each alert the test could trigger; only the first
			// is expected to arrive.
			sentry.enqueue(new MockResponse());
			sentry.enqueue(new MockResponse());
			sentry.start();
			MockCloud mock = MockCloud.newMock();
			ApplicationConfig cfg = mock.build();
			JGitRepository git = new JGitRepository(repo, cfg);
			git.spaceProps("application.properties", props("app.alerts.dry-run", "false"));
			// The ${cloud.application.space_name} placeholder in this file must be resolved from
			// the config, so the appender is named after the space (checked at 467).
			File xml = new File(dir, cfg.getString(CloudOptions.CLOUD_APP_SPACE_NAME) + "/" + cfg.getString(CloudOptions.CLOUD_APP_ID) + "/logging.xml");
			FileUtils.writeStringToFile(xml, "<configuration><appender name=\"${cloud.application.space_name}\" class=\"ch.qos.logback.core.read.ListAppender\"/>"
					+ "<root level=\"INFO\"><appender-ref ref=\"${cloud.application.space_name}\"/></root></configuration>", StandardCharsets.UTF_8);
			git.appProps("application.properties", new Properties());

			mock.addUps(new PlainServiceInfo("sentry", "http://public:secret@" + sentry.getHostName() + ":" + sentry.getPort() + "/1?async=false"));
			SimpleBootstrap boot = TestApps.bootstrap(mock.withCfg(addr, repo), new Object[] { "app.dev.mode", false });
			try {
				Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
				// the repository's logging.xml, with a config value in it
				assertNotNull(root.getAppender(boot.spaceName()));

				LoggerFactory.getLogger("orders").error("first alert", new IllegalStateException("boom"));
				// The first error logged with an exception must reach the sentry mock within five
				// seconds.
				assertNotNull(sentry.takeRequest(5, TimeUnit.SECONDS));

				git.spaceProps("application.properties", props("app.alerts.dry-run", "true"));
				boot.refreshCfg();
				LoggerFactory.getLogger("orders").error("second alert", new IllegalStateException("boom"));
				// After the repository switches dry-run on and the config is refreshed, no request
				// may arrive within one second.
				assertNull(sentry.takeRequest(1, TimeUnit.SECONDS));
			} finally {
				boot.shutdown();
			}
		}
	}

	/**
	 * Reads key, value pairs; an odd number of arguments throws ArrayIndexOutOfBoundsException.
	 */
	private static Properties props(String... keyValues) {
		Properties props = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			props.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return props;
	}
}
