/*
 * Protects a byte array with Triple DES in CBC mode and PKCS5 padding, supplying the
 * key-generation and cipher hooks of ProtectedByteArrayBase. generateSecretKey fills mySecretKey
 * and ivParametrSpec from one SecureRandom, and performCipherImplFunction reuses both for
 * encryption and decryption, so a key must exist before any cipher call.
 */
package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.impl.protection.ProtectedByteArrayBase;
import com.tibco.security.impl.crypto.SecurityContext;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class EncryptedByteArrayImpl extends ProtectedByteArrayBase implements
        EncryptedByteArray {

    private static final long serialVersionUID = -8150691859628408918L;

    static final String IBM_3DES_CBC_ALGORITHM = "DESede/CBC/PKCS5Padding";  //NOI18N

    /** Encrypts or decrypts the data with the secret key, depending on the cipher mode. */
    protected byte[] performCipherImplFunction(byte[] theData, int mode) throws AXSecurityException {
        try {
            Cipher des3Cipher = Cipher.getInstance(IBM_3DES_CBC_ALGORITHM, 
                SecurityContext.getInstance().getJCEProvider(1));
            // The same key and IV serve both directions, so data encrypted by this instance
            // decrypts only with this instance's key and IV.
            des3Cipher.init(mode, mySecretKey, ivParametrSpec);
    
            return des3Cipher.doFinal(theData);

        } catch (GeneralSecurityException e) {
            // Only the message differs by mode: ENCRYPT_MODE reports a protect failure, any other
            // mode an unprotect failure.
            if (mode == Cipher.ENCRYPT_MODE) { // if encrypting data
                throw new AXSecurityException( "Unable to protect data " + e.toString(),e); //NOI18N
            } else { // if decrypting data
                throw new AXSecurityException( "Unable to unprotect data " + e.toString(),e); //NOI18N
            }
        }
    }

    /**
     * Generates the secret key and the IV parameter.
     */
    protected void generateSecretKey() throws GeneralSecurityException {
        // generate secret key
        KeyGenerator keyGen =
                KeyGenerator.getInstance("DESede", SecurityContext.getInstance().getJCEProvider(1)); //NOI18N

        // Falls back to the context's SecureRandom when the constructor received none, and keeps
        // it for later calls.
        if (mySecureRandom == null)
            mySecureRandom = SecurityContext.getInstance().getSecureRandom();
        keyGen.init(mySecureRandom);
        mySecretKey = keyGen.generateKey();
        
        // Eight bytes because DES-based ciphers use a 64-bit block, which is the CBC IV length.
        byte[] ivParam = new byte[8];
        mySecureRandom.nextBytes(ivParam);
        ivParametrSpec = new IvParameterSpec(ivParam);
        ivParam = null;
    }

    /** Returns a clone */
    public Object clone() {
        try {
            EncryptedByteArrayImpl result = new EncryptedByteArrayImpl(mySecureRandom);
            // The copy reuses this object's SecureRandom and takes its state through init(this);
            // on failure the error is logged and null is returned.
            result.init(this);
            return result;
        } catch (AXSecurityException e) {
            logger.error(e.toString(), e);
            return null;
        }
    }
    
    public EncryptedByteArrayImpl(SecureRandom random) throws AXSecurityException {
        super(random);
    }
    
    SecretKey mySecretKey;
    IvParameterSpec ivParametrSpec;

}
