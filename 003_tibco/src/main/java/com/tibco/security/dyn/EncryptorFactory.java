package com.tibco.security.dyn;

import com.tibco.security.dyn.crypto.EncryptorFactoryImpl;

import javax.security.auth.callback.CallbackHandler;

public abstract class EncryptorFactory {
    /**
     * Creates a new factory that does not use thread-locally derived keys.
     */
    public static EncryptorFactory newRandomInstance() {
        // false selects keys that are not derived per thread.
        return new EncryptorFactoryImpl(false);
    }
    
    /**
     * Creates a new factory that uses the key
     * from the callbackhandler.
     * 
     * @param itsHandler the callbackhandler to use to acquire the key
     * @param args args to pass to <code>handle()</code>
     */
    public static EncryptorFactory newInstance(final CallbackHandler itsHandler, Object... args) {
        // The handler and args supply the key material to the implementation.
        return new EncryptorFactoryImpl(itsHandler, args);
    }
    
    /**
     * Creates a new factory that uses thread-locally
     * derived keys.
     */
    public static EncryptorFactory newLocallyDerived() {
        // true selects thread-locally derived keys.
        return new EncryptorFactoryImpl(true);
    }
    
    /**
     * Creates a new <code>Encryptor</code>.
     */
    public abstract Encryptor newEncryptor();
}
