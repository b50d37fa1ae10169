/*
 * Stand-in for the legacy javax.security.cert certificate implementation that Android has and
 * JDK 17 no longer ships: javax.security.cert.X509Certificate.getInstance (behind
 * SSLSession.getPeerCertificateChain) loads this class by name from the boot class path, where
 * the Robolectric runs put it (-Xbootclasspath/a:target/boot). It wraps a java.security one.
 */
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

@SuppressWarnings("removal")
public class X509V1CertImpl extends javax.security.cert.X509Certificate {

    private final java.security.cert.X509Certificate certificate;

    public X509V1CertImpl(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    public X509V1CertImpl(InputStream in) throws CertificateException {
        try {
            certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return certificate.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    @Override
    public void verify(PublicKey key) throws CertificateException {
        verify(key, null);
    }

    /**
     * Every failure, including an unknown algorithm or provider, a wrong key or a bad signature,
     * comes out here as CertificateException carrying only the message. The
     * javax.security.cert.X509Certificate contract lets NoSuchAlgorithmException,
     * InvalidKeyException, NoSuchProviderException and SignatureException propagate as their own
     * types.
     */
    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        try {
            if (sigProvider == null) {
                certificate.verify(key);
            } else {
                certificate.verify(key, sigProvider);
            }
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return certificate.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            certificate.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new CertificateNotYetValidException(e.getMessage());
        }
    }

    @Override
    public int getVersion() {
        return certificate.getVersion() - 1;
    }

    @Override
    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return certificate.getIssuerX500Principal();
    }

    @Override
    public Principal getSubjectDN() {
        return certificate.getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    @Override
    public String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }
}
