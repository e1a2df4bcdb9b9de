package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * A private key together with its certificate chain, used for signing,
 * encryption and SSL authentication. Instances are created by
 * {@link IdentityFactory}.
 */
public interface Identity
{
    /**
     * Initializes the identity from a key store read from a stream.
     */
    public void init(InputStream keyStoreContents, String keyStoreType, char[] password)
            throws AXSecurityException;

    /**
     * Initializes the identity from a key store read from a stream, merging the given
     * certificate chain.
     */
    public void init(InputStream keyStoreContents, String keyStoreType, char[] password,
            Cert[] alternativeChain) throws AXSecurityException, IOException;

    /**
     * Initializes the identity from a loaded key store.
     */
    public void init(KeyStore keystore, char[] password) throws AXSecurityException;

    /**
     * Initializes the identity from the given entry of a loaded key store; a null alias reads
     * all entries.
     */
    public void init(KeyStore keystore, char[] password, String alias)
            throws AXSecurityException;

    /**
     * Initializes the identity from a private key and its certificate chain.
     */
    public void init(PK privateKey, char[] password, Cert[] certChain, String algKey)
            throws AXSecurityException;

    /**
     * IdentityKeyManager collects issuer names from this chain and returns it for every alias.
     */
    public Cert[] getSigningCertChain() throws AXSecurityException;

    public Cert[] getEncryptionCertChain() throws AXSecurityException;

    /**
     * IdentityKeyManager treats a null key as no private key available.
     */
    public PK getSigningKey() throws AXSecurityException;

    public PK getEncryptionKey() throws AXSecurityException;

    public Cert getSigningCertificate() throws AXSecurityException;

    public Cert getEncryptionCertificate() throws AXSecurityException;

    /**
     * Releases the resources held by this identity.
     */
    public void dispose();

    /**
     * SSLEngines passes this password to KeyManagerFactory.init together with the identity's key
     * store.
     */
    public char[] getPassword();

    /**
     * Returns the vendor object used for SSL authentication.
     */
    public Object getSSLIdentity();

    /**
     * Returns the vendor object used for SSL signing.
     */
    public Object getSSLSigningIdentity();

    public Enumeration<String> getAliases() throws AXSecurityException;

    /**
     * The alias here names a key store entry, unlike the single fixed alias of IdentityKeyManager.
     */
    public Certificate[] getCertChain(String alias) throws AXSecurityException;

    public Certificate getCertificate(String alias) throws AXSecurityException;
}
