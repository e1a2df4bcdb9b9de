/*
 * Holds connection factory settings kept in the TibjmsxCFImpl superclass and creates connections
 * from them. Both createConnection forms delegate to _createConnection, differing only in
 * credentials, and then write a trace line when the connection has a trace target. Setters either
 * fill a write-once field (server URL, client ID) or put a value into the _properties map under a
 * fixed string key, creating the map on first use. Trusted certificates accumulate in a Vector
 * instead of being replaced. Serialization and cloning are handled entirely by the superclass.
 */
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
import javax.jms.JMSException;
import javax.naming.Referenceable;

/*
 * This class is a container for connection factory parameters,
 * which can be stored and retrieved from directory services.
 *
 */
public class TibjmsConnectionFactory
    extends TibjmsxCFImpl
    implements ConnectionFactory, Externalizable, Referenceable, Cloneable {

    /**
     * A fixed serialization id keeps stored factory objects readable when the class is recompiled.
     */
    static final long serialVersionUID = -4661688544277536262L;

    /**
     * Passes null user and password; the cast assumes _createConnection returns a
     * TibjmsConnection.
     */
    public Connection createConnection()
	throws JMSException {

        TibjmsConnection conn =
            (TibjmsConnection) _createConnection(null, null, false);

        // Tracing happens only when the connection has a nonzero trace target.
        if (conn._traceTarget != 0)
            TibjmsxTrace.write(conn._traceTarget,
                               "createConnection conn=" +
                               Long.toString(conn._connid) +
                               " confac=" + this.toString());

        return conn;
    }

    public Connection createConnection(String userName, String password)
	throws JMSException {

        TibjmsConnection conn =
            (TibjmsConnection) _createConnection(userName, password, false);

        // The trace line includes the user name, printed as "null" when absent, but never the
        // password.
        if (conn._traceTarget != 0)
            TibjmsxTrace.write(conn._traceTarget,
                               "createConnection conn=" +
                               Long.toString(conn._connid) +
                               " confac=" + this.toString() +
                               " user=" + (userName != null ? userName : "null"));

        return conn;
    }

    public TibjmsConnectionFactory() {
        super();
    }

    /**
     * Sets only the URL; client ID and properties are null.
     */
    public TibjmsConnectionFactory(String serverUrl) {
        super(serverUrl, null, null);
    }

    public TibjmsConnectionFactory(String serverUrl,
                                   String clientID,
                                   Map properties) {
        super(serverUrl, clientID, properties);
    }
	
    /**
     * Delegates entirely, so the stream format is the one defined by the superclass.
     */
    public void writeExternal(ObjectOutput oo)
        throws IOException {
        super.writeExternal(oo);
    }

    public void readExternal(ObjectInput oi)
        throws IOException, ClassNotFoundException {
        super.readExternal(oi);
    }

    public Object clone()
        throws CloneNotSupportedException {
        // Returns the superclass clone typed as this class.
        return (TibjmsConnectionFactory) super.clone();
    }

    public void setServerUrl(String serverUrl)
	throws JMSException {

	if (_url != null &&
	    !_url.equals("tcp://localhost:7222"))
	    throw new JMSException("Server URL already set");

        // When the localhost value is replaced, _urlStrings is cleared together with it.
        if (_url != null && _url.equals("tcp://localhost:7222"))
            _urlStrings = null;

	_url = serverUrl;
    }

    public void setClientID(String clientID)
	throws JMSException {

	// Write-once: setting null leaves the field null, so it can still be set later.
	if (_clientID != null)
	    throw new JMSException("client ID already set");

	_clientID = clientID;
    }

    public void setMetric(int metric)
	throws JMSException {

	// Only 0, 1 and 2 are accepted; the value is stored boxed as an Integer.
	if (metric != 0 &&
	    metric != 1 &&
	    metric != 2)
	    throw new JMSException("invalid metric");

	// Every setter below creates the map lazily in the same way before writing its key.
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.factory.metric",
			new Integer(metric));
    }

    /**
     * Unlike setMetric, there is no range check here or in the other attempt setters; negative
     * values are stored as given.
     */
    public void setConnAttemptCount(int count) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.connect.attemptcount",
			new Integer(count));
    }

    public void setConnAttemptDelay(int delay) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.connect.attemptdelay",
			new Integer(delay));
    }

    public void setReconnAttemptCount(int count) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.reconnect.attemptcount",
			new Integer(count));
    }

    public void setReconnAttemptDelay(int delay) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.reconnect.attemptdelay",
			new Integer(delay));
    }

    public void setUserName(String userName) {
	if (_properties == null)
	    _properties = new HashMap();

	// A null name is stored as a null value under the key; a later call overwrites the earlier
	// one.
	_properties.put("com.tibco.tibjms.factory.username", (Object) userName);
    }

    public void setUserPassword(String userPassword) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.factory.password", (Object) userPassword);
    }

    public void setSSLVendor(String sslVendor) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.vendor", sslVendor);
    }

    public void setSSLTrace(Boolean sslTrace) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.trace", sslTrace);
    }

    public void setSSLDebugTrace(Boolean sslDebugTrace) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.debug_trace", sslDebugTrace);
    }

    public void setSSLEnableVerifyHost(Boolean enableVerifyHost) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.enable_verify_host", enableVerifyHost);
    }

    public void setSSLEnableVerifyHostName(Boolean enableVerifyHostName) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", enableVerifyHostName);
    }

    public void setSSLExpectedHostName(String expectedHostName) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.expected_hostname", expectedHostName);
    }

    /**
     * Appends to any existing list instead of replacing it, adding one entry per call.
     */
    public void setSSLTrustedCertificate(String trustedCertificate) {
	if (_properties == null)
	    _properties = new HashMap();

        Vector sslTrustedCertificate =
	    (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");

        if (sslTrustedCertificate == null)
            sslTrustedCertificate = new Vector();

        sslTrustedCertificate.add(trustedCertificate);

	_properties.put("com.tibco.tibjms.ssl.trusted_certs",
                        sslTrustedCertificate);
    }

    /**
     * Adds a pair per call, nickname then certificate, using "unknown" when the nickname is null.
     * For example, calls with ("c1","a") and ("c2",null) give [a, c1, unknown, c2].
     */
    public void setSSLTrustedCertificate(String trustedCertificate,
                                         String certNickName) {
	if (_properties == null)
	    _properties = new HashMap();

        Vector sslTrustedCertificate =
	    (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");

        if (sslTrustedCertificate == null)
            sslTrustedCertificate = new Vector();

        if (certNickName != null)
            sslTrustedCertificate.add(certNickName);
        else
            sslTrustedCertificate.add("unknown");
            
        sslTrustedCertificate.add(trustedCertificate);

	_properties.put("com.tibco.tibjms.ssl.trusted_certs",
                        sslTrustedCertificate);
    }

    /**
     * Same pairing with a byte array certificate, so one Vector can hold both String and byte[]
     * entries.
     */
    public void setSSLTrustedCertificate(byte[] trustedCertificate,
                                         String certNickName) {
	if (_properties == null)
	    _properties = new HashMap();

        Vector sslTrustedCertificate =
	    (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");

        if (sslTrustedCertificate == null)
            sslTrustedCertificate = new Vector();

        if (certNickName != null)
            sslTrustedCertificate.add(certNickName);
        else
            sslTrustedCertificate.add("unknown");

        sslTrustedCertificate.add(trustedCertificate);

	_properties.put("com.tibco.tibjms.ssl.trusted_certs",
                        sslTrustedCertificate);
    }

    /**
     * Shares its key with the byte[] overload; whichever call comes last wins.
     */
    public void setSSLIdentity(String sslIdentity) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.identity",
                        sslIdentity);
    }

    public void setSSLIdentity(byte[] sslIdentity) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.identity",
                        sslIdentity);
    }

    public void setSSLIdentityEncoding(String sslIdentityEncoding) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.identity_encoding",
                        (Object) sslIdentityEncoding);
    }

    public void setSSLPrivateKey(String sslPrivateKey) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.private_key",
                        (Object) sslPrivateKey);
    }

    /**
     * Shares its key with the String overload; the last call wins.
     */
    public void setSSLPrivateKey(byte[] sslPrivateKey) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.private_key",
                        (Object) sslPrivateKey);
    }

    public void setSSLPrivateKeyEncoding(String sslPrivateKeyEncoding) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.private_key_encoding",
                        sslPrivateKeyEncoding);
    }

    public void setSSLPassword(String sslPassword) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.password", sslPassword);
    }

    /**
     * The Integer is stored as given, including null.
     */
    public void setSSLRenegotiateSize(Integer size) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.renegotiate_size", size);
    }

    public void setSSLRenegotiateInterval(Integer interval) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.renegotiate_interval", interval);
    }

    public void setSSLCipherSuites(String cipherSuites) {
	if (_properties == null)
	    _properties = new HashMap();

	_properties.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
    }
}
