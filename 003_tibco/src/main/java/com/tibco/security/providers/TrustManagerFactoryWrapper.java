/*
 * A TrustManagerFactory service implementation that forwards to a factory for the platform default
 * algorithm from the IAIK_JSSE provider. When it is initialised with a null KeyStore, it uses the
 * default trust store from TIBCOCtxWrapper instead.
 */
package com.tibco.security.providers;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import org.slf4j.LoggerFactory;

public class TrustManagerFactoryWrapper extends TrustManagerFactorySpi {
    
    private final TrustManagerFactory trustManagerFactory;

    public TrustManagerFactoryWrapper() {
        try {
            // Both lookup failures are logged and rethrown unchecked, so construction fails
            // outright and the final field is never left unassigned.
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(),
                    "IAIK_JSSE");
        } catch (NoSuchAlgorithmException e) {
            LoggerFactory.getLogger(TrustManagerFactory.class).error(e.toString(), e);
            throw new RuntimeException(e);
        } catch (NoSuchProviderException e) {
            LoggerFactory.getLogger(TrustManagerFactory.class).error(e.toString(), e);
            throw new RuntimeException(e);
        }

    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        return trustManagerFactory.getTrustManagers();
    }

    @Override
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        // A null store is replaced by TIBCOCtxWrapper's default trust store before init. Any
        // failure while loading it is logged and surfaces as a RuntimeException, not a
        // KeyStoreException.
        if (null == ks) {
            try {
                ks = TIBCOCtxWrapper.getDefaultTrustStore();
            } catch (Exception e) {
                LoggerFactory.getLogger(TrustManagerFactory.class).error(e.toString(), e);
                throw new RuntimeException(e.toString(), e);
            }
        }
        trustManagerFactory.init(ks);        
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Parameter-based initialisation passes straight through, with no trust store
        // substitution.
        trustManagerFactory.init(spec);
        
    }

}
