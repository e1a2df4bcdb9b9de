package com.tibco.tibjms;

import java.util.HashMap;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;

/** The TibjmsXAConnectionFactory is a utility class to handle Tibjms XA connections.
*/

public class TibjmsXAConnectionFactory extends TibjmsxCFImpl 
                                       implements javax.jms.XAConnectionFactory,
                                                  Cloneable,
                                                  java.io.Serializable,
                                                  javax.naming.Referenceable
{
    private static final long serialVersionUID = 1L;

    /** Create an XA connection.

        @return The new XA connection.

        @exception JMSException	On internal JMS error.
    */
    public XAConnection createXAConnection() throws JMSException {
        // The third argument true asks the base class for an XA connection; the cast relies on
        // that, and createConnection passes false for a plain one.
        XAConnection conn = (XAConnection) _createConnection(null, null, true);
	// A zero trace target means tracing is off for this connection, so the message is neither
	// formatted nor written.
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    // Arguments {3} and {4} are left empty here; only the overloads taking credentials fill
	    // them with the user name.
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(), 
		"XA",
		new Long(((TibjmsConnection) conn)._connid),
		"", "",
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }
		
    /** Create an XA connection with the given user name and password.

        @param userName Username to login.
        @param password Corresponding password.

        @return The new XA connection.

        @exception JMSException	Bad user or password, or internal JMS error.
    */
    public XAConnection createXAConnection(String userName, String password)
                        throws JMSException {
        // A null user name or password is passed through as given; only the trace message
        // substitutes a placeholder for a null user.
        XAConnection conn = (XAConnection) _createConnection(userName, password, true);
	if (((TibjmsConnection) conn)._traceTarget != 0)
	{
	    TibjmsxTrace.write(((TibjmsConnection) conn)._traceTarget,
		"{0} Create{1}Connection conn={2,number,###0.##}"
	                      + " {3}{4}" 
			      + " UTC offset={5,number,###0.##}"
			      + " URL={6}",
		new Object[]{
		toString(),
		"XA",
		new Long(((TibjmsConnection) conn)._connid),
		"user=", (userName != null ? userName : "{not set}"),
		new Long(((TibjmsConnection) conn)._getUTCoffset()),
		Tibjms.getConnectionActiveURL(conn)});
	}
        return conn;
    }

    /** Create an XA JMSContext using the settings of this factory.

        @return The newly created XA JMSContext.
 
        @see #createXAContext(java.lang.String, java.lang.String)
    */
    public XAJMSContext createXAContext()
    {
        // Null credentials are passed down, leaving the choice of user to the factory settings.
        return _createJMSXAContext(null, null);
    }

    /** Create an XA JMSContext with the given user name and password.

        @param userName Username to login.
        @param password Corresponding password.

        @return The newly created XA JMSContext.
	
	@see #createXAContext()
    */
    public XAJMSContext createXAContext(String userName, String password)
    {
        return _createJMSXAContext(userName, password);
    }

    /** Create a connection.

        @return A Connection object.

        @exception JMSException	On internal JMS error.
    */
    public Connection createConnection() throws JMSException {
        // This factory can also hand out non-XA connections; the false flag selects that kind.
        return _createConnection(null, null, false);
    }
		
    /** Create a connection with the given user name and password.

        @param userName Username to login.
        @param password Corresponding password.

        @return A Connection.

        @exception JMSException	Bad user or password, or internal JMS error.
    */
    public Connection createConnection(String userName, String password)
                        throws JMSException {
        return _createConnection(userName, password, false);
    }

    /** Create a TibjmsXAConnectionFactory object for creating XA connections.
    */

    public TibjmsXAConnectionFactory() {
        super();
    }

    /** Create a TibjmsXAConnectionFactory specifying
	the URL for the factory to use.

        @param url The connection host and port URL(s).
    */

    public TibjmsXAConnectionFactory(String url) {
        // The casts pick the three-argument super constructor without ambiguity when passing
        // nulls.
        super(url, (String)null, (java.util.Map)null);
    }

    /** Create a TibjmsXAConnectionFactory specifying
	the URL for the factory to use, and a client ID.

        @param url The connection host and port URL(s).
	@param clientID The client ID to be assigned to connections created
		from this connection factory.

	@see #setClientID(java.lang.String) setClientID
    */

    public TibjmsXAConnectionFactory(String url, String clientID) {
        super(url, clientID, null);
    }

    /** Create a TibjmsXAConnectionFactory
	setting up the factory with arguments.

        @param url The connection host and port URL(s).
        @param clientID The client ID to be assigned to connections created
                        from this connection factory.
        @param env Additional factory properties; may be null.

	@see #setClientID(java.lang.String)
        @see #TibjmsXAConnectionFactory()
    */

    public TibjmsXAConnectionFactory(String url, String clientID,
                                   java.util.Map env) {
        super(url, clientID, env);
    }

    // Make sure we can clone the connection factory
    public Object clone() throws CloneNotSupportedException
    {
        // The cast only narrows the declared type of the shallow copy made by the superclass; the
        // clone shares whatever objects the fields refer to, including the property map.
        return  (TibjmsXAConnectionFactory) super.clone();
    }


    /** Set the server URL. 

	<P>The URL may only be replaced while it is unset or still
	the default "tcp://localhost:7222".

	@param serverURL A String containing the URL.

	@exception JMSException The server URL was already set to a
				value other than the default.
    */
    public void setServerUrl(String serverURL) throws JMSException {
	// Only an unset URL or the default one may be replaced; any other value is final once set, so
	// a second call throws.
	if (_url != null && !_url.equals("tcp://localhost:7222"))
	    throw new JMSException("Server URL already set");
	else if (_url != null && _url.equals("tcp://localhost:7222")) 
	{
	    // Clears the cached URL list built from the default URL so it is not reused for the new
	    // URL.
	    _urlStrings = null;
	}
        // A null serverURL is accepted and leaves the URL unset, so a later call may set it again.
        _url = serverURL;
    }

    /** Set the clientID for connections created from this connection factory.

        @param clientID The client ID string to use.

	@exception JMSException The clientID field was already set.

        @see #TibjmsXAConnectionFactory(java.lang.String,java.lang.String)
    */
    public void setClientID(String clientID) throws JMSException {
	// Set once only: any non-null client ID, whether from the constructor or an earlier call,
	// makes this throw; passing null leaves it unset.
	if (_clientID != null) throw new JMSException("client ID already set");
        _clientID = clientID;
    }

    /** Set the metric of this connection factory.

	@param metric 0, 1 or 2.

	@exception JMSException The metric is not 0, 1 or 2.
    */
    public void setMetric(int metric) throws JMSException
    {
	// The check runs before the map is created, so an invalid metric leaves the properties
	// untouched.
	if (metric != 0 && metric != 1 && metric != 2)
	    throw new JMSException("invalid metric");

	// The property map is created lazily; every setter below repeats this check because the map
	// may still be null.
	if (_properties == null) _properties = new HashMap();

	// Keys in this map are looked up by exact name elsewhere, so their spelling must not change.
	_properties.put("com.tibco.tibjms.factory.metric",
			    new Integer(metric));

        return;
    }

    /** Set the number of attempts to connect to the server.
	
	@param count Number of connection attempts.

	@see #setConnAttemptDelay(int) setConnAttemptDelay
	@see #setConnAttemptTimeout(int) setConnAttemptTimeout
    */
    public void setConnAttemptCount(int count)
    {
	if (_properties == null) _properties = new HashMap();

	// No range check: zero or negative counts are stored as given.
	_properties.put("com.tibco.tibjms.connect.attemptcount",
			    new Integer(count));

        return;
    }

    /** Set the delay between successive connection attempts.
 
        @param delay The delay between successive connection attempts.

        @see #setConnAttemptCount(int) setConnAttemptCount
        @see #setConnAttemptTimeout(int) setConnAttemptTimeout
    */
    public void setConnAttemptDelay(int delay)
    {
	if (_properties == null) _properties = new HashMap();

        // Stored as given without a range check, as are the other attempt settings.
        _properties.put("com.tibco.tibjms.connect.attemptdelay",
			    new Integer(delay));

	return;
    }
	
    /** Set the timeout of a connection attempt.

	@param timeout The timeout of a connection attempt.

        @see #setConnAttemptCount(int) setConnAttemptCount
        @see #setConnAttemptDelay(int) setConnAttemptDelay
    */
    public void setConnAttemptTimeout(int timeout)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.connect.attempttimeout",
			    new Integer(timeout));

        return;
    }

    /** Set the number of attempts to reconnect to the server.
	
        @param count Number of reconnection attempts.

	@see #setReconnAttemptDelay(int) setReconnAttemptDelay
	@see #setReconnAttemptTimeout(int) setReconnAttemptTimeout
    */
    public void setReconnAttemptCount(int count)
    {
	if (_properties == null) _properties = new HashMap();

	_properties.put("com.tibco.tibjms.reconnect.attemptcount",
			    new Integer(count));

        return;
    }

    /** Set the delay between successive reconnection attempts.
	
	@param delay The delay between successive reconnection attempts.

	@see #setReconnAttemptCount(int) setReconnAttemptCount
	@see #setReconnAttemptTimeout(int) setReconnAttemptTimeout
    */
    public void setReconnAttemptDelay(int delay)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.reconnect.attemptdelay",
			    new Integer(delay));

        return;
    }

    /** Set the timeout of a reconnection attempt.
 
        @param timeout The timeout of a reconnection attempt.
 
        @see #setReconnAttemptCount(int) setReconnAttemptCount
        @see #setReconnAttemptDelay(int) setReconnAttemptDelay
    */
    public void setReconnAttemptTimeout(int timeout)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.reconnect.attempttimeout",
			    new Integer(timeout));

	return;
    }

    /** Set the user name for connections created from this connection factory.

        @param userName The name with which to login.
    */
    public void setUserName(String userName)
    {
	if (_properties == null) _properties = new HashMap();

        // Stored in the property map, separate from the credentials passed to the create methods.
        _properties.put("com.tibco.tibjms.factory.username", userName);

	return;
    }

    /** Set a user password for connections created from this connection factory.

        @param password The corresponding password.
    */
    public void setUserPassword(String password)
    {
	if (_properties == null) _properties = new HashMap();

        // A null password is stored as a null value under this key.
        _properties.put("com.tibco.tibjms.factory.password", password);

	return;
    }

    /** Set the vendor of the SSL library.

	@param vendorName the vendor of the SSL library.

        @see #setSSLIdentity
        @see #setSSLPassword
    */
    public void setSSLVendor(String vendorName) 
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.vendor", vendorName);

	return;
    }
    
    /** Set to true to enable SSL tracing.

	@param trace true to enable SSL tracing.

	@see #setSSLDebugTrace(java.lang.Boolean) setSSLDebugTrace
    */
    public void setSSLTrace(Boolean trace) {
	if (_properties == null) _properties = new HashMap();

        // A null Boolean is stored as given, not turned into false.
        _properties.put("com.tibco.tibjms.ssl.trace", trace);

	return;
    }
    
    /** Set to true to enable SSL debug tracing.

	@param debug true to enable SSL debug tracing.

	@see #setSSLTrace(java.lang.Boolean) setSSLTrace
    */
    public void setSSLDebugTrace(Boolean debug)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.debug_trace", debug);

	return;
    }
    
    /** Set to true to have the client verify the server's certificate.

	@param enable true to enable verification of the server's certificate.

	@see #setSSLEnableVerifyHostName(java.lang.Boolean) setSSLEnableVerifyHostName
        @see #setSSLExpectedHostName(String) setSSLExpectedHostName
     */
    public void setSSLEnableVerifyHost(Boolean enable)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.enable_verify_host", enable);

	return;
    }
    
    /** Set to true to verify the server's host name in the server
	certificate.

	@param enable true to enable verification of the server's host name.

	@see #setSSLExpectedHostName(String) setSSLExpectedHostName
     */
    public void setSSLEnableVerifyHostName(Boolean enable)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", enable);

	return;
    }
    
    /** Set the host name expected in the server certificate.

	@param name The expected host name.
	
	@see #setSSLEnableVerifyHostName(java.lang.Boolean) setSSLEnableVerifyHostName
     */
    public void setSSLExpectedHostName(String name)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.expected_hostname", name);

	return;
    }

    /** Set this true to enable server authentication only.

       @param enable true to enable server authentication only.
    */
     public void setSSLAuthOnly (Boolean enable)
    {
        if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.auth_only", enable);

        return;
    }

    /** Add a trusted certificate.

	<p>Certificates are stored in pairs: the alias (or 0 when there
	is none), followed by the certificate.

	@param cert The certificate.

	@see #setSSLTrustedCertificate(java.lang.String,java.lang.String) setSSLTrustedCertificate
        @see #setSSLTrustedCertificate(byte[],java.lang.String) setSSLTrustedCertificate
    */ 
    public void setSSLTrustedCertificate(String cert)
    {
	if (_properties == null) _properties = new HashMap();

        // The trusted certificate list accumulates: each call appends, and repeated certificates
        // are kept twice.
        Vector v = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
        if (v == null) v = new Vector();

	// Integer 0 marks the pair as having no alias, so the list always holds an even number of
	// entries in alias, certificate order.
	v.add(new Integer(0));
	v.add(cert);
        // Putting the list back is needed only when it was just created; an existing list was
        // already changed in place.
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", v);

	return;
    }
    
    /** Add a trusted certificate with an alias.

        @param cert The certificate.
	@param alias The alias of the certificate; may be null.

        @see #setSSLTrustedCertificate(java.lang.String) setSSLTrustedCertificate
        @see #setSSLTrustedCertificate(byte[],java.lang.String) setSSLTrustedCertificate
    */
    public void setSSLTrustedCertificate(String cert, String alias)
    {
	if (_properties == null)  _properties = new HashMap();

        Vector v = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
        if (v == null) v = new Vector();

	// A null alias becomes Integer 0, keeping the alias-then-certificate pairing the same as the
	// one-argument form.
	if (alias != null) {
		v.add(alias);
	} else {
		v.add(new Integer(0));
	}
	v.add(cert);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", v);

	return;
    }
    
    /** Add a trusted certificate with an alias.

        @param cert The certificate in byte[] format.
        @param alias The alias of the certificate; may be null.

        @see #setSSLTrustedCertificate(java.lang.String) setSSLTrustedCertificate
        @see #setSSLTrustedCertificate(java.lang.String,java.lang.String) setSSLTrustedCertificate
    */
    public void setSSLTrustedCertificate(byte cert[], String alias)
    {
        if (_properties == null)  _properties = new HashMap();

        Vector v = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
        if (v == null) v = new Vector();

        if (alias != null) {
            v.add(alias);
        } else {
            v.add(new Integer(0));
        }
        // String and byte array certificates can be mixed in one list, so readers must handle both
        // types.
        v.add(cert);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", v);

        return;
    }


    /** Add a certificate that the client accepts as the issuer of
	the server's certificate.

	@param cert The certificate.
        
	@see #setSSLIssuerCertificate(java.lang.String,java.lang.String) setSSLIssuerCertificate
        @see #setSSLIssuerCertificate(byte[],java.lang.String) setSSLIssuerCertificate
   */
    public void setSSLIssuerCertificate(String cert)
    {
	if (_properties == null) _properties = new HashMap();

	// Issuer certificates use the same alias-then-certificate pairing as the trusted list, under
	// their own key.
	Vector v = (Vector) _properties.get("com.tibco.tibjms.ssl.issuer_certs");
        if (v == null) v = new Vector();

	v.add(new Integer(0));
	v.add(cert);
	_properties.put("com.tibco.tibjms.ssl.issuer_certs", v);

	return;
    }
    
    /** Add a certificate that the client accepts as the issuer of
        the server's certificate.

        @param cert The certificate.
        @param alias The alias of the certificate; may be null.

        @see #setSSLIssuerCertificate(java.lang.String) setSSLIssuerCertificate
        @see #setSSLIssuerCertificate(byte[],java.lang.String) setSSLIssuerCertificate
   */
    public void setSSLIssuerCertificate(String cert, String alias)
    {
	if (_properties == null) _properties = new HashMap();

	Vector v = (Vector) _properties.get("com.tibco.tibjms.ssl.issuer_certs");
        if (v == null) v = new Vector();

	if (alias != null) {
		v.add(alias);
	} else {
		v.add(new Integer(0));
	}
	v.add(cert);
	_properties.put("com.tibco.tibjms.ssl.issuer_certs", v);

	return;
    }
    
    /** Add a certificate that the client accepts as the issuer of
        the server's certificate.

        @param cert The certificate in byte[] format.
        @param alias The alias of the certificate; may be null.

        @see #setSSLIssuerCertificate(java.lang.String) setSSLIssuerCertificate
        @see #setSSLIssuerCertificate(java.lang.String,java.lang.String) setSSLIssuerCertificate
   */
    public void setSSLIssuerCertificate(byte[] cert, String alias)
    {
	if (_properties == null) _properties = new HashMap();

	Vector v = (Vector) _properties.get("com.tibco.tibjms.ssl.issuer_certs");
        if (v == null) v = new Vector();

	if (alias != null) {
		v.add(alias);
	} else {
		v.add(new Integer(0));
	}
	v.add(cert);
	_properties.put("com.tibco.tibjms.ssl.issuer_certs", v);

	return;
    }

    /** Set the client identity (certificate).

        @param cert The client certificate.

        @see #setSSLPassword(java.lang.String) setSSLPassword
        @see #setSSLPrivateKey(java.lang.String) setSSLPrivateKey
        @see #setSSLIdentityEncoding(java.lang.String) setSSLIdentityEncoding
        @see #setSSLIdentity(byte[]) setSSLIdentity
    */
    public void setSSLIdentity(String cert)
    {
	if (_properties == null) _properties = new HashMap();

        // String and byte array identities share one key, so the last call wins whichever form it
        // uses.
        _properties.put("com.tibco.tibjms.ssl.identity", cert);

	return;
    }
    
    /** Set the client identity (certificate).

        @param cert The client certificate in byte[] format.

        @see #setSSLPassword(java.lang.String) setSSLPassword
        @see #setSSLPrivateKey(java.lang.String) setSSLPrivateKey
        @see #setSSLIdentity(java.lang.String) setSSLIdentity
    */
    public void setSSLIdentity(byte cert[])
    {
        if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.identity", cert);

        return;
    }

    /** Set the encoding type of the client identity (certificate).

	@param type The encoding type.

	@see #setSSLIdentity(java.lang.String) setSSLIdentity
        @see #setSSLIdentity(byte[]) setSSLIdentity
    */ 
     public void setSSLIdentityEncoding(String type)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.identity_encoding", type);

	return;
    }

    /** Set the private key of the client.
	
	@param key The private key.

        @see #setSSLPassword(java.lang.String) setSSLPassword
        @see #setSSLIdentity(java.lang.String) setSSLIdentity
        @see #setSSLPrivateKeyEncoding(java.lang.String) setSSLPrivateKeyEncoding
    */
    public void setSSLPrivateKey(String key)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.private_key", key);

	return;
    }
    
    /** Set the private key of the client.

        @param key The private key in byte[] format.

        @see #setSSLPassword(java.lang.String) setSSLPassword
        @see #setSSLIdentity(java.lang.String) setSSLIdentity
        @see #setSSLPrivateKeyEncoding(java.lang.String) setSSLPrivateKeyEncoding
    */
    public void setSSLPrivateKey(byte key[])
    {
        if (_properties == null) _properties = new HashMap();

        // Shares its key with the String form; a later call of either form replaces the earlier
        // key.
        _properties.put("com.tibco.tibjms.ssl.private_key", key);

        return;
    }

    /** Set the encoding type of the private key.

	@param type The encoding type.

        @see #setSSLPrivateKey(java.lang.String) setSSLPrivateKey
        @see #setSSLIdentityEncoding(java.lang.String) setSSLIdentityEncoding
   */ 
     public void setSSLPrivateKeyEncoding(String type)
    {
	if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.private_key_encoding", type);

	return;
    }
    
    /** Private key password.

        @param password The password of the private key.

        @see #setSSLIdentity(java.lang.String) setSSLIdentity
        @see #setSSLPrivateKey(java.lang.String) setSSLPrivateKey
    */
    public void setSSLPassword(String password)
    {
        if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.password", password);

        return;
    }

    /** Set the SSL cipher suites to use.

	@param suites The cipher suites.
    */ 
    public void setSSLCipherSuites(String suites)
    {
        if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.cipher_suites", suites);

        return;
    }


    // Proxy settings are only supported for the SSL protocol (2)
    public void setSSLProxy(String host, int port) throws JMSException
    {
        // An empty host and port 0 are refused; negative ports are not checked.
        if (host == null || host.length()==0) throw new JMSException("Invalid host name for proxy");
	if (port == 0)  throw new JMSException("Invalid port for proxy");
	// Protocol code 2 is the only one accepted for proxy use; the check runs after the argument
	// checks, so bad arguments report first.
	if (this._getProtocol() != 2)  throw new JMSException("Proxy connection not supported for this protocol");

	// Proxy settings are kept in fields, not in the property map like the other settings.
	_proxyHost = host;
	_proxyPort = port;

	return;
    }

    /**
     * Sets proxy credentials without validating them, but only when the protocol check passes;
     * null values are stored as given.
     */
    public void setSSLProxyAuth(String username, String password) throws JMSException
    {
	if (this._getProtocol() != 2)  throw new JMSException("Proxy connection not supported for this protocol");

	_proxyUsername = username;
	_proxyPassword = password;

	return;
    }

    /**
     * Each proxy getter throws unless the protocol code is 2, even if a value was stored earlier.
     */
    public String getSSLProxyHost() throws JMSException
    {
	if (this._getProtocol() != 2)  throw new JMSException("Proxy connection not supported for this protocol");

	return _proxyHost;
    }

    public int getSSLProxyPort() throws JMSException
    {
	if (this._getProtocol() != 2)  throw new JMSException("Proxy connection not supported for this protocol");

	return _proxyPort;
    }

    public String getSSLProxyUser() throws JMSException
    {
	if (this._getProtocol() != 2)  throw new JMSException("Proxy connection not supported for this protocol");

	return _proxyUsername;
    }

    public String getSSLProxyPassword() throws JMSException
    {
	if (this._getProtocol() != 2)  throw new JMSException("Proxy connection not supported for this protocol");

	return _proxyPassword;
    }

    
    /** Set multicast enabled (true), or disabled (false)
     */
    @Deprecated
    public void setMulticastEnabled(boolean enabled)
    {
	if (_properties == null) _properties = new HashMap();

        // Stored as a Boolean object so readers of the map see the same type as for the SSL flags.
        _properties.put("com.tibco.tibjms.multicast.enabled", new Boolean(enabled));

	return;
    }

    /** Set the multicast daemon information.

        @param daemon The multicast daemon information.
    */
    @Deprecated
    public void setMulticastDaemon(String daemon)
    {
        if (_properties == null) _properties = new HashMap();

        _properties.put("com.tibco.tibjms.multicast.daemon", daemon);

        return;
    }
}
