package com.tibco.security.dyn;

import com.tibco.security.dyn.crypto.OoOO;

import javax.security.auth.callback.CallbackHandler;

/**
 * Factory for {@link Encryptor} instances.
 */
public abstract class EncryptorFactory {
    
    /**
     * Creates a factory that is not locally derived.
     * @return never null.
     */
    public static EncryptorFactory newRandomInstance() {
        // The false flag marks the factory as not locally derived; newLocallyDerived passes true.
        return new OoOO(false);
    }

    /**
     * Creates a factory whose keys are obtained through the given handler and arguments.
     * 
     * @param handler callback handler used to obtain the keys
     * @param callbackId values passed on to the handler
     * @return never null
     */
    public static EncryptorFactory newInstance(CallbackHandler handler, Object ...callbackId) {
        // Handler and arguments are passed on without a null check.
        return new OoOO(handler,callbackId);
    }

    /**
     * Creates a locally derived factory.
     * 
     * @return never null.
     */
    public static EncryptorFactory newLocallyDerived() {
        return new OoOO(true);
    }
    
    
    /**
     * Creates a new {@link Encryptor}.
     */
    public abstract Encryptor newEncryptor();
}
