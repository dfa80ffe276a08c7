/*
 * Accumulates X.509 certificates into one trust set and turns it, with optional client keys, into
 * TLS contexts or socket factories. Certificates come from a keystore file (loadKeyStore), from
 * live handshakes with remote hosts (collectChain via addUntrustedCertificates), or from
 * certificate keystore files. Every non-empty addition goes through
 * addUntrustedCertificatesFromChain, which rebuilds the trust set from all certificates gathered
 * so far. The resulting contexts trust only those certificates, not the JVM's default CAs.
 * Certificates should be added before build or buildSSLFactory, and buildSSLFactory needs at least
 * one non-empty addition first.
 */
package com.meltatia.common;

import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;
import com.meltatia.ups.PlainServiceInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class SSL {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSL.class);

    /**
     * Insertion-ordered set that is cleared and refilled by each non-empty
     * addUntrustedCertificatesFromChain call, so it holds the managers of the latest
     * TrustManagerFactory, normally a single X509TrustManager.
     */
    protected final Set<TrustManager> trustManagers = new LinkedHashSet<>();
    /**
     * Stays null until loadKeyStore runs; SSLContext.init treats null as the provider's default
     * key managers.
     */
    protected KeyManager[] keyManagers;

    /**
     * Uses the keystore twice: its trusted entries are merged into the trust set, and its key
     * entries, unlocked with the same password, replace keyManagers.
     */
    public void loadKeyStore(File file, String password) throws Exception {
        Assert.isTrue(file.exists(), "keystore does not exist");

        try (FileInputStream is = new FileInputStream(file)) {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, password.toCharArray());

            // Trust anchors are built here only so they can be logged at trace level.
            if (LOGGER.isTraceEnabled()) {
                PKIXParameters params = new PKIXParameters(keystore);
                Iterator<TrustAnchor> it = params.getTrustAnchors().iterator();
                while (it.hasNext()) {
                    TrustAnchor ta = it.next();
                    X509Certificate cert = ta.getTrustedCert();
                    LOGGER.trace(cert.toString());
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keystore);
            // The default algorithm's factory yields one X509TrustManager; its accepted issuers
            // are the keystore's trusted certificates.
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            addUntrustedCertificatesFromChain(Arrays.asList(trustManager.getAcceptedIssuers()));

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keystore, password.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }
    }

    public SSL addUntrustedCertificates(PlainServiceInfo... infos) {
        return addUntrustedCertificates(Arrays.asList(infos).stream().map(new Function<PlainServiceInfo, HostAndPort>() {
            @Override
            public HostAndPort apply(PlainServiceInfo info) {
                // A non-positive port falls back to 443, e.g. port 0 for host h becomes h:443.
                if (info.getPort() > 0)
                    return HostAndPort.fromParts(info.getHost(), info.getPort());
                else
                    return HostAndPort.fromParts(info.getHost(), 443);
            }
        }).collect(Collectors.toList()));
    }

    public SSL addUntrustedCertificates(HostAndPort... hostAndPorts) {
        return addUntrustedCertificates(ImmutableList.copyOf(hostAndPorts));
    }

    /**
     * Connects to each host in turn, deduplicates the collected certificates in a HashSet, and
     * merges them in one rebuild; checked exceptions are rethrown unchecked by wrapAndThrow, while
     * runtime exceptions pass as they are.
     */
    public SSL addUntrustedCertificates(Collection<HostAndPort> hostAndPorts) {
        try {
            Set<X509Certificate> untrustedCertificates = new HashSet<>();
            for (HostAndPort hap : hostAndPorts) {
                untrustedCertificates.addAll(Arrays.asList(collectChain(hap)));
            }
            addUntrustedCertificatesFromChain(untrustedCertificates);
        } catch (Exception err) {
            ExceptionUtils.wrapAndThrow(err);
        }

        return this;
    }

    public SSLContext build() {
        return build("TLS");
    }

    public SSLContext build(String protocol) {
        // The loop never repeats: wrapAndThrow always throws, and the loop only lets the method
        // compile without a return after the catch.
        while (true) {
            try {
                SSLContext sslcontext = SSLContext.getInstance(protocol);
                // With no certificates added yet, the trust manager array is empty rather than
                // null.
                sslcontext.init(keyManagers, trustManagers.toArray(new TrustManager[trustManagers.size()]), null);
                return sslcontext;
            } catch (Exception err) {
                ExceptionUtils.wrapAndThrow(err);
            }
        }
    }

    public Map.Entry<SSLSocketFactory, X509TrustManager> buildSSLFactory() {
        while (true) {
            try {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                TrustManager[] tmanagers = trustManagers.toArray(new TrustManager[trustManagers.size()]);
                sslcontext.init(keyManagers, tmanagers, null);
                Iterator<TrustManager> it = trustManagers.iterator();
                // Requires exactly one trust manager: an empty set makes next() throw
                // NoSuchElementException, and a second manager raises IllegalStateException.
                X509TrustManager trustManager = (X509TrustManager) it.next();
                if (it.hasNext())
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(tmanagers));
                return new AbstractMap.SimpleEntry<SSLSocketFactory, X509TrustManager>(sslcontext.getSocketFactory(), trustManager);
            } catch (Exception err) {
                ExceptionUtils.wrapAndThrow(err);
            }
        }
    }

    /**
     * Rebuilds the trust set as the union of the certificates already trusted and the given ones,
     * so repeated calls accumulate rather than replace.
     */
    public void addUntrustedCertificatesFromChain(Collection<X509Certificate> chain) throws Exception {
        TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // An empty collection leaves the current trust managers untouched.
        if (chain.isEmpty() == false) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty in-memory keystore.
            ks.load(null, null);

            int count = 0;
            // The JDK takes only the first trust manager, so the ones added before go into this one.
            for (TrustManager tm : trustManagers)
                for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers())
                    ks.setCertificateEntry(String.valueOf(count++), cert);
            // Cleared only after the old issuers have been copied, since the loop above reads them
            // from these managers.
            trustManagers.clear();
            for (X509Certificate cert : chain) {
                LOGGER.trace("adding trusted material {}", cert);
                // The counter continues from the copied entries so aliases never collide: two
                // existing certificates take "0" and "1", and a two-certificate chain then takes
                // "2" and "3".
                String alias = String.valueOf(count++);
                ks.setCertificateEntry(alias, cert);
            }
            // The new factory trusts exactly the keystore's entries, so the JVM default CAs are
            // not included.
            tmfactory.init(ks);
            for (TrustManager tm : tmfactory.getTrustManagers())
                trustManagers.add(tm);
        }
    }

    public void addUntrustedCertificatesFromFiles(Collection<File> files) throws Exception {
        // The certificates of all files go into one trust manager.
        Set<X509Certificate> certificates = new LinkedHashSet<>();
        for (File f : files) {
            LOGGER.trace("adding trusted material from {}", f);
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // A keystore is binary: its bytes are loaded as they are, not through a text round trip.
            ks.load(new ByteArrayInputStream(Files.readAllBytes(f.toPath())), null);
            // For a key entry getCertificate returns the first certificate of its chain, so those
            // certificates are collected as well.
            for (String alias : Collections.list(ks.aliases())) {
                Certificate cert = ks.getCertificate(alias);
                if (cert instanceof X509Certificate)
                    certificates.add((X509Certificate) cert);
            }
        }
        // If no file contributed a certificate, the set is empty and the trust set is left
        // unchanged.
        addUntrustedCertificatesFromChain(certificates);
    }

    /**
     * Writes the keystore to a temp file that is deleted when the JVM exits, protected with the
     * given password.
     */
    public static File dumpTrustStore(KeyStore keyStore, String password) throws Exception {
        File f = File.createTempFile("truststore", null);
        try (FileOutputStream out = new FileOutputStream(f)) {
            f.deleteOnExit();
            keyStore.store(out, password.toCharArray());
        }
        return f;
    }

    public static void addCertificates(KeyStore trustStore, Collection<Certificate> chain) throws Exception {
        // A null or empty chain leaves the trust store untouched, not even loaded.
        if (Objects.nonNull(chain) && BooleanUtils.isFalse(chain.isEmpty())) {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null keystore makes the factory use the JVM's default trust
            // store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            X509Certificate[] cacerts = defaultTrustManager.getAcceptedIssuers();

            // Loading with null reinitialises the store empty, discarding any entries it held
            // before.
            trustStore.load(null);
            int counter = 0;
            for (X509Certificate cert : cacerts)
                trustStore.setCertificateEntry(String.valueOf(counter++), cert);

            // The chain uses an "alias-" prefix, so its aliases never collide with the numeric
            // ones of the default CAs.
            counter = 0;
            for (Certificate cert : chain) {
                String alias = "alias-" + counter++;
                LOGGER.debug("adding additional cert={} alias = {}", cert, alias);
                trustStore.setCertificateEntry(alias, cert);
            }
        }
    }

    // records the peer's certificate chain during the handshake, even if the default trust manager rejects it
    public static X509Certificate[] collectChain(HostAndPort hostAndPort) throws Exception {
        // Uses a throwaway context whose only trust manager records every certificate the peer
        // presents.
        LOGGER.debug("collecting certificate chain to {}", hostAndPort);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        SSLContext context = SSLContext.getInstance("TLS");
        // Filled during the handshake in the order the peer sends the certificates; access is
        // guarded by the collector's synchronized methods.
        final List<X509Certificate> chain = new LinkedList<>();
        X509TrustManager collector = new X509TrustManager() {

            @Override
            public synchronized X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }

            @Override
            public synchronized void checkClientTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
                try {
                    for (X509Certificate cert : certChain)
                        chain.add(cert);
                    defaultTrustManager.checkClientTrusted(certChain, authType);
                } catch (CertificateException err) {
                    LOGGER.trace(err.getMessage(), err);
                }
            }

            @Override
            public synchronized void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
                // The CertificateException is only logged, so the handshake completes even when
                // the default trust manager rejects the server.
                try {
                    for (X509Certificate cert : certChain)
                        chain.add(cert);
                    defaultTrustManager.checkServerTrusted(certChain, authType);
                } catch (CertificateException err) {
                    LOGGER.trace(err.getMessage(), err);
                }
            }

        };

        context.init(null, new TrustManager[] { collector }, null);
        SSLSocketFactory factory = context.getSocketFactory();
        // Port defaults to 443 when absent; the socket is closed right after the handshake, and
        // any connection or handshake failure surfaces as a RuntimeException.
        try (SSLSocket socket = (SSLSocket) factory.createSocket(hostAndPort.getHost(), hostAndPort.getPortOrDefault(443))) {
            socket.startHandshake();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Certificates are returned in the order they were presented.
        return chain.toArray(new X509Certificate[chain.size()]);
    }
}
