package com.tibco.tibems.tibemsd.security;

import java.net.InetAddress;

import javax.security.auth.callback.Callback;

/**
 * JAAS callback carrying connection details. The constructor sets nothing, so each field stays
 * null or false until its setter is called.
 */
public class ConnectionInfoCallback implements Callback
{
    /**
     * Kind of connection being described. It stays null until setType is called.
     */
    public enum Type 
    {
        CLIENT,
        ADMIN, 
        FT, 
        ROUTE
    };
    
    /**
     * Internet Address on the client side
     */
    InetAddress inetAddress = null;

    /**
     * <code>true</code> if SSL among others, <code>false</code> otherwise.
     */
    boolean ssl = false;

    /**
     * Certificate data
     */
    byte[] x509 = null;

    /**
     * Connection type
     */
    Type type = null;

    /**
     * Constructs a <code>ConnectionInfoCallback</code>.
     */
    public ConnectionInfoCallback()
    {
        // empty
    }

    /**
     * Returns Internet Address on the client side.
     * @return Internet Address on the client side.
     */
    public InetAddress getInetAddress()
    {
        return inetAddress;
    }

    /**
     * Sets Internet Address on the client side.
     * @param inetAddress Internet Address on the client side.
     */
    public void setInetAddress(InetAddress inetAddress)
    {
        this.inetAddress = inetAddress;
    }

    /**
     * Returns <code>true</code> if SSL among others, <code>false</code>
     * otherwise..
     * @return <code>true</code> if SSL among others, <code>false</code>
     * otherwise.
     */
    public boolean isSSL()
    {
        return ssl;
    }

    /**
     * Sets <code>true</code> if SSL among others, <code>false</code>
     * otherwise.
     * @param ssl <code>true</code> if SSL among others, <code>false</code>
     * otherwise.
     */
    public void setSSL(boolean ssl)
    {
        this.ssl = ssl;
    }

    /**
     * Returns X509 certificate.
     * @return X509 certificate.
     */
    public byte[] getX509Data()
    {
        // Returns the stored array itself, not a copy, so a caller's changes to it affect later
        // readers.
        return x509;
    }

    /**
     * Sets X509 certificate
     * @param x509 X509 certificate
     */
    public void setX509Data(byte[] x509)
    {
        // Keeps the caller's array reference, so later changes to that array show through
        // getX509Data.
        this.x509 = x509;
    }

    /**
     * Returns connection type.
     * @return connection type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets connection type
     * @param type connection type
     */
    public void setType(Type type) {
        this.type = type;
    }
}
