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
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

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
            // a keystore with its own password, whose key loads back with it
            File other = new File(home, "other.jks");
            off.createSelfSignedKeyStoreIfAbsent(other, "s3cret");
            off.shutdown();
            SSL otherKeys = new SSL();
            otherKeys.loadKeyStore(other, "s3cret");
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

            try (SSLServerSocket server = serve(context); SSLServerSocket otherServer = serve(otherKeys.build())) {
                HostAndPort addr = HostAndPort.fromParts("127.0.0.1", server.getLocalPort());
                assertEquals(cert, handshake(new SSL().addUntrustedCertificates(addr), addr));

                // the certificates of both files are trusted, each server's in one handshake
                SSL fromFiles = new SSL();
                fromFiles.addUntrustedCertificatesFromFiles(Arrays.asList(new File(home, "self_signed_keystore"), other));
                assertEquals(cert, handshake(fromFiles, addr));
                HostAndPort otherAddr = HostAndPort.fromParts("127.0.0.1", otherServer.getLocalPort());
                assertTrue(handshake(fromFiles, otherAddr).getSubjectX500Principal().getName().contains("OU=" + off.appId()));
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    private static SSLServerSocket serve(SSLContext context) throws IOException {
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (IOException err) {
                    // closed, or a client gone before its handshake
                }
            }
        }).start();
        return server;
    }

    private static X509Certificate handshake(SSL ssl, HostAndPort addr) throws IOException {
        try (SSLSocket client = (SSLSocket) ssl.buildSSLFactory().getKey().createSocket(addr.getHost(), addr.getPort())) {
            client.startHandshake();
            return (X509Certificate) client.getSession().getPeerCertificates()[0];
        }
    }
}
