package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;

/**
 * The PKFactory class provides methods for creating PK and ShroudedPK objects.
 */
public final class PKFactory {

	/**
	 * A single SecurityContext is taken when this class loads and reused by every method here.
	 */
	static private final SecurityContext factory = SecurityContext.getInstance();
    
	/**
	 * This method returns an instance of the PK class without underlying
	 * crypto vendor instances being initialized.
	 * The vendor instances will get initialized when one of the init methods
	 * get called on the returned PK instance. 
	 *
	 * @return the PK instance
	 * @exception AXSecurityException thrown in case of error
	 */
	static public PK createPK()
		throws AXSecurityException
	{
	    return factory.allocatePK();
	}

	/**
	 * This method returns an instance of the PK class for the
	 * passed private key.
	 *
	 * @param privateKey the private key to be used to initialize the returned
	 * instance
	 *
	 * @return the PK instance
	 * @exception AXSecurityException thrown in case of error
	 */
	static public PK createPK(PrivateKey privateKey)
		throws AXSecurityException
	{
	    // Each typed overload allocates an instance and then initialises it. If init throws, the
	    // caller gets no instance.
	    PK pk = factory.allocatePK();
	    pk.init(privateKey);
	    return pk;
	}
	
	/**
	 * This method returns an instance of the PK class for the
	 * passed Object handle to a crypto vendor-specific private key.
	 *
	 * @param privateKey the vendor-specific private key to be used to
	 * initialize the returned instance
	 * @return the PK instance
	 * @exception AXSecurityException thrown in case of error
	 */
	static public PK createPK(Object privateKey)
		throws AXSecurityException
	{
        // Overload resolution sends a PrivateKey to the typed overload, so only other handle types
        // arrive here.
        PK pk = factory.allocatePK();
        pk.init(privateKey);
	    return pk;
	}
	
	/**
	 * This method returns an instance of the ShroudedPK class without underlying
	 * crypto vendor instances being initialized.
	 * The vendor instances will get initialized when one of the init methods
	 * get called on the returned ShroudedPK instance. 
	 *
	 * @return the ShroudedPK instance
	 * @exception AXSecurityException thrown in case of error
	 */
	static public ShroudedPK createShroudedPK()
		throws AXSecurityException
	{
	    return factory.allocateShroudedPK();
	}

	/**
	 * This method returns a ShroudedPK for the passed PK object,
	 * protected with the given password.
	 *
	 * @param pk						the private key
	 * @param encryptionKeyPassword		the password used to encrypt the private key
	 * @param cipher					the cipher in use
	 *
	 * @return the encrypted key as a ShroudedPK instance
	 * @exception AXSecurityException thrown in case of error
	 */
	static public ShroudedPK createShroudedPK(PK pk, char[] encryptionKeyPassword, int cipher)
		throws AXSecurityException
	{
	    // The password array is passed on as given and is not cleared here.
	    ShroudedPK sp = factory.allocateShroudedPK();
        sp.init(pk, encryptionKeyPassword, cipher);
        return sp;
	}
	
	/**
	 * This method returns an instance of ShroudedPK class for the
	 * passed Object handle to a vendor-specific instance of the underlying crypto
	 * stack's private key store.
	 *
	 * @param privateKeyStore the vendor-specific key store
	 * to be used to initialize the returned instance
	 * @return an ShroudedPK instance representing the input
	 * @exception AXSecurityException thrown in case of error
	 */
	static public ShroudedPK createShroudedPK(Object privateKeyStore)
		throws AXSecurityException
	{
		ShroudedPK sp = factory.allocateShroudedPK();
		sp.init(privateKeyStore);
		return sp;		
	}

	/**
	 * This method restores the shrouded private key from the given stream.
	 *
	 * @param source   input stream of object to be restored
	 * @return an ShroudedPK instance representing the input
	 * @exception IOException thrown in case of I/O error
	 * @exception AXSecurityException thrown in case of error
	 */
	static public ShroudedPK createShroudedPK(InputStream source)
		throws IOException, AXSecurityException
	{
		// init reads the stream, and it is not closed here.
		ShroudedPK sp = factory.allocateShroudedPK();
		sp.init(source);
		return sp;
	}

}
