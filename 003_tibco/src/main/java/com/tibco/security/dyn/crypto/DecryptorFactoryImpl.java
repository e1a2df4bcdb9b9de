/*
 * Builds decryptors whose key comes from a password callback, from caller parameters, or from
 * both. The constructor checks and copies its inputs once. Each newDecryptor call then derives a
 * fresh key through EncryptionKeys and pairs it with a version byte in a VersionedDecryptor.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedByteArrayFactory;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.dyn.Decryptor;
import com.tibco.security.dyn.DecryptorFactory;

import java.security.SecureRandom;

import javax.security.auth.callback.CallbackHandler;

/**
 * Creates encryptor/decryptor instances.
 * <p>Encryptor/decryptor instances can be local or target a remote
 * machine.
 * <p>Encryptor/decryptor instances are derived by passing
 * appropriate parameters to the factory, or by using a well known key.
 */
public class DecryptorFactoryImpl extends DecryptorFactory {
	  private final CallbackHandler   handler;
	  private final Object[]          params;
	  private final boolean           seeded;

	public DecryptorFactoryImpl( CallbackHandler handler, Object[] params) {
	  this.handler     = handler;
	  // The array is cloned shallowly. Later changes to the caller's array slots do not alter the
	  // key input, but changes inside the element objects still do.
	  this.params      = params == null ? null : params.clone();
	  // At least one key source is required: a null handler with a null or empty params array is
	  // rejected.
	  if ((this.params == null || this.params.length == 0) && handler == null)
		  throw new IllegalArgumentException(new NullPointerException());
	  this.seeded      = false;
	}

	@Override
	public Decryptor newDecryptor() {
		try {
		  // Stays 0 unless the seeded branch sets it to the flag that fillSeedHash returns.
		  byte version = 0;
		  EncryptedByteArray keyBytes;
		  if (handler == null && params == null ) {
		  	if (seeded) {
		      byte[] seedBytes = new byte[16];
		      version = EncryptionKeys.fillSeedHash(seedBytes);
		      keyBytes = EncryptedByteArrayFactory.getInstace(seedBytes);
		  	}
		  	else {
		  	  SecureRandom rand = TIBCOSecurity.getSecureRandom();
		  	  byte[] randBytes = new byte[16];
		  	  rand.nextBytes(randBytes);
		  	  keyBytes = EncryptedByteArrayFactory.getInstace(randBytes);
		  	}
		  }
		  else {
		  	// Hashes the password and the parameters. Passing true selects the UTF-16 bytes of the
		  	// Base64 text of the hash as the key.
		  	keyBytes = EncryptionKeys.deriveEncryptedKey(handler, params, true);
		  }
		  return new VersionedDecryptor(keyBytes, version);
		} 
		catch (AXSecurityException e) {
		  // Checked key-access failures reach the caller unchecked.
		  throw new RuntimeException(e);
		}
	}
	

}
