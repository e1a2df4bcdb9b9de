/*
 * Parses an XML description of a messaging administered object and turns it into a queue, a topic,
 * or one of six connection-factory types. The constructor builds a validating SAX parser and
 * stores it in a static field, so it must run before xmlToObject is called. xmlToObject then
 * parses a stream, with a handler receiving the callbacks. startDocument resets the per-document
 * state. startElement reads attributes into fields and a properties map, with the inClientID and
 * inTrusted flags deciding where certificates go. endDocument chooses the factory class, and
 * xmlToObject returns the result from the shared static adminObj.
 */
package com.tibco.tibjms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TibjmsSAXHandler extends DefaultHandler
{
    /**
     * Result of the latest parse: set to a queue or topic in startElement, or to a connection
     * factory in endDocument. It is static, so xmlToObject can return it without holding the
     * handler that set it.
     */
    private static Object       adminObj;
    /**
     * The factory and parser are static and shared by all instances, and each constructor call
     * replaces them, so xmlToObject uses the parser built most recently.
     */
    private static SAXParserFactory factory;
    private static SAXParser    saxParser;
    /**
     * Filled lazily by locateDTDFile the first time it has to search the class path.
     */
    static Class                ownClass;

    /**
     * Attributes of the connection-factory element, held until endDocument decides which factory
     * to build.
     */
    private String              url;
    private String              clientID;
    private String              xa;
    private String              destType;
    /**
     * Created on the first connection-factory element; endDocument builds a factory only when this
     * map is non-null.
     */
    private HashMap             properties;
    /**
     * Both flags route nested certificate elements and are cleared in endElement.
     */
    private boolean             inTrusted;
    private boolean             inClientID;

    /**
     * Validating mode makes the parser check the document against its DTD, which resolveEntity
     * supplies, and report violations to error().
     */
    public TibjmsSAXHandler()
    {
        factory = SAXParserFactory.newInstance();
        factory.setValidating(true);

        /* external general entities are never needed; the DTD is resolved locally */
        try {
            // The feature is set before newSAXParser so that the parser created below inherits it.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (Exception e) {
            /* parser does not support the feature; continue with defaults */
        }

        try {
            // If creation fails, saxParser keeps its previous value and may still be null, so a
            // later xmlToObject would throw, be caught as a Throwable and return null.
            saxParser = factory.newSAXParser();
        }
        catch (ParserConfigurationException e) {
            System.err.println(e);
            e.printStackTrace();
        }
        catch (SAXException e) {
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Errors are printed and swallowed rather than thrown. The caller gets null when parsing
     * fails.
     */
    public static Object xmlToObject(InputStream is, DefaultHandler dh)
    {
        try {
            // The callbacks of dh decide the result; only a TibjmsSAXHandler's callbacks set
            // adminObj.
            saxParser.parse(is, dh);
        }
        catch (SAXParseException spe) {
            System.err.print("\n** Parsing error: ");
            System.err.println(spe.getMessage());
            // A wrapped cause is unwrapped so the printed trace shows the root exception.
            Exception e = spe;
            if (spe.getException() != null)
                e = spe.getException();
            e.printStackTrace();
            return null;
        }
        catch (SAXException sxe) {
            Exception e = sxe;
            if (sxe.getException() != null)
                e = sxe.getException();
            e.printStackTrace();
            return null;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        // This is null when the document described nothing, for example a queue whose name
        // attribute is empty.
        return adminObj;
    }

    public void startDocument() throws SAXException
    {
        /* clear for re-use */
        adminObj = null;
        url = null;
        clientID = null;
        xa = null;
        destType = null;
        properties = null;
        inClientID = false;
        inTrusted = false;
    }

    public void endDocument() throws SAXException
    {
        // The choice follows two attributes: xa "disabled" with destType "topic" gives
        // TibjmsTopicConnectionFactory, while any other xa value with "queue" gives
        // TibjmsXAQueueConnectionFactory. A destType matching none of the three leaves adminObj as
        // startElement set it.
        if (properties != null) {
            if (xa.equals("disabled")) {
                if (destType.equals("generic"))
                    adminObj =
                        new com.tibco.tibjms.TibjmsConnectionFactory(url,
                                clientID, properties);
                else if (destType.equals("topic"))
                    adminObj =
                        new com.tibco.tibjms.TibjmsTopicConnectionFactory(url,
                                clientID, properties);
                else if (destType.equals("queue"))
                    adminObj =
                        new com.tibco.tibjms.TibjmsQueueConnectionFactory(url,
                                clientID, properties);
            }
            else {
                if (destType.equals("generic"))
                    adminObj =
                        new com.tibco.tibjms.TibjmsXAConnectionFactory(url,
                                clientID, properties);
                else if (destType.equals("topic"))
                    adminObj =
                        new com.tibco.tibjms.TibjmsXATopicConnectionFactory(url,
                                clientID, properties);
                else if (destType.equals("queue"))
                    adminObj =
                        new com.tibco.tibjms.TibjmsXAQueueConnectionFactory(url,
                                clientID, properties);
            }
        }
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {
        // Elements are told apart by qName alone, and all data comes from attributes.
        if (attributes == null)
            return;

        if (qName.equals("queue")) {
            String s;
            // Each non-empty name attribute replaces adminObj; an empty one leaves it as it was.
            for (int i=0; i < attributes.getLength(); i++) {
                if (attributes.getQName(i).equals("name")) {
                    s = attributes.getValue(i);
                    if (! "".equals(s))
                        adminObj = new TibjmsQueue(s);
                }
            }
        }
        else if (qName.equals("topic")) {
            String s;
            for (int i=0; i < attributes.getLength(); i++) {
                if (attributes.getQName(i).equals("name")) {
                    s = attributes.getValue(i);
                    if (! "".equals(s))
                        adminObj = new TibjmsTopic(s);
                }
            }
        }
        else if (qName.equals("connection-factory")) {
            // The map is created only once, so a second connection-factory element adds to the
            // same properties.
            if (properties == null)
                properties = new HashMap(5);

            parseConnectionFactory(attributes);
        }
        else if (qName.equals("parameter")) {
            parseParameter(attributes);
        }
        else if (qName.equals("SSL-parameters")) {
            parseSSLParameters(attributes);
        }
        else if (qName.equals("client-identity")) {
            // The flag is set before the loop, so it stays on even when no password attribute is
            // found; the return only stops the attribute scan.
            inClientID = true;
            for (int i=0; i < attributes.getLength(); i++) {
                if (attributes.getQName(i).equals("password")) {
                    properties.put("com.tibco.tibjms.ssl.password",
                            attributes.getValue(i));
                    return;
                }
            }
        }
        else if (qName.equals("trusted")) {
            inTrusted = true;
        }
        else if (qName.equals("certificate")) {
            parseCertificates(attributes);
        }
        else if (qName.equals("private-key")) {
            parsePrivateKey(attributes);
        }
    }

    private void parsePrivateKey(Attributes attributes)
    {
        String value;

        for (int i=0; i < attributes.getLength(); i++) {
            String attName = attributes.getQName(i);
            if (attName.equals("encoding")) {
                properties.put("com.tibco.tibjms.ssl.private_key_encoding",
                        attributes.getValue(i));
            }
            else if (attName.equals("base64-data")) {
                value = attributes.getValue(i);
                if (value.startsWith("file://")) {
                    properties.put("com.tibco.tibjms.ssl.private_key", value);
                }
                else {
                    properties.put("com.tibco.tibjms.ssl.private_key",
                            Tibjmsx.base64Decode(value));
                }
            }
        }
    }

    private void parseCertificates(Attributes attributes)
    {
        String encoding = null;
        String base64 = null;

        // Both attributes are collected before either is used, so their order in the element does
        // not matter.
        for (int i=0; i < attributes.getLength(); i++) {
            String attName = attributes.getQName(i);
            if (attName.equals("encoding")) {
                encoding = attributes.getValue(i);
            }
            else if (attName.equals("base64-data")) {
                base64 = attributes.getValue(i);
            }
        }
        // A certificate without base64-data, or one outside both client-identity and trusted, adds
        // nothing. When both flags are set, the client-identity branch wins.
        if (base64 != null) {
            if (inClientID) {
                // The encoding is stored even when null, replacing any earlier value.
                properties.put("com.tibco.tibjms.ssl.identity_encoding",
                        encoding);
                if (base64.startsWith("file://")) {
                    properties.put("com.tibco.tibjms.ssl.identity", base64);
                }
                else {
                    properties.put("com.tibco.tibjms.ssl.identity",
                            Tibjmsx.base64Decode(base64));
                }
            }
            else if (inTrusted) {
                // Each trusted certificate appends two entries, its encoding and then its data, so
                // two certificates give [enc1, data1, enc2, data2]. A missing encoding is recorded
                // as "unknown" so the pairs stay aligned.
                Vector trusted =
                    (Vector)properties.get("com.tibco.tibjms.ssl.trusted_certs");

                if (trusted == null)
                    trusted = new Vector();

                if (encoding != null) {
                    trusted.add(encoding);
                }
                else {
                    trusted.add("unknown");
                }
                if (base64.startsWith("file://")) {
                    trusted.add(base64);
                }
                else {
                    trusted.add(Tibjmsx.base64Decode(base64));
                }

                properties.put("com.tibco.tibjms.ssl.trusted_certs", trusted);
            }
        }
    }

    private void parseSSLParameters(Attributes attributes)
    {
        for (int i=0; i < attributes.getLength(); i++) { 
            String attName = attributes.getQName(i); 
            if (attName.equals("vendor")) {
                properties.put("com.tibco.tibjms.ssl.vendor",
                        attributes.getValue(i));
            }
            else if (attName.equals("verify-host")) {
                // Only the exact value "enabled" gives true; "disabled", "Enabled" or any other
                // value gives false.
                if (attributes.getValue(i).equals("enabled")) {
                    properties.put("com.tibco.tibjms.ssl.enable_verify_host",
                            new Boolean(true));
                }
                else {
                    properties.put("com.tibco.tibjms.ssl.enable_verify_host",
                            new Boolean(false));
                }
            }
            else if (attName.equals("verify-hostname")) {
                if (attributes.getValue(i).equals("enabled")) {
                    properties.put("com.tibco.tibjms.ssl.enable_verify_hostname",
                            new Boolean(true));
                }
                else {
                    properties.put("com.tibco.tibjms.ssl.enable_verify_hostname",
                            new Boolean(false));
                }
            }
            else if (attName.equals("expected-hostname")) {
                properties.put("com.tibco.tibjms.ssl.expected_hostname",
                        attributes.getValue(i));
            }
            else if (attName.equals("ciphers")) {
                properties.put("com.tibco.tibjms.ssl.cipher_suites",
                        attributes.getValue(i));
            }
            else if (attName.equals("renegotiate-size")) {
                // A non-numeric value such as "10MB" prints a trace and leaves the key unset, and
                // the remaining attributes are still read.
                try {
                    properties.put("com.tibco.tibjms.ssl.renegotiate_size",
                            new Integer(attributes.getValue(i)));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            else if (attName.equals("renegotiate-interval")) {
                try {
                    properties.put("com.tibco.tibjms.ssl.renegotiate_interval",
                            new Integer(attributes.getValue(i)));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parseParameter(Attributes attributes)
    {
        String  name = null;
        String  value = null;

        // The name and value are gathered first, then the name picks the property key.
        for (int i=0; i < attributes.getLength(); i++) {
            String attName = attributes.getQName(i);
            if (attName.equals("name"))
                name = attributes.getValue(i);
            else if (attName.equals("value"))
                value = attributes.getValue(i);
        }

        // For example, name "connect-attempt-count" with value "3" stores Integer 3 under
        // com.tibco.tibjms.connect.attemptcount. Unknown names are ignored. A missing or
        // non-numeric value throws NumberFormatException, which is printed, leaving the key unset.
        if (name.equals("load-balance-metric")) {
            try {
                properties.put("com.tibco.tibjms.factory.metric",
                        new Integer(value));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        else if (name.equals("connect-attempt-count")) {
            try {
                properties.put("com.tibco.tibjms.connect.attemptcount",
                        new Integer(value));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        else if (name.equals("connect-attempt-delay")) {
            try {
                properties.put("com.tibco.tibjms.connect.attemptdelay",
                        new Integer(value));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        else if (name.equals("reconnect-attempt-count")) {
            try {
                properties.put("com.tibco.tibjms.reconnect.attemptcount",
                        new Integer(value));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        else if (name.equals("reconnect-attempt-delay")) {
            try {
                properties.put("com.tibco.tibjms.reconnect.attemptdelay",
                        new Integer(value));
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseConnectionFactory(Attributes attributes)
    {
        // Other attributes are ignored, and a repeated connection-factory element overwrites these
        // four fields.
        for (int i=0; i < attributes.getLength(); i++) {
            String attName = attributes.getQName(i);
            if (attName.equals("URL")) {
                url = attributes.getValue(i);
            }
            else if (attName.equals("client-ID")) {
                clientID = attributes.getValue(i);
            }
            else if (attName.equals("destination-type")) {
                destType = attributes.getValue(i);
            }
            else if (attName.equals("XA")) {
                xa = attributes.getValue(i);
            }
        }
    }

    /**
     * Closing a client-identity or trusted element clears its flag, so every certificate nested
     * within the block stays inside the context.
     */
    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        if (qName.equals("client-identity"))
            inClientID = false;
        if (qName.equals("trusted"))
            inTrusted = false;
    }

    /**
     * Text content is discarded; none of the handler's data comes from element bodies.
     */
    public void characters(char ch[], int start, int length)
        throws SAXException
    {
    }

    public InputSource resolveEntity (String publicId, String systemId)
        throws SAXException
    {
        // Only this system identifier is redirected to a local copy. Returning null for any other
        // identifier, or after a failed lookup, lets the parser resolve the identifier itself.
        if (systemId.equals("http://www.tibco.com/dtd/ems/administered-object.dtd")) {
            try {
                InputStream is = locateDTDFile("administered-object.dtd");
                if (is == null) {
                    throw new Exception("This software package is corrupted, " +
                            "files are missing or invalid");
                }
                return new InputSource(is);
            }
            catch (Exception e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Searches in order: a file with this relative name in the working directory, then a resource
     * next to this class's package, then the system class loader. It returns null when all three
     * miss.
     */
    public static InputStream locateDTDFile(String dtdName)
    {
        File dtdFile = new File(dtdName);
        InputStream is = null;

        if (dtdFile.exists()) {
            try {
                is = new FileInputStream(dtdFile);
            }
            catch (FileNotFoundException e) {
                System.err.println(e);
                e.printStackTrace();
            }
        }
        else {
            Class  c = ownClass;
            // The class is looked up once and cached in the static field.
            if (c == null)
                c = ownClass = classForName("com.tibco.tibjms.TibjmsSAXHandler");

            // Try to open it as a resource relative to this class
            is = c.getResourceAsStream(dtdName);

            if (is == null) {
                // Fall back to the system class loader
                is = ClassLoader.getSystemResourceAsStream(dtdName);
            }
        }

        return is;
    }

    public void error(SAXParseException e)
        throws SAXParseException
    {
        // Rethrowing makes every validation error end the parse, which lands in xmlToObject's
        // SAXParseException branch and returns null.
        throw e;
    }

    public void warning(SAXParseException e)
        throws SAXParseException
    {
        // Unlike error, a warning is only printed, and parsing continues.
        System.out.print("** Warning: ");
        System.out.println(e.getMessage());
    }

    /**
     * The checked ClassNotFoundException is turned into an unchecked NoClassDefFoundError, so
     * callers need no try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
