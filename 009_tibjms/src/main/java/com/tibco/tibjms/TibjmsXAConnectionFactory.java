package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.Referenceable;

/**  
 * Maintains the administered properties for Connections.
 *
 * Implementation of javax.jms.XAConnectionFactory
 * storing the properties that the XAConnection object will use
 * to attach to the server.
 */

public class TibjmsXAConnectionFactory
	extends TibjmsxCFImpl
	implements XAConnectionFactory, Cloneable, Serializable, 
		Referenceable
{
        private static final long serialVersionUID = 1L;



	/**
	 * Create an XA connection with current (default) username and password.
	 *
	 * @return A new XAConnection.
	 * @exception JMSException on expected failure to connect.
	 */

	public XAConnection createXAConnection()
		throws JMSException
	{
		// The true flag requests an XA connection, which the cast to XAConnection depends on.
		XAConnection conn = (XAConnection)_createConnection(null, null, true);

		/* Log message to Connection trace */
		if (((TibjmsConnection)conn)._traceTarget != 0)
		{
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
                "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
                new Object[] {
				toString(),
				"XA",
				new Long(((TibjmsConnection)conn)._connid),
                "",
                "",
				new Long(((TibjmsConnection)conn)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(conn)});
		}
		
		return conn;
	}

	/**
	 * Create a XA connection with specified username and password.
	 *
	 * @param userName	user name
	 * @param password	user password
	 *
	 * @return A new XAConnection.
	 * @exception JMSException on expected failure to connect.
	 */
	public XAConnection createXAConnection(String userName, String password)
		throws JMSException
	{
		XAConnection conn = (XAConnection)_createConnection(userName, password, true);

		/* Log message to Connection trace */
		if (((TibjmsConnection)conn)._traceTarget != 0)
		{
            // A null user name is logged as "{not set}"; the password is never written to the
            // trace.
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget,
                "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
                new Object[] {
				toString(),
				"XA",
				new Long(((TibjmsConnection)conn)._connid),
                "user=",
                (userName != null) ? userName : "{not set}",
				new Long(((TibjmsConnection)conn)._getUTCoffset()),
				Tibjms.getConnectionActiveURL(conn)});
		}
		
		return conn;
	}

	/**
	 * Create an XA JMS context with current (default) username and password.
	 *
	 * @return A new XAJMSContext.
	 */
	public XAJMSContext createXAContext()
	{
		// The context is created without declaring JMSException, so failures surface from the
		// parent method as unchecked exceptions.
		return _createJMSXAContext(null, null);
	}

	/**
	 * Create an XA JMS context with specified username and password.
	 *
	 * @param userName	user name
	 * @param password	user password
	 *
	 * @return A new XAJMSContext.
	 */
	public XAJMSContext createXAContext(String userName, String password)
	{
		return _createJMSXAContext(userName, password);
	}

	/**
	 * Create a connection with current (default) username and password.
	 *
	 * @return A new Connection.
	 * @exception JMSException on expected failure to connect.
	 */
	public Connection createConnection()
		throws JMSException
	{
		// The false flag returns a plain non-XA connection even from this XA factory.
		return (Connection)_createConnection(null, null, false);
	}

	/**
	 * Create a connection with specified username and password.
	 *
	 * @param userName	user name
	 * @param password	user password
	 *
	 * @return A new Connection.
	 * @exception JMSException on expected failure to connect.
	 */
	public Connection createConnection(String userName, String password)
		throws JMSException
	{
		return (Connection)_createConnection(userName, password, false);
	}

	/**
	 * Default constructor.
	 */

	public TibjmsXAConnectionFactory() {
		super();
	}

	/**
	 * Constructor.
	 * @param url Server URL.
	 */

	public TibjmsXAConnectionFactory(String url) {
		super(url, null, null);
	}

	/**
	 * Constructor.
	 * @param url Server URL.
	 * @param clientId ClientID.
	 */

	public TibjmsXAConnectionFactory(String url, String clientId) {
		super(url, clientId, null);
	}

	/**
	 * Constructor.
	 * @param url Server URL.
	 * @param clientId ClientID.
	 * @param props Properties.
	 */

	public TibjmsXAConnectionFactory(String url, String clientId, Map props) {
		super(url, clientId, props);
	}

	/**
	 * Creates a copy of this object.
	 *
	 * @return An object that is identical to this.
	 */

	public Object clone() throws CloneNotSupportedException {

	 	TibjmsXAConnectionFactory obj = (TibjmsXAConnectionFactory)super.clone();
		return obj;
	}

	/**
	 * Only the built-in default URL may be replaced; any other existing URL makes this throw.
	 */
	public void setServerUrl(String serverUrl)
		throws JMSException
	{
		// only the default URL may be replaced
		if ((_url != null) && !_url.equals("tcp://localhost:7222"))
			throw new JMSException("Server URL already set");
		else if ((_url != null) && _url.equals("tcp://localhost:7222")) {
			// Clearing the parsed URL list on replacing the default keeps it from pointing at the
			// old default server.
			_urlStrings = null;
		}
		_url = serverUrl;
	}

	public void setClientID(String ID)
		throws JMSException
	{
		
		// The client ID can be set once only; a second call throws even if the value is the same.
		if( _clientID != null)
		   throw new JMSException("client ID already set");
		else
		   _clientID = ID;
	}

	public void setMetric(int metric)
		throws JMSException
	{
		// Only 0, 1 and 2 are accepted; any other value throws before the properties map is
		// touched.
		if ((metric != 0) &&
			(metric != 1) &&
			(metric != 2))
		{
			throw new JMSException("invalid metric");
		}
		// The properties map is created lazily, so every setter must create it before writing a
		// key.
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.factory.metric", new Integer(metric));
	}

	/**
	 * Count, delay and timeout values are stored without range checks.
	 */
	public void setConnAttemptCount(int count)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.connect.attemptcount", new Integer(count));
	}

	public void setConnAttemptDelay(int delay)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(delay));
	}

	public void setConnAttemptTimeout(int timeout)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.connect.attempttimeout", new Integer(timeout));
	}

	public void setReconnAttemptCount(int count)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(count));
	}

	public void setReconnAttemptDelay(int delay)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(delay));
	}

	public void setReconnAttemptTimeout(int timeout)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(timeout));
	}

	/**
	 * User name and password setters store plain values in the property map, overwriting any
	 * earlier value.
	 */
	public void setUserName(String userName)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.factory.username", userName);
	}

	public void setUserPassword(String userPass)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.factory.password", userPass);
	}
	
	public void setSSLVendor(String vendor)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.vendor", vendor);
	}

	public void setSSLTrace(Boolean trace)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.trace", trace);
	}

	public void setSSLDebugTrace(Boolean debugTrace)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.debug_trace", debugTrace);
	}

	public void setSSLEnableVerifyHost(Boolean enableVerifyHost)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.enable_verify_host", enableVerifyHost);
	}

	public void setSSLEnableVerifyHostName(Boolean enableVerifyHostName)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", enableVerifyHostName);
	}

	public void setSSLExpectedHostName(String expectedHostName)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.expected_hostname", expectedHostName);
	}

	public void setSSLAuthOnly(Boolean authOnly)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.auth_only", authOnly);
	}
	
	/**
	 * Certificates are stored in one list as alternating pairs of alias (or Integer 0 when none)
	 * and certificate; each call appends a pair, so repeated calls add rather than replace.
	 */
	public void setSSLTrustedCertificate(String cert)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		// certificates are kept as (alias or 0, certificate) pairs
		Vector vect = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
		if (vect == null)
			vect = new Vector();
		vect.add(new Integer(0));
		vect.add(cert);
		_properties.put("com.tibco.tibjms.ssl.trusted_certs", vect);
	}
	
	public void setSSLTrustedCertificate(String cert, String alias)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		Vector vect = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
		if (vect == null)
			vect = new Vector();
		// A null alias is stored as Integer 0 so the list keeps its strict
		// two-entries-per-certificate layout.
		if (alias != null)
			vect.add(alias);
		else
			vect.add(new Integer(0));
		vect.add(cert);
		_properties.put("com.tibco.tibjms.ssl.trusted_certs", vect);
	}
	
	public void setSSLTrustedCertificate(byte[] cert, String alias)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		Vector vect = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
		if (vect == null)
			vect = new Vector();
		if (alias != null)
			vect.add(alias);
		else
			vect.add(new Integer(0));
		// String and byte array certificates may be mixed in one list; readers must handle either
		// type.
		vect.add(cert);
		_properties.put("com.tibco.tibjms.ssl.trusted_certs", vect);
	}
	
	/**
	 * Issuer certificates use the same alternating alias and certificate layout as trusted
	 * certificates, under their own key.
	 */
	public void setSSLIssuerCertificate(String cert)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		// certificates are kept as (alias or 0, certificate) pairs
		Vector vect = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
		if (vect == null)
			vect = new Vector();
		vect.add(new Integer(0));
		vect.add(cert);
		_properties.put("com.tibco.tibjms.ssl.issuer_certs", vect);
	}
	
	public void setSSLIssuerCertificate(String cert, String alias)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		Vector vect = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
		if (vect == null)
			vect = new Vector();
		if (alias != null)
			vect.add(alias);
		else
			vect.add(new Integer(0));
		vect.add(cert);
		_properties.put("com.tibco.tibjms.ssl.issuer_certs", vect);
	}
	
	public void setSSLIssuerCertificate(byte[] cert, String alias)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		Vector vect = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
		if (vect == null)
			vect = new Vector();
		if (alias != null)
			vect.add(alias);
		else
			vect.add(new Integer(0));
		vect.add(cert);
		_properties.put("com.tibco.tibjms.ssl.issuer_certs", vect);
	}

	public void setSSLIdentity(String ident)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.identity", ident);
	}
	
	/**
	 * The string and byte array forms share one key, so the later call replaces the earlier one.
	 */
	public void setSSLIdentity(byte[] ident)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.identity", ident);
	}
	
	public void setSSLIdentityEncoding(String ident_encoding)
	{
		if (_properties == null) 
			_properties = new HashMap();
		_properties.put("com.tibco.tibjms.ssl.identity_encoding", ident_encoding);
	}

	public void setSSLPrivateKey(String key)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.private_key", key);
	}
	
	/**
	 * Shares the key with the string form; the last call wins.
	 */
	public void setSSLPrivateKey(byte[] key)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.private_key", key);
	}
	
	public void setSSLPrivateKeyEncoding(String key_encoding)
	{
		if (_properties == null) 
			_properties = new HashMap();
		_properties.put("com.tibco.tibjms.ssl.private_key_encoding", key_encoding);
	}


	public void setSSLPassword(String pwd)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.password", pwd);
	}

	public void setSSLCipherSuites(String ciphers)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.ssl.cipher_suites", ciphers);
	}
	
	/**
	* Set proxy connection parameter for this connection factory
	* @param hostname proxy hostname
	* @param port proxy port
	*/
	public void setSSLProxy(String hostname, int port)
		throws JMSException
	{
		// A null or empty host and port 0 are rejected; negative ports are not checked.
		if ((hostname == null) || (hostname.length() == 0))
			throw new JMSException("Invalid host name for proxy");
		if (port == 0)
			throw new JMSException("Invalid port for proxy");
		/* protocol 2: SSL */
		if (_getProtocol() != 2)
			throw new JMSException("Proxy connection not supported for this protocol");
		_proxyHost = hostname;
		_proxyPort = port;
	}

	/**
	* Set proxy user and password parameters for this connection factory
	* @param username proxy user name
	* @param password proxy password
	*/
	public void setSSLProxyAuth(String username, String password)
		throws JMSException
	{
		// Same protocol restriction as setSSLProxy; the user and password themselves are not
		// checked and may be null.
		if (_getProtocol() != 2)
			throw new JMSException("Proxy connection not supported for this protocol");
		_proxyUsername = username;
		_proxyPassword = password;
	}

	public String getSSLProxyHost()
		throws JMSException
	{
		// Every proxy getter throws under any protocol other than 2, even when values were stored
		// earlier.
		if (_getProtocol() != 2)
			throw new JMSException("Proxy connection not supported for this protocol");
		return _proxyHost;
	}

	public int getSSLProxyPort()
		throws JMSException
	{
		if (_getProtocol() != 2)
			throw new JMSException("Proxy connection not supported for this protocol");
		return _proxyPort;
	}

	public String getSSLProxyUser()
		throws JMSException
	{
		if (_getProtocol() != 2)
			throw new JMSException("Proxy connection not supported for this protocol");
		return _proxyUsername;
	}

	public String getSSLProxyPassword()
		throws JMSException
	{
		if (_getProtocol() != 2)
			throw new JMSException("Proxy connection not supported for this protocol");
		return _proxyPassword;
	}

	/**
	 * @deprecated  Multicast is deprecated.
	 */
	@Deprecated
	public void setMulticastEnabled(boolean enable)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		// Stored as a Boolean object like the SSL flag setters so readers see one value type.
		_properties.put("com.tibco.tibjms.multicast.enabled", new Boolean(enable));
	}
	
	/**
	 * @deprecated  Multicast is deprecated.
	 */
	@Deprecated
	public void setMulticastDaemon(String daemon)
	{
		if (_properties == null) {
			_properties = new HashMap();
		}
		_properties.put("com.tibco.tibjms.multicast.daemon", daemon);
	}
}
