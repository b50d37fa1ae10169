/*
 * Stand-in for org.jscep.x509.X509Util of an older jscep: no served jscep holds this class.
 * Only the member that the app calls is here.
 */
package org.jscep.x509;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.asn1.x500.X500Name;

public final class X509Util {

    private X509Util() {
    }

    /** The principal's DER encoding read back as an X500Name. */
    public static X500Name toX509Name(X500Principal principal) {
        return X500Name.getInstance(principal.getEncoded());
    }
}
