/*
 * Stores string data encrypted, with EncryptedByteArrayImpl as the backing encrypted array, and
 * adds equality by encrypted contents plus cloning.
 */
package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.impl.protection.ProtectedStringBuffer;
import com.tibco.security.impl.crypto.SecurityContext;

/** Implementation of ProtectedStringBuffer. */
public class EncryptedStringBufferImpl  extends ProtectedStringBuffer   implements
        EncryptedStringBuffer {

    /** Compares two EncryptedStringBuffers
        using their contents. */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so a subclass instance is never equal to this one.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        EncryptedStringBufferImpl bufferObj = (EncryptedStringBufferImpl)obj;
        // Two buffers with no encrypted bytes count as equal; if only one has none, they are
        // unequal.
        if (getEncryptedBytes() == null) {
            if (bufferObj.getEncryptedBytes()  == null) {
                return true;
            }
            return false;
        }
        return getEncryptedBytes().equals(bufferObj.getEncryptedBytes());
    }
    
    @Override
    protected EncryptedByteArray createEncryptedByteArray(byte[] buf, int len) throws AXSecurityException{
        // Each new array gets the context SecureRandom and is then filled through init(buf, len).
        EncryptedByteArray encryptedByteArray = new EncryptedByteArrayImpl(SecurityContext.getInstance().getSecureRandom());
        encryptedByteArray.init(buf, len);
        return encryptedByteArray;
    }
    
    
    /** Returns a clone */
    public Object clone() {
        try {
            EncryptedStringBufferImpl result = new EncryptedStringBufferImpl();
            // Copies via init(this); a failure is logged and clone returns null.
            result.init(this);
            return result;
        } catch (AXSecurityException e) {
            logger.error(e.toString(), e);
            return null;
        }
    }
}
