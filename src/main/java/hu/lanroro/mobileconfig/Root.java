/*
 * Holds one "com.apple.security.root" payload. It decodes its PayloadContent bytes as an X.509
 * certificate and rejects any other payload type.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class Root extends Payload
{
    private X509Certificate certificate;
    
    public Root(NSDictionary nsDictionary) throws Exception
    {
        super(nsDictionary);

        if (!"com.apple.security.root".equals(type))
            throw new Exception("Invalid configuration, invalid type: " + type);
        
        NSData payloadContent = (NSData)nsDictionary.objectForKey("PayloadContent");
        // Without PayloadContent the certificate stays null. Bytes that are not a certificate make
        // the constructor throw.
        if (payloadContent != null)
            certificate = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(payloadContent.bytes()));
    }
    
    public X509Certificate getCertificate()
    {
        return certificate;
    }
}
