/*
 * Connection factory that builds both XA and plain connections through the inherited
 * _createConnection; the two kinds differ only in the boolean third argument. It is configured by
 * setters. setServerUrl and setClientID guard their fields and throw JMSException once a value is
 * fixed. Every other setter stores its value under a fixed key in the inherited _properties map,
 * creating the map on first use. Trusted certificates build up in one Vector under a single key,
 * while every other property overwrites its earlier value.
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
		       implements XAConnectionFactory, 
                                  Cloneable, Serializable, Referenceable
{
    public XAConnection createXAConnection() throws JMSException
    {
	// Null credentials and true for the XA flag; the result is cast, so _createConnection must
	// hand back an XAConnection when the flag is true.
	return (XAConnection) _createConnection(null, null, true);
    }

    public XAConnection createXAConnection(String userName, String password)
	throws JMSException
    {
	return (XAConnection) _createConnection(userName, password, true);
    }

    public Connection createConnection() throws JMSException
    {
        // Same path with the flag false, so this XA factory can also serve plain connections.
        return _createConnection(null, null, false);
    }

    public Connection createConnection(String userName, String password) 
	throws JMSException
    {
        return _createConnection(userName, password, false);
    }

    /**
     * Initial field values come from the superclass's default constructor; setServerUrl still
     * accepts a call while _url is null or equal to the default literal.
     */
    public TibjmsXAConnectionFactory()
    {
    }

    public TibjmsXAConnectionFactory(String url)
    {
	// No client ID and no authentication parameters are passed on.
	super(url, null, null);
    }

    public TibjmsXAConnectionFactory(
	String url,
	String clientId, 
	Map authParams)
    {
	super(url, clientId, authParams);
    }

    public Object clone() throws CloneNotSupportedException
    {
	// Delegates to the superclass clone and only narrows the static type of the result.
	return (TibjmsXAConnectionFactory) super.clone();
    }

    /**
     * Set the server URL; only allowed while no URL or the default one is set.
     */
    public void setServerUrl(String url) throws JMSException
    {
        // Only a null URL or the built-in default literal may be replaced; any other value already
        // in _url makes this throw before anything changes.
        if (_url != null && !_url.equals("tcp://localhost:7222")) {
            throw new JMSException("Server URL already set");
        }
        if (_url!= null && _url.equals("tcp://localhost:7222")) {
            // Replacing the default also nulls _urlStrings; replacing a null URL leaves
            // _urlStrings as it is.
            _urlStrings = null;
        }
        // url itself is not checked, so a null may be stored, and the next call is then allowed
        // again.
        _url = url;
    }

    public void setClientID(String clientID) throws JMSException
    {
        // A client ID can be set once; passing null leaves the field null, so a later call still
        // succeeds.
        if (_clientID != null) {
            throw new JMSException("client ID already set");
        }

        _clientID = clientID;
    }

    public void setMetric(int metric) throws JMSException
    {
        // Only 0, 1 and 2 are accepted; for example, 3 throws before _properties is touched.
        if(metric != 0 && metric != 1 && metric != 2)
        {
            throw new JMSException("invalid metric");
        }
        // This setter and every one below create the map lazily, so a null _properties means no
        // property has been set yet.
        if (_properties == null) {
            _properties = new HashMap();
        }
        // Stored as a boxed Integer; a second call overwrites the first.
        _properties.put("com.tibco.tibjms.factory.metric", new Integer(metric));
    }

    /**
     * Connect and reconnect counts and delays are stored with no range check, so zero or negative
     * numbers reach _properties unchanged.
     */
    public void setConnAttemptCount(int cnt)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.connect.attemptcount", new Integer(cnt));
    }

    public void setConnAttemptDelay(int delay)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.connect.attemptdelay", new Integer(delay));
    }

    public void setReconnAttemptCount(int cnt)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.reconnect.attemptcount", new Integer(cnt));
    }

    public void setReconnAttemptDelay(int delay)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.reconnect.attemptdelay", new Integer(delay));
    }

    /**
     * The name and password go into _properties, separate from the arguments of the two-argument
     * createConnection overloads.
     */
    public void setUserName(String userName)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.factory.username", userName);
    }

    public void setUserPassword(String password)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.factory.password", password);
    }

    public void setSSLVendor(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.vendor", value);
    }

    /**
     * The Boolean setters store the object as given, so null is put in as a value rather than
     * removing the key.
     */
    public void setSSLTrace(Boolean value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.trace", value);
    }

    public void setSSLDebugTrace(Boolean value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.debug_trace", value);
    }

    public void setSSLEnableVerifyHost(Boolean value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.enable_verify_host", value);
    }

    public void setSSLEnableVerifyHostName(Boolean value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.enable_verify_hostname", value);
    }

    public void setSSLExpectedHostName(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.expected_hostname", value);
    }

    public void setSSLTrustedCertificate(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        // Certificates accumulate: the existing Vector is fetched, extended and put back, so each
        // call adds to earlier entries instead of replacing them.
        Vector certs = (Vector) _properties.get( "com.tibco.tibjms.ssl.trusted_certs");
        if (certs == null) {
            certs = new Vector();
        }
        certs.add(value);
        _properties.put( "com.tibco.tibjms.ssl.trusted_certs", certs);
    }

    public void setSSLTrustedCertificate(String value, String name)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        Vector certs = (Vector) _properties.get( "com.tibco.tibjms.ssl.trusted_certs");
        if (certs == null) {
            certs = new Vector();
        }
        // This overload appends a name and then the value, using "unknown" for a null name, so
        // each call adds two elements; one call of the one-argument form and then two calls of
        // this form leave five elements.
        if (name != null) {
            certs.add(name);
        }
        else {
            certs.add("unknown");
        }
        certs.add(value);
        _properties.put( "com.tibco.tibjms.ssl.trusted_certs", certs);
    }

    public void setSSLTrustedCertificate(byte[] value, String name)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        Vector certs = (Vector) _properties.get( "com.tibco.tibjms.ssl.trusted_certs");
        if (certs == null) {
            certs = new Vector();
        }
        // Same name-then-value pairing as the String overload, but the certificate stays a byte
        // array, so one Vector can hold both Strings and byte arrays.
        if (name != null) {
            certs.add(name);
        }
        else {
            certs.add("unknown");
        }
        certs.add(value);
        _properties.put( "com.tibco.tibjms.ssl.trusted_certs", certs);
    }

    public void setSSLIdentity(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.identity", value);
    }

    /**
     * Shares its key with the String overload, so whichever identity setter runs last decides the
     * stored value and its type.
     */
    public void setSSLIdentity(byte[] value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.identity", value);
    }

    public void setSSLIdentityEncoding(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.identity_encoding", value);
    }


    public void setSSLPrivateKey(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.private_key", value);
    }

    /**
     * Shares its key with the String overload, so the last private-key setter called wins.
     */
    public void setSSLPrivateKey(byte[] value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.private_key", value);
    }

    public void setSSLPrivateKeyEncoding(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.private_key_encoding", value); 
    }

    public void setSSLPassword(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.password", value);
    }

    /**
     * Renegotiation values are stored unchecked, and null is stored as a value.
     */
    public void setSSLRenegotiateSize(Integer value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.renegotiate_size", value);
    }

    public void setSSLRenegotiateInterval(Integer value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.renegotiate_interval", value);
    }

    public void setSSLCipherSuites(String value)
    {
        if (_properties == null) {
            _properties = new HashMap();
        }
        _properties.put( "com.tibco.tibjms.ssl.cipher_suites", value);
    }
}
