/*
 * Defines a DecryptorFactory subclass whose constructor accepts a callback handler and arguments
 * but ignores both and stores nothing.
 */
package com.tibco.security.dyn.crypto;

import com.tibco.security.dyn.DecryptorFactory;

import javax.security.auth.callback.CallbackHandler;

/**
 * Implementation of {@link DecryptorFactory}.
 */
public class DecryptorFactoryImpl extends DecryptorFactory {

    public DecryptorFactoryImpl(final CallbackHandler callbackHandler, final Object[] arguments) {
    }

}
