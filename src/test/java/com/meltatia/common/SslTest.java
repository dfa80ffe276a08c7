package com.meltatia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.net.HostAndPort;
import com.meltatia.TestApps;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslTest {
    @TempDir
    File home;

    @Test
    void selfSignedCertificateServesHandshakesThatSslTrusts() throws Exception {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getPath());
        try {
            SimpleBootstrap off = TestApps.bootstrap(MockCloud.newMock(), new Object[0]);
            assertFalse(off.generateSelfSignedCertificate().isPresent());
            off.shutdown();
            SimpleBootstrap prod = TestApps.bootstrap(MockCloud.newMock(), new Object[] { "app.use.self-signed-certificate", true, "app.dev.mode", false });
            assertFalse(prod.generateSelfSignedCertificate().isPresent());
            prod.shutdown();
            TestApps.resetLogging();

            SimpleBootstrap boot = TestApps.bootstrap(MockCloud.newMock(), new Object[] { "app.use.self-signed-certificate", true });
            SSLContext context = boot.generateSelfSignedCertificate().get();
            boot.shutdown();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (InputStream io = new FileInputStream(new File(home, "self_signed_keystore"))) {
                keyStore.load(io, SelfSignedCertificateGenerator.PASSWORD.toCharArray());
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(boot.appId());
            assertTrue(cert.getSubjectX500Principal().getName().contains("OU=" + boot.appId()));

            try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                Thread acceptor = new Thread(() -> {
                    while (!server.isClosed()) {
                        try (SSLSocket socket = (SSLSocket) server.accept()) {
                            socket.startHandshake();
                        } catch (IOException err) {
                            // closed, or a client gone before its handshake
                        }
                    }
                });
                acceptor.start();
                HostAndPort addr = HostAndPort.fromParts("127.0.0.1", server.getLocalPort());
                assertEquals(cert, handshake(new SSL().addUntrustedCertificates(addr), addr));

                KeyStore trusted = KeyStore.getInstance("JKS");
                trusted.load(null, null);
                trusted.setCertificateEntry("app", cert);
                File file = new File(home, "truststore.jks");
                try (OutputStream out = new FileOutputStream(file)) {
                    trusted.store(out, "secret".toCharArray());
                }
                SSL fromFile = new SSL();
                fromFile.addUntrustedCertificatesFromFiles(Collections.singletonList(file));
                assertEquals(cert, handshake(fromFile, addr));
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private static X509Certificate handshake(SSL ssl, HostAndPort addr) throws IOException {
        try (SSLSocket client = (SSLSocket) ssl.buildSSLFactory().getKey().createSocket(addr.getHost(), addr.getPort())) {
            client.startHandshake();
            return (X509Certificate) client.getSession().getPeerCertificates()[0];
        }
    }
}
