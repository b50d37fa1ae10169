/*
 * Static helpers for X.509 certificates: SHA-1 fingerprints, localized type names, PEM and
 * legacy-type conversion, chain building, chain validation and revocation checks. validateCertPath
 * calls loadCertificateChain, which repeatedly reads the issuer-certificate URI from the AIA
 * extension through extractStringFromAIA and downloads it through getCertificate, until it reaches
 * a self-signed certificate. The fetched chain is then split into roots and intermediates for
 * MscCertificateVerifier. verify tries OCSP first and falls back to CRL, returning null when
 * neither can decide. Downloaded certificates pass through a temporary file in
 * MainApplication.APP_EXT_DIR.
 */
package hu.lanroro.microseqr.util;

import android.content.Context;

import hu.lanroro.microseqr.MainApplication;
import hu.lanroro.microseqr.MscCertificateVerifier;
import hu.lanroro.microseqr.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.GeneralName;

public class CertificateUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtil.class);

    /**
     * OID of the Authority Information Access extension, whose value extractStringFromAIA parses.
     */
    private static final String OID_AIA = "1.3.6.1.5.5.7.1.1";
    /**
     * Upper bound on how many certificates loadCertificateChain fetches above the leaf, so a chain
     * that never reaches a self-signed certificate still ends.
     */
    private static final int CERT_PATH_MAX_LENGHT = 4;
    
    /**
     * Pairs each AIA access-method OID with the GeneralName tag its location must carry for
     * extractStringFromAIA to accept it.
     */
    public enum AIA_OIDS {
    	// access methods of the Authority Information Access extension
    	OCSP_URI("1.3.6.1.5.5.7.48.1", GeneralName.uniformResourceIdentifier), 
    	ISSUER_CERT_URI("1.3.6.1.5.5.7.48.2", GeneralName.uniformResourceIdentifier);

    	public final String oid;
    	public final int type;

    	private AIA_OIDS(String oid, int type)
    	{
    		this.oid = oid;
    		this.type = type;
    	}
    }

    /**
     * Hashes the complete DER encoding, so the 20-byte result identifies the exact certificate
     * bytes.
     */
    public static byte[] getFingerprint(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException
    {
    	MessageDigest md = MessageDigest.getInstance("SHA-1");
    	byte[] fingerprint = md.digest(cert.getEncoded());
        return fingerprint;
    }

	/**
	 * Returns null for a null type; each enum constant maps to its own string resource.
	 */
	public static final String getCertificateTypeName(Context context, CertificateType type) {
		String typeName = null;
		if (type != null) {
			switch (type) {
			case AUTHENTICATION:
				typeName = context.getString(R.string.cert_type_auth);
				break;
			case ENCRYPTION:
				typeName = context.getString(R.string.cert_type_encryption);
				break;
			case OTHER:
				typeName = context.getString(R.string.cert_type_other);
				break;
			case SIGNING:
				typeName = context.getString(R.string.cert_type_signing);
				break;
			default:
				typeName = null;
				break;
			}
		}

		return typeName;
	}

    /**
     * Returns false instead of throwing on any failure, including download or parse errors while
     * building the chain. The leaf is logged as #0, and fetched certificates are numbered from #1.
     */
    public static final boolean validateCertPath(X509Certificate cert, Date date)
    {
        LOGGER.debug("CHAIN #0 sdn: " + cert.getSubjectDN().toString()); //$NON-NLS-1$
        LOGGER.debug("CHAIN #0 idn: " + cert.getIssuerDN().toString()); //$NON-NLS-1$

        
        boolean valid = false;

        int i = 1;
        List<X509Certificate> intermadiates = new ArrayList<X509Certificate>();
        List<X509Certificate> roots = new ArrayList<X509Certificate>();
        try
        {
            List<X509Certificate> certs = loadCertificateChain(cert);
            for (X509Certificate c : certs)
            {
               	// Each fetched certificate is classed by whether its own key verifies its
               	// signature. The leaf goes into neither list; it is only passed to verify.
               	if (isSelfSigned(c))
            	{
               		LOGGER.debug("CHAIN #"+i+" root"); //$NON-NLS-1$
                    roots.add(c);
               	}
               	else
               	{
               		LOGGER.debug("CHAIN #"+i+" intermediate"); //$NON-NLS-1$
               		intermadiates.add(c);
               	}

               	LOGGER.debug("CHAIN #"+i+" sdn: " + c.getSubjectDN().toString());
               	LOGGER.debug("CHAIN #"+i+" idn: " + c.getIssuerDN().toString());

               	i++;
            }

    		MscCertificateVerifier verifier = new MscCertificateVerifier(roots, intermadiates);
    		valid = verifier.verify(cert, date);
            LOGGER.info("CERT valid: " + valid); //$NON-NLS-1$
        }
        catch (Exception e)
        {
        	LOGGER.warn("Validation failed", e);

        	valid = false;
        }

        return valid;
    }

    /**
     * Follows the issuer certificate URIs of the AIA extension until a self-signed certificate is reached.
     */
    public static final List<X509Certificate> loadCertificateChain(X509Certificate leaf) throws Exception
    {
        // The returned list excludes the leaf and is empty when the leaf is self-signed. Otherwise
        // its last entry is the self-signed certificate that ended the loop.
        try
        {
            X509Certificate cert = leaf;
            List<X509Certificate> certs = new ArrayList<X509Certificate>();

        	while (!isSelfSigned(cert))
        	{
        		// The check runs before each download, so at most four certificates are fetched.
        		// For leaf→A→B→C→D with D not self-signed, the size reaches 4 after D and the next
        		// pass throws.
        		if (certs.size() >= CERT_PATH_MAX_LENGHT)
        		{
	                throw new CertificateException("Certificate chain length exceeds limit " + CERT_PATH_MAX_LENGHT);

        		}

                // When the certificate has no issuer-certificate URI, extractStringFromAIA returns
                // null and getCertificate fails, so the walk ends with an exception.
                cert = getCertificate(extractStringFromAIA(cert, CertificateUtil.AIA_OIDS.ISSUER_CERT_URI));
                certs.add(cert);
        	}

        	return certs;
        }
        catch (Exception e)
        {
        	LOGGER.error("Failed to load certificate chain");

        	throw e;
        }
    }

    public static final X509Certificate getCertificate(String url) throws Exception
    {
    	FileInputStream fis = null;

    	try {
    		// The file name is the current millisecond count; the loop reads the clock again until
    		// an unused name turns up.
    		File file = new File(MainApplication.APP_EXT_DIR, System.currentTimeMillis()+".cert"); //$NON-NLS-1$
    		while(file.exists())
    		{
    			file = new File(MainApplication.APP_EXT_DIR, System.currentTimeMillis()+".cert"); //$NON-NLS-1$
    		}

    		LOGGER.debug("Cert file to save: {}", file.getAbsolutePath());


    		// Downloads the whole resource into the file before parsing, using whatever protocols
    		// java.net.URL supports.
    		FileUtils.copyURLToFile(new URL(url), file);

    		fis  = new FileInputStream(file);

    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		// generateCertificate reads one certificate, DER or PEM-encoded, from the start of the
    		// file.
    		X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);

    		boolean deleted = file.delete();
    		LOGGER.debug("Cert file {} deleted: {} ", file.getAbsolutePath(), deleted);

    		return cert;
    	}
    	catch (Exception e)
    	{
    		// Logs the URL and rethrows unchanged; the finally block still closes the stream.
    		LOGGER.error("Failed to load certificate from {}", url);

    		throw e;
    	}
    	finally
    	{
    		//Close input stream
    		IOUtils.closeQuietly(fis);
    	}
    }

    /**
     * Self-signed here means the signature verifies with the certificate's own public key; subject
     * and issuer names are not compared. Only SignatureException and InvalidKeyException map to
     * false, and other exceptions propagate.
     */
    public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException
    {
    	boolean isSelfSigned = false;
    	try
    	{
	    	PublicKey key = cert.getPublicKey();
	    	cert.verify(key);

	    	isSelfSigned = true;
    	}
    	catch (SignatureException e)
    	{
    		//not self-signed
		}
	    catch (InvalidKeyException e)
	    {
	        //key does not match
	    }
	    return isSelfSigned;
    }

    /**
     * Chunked Base64 from commons-codec breaks lines at 76 characters with CRLF and ends with
     * CRLF. That puts the END marker on its own line.
     */
    public static String convertToPem(X509Certificate delegate)
        throws CertificateEncodingException, IOException
    {
        final String LINE_SEPARATOR = "\r\n";

        String certEncoded = new String(
            Base64.encodeBase64(delegate.getEncoded(), true ));

        StringBuilder sb = new StringBuilder();
        sb.append( "-----BEGIN CERTIFICATE-----" );
        sb.append( LINE_SEPARATOR );
        sb.append( certEncoded );
        sb.append( "-----END CERTIFICATE-----" );
        sb.append( LINE_SEPARATOR );
        return sb.toString();
    }

    /**
     * Re-parses the encoding of the javax.security.cert type into a java.security.cert
     * certificate; a null input gives null.
     */
    public static final X509Certificate convertX509Cert(javax.security.cert.X509Certificate cert) throws javax.security.cert.CertificateEncodingException, CertificateException
    {
		if (cert == null)
		{
			return null;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(cert.getEncoded());
		X509Certificate certificate = (X509Certificate) CertificateFactory
				.getInstance("X.509").generateCertificate(bais);

		return certificate;
    }

    public static final String extractStringFromAIA(X509Certificate cert, AIA_OIDS aaOid) throws Exception {
    	ByteArrayInputStream bais_aia = null;
    	ASN1InputStream asn1is_aia = null;

		try {

            LOGGER.debug("CERT SN= " + cert.getSerialNumber().toString(16));
            // The value comes as a DER OCTET STRING wrapping the extension. It is read once to
            // unwrap it, and its octets are then parsed as AuthorityInformationAccess. An absent
            // extension gives null here, which fails at the stream constructor and is rethrown.
            byte[] value = cert.getExtensionValue(OID_AIA);

            bais_aia = new ByteArrayInputStream(value);
            asn1is_aia = new ASN1InputStream(bais_aia);
            ASN1Primitive do_aia = asn1is_aia.readObject();
            ASN1OctetString asn1os_aia = ASN1OctetString.getInstance(do_aia);

            AuthorityInformationAccess access = AuthorityInformationAccess.getInstance(asn1os_aia.getOctets());

            AccessDescription[] descs = access.getAccessDescriptions();
            for (AccessDescription desc : descs)
            {
            	GeneralName name = desc.getAccessLocation();

            	if (name != null)
            	{
            		// An entry must match both the access-method OID and the expected GeneralName
            		// tag. The first such entry's URI is returned, and null is returned if none
            		// match.
            		if (aaOid.oid.equals(desc.getAccessMethod().getId())) {
					if (aaOid.type == name.getTagNo())
					{
                            		DERIA5String uri = (DERIA5String) name.getName();
                            		LOGGER.debug("URI for " + aaOid.oid + " : " + uri.getString());

					return uri.getString();
					}
            		}

            	}
            }
            // no matching access description in AIA
            	return null;

		} catch (Exception e) {
        	LOGGER.error("Failed to get URI for " + aaOid.name(), e);

        	throw e;
		}finally {
        IOUtils.closeQuietly(bais_aia);
        IOUtils.closeQuietly(asn1is_aia);
		}
	}

    /**
     * Returns true when the certificate is not revoked, false when it is revoked, and null when
     * both checks threw. Only an OcspVerificationException leads to the CRL check; any completed
     * OCSP result is returned as is.
     */
    public static Boolean verify(X509Certificate issuer, X509Certificate cert)
    {
	LOGGER.info("OCSP verification...");
	Boolean verified = false;
	try {
	    verified = OcspVerifier.verify(issuer, cert);
	}

	catch (OcspVerifier.OcspVerificationException e) {
		LOGGER.error("OCSP verification failed", e);

	    LOGGER.info("CRL verification...");
	    try {
		verified = CrlVerifier.verify(issuer, cert);
	    }

		catch (CrlVerifier.CrlVerificationException e1) {
		    LOGGER.error("CRL verification failed", e1);

	    verified = null;
		}
	}

	return verified;
    }
}
