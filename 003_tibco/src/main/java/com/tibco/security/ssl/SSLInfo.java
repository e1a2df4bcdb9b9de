package com.tibco.security.ssl;

import com.tibco.security.Cert;

/**
 * SSL connection information. This interface provides methods which can be used
 * for obtaining various information regarding an existing SSL connection.
 *
 */
public interface SSLInfo
{
    /**
     * Gets the cipher suite that is being used by an underlying SSL connection.
     * The returned value is one of the values defined in the
     * {@link RestrictedCiphers} class.
     * 
     * @return the cipher suite being used
     */
    public abstract int getCipherSuite();

    /**
     * Gets the name of the cipher suite being used
     * 
     * @return a <code>String</code> containing the name of the cipher suite
     */
    public abstract String getCipherName();

    /**
     * Return the "strength" (or key size) of the cipher (e.g., 40, 56, 128,
     * etc.)
     * 
     * @return an <code>int</code> representing the cipher strength
     */
    public abstract int getCipherStrength();

    /**
     * Return the certificate chain that was provided to this side of the SSL
     * connection by the peer.
     * 
     * @return the peer's certificate chain
     */
    public abstract Cert[] getPeerCertificateChain();

    /**
     * Returns the SSL session ID associated with an established SSL connection.
     * 
     * @return the SSL session ID
     */
    public abstract String getSSLSessionId();
}
