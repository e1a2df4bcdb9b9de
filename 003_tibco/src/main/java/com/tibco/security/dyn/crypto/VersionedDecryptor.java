/*
 * Turns "#!!"-prefixed Base64 text back into characters using the inherited secret, with the
 * version byte fixed at construction selecting how decoded bytes reach the vendor undo call.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.dyn.Decryptor;
import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.CryptoVendor;

import java.util.Arrays;

public class VersionedDecryptor extends SecretHolder implements Decryptor {
  private final byte version;

  public VersionedDecryptor(EncryptedByteArray secret, byte version) {
    super( secret);
    this.version = version;
  }

  @Override
  public char[] decrypt(String ciphertext) {
    checkNotDestroyed();
	if (ciphertext == null)
	  throw new NullPointerException();
	if (!ciphertext.startsWith("#!!"))
	  throw new IllegalArgumentException("unknown format");
	byte[] keyBytes = null;
	try {
	  // Drops the three-character marker before decoding.
	  byte[] plaintext = Base64.decode(ciphertext.substring(3));
	  byte[] secretBytes = secret.getByteArray();
      // Version 0 passes all decoded bytes with argument 2; any other version strips the first
      // decoded byte and passes 0.
      if (version == 0)
        return CryptoVendor.getInstance().undo(plaintext, 2, secretBytes);
      else 
        return CryptoVendor.getInstance().undo(Arrays.copyOfRange(plaintext, 1, plaintext.length), 0, secretBytes);
	}
	catch (AXSecurityException e) {
	  // Rethrown unchecked because decrypt declares no checked exceptions.
	  throw new RuntimeException(e);
	}
  }

  @Override
  public String getKeyForLocal() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }

}
