/*
 * Tests Configuration.parse on profiles built with dd-plist. Each is a top-level dictionary with
 * PayloadType, PayloadIdentifier and a PayloadContent array of payload dictionaries, serialized to
 * XML bytes. The tests check how the SCEP subject is assembled, which defaults fill unset keys,
 * and that an unknown type or bytes that are not a plist give null.
 */
package hu.lanroro.mobileconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ConfigurationTest {

    private static NSDictionary payload(String type, NSDictionary content) {
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("PayloadType", type);
        if (content != null) {
            dictionary.put("PayloadContent", content);
        }
        return dictionary;
    }

    private static NSArray attribute(String type, String value) {
        return new NSArray(new NSString(type), new NSString(value));
    }

    /**
     * payload with null content adds no PayloadContent, so the array put here is the only one.
     */
    private static Configuration parse(String type, NSDictionary... payloads) {
        NSDictionary configuration = payload(type, null);
        configuration.put("PayloadIdentifier", "profile.id");
        configuration.put("PayloadContent", new NSArray(payloads));
        return Configuration.parse(configuration.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void scepSubjectIsBuiltFromRdnArraysAndUnsetKeysKeepDefaults() {
        NSDictionary content = new NSDictionary();
        content.put("URL", "http://scep.example/pkiclient.exe");
        // Subject is an array of RDNs, each an array of [type, value] pairs. Pairs inside one RDN
        // are joined by "+" and RDNs by ",", giving "C=HU,O=X+CN=Y".
        content.put("Subject", new NSArray(new NSArray(attribute("C", "HU")),
                new NSArray(attribute("O", "X"), attribute("CN", "Y"))));
        Configuration configuration = parse("Configuration", payload("com.apple.security.scep", content));

        assertEquals("profile.id", configuration.getIdentifier());
        SCEP scep = configuration.getSCEPList().get(0);
        assertEquals("C=HU,O=X+CN=Y", scep.getSubject());
        assertEquals("http://scep.example/pkiclient.exe", scep.getURL());
        // With no Challenge, KeySize or KeyType keys, the defaults are an empty challenge, 1024
        // and "RSA", and no root certificates.
        assertEquals("", scep.getChallenge());
        assertEquals(1024, scep.getKeySize());
        assertEquals("RSA", scep.getKeyType());
        assertEquals(0, configuration.getRootList().size());
    }

    @Test
    public void unknownTypesAreRefused() {
        // An unknown payload type, a top-level type other than "Configuration", and non-plist
        // bytes each make parse return null.
        assertNull(parse("Configuration", payload("com.apple.wifi.managed", new NSDictionary())));
        assertNull(parse("Other", payload("com.apple.security.scep", new NSDictionary())));
        assertNull(Configuration.parse("not a plist".getBytes(StandardCharsets.UTF_8)));
    }
}
