/*
 * Encrypts text with a held key and exports that key in two ways. For local use, the key is
 * wrapped with a host-bound key. For a remote machine, it is wrapped with the public key from a
 * certificate. The version byte set at construction selects the ciphertext layout, and every
 * method refuses to run after destroy.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.dyn.Encryptor;
import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.CryptoVendor;
import com.tibco.security.impl.util.HashCodeUtil;
import com.tibco.security.util.TibcryptUtil;

import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

class VersionedEncryptor extends SecretHolder implements Encryptor {
  private final byte version;

  public VersionedEncryptor(EncryptedByteArray secret, byte version) {
    super(secret);
    this.version = version;
  }

  @Override
  public String encrypt(char[] plaintext) {
    checkNotDestroyed();
    byte[] keyBytes = null;
    try {
      keyBytes = secret.getByteArray();
      // Version 0 uses rename in mode 2 and plain Base64. Any other version uses mode 0 with the
      // version byte joined in front before encoding. Both forms carry the "#!!" prefix.
      if (version == 0)
        return "#!!" + Base64.encode(CryptoVendor.getInstance().rename(plaintext, 2, keyBytes));
      else
        return "#!!" + HashCodeUtil.concatenate64(new byte[] {version}, CryptoVendor.getInstance().rename(plaintext, 0, keyBytes));
    }
    catch (AXSecurityException e) {
      throw new RuntimeException(e);
    }
    finally {
      // The caller's plaintext array is cleared even on success, so callers must not reuse it.
      TibcryptUtil.wipe(plaintext);
      TibcryptUtil.wipe(keyBytes);
    }
  }

  @Override
  public String getKeyForLocal() throws UnsupportedOperationException {
    checkNotDestroyed();
    try {
      // encryptBlock adds the seed flag. The "#!#" prefix matches what the EncryptionKeys static
      // initializer strips from its system property.
      return "#!#"+Base64.encode(EncryptionKeys.encryptBlock(secret.getByteArray()));
    }
    catch (AXSecurityException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte[] getKeyForRemote(X509Certificate remotePublicCertificate)
    throws AXSecurityException, UnsupportedOperationException {
	    checkNotDestroyed();
	    String publicKeyAlgorithm = remotePublicCertificate.getPublicKey().getAlgorithm();
	    Cipher wrappingCipher;
	    try {
	      // RSA keys get an explicit ECB transformation with PKCS#1 padding. Any other algorithm
	      // name is passed to Cipher.getInstance as is.
	      if ("RSA".equals(publicKeyAlgorithm))
	        wrappingCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
	      else 
	        wrappingCipher = Cipher.getInstance(publicKeyAlgorithm);
	      wrappingCipher.init(Cipher.WRAP_MODE, remotePublicCertificate);
	      return wrappingCipher.wrap(new RawSecretKey(secret.getByteArray()));
	    }
	    catch (Exception e) {
	      // Failures in cipher lookup, init and wrap all surface as AXSecurityException.
	      throw new AXSecurityException( e);
	    }
  }

}
