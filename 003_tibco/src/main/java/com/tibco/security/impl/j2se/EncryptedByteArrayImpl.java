/*
 * Supplies the AES cipher step for the protected byte array base class. Each instance generates
 * its own 128-bit AES key and a random 16-byte IV. It then encrypts or decrypts in CBC mode with
 * PKCS5 padding under that same key and IV, both held in fields of this object.
 */
package com.tibco.security.impl.j2se;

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

/**
 This class provides a mechanism to <B>protect</B> a byte array
 using JCE AES cryptography with a per-instance secret key and
 initialization vector.
 */

public final class EncryptedByteArrayImpl
    extends ProtectedByteArrayBase
    implements EncryptedByteArray {

  private static final long serialVersionUID = 610837914257373959L;
  static final String SUN_AES_CBC_ALGORITHM = "AES/CBC/PKCS5Padding";
  SecretKey mySecretKey;
  IvParameterSpec ivParametrSpec;

  public EncryptedByteArrayImpl(SecureRandom sr) throws AXSecurityException {
    super(sr);
  }

  /**
   * Insulate the encryption implementation from the ProtectedByteArrayBase
   * class
   */
  protected byte[] performCipherImplFunction(byte[] origBytes, int cipherMode)
      throws AXSecurityException {
    try {
      Cipher c = Cipher.getInstance(SUN_AES_CBC_ALGORITHM);
      // generateSecretKey must have run first, because the key and IV fields start null. The same
      // pair serves both directions.
      c.init(cipherMode, mySecretKey, ivParametrSpec);
      // With PKCS5 padding, encryption rounds output up to the next full 16-byte block. For
      // example, 20 bytes become 32, and exactly 16 bytes also become 32.
      return c.doFinal(origBytes);
    } catch (GeneralSecurityException gse) {
      // The message names the direction, so failures to protect and to unprotect can be told
      // apart.
      if (cipherMode == Cipher.ENCRYPT_MODE)
        throw new AXSecurityException("Unable to protect data " + gse.toString(), gse);
      else
        throw new AXSecurityException("Unable to unprotect data " + gse.toString(), gse);
    }
  }

  protected void generateSecretKey() throws GeneralSecurityException {
    // Generate secret key
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    int gkeySize = 128;
    kgen.init(gkeySize);
    mySecretKey = kgen.generateKey();
    //encryption with this algorithm mode need the init vector
    byte[] ivBytes = new byte[16];
    // Falls back to the SecurityContext generator when none was supplied to the constructor.
    if (mySecureRandom == null) {
      mySecureRandom = SecurityContext.getInstance().getSecureRandom();
    }
    mySecureRandom.nextBytes(ivBytes);
    ivParametrSpec = new IvParameterSpec(ivBytes);
    ivBytes = (byte[]) null;
  }

  public Object clone() {
    EncryptedByteArrayImpl eba;
    try {
      // The copy shares the SecureRandom and is filled through the base class init(this). A
      // failure is logged and null is returned instead of an exception.
      eba = new EncryptedByteArrayImpl(mySecureRandom);
      eba.init(this);
      return eba;
    }
    catch (AXSecurityException ase) {
      logger.error(ase.toString(),ase);
      return null;
    }
  }
}
