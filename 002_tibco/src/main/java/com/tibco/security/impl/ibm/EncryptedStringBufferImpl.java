/*
 * Concrete EncryptedStringBuffer built on the inherited base class. It supplies the o00000 hook
 * that creates an EncryptedByteArray, a clone that copies the buffer through init, and an equals
 * that compares the Ó00000() results of two buffers of exactly the same class.
 */
package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.protection.oOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO;

public class EncryptedStringBufferImpl extends oOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO
implements EncryptedStringBuffer {

    @Override
    protected EncryptedByteArray o00000( byte[] data, int length ) throws AXSecurityException {
        // Each call builds a fresh EncryptedByteArrayImpl around the SecureRandom taken from the
        // ooOO singleton, then initialises it with data and length; a failure in init propagates
        // as AXSecurityException.
        EncryptedByteArray output = new EncryptedByteArrayImpl( com.tibco.security.impl.ooOO.getInstance().getSecureRandom() );
        output.init( data, length );
        return output;
    }

    @Override
    public Object clone() {
        try {
            // The copy is filled by init(this). If that throws, the error is logged through
            // super__2 and clone returns null instead of a copy, so callers must check the result.
            EncryptedStringBufferImpl output = new EncryptedStringBufferImpl();
            output.init( this );
            return output;
        } catch ( AXSecurityException e ) {
            super__2.error( e.toString(), e );
        }
        return null;
    }

    @Override
    public boolean equals( Object rhs ) {
        if ( this == rhs )
            return true;
        // An exact class match, rather than instanceof, keeps equals symmetric: a subclass
        // instance never equals a base one.
        if ( rhs == null || rhs.getClass() != this.getClass() )
            return false;
        EncryptedStringBufferImpl other = (EncryptedStringBufferImpl) rhs;
        // Two buffers whose Ó00000() both return null count as equal; otherwise the result is the
        // equals of the returned object.
        if ( Ó00000() == null )
            return ( other.Ó00000() == null );
        return ( Ó00000().equals( other.Ó00000() ) );
    }
}
