/*
 * Reads the settings of one "com.apple.security.scep" payload from its nested PayloadContent
 * dictionary. Missing keys keep the field defaults: empty challenge, key size 1024, key type
 * "RSA", 0 for the numbers, and null elsewhere. The Subject array is flattened into a single
 * comma-separated name string.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

public class SCEP extends Payload
{
    private byte[] caFingerprint;
    /**
     * Starts empty rather than null, so callers get a string even when no Challenge key is
     * present.
     */
    private String challenge = "";
    private int keySize = 1024;
    private String keyType = "RSA";
    private int keyUsage;
    private String name;
    private int retries;
    private int retryDelay;
    private String subject;
    private String url;
    
    public SCEP(NSDictionary nsDictionary) throws Exception
    {
        super(nsDictionary);

        if (!"com.apple.security.scep".equals(type))
            throw new Exception("Invalid configuration, invalid type: " + type);
        
        // PayloadContent is required here as a dictionary, since every following lookup reads from
        // it.
        NSDictionary content = (NSDictionary)nsDictionary.objectForKey("PayloadContent");
        
        NSData nsData = (NSData)content.objectForKey("CAFingerprint");
        if (nsData != null)
            caFingerprint = nsData.bytes();
        
        NSString nsString = (NSString)content.objectForKey("Challenge");
        if (nsString != null)
            challenge = nsString.getContent();
        
        NSNumber nsNumber = (NSNumber)content.objectForKey("Keysize");
        if (nsNumber != null)
            keySize = nsNumber.intValue();
        
        nsString = (NSString)content.objectForKey("Key Type");
        if (nsString != null)
            keyType = nsString.getContent();
        
        nsNumber = (NSNumber)content.objectForKey("Key Usage");
        if (nsNumber != null)
            keyUsage = nsNumber.intValue();
        
        nsString = (NSString)content.objectForKey("Name");
        if (nsString != null)
            name = nsString.getContent();
        
        nsNumber = (NSNumber)content.objectForKey("Retries");
        if (nsNumber != null)
            retries = nsNumber.intValue();
        
        nsNumber = (NSNumber)content.objectForKey("RetryDelay");
        if (nsNumber != null)
            retryDelay = nsNumber.intValue();
        
        // Subject is an array of name parts. Each part is an array of attributes, and each
        // attribute is a [type, value] pair. Example: [[["C","HU"]],[["O","A"],["OU","B"]]]
        // becomes "C=HU,O=A+OU=B".
        NSArray array = (NSArray)content.objectForKey("Subject");
        if (array != null)
        {
            StringBuilder sb = new StringBuilder();
            
            for (NSObject object : array.getArray())
            {
                // Commas separate the parts, so none is written before the first.
                if (sb.length() > 0)
                    sb.append(',');
                
                NSArray rdSequence = (NSArray)object;
                if (rdSequence != null)
                {
                    boolean firstPart = true;
                    for (NSObject object2 : rdSequence.getArray())
                    {
                        // Plus signs join attributes within one part, never before its first
                        // attribute.
                        if (firstPart)
                            firstPart = false;
                        else
                            sb.append('+');
                        
                        NSArray attribute = (NSArray)object2;
                        if (attribute != null)
                        {
                            // Only the first two elements are read. A shorter array throws
                            // ArrayIndexOutOfBoundsException, and either element failing the
                            // string cast throws too.
                            NSObject[] ao = attribute.getArray();
                            
                            String attributeType = ((NSString)ao[0]).getContent();
                            String attributeValue = ((NSString)ao[1]).getContent();
                            
                            // Type and value are appended as they stand, without any escaping.
                            sb.append(attributeType).append('=').append(attributeValue);
                        }
                    }
                }
            }
            
            // An empty Subject array gives an empty string. When the key is absent, subject stays
            // null.
            subject = sb.toString();
        }

        nsString = (NSString)content.objectForKey("URL");
        if (nsString != null)
            url = nsString.getContent();
    }

    /**
     * Returns the stored array itself, or null when no CAFingerprint was given.
     */
    public byte[] getCAFingerprint()
    {
        return caFingerprint;
    }
    
    public String getChallenge()
    {
        return challenge;
    }
    
    public int getKeySize()
    {
        return keySize;
    }

    public String getKeyType()
    {
        return keyType;
    }
    
    public int getKeyUsage()
    {
        return keyUsage;
    }
    
    public String getName()
    {
        return name;
    }
    
    public int getRetries()
    {
        return retries;
    }
    
    public int getRetryDelay()
    {
        return retryDelay;
    }
    
    public String getSubject()
    {
        return subject;
    }
    
    public String getURL()
    {
        return url;
    }
}
