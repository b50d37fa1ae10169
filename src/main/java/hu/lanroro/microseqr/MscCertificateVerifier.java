/*
 * Decides whether a certificate chains to an accepted root, serving as a jSCEP
 * CertificateVerifier. verify uses the provider registered as BC to build a PKIX path from the
 * certificate through the supplied intermediates to one of the supplied roots, optionally at a
 * given validation date. It then also requires the root that ends the path to match a fixed set of
 * fingerprints. A path that can't be built, or a root outside that set, returns false instead of
 * throwing.
 */
package hu.lanroro.microseqr;

import hu.lanroro.microseqr.util.CertificateUtil;

import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jscep.client.verification.CertificateVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.util.encoders.Hex;

public class MscCertificateVerifier implements CertificateVerifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(MscCertificateVerifier.class);

    /**
     * Both lists are read on each verify call: the roots become trust anchors and the
     * intermediates become candidate path members.
     */
    private List<X509Certificate> rootList;
    private List<X509Certificate> intermediateList;

    public MscCertificateVerifier(List<X509Certificate> rootList, List<X509Certificate> intermediateList) {
        this.rootList = rootList;
        this.intermediateList = intermediateList;
    }

    @Override
    public boolean verify(X509Certificate cert) {
        // A null date leaves the validation date unset, so PKIX checks validity at the current
        // time.
        return this.verify(cert, null);
    }

    public boolean verify(X509Certificate cert, Date date) {
        if (date != null) {
            LOGGER.debug("verify cert: DATE: {}", date);
        }

        LOGGER.debug("verify cert: {}", cert.getSubjectDN());

        try {
            Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();

            for (X509Certificate trustedCert : rootList) {
                trustAnchors.add(new TrustAnchor(trustedCert, null));
            }

            // The selector pins the end of the path to exactly this certificate, so the builder
            // can't end on an intermediate instead.
            X509CertSelector targetConstraints = new X509CertSelector();
            targetConstraints.setCertificate(cert);

            List<X509Certificate> otherList = new ArrayList<X509Certificate>();
            // The target goes into the store as well, because the builder finds the end
            // certificate through the store.
            otherList.add(cert);
            otherList.addAll(intermediateList);

            CertStore certStore = CertStore.getInstance(
                    "Collection", new CollectionCertStoreParameters(otherList), "BC");

            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, targetConstraints);
            params.addCertStore(certStore);
            // Revocation is not checked; the path is built from the given stores alone.
            params.setRevocationEnabled(false);
            if (date != null) {
                params.setDate(date);
            }

            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", "BC");
            // build throws when no path reaches a trust anchor, which lands in the catch and
            // returns false.
            PKIXCertPathBuilderResult certPathBuilderResult = (PKIXCertPathBuilderResult) certPathBuilder.build(params);
            CertPath certPath = certPathBuilderResult.getCertPath();

            for (Certificate c : certPath.getCertificates()) {
                LOGGER.debug("cert path: {}", ((X509Certificate) c).getSubjectDN());
            }

            X509Certificate trustedCert = certPathBuilderResult.getTrustAnchor().getTrustedCert();
            LOGGER.debug("cert path: {}", trustedCert.getSubjectDN());

            // Building the path is not enough: the anchor must also be one of the fixed roots
            // below, and the third is accepted only when MainApplication.TEST is set. A root in
            // rootList that matches none of them is rejected.
            byte[] rootCAFingerprint = CertificateUtil.getFingerprint(trustedCert);

            if (Arrays.equals(rootCAFingerprint,
                    Hex.decode("89df74fe5cf40f4a80f9e3377d54da91e101318e"))) {
                return true;
            } else if (Arrays.equals(rootCAFingerprint,
                    Hex.decode("2388c9d371cc9e963dff7d3ca7cefcd625ec190d"))) {
                return true;
            } else if (MainApplication.TEST && Arrays.equals(rootCAFingerprint,
                    Hex.decode("f3a3782b51425a8559f2c8dfac67528a12bf6c06"))) {
                return true;
            } else {
                LOGGER.error("Non-Examplecorp root CA not allowed");
            }
        } catch (Exception e) {
            LOGGER.error("Error during certificate verification", e);
        }

        return false;
    }
}
