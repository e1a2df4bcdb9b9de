package com.tibco.tibjms;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.naming.Referenceable;

public class TibjmsConnectionFactory extends TibjmsxCFImpl implements ConnectionFactory, Externalizable, Referenceable, Cloneable {

    /**
     * Fixed value. Changing it makes factories serialized under the old value fail to deserialize.
     */
    static final long serialVersionUID = -4661688544277536262L;

    /**
     * Create a JMS connection.
     * 
     * @return a {@link Connection} object
     * @exception JMSException on all errors
     */  

    public Connection createConnection() throws JMSException {
        // Null user name and password request the default identity, as the no-argument
        // createContext() does.
        TibjmsConnection conn = _createConnection(null, null, false);
        // Trace output is written only when the connection has a nonzero trace target. Slots {1},
        // {3} and {4} are empty here, since this call passes no credentials.
        if (((TibjmsConnection)conn)._traceTarget != 0)
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget, 
			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
			new Object[]{this.toString(), "",
				new Long(((TibjmsConnection)conn)._connid),
				"", "", 
				new Long(((TibjmsConnection)conn)._getUTCoffset())});
	return conn;
    }

    /**
     * Create a JMS connection with user name and password.
     *
     * @param userName user name.
     * @param password password
     * @return a {@link Connection} object
     * @exception JMSException on all errors
     */

    public Connection createConnection(String userName, String password) 
	throws JMSException {
        TibjmsConnection conn = _createConnection(userName, password, false);
        if (((TibjmsConnection)conn)._traceTarget != 0)
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget, 
			"{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##}",
			new Object[]{this.toString(), "",
				new Long(((TibjmsConnection)conn)._connid),
				"user=", userName!=null?userName:"{not set}", 
				new Long(((TibjmsConnection)conn)._getUTCoffset())});
	return conn;
    }
    
    /**
     * Create a JMSContext with the default user identity and a session mode of AUTO_ACKNOWLEDGE.
     *
     * @return a simplified JMS context
     */

    public JMSContext createContext() {
	// Forms without a sessionMode use AUTO_ACKNOWLEDGE.
	return _createJMSContext(null, null, JMSContext.AUTO_ACKNOWLEDGE);
    }
    
    /**
     * Create a JMSContext with the default user identity and a specified session mode.
     *
     * @param sessionMode the session mode requested.
     * @return a simplified JMS context.
     */

    public JMSContext createContext(int sessionMode) {
	return _createJMSContext(null, null, sessionMode);
    }
    
    /**
     * Create a JMSContext with a specified user identity and a session mode of AUTO_ACKNOWLEDGE.
     *
     * @param userName user name.
     * @param password password
     * @return a simplified JMS context
     */

    public JMSContext createContext(String userName, String password) {
	return _createJMSContext(userName, password, JMSContext.AUTO_ACKNOWLEDGE);
    }
    
    /**
     * Create a JMSContext with a specified user identity and a specified session mode.
     *
     * @param userName user name.
     * @param password password
     * @param sessionMode the session mode requested.
     * @return a simplified JMS context
     */

    public JMSContext createContext(String userName, String password, int sessionMode) {
	return _createJMSContext(userName, password, sessionMode);
    }
    
    public TibjmsConnectionFactory() {
    }

    public TibjmsConnectionFactory(String serverUrl) {
        super(serverUrl, null, null);
    }

    public TibjmsConnectionFactory(String serverUrl, String clientId) {
        super(serverUrl, clientId, null);
    }

    public TibjmsConnectionFactory(String serverUrl, String clientId, Map properties) {
        super(serverUrl, clientId, properties);
    }

    /**
     * All serialized state is handled by TibjmsxCFImpl. Fields added only in this class would not
     * be written or read.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }

    public Object clone() throws CloneNotSupportedException {
        return (TibjmsConnectionFactory)super.clone();
    }

    /**
     * Set the server URL for the ConnectionFactory object.
     * 
     * @param serverUrl the server URL.
     * @exception JMSException on all errors
     */

    public void setServerUrl(String serverUrl) throws JMSException {
        if (_url != null && (!_url.equals("tcp://localhost:7222"))) {
            throw new JMSException("Server URL already set");
        }
	// _urlStrings is cleared only when the default URL is being replaced; replacing an unset URL
	// leaves it as it is.
	if (_url != null && _url.equals("tcp://localhost:7222"))
		_urlStrings = null;

        _url = serverUrl;
    }

    /**
     * Set the client ID for the ConnectionFactory object.
     * 
     * @param clientId the client ID.
     * @exception JMSException on all errors
     */

    public void setClientID(String clientId) throws JMSException {
        // The client ID can be set only once. Setting it to null leaves it settable again.
        if (_clientID != null) {
            throw new JMSException("client ID already set");
        }
        _clientID = clientId;
    }

    /**
     * Set the metric for the ConnectionFactory object.
     * 
     * @param metric the metric.
     * @exception JMSException on all errors
     */

    public void setMetric(int metric) throws JMSException {
        // Only metrics 0, 1 and 2 are accepted. The check runs before the map is touched, so a
        // rejected value leaves the properties unchanged.
        if (metric != 0 &&
            metric != 1 &&
            metric != 2) {
            throw new JMSException("invalid metric");
        }
	// Every setter creates the properties map on first use. A later put replaces any earlier value
	// under the same key.
	if (_properties == null)
		_properties = new HashMap();
	_properties.put("com.tibco.tibjms.factory.metric", new Integer(metric));
    }

    /**
     * Set the number of attempts to make when connecting
     * to the server for the first time.
     * 
     * @param connectAttemptCount the number of attempts.
     */

    public void setConnAttemptCount(int connectAttemptCount) {
	if (_properties == null)
		_properties = new HashMap();
        // Stored as an Integer with no range check; zero and negative values are kept as given.
        _properties.put("com.tibco.tibjms.connect.attemptcount",
		new Integer(connectAttemptCount));
    }

    /**
     * Set the amount of time to wait between each attempt when connecting
     * to the server for the first time. 
     * 
     * @param connectAttemptDelay the amount of time to wait between each attempt specified in milliseconds.
     */

    public void setConnAttemptDelay(int connectAttemptDelay) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.connect.attemptdelay",
		new Integer(connectAttemptDelay));
    }


    /**
     * Set the number of attempts to make when connecting
     * to the server after a connection is broken.
     * 
     * @param reconnectAttemptCount the number of attempts.   
     */

    public void setReconnAttemptCount(int reconnectAttemptCount) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.reconnect.attemptcount",
		new Integer(reconnectAttemptCount));
    }

    /**
     * Set the amount of time to wait between each attempt when connecting
     * to the server after a connection is broken.
     * 
     * @param reconnectAttemptDelay the amount of time to wait between each attempt specified in milliseconds.
     */

    public void setReconnAttemptDelay(int reconnectAttemptDelay) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.reconnect.attemptdelay",
		new Integer(reconnectAttemptDelay));
    }

    /**
     * Set the username to be passed to the EMS server
     * when trying to authenticate the connection.
     * 
     * @param userName The user name
     */

    public void setUserName(String userName) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.username",
	    userName);
    }

    /**
     * Set the password to be passed to the EMS server
     * when trying to authenticate the connection.
     *
     * @param password The password
     */

    public void setUserPassword(String password) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.password", password);
    }

    /**
     * Set the vendor for the ConnectionFactory object.
     * 
     * @param vendor the vendor
     */

    public void setSSLVendor(String vendor) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.vendor", vendor);
    }

    /**
     * Set the trace flag for the ConnectionFactory object.
     * 
     * @param trace the trace flag.
     */

    public void setSSLTrace(Boolean trace) {
	if (_properties == null)
		_properties = new HashMap();
        // The Boolean is stored as given, null included.
        _properties.put("com.tibco.tibjms.ssl.trace",trace);
    }

    /**
     * Set the debug trace flag for the ConnectionFactory object.
     * 
     * @param debugTrace the debug trace flag
     */

    public void setSSLDebugTrace(Boolean debugTrace) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.debug_trace", debugTrace);
    }

    /**
     * Set the enable_verify_host flag for the ConnectionFactory object.
     * 
     * @param enableVerifyHost the enable_verify_host flag
     */

    public void setSSLEnableVerifyHost(Boolean enableVerifyHost) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.enable_verify_host", 
			enableVerifyHost);
    }

    /**
     * Set the enable_verify_hostname flag for the ConnectionFactory object.
     * 
     * @param enableVerifyHostName the enable_verify_hostname flag
     */

    public void setSSLEnableVerifyHostName(Boolean enableVerifyHostName) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", 
			enableVerifyHostName);
    }

    /**
     * Set the expected hostname for the ConnectionFactory object.
     * 
     * @param expectedHostName the expected hostname
     */

    public void setSSLExpectedHostName(String expectedHostName) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.expected_hostname", 
			expectedHostName);
    }

    /**
     * Set the auth_only flag for the ConnectionFactory object.
     * 
     * @param authOnly the auth_only flag
     */

    public void setSSLAuthOnly(Boolean authOnly) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.auth_only", authOnly);
    }

    /**
     * Add a trusted certificate for the ConnectionFactory object.
     * 
     * @param certificate the certificate (disk file).
     */

    public void setSSLTrustedCertificate(String certificate) {
	if (_properties == null)
		_properties = new HashMap();
        // The trusted list is a flat Vector of pairs: alias, then certificate. Integer 0 fills the
        // alias slot when there is no alias. Each call appends one pair, so two calls give four
        // elements; duplicates are kept and nothing is replaced.
        Vector certs = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
	if (certs == null)
		certs = new Vector();
	certs.add(new Integer(0));
	certs.add(certificate);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", certs);
    }


    /**
     * Add a trusted certificate for the ConnectionFactory object.
     * 
     * @param certificate the certificate (disk file).
     * @param alias the certificate alias.
     */

    public void setSSLTrustedCertificate(String certificate, String alias) {
	if (_properties == null)
		_properties = new HashMap();
        Vector certs = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
	if (certs == null)
		certs = new Vector();
	// A null alias is stored as Integer 0, the same marker the one-argument form writes.
	if (alias != null)
		certs.add(alias);
	else
		certs.add(new Integer(0));
	certs.add(certificate);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", certs);
    }

    /**
     * Add a trusted certificate for the ConnectionFactory object.
     * 
     * @param certificate the certificate (byte array).
     * @param alias the certificate alias.
     */

    public void setSSLTrustedCertificate(byte[] certificate, String alias) {
	if (_properties == null)
		_properties = new HashMap();
        Vector certs = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
	if (certs == null)
		certs = new Vector();
	if (alias != null)
		certs.add(alias);
	else
		certs.add(new Integer(0));
	// File names and byte arrays go into the same list, so whatever reads this key must accept
	// either type in the certificate slot.
	certs.add(certificate);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", certs);
    }

    /**
     * Add an issuer certificate for the ConnectionFactory object.
     * 
     * @param certificate the certificate (disk file).
     */

    public void setSSLIssuerCertificate(String certificate) {
	if (_properties == null)
		_properties = new HashMap();
        // Same pair layout as the trusted list: alias or Integer 0, then the certificate, appended
        // on every call.
        Vector issuers = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
	if (issuers == null)
		issuers = new Vector();
	issuers.add(new Integer(0));
	issuers.add(certificate);
        _properties.put("com.tibco.tibjms.ssl.issuer_certs", issuers);
    }

    /**
     * Add an issuer certificate for the ConnectionFactory object.
     * 
     * @param certificate the certificate (disk file).
     * @param alias the certificate alias.
     */

    public void setSSLIssuerCertificate(String certificate, String alias) {
	if (_properties == null)
		_properties = new HashMap();
        Vector issuers = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
	if (issuers == null)
		issuers = new Vector();
	if (alias != null)
		issuers.add(alias);
	else
		issuers.add(new Integer(0));
	issuers.add(certificate);
        _properties.put("com.tibco.tibjms.ssl.issuer_certs", issuers);
    }

    /**
     * Add an issuer certificate for the ConnectionFactory object.
     * 
     * @param certificate the certificate (byte array).
     * @param alias the certificate alias.
     */

    public void setSSLIssuerCertificate(byte[] certificate, String alias) {
	if (_properties == null)
		_properties = new HashMap();
        Vector issuers = (Vector)_properties.get("com.tibco.tibjms.ssl.issuer_certs");
	if (issuers == null)
		issuers = new Vector();
	if (alias != null)
		issuers.add(alias);
	else
		issuers.add(new Integer(0));
	issuers.add(certificate);
        _properties.put("com.tibco.tibjms.ssl.issuer_certs", issuers);
    }

    /**
     * Set the identity for the ConnectionFactory object.
     * 
     * @param identity the identity.
     */

    public void setSSLIdentity(String identity) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.identity", identity);
    }

    /**
     * Set the identity for the ConnectionFactory object.
     * 
     * @param identity the identity.
     */

    public void setSSLIdentity(byte[] identity) {
	if (_properties == null)
		_properties = new HashMap();
        // Shares its key with the String form, so whichever setSSLIdentity call comes last wins,
        // whatever its type.
        _properties.put("com.tibco.tibjms.ssl.identity", identity);
    }

    /**
     * Set the identity encoding for the ConnectionFactory object.
     * 
     * @param identityEncoding the identity encoding.
     */

    public void setSSLIdentityEncoding(String identityEncoding) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.identity_encoding",identityEncoding);
    }

    /**
     * Set the private key for the ConnectionFactory object.
     * 
     * @param privateKey the private key.
     */

    public void setSSLPrivateKey(String privateKey) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
    }

    /**
     * Set the private key for the ConnectionFactory object.
     * 
     * @param privateKey the private key.
     */

    public void setSSLPrivateKey(byte[] privateKey) {
	if (_properties == null)
		_properties = new HashMap();
        // Shares its key with the String form; the last call wins.
        _properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
    }

    /**
     * Set the private key encoding for the ConnectionFactory object.
     * 
     * @param privateKeyEncoding the private key encoding.
     */

    public void setSSLPrivateKeyEncoding(String privateKeyEncoding) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.private_key_encoding",privateKeyEncoding);
    }


    /**
     * Set the private key password for the ConnectionFactory object.
     * 
     * @param password the private key password.
     */

    public void setSSLPassword(String password) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.password", password);
    }

    /**
     * Set the acceptable cipher suites for the ConnectionFactory object.
     * 
     * @param cipherSuites the acceptable cipher suites for the ConnectionFactory 
	    object. 
	    Refer to the Java documentation for the supported cipher suites.
     */

    public void setSSLCipherSuites(String cipherSuites) {
	if (_properties == null)
		_properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
    }

    /**
     * Set the proxy connection details for the ConnectionFactory object.
     * 
     * @param proxyHost the proxy host
     * @param proxyPort the proxy port
     */

    public void setSSLProxy(String proxyHost, int proxyPort) 
	throws JMSException {
	// The host must be non-empty. Only port 0 is rejected; any other port value is kept as given.
	if (proxyHost == null || proxyHost.length() == 0)
	    throw new JMSException("Invalid host name for proxy");
	if (proxyPort == 0)
	    throw new JMSException("Invalid port for proxy");
	// Host and port are checked before the protocol, so a bad host is reported even on a protocol
	// without proxy support. Proxy settings are accepted only when _getProtocol() returns 2.
	if (_getProtocol() != 2)
	    throw new JMSException("Proxy connection not supported for this protocol");
	// Proxy details are kept in fields, not in _properties, so none of the property keys set here
	// carry them.
	_proxyHost = proxyHost;
	_proxyPort = proxyPort;
    }

    /**
     * Set the proxy connection authentication details for 
     * the ConnectionFactory object. 
     * 
     * @param username the user name for the proxy connection 
     * @param password the password for the proxy connection 
     */

    public void setSSLProxyAuth(String username, String password) throws JMSException {
	// Username and password are stored without checks, so null clears a value set earlier.
	if (_getProtocol() != 2)
	    throw new JMSException("Proxy connection not supported for this protocol");
	_proxyUsername = username;
	_proxyPassword = password;
    }

    /**
     * Get the <b>proxy_host</b> value for the ConnectionFactory object.
     * 
     * @return the proxy host value
     */
    public String getSSLProxyHost() throws JMSException {
	// The proxy getters throw on other protocols instead of returning null or 0.
	if (_getProtocol() != 2)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyHost;
    }

    /**
     * Get the <b>proxy_port</b> value for the ConnectionFactory object.
     * 
     * @return the proxy port value
     */

    public int getSSLProxyPort() throws JMSException {
	if (_getProtocol() != 2)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyPort;
    }

    /**
     * Get the <b>proxy_auth_username</b> value for the ConnectionFactory object.
     * 
     * @return the proxy username value
     */
    public String getSSLProxyUser() throws JMSException {
	if (_getProtocol() != 2)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyUsername;
    }

    /**
     * Get the <b>proxy_auth_password</b> value for the ConnectionFactory object.
     * 
     * @return the proxy password value
     */

    public String getSSLProxyPassword() throws JMSException {
	if (_getProtocol() != 2)
	    throw new JMSException("Proxy connection not supported for this protocol");
	return _proxyPassword;
    }

    /**
     * Set the number of milliseconds to wait for each connect attempt
     * when connecting to the server for the first time. 
     * 
     * @param timeout the number of milliseconds.
     */

    public void setConnAttemptTimeout(int timeout) {
	if (_properties == null)
		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.connect.attempttimeout",
		new Integer(timeout));
    }

    /**
     * Set the number of milliseconds to wait for each reconnect attempt
     * when connecting to the server after a connection is broken.
     * 
     * @param timeout the number of milliseconds.
     */

    public void setReconnAttemptTimeout(int timeout) {
	if (_properties == null)
		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.reconnect.attempttimeout",
		new Integer(timeout));
    }

    /**
     * Set flag whether to use multicast for topic connections.
     * 
     * @param multicastEnabled true to enable multicast
     */

    public void setMulticastEnabled(boolean multicastEnabled) {
	if (_properties == null)
		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.multicast.enabled",
		new Boolean(multicastEnabled));
    }

    /**
     * Set the multicast daemon to use for topic connections.
     * 
     * @param multicastDaemon the multicast daemon
     */

    public void setMulticastDaemon(String multicastDaemon) 
	throws JMSException {
	if (_properties == null)
		_properties = new HashMap();

        _properties.put("com.tibco.tibjms.multicast.daemon",
		multicastDaemon);
    }

}
