/*
 * Checks the bootstrap's self-signed certificate generation and the SSL helper, which loads
 * keystores and trusts certificates fetched from servers or read from keystore files. user.home is
 * pointed at a temp dir so the generated self_signed_keystore lands there, and it is restored in
 * finally. Local TLS server sockets, each with a thread that accepts and handshakes, give real
 * handshakes whose peer certificate is compared.
 */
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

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
            // Without the setting no SSLContext is produced, and with the setting but dev mode off
            // none is produced either (581).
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
            // Opened with SelfSignedCertificateGenerator.PASSWORD; the certificate is stored under
            // the app id as alias, and its subject OU holds the app id.
            try (InputStream io = new FileInputStream(new File(home, "self_signed_keystore"))) {
                keyStore.load(io, SelfSignedCertificateGenerator.PASSWORD.toCharArray());
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(boot.appId());
            assertTrue(cert.getSubjectX500Principal().getName().contains("OU=" + boot.appId()));

            // a server that asks for a client certificate, names no issuer and records what it is offered
            List<X509Certificate> offered = new CopyOnWriteArrayList<>();
            // Presents otherKeys' key as its own certificate, so a client must trust the other
            // keystore to reach this server.
            SSLContext asking = SSLContext.getInstance("TLS");
            asking.init(otherKeys.keyManagers, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    offered.add(chain[0]);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);

            try (SSLServerSocket server = serve(context, false); SSLServerSocket otherServer = serve(otherKeys.build(), false);
                    SSLServerSocket mutualServer = serve(asking, true)) {
                HostAndPort addr = HostAndPort.fromParts("127.0.0.1", server.getLocalPort());
                // addUntrustedCertificates fetches the server's certificate and trusts it; the
                // handshake's peer certificate must be the generated one.
                assertEquals(cert, handshake(new SSL().addUntrustedCertificates(addr).buildSSLFactory().getKey(), addr));

                // the certificates of both files are trusted, each server's in one handshake
                SSL fromFiles = new SSL();
                fromFiles.addUntrustedCertificatesFromFiles(Arrays.asList(new File(home, "self_signed_keystore"), other));
                assertEquals(cert, handshake(fromFiles.buildSSLFactory().getKey(), addr));
                HostAndPort otherAddr = HostAndPort.fromParts("127.0.0.1", otherServer.getLocalPort());
                X509Certificate otherCert = handshake(fromFiles.buildSSLFactory().getKey(), otherAddr);
                // other.jks was created by the first bootstrap, so its certificate's OU carries
                // that bootstrap's app id.
                assertTrue(otherCert.getSubjectX500Principal().getName().contains("OU=" + off.appId()));

                // a loaded keystore keeps its trust when certificates are added, and its key is offered to a server that asks
                otherKeys.addUntrustedCertificates(addr);
                // After adding, build() still holds the loaded key and also trusts the generated
                // certificate.
                assertEquals(cert, handshake(otherKeys.build().getSocketFactory(), addr));
                handshake(otherKeys.buildSSLFactory().getKey(), HostAndPort.fromParts("127.0.0.1", mutualServer.getLocalPort()));
                // Exactly one certificate, the other keystore's, was offered, although the server
                // named no issuers.
                assertEquals(Arrays.asList(otherCert), offered);
            }
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    /**
     * Backlog 5, bound to loopback only; the accept loop ends once try-with-resources closes the
     * socket, and each accepted socket is closed after its handshake.
     */
    private static SSLServerSocket serve(SSLContext context, boolean needClientAuth) throws IOException {
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(needClientAuth);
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

    private static X509Certificate handshake(SSLSocketFactory factory, HostAndPort addr) throws IOException {
        try (SSLSocket client = (SSLSocket) factory.createSocket(addr.getHost(), addr.getPort())) {
            client.startHandshake();
            // a server that refuses the client's certificate says so after the handshake
            client.getInputStream().read();
            // The first certificate in the peer chain is the server's own.
            return (X509Certificate) client.getSession().getPeerCertificates()[0];
        }
    }
}
