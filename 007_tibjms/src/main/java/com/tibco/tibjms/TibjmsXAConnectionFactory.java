/*
 * Holds connection settings for XA-capable factories and creates connections through the inherited
 * _createConnection. createXAConnection passes true as the third argument and createConnection
 * passes false. Most setters store their value in the shared _properties map under a fixed string
 * key, creating the map on first use. setServerUrl, setClientID and the proxy methods instead
 * write base-class fields and refuse some calls. Certificate setters append pairs to Vectors
 * instead of replacing the stored value, and the proxy methods work only when _getProtocol()
 * returns 2.
 */
package com.tibco.tibjms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.naming.Referenceable;

public class TibjmsXAConnectionFactory extends TibjmsxCFImpl
                              implements XAConnectionFactory, Cloneable, Serializable, Referenceable
{
    private static final long serialVersionUID = 1L;

    @Override
	public XAConnection createXAConnection() throws JMSException
	{
		// The cast throws ClassCastException if the connection returned for a true third argument
		// is not an XAConnection.
		return (XAConnection)_createConnection(null, null, true);
	}

    @Override
	public XAConnection  createXAConnection(String userName, String password) throws JMSException
    {
		return (XAConnection)_createConnection(userName, password, true);
    }
    
    @Override
	public Connection createConnection() throws JMSException {
       // Same settings as the XA path; the only differences are false as the third argument and no
       // cast.
       return _createConnection(null, null, false);
    }
    
    @Override
	public Connection createConnection(String userName, String password) throws JMSException {
       return _createConnection(userName, password, false);
    }

	public TibjmsXAConnectionFactory() {
		super();
	}

	public TibjmsXAConnectionFactory(String url) {
		super(url, null, null);
	}

	public TibjmsXAConnectionFactory(String url_string, String user, Map p) {
		super(url_string, user, p);
	}
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return (TibjmsXAConnectionFactory)super.clone();
    }

	@Override
	public void setServerUrl(String serverUrl) throws JMSException {
		// check to see if serverUrl is already set
		if (_url == null || _url.equals("tcp://localhost:7222"))
		{
			// still the default, so drop the current _urlStrings array
			if (_url != null && _url.equals("tcp://localhost:7222"))
				_urlStrings = null;
			
			// A null serverUrl leaves _url null, so a later call is still accepted.
			_url = serverUrl;
		}
		else
			throw new JMSException("Server URL already set");
	
	}

	/**
	 * Write-once: the first non-null value sticks and later calls throw, but passing null keeps
	 * _clientID null, so another call can still set it.
	 */
	@Override
	public void setClientID(String clientID) throws JMSException {
		if (_clientID == null)
			_clientID = clientID;
		else
			throw new JMSException("client ID already set");
	}

	/**
	 * Only 0, 1 and 2 are accepted; anything else throws before the map is touched. The value is
	 * stored as an Integer under the metric key, replacing any earlier one.
	 */
	@Override
	public void setMetric(int percent) throws JMSException {
		if (!(percent == 0 || 
				percent == 1 ||
				percent == 2))
			throw new JMSException("invalid metric");
		
		// Lazily creates the raw HashMap that every property setter shares; each setter repeats
		// this check, so none depends on another being called first.
		if (_properties == null)
			_properties = new HashMap();
		_properties.put( "com.tibco.tibjms.factory.metric",
		             new Integer(percent));
	}

	/**
	 * The connect and reconnect setters take any int without range checks and overwrite the
	 * previous value under their own key. For example, setConnAttemptCount(5) stores Integer 5
	 * under the attempt-count key.
	 */
	@Override
	public void setConnAttemptCount(int count) {
		if (_properties == null)
			_properties = new HashMap();
	
		_properties.put( "com.tibco.tibjms.connect.attemptcount",
		         new Integer(count) );
	}

	@Override
	public void setConnAttemptDelay(int delay) {
		if (_properties == null)
			_properties = new HashMap();
	
		_properties.put( "com.tibco.tibjms.connect.attemptdelay",
		         new Integer(delay));
	}

	@Override
	public void setConnAttemptTimeout(int timeout) {
		if (_properties == null)
			_properties = new HashMap();
	
		_properties.put( "com.tibco.tibjms.connect.attempt.timeout",
		         new Integer(timeout) );
	}

	@Override
	public void setReconnAttemptCount(int count) {
		if (_properties == null)
			_properties = new HashMap();
	
		_properties.put( "com.tibco.tibjms.reconnect.attemptcount",
		         new Integer(count) );
	}

	@Override
	public void setReconnAttemptDelay(int delay) {
		if (_properties == null)
			_properties = new HashMap();
	
		_properties.put( "com.tibco.tibjms.reconnect.attemptdelay",
	
		         new Integer(delay));
	}

	@Override
	public void setReconnAttemptTimeout(int timeout) {
		if (_properties == null)
			_properties = new HashMap();
	
		_properties.put( "com.tibco.tibjms.reconnect.attempttimeout",
		         new Integer(timeout) );
	}


	/**
	 * User name and password go into the properties map, not into fields; a null argument is
	 * stored as a null entry, since HashMap permits null values.
	 */
	public void setUserName(String user) {
		if (_properties == null)
			_properties = new HashMap();
	
		_properties.put( "com.tibco.tibjms.factory.username", user);
	}

	public void setUserPassword(String password) {
		if (_properties == null)
			_properties = new HashMap();

		_properties.put( "com.tibco.tibjms.factory.password", password);
	}	

    /**
     * Each SSL setter from here on stores its argument under its own ssl key and overwrites
     * earlier values. The Boolean setters take the boxed type, so null can be stored too.
     */
    public void setSSLVendor(String sslVendor)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.vendor", sslVendor);
    }

    public void setSSLTrace(Boolean sslTrace)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.trace", sslTrace);
    }

    public void setSSLDebugTrace(Boolean sslDebugTrace)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.debug_trace", sslDebugTrace);
    }

    public void setSSLEnableVerifyHost(Boolean verifyHost)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.enable_verify_host", verifyHost);
    }

    public void setSSLEnableVerifyHostName(Boolean verifyHostName)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", verifyHostName);
    }

    public void setSSLExpectedHostName(String expectedHost)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.expected_hostname", expectedHost);
    }

    public void setSSLAuthOnly(Boolean authOnly)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.auth_only", authOnly);
    }

    /**
     * Appends a pair to the trusted-certificate Vector: the marker Integer 0, then the
     * certificate. Calls accumulate. Calling this with "a" and then the two-argument form with "b"
     * and "x" leaves [0, "a", "x", "b"], and each call adds exactly two elements, marker first.
     */
    public void setSSLTrustedCertificate(String trustedCert)
    {
    	if (_properties == null)
    		_properties = new HashMap();

    	// The cast assumes any existing value under this key is a Vector. The same Vector is put
    	// back, so the final put only matters when the Vector was just created.
    	Vector trustedCerts = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");

    	if (trustedCerts == null)
    		trustedCerts = new Vector();
    	
    	trustedCerts.add(new Integer(0));
    	trustedCerts.add(trustedCert);
    	
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", trustedCerts);
    }

    public void setSSLTrustedCertificate(String trustedCert, String encoding)
    {
    	if (_properties == null)
    		_properties = new HashMap();

    	Vector trustedCerts = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");

    	if (trustedCerts == null)
    		trustedCerts = new Vector();
    	
    	// A null encoding falls back to the same Integer 0 marker that the one-argument form
    	// always uses.
    	if (encoding != null)
    		trustedCerts.add(encoding);
    	else
    		trustedCerts.add(new Integer(0));

    	trustedCerts.add(trustedCert);
    	
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", trustedCerts);
    }

    /**
     * The byte array itself goes into the Vector, so later changes to the caller's array show
     * through the stored entry.
     */
    public void setSSLTrustedCertificate(byte[] trustedCert, String encoding)
    {
    	if (_properties == null)
    		_properties = new HashMap();

    	Vector trustedCerts = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");

    	if (trustedCerts == null)
    		trustedCerts = new Vector();
    	
    	if (encoding != null)
    		trustedCerts.add(encoding);
    	else
    		trustedCerts.add(new Integer(0));

    	trustedCerts.add(trustedCert);
    	
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", trustedCerts);
    }

    /**
     * Issuer certificates use the same marker-then-certificate pairs as trusted ones, but in a
     * separate Vector under the issuer key; this form always uses the Integer 0 marker.
     */
    public void setSSLIssuerCertificate(String issuerCert)
    {
    	if (_properties == null)
    		_properties = new HashMap();

    	Vector issuerCerts = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");

    	if (issuerCerts == null)
    		issuerCerts = new Vector();
    	
    	issuerCerts.add(new Integer(0));
    	issuerCerts.add(issuerCert);

        _properties.put("com.tibco.tibjms.ssl.issuer_certs", issuerCerts);
    }

    /**
     * The value is appended to the issuer list, after the encoding or, when that is null, the
     * Integer 0 marker.
     */
    public void setSSLIssuerCertificate(String trustedCert, String encoding)
    {
    	if (_properties == null)
    		_properties = new HashMap();

    	Vector issuerCerts = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");

    	if (issuerCerts == null)
    		issuerCerts = new Vector();
    	
    	if (encoding != null)
    		issuerCerts.add(encoding);
    	else
    		issuerCerts.add(new Integer(0));

    	issuerCerts.add(trustedCert);
    	
        _properties.put("com.tibco.tibjms.ssl.issuer_certs", issuerCerts);
    }

    public void setSSLIssuerCertificate(byte[] trustedCert, String encoding)
    {
    	if (_properties == null)
    		_properties = new HashMap();

    	Vector issuerCerts = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");

    	if (issuerCerts == null)
    		issuerCerts = new Vector();
    	
    	if (encoding != null)
    		issuerCerts.add(encoding);
    	else
    		issuerCerts.add(new Integer(0));

    	issuerCerts.add(trustedCert);
    	
        _properties.put("com.tibco.tibjms.ssl.issuer_certs", issuerCerts);
    }

    /**
     * The String and byte[] identity setters share one key, so the later call replaces the earlier
     * whatever its type; the encoding is stored separately under its own key.
     */
    public void setSSLIdentity(String identity)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.identity", identity);
    }

    public void setSSLIdentity(byte[] identity)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.identity", identity);
    }

    public void setSSLIdentityEncoding(String identityFormat)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.identity_encoding", identityFormat);
    }

    /**
     * As with the identity, both private-key forms write the same key and the last call wins;
     * setSSLPrivateKeyEncoding keeps the format apart.
     */
    public void setSSLPrivateKey(String privateKey)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
    }

    public void setSSLPrivateKey(byte[] privateKey)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
    }

    public void setSSLPrivateKeyEncoding(String privateKeyFormat)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.private_key_encoding", privateKeyFormat);
    }

    public void setSSLPassword(String password)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.password", password);
    }

    public void setSSLCipherSuites(String cipherSuites)
    {
    	if (_properties == null)
    		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
    }

    /**
     * Checks run in order: a null or empty host first, then port 0, then the protocol, so a bad
     * host is reported even when the protocol would also be refused. Negative ports pass. Host and
     * port are assigned only after all three checks succeed.
     */
    public void setSSLProxy(String host, int port) throws JMSException
    {
        if (host == null || host.length() == 0)
            throw new JMSException("Invalid host name for proxy");
        else if (port == 0)
            throw new JMSException("Invalid port for proxy");
        else if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");

        _proxyHost = host;
        _proxyPort = port;
    }
    
    /**
     * No value checks: nulls are stored as given, but the call is refused unless _getProtocol()
     * returns 2, the same gate the getters below use.
     */
    public void setSSLProxyAuth(String username, String password) throws JMSException
    {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");
    
        _proxyUsername = username;
        _proxyPassword = password;
    }

    /**
     * Each getter applies the protocol gate before reading its field, so on another protocol it
     * throws instead of returning null or 0.
     */
    public String getSSLProxyHost() throws JMSException
    {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");

        return _proxyHost;
    }

    public int getSSLProxyPort() throws JMSException
    {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");

        return _proxyPort;
    }

    public String getSSLProxyUser() throws JMSException
    {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");

        return _proxyUsername;
    }

    public String getSSLProxyPassword() throws JMSException
    {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");

        return _proxyPassword;
    }

  }
