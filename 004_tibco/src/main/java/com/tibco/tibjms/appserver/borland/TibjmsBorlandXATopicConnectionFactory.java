/*
 * Sets up an XA topic connection factory for JNDI binding. Setters fill the inherited URL and
 * client-ID fields once and put SSL and credential settings into the inherited _properties map,
 * creating the map when it is still null. getReference captures the current URL, client ID and a
 * serialized image of the map, so configuration should finish before it runs. Reading and writing
 * the object are handed to the superclass.
 */
package com.tibco.tibjms.appserver.borland;

import com.tibco.tibjms.TibjmsXATopicConnectionFactory;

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

public class TibjmsBorlandXATopicConnectionFactory extends TibjmsXATopicConnectionFactory implements Referenceable, Externalizable {


    public TibjmsBorlandXATopicConnectionFactory() {
    }

    public TibjmsBorlandXATopicConnectionFactory(String url, String clientID, Map properties) {
        super(url, clientID, properties);
    }


    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads exactly what the superclass wrote; this subclass adds no fields to restore.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * The Reference is named after the runtime class and points at the object factory by class
     * name. Its location is null, so the factory class must be loadable by name where the
     * Reference is resolved.
     */
    public Reference getReference() throws NamingException {
        // The first call loads the factory class and stores it in the static field, and later
        // calls reuse it. A missing class surfaces as NoClassDefFoundError.
        Reference ref = new Reference(getClass().getName(),
                new StringRefAddr("address", this._url),
                (tibjmsBorlandObjectFactoryClass == null ? (tibjmsBorlandObjectFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandObjectFactory")) : tibjmsBorlandObjectFactoryClass).getName(),
                null);

        // The entry is written even if no client ID was ever set; its content is then null.
        ref.add(new StringRefAddr("clientID", this._clientID));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Every map value, including passwords, ends up in these bytes. Setter values are
            // Strings, Booleans and Vectors of Strings, but any non-serializable value put in
            // another way makes this throw.
            new ObjectOutputStream(bos).writeObject(this._properties);
        } catch (IOException e) {
            // Wraps the failure in the one checked exception getReference may throw, keeping the
            // cause.
            NamingException ne = new NamingException("Unable to serialize properties object");
            ne.setRootCause(e);
            throw ne;
        }
        ref.add(new BinaryRefAddr("properties", bos.toByteArray()));

        return ref;
    }

    /**
     * Sets the server url; allowed only while it is unset or still the default.
     *
     * @param serverUrl - the server url.
     * @throws javax.jms.JMSException if the url is already set.
     */

    public void setServerUrl(String serverUrl) throws JMSException {
        if ((this._url == null) || this._url.equals("tcp://localhost:7222"))
            this._url = serverUrl;
        else
            throw new JMSException("Server URL already set");
    }

    /**
     * Sets the default client ID to be used by the Connection.
     *
     * @param id - the default client ID.
     * @throws javax.jms.JMSException if the client ID is already set.
     */
    public void setClientID(String id) throws JMSException {
        // Calling with the same ID twice still throws on the second call.
        if (this._clientID == null)
            this._clientID = id;
        else
            throw new JMSException("client ID already set");
    }

    /**
     * Sets the username..
     *
     * @param username - the default user name.
     */
    public void setUserName(String username) {
        // _properties may be null, as with the no-argument constructor; each setter creates the
        // map before storing.
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.factory.username", username);
    }

    /**
     * Sets the password..
     *
     * @param password - the default user password.
     */
    public void setUserPassword(String password) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.factory.password", password);
    }

    /**
     * sets the SSL vendor..
     */
    public void setSSLVendor(String sslVendor) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.vendor", sslVendor);
    }

    /**
     * sets SSL Trace.
     */
    public void setSSLTrace(Boolean b) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.trace", b);
    }

    /**
     * sets SSL Debug Trace.
     */
    public void setSSLDebugTrace(Boolean b) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.debug_trace", b);
    }

    /**
     * The Boolean goes into the map as passed; null is stored as a null value.
     */
    public void setSSLEnableVerifyHost(Boolean b) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.enable_verify_host", b);
    }

    public void setSSLEnableVerifyHostName(Boolean b) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", b);
    }

    public void setSSLExpectedHostName(String hostname) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.expected_hostname", hostname);
    }

    /**
     * adds a single trusted certificate to the ones already set.
     */
    public void setSSLTrustedCertificate(String filename) {
        if (this._properties == null)
            this._properties = new HashMap();
        // Collects certificates rather than replacing them: three calls give a Vector of three
        // filenames in call order. Any other type already stored under this key makes the cast
        // fail.
        Vector sv = (Vector) this._properties.get("com.tibco.tibjms.ssl.trusted_certs");
        if (sv == null)
            sv = new Vector();
        sv.add(filename);
        // Needed only when the Vector was just created; otherwise the map already holds this same
        // Vector.
        this._properties.put("com.tibco.tibjms.ssl.trusted_certs", sv);
    }

    public void setSSLIdentity(String filename) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.identity", filename);
    }

    public void setSSLIdentityEncoding(String encoding) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.identity_encoding", encoding);
    }

    public void setSSLPrivateKey(String filename) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.private_key", filename);
    }

    public void setSSLPrivateKeyEncoding(String encoding) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.private_key_encoding", encoding);
    }

    public void setSSLPassword(String password) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.password", password);
    }

    public void setSSLCipherSuites(String cs) {
        if (this._properties == null)
            this._properties = new HashMap();
        this._properties.put("com.tibco.tibjms.ssl.cipher_suites", cs);
    }

    /**
     * Cache for the object factory Class. It is filled lazily by getReference and never reset.
     */
    static Class tibjmsBorlandObjectFactoryClass;

    /**
     * Wraps Class.forName so a ClassNotFoundException becomes an unchecked NoClassDefFoundError
     * that carries the original as its cause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
