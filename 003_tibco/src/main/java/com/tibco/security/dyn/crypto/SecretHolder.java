/*
 * Base class for objects that hold a key until destroy wipes it. Subclasses call checkNotDestroyed
 * before each use of the secret.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.EncryptedByteArray;

import javax.security.auth.Destroyable;

abstract class SecretHolder implements Destroyable {
  private boolean destroyed = false;

  final EncryptedByteArray secret;

  public SecretHolder(EncryptedByteArray secret) {
    this.secret = secret;
  }

  @Override
  public void destroy() {
    // Each call to destroy wipes the secret again; the flag only blocks later use.
    secret.wipe();
    this.destroyed = true;
  }

  @Override
  public boolean isDestroyed() {
    return destroyed;
  }

  void checkNotDestroyed() {
    if (destroyed)
      throw new IllegalStateException("already destroyed");
  }

}
