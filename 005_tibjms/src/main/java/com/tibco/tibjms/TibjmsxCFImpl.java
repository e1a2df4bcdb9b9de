/*
 * Holds a JMS connection factory's settings (a server URL or a '|'-separated URL list, a client ID
 * and a property map) and turns them into connections, JNDI references, an externalized stream and
 * an XML description. _createConnection splits and caches the URL list under _lock. It then calls
 * _createImpl for each URL to build the connection class that matches the factory's JMS
 * interfaces, keeps the best one by _isBetter and getMetric, and closes the rest. buildXML walks
 * the same state through _confactNode, _genParamsNode and _secParamsNode, the last of which nests
 * _sslParamsNode, _pkeyNode and _authNode. Both constructors default a null URL and then run
 * _processAdmin, which strips an admin prefix from _url before anything reads it.
 */
package com.tibco.tibjms;

import com.tibco.tibjms.naming.TibjmsAdministeredObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnectionFactory;
import javax.jms.XATopicConnectionFactory;
import javax.naming.BinaryRefAddr;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*********************************************************************
 * base implementation of administered object
 *********************************************************************/
public abstract class TibjmsxCFImpl
    implements TibjmsXMLConst, Externalizable, Cloneable
{
    /**
     * Version tag that writeExternal writes first; readExternal accepts 1 (no property section)
     * and 2 (a presence flag, then the map if the flag is set).
     */
    private static final int    externalUID = 2;

    /**
     * Static and volatile, so every factory shares one expiry lookup; a betaExpire of 0 means no
     * expiry check is applied.
     */
    private static volatile boolean betaCheckInit = false;
    private static volatile long betaExpire = 0;

    /**
     * Holds a single URL or several joined by '|'; _isLoadBalanced and parseUrls split on that
     * character.
     */
    public String               _url = null;
    /**
     * Factory properties keyed by dotted names. Null means none, and buildXML, writeExternal and
     * getProperties all skip or return null in that case; the map constructor copies the caller's
     * map into a new one.
     */
    public HashMap<String, Object> _properties = null;
    public String               _clientID = null;
    public boolean		_wasCreatedByUfo = false;
    /**
     * Set only by _processAdmin when _url carried the admin prefix; writeExternal does not write
     * it.
     */
    boolean                     _isAdmin = false;
    /**
     * Set by _createConnection when a connection reports more than one URL; getCurrentUrl and
     * _getCurrentUrl return it in preference to _url.
     */
    transient String            _currentUrl = null;

    // make sure that no url cache manipulations clash with one another
    transient Object    	_lock        = new Object();
    /**
     * Split form of _url, built on the first _createConnection and reused after that, so later
     * changes to _url do not reach it; a slot can be replaced by the URL string a connection
     * reports.
     */
    transient String[]		_urlStrings = null;
    /**
     * The proxy fields are only read here, for the trace line in _createConnection; nothing in
     * this class assigns them.
     */
    transient String		_proxyHost = null;
    transient int		_proxyPort = 0;
    transient String		_proxyUsername = null;
    transient String		_proxyPassword = null;

    // -----------------------------------------------------------------------
    // helper methods
    // -----------------------------------------------------------------------
    public String _getCurrentUrl() {
	// Gives the same result as getCurrentUrl: the URL last reported by a multi-URL connection,
	// otherwise the configured _url.
	synchronized (_lock) {
	    if (_currentUrl != null) {
		return _currentUrl;
	    }

	    return _url;
	}
    }

    protected int _getProtocol() {
        if (_url == null) {
            return 1;
        }

        if (_url.startsWith("tcp://")) {
            return 1;
        }
        if (_url.startsWith("tcp2://")) {
            return 12;
        }
        if (_url.startsWith("ssl://")) {
            return 2;
        }
        if (_url.startsWith("http://")) {
            return 3;
        }
        if (_url.startsWith("https://")) {
            return 4;
        }
        if (_url.startsWith("tibjmsnaming:")) {
            return 10;
        }

        return 1;
    }

    /**
     * Builds one connection to url_string, choosing the class from the most specific JMS factory
     * interface this object implements. The XA topic and queue branches come first because those
     * interfaces extend the plain topic and queue ones, so reordering the branches would yield
     * non-XA connections. need_xa matters only for XA topic and queue factories; a generic XA
     * factory always builds an XA connection.
     */
    private TibjmsConnection _createImpl(String url_string, 
     				 	 String username,
                        		 String password,
                        		 boolean need_xa)
        throws JMSException
    {
        TibjmsConnection	retval = null;

	// One-time lazy read of the expiry time. The finally block sets the flag even when the lookup
	// throws: that exception reaches the caller, and later calls skip the lookup with betaExpire
	// still 0.
	if (!betaCheckInit) {
	    try {
		betaExpire = TibjmsxBetaCheck.expireTimeMillis();
	    }
	    finally {
	        betaCheckInit = true;
	    }
	}
	// Zero or a negative value means no expiry; otherwise connecting after that instant fails with
	// the message from TibjmsxBetaCheck.
	if (betaExpire > 0 && System.currentTimeMillis() > betaExpire)
	{
	    throw new JMSException(TibjmsxBetaCheck.betaExpireString());
        }


	if (this instanceof XATopicConnectionFactory) {
	    if (need_xa) {
		retval = new TibjmsXATopicConnection(this,
			url_string, _clientID, username, password, _properties);
	    }
	    else {
                retval = new TibjmsTopicConnection(this,
			url_string, _clientID, username, password, _properties);
	    }
        }
        else if (this instanceof XAQueueConnectionFactory) {
	    if (need_xa) {
		retval = new TibjmsXAQueueConnection(this,
			url_string, _clientID, username, password, _properties);
	    }
	    else {
                retval = new TibjmsQueueConnection(this,
			url_string, _clientID, username, password, _properties);
            }
        }
	else if (this instanceof XAConnectionFactory) {
	    retval = new TibjmsXAConnection(this,
			url_string, _clientID, username, password, _properties);
	}
        else if (this instanceof TopicConnectionFactory) {
            retval = new TibjmsTopicConnection(this,
			url_string, _clientID, username, password, _properties);
        }
        else if (this instanceof QueueConnectionFactory) {
            retval = new TibjmsQueueConnection(this,
			url_string, _clientID, username, password, _properties);
        }
	else if (this instanceof ConnectionFactory) {
	    retval = new TibjmsConnection(this,
			url_string, _clientID, username, password, _properties);
	}
        else {
            // Reached only by an object that implements none of the JMS factory interfaces.
            throw new InternalError("Invalid factory");
        }
	return retval;
    }

    TibjmsConnection
    _createConnection(String username,
                      String password,
                      boolean need_xa)
        throws JMSException
    {
	TibjmsConnection	retval = null;

	// Building the array under _lock keeps two first calls from racing to create it; a null URL
	// that is not a list becomes the default local address.
	synchronized (_lock) {
	    if (_urlStrings == null) {
		if (_isLoadBalanced()) {
		    _urlStrings = parseUrls(_url);
		}
		else {
		    _urlStrings = new String[1];
		    if (_url == null)
			    _urlStrings[0] = "tcp://localhost:7222";
		    else
			    _urlStrings[0] = _url;
		}
	    }
	}

	// try every url and keep the best connection; a failure is only
	// thrown when no connection could be made at all
	for (int i=0; i<_urlStrings.length; i++) {

	    String		url_string = _urlStrings[i];
	    TibjmsConnection	conn = null;

	    try {
		conn = _createImpl(url_string,
                        	   username,
                        	   password,
				   need_xa);
	    }
	    catch (JMSException e) {
		// A failure is swallowed while more URLs remain or a connection already exists. It is
		// rethrown for a single URL, or on the last URL when nothing has connected, so an earlier
		// failure followed by a later success stays silent.
		if ((_urlStrings.length == 1) ||
		    (((i+1 == _urlStrings.length) && (retval == null))))
		{
		    throw e;
		}
	    }

	    if (conn != null) {
	        synchronized (_lock) {
	            // A connection that reports several URLs replaces this slot with its URL string,
	            // and that string also becomes _currentUrl.
	            if (conn.getUrlCount() > 1) {
	                _urlStrings[i] = conn.getUrls();
		        // watch out for array synchronization too
		        _currentUrl = _urlStrings[i];
	            }
	        }

		// The first successful connection always becomes retval, because _isBetter treats a null
		// current best as worse than any connection.
		if (_isBetter(conn, retval)) {
		    // drop the previous best connection
		    if (retval != null) {
			retval.close();
		    }
			
		    retval = conn; // this is the new best connection
		}
		else {
		    conn.close(); // clean up the less-good connection
		}
	    }
	}


        // retval is non-null here, since the loop either rethrew or stored the first success. The
        // trace line is written only when tracing is on for that connection and a proxy host is
        // set.
        if (retval._traceTarget != 0 &&
            _proxyHost != null) {

            TibjmsxTrace.write(retval._traceTarget, 
        "{0} Connection conn={1,number,###0.##} is using SSL proxy host={2} port={3,number,###0.##} username={4}",
            new Object[] {
                                   toString(),
				   new Long(retval._connid),
                                   _proxyHost,
                                   new Long(_proxyPort),
                                   _proxyUsername != null ?
                                   _proxyUsername : "null"
                                   });
        }


	return retval;
    }

    void _processAdmin() {
	if (_url.startsWith("<$admin>:")) {
	    _isAdmin = true;
	    String temp_url = _url.substring("<$admin>:".length());
	    _url = temp_url;
            if (_url == null || _url.length() == 0)
                _url = "tcp://localhost:7222";
	}
    }

    private boolean _isLoadBalanced() {
	return (_url != null) && (_url.indexOf('|') != -1);
    }

    /**
     * Decides whether new_conn should replace cur_conn, and a null cur_conn always loses. If the
     * new server's major version is below 4, a seeded coin flip decides: the seed is the clock
     * divided by the connection id, or by 1 when the id is 0. Otherwise the metric picks the lower
     * connection count (1) or the lower byte rate (2); ties and any other metric keep the current
     * connection.
     */
    private boolean _isBetter(TibjmsConnection new_conn,
			      TibjmsConnection cur_conn) 
    {
	boolean retval = false;

        if (cur_conn == null) {
	    retval = true; // formally "connection better than nothing"
        } 
        else if (new_conn._server_version_major < 4) {
	    Random random_obj = new Random(
                System.currentTimeMillis()/(new_conn._connid == 0 ? 1 : new_conn._connid)
                );
	    // nextInt(100) returns 0..99, and an even draw replaces the current connection, which
	    // happens for half of the possible values.
	    int rand_2 = random_obj.nextInt(100) % 2;
	    retval = 0 == rand_2;
	}
	else {
	    switch (getMetric()) {
	    case 1: // connection count
		retval =
		    new_conn._metric_connections <
		    cur_conn._metric_connections;	
		break;

	    case 2: // byte rate
		retval = new_conn._metric_byte_rate <
		    cur_conn._metric_byte_rate;
		break;
	    }
	}

	return retval;
    }

    /**
     * Returns a new context holding this factory, the credentials and the session mode.
     */
    TibjmsJMSContext
    _createJMSContext(String userName,
                      String password,
                      int    sessionMode)
    {

        return new TibjmsJMSContext(this,
                                    userName,
                                    password,
                                    sessionMode);
    }

    /**
     * Same as _createJMSContext but builds the XA context, which takes no session mode.
     */
    TibjmsXAJMSContext
    _createJMSXAContext(String userName,
                        String password)
    {
        return new TibjmsXAJMSContext(this,
                                      userName,
                                      password);
    }



    // -----------------------------------------------------------------------
    // constructors and url parsing
    // -----------------------------------------------------------------------
    public TibjmsxCFImpl() {
	// The default URL has no admin prefix, so _processAdmin leaves it unchanged and _isAdmin stays
	// false.
	_url = "tcp://localhost:7222";
	_processAdmin();
    }

    /**
     * Splits a '|' list into its URLs in order. Empty pieces before or between separators are
     * kept, but a trailing separator adds nothing: "a||b" gives ["a", "", "b"], "|a" gives ["",
     * "a"] and "a|" gives ["a"]. A string without '|' comes back as a one-element array.
     */
    private static String[]
    parseUrls(String urls)
    {
        Vector<String> ret = new Vector<String>();
        int            i = 0;

        if (urls.indexOf('|') != -1 )
            for (; i < urls.length(); ) {
                String s;
                int idx = urls.indexOf('|', i);
                if (idx == -1) {
                    s = urls.substring(i);
                    i = urls.length();
                } else {
                    s = urls.substring(i, idx);
                    i = idx+1;
                }
                ret.add(s);
            }
        else {
            ret.add(urls);
        }

        String[] ss = new String[ret.size()];

        for(i=0; i<ret.size(); i++)
            ss[i] = ret.elementAt(i);

        return ss;
    }

    /**
     * The property map is copied into a new HashMap, so later changes to the caller's map do not
     * reach the factory, though the values themselves are shared. A null URL becomes the default
     * local address before the admin prefix is checked.
     */
    @SuppressWarnings("unchecked")
    public TibjmsxCFImpl(String url, String clientID, Map properties)
    {
	_url = url;
        _clientID = clientID;

        if (properties != null) {
            _properties = new HashMap();
            _properties.putAll(properties);
        }

        if (_url == null) {
            _url = "tcp://localhost:7222";
        }

	_processAdmin();
    }

    /**
     * Object.clone copies fields shallowly, so the clone shares the _lock object, the properties
     * map and the cached URL array with the original.
     */
    public Object clone()
	throws CloneNotSupportedException
    {
	TibjmsxCFImpl retval = (TibjmsxCFImpl) super.clone();
	return retval;
    }

    // -----------------------------------------------------------------------
    // management API
    // -----------------------------------------------------------------------

    public String getUrl()
    {
	synchronized (_lock) {
	    return _url;
	}
    }

    public String getCurrentUrl()
    {
	synchronized (_lock) {
	    if (_currentUrl != null) {
		return _currentUrl;
	    }

	    return _url;
	}
    }

    public String getClientID()
    {
	synchronized (_lock) {
	    return _clientID;
	}
    }

    /**
     * Load-balancing metric read by _isBetter. It is 0 when _url is not a '|' list; otherwise it
     * is the factory.metric property when that is an Integer, and 1 in every other case, so a Long
     * 2, for example, yields 1.
     */
    public int getMetric()
    {
	synchronized (_lock) {
	    if (!_isLoadBalanced()) {
		return 0;
	    }

	    int metric = 1;  // default
            
            if (_properties != null) {
                Object o = _properties.get("com.tibco.tibjms.factory.metric");
            
                if (o != null) {
                    if (o instanceof Integer) {
                        metric = ((Integer)o).intValue();
                    }
                }
            }

	    return metric;
	}
    }

    /**
     * Returns a shallow copy, so callers can add or remove keys without touching the factory;
     * returns null when no properties were ever set.
     */
    public Map getProperties()
    {
	synchronized (_lock) {
            if (_properties != null) {
                return (Map) _properties.clone();
            }

            return null;
	}
    }

    /**
     * Creates the map on first use. A null or empty name is rejected; a null value is stored, and
     * a repeated name replaces the earlier value.
     */
    void
    _addProperty(String name, Object value)
	throws IllegalArgumentException
    { 
	synchronized (_lock) {
	    if (name == null || name.length() == 0) {
		throw new IllegalArgumentException("null or empty name");
	    }

	    if (_properties == null) {
		_properties = new HashMap();
	    }

	    _properties.put(name, value);
	}
    }

    /**
     * Builds a JNDI reference that names TibjmsAdministeredObjectFactory as its factory and
     * carries the URL as "address", the client ID, and the property map serialized with Java
     * serialization into a binary "properties" address. A null map is still written, as a
     * serialized null.
     */
    public Reference
    getReference() throws NamingException
    {
        Reference ref;

	ref = new Reference(this.getClass().getName(),
			    new StringRefAddr("address", _url),
			    TibjmsAdministeredObjectFactory.class.getName(),
			    null);
	ref.add(new StringRefAddr("clientID", _clientID));

        // the properties map is stored as a serialized binary address
        ByteArrayOutputStream tibpropStream = new ByteArrayOutputStream();

        try {
            new ObjectOutputStream(tibpropStream).writeObject(_properties);
        } catch (IOException e) {
	    // A serialization failure, such as a property value that is not Serializable, surfaces as
	    // a NamingException with the IOException as its root cause.
	    NamingException e2 = 
		new NamingException("Unable to serialize properties object");
       	    e2.setRootCause(e);
       	    throw e2;
        }
        ref.add(new BinaryRefAddr("properties", tibpropStream.toByteArray()));

        return ref;
    }


    // -----------------------------------------------------------------------
    // Externalizable interface
    // -----------------------------------------------------------------------

    public void writeExternal(ObjectOutput oo) 
        throws IOException
    {
        // Stream layout: the Integer version, the URL, the client ID, then a Byte flag of 1
        // followed by the map, or a 0 flag alone; readExternal reads back in exactly this order.
        oo.writeObject(new Integer(externalUID));
	oo.writeObject(_url);
        oo.writeObject(_clientID);
        if (_properties != null) {
            oo.writeObject(new Byte((byte) 1));
            oo.writeObject(_properties);
        } else {
            oo.writeObject(new Byte((byte) 0));
        }
    }

    /**
     * Reads the layout that writeExternal produces, and a stream tagged 1 stops after the client
     * ID. Any constructor of this class runs the field initializers, so _lock holds a fresh
     * object; when the flag is 0, _properties keeps whatever construction left in it.
     */
    public void readExternal(ObjectInput oi) 
        throws IOException,
               ClassNotFoundException
    {
        int uid;

        uid = ((Integer) oi.readObject()).intValue();

        // Any other version stops the read; a first object that is not an Integer fails earlier,
        // with a ClassCastException.
        if (uid != 1 && uid != 2) {
            throw new IOException("Corrupted input buffer");
        }

	_url = (String) oi.readObject();

        _clientID = (String) oi.readObject();

        if (uid > 1) {
            // read properties, if any 
            Byte hasProperties = (Byte) oi.readObject();

            if (hasProperties.byteValue() != (byte) 0) {
                _properties = (HashMap) oi.readObject();
            }
        }
    }

    // -----------------------------------------------------------------------
    // api implementation
    // -----------------------------------------------------------------------

    public String toString()
    {
        String ret = "";

        try
        {
        	if(this instanceof XATopicConnectionFactory)
				ret += "XATopicConnectionFactory";
            else if(this instanceof XAQueueConnectionFactory)
				ret += "XAQueueConnectionFactory";
			else if(this instanceof XAConnectionFactory)
				ret += "XAConnectionFactory";
            else if(this instanceof TopicConnectionFactory)
        			ret += "TopicConnectionFactory";
    		else if(this instanceof QueueConnectionFactory)
				ret += "QueueConnectionFactory";
            else
                ret += "ConnectionFactory";

            ret += "[URL=" + _url + ";clientID=" + _clientID;

            if (_properties != null)
                ret += ";Properties=" + _properties;
            ret += "]";
        }
        catch (Exception e)
        {
            ret = "";
        }

        return ret;
    }

    /**
     * Renders the factory as an XML document: an administered-object root holding one
     * connection-factory element, which gets general and security parameter children only when
     * properties exist. A null URL throws JMSException from _confactNode, and bad certificate data
     * throws IOException from _secParamsNode. Parser or transformer errors are printed to standard
     * error, and the method then returns null.
     */
    public String
    buildXML()
        throws IOException, 
               InternalError,
               JMSException
    {
		Document   xmldoc;
		Element    elm;

	Element    parent_elm;
		DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();
      
        try {
			DocumentBuilder docbuilder = docfactory.newDocumentBuilder();
      
			// root element
			xmldoc  = docbuilder.newDocument();
			parent_elm = xmldoc.createElement("administered-object");
			xmldoc.appendChild(parent_elm);
			elm = parent_elm;

	    // From here elm and parent_elm both refer to the connection-factory element, so the
	    // parameter nodes become its children.
	    parent_elm = _confactNode(xmldoc);
	    elm.appendChild(parent_elm);
	    elm = parent_elm;

	    // _genParamsNode and _secParamsNode read _properties without a null check, so they run
	    // only inside this guard.
	    if (_properties != null) {
	    	_genParamsNode(xmldoc, elm);

		_secParamsNode(xmldoc, elm);
	    }

			// serialize the document
			Transformer transformer = TransformerFactory.newInstance().newTransformer();

			// Only the system DOCTYPE identifier is set; every other output property keeps the
			// transformer default.
			transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.tibco.com/dtd/administered-object.dtd");

			DOMSource          source = new DOMSource(xmldoc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			transformer.transform(source, result);

	    return writer.toString();
		}
		catch (ParserConfigurationException e) {
	    System.err.println(e);
	    e.printStackTrace();
		}
	catch (TransformerConfigurationException e) {
	    System.err.println(e);
	    e.printStackTrace();
		}
		catch (TransformerException e) {
	    System.err.println(e);
	    e.printStackTrace();
		}
        return null;
    }

    /**
     * Adds an authorities element holding the issuer certificates followed by the trusted ones;
     * the element is appended even when neither property is set, and is then empty.
     */
    private void
    _authNode(Document xmldoc,
	      Element  elm)
        throws JMSSecurityException,
               IOException
    {
        Element jelm = xmldoc.createElement("authorities");

	_authNodeEx(xmldoc, jelm, "issuer");
	_authNodeEx(xmldoc, jelm, "trusted");

	elm.appendChild(jelm);
    }

    private void
    _authNodeEx(Document xmldoc,
		Element  elm,
		String   certs_type)
	throws IOException, JMSSecurityException
    {
	String      key = "";
	int         i, encoding;

	if (certs_type.equalsIgnoreCase("trusted"))
	    key = "com.tibco.tibjms.ssl.trusted_certs";
	else 
	if (certs_type.equalsIgnoreCase("issuer"))
	    key = "com.tibco.tibjms.ssl.issuer_certs";
	else
	    return;

	Object o = _properties.get(key);
        if (o == null)
            return;

	Element j, jelm = xmldoc.createElement(certs_type);
	Object  x, y;
	boolean bad = false;

	if (o instanceof String) {
	    j = xmldoc.createElement("certificate");
	    j.setAttribute("encoding", String.valueOf(0));
	    j.setAttribute("base64-data", new String("file://" + (String) o));
	    jelm.appendChild(j);
	}
	else if (o instanceof Vector) {
	    i = 0;
	    while (i < ((Vector) o).size()) {
		encoding = 0;
		String data = null;

		x = ((Vector) o).elementAt(i);
		i++;
		if (x == null) {
		    bad = true;
		    break;
		}

		// A String entry counts as an encoding only when TibjmsSSL maps it to a non-zero value;
		// otherwise it is consumed unused and the following entry is written with encoding 0.
		if (x instanceof String) {
		    encoding = TibjmsSSL.encodingNameToInt((String) x);
		}
		if (x instanceof Number || encoding != 0) {
		    // i already points past the encoding entry, so i > size-1 means no data entry follows
		    // it.
		    if (i > ((Vector) o).size()-1) {
			bad = true;
			break;
		    }

		    // encoding is still 0 here only when x is a Number, so a recognized name takes
		    // priority and the Number supplies the value otherwise.
		    if (encoding == 0) 
			encoding = ((Number) x).intValue();
		}

		// the next element holds the certificate data
		y = ((Vector) o).elementAt(i);
		// Moves past the data entry, so the next pass starts at the following encoding entry.
		i++;

		if (y instanceof String) {
		    data = new String("file://" + (String) y);
		}
		else if (y instanceof byte[]) {
		    data = Tibjmsx.base64Encode((byte[]) y, true);
		}

		j = xmldoc.createElement("certificate");
    		j.setAttribute("encoding", String.valueOf(encoding));
		j.setAttribute("base64-data", data);
		jelm.appendChild(j);
	    }
	}
	else {
	    bad = true;
	}

	if (bad) {
	    throw new JMSSecurityException("Invalid content of '" + key + "'");
	}

        elm.appendChild(jelm);
    }

    /**
     * Builds security-parameters with the SSL settings first. Only when an identity is set does it
     * add a certificates element holding the client identity certificate, its private key, an
     * optional password and the authorities. A JMSException, including JMSSecurityException, is
     * rethrown as IOException with its cause kept. The element is appended even when it ends up
     * empty.
     */
    private void
    _secParamsNode(Document xmldoc,
	           Element  elm)
	throws IOException
    {
        Element jelm = xmldoc.createElement("security-parameters");

	// do the SSL before anything else

	_sslParamsNode(xmldoc, jelm);

	Element     k, l;
			
        Object nl = _properties.get(
            "com.tibco.tibjms.ssl.identity"
            );

        if (nl != null) {
	    k = xmldoc.createElement("certificates");
    
	    l = xmldoc.createElement("client-identity");
    
	    try {
    
		Element j = xmldoc.createElement("certificate");

                // The identity encoding comes from its own property through TibjmsSSL; when that
                // lookup gives null, the attribute is "0".
                Integer integer = TibjmsSSL._getEnvEncoding(
                    _properties,
                    "com.tibco.tibjms.ssl.identity_encoding"
                    );

		if (integer != null) {
		    j.setAttribute("encoding", String.valueOf(integer));
		}
		else {
		    j.setAttribute("encoding", "0");
		}

		String data;

		if (nl instanceof String) {
		    data = new String("file://" + (String) nl);
		}
		else if (nl instanceof byte[]) {
		    data = Tibjmsx.base64Encode(((byte[]) nl), true);
		}
		else {
		    throw new JMSSecurityException("Invalid certificate data");
		}

		j.setAttribute("base64-data", data);
		l.appendChild(j);

		_pkeyNode(xmldoc, l);

                // The password is optional, but when present it must be a String, and it is stored
                // as a plain attribute of client-identity.
                if ( (nl = _properties.get(
				"com.tibco.tibjms.ssl.password"
                        )) != null)
                {
                    if ( !(nl instanceof String) ) {
                        throw new JMSSecurityException(
                            "Invalid value of 'com.tibco.tibjms.ssl.password': must be a String"
                            );
                    }
                    l.setAttribute("password", (String) nl);
                }

		k.appendChild(l);

		// Authorities are written only inside this identity branch, so issuer and trusted
		// certificates without an identity do not appear in the XML.
		_authNode(xmldoc, k);

		jelm.appendChild(k);
	    }
	    catch (JMSException e) {
		throw new IOException(e.getMessage(), e);
	    }
	}
        elm.appendChild(jelm);
    }


    /*********************************************************************
     * _sslParamsNode
     *
     * Add vendor, ciphers, trace, debug-trace, verify-host,
     * verify-hostname and expected-hostname as attributes of an
     * SSL-parameters element, which is only created when at least
     * one of them is set with the expected type.
     *********************************************************************/
    private void
    _sslParamsNode(Document  xmldoc,
		   Element   elm)
    {
	Element k = null;
	Object value;

	if ((value = _properties.get("com.tibco.tibjms.ssl.vendor")) != null) {
	    if (!(value instanceof String)) {
		// defaulting beats reporting
	    }
	    else {
		if (k == null) {
		    k = xmldoc.createElement("SSL-parameters");
		}

		k.setAttribute("vendor", (String) value);
	    }
	}

	if ((value = _properties.get("com.tibco.tibjms.ssl.cipher_suites")) != null) {
	    if (!(value instanceof String)) {
		// defaulting beats reporting
	    }
	    else {
		if (k == null) {
		    k = xmldoc.createElement("SSL-parameters");
		}

		k.setAttribute("ciphers", (String) value);
	    }
	} 

	if ((value = _properties.get("com.tibco.tibjms.ssl.trace")) != null) {
	    if (!(value instanceof Boolean)) {
		// defaulting beats reporting
	    }
	    else {
		if (k == null) {
		    k = xmldoc.createElement("SSL-parameters");
		}

		// Booleans are written as "enabled" or "disabled", and the same mapping applies to every
		// Boolean key below.
		if (((Boolean) value).booleanValue()) {
		    k.setAttribute("trace", "enabled");
		}
		else {
		    k.setAttribute("trace", "disabled");
		}
	    }
	} 

	if ((value = _properties.get("com.tibco.tibjms.ssl.debug_trace")) != null) {
	    if (!(value instanceof Boolean)) {
		// defaulting beats reporting
	    }
	    else {
		if (k == null) {
		    k = xmldoc.createElement("SSL-parameters");
		}

		if (((Boolean) value).booleanValue()) {
		    k.setAttribute("debug-trace", "enabled");
		}
		else {
		    k.setAttribute("debug-trace", "disabled");
		}
	    }
	} 

	if ((value = _properties.get("com.tibco.tibjms.ssl.enable_verify_host")) != null) {
	    if (!(value instanceof Boolean)) {
		// defaulting beats reporting
	    }
	    else {
		if (k == null) {
		    k = xmldoc.createElement("SSL-parameters");
		}

		if (((Boolean) value).booleanValue()) {
		    k.setAttribute("verify-host", "enabled");
		}
		else {
		    k.setAttribute("verify-host", "disabled");
		}
	    }
	} 

	if ((value = _properties.get("com.tibco.tibjms.ssl.enable_verify_hostname")) != null) {
	    if (!(value instanceof Boolean)) {
		// defaulting beats reporting
	    }
	    else {
		if (k == null) {
		    k = xmldoc.createElement("SSL-parameters");
		}

		if (((Boolean) value).booleanValue()) {
		    k.setAttribute("verify-hostname", "enabled");
		}
		else {
		    k.setAttribute("verify-hostname", "disabled");
		}
	    }
	} 

	if ((value = _properties.get("com.tibco.tibjms.ssl.expected_hostname")) != null) {
	    if (!(value instanceof String)) {
		// defaulting beats reporting
	    }
	    else {
		if (k == null) {
		    k = xmldoc.createElement("SSL-parameters");
		}

		k.setAttribute("expected-hostname", (String) value);
	    }
	} 

	if (k != null) {
	    elm.appendChild(k);
	}
    }

    private void
    _pkeyNode(Document xmldoc,
	      Element elm)
	throws JMSException, JMSSecurityException, IOException
    {
        Element   jelm;
        Object    nl;

        nl = _properties.get("com.tibco.tibjms.ssl.private_key");

        if (nl != null) {
            jelm = xmldoc.createElement("private-key");
    
    		Integer integer = TibjmsSSL._getEnvEncoding(
    		    _properties,
    	            "com.tibco.tibjms.ssl.private_key_encoding"
                    );
    
    		if (integer != null) {
    		    jelm.setAttribute("encoding", integer.toString());
    		}
    		else {
    		    jelm.setAttribute("encoding", "0");
    		}
    
            String data;
    
            if (nl instanceof String) {
                data = new String("file://" + (String) nl);
            }
            else if (nl instanceof byte[]) {
    		    data = Tibjmsx.base64Encode((byte[]) nl, true);
            }
            else {
                throw new JMSSecurityException("Invalid private key data");
            }
    
            jelm.setAttribute("base64-data", data);

		    elm.appendChild(jelm);
	    }
    }

	/**
	 * Collects load-balancing, connect, reconnect, multicast and auth-only settings as name/value
	 * parameter elements under one general-parameters element, which is created on the first valid
	 * value and appended only if one exists. Integers are written with toString, Booleans as
	 * enabled or disabled, and the daemon as its String; a value of another type is dropped.
	 * Example: an Integer 3 for attemptcount gives name="connect-attempt-count" value="3", while
	 * the String "3" is omitted.
	 */
	private void
	_genParamsNode(Document xmldoc,
		   Element  elm)
	{
		Element k = null;
		Element j;
		Object value;

		// getMetric reads this same key with the same Integer-only rule, so the written value
		// matches the one connection selection uses for a URL list.
		if ((value = _properties.get("com.tibco.tibjms.factory.metric")) != null) {
			if (!(value instanceof Integer)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "load-balance-metric");
				j.setAttribute("value", ((Integer) value).toString());
		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.connect.attemptcount")) != null) {
			if (!(value instanceof Integer)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "connect-attempt-count");
				j.setAttribute("value", ((Integer) value).toString());
		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.connect.attemptdelay")) != null) {
			if (!(value instanceof Integer)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "connect-attempt-delay");
				j.setAttribute("value", ((Integer) value).toString());
		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.connect.attempttimeout")) != null) {
			if (!(value instanceof Integer)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "connect-attempt-timeout");
				j.setAttribute("value", ((Integer) value).toString());
		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.reconnect.attemptcount")) != null) {
			if (!(value instanceof Integer)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "reconnect-attempt-count");
				j.setAttribute("value", ((Integer) value).toString());
		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.reconnect.attemptdelay")) != null) {
			if (!(value instanceof Integer)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "reconnect-attempt-delay");
				j.setAttribute("value", ((Integer) value).toString());
		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.reconnect.attempttimeout")) != null) {
			if (!(value instanceof Integer)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "reconnect-attempt-timeout");
				j.setAttribute("value", ((Integer) value).toString());
		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.multicast.enabled")) != null) {
			if (!(value instanceof Boolean)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "multicast");

				if (((Boolean) value).booleanValue()) {
				    j.setAttribute("value", "enabled");
				}
				else {
				    j.setAttribute("value", "disabled");
				}

		k.appendChild(j);
			}
		}

		if ((value = _properties.get("com.tibco.tibjms.multicast.daemon")) != null) {
			if (!(value instanceof String)) {
				// defaulting beats reporting
			}
			else {
		if (k == null) {
		    k = xmldoc.createElement("general-parameters");
				}

				j = xmldoc.createElement("parameter");
				j.setAttribute("name", "multicast-daemon");
				j.setAttribute("value", (String) value);
		k.appendChild(j);
			}
		}

                if ((value = _properties.get("com.tibco.tibjms.ssl.auth_only")) != null) {
                        if (!(value instanceof Boolean)) {
                                // defaulting beats reporting
                        }
                        else {
                if (k == null) {
                    k = xmldoc.createElement("general-parameters");
                                }

                                j = xmldoc.createElement("parameter");
                                j.setAttribute("name", "auth-only");

                                if (((Boolean) value).booleanValue()) {
                                    j.setAttribute("value", "enabled");
                                }
                                else {
                                	j.setAttribute("value", "disabled");
                                }

                k.appendChild(j);
                        }
                }

		if (k != null) {
		    elm.appendChild(k);
		}
	}

    /**
     * Creates the connection-factory element with URL, optional client-ID, destination-type and XA
     * attributes. Topic is tested before queue and generic, so an XA topic factory gets
     * destination-type topic with XA enabled. A null URL throws JMSException, and a class that
     * implements no factory interface throws InternalError.
     */
    private Element
    _confactNode(Document xmldoc)
        throws InternalError,
               JMSException
    {
        Element elm = xmldoc.createElement("connection-factory");

        if (_url == null)
            throw new JMSException("URL name must not be NULL.");
        elm.setAttribute("URL", _url);
        if (_clientID != null)
            elm.setAttribute("client-ID", _clientID);
        if (this instanceof XATopicConnectionFactory ||
            this instanceof TopicConnectionFactory) 
            elm.setAttribute("destination-type", "topic");
        else if (this instanceof XAQueueConnectionFactory ||
                 this instanceof QueueConnectionFactory)
            elm.setAttribute("destination-type", "queue");
        else if (this instanceof ConnectionFactory ||
		 this instanceof XAConnectionFactory) {
            elm.setAttribute("destination-type", "generic");
        }
        else
            throw new InternalError("Invalid factory");

        // XA is enabled for any of the three XA interfaces, independently of the destination type
        // chosen above.
        if (this instanceof XATopicConnectionFactory ||
            this instanceof XAQueueConnectionFactory ||
	    this instanceof XAConnectionFactory) 
            elm.setAttribute("XA", "enabled");
        else
            elm.setAttribute("XA", "disabled");

        return elm;
    }

}
