package com.tibco.tibjms.appserver.borland;

import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.BinaryRefAddr;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * TIBCO Enterprise Message Service Borland class implements the
 * javax.naming.Referenceable interface
 */
public class TibjmsBorlandTopicConnectionFactory extends TibjmsTopicConnectionFactory implements Referenceable, Externalizable {

    /** 
     * Default constructor
     */
    public TibjmsBorlandTopicConnectionFactory() {
    }

    /** 
     * constructor
     *
     * @param serverUrl the URL of the TIBCO Enterprise Message Service server
     * @param clientId the clientID
     * @param properties connection factory properties
     */
    public TibjmsBorlandTopicConnectionFactory(String serverUrl, String clientId, Map properties) {
        super(serverUrl,clientId,properties);
    }

    public void
    writeExternal(ObjectOutput out)
    throws IOException
    {
    	super.writeExternal(out);
    }

    public void
    readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
    	super.readExternal(in);
    }


    /** 
     * returns the ref address
     */
    public Reference 
    getReference() 
    throws NamingException 
    {

        // The reference holds the URL, client ID and properties, so the named factory class can
        // rebuild this connection factory from them.
        Reference ref = new Reference(getClass().getName(),new StringRefAddr("address", _url),TibjmsBorlandObjectFactory.class.getName(),null);
        ref.add(new StringRefAddr("clientID", _clientID));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	try {
        	(new ObjectOutputStream(bos)).writeObject(_properties);
    	} catch (IOException e) {
        	NamingException ne = new NamingException("Unable to serialize properties object");
        	ne.setRootCause(e);
        	throw ne;
    	}
        ref.add(new BinaryRefAddr("properties", bos.toByteArray()));

        return ref;
    }

	/**
	 * set the URL of the TIBCO Enterprise Message Service server
	 *
	 * @param url the URL of the TIBCO Enterprise Message Service server
	 */

    public void
    setServerUrl(String url)
    throws JMSException 
    {
        if (_url != null 
		  && _url.equals("tcp://localhost:7222") == false
		) throw new JMSException("Server URL already set");
        _url = url;
    }

	/**
	 * set the client ID of the TIBCO Enterprise Message Service server
	 *
	 * @param id the client ID of the TIBCO Enterprise Message Service server
	 */

    public void
    setClientID(String id)
    throws JMSException 
    {
        // The client ID can be set only once.
        if (_clientID != null) throw new JMSException("client ID already set");
        _clientID = id;
    }


	/**
	 * set the username of the TIBCO Enterprise Message Service user
	 *
	 * @param username the username of the TIBCO Enterprise Message Service user
	 */

    public void
    setUserName(String username)
    {
        // Every property setter creates the map on first use, and a later call with the same key
        // overwrites the earlier value.
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.username",username);
    }

	/**
	 * set the password of the TIBCO Enterprise Message Service user
	 *
	 * @param password the password of the TIBCO Enterprise Message Service user
	 */

    public void
    setUserPassword(String password)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.password",password);
    }

	/**
	 * set the ssl vendor
	 *
	 * @param vendor the ssl vendor
	 */

    public void
    setSSLVendor(
    	String vendor
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.vendor",vendor);
    }

	/**
	 * set the ssl trace
	 *
	 * @param trace the ssl trace
	 */

    public void
    setSSLTrace(
    	Boolean trace
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.trace",trace);
    }

	/**
	 * set the ssl debug trace
	 *
	 * @param debug_trace the ssl debug trace
	 */

    public void
    setSSLDebugTrace(Boolean debug_trace)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.debug_trace",debug_trace);
    }


	/**
	 * set the ssl enable verify host
	 *
	 * @param enable_verify_host the ssl enable verify host
	 */

    public void
    setSSLEnableVerifyHost(Boolean enable_verify_host)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.enable_verify_host",enable_verify_host);
    }

	/**
	 * set the ssl enable verify hostname
	 *
	 * @param enable_verify_hostname the ssl enable verify hostname
	 */

    public void
    setSSLEnableVerifyHostName(Boolean enable_verify_hostname)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname",enable_verify_hostname);
    }

	/**
	 * set the ssl expected hostname
	 *
	 * @param expected_hostname the ssl expected hostname
	 */

    public void
    setSSLExpectedHostName(String expected_hostname)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.expected_hostname",expected_hostname);
    }


	/**
	 * set the ssl trusted certificate
	 *
	 * @param trusted_certificate the ssl trusted certificate
	 */

    public void
    setSSLTrustedCertificate(String trusted_certificate)
    {
        if (_properties == null) _properties = new HashMap();
        // Unlike the other setters, this one appends each call to a Vector of certificates, so
        // duplicates are kept in call order.
        Vector certs = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
        if (certs == null) certs = new Vector();
        certs.add(trusted_certificate);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs",certs);
    }

	/**
	 * set the ssl identity
	 *
	 * @param identity the ssl identity
	 */

    public void
    setSSLIdentity(
    	String identity
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.identity",identity);
    }

	/**
	 * set the ssl identity encoding
	 *
	 * @param identity_encoding the ssl identity encoding
	 */

    public void
    setSSLIdentityEncoding(
    	String identity_encoding
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.identity_encoding",identity_encoding);
    }

	/**
	 * set the ssl private key
	 *
	 * @param private_key the ssl private key
	 */

    public void
    setSSLPrivateKey(
    	String private_key
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.private_key",private_key);
    }

	/**
	 * set the ssl private key encoding
	 *
	 * @param private_key_encoding the ssl private key encoding
	 */

    public void
    setSSLPrivateKeyEncoding(
    	String private_key_encoding
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.private_key_encoding",private_key_encoding);
    }

	/**
	 * set the ssl password
	 *
	 * @param password the ssl password
	 */

    public void
    setSSLPassword(
    	String password
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.password",password);
    }

	/**
	 * set the ssl cipher suites
	 *
	 * @param cipher_suites the ssl cipher suites
	 */

    public void
    setSSLCipherSuites(
    	String cipher_suites
		)
    {
        if (_properties == null) _properties = new HashMap();
        _properties.put("com.tibco.tibjms.ssl.cipher_suites",cipher_suites);
    }
}
