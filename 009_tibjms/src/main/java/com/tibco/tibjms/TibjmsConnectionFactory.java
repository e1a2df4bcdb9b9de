package com.tibco.tibjms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.naming.Referenceable;

/**
 * A connection factory whose settings mostly live in _properties under keys in the form
 * "com.tibco.tibjms...".
 */
public class TibjmsConnectionFactory extends TibjmsxCFImpl
        implements ConnectionFactory, 
                   Externalizable,
                   Referenceable, Cloneable {
                   
    static final long       serialVersionUID = -4661688544277536262L;

    public Connection createConnection() throws JMSException {
        // The cast to TibjmsConnection relies on _createConnection returning this provider's
        // connection type.
        Connection conn = _createConnection(null, null, false);
        if (((TibjmsConnection)conn)._traceTarget != 0) {
            // This trace line uses the same format as the credential overload, but leaves the user
            // fields empty.
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget, "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
                    new Object[] {
                            toString(),
                            "",
                            new Long(((TibjmsConnection)conn)._connid),
                            "",
                            "",
                            new Long(((TibjmsConnection)conn)._getUTCoffset()),
                            Tibjms.getConnectionActiveURL(conn)
                    }
            );
        }
        return conn;
    }

    public Connection createConnection(String userName, String userPassword) throws JMSException {
        Connection conn = _createConnection(userName, userPassword, false);
        if (((TibjmsConnection)conn)._traceTarget != 0) {
            TibjmsxTrace.write(((TibjmsConnection)conn)._traceTarget, "{0} Create{1}Connection conn={2,number,###0.##} {3}{4} UTC offset={5,number,###0.##} URL={6}",
                    new Object[] {
                            toString(),
                            "",
                            new Long(((TibjmsConnection)conn)._connid),
                            "user=",
                            userName != null ? userName : "{not set}",
                            new Long(((TibjmsConnection)conn)._getUTCoffset()),
                            Tibjms.getConnectionActiveURL(conn)
                    }
            );
        }
        return conn;
    }

    public JMSContext createContext() {
        // This overload defaults to AUTO_ACKNOWLEDGE, as does the two-argument form below.
        return _createJMSContext(null, null, JMSContext.AUTO_ACKNOWLEDGE);
    }

    public JMSContext createContext(int sessionMode) {
        return _createJMSContext(null, null, sessionMode);
    }

    public JMSContext createContext(String username, String password) {
        return _createJMSContext(username, password, JMSContext.AUTO_ACKNOWLEDGE);
    }

    public JMSContext createContext(String username, String password, int sessionMode) {
        return _createJMSContext(username, password, sessionMode);
    }

    public TibjmsConnectionFactory () {
        super();
    }

    public TibjmsConnectionFactory (String serverUrl) {
        super(serverUrl, null, null);
    }

    public TibjmsConnectionFactory (String serverUrl, String clientID) {
        super(serverUrl, clientID, null);
    }

    public TibjmsConnectionFactory (String serverUrl, String clientID, Map env) {
        super(serverUrl, clientID, env);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }

    public Object clone() throws CloneNotSupportedException {
        return (TibjmsConnectionFactory)super.clone();
    }

    public void setServerUrl(String serverUrl) throws JMSException {
        if (_url != null && !_url.equals("tcp://localhost:7222"))
            throw new JMSException("Server URL already set");
        if (_url != null && _url.equals("tcp://localhost:7222"))
            _urlStrings = null;
        _url = serverUrl;
    }

    /**
     * Once a client ID is set it cannot be changed; passing null leaves it unset, so it may be set
     * again later.
     */
    public void setClientID(String clientID) throws JMSException {
        if (_clientID != null)
            throw new JMSException("client ID already set");
        _clientID = clientID;
    }

    /**
     * Only metrics 0, 1 and 2 are accepted, and any other value throws before anything is stored.
     */
    public void setMetric(int serverMetric) throws JMSException {
        if (serverMetric != 0 &&
                serverMetric != 1 &&
                serverMetric != 2)
            throw new JMSException("invalid metric");
        // _properties is created lazily, so every setter guards against null before putting a
        // value.
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.metric", new Integer(serverMetric));
    }

    public void setConnAttemptCount(int count) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.connect.attemptcount", new Integer(count));
    }

    public void setConnAttemptDelay(int delay) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(delay));
    }

    public void setReconnAttemptCount(int count) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(count));
    }

    public void setReconnAttemptDelay(int delay) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(delay));
    }

    /**
    * Set user name for authentication
    *
    * @param username user name
    */
    public void setUserName(String username) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.username", username);
    }

    /**
    * Set user password for authentication
    *
    * @param password user password
    */
    public void setUserPassword(String password) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.password", password);
    }

    /**
    * Set SSL vendor
    *
    * @param vendor vendor name
    */
    public void setSSLVendor(String vendor) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.vendor", vendor);
    }

    /**
    * Set SSL trace
    *
    * @param enableTrace enable trace
    */
    public void setSSLTrace(Boolean enableTrace) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.trace", enableTrace);
    }

    /**
    * Set SSL debug trace
    *
    * @param enableSSLDebugTrace enable SSL debug trace
    */
    public void setSSLDebugTrace(Boolean enableSSLDebugTrace) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.debug_trace", enableSSLDebugTrace);
    }

    /**
    * Set SSL verify host
    *
    * @param enableVerifyHost enable host verification
    */
    public void setSSLEnableVerifyHost(Boolean enableVerifyHost) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.enable_verify_host", enableVerifyHost);
    }

    /**
    * Set SSL verify host name
    *
    * @param enableVerifyHostName enable host name verification
    */
    public void setSSLEnableVerifyHostName(Boolean enableVerifyHostName) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", enableVerifyHostName);
    }

    /**
    * Set SSL expected host name
    *
    * @param hostname expected host name
    */
    public void setSSLExpectedHostName(String hostname) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.expected_hostname", hostname);
    }

    /**
    * Set SSL auth only
    *
    * @param enableAuthOnly enable auth only
    */
    public void setSSLAuthOnly(Boolean enableAuthOnly) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.auth_only", enableAuthOnly);
    }

    /**
    * Set trusted certificate from a file
    *
    * @param file trusted certificate file
    */
    public void setSSLTrustedCertificate(String file) {
        if (_properties == null) _properties = new HashMap();

        // Trusted certificates build up as pairs of entries in one Vector: the password, or
        // Integer 0 when there is none, followed by the certificate. For example, two calls give
        // [0, fileA, pw, fileB]. Repeated calls add more pairs and never replace earlier ones.
        Vector tctemp = (Vector) _properties.get ("com.tibco.tibjms.ssl.trusted_certs");
           if (tctemp == null) tctemp = new Vector ();

        tctemp.add (new Integer (0));
        tctemp.add (file);

        _properties.put("com.tibco.tibjms.ssl.trusted_certs", tctemp);
    }

    /**
    * Set trusted certificate from a file
    *
    * @param file trusted certificate file
    * @param password certificate password
    */
    public void setSSLTrustedCertificate(String file, String password) {
        if (_properties == null) _properties = new HashMap();

        Vector tctemp = (Vector) _properties.get ("com.tibco.tibjms.ssl.trusted_certs");
           if (tctemp == null) tctemp = new Vector ();

        // A null password is stored as Integer 0 so that each pair keeps two entries.
        if (password!=null) {
          tctemp.add (password);
        }
        else {
          tctemp.add (new Integer (0));
        }

        tctemp.add (file);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", tctemp);
    }

    /**
    * Set trusted certificate from a byte array
    *
    * @param der trusted certificate byte array
    * @param password certificate password
    */
    public void setSSLTrustedCertificate(byte[] der, String password) {
        if (_properties == null) _properties = new HashMap();

        Vector tctemp = (Vector) _properties.get ("com.tibco.tibjms.ssl.trusted_certs");
           if (tctemp == null) tctemp = new Vector ();

          if (password!=null) {
              tctemp.add (password);
          }
          else {
              tctemp.add (new Integer (0));
          }

          tctemp.add (der);

        _properties.put("com.tibco.tibjms.ssl.trusted_certs", tctemp);
    }

    /**
    * Set issuer certificate from a file
    *
    * @param file issuer certificate file
    */
    public void setSSLIssuerCertificate(String file) {
        if (_properties == null) _properties = new HashMap();

        // Issuer certificates use the same pair layout of password or 0 followed by the
        // certificate, in a separate Vector.
        Vector tctemp = (Vector) _properties.get ("com.tibco.tibjms.ssl.issuer_certs");
           if (tctemp == null) tctemp = new Vector ();

        tctemp.add (new Integer (0));

          tctemp.add (file);

        _properties.put("com.tibco.tibjms.ssl.issuer_certs", tctemp);
    }

    /**
    * Set issuer certificate from a file
    *
    * @param file issuer certificate file
    * @param password certificate password
    */
    public void setSSLIssuerCertificate(String file, String password) {
        if (_properties == null) _properties = new HashMap();

        Vector tctemp = (Vector) _properties.get ("com.tibco.tibjms.ssl.issuer_certs");
           if (tctemp == null) tctemp = new Vector ();

        if (password!=null) {
            tctemp.add (password);
        }
        else {
            tctemp.add (new Integer (0));
        }

        tctemp.add (file);
        _properties.put("com.tibco.tibjms.ssl.issuer_certs", tctemp);
    }

    /**
    * Set issuer certificate from a byte array
    *
    * @param der issuer certificate byte array
    * @param password certificate password
    */
    public void setSSLIssuerCertificate(byte[] der, String password) {
        if (_properties == null) _properties = new HashMap();

        Vector tctemp = (Vector) _properties.get ("com.tibco.tibjms.ssl.issuer_certs");
           if (tctemp == null) tctemp = new Vector ();

        if (password!=null) {
          tctemp.add (password);
        }
        else {
          tctemp.add (new Integer (0));
        }
        
          tctemp.add (der);

        _properties.put("com.tibco.tibjms.ssl.issuer_certs", tctemp);
    }

    /**
    * Set identity from a file or name based on identity_encoding
    *
    * @param identity identity file/name
    */
    public void setSSLIdentity(String identity) {
        if (_properties == null) _properties = new HashMap();
        // A String identity and a byte[] identity share one key, so the later call replaces the
        // earlier one.
        _properties.put("com.tibco.tibjms.ssl.identity", identity);
    }

    /**
    * Set identify from a byte array
    *
    * @param is identity stream
    */
    public void setSSLIdentity(byte[] is) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.identity", is);
    }

    /**
    * Set identify encoding
    *
    * @param encoding identity encoding
    */
    public void setSSLIdentityEncoding(String encoding) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.identity_encoding", encoding);
    }

    /**
    * Set private key from a file or an alias
    *
    * @param key private key
    */
    public void setSSLPrivateKey(String key) {
        if (_properties == null) _properties = new HashMap();
        // As with the identity, a String key and a byte[] key overwrite each other.
        _properties.put("com.tibco.tibjms.ssl.private_key", key);
    }

    /**
    * Set private key stream byte array
    *
    * @param is Private key stream
    */
    public void setSSLPrivateKey(byte[] is) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.private_key", is);
    }

    /**
    * Set private key encoding
    *
    * @param encoding private key encoding
    */
    public void setSSLPrivateKeyEncoding(String encoding) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.private_key_encoding", encoding);
    }

    /**
    * Private key password
    *
    * @param password Private Key password
    */
    public void setSSLPassword(String password) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.password", password);
    }

    /**
    * SSL Ordered Cipher Suite List
    *
    * @param cipherSuites SSL Cipher Suites
    */
    public void setSSLCipherSuites (String cipherSuites) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
    }

    /**
    * Set SSL proxy host
    *
    * @param host the proxy host
    * @param port the proxy port
    */
    public void setSSLProxy(String host, int port) throws JMSException {
        // A port of 0 is rejected, but negative values are not checked here.
        if (host == null || host.length() == 0) throw new JMSException("Invalid host name for proxy");
        if (port == 0) throw new JMSException("Invalid port for proxy");
        // All proxy setters and getters require _getProtocol() to return 2, and throw for any
        // other protocol.
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");
        _proxyHost = host;
        _proxyPort = port;
    }

    /**
    * Set SSL proxy authentication
    *
    * @param username the proxy user name
    * @param password the proxy user password
    */
    public void setSSLProxyAuth(String username, String password) throws JMSException {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");
        _proxyUsername = username;
        _proxyPassword = password;
    }

    /**
    * Get SSL proxy host
    */
    public String getSSLProxyHost() throws JMSException {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");
        return _proxyHost;
    }

    /**
    * Get SSL proxy port
    */
    public int getSSLProxyPort() throws JMSException {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");
        return _proxyPort;
    }

    /**
    * Get SSL proxy user
    */
    public String getSSLProxyUser() throws JMSException {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");
        return _proxyUsername;
    }

    /**
    * Get SSL proxy password
    */
    public String getSSLProxyPassword() throws JMSException {
        if (_getProtocol() != 2)
            throw new JMSException("Proxy connection not supported for this protocol");
        return _proxyPassword;
    }

    /**
    * Set connect attempt timeout
    *
    * @param timeout attempt timeout
    */
    public void setConnAttemptTimeout(int timeout) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.connect.attempttimeout", new Integer(timeout));
    }

    /**
    * Set reconnect attempt timeout
    *
    * @param timeout attempt timeout
    */
    public void setReconnAttemptTimeout(int timeout) {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.reconnect.attempttimeout", new Integer(timeout));
    }

   /**
    * Set multicast enabled
    *
    * @param enable enable multicast
    */
    @Deprecated
    public void setMulticastEnabled(boolean enable) {
        if (_properties == null) _properties = new HashMap();
        // These deprecated setters still store their values in _properties.
        _properties.put("com.tibco.tibjms.multicast.enabled", new Boolean(enable));
    }

    /**
    * Set multicast daemon
    *
    * @param daemon multicast daemon
    */
    @Deprecated
    public void setMulticastDaemon(String daemon) throws JMSException {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.multicast.daemon", daemon);
    }
}
