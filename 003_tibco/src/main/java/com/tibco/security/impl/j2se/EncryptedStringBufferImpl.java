/*
 * Supplies the protected string buffer with encrypted byte arrays, each built with the shared
 * security context's secure random source. It also adds copying and equality based on the
 * encrypted content.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.protection.ProtectedStringBuffer;
import com.tibco.security.impl.crypto.SecurityContext;

public class EncryptedStringBufferImpl extends ProtectedStringBuffer implements EncryptedStringBuffer {

	protected EncryptedByteArray createEncryptedByteArray(byte[] content, int length) throws AXSecurityException {
		EncryptedByteArray ba = new EncryptedByteArrayImpl(SecurityContext.getInstance().getSecureRandom());
		ba.init(content, length);
		return ba;
	}
	
	public EncryptedStringBufferImpl() {
	}
	
    /**
     * Copies via init(this); if that fails, the error is logged and null is returned instead of a
     * copy.
     */
    public Object clone() {
    	try {
			EncryptedStringBufferImpl s = new EncryptedStringBufferImpl();
			s.init(this);
			return s;
		} catch (AXSecurityException e) {
			logger.error(e.toString(),e);
			return null;
		}
    }
	
	public boolean equals(Object obj) {		
		
		if (this == obj) return true;
		
		if ((obj == null) || (obj.getClass() != this.getClass()))
			return false;
		
		EncryptedStringBufferImpl other = (EncryptedStringBufferImpl)obj;
		
		// Equal when neither buffer holds encrypted bytes, or when both arrays are equal by their
		// own equals; a subclass never matches, because the runtime classes must be identical.
		if (this.getEncryptedBytes() == null) {
			if (other.getEncryptedBytes() == null)
				return true;
			else 
				return false;
		} else 
			return this.getEncryptedBytes().equals(other.getEncryptedBytes());		
	}
}
