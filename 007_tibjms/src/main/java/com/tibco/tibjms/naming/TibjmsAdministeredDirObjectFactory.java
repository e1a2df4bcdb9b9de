/*
 * Turns a directory entry's attributes into an administered object. If the entry has a cn
 * attribute, the string in tibemsXMLData is converted to bytes and passed, with a SAX handler, to
 * TibjmsSAXHandler.xmlToObject, and that result is returned. The plain ObjectFactory callback
 * always returns null, so only the Attributes callback builds objects, and every failure there is
 * printed and reported as null.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsSAXHandler;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.spi.DirObjectFactory;
import javax.naming.spi.ObjectFactory;

import org.xml.sax.helpers.DefaultHandler;

public class TibjmsAdministeredDirObjectFactory implements ObjectFactory, DirObjectFactory
{
    /**
     * Static and shared by all instances: it is null until a constructor runs, and each
     * construction then replaces it with a new TibjmsSAXHandler.
     */
    private static DefaultHandler handler = null;

    public TibjmsAdministeredDirObjectFactory() {
       handler = new TibjmsSAXHandler();
    }

    /*
     * simple ObjectFactory callbacks are not supported
     */
    public Object getObjectInstance(Object nameObject, Name name,
                                    Context context, Hashtable environment)
                        throws Exception {
        return null;
    }

    /*
     * simple DirObjectFactory callback
     */
    public Object getObjectInstance(Object nameObject, Name name,
                                    Context context, Hashtable environment,
                                    Attributes attributes)
                        throws Exception {
        if (attributes == null) return null;
        try {
            Object object = null;
            
            if (attributes != null) {
                Attribute cn = attributes.get("cn");

                // An entry without cn yields null, not an error.
                if (cn != null) {
                    String xmlData = null;
                    Attribute xml = attributes.get("tibemsXMLData");
                    if (xml != null)
                        xmlData = (String)xml.get();
                    
                    // A missing or null XML value throws here, and the outer catch turns that into
                    // a printed trace and a null result.
                    if (xmlData == null)
                        throw new Exception("No tibemsXMLData attribute found");
                    
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(xmlData.getBytes());
                    try {
                       object = TibjmsSAXHandler.xmlToObject(byteStream, handler);
                    }
                    catch (Exception e) {
                       System.err.println(e);
                       e.printStackTrace();
                       // Rethrown only to reach the outer catch, so the error is printed twice
                       // before null is returned.
                       throw e;
                    }
                }
            }

            return object;
        }
        catch (Exception e) {
            System.err.println(e);
            e.printStackTrace();
            return null;
        }
    }
}
