/*
 * Base for profile payloads. It reads the common Payload* keys from a plist dictionary into
 * protected fields. A missing key leaves its field at the Java default: null for strings, false
 * for removalDisallowed, 0 for version. Subclasses call this constructor first, then compare type
 * against their own payload type before reading PayloadContent.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

abstract class Payload
{
    protected String certificateFileName;
    protected String description;
    protected String displayName;
    protected String identifier;
    protected String organization;
    protected boolean removalDisallowed;
    /**
     * Subclasses and Configuration compare this against the type they expect. It stays null when
     * PayloadType is absent, so those checks then fail.
     */
    protected String type;
    protected String uuid;
    protected int version;
    
    /**
     * A key holding the wrong plist type throws ClassCastException, which ends construction of the
     * subclass too.
     */
    public Payload(NSDictionary nsDictionary)
    {
        NSString string = (NSString)nsDictionary.objectForKey("PayloadCertificateFileName");
        if (string != null)
            certificateFileName = string.getContent();
        
        string = (NSString)nsDictionary.objectForKey("PayloadDescription");
        if (string != null)
            description = string.getContent();
        
        string = (NSString)nsDictionary.objectForKey("PayloadDisplayName");
        if (string != null)
            displayName = string.getContent();
        
        string = (NSString)nsDictionary.objectForKey("PayloadIdentifier");
        if (string != null)
            identifier = string.getContent();
        
        string = (NSString)nsDictionary.objectForKey("PayloadOrganization");
        if (string != null)
            organization = string.getContent();
        
        // boolValue converts the stored plist number or boolean to a Java boolean.
        NSNumber nsNumber = (NSNumber)nsDictionary.objectForKey("PayloadRemovalDisallowed");
        if (nsNumber != null)
            removalDisallowed = nsNumber.boolValue();
        
        string = (NSString)nsDictionary.objectForKey("PayloadType");
        if (string != null)
            type = string.getContent();
        
        string = (NSString)nsDictionary.objectForKey("PayloadUUID");
        if (string != null)
            uuid = string.getContent();
        
        // intValue truncates the plist number to an int.
        nsNumber = (NSNumber)nsDictionary.objectForKey("PayloadVersion");
        if (nsNumber != null)
            version = nsNumber.intValue();
    }
    
    public String getCertificateFileName()
    {
        return certificateFileName;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public String getDisplayName()
    {
        return displayName;
    }
    
    public String getIdentifier()
    {
        return identifier;
    }
    
    public String getOrganization()
    {
        return organization;
    }
    
    public boolean isRemovalDisallowed()
    {
        return removalDisallowed;
    }
    
    public String getType()
    {
        return type;
    }
    
    public String getUUID()
    {
        return uuid;
    }
    
    public int getVersion()
    {
        return version;
    }
}
