package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;

import java.security.PrivateKey;

/** Implementation of PK interface holding a private key object. */
public class PrivateKeyHolder implements PK {
    /** Default Constructor */
    public PrivateKeyHolder() {
    }

    /** Creates a holder for the given key. */
    protected PrivateKeyHolder(PrivateKey pk) throws AXSecurityException {
        init(pk);
    }

    /** Create from a Key object */
    public void init(PrivateKey pk) throws AXSecurityException {
        // Any value, including null, is stored.
        privateKey = pk;
    }

    /** Create from an engine object */
    public void init(Object crypto) throws AXSecurityException {
        // A null argument fails the instanceof test and is rejected.
        if (crypto instanceof PrivateKey) {
            privateKey = (PrivateKey)crypto;
        } else {
            throw new AXSecurityException("Unsupported object type");
        }
    }

    /**
     * Return the PrivateKey..
     */
    public PrivateKey getPrivateKey() throws AXSecurityException {
        return privateKey;
    }
    
    /** Returns the private key */
    public Object getContents() throws AXSecurityException {
        // Returns the same object as getPrivateKey.
        return privateKey;
    }

    // The wrapped private key.
    PrivateKey privateKey = null;
}
