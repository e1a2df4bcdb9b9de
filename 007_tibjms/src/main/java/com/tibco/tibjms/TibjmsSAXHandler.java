/*
 * Parses an XML description of one administered object and turns it into a queue, a topic, or one
 * of six connection factory types. The constructor builds a validating parser in static fields,
 * and xmlToObject runs it with a handler and returns the static adminObj, so a handler must be
 * constructed before the first call. startDocument clears all state, startElement dispatches on
 * the element name, storing a queue or topic directly and collecting connection-factory settings
 * into props, and endDocument builds the factory from those settings. Three flags record whether a
 * certificate element falls under client-identity, trusted or issuer, and resolveEntity serves the
 * known DTD from a local file or the class path.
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
     * Result of the last parse, shared by all instances; xmlToObject is synchronized on the class
     * so only one parse at a time writes and reads it.
     */
    private static Object	adminObj;

    private static SAXParserFactory factory = null;
    /**
     * Replaced by every constructor call; if no handler was built or parser creation threw, it
     * stays null and xmlToObject's Throwable catch prints the resulting NullPointerException
     * before returning adminObj.
     */
    private static SAXParser	saxParser = null;

    private String		url = null;
    private String		clientID = null;
    private String		xa = null;
    private String		destType = null;
    /**
     * Connection factory settings keyed by property name; stays null until a connection-factory
     * element is seen, and endDocument builds a factory only when it is non-null.
     */
    private HashMap		props = null;
    /**
     * These flags tell parseCertificates which property a certificate element belongs to.
     */
    private boolean		trustedTagActive = false;
    private boolean		issuerTagActive = false;
    private boolean		clientIdTagActive = false;

    /**
     * Parse errors are printed, with the wrapped cause's stack trace when there is one, and never
     * thrown; the caller gets adminObj as it stands, which is null after startDocument unless a
     * queue or topic element set it before the failure. Only this class's callbacks write
     * adminObj, so handler must be an instance of it for the result to be filled in.
     */
    public static synchronized Object xmlToObject(InputStream input, DefaultHandler handler)
    {
	try {
            saxParser.parse(input, handler);
	} catch (SAXParseException spe) {
	    System.err.print("\n** Parsing error: ");
	    System.err.println(spe.getMessage());
	    Exception x = spe;
	    if (spe.getException() != null)
		x = spe.getException();
	    x.printStackTrace();
	} catch (SAXException sxe) {
	    Exception x = sxe;
	    if (sxe.getException() != null)
		x = sxe.getException();
	    x.printStackTrace();
	} catch (Throwable trow) {
	    trow.printStackTrace();
	}
	return adminObj;
    }


    public TibjmsSAXHandler()
    {
	// Locks the same monitor as xmlToObject, so a new parser is not swapped in while a parse is
	// running.
	synchronized (TibjmsSAXHandler.class) {
	factory = SAXParserFactory.newInstance();
	// With validation on, the parser checks the document against its DTD and reports violations to
	// error, which throws and stops the parse.
	factory.setValidating(true);
	try {
	    saxParser = factory.newSAXParser();
	} catch (ParserConfigurationException ex) {
	    System.err.println(ex);
	    ex.printStackTrace();
	} catch (SAXException ex) {
	    System.err.println(ex);
	    ex.printStackTrace();
	}
	}
    }

    // ------------ content handler methods
    public void startDocument()
        throws SAXException
    {
        // The static result is reset here too, so a parse that fails after starting does not
        // return the previous document's object.
        adminObj = null;
	url = null;
	clientID = null;
	xa = null;
	destType = null;
	props = null;
	clientIdTagActive = false;
	trustedTagActive = false;
	issuerTagActive = false;
    }

    public void endDocument()
        throws SAXException
    {
	// A document with no connection-factory element leaves props null, so adminObj keeps any queue
	// or topic set in startElement.
	if (props != null) {
	    // Any XA value other than exactly "disabled" selects the XA classes; for example
	    // XA="enabled" with destination-type="queue" yields a TibjmsXAQueueConnectionFactory. A
	    // destination type other than generic, topic or queue builds nothing.
	    if (xa.equals("disabled")) {
		if (destType.equals("generic")) {
		    adminObj = new TibjmsConnectionFactory(url, clientID, props);
		} else if (destType.equals("topic")) {
		    adminObj = new TibjmsTopicConnectionFactory(url, clientID, props);
		} else if (destType.equals("queue")) {
		    adminObj = new TibjmsQueueConnectionFactory(url, clientID, props);
		}
	    } else {
		if (destType.equals("generic")) {
		    adminObj = new TibjmsXAConnectionFactory(url, clientID, props);
		} else if (destType.equals("topic")) {
		    adminObj = new TibjmsXATopicConnectionFactory(url, clientID, props);
		} else if (destType.equals("queue")) {
		    adminObj = new TibjmsXAQueueConnectionFactory(url, clientID, props);
		}
	    }
	}
    }

    public void startElement(String uri, String localName, String qName,
			     Attributes atts)
	throws SAXException
    {
	if (atts == null)
	    return;

	// Each name attribute with a non-empty value creates the object; an empty name leaves adminObj
	// unchanged.
	if (qName.equals("queue")) {
	    for (int i = 0; i < atts.getLength(); i++) {
		if (atts.getQName(i).equals("name")) {
		    String sval = atts.getValue(i);
		    if (!"".equals(sval)) {
			adminObj = new TibjmsQueue(sval);
		    }
		}
	    }
	}

	else if (qName.equals("topic")) {
	    for (int i = 0; i < atts.getLength(); i++) {
                if (atts.getQName(i).equals("name")) {
		    String sval = atts.getValue(i);
		    if (!"".equals(sval)) {
			adminObj = new TibjmsTopic(sval);
		    }
		}
	    }
	}

	else if (qName.equals("connection-factory")) {
	    // The map is created once per document, so several connection-factory elements update one
	    // set of settings; the parameter, SSL-parameters, client-identity, certificate and
	    // private-key handlers write into it and assume this element came first.
	    if (props == null)
		props = new HashMap(5);
	    parseConnectionFactory(atts);
	}

	else if (qName.equals("parameter")) {
	    parseParameter(atts);
	}

	else if (qName.equals("SSL-parameters")) {
	    parseSSLParameters(atts);
	}

	else if (qName.equals("client-identity")) {
	    // The flag lasts until the next end tag of any element, so the certificate start that
	    // follows client-identity is taken as the identity.
	    clientIdTagActive = true;
	    for (int i = 0; i < atts.getLength(); i++) {
		// Only the first password attribute is stored.
		if (atts.getQName(i).equals("password")) {
		    props.put("com.tibco.tibjms.ssl.password", atts.getValue(i));
		    break;
		}
	    }
	}

	else if (qName.equals("trusted")) {
	    trustedTagActive = true;
	}

	else if (qName.equals("issuer")) {
	    issuerTagActive = true;
	}

	else if (qName.equals("certificate")) {
	    parseCertificates(atts);
	}

	else if (qName.equals("private-key")) {
	    parsePrivateKey(atts);
	}
    }

    private void parsePrivateKey(Attributes atts)
    {
	for (int i = 0; i < atts.getLength(); i++) {
	    String attName = atts.getQName(i);
	    if (attName.equals("encoding")) {
		props.put("com.tibco.tibjms.ssl.private_key_encoding", atts.getValue(i));
	    }
	    else if (attName.equals("base64-data")) {
		String cert = atts.getValue(i);
		if (cert.startsWith("file://"))
		    props.put("com.tibco.tibjms.ssl.private_key", cert.substring(7));
		else
		    props.put("com.tibco.tibjms.ssl.private_key", Tibjmsx.base64Decode(cert));
	    }
	}
    }


    /**
     * Both attributes are read before acting, so their order in the element does not matter; a
     * certificate without base64-data adds nothing.
     */
    private void parseCertificates(Attributes atts)
    {
	String certData = null;
	String encoding = null;

	for (int i = 0; i < atts.getLength(); i++) {
	    String attName = atts.getQName(i);
	    if (attName.equals("encoding")) {
		encoding = atts.getValue(i);
	    }
	    else if (attName.equals("base64-data")) {
		certData = atts.getValue(i);
	    }
	}

	if (certData != null) {
	    if (clientIdTagActive) {
		// The encoding is stored as given, including null when the attribute is absent.
		props.put("com.tibco.tibjms.ssl.identity_encoding", encoding);
		if (certData.startsWith("file://"))
		    props.put("com.tibco.tibjms.ssl.identity", certData.substring(7));
		else
		    props.put("com.tibco.tibjms.ssl.identity", Tibjmsx.base64Decode(certData));
	    }
	    else if (trustedTagActive) {
		// The list holds pairs, an Integer encoding followed by the path or decoded data, so two
		// trusted certificates give four entries with encodings at even indexes.
		Vector trustedCerts = (Vector)props.get("com.tibco.tibjms.ssl.trusted_certs");
		if (trustedCerts == null) {
		    trustedCerts = new Vector();
		    props.put("com.tibco.tibjms.ssl.trusted_certs", trustedCerts);
		}
		// A missing encoding is stored as 0; a non-numeric one throws NumberFormatException out of
		// the parse, which xmlToObject catches and prints.
		if (encoding != null)
		    trustedCerts.add(new Integer(encoding));
		else
		    trustedCerts.add(new Integer(0));

		if (certData.startsWith("file://"))
		    trustedCerts.add(certData.substring(7));
		else
		    trustedCerts.add(Tibjmsx.base64Decode(certData));
	    }
	    else if (issuerTagActive) {
		// Built like the trusted list, as encoding and data pairs, under the issuer key.
		Vector issuerCerts = (Vector)props.get("com.tibco.tibjms.ssl.issuer_certs");
		if (issuerCerts == null) {
		    issuerCerts = new Vector();
		    props.put("com.tibco.tibjms.ssl.issuer_certs", issuerCerts);
		}
		if (encoding != null)
		    issuerCerts.add(new Integer(encoding));
		else
		    issuerCerts.add(new Integer(0));

		if (certData.startsWith("file://"))
		    issuerCerts.add(certData.substring(7));
		else
		    issuerCerts.add(Tibjmsx.base64Decode(certData));
	    }
	}
    }

    private void parseSSLParameters(Attributes atts)
    {
	for (int i = 0; i < atts.getLength(); i++) {
	    String attName = atts.getQName(i);
	    if (attName.equals("vendor")) {
		props.put("com.tibco.tibjms.ssl.vendor", atts.getValue(i));
	    }
	    else if (attName.equals("trace")) {
		// Each switch counts as on only for the exact value "enabled"; any other value, such as
		// "Enabled", stores Boolean.FALSE.
		if (atts.getValue(i).equals("enabled"))
		    props.put("com.tibco.tibjms.ssl.trace", Boolean.TRUE);
		else
		    props.put("com.tibco.tibjms.ssl.trace", Boolean.FALSE);
	    }
	    else if (attName.equals("debug-trace")) {
		if (atts.getValue(i).equals("enabled"))
		    props.put("com.tibco.tibjms.ssl.debug_trace", Boolean.TRUE);
		else
		    props.put("com.tibco.tibjms.ssl.debug_trace", Boolean.FALSE);
	    }
	    else if (attName.equals("verify-host")) {
		if (atts.getValue(i).equals("enabled"))
		    props.put("com.tibco.tibjms.ssl.enable_verify_host", Boolean.TRUE);
		else
		    props.put("com.tibco.tibjms.ssl.enable_verify_host", Boolean.FALSE);
	    }
	    else if (attName.equals("verify-hostname")) {
		if (atts.getValue(i).equals("enabled"))
		    props.put("com.tibco.tibjms.ssl.enable_verify_hostname", Boolean.TRUE);
		else
		    props.put("com.tibco.tibjms.ssl.enable_verify_hostname", Boolean.FALSE);
	    }
	    else if (attName.equals("expected-hostname")) {
		props.put("com.tibco.tibjms.ssl.expected_hostname", atts.getValue(i));
	    }
	    else if (attName.equals("ciphers")) {
		props.put("com.tibco.tibjms.ssl.cipher_suites", atts.getValue(i));
	    }
	}
    }

    private void parseParameter(Attributes atts)
    {
	String name = null;
	String value =  null;

	for (int i = 0; i < atts.getLength(); i++) {
	    String attName = atts.getQName(i);
	    if (attName.equals("name")) {
		name = atts.getValue(i);
	    } else if (attName.equals("value")) {
		value = atts.getValue(i);
	    }
	}

	// Numeric parameters are parsed with new Integer; a value that does not parse prints its stack
	// trace and leaves that property unset while parsing continues.
	if (name.equals("load-balance-metric")) {
		try {
		    props.put("com.tibco.tibjms.factory.metric", new Integer(value));
		} catch (NumberFormatException ex) {
		    ex.printStackTrace();
		}
	}

	else if (name.equals("connect-attempt-count")) {
		try {
		    props.put("com.tibco.tibjms.connect.attemptcount", new Integer(value));
		} catch (NumberFormatException ex) {
		    ex.printStackTrace();
		}
	}

	else if (name.equals("connect-attempt-delay")) {
		try {
		    props.put("com.tibco.tibjms.connect.attemptdelay", new Integer(value));
		} catch (NumberFormatException ex) {
		    ex.printStackTrace();
		}
	}

	else if (name.equals("connect-attempt-timeout")) {
		try {
		    props.put("com.tibco.tibjms.connect.attempt.timeout", new Integer(value));
		} catch (NumberFormatException ex) {
		    ex.printStackTrace();
		}
	}

	else if (name.equals("reconnect-attempt-count")) {
		try {
		    props.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(value));
		} catch (NumberFormatException ex) {
		    ex.printStackTrace();
		}
	}

	else if (name.equals("reconnect-attempt-delay")) {
		try {
		    props.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(value));
		} catch (NumberFormatException ex) {
		    ex.printStackTrace();
		}
	}

	else if (name.equals("reconnect-attempt-timeout")) {
		try {
		    props.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(value));
		} catch (NumberFormatException ex) {
		    ex.printStackTrace();
		}
	}

	else if (name.equals("auth-only")) {
	    // Only "enabled" stores a value; anything else leaves auth_only absent rather than false.
	    if (value.equals("enabled"))
		props.put("com.tibco.tibjms.ssl.auth_only", Boolean.TRUE);
	}
    }

    /**
     * Keeps each recognised attribute in a field for endDocument; a repeated connection-factory
     * element overwrites them, and attributes it omits keep their earlier values.
     */
    private void parseConnectionFactory(Attributes atts)
    {
	for (int i = 0; i < atts.getLength(); i++) {
	    String attName = atts.getQName(i);
	    if (attName.equals("URL")) {
		url = atts.getValue(i);
	    }
	    else if (attName.equals("client-ID")) {
                clientID = atts.getValue(i);
	    }
	    else if (attName.equals("destination-type")) {
                destType = atts.getValue(i);
	    }
	    else if (attName.equals("XA")) {
                xa = atts.getValue(i);
	    }
	}
    }


    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
	// The client-identity flag is cleared by the end of any element, while trusted and issuer
	// clear only at their own end tags.
	if (clientIdTagActive == true)
	    clientIdTagActive = false;
	if (qName.equals("trusted"))
	    trustedTagActive = false;
	if (qName.equals("issuer"))
	    issuerTagActive = false;
    }

    // character data is ignored; all content is carried in attributes
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
    }

    public InputSource resolveEntity (String publicId, String systemId)
	throws SAXException
    {
        // Only the administered-object DTD is served locally; for any other system id, and when
        // the file cannot be found or opened, null is returned, which under SAX lets the parser
        // open the system id itself.
        if (systemId.equals("http://www.tibco.com/dtd/administered-object.dtd")) {
	    try {
		InputStream input = locateDTDFile("administered-object.dtd");
		if (input == null)
		    throw (new Exception("This software package is corrupted, files are missing or invalid"));

		return new InputSource(input);
	    } catch (Exception ex) {
		System.err.println(ex);
		ex.printStackTrace();
		return null;
	    }
        } else {
            return null;
        }
    }

    /**
     * Class used to load the DTD as a resource, set on first need by locateDTDFile and reused
     * after.
     */
    static Class handlerClass = null;

    public static InputStream locateDTDFile(String fileName)
    {
	File file = new File(fileName);
	InputStream input = null;
	// Looks first for a file of that name relative to the working directory, then for a resource
	// relative to this class's package, then for the same name at the root of the system class
	// path; returns null when none is found.
	if (file.exists()) {
	    try {
		input = new FileInputStream(file);	    
	    } catch (FileNotFoundException ex) {
		// If the file exists but cannot be opened, null is returned without trying the class path.
		System.err.println(ex);
		ex.printStackTrace();
	    }
        } else {
	    Class cls = (handlerClass != null) ? handlerClass
					       : (handlerClass = classForName("com.tibco.tibjms.TibjmsSAXHandler"));

	    input = cls.getResourceAsStream(fileName);
	    if (input == null)
		input = ClassLoader.getSystemResourceAsStream(fileName);
        }

        return input;
    }



    public void error(SAXParseException spe)
        throws SAXParseException
    {
        // Rethrowing makes every validation error end the parse, where xmlToObject catches it.
        throw spe;
    }

    public void warning(SAXParseException spe)
        throws SAXParseException
    {
        // Warnings go to standard output and the parse continues.
        System.out.print("** Warning: ");
        System.out.println(spe.getMessage());
    }

    static Class classForName(String className) {
	try {
	    // A missing class becomes an unchecked NoClassDefFoundError, so callers need no try block.
	    return Class.forName(className);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
}
