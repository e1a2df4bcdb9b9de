package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;

import java.security.PrivateKey;

/**
 * This class implements methods defined in interface
 * com.tibco.security.PK.
 */

public class PrivateKeyImpl implements PK {

    PrivateKey privateKey = null;

    public PrivateKeyImpl() {
    }

    public PrivateKeyImpl( PrivateKey pk ) throws AXSecurityException {
        init( pk );
    }

    /**
     * Wraps the given <i>java.security.PrivateKey</i>.
     */
    public void init( PrivateKey pk ) throws AXSecurityException {
        // Accepts null, which leaves the wrapper empty. getPrivateKey then returns null.
        privateKey = pk;
    }

    /**
     * All parameters for this implementation of the PK
     * interface <b>must</b> be of type java.security.PrivateKey
     * (or a subclass) or an exception will be thrown.
     */
    public void init( Object pk ) throws AXSecurityException {
        // A null argument fails the instanceof test and throws, unlike init(PrivateKey).
        if ( pk instanceof PrivateKey )
            privateKey = (PrivateKey) pk;
        else
            throw new AXSecurityException( "Unsupported object type" );
    }

    /**
     * Returns the wrapped <i>java.security.PrivateKey</i>.
     */
    public PrivateKey getPrivateKey() throws AXSecurityException {
        return privateKey;
    }

    public Object getContents() throws AXSecurityException {
        // Returns the same reference as getPrivateKey, typed as Object.
        return privateKey;
    }

}
