package com.tibco.tibems.ufo;

import com.tibco.tibjms.TibjmsConnectionFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;

//=========================================================================
//
//  TibjmsUFOConnectionFactory provide unified failover capabilities to the
// basic behavior of TibjmsConnectionFactory.
//=========================================================================
/**
  TibjmsUFOConnectionFactory is an implementation of the
  <code>ConnectionFactory</code> interface that has Unified Failover support.
  <p>
  Configuration calls are forwarded to the current underlying
  <code>TibjmsConnectionFactory</code>.
  */
public class TibjmsUFOConnectionFactory
    extends TibjmsUFOxCF
    implements ConnectionFactory, Externalizable, TibjmsUFOxConst {

    /**
     * This value must stay fixed, or factories serialized earlier can no longer be read back.
     */
    private static final long serialVersionUID = 8341915923997921807L;

    //---------------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------------
    /**
      Constructs a default <code>TibjmsUFOConnectionFactory</code> object.
      */
    public TibjmsUFOConnectionFactory() {
        _initializeConnectionFactory(null, null, null);
    }

    /**
      Constructs a <code>TibjmsUFOConnectionFactory</code> object with 
      the specified server URLs.
      <P>
      The first URL is the primary URL and the remaining URLs are backup URLs.
      
     @param serverUrls connecting server URLs
     */
    public TibjmsUFOConnectionFactory(String serverUrls) {
	// Every constructor goes through the same initializer, so setup order is defined in one place;
	// absent arguments are passed as null.
	_initializeConnectionFactory(serverUrls, null, null);
    }

    /**
      Constructs a <code>TibjmsUFOConnectionFactory</code> object with 
      the specified server URLs and client ID.
      <p>
      The first URL is the primary URL and the remaining URLs are backup
      URLs.

     @param serverUrls connecting server URLs
     @param clientId the client ID to use for connections created by this
     connection factory
     */
    public TibjmsUFOConnectionFactory(String serverUrls, String clientId) {
	_initializeConnectionFactory(serverUrls, clientId, null);
    }

    /**
      Constructs a <code>TibjmsUFOConnectionFactory</code> object with 
      the specified server URLs, client ID and properties.
      <p>
      The first URL is the primary URL and the remaining URLs are backup
      URLs.

     @param serverUrls connecting server URLs
     @param clientId the client ID to use for connections created by this
     connection factory
     @param properties additional properties, can be <code>null</code>
     */
    public TibjmsUFOConnectionFactory(String serverUrls, 
	                              String clientId,
				      Map    properties) {
	_initializeConnectionFactory(serverUrls, clientId, properties);
    }

    /**
      Copy constructor. Constructs a <code>TibjmsUFOConnectionFactory</code>
      object from a <code>TibjmsConnectionFactory</code> object.
      <p>
      This constructor creates a <code>TibjmsUFOConnectionFactory</code> 
      object based on the configuration attributes of the
      <code>TibjmsConnectionFactory</code>,
      which includes server URLs, client ID, and properties.

      @param factory <code>TibjmsConnectionFactory</code> to be copied.

      @exception JMSException raised if input parameter is <code>null</code>
      */
    public TibjmsUFOConnectionFactory(TibjmsConnectionFactory factory)
	throws JMSException {
	// Rejecting null here gives a JMSException instead of a NullPointerException from getUrl().
	if (factory == null) {
	    throw new JMSException("null parameter");
	}
	// Only the URL, client ID and properties are read from the source factory; nothing else it
	// holds is copied by this constructor.
	_initializeConnectionFactory(factory.getUrl(),
	                             factory.getClientID(),
				     factory.getProperties());
    }

    //---------------------------------------------------------------------
    // METHODS
    //---------------------------------------------------------------------

    // Implements ConnectionFactory::createConnection

     /**
       Creates a connection with the default user identity.
       */
    public Connection createConnection()
	throws JMSException {
	return _createConnection(null, null);
    }

    /**
      Creates a connection with specific user identity.

      @param userName name of the user to authenticate with the server
      @param password password of the user to authenticate with the server
      */
    public Connection createConnection(String userName,
	                               String password)
	throws JMSException {
	return _createConnection(userName, password);
    }

    /**
      Creates a JMSContext through the current underlying factory; the context's connection is
      a plain connection to the current server, not a Unified Failover connection.
      */
    public JMSContext createContext() {
	return ((TibjmsConnectionFactory)_currentFactory).createContext();
    }

    public JMSContext createContext(int sessionMode) {
	return ((TibjmsConnectionFactory)_currentFactory).createContext(sessionMode);
    }

    public JMSContext createContext(String userName, String password) {
	return ((TibjmsConnectionFactory)_currentFactory).createContext(userName, password);
    }

    public JMSContext createContext(String userName, String password, int sessionMode) {
	return ((TibjmsConnectionFactory)_currentFactory).createContext(userName, password,
	                                                                sessionMode);
    }

    public Object clone()
	throws CloneNotSupportedException {
	TibjmsUFOConnectionFactory obj = (TibjmsUFOConnectionFactory) super.clone();
	
	return obj;
    }

    /**
      Sets the server URLs. The first URL is used as the server URL of the
      underlying factory; <code>null</code> selects
      <code>tcp://localhost:7222</code>.
      */
    public void setServerUrl(String serverUrls)
	throws JMSException {
	// A null argument selects the default local server URL before parsing, so the parser is never
	// given null.
	String urls = (serverUrls != null) ? serverUrls : "tcp://localhost:7222";
	// The whole list is kept for failover, but only its first entry goes to the current factory.
	// For example, two URLs give a two-element array, and element 0 becomes the factory's server
	// URL.
	String[] urlStrings = _parseUrls(urls);

	((TibjmsConnectionFactory)_currentFactory).setServerUrl(urlStrings[0]);
	// These fields change only after the current factory has accepted the first URL, so if that
	// call throws, the old URL list stays in place.
	_serverUrls = urls;
	_failoverUrlStrings = urlStrings;
    }

    /**
     * This setter and the other forwarding setters below only change the current underlying
     * factory. They record nothing in _properties, unlike the attempt count, delay and timeout
     * setters.
     */
    public void setClientID(String clientID)
	throws JMSException {
	((TibjmsConnectionFactory)_currentFactory).setClientID(clientID);
    }

    /**
     Sets the metric on the underlying connection factory.

     @param metric
     */
    public void setMetric(int metric)
	throws JMSException {
	((TibjmsConnectionFactory)_currentFactory).setMetric(metric);
    }

    /**
     Sets the connection attempt count.
     <p>
     Values not greater than zero are ignored.

     @param attempts
     */
    public void setConnAttemptCount(int attempts) {
	// Zero and negative counts are ignored. This setter does not call the current factory; the
	// count is kept only in the field and in _properties.
	if (attempts > 0) {
	    _connectAttemptCount = attempts;
	    _properties.put("com.tibco.tibjms.connect.attemptcount",
		            new Integer(attempts));
	}
    }

    /**
     Sets the connection attempt delay.
     <p>
     The minimum delay is 250 millisecond.
     If the user sets a delay shorter than 250 milliseconds,
     Unified Failover will use 250 milliseconds automatically.
     Values not greater than zero are ignored.
     
     @param delay is the delay between each connection attempt in milliseconds
     */
    public void setConnAttemptDelay(int delay) {
	// Zero and negative values are ignored, and the previous delay is kept. For example, 100 is
	// stored as 250, 1000 stays 1000, and -5 changes nothing.
	if (delay > 0) {
	    _connectAttemptDelay = delay;

	    if (delay < 250) {
		_connectAttemptDelay = 250;
	    }
	
	    // The property receives the clamped value, not the raw argument, so it always agrees with
	    // _connectAttemptDelay.
	    _properties.put("com.tibco.tibjms.connect.attemptdelay",
	                    new Integer(_connectAttemptDelay));
	}
    }

    /**
      Sets the recovery attempt count.
      <p>
      Values not greater than zero are ignored.

      @param attempts
      */
    public void setReconnAttemptCount(int attempts) {
	// Zero and negative counts are ignored. Like the connect count, this value is kept only in the
	// field and in _properties, not on the current factory.
	if (attempts > 0) {
	    _recoveryAttemptCount = attempts;
	    _properties.put("com.tibco.tibjms.reconnect.attemptcount",
	                    new Integer(_recoveryAttemptCount));
	}
    }

    /**
     Sets the recovery attempt delay.
     <p>
     The minimum delay is 250 millisecond.
     If the user sets a delay shorter than 250 milliseconds,
     Unified Failover will use 250 milliseconds automatically.
     Values not greater than zero are ignored.

     @param delay is the delay between each connection attempt in milliseconds
     */
    public void setReconnAttemptDelay(int delay) {
	// This follows the same rule as the connect delay. For example, 100 is stored as 250, and zero
	// or a negative value is ignored.
	if (delay > 0) {
	    _recoveryAttemptDelay = delay;

	    if (delay < 250) {
		_recoveryAttemptDelay = 250;
	    }
	
	    // The property receives the clamped value, so it always matches _recoveryAttemptDelay.
	    _properties.put("com.tibco.tibjms.reconnect.attemptdelay",
	                    new Integer(_recoveryAttemptDelay));
	}
    }

    public void setUserName(String username) {
	((TibjmsConnectionFactory)_currentFactory).setUserName(username);
    }

    public void setUserPassword(String password) {
	((TibjmsConnectionFactory)_currentFactory).setUserPassword(password);
    }

    /**
     *  Sets the SSL vendor.
     *  @param vendor a string
     */
    public void setSSLVendor(String vendor) {
	((TibjmsConnectionFactory)_currentFactory).setSSLVendor(vendor);
    }

    /**
     *  Sets the SSL connection trace flag.
     *  
     *  @param trace a boolean
     */
    public void setSSLTrace(Boolean trace) {
	((TibjmsConnectionFactory) _currentFactory).setSSLTrace(trace);
    }

    /**
    *  Sets the SSL connection debug trace flag.
    *
    *  @param debugTrace a boolean
    */
    public void setSSLDebugTrace(Boolean debugTrace) {
	((TibjmsConnectionFactory) _currentFactory).setSSLDebugTrace(debugTrace);
    }

    /**
    *  Sets the SSL connection verify host flag.
    *
    *  @param enableVerifyHost a boolean
    */
    public void setSSLEnableVerifyHost(Boolean enableVerifyHost) {
	((TibjmsConnectionFactory) _currentFactory).setSSLEnableVerifyHost(enableVerifyHost);
    }

    /**
    *  Sets the SSL connection verify host name flag.
    *
    *  @param enableVerifyHostName a boolean
    */
    public void setSSLEnableVerifyHostName(Boolean enableVerifyHostName) {
	((TibjmsConnectionFactory) _currentFactory).setSSLEnableVerifyHostName(
                                        enableVerifyHostName);
    }

     /**
     *  Sets the SSL connection expected host name.
     *
     *  @param expectedHostName a string
     */
    public void setSSLExpectedHostName(String expectedHostName) {
	((TibjmsConnectionFactory) _currentFactory).setSSLExpectedHostName(
                               expectedHostName);
    }

    /**
     *  Sets the SSL authentication only flag.
     *
     *  @param authOnly a boolean
     */
    public void setSSLAuthOnly(Boolean authOnly) {
	((TibjmsConnectionFactory) _currentFactory).setSSLAuthOnly(
                                        authOnly);
    }

    /**
     *  Sets the trusted certificate used to verify the server certificate.
     *
     *  @param certificate a string
     */
    public void setSSLTrustedCertificate(String certificate) {
	((TibjmsConnectionFactory) _currentFactory).setSSLTrustedCertificate(
	                                certificate);
    }

    /**
     *  Sets the trusted certificate used to verify the server certificate.
     *
     *  @param certificate a string
     *  @param trustedEncoding a string
     */
    public void setSSLTrustedCertificate(String certificate, String 
	                                 trustedEncoding) {
	((TibjmsConnectionFactory) _currentFactory).setSSLTrustedCertificate(
	                                certificate, trustedEncoding);
    }

    /**
     *  Sets the trusted certificate used to verify the server certificate.
     *
     *  @param certificate a byte array
     *  @param trustedEncoding a string
     */
    public void setSSLTrustedCertificate(byte[] certificate, 
	                                 String trustedEncoding) {
	((TibjmsConnectionFactory) _currentFactory).setSSLTrustedCertificate(
	                                certificate, trustedEncoding);
    }

     /**
     *  Sets the issuer certificate.
     *
     *  @param certificate a string
     */
    public void setSSLIssuerCertificate(String certificate) {
	((TibjmsConnectionFactory) _currentFactory).setSSLIssuerCertificate(
	                                certificate);
    }

    /**
     *  Sets the issuer certificate.
     *
     *  @param certificate a string
     *  @param encoding a string
     */
    public void setSSLIssuerCertificate(String certificate, 
	                                String encoding) {
	((TibjmsConnectionFactory) _currentFactory).setSSLIssuerCertificate(
	                                certificate, encoding);
    }

    /**
     *  Sets the issuer certificate.
     *
     *  @param certificate a byte array
     *  @param encoding a string
     */
    public void setSSLIssuerCertificate(byte[] certificate, 
	                                String encoding) {
	((TibjmsConnectionFactory) _currentFactory).setSSLIssuerCertificate
	(certificate, encoding);
    }

    /**
     *  Sets the client's SSL identity.
     *
     *  @param sslIdentity a string
     */
    public void setSSLIdentity(String sslIdentity) {
	((TibjmsConnectionFactory) _currentFactory).setSSLIdentity(sslIdentity);
    }

    /** 
     *  Sets the client's SSL identity.
     *
     *  @param identity a byte array
     */
    public void setSSLIdentity(byte[] identity) {
	((TibjmsConnectionFactory) _currentFactory).setSSLIdentity(identity);
    }

    /** 
     *  Sets the encoding of the SSL identity.
     *
     *  @param sslIdentityEncoding a string
     */
    public void setSSLIdentityEncoding(String sslIdentityEncoding) {
	((TibjmsConnectionFactory) _currentFactory).setSSLIdentityEncoding(
	                                sslIdentityEncoding);
    }

    /** 
     *  Sets the client's SSL private key.
     *
     *  @param sslPrivateKey a string
     */
    public void setSSLPrivateKey(String sslPrivateKey) {
	((TibjmsConnectionFactory) _currentFactory).setSSLPrivateKey(sslPrivateKey);
    }

    /** 
     *  Sets the client's SSL private key.
     *
     *  @param sslPrivateKey a byte array
     */
    public void setSSLPrivateKey(byte[] sslPrivateKey) {
	((TibjmsConnectionFactory) _currentFactory).setSSLPrivateKey(sslPrivateKey);
    }

    /** 
     *  Sets the encoding of the SSL private key.
     *
     *  @param sslPrivateKeyEncoding a string
     */
    public void setSSLPrivateKeyEncoding(String sslPrivateKeyEncoding) {
	((TibjmsConnectionFactory) _currentFactory).setSSLPrivateKeyEncoding(
	                                            sslPrivateKeyEncoding);
    }

    /** 
     *  Sets the client's SSL password for the private key.
     *
     *  @param sslPassword a string
     */
    public void setSSLPassword(String sslPassword) {
	((TibjmsConnectionFactory) _currentFactory).setSSLPassword(sslPassword);
    }

    /**
     *  Sets the allowed SSL cipher suites.
     *
     *  @param suites a string
     */
    public void setSSLCipherSuites(String suites) {
	((TibjmsConnectionFactory) _currentFactory).setSSLCipherSuites(suites);
    }

    /**
     * Sets the SSL proxy host name and port.
     * @param host the name or IP address of the proxy server
     * @param port the port used by the proxy server
     * @see #setSSLProxyAuth
     */
    public void setSSLProxy(String host, int port) 
	throws JMSException {
	((TibjmsConnectionFactory) _currentFactory).setSSLProxy(host, port);
    }

     /**
     * Sets parameters for authenticating users using the SSL proxy.
     *
     * @param username a string
     * @param password a string
     */
    public void setSSLProxyAuth(String username, String password) 
	throws JMSException {
	((TibjmsConnectionFactory) _currentFactory).setSSLProxyAuth(username, password);
    }

    /**
     * Gets the SSL proxy host name.
     * 
     * @return proxy host name or IP address
     * @see #setSSLProxy
     */
    public String getSSLProxyHost() 
	throws JMSException {
	// Getters read from whichever factory is current at the time of the call. Each forward casts
	// _currentFactory, so any other factory type fails with ClassCastException.
	return ((TibjmsConnectionFactory)_currentFactory).getSSLProxyHost();
    }

    /**
     * Gets the SSL proxy port number.
     * 
     * @return SSL proxy port number
     * @see #setSSLProxy
     */
    public int getSSLProxyPort() 
	throws JMSException {
	return ((TibjmsConnectionFactory)_currentFactory).getSSLProxyPort();
    }

    /**
     * Gets the SSL proxy user name.
     * 
     * @return SSL proxy user name
     * @see #setSSLProxyAuth
     */
    public String getSSLProxyUser() 
	throws JMSException {
	return ((TibjmsConnectionFactory) _currentFactory).getSSLProxyUser();
    }

    /**
     * Gets the SSL proxy password.
     * 
     * @return SSL proxy password
     * @see #setSSLProxyAuth
     */
    public String getSSLProxyPassword() 
	throws JMSException {
	return ((TibjmsConnectionFactory)_currentFactory).getSSLProxyPassword();
    }

    /**
     * Sets connection attempt timeout property value in milliseconds
     *
     * @param timeout an integer, number of milliseconds
     */
    public void setConnAttemptTimeout(int timeout) {
	((TibjmsConnectionFactory)_currentFactory).setConnAttemptTimeout(timeout);
	// Unlike the count and delay setters, this has no range check. Zero or negative timeouts are
	// forwarded and stored as given, first on the factory, then in the field and property.
	_connectAttemptTimeout = timeout;

	_properties.put("com.tibco.tibjms.connect.attempttimeout",
	                new Integer(_connectAttemptTimeout));
    }

    /**
     * Sets reconnect attempt timeout property value in milliseconds.
     *
     * @param timeout an integer, number of milliseconds
     */
    public void setReconnAttemptTimeout(int timeout) {
	((TibjmsConnectionFactory)_currentFactory).setReconnAttemptTimeout(timeout);
	// This value is not checked. It is set on the current factory first, and then recorded in the
	// field and in _properties.
	_recoveryAttemptTimeout = timeout;

	_properties.put("com.tibco.tibjms.reconnect.attempttimeout",
	                new Integer(_recoveryAttemptTimeout));
    }

    public void setMulticastEnabled(boolean enabled) {
	((TibjmsConnectionFactory)_currentFactory).setMulticastEnabled(enabled);
    }

    public void setMulticastDaemon(String port) 
	throws JMSException {
	((TibjmsConnectionFactory) _currentFactory).setMulticastDaemon(port);
    }

    /**
     Recovers the given connection.
     */
    public void recoverConnection(Connection connection)
	throws JMSException {
	super.recoverConnection(connection);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
	// The serialized form is defined entirely by the superclass; this class adds no fields to the
	// stream.
	super.writeExternal(out);
    }

    public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {
	// This must stay symmetric with writeExternal, which also delegates wholly to the superclass.
	super.readExternal(in);
    }

    /**
     *  Sets whether recovery is blocking.
     *
     *  @param blocking a boolean
     */
    public void setBlockingOnRecovery(boolean blocking) {
	// This only stores the flag; nothing is forwarded to the underlying factory.
	_blockingOnRecovery = blocking;
    }
}
