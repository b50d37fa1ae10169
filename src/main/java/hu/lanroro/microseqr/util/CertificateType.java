/*
 * Sorts an X.509 certificate into signing, authentication, encryption or other by its key-usage
 * bits. The categories are tested in that fixed order, and the first one that matches is returned.
 * A certificate without a key-usage extension is always OTHER.
 */
package hu.lanroro.microseqr.util;

import java.security.cert.X509Certificate;

public enum CertificateType {
    SIGNING, AUTHENTICATION, ENCRYPTION, OTHER;

    public static CertificateType getCertificateType(X509Certificate cert)
    {
        // getKeyUsage gives null when the key-usage extension is absent; otherwise the indices
        // follow the list below.
        boolean [] keyUsage = cert.getKeyUsage();

        /*
          0 - digitalSignature
          1 - nonRepudiation - contentCommitment
          2 - keyEncipherment
          3 - dataEncipherment
          4 - keyAgreement
          5 - keyCertSign
          6 - cRLSign
          7 - encipherOnly
          8 - decipherOnly
        */


        if (keyUsage == null)
        {
            return OTHER;
        }
        else
        {
            boolean isSigningCertificate = false;

            // Signing needs digitalSignature or nonRepudiation, and the loop below then rejects
            // any bit from index 2 up. For example, bits 0 and 1 alone give SIGNING, but adding
            // keyEncipherment (2) clears it.
            if (keyUsage[0] || keyUsage[1])
            {
                isSigningCertificate = true;
            }

            for (int i = 2; i < keyUsage.length; i++)
            {
                if (keyUsage[i])
                {
                    isSigningCertificate = false;
                }
            }

            if (isSigningCertificate)
            {
                return SIGNING;
            }
            else
            {
                boolean isAuthentication = false;

                // Authentication needs digitalSignature and keyAgreement, without nonRepudiation
                // or dataEncipherment, and no bit from index 5 up. keyEncipherment is allowed, so
                // bits 0, 2 and 4 give AUTHENTICATION.
                if (keyUsage[0] && !keyUsage[1] && !keyUsage[3] && keyUsage[4])
                {
                    isAuthentication = true;
                }

                for (int i = 5; i < keyUsage.length; i++)
                {
                    if (keyUsage[i])
                    {
                        isAuthentication = false;
                    }
                }

                if (isAuthentication)
                {
                    return AUTHENTICATION;
                }
                else
                {
                    boolean isEncryption = false;

                    // Encryption needs keyEncipherment or dataEncipherment, neither signing bit,
                    // and no bit from index 4 up. Bits 2 and 3 alone give ENCRYPTION.
                    if (!keyUsage[0] && !keyUsage[1] && (keyUsage[2] || keyUsage[3]))
                    {
                        isEncryption = true;
                    }

                    for (int i = 4; i < keyUsage.length; i++)
                    {
                        if (keyUsage[i])
                        {
                            isEncryption = false;
                        }
                    }

                    if (isEncryption)
                    {
                        return ENCRYPTION;
                    }
                    else
                    {
                        return OTHER;
                    }
                }
            }
        }
    }
}
