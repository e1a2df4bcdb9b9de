/*
 * An XA queue connection factory that can be bound in JNDI by reference and configured through
 * bean-style setters. Its settings live in three inherited fields: the server URL, the client ID
 * and a property map. The setters fill these fields and create the map on first use. getReference
 * then packs all three into a Reference that names TibjmsBorlandObjectFactory as the class that
 * rebuilds the factory. Externalizable serialization is left entirely to the superclass.
 */
package com.tibco.tibjms.appserver.borland;

import com.tibco.tibjms.TibjmsXAQueueConnectionFactory;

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

public class TibjmsBorlandXAQueueConnectionFactory
    extends TibjmsXAQueueConnectionFactory
    implements Referenceable, Externalizable
{
    public TibjmsBorlandXAQueueConnectionFactory()
    {
    }

    public TibjmsBorlandXAQueueConnectionFactory(String url, String clientID,
                                                 Map properties)
    {
        super(url, clientID, properties);
    }

    public void writeExternal(ObjectOutput objectoutput)
        throws IOException
    {
        super.writeExternal(objectoutput);
    }

    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(objectinput);
    }

    /**
     * Builds the JNDI form of this factory. The URL becomes the address entry and the client ID a
     * string entry. The whole property map is written with Java object serialization into a binary
     * entry. A null ID or null map is stored as it is, because StringRefAddr and writeObject both
     * accept null.
     */
    public Reference getReference() throws NamingException
    {
        Reference reference = new Reference(getClass().getName(),
                           new StringRefAddr("address", _url),
                           TibjmsBorlandObjectFactory.class.getName(),
                           (String) null);
        reference.add(new StringRefAddr("clientID", _clientID));
        // Every key and value in the map must be Serializable. Otherwise writeObject fails, and
        // its IOException is rethrown as a NamingException with the original as root cause.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(_properties);
        }
        catch (IOException ioe) {
            NamingException ne = new NamingException(
                "Unable to serialize properties object");
            ne.setRootCause(ioe);
            throw ne;
        }
        reference.add(new BinaryRefAddr("properties",
                                        byteArrayOutputStream.toByteArray()));
        return reference;
    }

    public void setServerUrl(String value) throws JMSException
    {
        if (_url != null && !_url.equals("tcp://localhost:7222"))
            throw new JMSException("Server URL already set");
        _url = value;
    }

    /**
     * There is no default here, unlike the URL. Once any non-null ID is stored, later calls throw.
     * Storing null leaves the ID settable again.
     */
    public void setClientID(String clientID) throws JMSException
    {
        if (_clientID != null)
            throw new JMSException("client ID already set");
        _clientID = clientID;
    }

    /**
     * Each setter from here on creates the property map on first use and puts one entry under a
     * fixed key. A repeated call replaces the earlier value, and a null argument is stored as a
     * null value.
     */
    public void setUserName(String userName)
    {
        if (_properties == null)
            _properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.username",userName);
    }

    public void setUserPassword(String userPassword)
    {
        if (_properties == null)
            _properties = new HashMap();
        _properties.put("com.tibco.tibjms.factory.password",userPassword);
    }

    public void setSSLVendor(String sslVendor)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.vendor",sslVendor);
    }

    /**
     * The Boolean wrapper itself is stored, so a null argument stays distinct from false in the
     * map.
     */
    public void setSSLTrace(Boolean trace)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.trace",trace);
    }

    public void setSSLDebugTrace(Boolean dbgTrace)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.debug_trace",dbgTrace);
    }

    public void setSSLEnableVerifyHost(Boolean verifyHost)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.enable_verify_host",verifyHost);
    }

    public void setSSLEnableVerifyHostName(Boolean verifyHostName)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname",verifyHostName);
    }

    public void setSSLExpectedHostName(String hostName)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.expected_hostname",hostName);
    }

    /**
     * Certificates accumulate rather than replace. Each call appends to a Vector kept under one
     * key, in call order and keeping duplicates, so calls with a, then b, then a leave [a, b, a].
     * If the map already holds a non-Vector under that key, for example from constructor
     * properties, the cast throws ClassCastException.
     */
    public void setSSLTrustedCertificate(String trustedCert)
    {
       if (_properties == null)
           _properties = new HashMap();
       Vector v = (Vector) _properties.get("com.tibco.tibjms.ssl.trusted_certs");
       if (v == null)
           v = new Vector();
       v.add(trustedCert);
       // The put changes the map only when the Vector was just created, since an existing Vector
       // was already modified in place.
       _properties.put("com.tibco.tibjms.ssl.trusted_certs",v);
    }

    public void setSSLIdentity(String value)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.identity",value);
    }

    public void setSSLIdentityEncoding(String value)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.identity_encoding",value);
    }

    public void setSSLPrivateKey(String value)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.private_key",value);
    }

    public void setSSLPrivateKeyEncoding(String value)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.private_key_encoding",value);
    }

    /**
     * The password is kept as a plain string in the map, so getReference serializes it into the
     * properties entry along with every other setting.
     */
    public void setSSLPassword(String value)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.password",value);
    }

    public void setSSLCipherSuites(String value)
    {
       if (_properties == null)
           _properties = new HashMap();
       _properties.put("com.tibco.tibjms.ssl.cipher_suites",value);
    }
}
