/*
 * Checks a certificate's revocation status against the CRLs named in its CRL Distribution Points
 * extension. verify gathers the URI entries with getCrlDistributionPoints and downloads each list
 * with downloadCRL. Each list must be issued and signed by the given issuer, and verify returns
 * false at the first list that revokes the certificate. Every other failure becomes a
 * CrlVerificationException, so callers see either a boolean or that exception.
 */
package hu.lanroro.microseqr.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.x509.extension.X509ExtensionUtil;

public class CrlVerifier {

	private static final String OID_CRL_DISTRIBUTION_POINT = "2.5.29.31";

	private static final Logger LOGGER = LoggerFactory.getLogger(CrlVerifier.class);

	/**
	 * Checked exception meaning the status could not be decided, as distinct from a revoked
	 * result.
	 */
	public static class CrlVerificationException extends Exception {

		private static final long serialVersionUID = 1L;

		public CrlVerificationException(final String detailMessage,
				final Throwable throwable) {
			super(detailMessage, throwable);
		}

		public CrlVerificationException(final String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * @return true if certificate CRL verification managed without errors and the certificate not revoked.
	 * false - certificate is revoked
	 * @throws CrlVerificationException
	 */
	public static boolean verify(X509Certificate issuer, X509Certificate cert)
			throws CrlVerificationException {

		try {
			// With no distribution points the list is empty, the loop is skipped, and the method
			// returns true.
			List<String> crlDistPoints = getCrlDistributionPoints(cert);

			for (String crlDP : crlDistPoints) {
				X509CRL crl = downloadCRL(crlDP);
				// Only a CRL that the certificate's issuer signed decides.
				if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
					throw new CrlVerificationException("CRL issuer mismatch: " + crlDP);
				}
				// Throws if the issuer's key does not verify the CRL signature; the catch below
				// wraps that exception.
				crl.verify(issuer.getPublicKey());

				// The first revoking CRL returns false, and any remaining distribution points are
				// not downloaded.
				if (crl.isRevoked(cert)) {
					LOGGER.info("The certificate is revoked by CRL: {}", crlDP);
					return false;
				}

				LOGGER.debug("Cert not found in revocation list: {}", crlDP);
			}

			return true;
		} catch (CrlVerificationException ex) {
			throw ex;

		} catch (Exception ex) {
			throw new CrlVerificationException(
					"Can not verify CRL for certificate: "
							+ cert.getSubjectX500Principal(), ex);
		}
	}

	private static X509CRL downloadCRL(String crlURL) throws IOException,
			CertificateException, CRLException, CrlVerificationException {

		if (!crlURL.startsWith("http://") && !crlURL.startsWith("https://")
				&& !crlURL.startsWith("ftp://")) {
			throw new CrlVerificationException("Unsupported protocol in CRL URL: " + crlURL);
		}

		URL url = new URL(crlURL);

		// The stream is opened before the try block, so the finally block only ever closes a
		// stream that exists.
		InputStream crlStream = url.openStream();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			X509CRL crl = (X509CRL) cf.generateCRL(crlStream);
			return crl;
		} finally {
			IOUtils.closeQuietly(crlStream);
		}
	}

	/**
	 * Only fullName distribution points contribute, and only their URI-tagged names; other entries
	 * are skipped. URLs keep the certificate's order.
	 */
	private static List<String> getCrlDistributionPoints(X509Certificate cert)
			throws CertificateParsingException, IOException {
		//Get the ASN.1 encoded bytes of the extension: CRLDistributionPoints (oid 2.5.29.31)
		byte[] crldpExt = cert.getExtensionValue(OID_CRL_DISTRIBUTION_POINT);

		if (crldpExt == null) {
			LOGGER.debug("No CRL distribution points");
			return new ArrayList<String>();
		}

		//Get the value octets as wrapped in an ASN.1 OCTET STRING.
		CRLDistPoint distPoint = CRLDistPoint.getInstance(X509ExtensionUtil
				.fromExtensionValue(crldpExt));

		// getExtensionValue returns the extension wrapped in an OCTET STRING; fromExtensionValue
		// above unwraps it before CRLDistPoint parses it.
		LOGGER.debug("CRL Distribution points: " + distPoint.getDistributionPoints().length);

		List<String> crlUrls = new ArrayList<String>();
		//Iterate through each distribution point
		for (DistributionPoint dp : distPoint.getDistributionPoints()) {
			DistributionPointName dpn = dp.getDistributionPoint();
			// Look for URIs in fullName
			if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
				GeneralName[] generalNames = GeneralNames.getInstance(
						dpn.getName()).getNames();

				for (GeneralName name : generalNames) {
					if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
						String url = DERIA5String.getInstance(name.getName())
								.getString();
						crlUrls.add(url);
						LOGGER.debug("CRL URL found: " + url);
					}
				}
			}
		}
		return crlUrls;
	}

}
