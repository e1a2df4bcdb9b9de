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

/*
 *
 * Implementation of javax.jms.TopicConnectionFactory for TIBCO Enterprise
 * Message Service with additional functionality required for storing 
 * the reference in a JNDI or LDAP directory.
 *
 * if unspecified, the default properties of the
 * ConnectionFactory connection are to connect
 * to tcp://localhost:7222.
 *
 *@see javax.jms.TopicConnectionFactory
 *@see javax.jms.Topic
 *@see com.tibco.tibjms.TibjmsTopic
 */

public class TibjmsBorlandTopicConnectionFactory extends TibjmsTopicConnectionFactory
    implements Referenceable, Externalizable {


    /**
     * creates a new connection factory with no URL 
     */

    public TibjmsBorlandTopicConnectionFactory()
    {
        super();
    }

    /**
     * Any of the three arguments may be null; the object factory passes null for each one missing
     * from the reference.
     */
    public TibjmsBorlandTopicConnectionFactory(String serverUrl,
                                               String clientID,
                                               Map    properties)
    {
        super(serverUrl, clientID, properties);
    }

    /**
     * Externalized state is entirely the superclass's; this class adds no fields of its own.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }

    public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException {
        super.readExternal(in);
    }

    /**
     * Method used to return a Reference to the object
     * Application Server JNDI providers use this reference 
     * when storing the object in a directory
     */

    static Class objectFactoryClass;

    /**
     * Stores address, clientID and the serialized properties map; the object factory reads these
     * same three names back.
     */
    public Reference getReference() throws NamingException
    {
        Reference ref = new Reference(getClass().getName(),
                                      new StringRefAddr("address", _url),
                                      (objectFactoryClass == null?(objectFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandObjectFactory")):objectFactoryClass).getName(),
                                      null);
        // need to store clientID
        ref.add(new StringRefAddr("clientID", _clientID));

        // storing the properties as a byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // Properties are written even when null; every stored value must be of an allowed
            // class or the object factory rejects it on lookup.
            oos.writeObject(_properties);
        } catch(java.io.IOException ioe) {
            NamingException ne = new NamingException("Unable to serialize properties object");
            ne.setRootCause(ioe);
            throw ne;
        }
        // Stored as binary because the map can contain non-string values such as Boolean and
        // Vector.
        ref.add(new BinaryRefAddr("properties", bos.toByteArray()));

        return ref;
    }

    public void setServerUrl(String serverUrl) throws JMSException {
        // Check that it's not already set
        if(_url != null && !_url.equals("tcp://localhost:7222")) {
            throw (JMSException)new JMSException("Server URL already set");
        }

        _url = serverUrl;
    }
    
    public void setClientID(String clientID) throws JMSException {
        // Check that it's not already set
        if(_clientID != null) {
            throw (JMSException)new JMSException("client ID already set");
        }

        _clientID = clientID;
    }


    /*************
     * sets the user name for this connection 
     * the user name is used for authentication when logging into 
     * a TIBCO EMS server configured to authenticate clients.
     */
    public void setUserName(String userName) {
        // Each setter creates the properties map lazily, so a factory with no extra settings keeps
        // a null map.
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.factory.username", userName);
    }

    /*************
     * sets the password for this connection
     * the password is used for authentication when logging into 
     * a TIBCO EMS server configured to authenticate clients.
     */
    public void setUserPassword(String password) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.factory.password", password);
    }

    /*************
     * specifies the SSL vendor used by the connection.
     */
    public void setSSLVendor(String vendor) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.vendor", vendor);
    }

    /*************
     *
     * enables low-level diagnostics of package com.tibco.ssl.
     *
     */
    public void setSSLTrace(Boolean trace) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.trace", trace);
    }

    /*************
     *
     * enables high-level diagnostics of package com.tibco.ssl.
     *
     */
    public void setSSLDebugTrace(Boolean debugTrace) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.debug_trace", debugTrace);
    }

    public void setSSLEnableVerifyHost(Boolean enableVerifyHost) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.enable_verify_host", enableVerifyHost);
    }

    public void setSSLEnableVerifyHostName(Boolean enableVerifyHostName) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", enableVerifyHostName);
    }

    public void setSSLExpectedHostName(String expectedHostName) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.expected_hostname", expectedHostName);
    }

    public void setSSLTrustedCertificate(String certificate) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        // Trusted certificates accumulate: each call appends to one Vector rather than replacing
        // the earlier value.
        Vector certs = (Vector)_properties.get("com.tibco.tibjms.ssl.trusted_certs");
        if(certs == null) certs = new Vector();
        certs.add(certificate);
        _properties.put("com.tibco.tibjms.ssl.trusted_certs", certs);
    }

    public void setSSLIdentity(String identity) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.identity", identity);
    }

    public void setSSLIdentityEncoding(String identityEncoding) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.identity_encoding", identityEncoding);
    }

    public void setSSLPrivateKey(String privateKey) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.private_key", privateKey);
    }

    public void setSSLPrivateKeyEncoding(String privateKeyEncoding) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.private_key_encoding", privateKeyEncoding);
    }

    public void setSSLPassword(String password) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.password", password);
    }

    public void setSSLCipherSuites(String cipherSuites) {
        if(_properties == null) {
            _properties = new HashMap();
        }
        _properties.put("com.tibco.tibjms.ssl.cipher_suites", cipherSuites);
    }

    static Class loadClass(String className)
    {
	try {
            return Class.forName(className);
	} catch(java.lang.ClassNotFoundException cnf) {
	    throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnf);
	}
    }

}
