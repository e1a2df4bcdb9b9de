/*
 * Implements the identity over a java.security.KeyStore. init loads signing and encryption
 * material once through loadKeyMaterial and caches it in fields, and the getters return those
 * caches. When a chain or key is still null after init, its getter fills it lazily from the alias
 * that findAlias selects for that usage; findAlias also skips end certificates outside their
 * validity period. Most accessors need init to have set keyStore first; without it they throw or
 * return an empty or null result, depending on the getter.
 */
package com.tibco.security.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * APIs for accessing identity based on the available java keyStore.
 */
public abstract class KeyStoreIdentity extends BaseIdentity
{

    /**
     * Tags passed to findAlias to pick the usage test; the two values only need to differ.
     */
    protected static int signingSelector    = 0;

    protected static int encryptionSelector = 1;

    /* cached cert chains and keys */
    protected Cert[]     signingCerts       = null;

    protected Cert[]     encryptionCerts    = null;

    protected PK         signingKey         = null;

    protected PK         encryptionKey      = null;

    protected KeyStore   keyStore           = null;

    /**
     * The same array the caller passed to init, not a copy, so later changes the caller makes to
     * it are seen by the lazy key lookups.
     */
    protected char[]     password;

    @Override
    public void dispose()
    {
        // no-op, JKS is GCed
    }

    @Override
    public void init(final KeyStore ks, final char[] passphrase)
            throws AXSecurityException
    {
        init(ks, passphrase, null);
    }

    /**
     * Fields are assigned only after loadKeyMaterial succeeds, so a failing init leaves the
     * earlier caches, store and password in place, though type has already been cleared.
     */
    @Override
    public void init(final KeyStore ks, final char[] passphrase, final String alias)
            throws AXSecurityException
    {
        type = null;
        KeyMaterial kmat = loadKeyMaterial(ks, passphrase, alias);
        signingCerts = kmat.signingCerts;
        signingKey = kmat.signingKey;
        encryptionCerts = kmat.encryptionCerts;
        encryptionKey = kmat.encryptionKey;
        keyStore = ks;
        password = passphrase;
    }

    @Override
    public Cert[] getEncryptionCertChain() throws AXSecurityException
    {
        if (keyStore == null)
        {
            throw new AXSecurityException("Identity is not initialized yet");
        }
        // Reached only when init found no encryption chain. findAlias applies the same usage test
        // plus a validity check, and throws if nothing qualifies. The new chain is then reordered
        // by CertUtils.sortCerts, unlike chains loaded by init.
        if (encryptionCerts == null)
        {
            String keyAlias = findAlias(encryptionSelector);
            try
            {
                Certificate[] chain = keyStore
                        .getCertificateChain(keyAlias);
                encryptionCerts = new Cert[chain.length];
                for (int i = 0; i < chain.length; i++)
                {
                    encryptionCerts[i] =
                            CertFactory.createCert((X509Certificate) chain[i]);
                }
                encryptionCerts = CertUtils.sortCerts(encryptionCerts);
            }
            catch (java.security.KeyStoreException e)
            {
                throw new AXSecurityException(e);
            }
        }
        return encryptionCerts;
    }

    @Override
    public Cert[] getSigningCertChain() throws AXSecurityException
    {
        // Unlike getEncryptionCertChain, which throws on an uninitialized identity, this returns
        // an empty array, so callers must check the length before reading element 0.
        if (keyStore == null)
        {
            LOG.debug("API Usage Error: using unintialized Identity?!");
            return new Cert[0];
        }
        if (signingCerts == null)
        {
            String keyAlias = findAlias(signingSelector);
            try
            {
                Certificate[] chain = keyStore
                        .getCertificateChain(keyAlias);

                signingCerts = new Cert[chain.length];
                for (int i = 0; i < chain.length; i++)
                {
                    signingCerts[i] =
                            CertFactory.createCert((X509Certificate) chain[i]);
                }
                signingCerts = CertUtils.sortCerts(signingCerts);
            }
            catch (java.security.KeyStoreException e)
            {
                throw new AXSecurityException(e);
            }
        }
        return signingCerts;
    }

    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    @Override
    public PK getEncryptionKey() throws AXSecurityException
    {
        if (keyStore == null)
        {
            LOG.debug("API Usage Error: using unintialized Identity?!");
            return null;
        }
        // The lazy lookup recovers the key with the password stored at init, not one supplied by
        // the caller.
        if (encryptionKey == null)
        {
            String keyAlias = findAlias(encryptionSelector);
            try
            {
                encryptionKey = PKFactory.createPK((PrivateKey) keyStore
                                        .getKey(keyAlias, password));
            }
            catch (Exception e)
            {
                throw new AXSecurityException(e);
            }
        }
        return encryptionKey;
    }

    @Override
    public PK getSigningKey() throws AXSecurityException
    {
        if (keyStore == null)
        {
            LOG.debug("API Usage Error: using unintialized Identity?!");
            return null;
        }
        if (signingKey == null)
        {
            String keyAlias = findAlias(signingSelector);
            try
            {
                signingKey = PKFactory.createPK((PrivateKey) keyStore
                                        .getKey(keyAlias, password));
            }
            catch (Exception e)
            {
                throw new AXSecurityException(e);
            }
        }
        return signingKey;
    }

    @Override
    public Cert getSigningCertificate() throws AXSecurityException
    {
        // Reads the cache directly without the lazy fill, so this throws whenever init found no
        // signing chain, even if getSigningCertChain could still fill one.
        if (signingCerts == null)
        {
            throw new AXSecurityException(
                    "no certificate suitable for signing is available");
        }
        return signingCerts[0];
    }

    @Override
    public Cert getEncryptionCertificate() throws AXSecurityException
    {
        if (encryptionCerts == null)
        {
            throw new AXSecurityException(
                    "no certificate suitable for encryption is available");
        }
        return encryptionCerts[0];
    }

    /**
     * Select the first matching alias in KeyStore for the intended usage
     * (signing/encryption)
     * 
     * @param selector signingSelector or encryptionSelector
     * @return alias selected
     * @throws AXSecurityException
     */
    protected String findAlias(final int selector)
            throws AXSecurityException
    {
        try
        {
            // Aliases are tried in the store's enumeration order, and the first entry that passes
            // is returned, so the result depends on that order.
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements())
            {
                String alias = (String) aliases.nextElement();
                if (keyStore.isKeyEntry(alias))
                {
                    Certificate[] certs = keyStore.getCertificateChain(alias);
                    if (certs != null && certs.length > 0)
                    {
                        X509Certificate cert = (X509Certificate) certs[0];
                        // checkValidity throws for an end certificate that is expired or not yet
                        // valid. Such an entry is skipped and the search moves to the next alias.
                        try
                        {
                            cert.checkValidity();
                        }
                        catch (CertificateException e)
                        {
                            continue;
                        }
                        // isSigningCert accepts a certificate that has no key usage extension, so
                        // such an entry matches either selector and can become both the signing
                        // and the encryption alias.
                        if (selector == signingSelector
                                && isSigningCert(CertFactory.createCert(cert)))
                        {
                            return alias;
                        }
                        if (selector == encryptionSelector
                                && isEncryptionCert(CertFactory.createCert(cert)))
                        {
                            return alias;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Wraps every failure, including AXSecurityException from the usage tests, in a new
            // AXSecurityException.
            throw new AXSecurityException(e);
        }
        throw new AXSecurityException("no suitable key or cert chain");
    }

    @Deprecated
    @Override
    protected void writeKeyStore(final OutputStream out,
            final char[] passphrase) throws IOException,
            AXSecurityException
    {
        try
        {
            // Writes the whole store protected with the passphrase given to export, which may
            // differ from the password stored at init.
            keyStore.store(out, passphrase);
        }
        catch (CertificateException e)
        {
            throw new AXSecurityException(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new AXSecurityException(e);
        }
        catch (KeyStoreException e)
        {
            throw new AXSecurityException(e);
        }
    }

    @Override
    public char[] getPassword()
    {
        return password;
    }

    /**
     * Both SSL accessors return the raw KeyStore for callers that build their SSL setup from it.
     */
    @Override
    public Object getSSLIdentity()
    {
        return keyStore;
    }

    @Override
    public Object getSSLSigningIdentity()
    {
        return keyStore;
    }

    @Override
    public Enumeration<String> getAliases() throws AXSecurityException
    {
        if (keyStore == null)
        {
            throw new AXSecurityException("Null Key Store found!");
        }
        try
        {
            return keyStore.aliases();
        }
        catch (KeyStoreException e)
        {
            throw new AXSecurityException("Java Keystore Exception", e);
        }
    }

    @Override
    public Certificate[] getCertChain(final String alias)
            throws AXSecurityException
    {
        if (keyStore == null)
        {
            throw new AXSecurityException("Null Key Store found!");
        }
        try
        {
            // Per the KeyStore API, this returns null for an unknown alias or an entry without a
            // chain, rather than throwing.
            return keyStore.getCertificateChain(alias);
        }
        catch (KeyStoreException e)
        {
            throw new AXSecurityException("Java Keystore Exception", e);
        }
    }

    @Override
    public Certificate getCertificate(final String alias)
            throws AXSecurityException
    {
        if (keyStore == null)
        {
            throw new AXSecurityException("Null Key Store found!");
        }
        try
        {
            return keyStore.getCertificate(alias);
        }
        catch (KeyStoreException e)
        {
            throw new AXSecurityException("Java Keystore Exception", e);
        }
    }

}
