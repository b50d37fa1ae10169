/*
 * Reads a property-list configuration profile whose top-level dictionary has type "Configuration".
 * Each PayloadContent entry goes into one of three lists by its PayloadType, and each entry's own
 * constructor checks that type again. The parse methods catch every failure, including casts of
 * unexpected plist types, log it, and return null instead of throwing.
 */
package hu.lanroro.mobileconfig;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration extends Payload
{
    /**
     * The three lists stay null when PayloadContent is absent. Otherwise all three are created,
     * and any of them may be empty.
     */
    private List<Root> rootList;
    private List<PKCS1> pkcs1List;
    private List<SCEP> scepList;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(Configuration.class);    
    
    private Configuration(NSDictionary nsDictionary) throws Exception
    {
        super(nsDictionary);

        // type is set by the Payload constructor, so a missing PayloadType also fails this check.
        if (!"Configuration".equals(type))
            throw new Exception("Invalid configuration, unknown type: " + type);
        
        // A PayloadContent that is not an array throws ClassCastException, which parse turns into
        // a null result.
        NSArray payloadContent = (NSArray)nsDictionary.objectForKey("PayloadContent");
        if (payloadContent != null)
        {
            rootList = new ArrayList<Root>();
            pkcs1List = new ArrayList<PKCS1>();
            scepList = new ArrayList<SCEP>();
            
            // Entries keep their file order within each list. Any entry with an unknown type
            // rejects the whole profile.
            for (NSObject payloadContentObj : payloadContent.getArray())
            {
                NSDictionary payloadDict = (NSDictionary)payloadContentObj;
                
                NSString typeString = (NSString)payloadDict.objectForKey("PayloadType");
                if (typeString == null)
                    throw new Exception("Invalid configuration");
                
                String type = typeString.getContent();
                
                if (type.equals("com.apple.security.root"))
                    rootList.add(new Root(payloadDict));
                else if (type.equals("com.apple.security.pkcs1"))
                    pkcs1List.add(new PKCS1(payloadDict));
                else if (type.equals("com.apple.security.scep"))
                    scepList.add(new SCEP(payloadDict));
                else
                    throw new Exception("Invalid configuration, unknown type: " + type);
            }            
        }
    }
    
    /**
     * A plist whose root is not a dictionary fails the cast and yields null, as does any payload
     * that fails validation.
     */
    public static Configuration parse(byte[] bytes)
    {
        Configuration result;
        
        try
        {
            NSDictionary nsDictionary = (NSDictionary) PropertyListParser.parse(bytes);
            result = new Configuration(nsDictionary);
        }
        catch (Exception e)
        {
            LOGGER.error("Parser error", e);
            result = null;
        }
        
        return result;
    }
    
    public static Configuration parse(InputStream is)
    {
        Configuration result;
        
        try
        {
            NSDictionary nsDictionary = (NSDictionary) PropertyListParser.parse(is);
            result = new Configuration(nsDictionary);
        }
        catch (Exception e)
        {
            LOGGER.error("Parser error", e);
            result = null;
        }
        
        return result;
    }
    
    /**
     * Returns the internal list itself, or null when the profile had no PayloadContent.
     */
    public List<Root> getRootList()
    {
        return rootList;
    }
    
    public List<PKCS1> getPKCS1List()
    {
        return pkcs1List;
    }
    
    public List<SCEP> getSCEPList()
    {
        return scepList;
    }
}
