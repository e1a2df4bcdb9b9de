/*
 * Builds JMS connections for a configured server URL list, and describes the same configuration as
 * a JNDI Reference, as an Externalizable stream and as an XML "administered-object" document.
 * _createConnection splits _url on '|' into _urlStrings under _lock the first time it runs.
 * _createImpl then opens one connection per URL, choosing the connection class from the JMS
 * factory interfaces the concrete subclass implements. _isBetter keeps one winner, and every other
 * connection is closed. The _properties map feeds connection creation, getMetric, getReference,
 * the external form and the XML builders, which read typed entries by key and skip entries of the
 * wrong type.
 */
package com.tibco.tibjms;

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

public abstract class TibjmsxCFImpl implements TibjmsXMLConst, Externalizable, Cloneable {

  /**
   * Version tag that writeExternal writes first; readExternal accepts this value or 1, and only
   * streams above 1 carry the properties flag byte and the map.
   */
  private static final int externalUID = 2;

  public String           _url        = null;
  public HashMap          _properties = null;
  public String           _clientID   = null;
  /**
   * Set only by _processAdmin; writeExternal does not write it and readExternal does not read it
   * back.
   */
  boolean                 _isAdmin    = false;

  transient String        _currentUrl = null; // contains URL for a current connection
  /**
   * Transient, so it is not serialized; Externalizable restoration goes through the public no-arg
   * constructor, so field initializers run and a restored factory gets its own lock.
   */
  transient Object        _lock       = new Object();
  /**
   * _createConnection parses _url into this array only while it is null; afterwards an entry may
   * be replaced by the URL list that a connection reports.
   */
  transient String[]      _urlStrings = null; // this is used with _url to create a new 
					      // connection

  public String _getCurrentUrl() {
    // Falls back to the configured _url when no current-connection URL has been recorded in
    // _currentUrl.
    synchronized(_lock) {
      if (_currentUrl != null)
        return _currentUrl;
      return _url;
    }
  }
  
  /**
   * Opens one connection to a single URL. The instanceof chain tests the XA subtypes before their
   * plain parents, because in JMS an XA topic or queue factory also implements the plain
   * interfaces. For XA topic and queue factories, check_xa picks the XA connection class,
   * otherwise the plain one; for example, an XATopicConnectionFactory called with check_xa false
   * yields a TibjmsTopicConnection. A generic XAConnectionFactory ignores check_xa. Each
   * connection receives this factory, _clientID and the _properties map.
   */
  private TibjmsConnection _createImpl(String url, 
				       String username, 
				       String password, 
				       boolean check_xa)
    throws JMSException 
  {
    String expirationDate = null;
    // A non-null string from Tibjmsx.checkExpire stops creation before any connection object is
    // built, and that string is placed in the exception message.
    if ((expirationDate = Tibjmsx.checkExpire()) != null) {
        throw new JMSException("This Beta software has expired on " +
          expirationDate + ". " +
          "Please contact Examplesoft Ltd. to obtain a replacement.");
    } // end if bad date

    TibjmsConnection conn = null;

    if (this instanceof XATopicConnectionFactory) { 
      if (check_xa) 
	conn = new com.tibco.tibjms.TibjmsXATopicConnection (this, 
							     url, 
							     _clientID, 
							     username,  
							     password, 
							     _properties);
      else 
	conn = new com.tibco.tibjms.TibjmsTopicConnection(this, 
							  url, 
							  _clientID, 
							  username,  
							  password, 
							  _properties);
    }
    else if (this instanceof XAQueueConnectionFactory) { 
      if (check_xa) 
	conn = new com.tibco.tibjms.TibjmsXAQueueConnection (this, 
							     url, 
							     _clientID, 
							     username,  
							     password, 
							     _properties);
      else
	conn = new com.tibco.tibjms.TibjmsQueueConnection(this, 
							  url, 
							  _clientID, 
							  username,  
							  password, 
							  _properties);
    }
    else if (this instanceof XAConnectionFactory) { 
      conn = new com.tibco.tibjms.TibjmsXAConnection (this, 
						      url, 
						      _clientID, 
						      username,  
						      password, 
						      _properties);
    }
    else if (this instanceof TopicConnectionFactory) 
      conn = new com.tibco.tibjms.TibjmsTopicConnection(this, 
							url, 
							_clientID, 
							username,  
							password, 
							_properties);
    else if (this instanceof QueueConnectionFactory)
      conn = new com.tibco.tibjms.TibjmsQueueConnection(this, 
							url, 
							_clientID, 
							username,  
							password, 
							_properties);
    else if (this instanceof ConnectionFactory) 
      conn  = new TibjmsConnection(this, 
				   url, 
				   _clientID, 
				   username,  
				   password, 
				   _properties);
    else throw new InternalError("Invalid factory");
    
    return conn;
  } // end _createImpl

  TibjmsConnection _createConnection(String username, String password, boolean check_xa)
    throws JMSException {
    TibjmsConnection connection = null;
    TibjmsConnection tmpconn    = null;
    int              i          = 0;

    // Parsing happens once under the lock, and the loop below runs outside it and reads the array
    // directly. Without a '|' the whole _url becomes the single entry.
    synchronized(_lock) {
      if (_urlStrings == null) {
        if ((_url == null) || (_url.indexOf('|') == -1)) {
          _urlStrings = new String[1];
          if (_url == null)
            _urlStrings[0] = "tcp://localhost:7222";
          else _urlStrings[0] = _url;
        }
        else _urlStrings = parseUrls(_url);
      }
    }
      
    for (i= 0; i< _urlStrings.length; i++) {
      String url = _urlStrings[i];
      tmpconn    = null;

      try {
        tmpconn = _createImpl(url, username, password, check_xa);
      }
      catch (JMSException e) {
        // When the last URL fails, a connection already kept is returned instead.
        if (_urlStrings.length == 1 ||
            (i+1 == _urlStrings.length && connection == null))
          throw e;
      }

      // _createImpl either returns a new connection or throws, so this only skips URLs whose
      // attempt threw and was swallowed above.
      if (tmpconn == null) continue;

      synchronized(_lock) {
        // A connection that reports more than one URL overwrites this slot with its own URL list,
        // so the next _createConnection call uses that list for this entry.
        if (tmpconn.getUrlCount() > 1)
          _urlStrings[i] = tmpconn.getUrls();
      }

      // The first successful connection is kept because _isBetter returns true while nothing is
      // held; a later one replaces it only when _isBetter prefers the newcomer.
      if (_isBetter(tmpconn, connection)) {
        if (connection != null) {
          connection.close();
        }
        
        connection = tmpconn;
      }
      else {
        tmpconn.close();
      }
    } // end for each url

    return connection;
  } // end _createConnection

  void _processAdmin() {
    if (_url.startsWith("<$admin>:")) {
      _isAdmin = true;
      _url = _url.substring("<$admin>:".length());
      if (_url == null || _url.length() == 0)
          _url = "tcp://localhost:7222";
    }
  } // end _processAdmin

  /**
   * Returns true when nothing is held yet. For servers whose major version is below 4, the choice
   * is a coin flip: a Random is seeded with the current time divided by the connection id, with an
   * id of 0 replaced by 1 to avoid dividing by zero, and an even draw from 0..99 counts as better.
   * Otherwise getMetric decides: metric 1 compares connection counts, metric 2 compares byte
   * rates, and the lower value wins.
   */
  private boolean _isBetter(TibjmsConnection currentConn, TibjmsConnection prevConn) {
    boolean better = false;

    if (prevConn == null) return true; 

    if (currentConn._server_version_major < 4) {
       // for old servers pick randomly
       Random r  = new Random(System.currentTimeMillis() / 
                              ((currentConn._connid == 0)?1:currentConn._connid));
       int    rn = r.nextInt(100);

       better =  ((rn % 2) == 0);
    }
    else {
       // for newer servers use the metric
       switch (getMetric()) {
       case 1:
           better = (currentConn._metric_connections < prevConn._metric_connections);
       break;
       case 2:
           better = (currentConn._metric_byte_rate < prevConn._metric_byte_rate);
       break;
       // Metric 0, which getMetric returns when nothing is configured, lands here together with
       // any unknown value, so the connection already held is kept.
       default: 
	   better = false;
       }
    }

    return better;
  } // end _isBetter

  /**
   * Default factory for the local server on port 7222; that URL carries no admin prefix, so
   * _isAdmin stays false.
   */
  public TibjmsxCFImpl() {
      _url = "tcp://localhost:7222";
      _processAdmin();
  }

  private static String[] parseUrls(String urlstring) {
    String s                   = null;
    int    idx                 = 0;
    Vector urlVec              = new Vector();
    String [] parsedUrlStrings = null;

    if (urlstring.indexOf('|') != -1) {
      idx = 0;
      while (idx < urlstring.length()) {
	int idx2 = urlstring.indexOf('|', idx);
	// An idx2 of -1 marks the last segment; the break below is needed because idx2+1 would reset
	// idx to 0 and the loop would never end.
	if (idx2 == -1) s = urlstring.substring(idx);
	else s = urlstring.substring(idx, idx2);
        urlVec.add(s);
        idx = idx2+1;
	if (idx2 == -1) break;
      }
    }
    else {
      urlVec.add(urlstring);
    }

    parsedUrlStrings = new String[urlVec.size()];
    for (int i=0; i< urlVec.size(); i++) {
      parsedUrlStrings[i] = (String)(urlVec.elementAt(i));
    } 

    return parsedUrlStrings;
  } // end parseUrls

  /**
   * Copies props into a new HashMap, so keys the caller later adds to or removes from its own map
   * do not reach this factory. A null props leaves _properties null, which makes buildXML skip all
   * optional sections. A null url falls back to the default before _processAdmin, which needs a
   * non-null string.
   */
  public TibjmsxCFImpl(String url, String clientID, Map props) {
    _url = url;
    _clientID = clientID;
    if (props != null) {
      _properties = new HashMap();
      _properties.putAll(props);
    }
    
    if (_url == null) _url = "tcp://localhost:7222";
    _processAdmin();
  }

  public Object clone() throws CloneNotSupportedException {
    // Object.clone makes a shallow copy, so the clone shares the _properties map, _lock and the
    // _urlStrings array with this factory, and a change to those objects through one is seen
    // through the other.
    return (TibjmsxCFImpl) super.clone();
  }
    
  public String getUrl() {
    synchronized(_lock) {
      return _url;
    }
  }

  /**
   * Returns the same result as _getCurrentUrl.
   */
  public String getCurrentUrl() {
    synchronized(_lock) {
      if (_currentUrl != null)
          return _currentUrl;

      return _url;
    }
  }

  public String getClientID() {
    synchronized(_lock) {
	return _clientID;
    }
  }

  /**
   * Get the configured load balance metric.
   * If the factory has no metric configured, 0 is returned.
   */
  public int getMetric() {
    // Reads the factory metric property under the lock. A missing map, a missing key or a
    // non-Integer value all give 0, which _isBetter treats as keeping the first connection.
    // Example: an Integer 2 selects byte-rate balancing.
    Object val;
    synchronized(_lock) {
      val = 0;

      if (_properties != null) {
        val = _properties.
            get("com.tibco.tibjms.factory.metric");

        if ((val == null)             || 
            !(val instanceof Integer)) val = 0;
      }
    }
    
    return ((Integer)val).intValue();
  }
    
  /**
   * Returns a shallow copy, so callers can add or remove keys without touching the factory's map,
   * although the value objects are shared; returns null when no properties were given.
   */
  public Map getProperties() {
    synchronized (_lock) {
	if (_properties != null)
	    return (Map)_properties.clone();
	return null;
    }
  }
    
  // Return a JNDI Reference object suitable for storing this factory
  // in a naming service.  

  public Reference getReference() throws NamingException {
      // The reference records the concrete class name, _url as "address", and the
      // administered-object factory class, which is resolved on first use and cached in the static
      // field below. clientID is added as a string entry, and the whole properties map as
      // Java-serialized bytes; a null map is serialized as a null reference.
      Reference ref = new Reference(this.getClass().getName(),
				    new StringRefAddr("address", _url),
				    ((administeredObjectFactoryClass == null) ?
				     (administeredObjectFactoryClass = 
				      classForName("com.tibco.tibjms.naming.TibjmsAdministeredObjectFactory")) :
				     administeredObjectFactoryClass).
				    getName(),  // Factory class name
				    null);      // Factory location

      // add additional ref addr's
      
      ref.add(new StringRefAddr("clientID",  // Property Name
			      _clientID)); // Property Value

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream ios;
      try {
	  ios = new ObjectOutputStream(bos);
	  ios.writeObject(_properties);
      } catch (IOException ioe) {
	  // A serialization failure surfaces as a NamingException that carries the IOException as its
	  // root cause.
	  NamingException ne = new NamingException("Unable to serialize properties object");
	  ne.setRootCause(ioe);
	  throw ne;
      }

      ref.add(new BinaryRefAddr("properties",  // Property Name
				bos.toByteArray())); // Property Value
      return ref;
  }

  // ---------- Externalizable interface methods ----------------        

  public void writeExternal(ObjectOutput out) throws IOException {
    // Stream layout: an Integer version, the URL, the client ID, then a Byte flag of 1 followed by
    // the map when properties exist, or a flag of 0 alone. readExternal must read in exactly this
    // order.
    out.writeObject(new Integer(externalUID));
    out.writeObject(_url);
    out.writeObject(_clientID);
    if (_properties != null) {
      out.writeObject(new Byte((byte) 0x01));
      out.writeObject(this._properties);
    } else {
      out.writeObject(new Byte((byte) 0x00));
    }
  }
    
  /**
   * Accepts version 1 streams, which hold only the URL and client ID, and version 2 streams, which
   * add the flag byte. Any other Integer version fails with IOException. A zero flag leaves
   * _properties unchanged. _processAdmin is not run here, so the URL is stored exactly as read.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int externalVersion = ((Integer)in.readObject()).intValue();

    if (externalVersion != 1 && 
        externalVersion != externalUID) 
        throw new IOException("Corrupted input buffer");

    _url = (String) in.readObject();
    _clientID = (String) in.readObject();
    if (externalVersion > 1) {
      if (((Byte)in.readObject()).byteValue() != 0x00) {
        _properties = (HashMap) in.readObject();
      }
    }
  }

  public String toString() {
    String buf = "";
    try {
      if (this instanceof XATopicConnectionFactory)
        buf += "XATopicConnectionFactory";
      else if (this instanceof XAQueueConnectionFactory)
        buf += "XAQueueConnectionFactory";
      else if (this instanceof XAConnectionFactory)
        buf += "XAConnectionFactory";
      else if (this instanceof TopicConnectionFactory)
        buf += "TopicConnectionFactory";
      else if (this instanceof QueueConnectionFactory)
        buf += "QueueConnectionFactory";
      else 
        buf += "ConnectionFactory";
      
      buf += "[URL=" + _url;
      buf += ";clientID=" + _clientID;
      if (_properties != null)
        buf += ";Properties=" + _properties;
      buf += "]";
    }
    catch (Exception e) {
      return "";
    }
    return buf;
  } // end toString

  /**
   * Produces an administered-object document whose root holds one connection-factory element;
   * general and security sections are added only when _properties is non-null, and the output text
   * carries a DOCTYPE system identifier. Parser and transformer failures are printed and give a
   * null result. A JMSException from _confactNode and an IOException from the security section
   * reach the caller.
   */
  public String buildXML ()
    throws IOException, InternalError, JMSException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try {
      DocumentBuilder docBuilder = dbf.newDocumentBuilder();
      Document doc = docBuilder.newDocument();

      Element root = doc.createElement("administered-object");
      doc.appendChild(root);

      Element confactElement = _confactNode(doc);
      root.appendChild(confactElement);

      // backbone is the connection-factory element, so the optional sections become its children:
      // general parameters first, then security parameters.
      Element backbone = confactElement;
      /*
       * generate optional elements
       */
      if (_properties != null) {
	_genParamsNode(doc, backbone);
        _secParamsNode(doc, backbone);
      }

      TransformerFactory tfactory = TransformerFactory.newInstance();
      Transformer transformer;

      /*
       * get doctype with the path to dtd
       */
      transformer = tfactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://dtd.example/administered-object.dtd");

      DOMSource source = new DOMSource(doc);
      StringWriter writer = new StringWriter();
      StreamResult result = new StreamResult(writer);
      transformer.transform(source, result);

      return (writer.toString());
    }
    catch (ParserConfigurationException pce) { System.err.println(pce); pce.printStackTrace(); }
    catch (TransformerConfigurationException tce) { System.err.println(tce); tce.printStackTrace(); }
    catch (TransformerException tse) { System.err.println(tse); tse.printStackTrace(); }
    
    return (null);
    
  } // end buildXML

  private void _trustedNode(Document doc, Element backbone)
      throws IOException, JMSSecurityException
  {
    Object obj;
    Element trustn;

    if ((obj = _properties.get("com.tibco.tibjms.ssl.trusted_certs")) == null)
      return;
    trustn = doc.createElement("trusted");
    
    if (obj instanceof Vector) {
      Vector vobj = (Vector) obj;
      int i = 0;
      while (i < vobj.size()) {
        String certAttr;
        Element cert;
        
        // the encoding stays 0 unless a known encoding name is given
        int eintval = 0;

        // Check the encoding of this cert
        obj = vobj.elementAt(i); i++;
        if (obj == null)
          throw new JMSSecurityException("Invalid content of '" +
                                         "com.tibco.tibjms.ssl.trusted_certs" + "'");
        if (obj instanceof String) {
          if (!((String) obj).equals("unknown") )
            eintval = TibjmsSSL.encodingNameToInt((String) obj);
        }
          
        // Now derive the raw pointer..
        if (i > (vobj.size()-1))
          throw new JMSSecurityException("Invalid content of '" +
                                         "com.tibco.tibjms.ssl.trusted_certs" + "'");
        // The index check above guarantees that this data element exists; for a Vector of size 3,
        // the second pair has no data and fails that check.
        obj = vobj.elementAt(i); i++;
        if (obj instanceof String)
          certAttr = new String("file://" + ((String) obj));
        else if (obj instanceof byte[])
          certAttr = Tibjmsx.base64Encode((byte[]) obj);
        else certAttr = null;

        cert = doc.createElement("certificate");
        cert.setAttribute("encoding", String.valueOf(eintval));
        cert.setAttribute("base64-data", certAttr);
        trustn.appendChild(cert);
      } // end while

      Element auth = doc.createElement("authorities");
      auth.appendChild(trustn);
      backbone.appendChild(auth);
    }
    else {
      throw(new JMSSecurityException("Invalid value of '" + "com.tibco.tibjms.ssl.trusted_certs" + 
                                         "': must be Vector"));
    } // ee is vector or not
  } // end _trustedNode

  /**
   * Builds security-parameters and appends it to backbone even when it ends up empty. SSL
   * attributes come first. The client identity section, holding the certificate, private key,
   * optional password and trusted authorities, is built only when the identity property is set, so
   * trusted certificates appear only alongside an identity. A null identity encoding is written as
   * "0".
   */
  private void _secParamsNode(Document doc, Element backbone)
      throws IOException
  {
    Object o3;
    Element secnode = doc.createElement("security-parameters");
    _sslParamsNode(doc, secnode);
    if ((o3 = _properties.get("com.tibco.tibjms.ssl.identity")) != null) {
      Object clearkey = null;
      Element scerts;
      Element cli;
      Object obj;
      
      scerts = doc.createElement("certificates");
      clearkey = o3;
       
      Element cc;
      try {
        cli  = doc.createElement("client-identity");
        cc   = doc.createElement("certificate");

        // Derive the identity encoding.
        Integer idEncoding = TibjmsSSL._getEnvEncoding(_properties,
                                                               "com.tibco.tibjms.ssl.identity_encoding");
        
        if (idEncoding != null)
          cc.setAttribute("encoding", idEncoding.toString());
        else cc.setAttribute("encoding", "0");

        // identity is a path to file or a buffer
        String certAttr = null;

        if (clearkey instanceof String) {
          certAttr = new String("file://" +((String) clearkey));
        }
        else if (clearkey instanceof byte[]) {
          certAttr = Tibjmsx.base64Encode((byte[]) clearkey);
        }
        else {
          throw new JMSSecurityException("Invalid certificate data");
        }

        cc.setAttribute("base64-data", certAttr);
        
        cli.appendChild(cc);
        _pkeyNode(doc, cli);
            
        if ((obj = _properties.get("com.tibco.tibjms.ssl.password")) != null) {
          if (!(obj instanceof String))
            throw new JMSSecurityException("Invalid value of '" + "com.tibco.tibjms.ssl.password" + "': must be a String");
          cli.setAttribute("password", (String)obj);
        }
            
        scerts.appendChild(cli);
        _trustedNode(doc, scerts);
        secnode.appendChild(scerts);

      }
      catch (JMSException je) {
        // Any JMSException from the identity, private key, password or trusted-certificate steps
        // is printed and rethrown as an IOException that keeps the original as its cause, matching
        // this method's throws clause.
        System.err.println(je); je.printStackTrace();
        IOException ioe = new IOException(je.getMessage());
        ioe.initCause(je);
        throw ioe;
      }
    }
    
    backbone.appendChild(secnode);
  } // end _secParamsNode
    
  /**
   * Collects optional SSL settings as attributes of one SSL-parameters element, created when the
   * first setting is found and appended only if at least one was found. Each key is used only when
   * its value has the expected type: Strings for vendor, ciphers and expected hostname, Booleans
   * written as "enabled" or "disabled", and Integers for the renegotiation size and interval.
   */
  private void _sslParamsNode(Document doc, Element ecnode) {
    Object obj;
    Element sslParams = null;

    obj = TibjmsxCFImpl.this._properties.get("com.tibco.tibjms.ssl.vendor");

    if ((obj != null) && obj instanceof String) {
      if (sslParams == null) 
        sslParams = doc.createElement("SSL-parameters");
      sslParams.setAttribute("vendor", (String) obj);
    }

    obj = TibjmsxCFImpl.this._properties.get("com.tibco.tibjms.ssl.cipher_suites");
    if ((obj != null) && obj instanceof String) {
      if (sslParams == null) 
          sslParams = doc.createElement("SSL-parameters");
      sslParams.setAttribute("ciphers", (String) obj);
    }

    obj = TibjmsxCFImpl.this._properties.get("com.tibco.tibjms.ssl.enable_verify_host");
    if ((obj != null) && obj instanceof Boolean) {
      if (sslParams == null)
	  sslParams = doc.createElement("SSL-parameters");
      if (((Boolean) obj).booleanValue() == true)
        sslParams.setAttribute("verify-host", "enabled");
      else
        sslParams.setAttribute("verify-host", "disabled");
    }

    obj = TibjmsxCFImpl.this._properties.get("com.tibco.tibjms.ssl.enable_verify_hostname");
    if ((obj != null) && obj instanceof Boolean) {
      if (sslParams == null) 
        sslParams = doc.createElement("SSL-parameters");
      if (((Boolean) obj).booleanValue() == true)
        sslParams.setAttribute("verify-hostname", "enabled");
      else
        sslParams.setAttribute("verify-hostname", "disabled");
    }

    obj = TibjmsxCFImpl.this._properties.get("com.tibco.tibjms.ssl.expected_hostname");
    if ((obj != null) && obj instanceof String) {
      if (sslParams == null)
          sslParams = doc.createElement("SSL-parameters");
      sslParams.setAttribute("expected-hostname", (String)obj);
    }

    if ((obj = TibjmsxCFImpl.this._properties.get("com.tibco.tibjms.ssl.renegotiate_size")) != null 
        && obj instanceof Integer) {
      if (sslParams == null)
          sslParams = doc.createElement("SSL-parameters");
      sslParams.setAttribute("renegotiate-size", obj.toString());
    }

    if ((obj = TibjmsxCFImpl.this._properties.get("com.tibco.tibjms.ssl.renegotiate_interval")) != null 
        && obj instanceof Integer) {
      if (sslParams == null)
          sslParams = doc.createElement("SSL-parameters");
      sslParams.setAttribute("renegotiate-interval", obj.toString());
    }

    if (sslParams != null)
      ecnode.appendChild(sslParams);
    

    return;
  } // end _sslParamsNode

  private void _pkeyNode(Document doc, Element backbone)
      throws JMSException, JMSSecurityException, IOException {
    Element cli;
    Object obj;

    if ((obj = _properties.get("com.tibco.tibjms.ssl.private_key")) != null) {
      cli = doc.createElement("private-key");
      
      // derive the private key encoding
      Integer pkeyEncoding = TibjmsSSL._getEnvEncoding(_properties,
                                                           "com.tibco.tibjms.ssl.private_key_encoding");
      if (pkeyEncoding != null)
        cli.setAttribute("encoding", pkeyEncoding.toString());
      else cli.setAttribute("encoding", "0");

      String certAttr = null;
      if (obj instanceof String) {
        certAttr = new String("file://" + ((String) obj));
      }
      else if (obj instanceof byte[]) {
        certAttr = Tibjmsx.base64Encode((byte[]) obj);
      }
      else {
        throw new JMSSecurityException("Invalid private key data");
      }
        
      cli.setAttribute("base64-data", certAttr);
      backbone.appendChild(cli);
    }
  } // end _pkeyNode

  /**
   * Turns selected factory, connect and reconnect properties into parameter elements, in a fixed
   * order: username, password, load-balance-metric, then the connect and reconnect attempt counts
   * and delays. Credentials must be Strings and the rest Integers; values of other types are
   * skipped. general-parameters is appended only if at least one parameter was written.
   */
  private void _genParamsNode(Document doc, Element backbone) {
    Object obj1;
    Element elergen = null;

    if ((obj1= _properties.
	 get("com.tibco.tibjms.factory.username")) != null
	 && obj1 instanceof String) {
      if (elergen == null) 
        elergen = doc.createElement("general-parameters");
      Element elergenp = doc.createElement("parameter");
      elergenp.setAttribute("name", "username");
      elergenp.setAttribute("value", (String)obj1);
      elergen.appendChild(elergenp);
    }

    if ((obj1 = _properties.
	 get("com.tibco.tibjms.factory.password")) != null
        && obj1 instanceof String) {
        
      if (elergen == null) 
	  elergen = doc.createElement("general-parameters");
      Element elergenp = doc.createElement("parameter");
      elergenp.setAttribute("name", "password");
      elergenp.setAttribute("value", (String)obj1);
      elergen.appendChild(elergenp);
    }
      
    if ((obj1 = _properties.
	 get("com.tibco.tibjms.factory.metric")) != null
        && obj1 instanceof Integer) {
        
      if (elergen == null) 
	  elergen = doc.createElement("general-parameters");
      Element elergenp = doc.createElement("parameter");
      elergenp.setAttribute("name", "load-balance-metric");
      elergenp.setAttribute("value", obj1.toString());
      elergen.appendChild(elergenp);
    }

    if ((obj1 = _properties.
	 get("com.tibco.tibjms.connect.attemptcount")) != null
        && obj1 instanceof Integer) {
        
      if (elergen == null) 
	  elergen = doc.createElement("general-parameters");
      Element elergenp = doc.createElement("parameter");
      elergenp.setAttribute("name", "connect-attempt-count");
      elergenp.setAttribute("value", obj1.toString());
      elergen.appendChild(elergenp);
    }

    if ((obj1 = _properties.
	 get("com.tibco.tibjms.connect.attemptdelay")) != null
        && obj1 instanceof Integer) {
        
      if (elergen == null) 
	  elergen = doc.createElement("general-parameters");
      Element elergenp = doc.createElement("parameter");
      elergenp.setAttribute("name", "connect-attempt-delay");
      elergenp.setAttribute("value", obj1.toString());
      elergen.appendChild(elergenp);
    }

    if ((obj1 = _properties.
	 get("com.tibco.tibjms.reconnect.attemptcount")) != null
        && obj1 instanceof Integer) {
        
      if (elergen == null) 
	  elergen = doc.createElement("general-parameters");
      Element elergenp = doc.createElement("parameter");
      elergenp.setAttribute("name", "reconnect-attempt-count");
      elergenp.setAttribute("value", obj1.toString());
      elergen.appendChild(elergenp);
    }

    if ((obj1 = _properties.
	 get("com.tibco.tibjms.reconnect.attemptdelay")) != null
        && obj1 instanceof Integer) {
        
      if (elergen == null) 
	  elergen = doc.createElement("general-parameters");
      Element elergenp = doc.createElement("parameter");
      elergenp.setAttribute("name", "reconnect-attempt-delay");
      elergenp.setAttribute("value", obj1.toString());
      elergen.appendChild(elergenp);
    }
 
    if (elergen != null)
      backbone.appendChild(elergen);
  } // end _genParamsNode

  /**
   * The URL is required, so a null _url aborts buildXML with a JMSException. destination-type is
   * topic, queue or generic, and XA is enabled for any of the three XA interfaces. Example: an
   * XATopicConnectionFactory yields destination-type "topic" with XA "enabled".
   */
  private Element _confactNode(Document doc)
      throws InternalError, JMSException
  {
    Element confact = doc.createElement("connection-factory");

    if (_url == null) {
      throw new JMSException("URL name must not be NULL.");
    }
    confact.setAttribute("URL", _url);

    if (_clientID != null)
      confact.setAttribute("client-ID", _clientID);

    if (this instanceof XATopicConnectionFactory ||
        this instanceof TopicConnectionFactory)
      confact.setAttribute("destination-type", "topic");
    else if (this instanceof XAQueueConnectionFactory ||
        this instanceof QueueConnectionFactory)
      confact.setAttribute("destination-type", "queue");
    else if (this instanceof ConnectionFactory ||
        this instanceof XAConnectionFactory)
      confact.setAttribute("destination-type", "generic");
    else throw new InternalError("Invalid factory");
      
    if (this instanceof XATopicConnectionFactory ||
        this instanceof XAQueueConnectionFactory ||
        this instanceof XAConnectionFactory)
      confact.setAttribute("XA", "enabled");
    else
      confact.setAttribute("XA", "disabled");
      
    return confact;
  } // end _confactNode

  // Loads a class by name; a missing class becomes a NoClassDefFoundError.
  static Class classForName(String classname) {
      try {
	  return Class.forName(classname);
      } catch (ClassNotFoundException e) {
	  throw new NoClassDefFoundError(e.getMessage());
      }
  }
  
  // cache it
  static Class administeredObjectFactoryClass = null;

} // end class TibjmsxCFImpl
