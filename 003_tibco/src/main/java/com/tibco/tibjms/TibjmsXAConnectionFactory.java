package com.tibco.tibjms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;
import javax.naming.Referenceable;

/**
 * TibjmsXAConnectionFactory class<BR>
*
 *<P>
 * Interface javax.jms.XAConnectionFactory implementation class<BR>
 *<P>
 * @see javax.jms.XAConnectionFactory
 */
public class TibjmsXAConnectionFactory extends TibjmsxCFImpl
  implements XAConnectionFactory, Cloneable, Serializable, Referenceable 
{
  private static final long serialVersionUID = 1L;

  //---------------------------------------------------------------------
  // ConnectionFactory methods

  /**
     * Creates an XAConnection with default user identity. 
     * 
     * @return A newly created XAConnection
     *
     * @throws JMSException - if JMS implementation fails to create an XAConnection
     *
     * @see Connection#start()
     * @see javax.jms.Connection#close()
     */
    public XAConnection createXAConnection() throws JMSException {
		// Third argument true requests an XA connection; the cast relies on that.
		XAConnection conn =  ( XAConnection )_createConnection(null, null, true);
		// Check if trace is enabled
		if( ((TibjmsConnection)conn)._traceTarget != 0 )
		{

	  		// Trace connection id and UTC offset
	  		TibjmsxTrace.write (((TibjmsConnection)conn)._traceTarget, "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
					new Object [] { this.toString(), "XA", 
                                        new Long (((TibjmsConnection)conn)._connid),
                                        "",
                                        "",
                                        new Long( ((TibjmsConnection)conn)._getUTCoffset() ) 
                                      });
		}
	
		return conn;
   }

    /**
     * Creates an XAConnection with specified user identity. 
     * 
     * @param userName the caller's user name
     * @param password the caller's password
     * 
     * @return A newly created XAConnection
     *
     * @throws JMSException - if JMS implementation fails to create an XAConnection
     *
     * @see Connection#start()
     * @see javax.jms.Connection#close()
     */
   public XAConnection createXAConnection(String userName, String password)  throws JMSException
   {
		// Same as above with credentials; only the user name, or "{not set}" when null, is written
		// to the trace.
		XAConnection conn =  ( XAConnection )_createConnection(userName, password, true);
		
		// Check if trace is enabled
		if( ((TibjmsConnection)conn)._traceTarget != 0 )
		{
			// Trace connection id, user and UTC offset
			TibjmsxTrace.write (((TibjmsConnection)conn)._traceTarget, "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
					  new Object [] { this.toString(), "XA",
                                        new Long (((TibjmsConnection)conn)._connid),
					"user=", 
					userName != null ? userName : "{not set}",
					new Long( ((TibjmsConnection)conn)._getUTCoffset() ) 
                                      });
		}
    
		return conn;
    }

  /**
	 * Creates an XAJMSContext with default user identity.
	 *
	 * @return A newly created XAJMSContext
	 */
   public XAJMSContext createXAContext() {
   		// Null credentials mean the factory's default identity is used.
   		return _createJMSXAContext(null, null);
   }

  /**
	 * Creates an XAJMSContext with specified user identity.
	 *
	 * @param userName the caller's user name
	 * @param password the caller's password
	 *
	 * @return A newly created XAJMSContext
	 */

   public XAJMSContext createXAContext(String userName, String password) {
	   return _createJMSXAContext(userName, password);
   }


   /**
	 * Creates a TibjmsConnection based on this connection factory.
	 *<P>
	 *
	 * @return     a TibjmsConnection object based on this connection factory.
	 *
	 * @exception JMSException If the connection cannot be created.
	 */
   public Connection createConnection() throws JMSException  { 
	   	// Third argument false: this creates an ordinary, non-XA connection even though the
	   	// factory is an XA factory.
	   	return _createConnection(null, null, false);
   }

  /**
	 * Creates a TibjmsConnection based on this connection factory.
	 *<P>
	 * @param userName Authentication user.
	 * @param password Authentication password.
	 *
	 * @return     a TibjmsConnection object based on this connection factory.
	 *
	 * @exception JMSException If the connection cannot be created.
	 */
  public Connection  createConnection(String userName, String password) throws JMSException 
  { 
	  return _createConnection(userName, password, false);
  }


  //---------------------------------------------------------------------
  // Constructors

  /**
   * Constructor.
   */
  public TibjmsXAConnectionFactory() { super (); } 

  /**
   * Constructor with server URL. 
   *
   * @param          serverUrl Server URL.
   */
  public TibjmsXAConnectionFactory(String serverUrl) { super(serverUrl, null, null); }

  /**
   * Constructor with server URL and client ID. 
   *
   * @param          serverUrl Server URL.
   * @param          clientID ID to be set for all connections created.
   */
  public TibjmsXAConnectionFactory(String serverUrl, String clientID) { 
      super(serverUrl, clientID, null); 
  }

  /**
   * Constructor with server URL, client ID and connection properties.
   *
   * @param          serverUrl Server URL.
   * @param          clientID ID to be set for all connections created.
   * @param          props Connection properties.
   */
      public TibjmsXAConnectionFactory(String serverUrl, 
					  String clientID,
					  Map props) { super(serverUrl, clientID, props); }

  //---------------------------------------------------------------------
  // Cloneable methods

  /** 
   * Makes a copy of this object.
   *
   * @return   A TibjmsXAConnectionFactory object.
   *
   * @exception CloneNotSupportedException cannot clone the object
   *
   */
  public Object clone() throws CloneNotSupportedException
  {
    return (TibjmsXAConnectionFactory) super.clone();
  }

  //---------------------------------------------------------------------
  // Additional TCP methods

  /**
   * Sets the server URL. Allowed only while no URL or the default
   * URL is set.
   *
   * @param          serverUrl  URL that specifies a TCP based 
   * TibJms server, for example:
   * <code><pre>
   * tcp:hostname:7222
   * tcp:203.0.113.10:7222
   * tcp::7222
   * </code></pre>
   *
   * @throws JMSException Thrown if a server URL was already set.
   */
  public void setServerUrl(String serverUrl) throws JMSException
  {
    // The URL may be replaced only while unset or still equal to the default local URL; any other
    // existing value is final.
    if((_url != null) && (!_url.equals("tcp://localhost:7222")) )
      throw new JMSException("Server URL already set");

    // Replacing the default URL discards its cached parsed list so it is rebuilt from the new URL.
    if((_url != null) && (_url.equals("tcp://localhost:7222")) )
        _urlStrings = null;
    _url = serverUrl;
  }

  /**
   * Sets the client id. This method can
   * be called one time or not at all for a connection factory 
   * instance.
   *<p> May be called only once
   *
   * @param          clientID Factory's client ID.
   *
   * @throws JMSException Thrown if someone already set a client ID.
   */
  public void setClientID(String clientID) throws JMSException
  {
    // Write-once: a second call throws even if the new value equals the old one.
    if(_clientID != null)
      throw new JMSException("client ID already set");
    _clientID = clientID;
  }

  /**
   * Sets the factory metric used in load balancing. 
   *
   * @param metric 0, 1 or 2.
   *
   * @exception JMSException if the metric is invalid.
   */
  public void setMetric(int metric) throws JMSException
  {
    // Only 0, 1 and 2 are accepted; anything else is rejected before the property map is touched.
    if( metric != 0 && metric != 1 && metric != 2 )
      throw new JMSException("invalid metric");

    // The property map is created lazily; every setter below repeats this so it works whichever is
    // called first.
    if (_properties == null)
      _properties = new HashMap();

    _properties.put("com.tibco.tibjms.factory.metric", new Integer(metric));
  }
  
  /**
   * Set the connect attempt count.
   *
   * @param count count
   *
   */
  public void setConnAttemptCount(int count)
  {
    if (_properties == null )
      _properties = new HashMap();
    // Count is stored without range checking; validation, if any, happens when the connection uses
    // the property.
    _properties.put("com.tibco.tibjms.connect.attemptcount", new Integer(count));
  }

  /**
   * Set the connect attempt delay.
   *
   * @param delay attempt delay.
   *
   */
  public void setConnAttemptDelay(int delay)
  {
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.connect.attemptdelay",new Integer(delay));
  }

  /**
   * Set the connect attempt timeout.
   *
   * @param timeout attempt timeout.
   *
   */
  public void setConnAttemptTimeout(int timeout)
  {
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.connect.attempttimeout",new Integer(timeout));
  }

  /**
   * Set the reconnection attempt count.
   *
   * @param count Reconnection retry count.
   *
   */
  public void setReconnAttemptCount(int count)
  {
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.reconnect.attemptcount",new Integer(count));
  }

  /**
   * Set the reconnect attempt delay.
   *
   * @param delay attempt delay.
   *
   */
  public void setReconnAttemptDelay(int delay)
  {
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.reconnect.attemptdelay",new Integer(delay));
  }

  /**
   * Set the reconnect attempt timeout.
   *
   * @param timeout attempt timeout.
   *
   */
  public void setReconnAttemptTimeout(int timeout)
  {
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.reconnect.attempttimeout",new Integer(timeout));
  }

  /**
   * Sets user name property .
   *
   * @param userName User's name property.
   *
   */
  public void setUserName(String userName)
  { 
    if (_properties == null )
      _properties = new HashMap();
    // Stored as a factory property, separate from credentials passed to createXAConnection.
    _properties.put("com.tibco.tibjms.factory.username", userName);
  }

  /**
   * Sets user password property.
   *
   * @param password User's password.
   *
   */
  public void setUserPassword(String password)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.factory.password", password);
  }


  //---------------------------------------------------------------------
  // ssl related methods 

  /**
   * Sets SSL vendor property.
   *
   * @param vendor SSL vendor
   *
   */
  public void setSSLVendor(String vendor)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.vendor", vendor);
  }

  /**
   * Sets SSL trace flag.
   *
   * @param trace  Set to true to enable SSL connection trace (for debug purposes).
   *
   */
  public void setSSLTrace(Boolean trace)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.trace", trace);
  }

  /**
   * Sets SSL debug trace flag.
   *
   * @param debugTrace Set to <CODE>true</CODE> to enable SSL debug trace.
   *
   */
  public void setSSLDebugTrace(Boolean debugTrace)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.debug_trace", debugTrace);
  }

  /**
   * Set SSL enable verify host flag.
   *
   * @param enableVerifyHost Set to <CODE>true</CODE> to enable SSL verify host
   *
   */
  public void setSSLEnableVerifyHost(Boolean enableVerifyHost)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.enable_verify_host", enableVerifyHost);
  }

  /**
   * Set SSL enable verify host name flag.
   *
   * @param enableVerifyHostName Set to <CODE>true</CODE> to enable SSL verify host name
   *
   */
  public void setSSLEnableVerifyHostName(Boolean enableVerifyHostName)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", enableVerifyHostName);
  }

  /**
   * Set SSL expected host name.
   *
   * @param expectedHostName SSL expected host name
   *
   */
  public void setSSLExpectedHostName(String expectedHostName)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.expected_hostname", expectedHostName);
  }

  /**
   * Set SSL authentication only flag.
   *
   * @param  authOnly  Set to <CODE>true</CODE> to enable SSL authentication only.
   *
   */
  public void setSSLAuthOnly(Boolean authOnly)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.auth_only", authOnly);
  }

  /**
   * Add SSL trusted certificate.
   *
   * @param certificate SSL trusted certificate. Can be binary(existing file) or text.
   * <CODE>NOTE:</CODE> You can call this function more than once.
   */
  public void setSSLTrustedCertificate(String certificate)
  { 
    if (_properties == null )
      _properties = new HashMap();

    // The list holds pairs: an encoding entry followed by the certificate, so repeated calls
    // append and the list length stays even.
    Vector certList = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
    if( certList == null )
      certList = new Vector();

    // Integer 0 is the encoding marker used when no encoding is given; readers must accept either
    // a String or this Integer in the first slot of each pair.
    certList.add(new Integer(0));
    certList.add(certificate);

    // Re-put is needed when the list was just created; for an existing list it is the same object.
    _properties.put("com.tibco.tibjms.ssl.trusted_certs", certList);
  }
	  

  /**
   * Add SSL trusted certificate, with specified encoding
   *
   * @param certificate SSL trusted certificate. Can be binary(existing file) or text.
   *
   * @param encoding SSL trusted certificate encoding, or null for the default.
   * <CODE>NOTE:</CODE> You can call this function more than once.
   */
  public void setSSLTrustedCertificate(String certificate, String encoding)
  { 
      if (_properties == null )
	  _properties = new HashMap();

      Vector certList = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
      if( certList == null )
	  certList = new Vector();

      // Null encoding is stored as the Integer 0 marker, keeping the pair layout identical to the
      // one-argument form.
      if (encoding != null)
	  certList.add(encoding);
      else
	  certList.add(new Integer(0));
      certList.add(certificate);

      _properties.put("com.tibco.tibjms.ssl.trusted_certs", certList);
  }
  /**
   * Add SSL trusted certificate.
   *
   * @param certificate SSL trusted certificate data.
   *
   * @param encoding SSL trusted certificate encoding, or null for the default.
   * <CODE>NOTE:</CODE> You can call this function more than once.
   */
  public void setSSLTrustedCertificate(byte[] certificate, String encoding)
  { 
    if (_properties == null )
      _properties = new HashMap();

    Vector certList = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
    if( certList == null )
      certList = new Vector();

    if (encoding != null)
      certList.add(encoding);
    else
      certList.add(new Integer(0));
    // The byte array is stored as given in the pair's second slot, so a String or byte[] may
    // appear there.
    certList.add(certificate);

    _properties.put("com.tibco.tibjms.ssl.trusted_certs", certList);
  }

  
  /**
   * Add SSL issuer certificate.
   *
   * @param certificate SSL issuer certificate. Can be binary(existing file) or text.
   * <CODE>NOTE:</CODE> You can call this function more than once.
   */
  public void setSSLIssuerCertificate(String certificate)
  { 
    if (_properties == null )
      _properties = new HashMap();

    // Issuer certificates use the same pair layout as trusted certificates, under their own key.
    Vector certList = (Vector) _properties.get("com.tibco.tibjms.ssl.issuer_certs");
    if( certList == null )
      certList = new Vector();

    certList.add(new Integer(0));
    certList.add(certificate);

    _properties.put("com.tibco.tibjms.ssl.issuer_certs", certList);
  }
	  

  /**
   * Add SSL issuer certificate, with specified encoding
   *
   * @param certificate SSL issuer certificate. Can be binary(existing file) or text.
   *
   * @param encoding SSL issuer certificate encoding, or null for the default.
   * <CODE>NOTE:</CODE> You can call this function more than once.
   */
  public void setSSLIssuerCertificate(String certificate, String encoding)
  { 
      if (_properties == null )
	  _properties = new HashMap();

      Vector certList = (Vector) _properties.get("com.tibco.tibjms.ssl.issuer_certs");
      if( certList == null )
	  certList = new Vector();

      if (encoding != null)
	  certList.add(encoding);
      else
	  certList.add(new Integer(0));
      certList.add(certificate);

      _properties.put("com.tibco.tibjms.ssl.issuer_certs", certList);
  }

  /**
   * Add SSL issuer certificate.
   *
   * @param certificate SSL issuer certificate data.
   *
   * @param encoding SSL issuer certificate encoding, or null for the default.
   * <CODE>NOTE:</CODE> You can call this function more than once.
   */
  public void setSSLIssuerCertificate(byte[] certificate, String encoding)
  { 
    if (_properties == null )
      _properties = new HashMap();

    Vector certList = (Vector) _properties.get("com.tibco.tibjms.ssl.issuer_certs");
    if( certList == null )
      certList = new Vector();

    if (encoding != null)
      certList.add(encoding);
    else
      certList.add(new Integer(0));
    certList.add(certificate);

    _properties.put("com.tibco.tibjms.ssl.issuer_certs", certList);
  }

  /**
   * Set SSL identity.
   *
   * @param identity SSL identity. Can be binary(existing file) or text.
   *
   */
  public void setSSLIdentity(String identity)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.identity", identity);
  }

  /**
   * Set SSL identity.
   *
   * @param certificate SSL identity data.
   *
   */
  public void setSSLIdentity(byte[] certificate)
  { 
    if (_properties == null )
      _properties = new HashMap();
    // Uses the same key as the String form, so the later call replaces the earlier identity of
    // either type.
    _properties.put("com.tibco.tibjms.ssl.identity", certificate);
  }

  /**
   * Set SSL identity encoding.
   *
   * @param encoding SSL identity encoding.
   */
  public void setSSLIdentityEncoding(String encoding)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.identity_encoding", encoding);
  }


  /**
   * Set SSL private key.
   *
   * @param privateKey SSL private key. Can be binary(existing file) or text.
   *
   */
  public void setSSLPrivateKey(String privateKey)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
  }

  /**
   * Set SSL private key.
   *
   * @param privateKey SSL private key data.
   *
   */
  public void setSSLPrivateKey(byte[] privateKey)
  { 
    if (_properties == null )
      _properties = new HashMap();
    // Shares its key with the String form; the last call wins.
    _properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
  }

  /**
   * Set SSL private key encoding.
   *
   * @param  privateKeyEncoding   SSL private key encoding.
   */
  public void setSSLPrivateKeyEncoding(String privateKeyEncoding)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.private_key_encoding", privateKeyEncoding);
  }

  /**
   * Set SSL password.
   *
   * @param  password SSL password.
   */
  public void setSSLPassword(String password)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.password", password);
  }

  /**
   * Set SSL cipher suites.
   *
   * @param cipherSuites SSL cipher suites. 
   */
  public void setSSLCipherSuites(String cipherSuites)
  { 
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
  }

  /**
   * Set SSL connect via HTTP Proxy information.
   *<p>
   * @param proxyHost Proxy host name. Required value, not null.
   * @param proxyPort Proxy port number. Required value, not 0.
   * @exception JMSException exception is thrown.
   */
  public void setSSLProxy (String proxyHost, int proxyPort) throws JMSException 
  {
    // Check the proxy host
    if (proxyHost == null || proxyHost.length() == 0)
    {
      throw new JMSException ("Invalid host name for proxy");
    }

    // Port 0 is rejected; other values, including negatives, are not checked here.
    if (proxyPort == 0)
    {
      throw new JMSException ("Invalid port for proxy");
    }

    // Check if SSL connection is used
    if( _getProtocol()!= 2 )
    {
      // Proxy settings apply only when the factory protocol is 2; other protocols throw before any
      // field changes.
      throw new JMSException ("Proxy connection not supported for this protocol");
    }

    // Host and port are assigned only after every check has passed, so a failed call leaves the
    // old values intact.
    _proxyHost = proxyHost;
    _proxyPort = proxyPort;
  }

  /**
   * Set SSL connect via HTTP Proxy authentication information.
   *<p>
   * @param proxyUser User name, can be null.
   * @param proxyPassword Password, can be null.
   *
   * @exception JMSException exception is thrown.
   */
  public void setSSLProxyAuth (String proxyUser, String proxyPassword) throws JMSException 
  {
    // Check if SSL connection is used
    if( _getProtocol()!= 2 )
    {
      throw new JMSException ("Proxy connection not supported for this protocol");
    }

    // Null user and password are accepted and stored as-is.
    _proxyUsername = proxyUser;
    _proxyPassword = proxyPassword;
  }

  /**
   * Get SSL connect via HTTP Proxy information.
   *<p>
   * @return _proxyHost
   *
   * @exception JMSException exception is thrown.
   */
  public String getSSLProxyHost ( ) throws JMSException 
  {
    // Check if SSL connection is used
    if( _getProtocol()!= 2 )
    {
      throw new JMSException ("Proxy connection not supported for this protocol");
    }

    // Even reading the proxy settings throws for a protocol other than 2.
    return _proxyHost; 
  }


  /**
   * Get SSL connect via HTTP Proxy information.
   *<p>
   * @return _proxyPort
   *
   * @exception JMSException exception is thrown.
   */
  public int getSSLProxyPort () throws JMSException  
  {
    // Check if SSL connection is used
    if( _getProtocol()!= 2 )
    {
      throw new JMSException ("Proxy connection not supported for this protocol");
    }

    return _proxyPort; 
  }

  /**
   * Get SSL connect via HTTP Proxy information.
   *<p>
   * @return _proxyUsername
   *
   * @exception JMSException exception is thrown.
   */
  public String getSSLProxyUser () throws JMSException  
  {
    // Check if SSL connection is used
    if( _getProtocol()!= 2 )
    {
      throw new JMSException ("Proxy connection not supported for this protocol");
    }

    return _proxyUsername; 
  }

  /**
   * Get SSL connect via HTTP Proxy information.
   *<p>
   * @return _proxyPassword
   *
   * @exception JMSException exception is thrown.
   */
  public String getSSLProxyPassword () throws JMSException  
  {
    // Check if SSL connection is used
    if( _getProtocol()!= 2 )
    {
      throw new JMSException ("Proxy connection not supported for this protocol");
    }

    return _proxyPassword; 
  }


  //---------------------------------------------------------------------
  // Additional Multicast transport methods
  /**
   * Enable multicast for connections created by this factory.
   *
   * @param enable True to enable
   *
   */
  public void setMulticastEnabled(boolean enable)
  {
    if (_properties == null )
      _properties = new HashMap();
    // Multicast settings are only recorded here; they take effect on connections created after the
    // call.
    _properties.put("com.tibco.tibjms.multicast.enabled",new Boolean(enable));
  }

  /**
   * Sets the multicast daemon for multicast connections.
   *<p>
   *
   * @param          daemon Multicast daemon.
   */
  public void setMulticastDaemon(String daemon)
  {
    if (_properties == null )
      _properties = new HashMap();
    _properties.put("com.tibco.tibjms.multicast.daemon", daemon);
  }

}
