/*
 * Wraps a java.security PrivateKey behind the PK interface; both getters return the same stored
 * key, which stays null until one is set.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;

import java.security.PrivateKey;

public class PrivateKeyImpl
implements PK {

  PrivateKey privateKey;

  public PrivateKeyImpl() {
    privateKey = null;
  }

  public PrivateKeyImpl(PrivateKey pk) 
    throws AXSecurityException {
    init(pk);
  }

  public void init(PrivateKey pk) 
    throws AXSecurityException {
    privateKey = pk;
  }

  public void init(Object pk) 
    throws AXSecurityException {
    // Anything other than a PrivateKey, including null, is rejected and leaves the stored key
    // unchanged.
    if (pk instanceof PrivateKey) {
      privateKey = (PrivateKey) pk;
    } else {
      throw new AXSecurityException("Unsupported object type");
    }
  }

  public PrivateKey getPrivateKey() 
    throws AXSecurityException {
    return privateKey;
  }

  public Object getContents() 
    throws AXSecurityException {
    return privateKey;
  }
}
