/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. generateSecretKey
 * creates a 128-bit key and a random 16-byte IV together, and performCipherImplFunction uses that
 * pair for both directions. Data can therefore only be decrypted by the key and IV that encrypted
 * it, and generateSecretKey must run before any cipher call. clone builds a new instance on the
 * same random source and passes the current object to init.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.impl.ooOO;
import com.tibco.security.impl.protection.B;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class EncryptedByteArrayImpl extends B implements EncryptedByteArray {

    final static String SUN_AES_CBC_ALGORITHM = "AES/CBC/PKCS5Padding";
    
    public EncryptedByteArrayImpl(SecureRandom aSecureRandom) throws AXSecurityException {
        super(aSecureRandom);
    }
    
    public Object clone() {

        try {
        	// The copy draws from the same random source. On failure it logs and returns null
        	// instead of throwing, so callers of clone must check for null.
        	EncryptedByteArrayImpl newEncryptedByteArrayImpl = new EncryptedByteArrayImpl(mySecureRandom); 
            newEncryptedByteArrayImpl.init(this);
            return newEncryptedByteArrayImpl;
        } catch (AXSecurityException ex) {
            logger.error(ex.toString(), ex);
            return null;
        }
    }

    protected byte[] performCipherImplFunction(byte[] contentToEncryptDecrypt, int mode) throws AXSecurityException {
        /*
         * R = aes_128_cbc_pkcs5(K,IV,P) where K is the secret key,
         * IV is the initialization vector, and P is the data.
         */

        try 
        {
            // Each call gets its own Cipher, so no cipher state is shared between calls. With
            // PKCS5 padding, encryption rounds the length up to the next whole 16-byte block: 20
            // bytes become 32, and 16 bytes also become 32.
            Cipher cipher = Cipher.getInstance(SUN_AES_CBC_ALGORITHM);
            cipher.init(mode, mySecretKey, ivParametrSpec);
            return cipher.doFinal(contentToEncryptDecrypt);
        } catch (GeneralSecurityException crp) {
            // Any mode other than ENCRYPT_MODE is reported as an unprotect failure.
            if(mode == Cipher.ENCRYPT_MODE)
                throw new AXSecurityException(
                    "Unable to protect data " + crp.toString(), crp);
            else
                throw new AXSecurityException(
                  "Unable to unprotect data " + crp.toString(), crp);
        }
    }

    protected void generateSecretKey() throws GeneralSecurityException 
    {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // fixed key size
        kg.init(128);
        mySecretKey = kg.generateKey();

        // 16 bytes is the AES block size, which is the IV length CBC mode requires.
        byte[] ivBytes = new byte[16];
        // Fetches a random source from ooOO only when none was supplied.
        if (mySecureRandom == null) {
            mySecureRandom = ooOO.getInstance().getSecureRandom();
        }
        mySecureRandom.nextBytes(ivBytes);
        ivParametrSpec = new IvParameterSpec(ivBytes);

        ivBytes = null;
    }

    /**
     * Both fields are set only by generateSecretKey and are read by every cipher call.
     */
    IvParameterSpec ivParametrSpec;
    SecretKey mySecretKey;
    
    private static final long serialVersionUID = 610837914257373959L;
}
