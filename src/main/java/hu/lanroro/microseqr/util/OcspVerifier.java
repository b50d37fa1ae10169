/*
 * Checks a certificate's revocation status over OCSP. The request names the certificate by its
 * issuer and serial number and carries a random nonce. It is posted over HTTP to the responder
 * address taken from the certificate's authority information access. verify drives the steps: it
 * fetches the reply through getOCSPResponse, rejects non-successful or empty replies, and checks
 * the signature in hasValidSignature. It then reads the status and time window of the entry whose
 * serial matches. Every failure along the way reaches the caller as OcspVerificationException, and
 * no state is shared besides the logger and the skew constant.
 */
package hu.lanroro.microseqr.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.operator.ContentVerifierProvider;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class OcspVerifier
{
    private static final Logger LOGGER = LoggerFactory
            .getLogger(OcspVerifier.class);

    /** How far the responder's clock may differ from the device's in the freshness check. */
    private static final long MAX_CLOCK_SKEW_MS = 900000L;

    // Generate request
    // ----------------
    public static OCSPReq generateOCSPRequest(X509CertificateHolder certHolder,
            BigInteger serialNumber) throws OCSPException,
            CertificateEncodingException, IOException, OperatorCreationException
    {
        // Generate the id for the certificate we are looking for
        OCSPReqBuilder requestBuilder = new OCSPReqBuilder();
        
        // certHolder is the issuer's certificate, since getOCSPResponse passes the issuer here.
        // The CertificateID hashes that issuer's name and key with SHA-1 and pairs them with the
        // serial number of the certificate being checked.
        DigestCalculatorProvider digestCalculatorProvider = new JcaDigestCalculatorProviderBuilder().build();
        CertificateID id = new CertificateID(digestCalculatorProvider.get(CertificateID.HASH_SHA1), certHolder, serialNumber);

        // Only one entry is added, so the responder is asked about a single certificate.
        requestBuilder.addRequest(id);

        // create details for nonce extension to prevent replay attacks.
        SecureRandom random = new SecureRandom();
        // nextLong gives 64 random bits, and toByteArray returns the minimal two's-complement
        // form, so the nonce is 1 to 8 bytes. For example, 5 becomes the single byte 0x05.
        BigInteger nonce = BigInteger.valueOf(random.nextLong());

        ExtensionsGenerator extensions = new ExtensionsGenerator();
        // The nonce is marked non-critical, so a responder that does not support it can still
        // answer. getOCSPResponse compares the echoed value against this one.
        extensions.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
                false, new DEROctetString(nonce.toByteArray()));

        requestBuilder.setRequestExtensions(extensions.generate());

        OCSPReq request = requestBuilder.build();

        return request;
    }

    /**
     * Returns null without any network call when the certificate has no OCSP address. It also
     * returns null when the address does not start with "http". verify turns either null into an
     * exception.
     */
    private static OCSPResp getOCSPResponse(X509Certificate issuerCert,
            X509Certificate cert) throws Exception
    {
        String serviceURL = CertificateUtil.extractStringFromAIA(cert, CertificateUtil.AIA_OIDS.OCSP_URI);

        if (serviceURL != null)
        {
            LOGGER.debug("OCSP service address: {}", serviceURL);

            X509CertificateHolder issuerCertHolder = new X509CertificateHolder(
                    issuerCert.getEncoded());
            OCSPReq request = generateOCSPRequest(issuerCertHolder,
                    cert.getSerialNumber());

            HttpURLConnection connection = null;
            OutputStream out = null;

            try
            {
                // The prefix test accepts both http and https addresses.
                if (serviceURL.startsWith("http"))
                {
                    URL url = new URL(serviceURL);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type",
                            "application/ocsp-request");
                    connection.setRequestProperty("Accept",
                            "application/ocsp-response");
                    // Enabling output makes HttpURLConnection send the body as a POST.
                    connection.setDoOutput(true);
                    out = connection.getOutputStream();
                    DataOutputStream dataOut = new DataOutputStream(out);

                    dataOut.write(request.getEncoded());
                    
                    dataOut.flush();
                    // Closing the data stream also closes the underlying stream. The finally block
                    // closes it again, quietly.
                    dataOut.close();

                    // A non-200 code is thrown here, then logged and rethrown by the catch block
                    // below.
                    if (HttpURLConnection.HTTP_OK != connection.getResponseCode())
                        throw new Exception("Http response code: " + connection.getResponseCode());
                    
                    // The whole reply body is read into memory before it is parsed.
                    OCSPResp resp = new OCSPResp(
                            IOUtils.toByteArray(connection.getInputStream()));

                    // The nonce is checked only on successful replies. Other statuses are returned
                    // unchanged, and verify rejects them.
                    if (resp.getStatus() == OCSPResp.SUCCESSFUL)
                    {
                        Extension requestNonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                        BasicOCSPResp basicResp = (BasicOCSPResp) resp.getResponseObject();
                        Extension responseNonce = basicResp == null ? null
                                : basicResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);

                        // A mismatch throws only when both the request and the response carry a
                        // nonce. A reply with no nonce passes this check. The comparison is on the
                        // encoded extension values.
                        if (requestNonce != null && responseNonce != null
                                && !requestNonce.getExtnValue().equals(responseNonce.getExtnValue()))
                            throw new Exception("OCSP response nonce mismatch");
                    }

                    LOGGER.debug("OCSP response readed.");
                    return resp;
                }
                else
                {
                    LOGGER.warn("Unsupported protocol for OCSP URL: {}",
                            serviceURL);
                }
            }
            catch (Exception e)
            {
                // The original exception is rethrown unchanged, and verify wraps it.
                LOGGER.error("Failed to get OCSP response");
                throw e;
            }
            finally
            {
                // IOUtils.close disconnects the HTTP connection. It does nothing when no
                // connection was opened, as on the unsupported-scheme path.
                IOUtils.close(connection);
                IOUtils.closeQuietly(out);
            }
        }

        return null;
    }

    /**
     * Returns true only when the matching entry reports good status, false for revoked or unknown,
     * and throws for every missing, unsigned, unmatched or out-of-date response.
     */
    public static boolean verify(X509Certificate issuer, X509Certificate cert)
            throws OcspVerificationException
    {
        BigInteger certSN = cert.getSerialNumber();
        LOGGER.debug("OCSP verification, issuer SN: {}  cert SN: {}", issuer.getSerialNumber()
                .toString(16), certSN.toString(16));

        OCSPResp ocspResponse;

        try
        {
            // Network, encoding and nonce errors from getOCSPResponse all arrive here, wrapped
            // with their cause.
            ocspResponse = getOCSPResponse(issuer, cert);
        }
        catch (Exception e)
        {
            throw new OcspVerificationException("Can not verify cert by OCSP", e);
        }

        // Null means no OCSP address or a non-HTTP address.
        if (ocspResponse == null)
            throw new OcspVerificationException("OCSP request error, no response");

        if (ocspResponse.getStatus() != OCSPResp.SUCCESSFUL)
            throw new OcspVerificationException("OCSP request error, status: " + ocspResponse.getStatus());

        BasicOCSPResp basicResponse;

        try
        {
            basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();
        }
        catch (OCSPException e)
        {
            throw new OcspVerificationException("Can not verify cert by OCSP", e);
        }

        if (basicResponse == null)
            throw new OcspVerificationException("OCSP request error, empty response");

        boolean signatureValid;

        try
        {
            // A signature check that throws is reported the same way as other failures. A plain
            // false result gets its own message below.
            signatureValid = hasValidSignature(basicResponse, issuer);
        }
        catch (Exception e)
        {
            throw new OcspVerificationException("Can not verify cert by OCSP", e);
        }

        if (!signatureValid)
            throw new OcspVerificationException("OCSP request error, invalid response signature");

        // The signature is confirmed before any entry is read, so statuses are only taken from a
        // signed reply.
        SingleResp[] responses = basicResponse.getResponses();

        for (SingleResp resp : responses)
        {
            BigInteger rcSN = resp.getCertID().getSerialNumber();
            CertificateStatus certStatus = resp.getCertStatus();

            LOGGER.debug("Cert ID: {}", rcSN.toString(16));
            LOGGER.debug("Status: {}", certStatus == null ? "-" : certStatus.getClass().getSimpleName());

            // Entries are matched by serial number alone. The first match decides the result.
            if (certSN.equals(rcSN))
            {
                // A response holds from thisUpdate to nextUpdate, or only around thisUpdate when it
                // names no nextUpdate.
                long now = System.currentTimeMillis();
                // Example with the 15-minute skew: thisUpdate 10:00 and no nextUpdate gives
                // validUntil 10:00, so the entry is accepted between 09:45 and 10:15. With
                // nextUpdate 12:00, it is accepted until 12:15.
                Date validUntil = resp.getNextUpdate() != null ? resp.getNextUpdate() : resp.getThisUpdate();
                if (resp.getThisUpdate().getTime() > now + MAX_CLOCK_SKEW_MS || validUntil.getTime() < now - MAX_CLOCK_SKEW_MS)
                    throw new OcspVerificationException("OCSP request error, response out of date");

                // The library represents good status as null, so revoked or unknown statuses give
                // false.
                boolean valid = certStatus == null;
                LOGGER.debug("Valid: {}", valid);
                return valid;
            }
        }

        // Reached when no entry matches, including when the reply holds no entries at all.
        throw new OcspVerificationException(
                "OCSP request error, no matching response");
    }

    /**
     * Accepts a reply signed directly with the issuer's key, or one signed by a delegated
     * responder certificate from the reply itself.
     */
    private static boolean hasValidSignature(BasicOCSPResp basicResponse,
            X509Certificate issuer) throws Exception
    {
        JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder();

        try
        {
            // Any exception on this direct path is only logged, and the delegated path is tried
            // next.
            if (basicResponse.isSignatureValid(verifierBuilder.build(issuer.getPublicKey())))
                return true;
        }
        catch (Exception e)
        {
            LOGGER.debug("OCSP response is not signed by the issuer key");
        }

        X509CertificateHolder issuerHolder = new X509CertificateHolder(issuer.getEncoded());
        // Used to confirm that a responder certificate was signed by the issuer.
        ContentVerifierProvider issuerVerifier = verifierBuilder.build(issuerHolder);
        X509CertificateHolder[] responderCerts = basicResponse.getCerts();

        // With no embedded certificates, only the direct issuer signature could have succeeded.
        if (responderCerts == null)
            return false;

        for (X509CertificateHolder responderCert : responderCerts)
        {
            Extensions responderExtensions = responderCert.getExtensions();
            ExtendedKeyUsage eku = responderExtensions == null ? null
                    : ExtendedKeyUsage.fromExtensions(responderExtensions);

            // A delegated responder must have the OCSP signing extended key usage and name the
            // issuer's subject as its issuer. It must also be valid now, carry the issuer's
            // signature, and have signed the reply. The first certificate that meets all of these
            // ends the search.
            if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                    && responderCert.getIssuer().equals(issuerHolder.getSubject())
                    && responderCert.isValidOn(new Date())
                    && responderCert.isSignatureValid(issuerVerifier)
                    && basicResponse.isSignatureValid(verifierBuilder.build(responderCert)))
                return true;
        }

        return false;
    }
    
    /**
     * Wraps every failure in verify, keeping the underlying cause where there is one.
     */
    public static final class OcspVerificationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public OcspVerificationException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        public OcspVerificationException(String detailMessage)
        {
            super(detailMessage);
        }
    }
}
