/*
 * Configures an XA queue connection factory through setters and exports it to JNDI as a Reference.
 * The server URL and client ID sit in inherited fields and can be set only once. Every other
 * setting goes into the inherited _properties map, which each setter creates if it is still null.
 * getReference copies the URL, the client ID and the serialized map, so settings made after that
 * call are not in the Reference.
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

public class TibjmsBorlandXAQueueConnectionFactory extends TibjmsXAQueueConnectionFactory implements Referenceable, Externalizable {

    public TibjmsBorlandXAQueueConnectionFactory() {
    }

    public TibjmsBorlandXAQueueConnectionFactory(String url, String clientID, Map properties) {
        super(url, clientID, properties);
    }


    /**
     * Delegates wholly, because this class has no instance fields of its own to write; the stream
     * format is the superclass's.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * The class name comes from getClass, so a subclass reports its own name. The URL is stored
     * under "address", and the factory location is null.
     */
    public Reference getReference() throws NamingException {
        // The object factory class is resolved by name only on the first call and is then reused
        // from the static field. If it cannot be loaded, loadClass throws NoClassDefFoundError,
        // not NamingException.
        Reference ref = new Reference(getClass().getName(),
                new StringRefAddr("address", this._url),
                (tibjmsBorlandObjectFactoryClass == null ? (tibjmsBorlandObjectFactoryClass = loadClass("com.tibco.tibjms.appserver.borland.TibjmsBorlandObjectFactory")) : tibjmsBorlandObjectFactoryClass).getName(),
                null);

        // Added even when _clientID is null, so every returned Reference carries both an address
        // and a clientID entry.
        ref.add(new StringRefAddr("clientID", this._clientID));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // A null map is written as a null object. A value that is not serializable raises an
            // IOException, which the catch below handles.
            new ObjectOutputStream(bos).writeObject(this._properties);
        } catch (IOException e) {
            // Referenceable only allows NamingException, so the IOException is kept as its root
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
        // No value counts as a default here: a second call throws even with the same ID, but a
        // null ID leaves the field open.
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
        // Every setter below repeats this create-then-put step; put replaces any earlier value, so
        // the last call wins.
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
        // A null argument stores a null value under the key; it does not remove the entry.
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
        // Unlike the other setters, this one adds to what is there. Calls with "a.pem" then
        // "b.pem" leave a Vector holding both, in call order, with duplicates kept. An entry under
        // this key that is not a Vector causes a ClassCastException.
        Vector sv = (Vector) this._properties.get("com.tibco.tibjms.ssl.trusted_certs");
        if (sv == null)
            sv = new Vector();
        sv.add(filename);
        // This put only matters for a newly created Vector; an existing one was already changed in
        // place.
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

    static Class tibjmsBorlandObjectFactoryClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so getReference can call
     * this inside an expression.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The cast is needed because initCause returns Throwable.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
