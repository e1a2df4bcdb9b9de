package com.tibco.security;

import com.tibco.security.impl.ooOO;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

/**
 * Factory to create PK and ShroudedPK objects.
 * 
 */
public final class PKFactory {

    /**
     * Fetched once, when this class is first initialised, and never refreshed. TrustedCertsFactory
     * instead fetches it on first use.
     */
    private static final ooOO FACTORY = ooOO.getInstance();

    /**
     * Create an uninitialized PK object without a key.
     * 
     * @return PK object
     * @throws AXSecurityException if an uninitialized PK can't be created
     */
    public static PK createPK() throws AXSecurityException {
        // Callers must call init on the result before using it.
        return FACTORY.allocatePK();
    }

    /**
     * Create an initialized PK object.
     * 
     * @param key cleartext key
     *            
     * @return PK object
     * @throws AXSecurityException if an uninitialized PK can't be created or 
     * 		  if it can't be initialized with the given PrivateKey
     */
    public static PK createPK(PrivateKey key) throws AXSecurityException {
        // If init throws, the allocated object is dropped and the exception propagates.
        PK pk = FACTORY.allocatePK();
        pk.init(key);
        return pk;
    }

    /**
     * Create an initialized PK object.
     * 
     * @param key cleartext key
     *            
     * @return PK object
     * @throws AXSecurityException if an uninitialized PK can't be created or 
     * 		  if it can't be initialized with the given key.
     */
    public static PK createPK(Object key) throws AXSecurityException {
        // Passes the key object to init unchanged. The accepted key types are decided by the
        // implementation.
        PK pk = FACTORY.allocatePK();
        pk.init(key);
        return pk;
    }

    /**
     * Create an uninitialized shrouded PK object, without a key.
     * 
     * @return ShroudedPK object
     * @throws AXSecurityException if an uninitialized ShroudedPK can't be created
     */
    public static ShroudedPK createShroudedPK() throws AXSecurityException {
        return FACTORY.allocateShroudedPK();
    }

    /**
     * Create a shrouded PK object.
     * 
     * @param pk a handle to an unshrouded PK
     * @param passphrase passphrase to shroud the key with
     * @param kdf key derivation function
     * 
     * @return ShroudedPK object
     * @throws AXSecurityException if an uninitialized ShroudedPK can't be created or 
     * 		  if it can't be initialized with the given pk and password.
     */
    public static ShroudedPK createShroudedPK(
        PK pk,
        char[] passphrase,
        int kdf)
        throws AXSecurityException {

        // The passphrase and kdf go straight to init. Nothing here checks them or clears the
        // passphrase.
        ShroudedPK spk = FACTORY.allocateShroudedPK();
        spk.init(pk, passphrase, kdf);
        return spk;
    }

    /**
     * Create a shrouded PK object.
     * 
     * @param key shrouded key in a format supported by ShroudedPK
     * 
     * @return ShroudedPK object
     * @throws AXSecurityException if an uninitialized ShroudedPK can't be created or 
     * 		  if it cannot be initialized with the given key
     */
    public static ShroudedPK createShroudedPK(Object key) 
        throws AXSecurityException {
        
        // Same allocate-then-init pattern. A failed init leaves nothing behind.
        ShroudedPK spk = FACTORY.allocateShroudedPK();
        spk.init(key);
        return spk;
    }

    /**
     * Create a shrouded PK object.
     * 
     * @param is stream from which to read a shrouded PK
     *            
     * @return ShroudedPK object
     * @throws IOException if InputStream cannot be read
     * @throws AXSecurityException if an uninitialized ShroudedPK can't be created or 
     * 		   if it cannot be initialized.
     */
    public static ShroudedPK createShroudedPK(InputStream is)
        throws IOException, AXSecurityException {
        
        ShroudedPK spk = FACTORY.allocateShroudedPK();
        // Reads from the stream but never closes it. Closing is the caller's job.
        spk.init(is);
        return spk;
    }
}
