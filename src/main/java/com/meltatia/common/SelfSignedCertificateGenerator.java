/*
 * Generates a fresh RSA key pair on each call and wraps it, with a self-signed certificate valid
 * for one year, in an in-memory JKS keystore. The certificate's subject carries the application id
 * from the inherited bootstrap, and that id is also the key entry's alias. Signing and conversion
 * go through the BouncyCastle provider, looked up by name, so it must be registered with the JCA
 * before call() runs.
 */
package com.meltatia.common;

import com.meltatia.boot.AbstractBootstrapAware;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.time.DateUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SelfSignedCertificateGenerator extends AbstractBootstrapAware implements Callable<KeyStore> {
    /**
     * The no-argument constructor reads this value when it runs, so changing it later affects only
     * generators created afterwards.
     */
    public static String PASSWORD = "changeit";

    private final String password;

    public SelfSignedCertificateGenerator() {
        this(PASSWORD);
    }

    public SelfSignedCertificateGenerator(String password) {
        this.password = Objects.requireNonNull(password);
    }

    @Override
    public KeyStore call() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // Requesting a specific algorithm and provider throws if the SUN provider does not offer
        // SHA1PRNG.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        keyGen.initialize(2048, random);
        KeyPair pair = keyGen.generateKeyPair();

        String issuerString = "C=UA, O=meltatia, OU=dev";
        String subjectString = String.format("C=UA, O=public, OU=%s", bootstrap.appId());

        X500Name issuer = new X500Name(issuerString);
        // Every generated certificate has serial number 1.
        BigInteger serial = BigInteger.ONE;
        Date notBefore = new Date();
        Date notAfter = DateUtils.addYears(notBefore, 1);
        X500Name subject = new X500Name(subjectString);
        PublicKey publicKey = pair.getPublic();

        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, publicKey);

        String providerName = BouncyCastleProvider.PROVIDER_NAME;
        // The certificate is signed with the pair's own private key, which makes it self-signed
        // even though the issuer and subject names differ.
        X509CertificateHolder certHolder = certBuilder.build(new JcaContentSignerBuilder("SHA1WithRSA").setProvider(providerName).build(pair.getPrivate()));
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(providerName).getCertificate(certHolder);
        // Both checks throw if the new certificate is not currently valid or does not verify
        // against its own public key.
        cert.checkValidity(new Date());
        cert.verify(pair.getPublic());

        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        // Only the key entry is protected here; the keystore itself gets a password only when it
        // is stored.
        ks.setKeyEntry(bootstrap.appId(), pair.getPrivate(), password.toCharArray(), new X509Certificate[] { cert });

        return ks;
    }

}
