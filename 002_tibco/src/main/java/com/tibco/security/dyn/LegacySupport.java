/*
 * LegacySupport keeps process-wide static state that must be set up in order. initKeyStore stores
 * a callback handler and arguments, which ensureInitialized later consumes once to fetch the
 * application key appKey. That key also yields the password of every JCEKS key store in keyStores.
 * initApplicationContext creates or loads a store per handle, each holding one secret key entry
 * "sk". startApplicationContext and endApplicationContext pass that key, or null, to
 * class_.Ò00000. getKeyPair makes a self-signed RSA certificate whose private key
 * startSymmetricKey uses to unwrap an AES key, while encryptForRecipient wraps a handle's key for
 * a given certificate.
 */
package com.tibco.security.dyn;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Crypto;
import com.tibco.security.DN;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.ShroudedPK;
import com.tibco.security.dyn.crypto.class_;
import com.tibco.security.impl.E;
import com.tibco.security.impl.F;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.CallbackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static key store and application context handling.
 */
public final class LegacySupport {
    
    public static final long serialVersionUID = -3874183417021312190L;
    private static final Logger logger = LoggerFactory.getLogger(LegacySupport.class);

    /**
     * Pending handler and arguments; ensureInitialized sets both to null once appKey has been
     * fetched, so they are used at most once.
     */
    private static CallbackHandler callbackHandler;
    private static Object[] initArgs;
    
    
    /**
     * Maps each handle, including null, to a JCEKS store with the single entry "sk". The map is
     * synchronized because startApplicationContext, endApplicationContext and encryptForRecipient
     * are not synchronized methods.
     */
    private static final Map<Object,KeyStore> keyStores = Collections.synchronizedMap(new HashMap<Object,KeyStore>());

    /**
     * Cache of the last generated certificate, reused only while getKeyPair is asked for the same
     * certDn.
     */
    private static X509Certificate selfSignedCert = null;
    private static DN certDn = null;
    private static ShroudedPK shroudedKey = null;
    /**
     * Stays null until ensureInitialized runs, and reInitKeyStore resets it to null.
     */
    private static EncryptedByteArray appKey = null;

    
    protected LegacySupport() {        
    }
    
    /**
     * Stores the handler and arguments used later to obtain the application key.
     * 
     * @param handler may be null, but not if all initArgs are null
     * @param initArgs any values to pass into the handler for retrieval of an application key
     */
    public static synchronized void initKeyStore(CallbackHandler handler, Object ...initArgs) {
        
        // Refuses while an application context is active, that is while class_.Ò00000() returns
        // non-null.
        if (class_.Ò00000() != null) {
            throw new IllegalStateException("call endAppContext first");
        }
        logger.debug("initializing");
        // A null varargs array, or one holding only nulls, counts as all null, so the key could
        // never be fetched.
        if(handler == null && allNull(initArgs)) {
            throw new IllegalArgumentException(new NullPointerException());
        }
        LegacySupport.callbackHandler = handler;
        LegacySupport.initArgs = initArgs;
    }
    
    private static boolean allNull(Object[] args) {
        if(null == args) {
            return true;
        }
        for(Object arg : args) {
            if(null != arg) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the handler and arguments and discards the current application key.
     * @see #initKeyStore(CallbackHandler, Object...)
     */
    public static synchronized void reInitKeyStore(CallbackHandler handler, Object ...initArgs) {
        if (class_.Ò00000() != null) {
            throw new IllegalStateException("call endAppContext first");
        }
        if(handler == null && allNull(initArgs)) {
            throw new IllegalArgumentException(new NullPointerException());
        }
        // Runs with the old handler before it is replaced. If no key was fetched yet it is fetched
        // now and then dropped, and with nothing stored at all this throws "not initialized".
        ensureInitialized();
        LegacySupport.callbackHandler = handler;
        LegacySupport.initArgs = initArgs;
        appKey = null;
    }

    
    /**
     * If <code>starting</code> is null, a new JCEKS key store is created and registered for <code>handle</code>; its serialized form is returned unless <code>handle</code> is null.
     * If <code>starting</code> is not null, it is parsed as a serialized JCEKS key store and registered for <code>handle</code>.
     * For a null <code>handle</code> the key store holds the application key.
     * 
     * @param handle key store handle
     * @param starting serialized key store, or null
     * @return the serialized key store, or null
     * @exception IllegalStateException if there isn't an application key available.
     */
    public static synchronized byte[] initApplicationContext(Object handle, byte[] starting) {
        
        ensureInitialized(); // fail-fast if there isn't an app key.
        
        // The null handle is reserved for the application key store, which is always built fresh
        // from appKey and never loaded.
        if(null == handle && null != starting) {
            throw new IllegalArgumentException("byte[] for null handle?!");
        }
        
        try {
            if (null == starting) {
                // Only logged, because the put below silently replaces the old store with one
                // holding a new key.
                if(keyStores.containsKey(handle)) {
                    logger.debug("Overwriting key for "+handle);
                }
                KeyStore ks = KeyStore.getInstance("JCEKS");
                ks.load(null,getPassword());
                
                // The null handle stores the application key itself, and every other handle gets a
                // new random AES key.
                KeyStore.SecretKeyEntry ske = new KeyStore.SecretKeyEntry(handle == null ? getAppSecretKey() : generateSecretKey());
                KeyStore.ProtectionParameter pp = new KeyStore.PasswordProtection(getPassword());
                ks.setEntry("sk", ske, pp);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ks.store(bos, getPassword());
                
                keyStores.put(handle,ks);
                
                // The serialized form of the null-handle store is never returned.
                return handle == null ? null : bos.toByteArray();
            } else {
                KeyStore ks = KeyStore.getInstance("JCEKS");
                ks.load(new ByteArrayInputStream(starting), getPassword());
                
                // A store with no "sk" entry is rejected; this IllegalArgumentException is itself
                // caught below and rethrown wrapped in a RuntimeException.
                Key key = ks.getKey("sk", getPassword());
                if (null == key) {
                    throw new IllegalArgumentException("Malformed bytestream");
                }
                
                keyStores.put(handle,ks);
                return null;
            }
        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
    }
    
    
    private static SecretKey getAppSecretKey() throws AXSecurityException {
        return new com.tibco.security.dyn.crypto.String(appKey.getByteArray());
    }


    /**
     * Every store password derives from the application key bytes, so a store serialized under one
     * application key only loads under the same key.
     */
    private static char[] getPassword() throws AXSecurityException {
        if(null == appKey) {
            throw new IllegalStateException("app not inited!");
        } else {
            return F.b2c(appKey.getByteArray());
        }
    }


    private static void ensureInitialized() {
        if(null == appKey) {
            if(null == callbackHandler && initArgs == null) {
                throw new IllegalStateException("not initialized");
            } else {
                // Handler and arguments are cleared right after the fetch, so reInitKeyStore is
                // the only way to supply new ones.
                appKey = class_.super__8(callbackHandler, initArgs, true);
                initArgs = null;
                callbackHandler = null;
            }
        }
    }


    private static SecretKey generateSecretKey() throws AXSecurityException {
        try {
            return new SecretKeySpec(Crypto.generateKey(0),"AES");
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }


    public static void startApplicationContext(Object handle) {        
        ensureInitialized();
        
        // The null-handle path skips the "already started" check, so it replaces any active
        // context.
        if(null == handle) {
            try {
                class_.Ò00000(getAppSecretKey());
            } catch (AXSecurityException ase) {
                throw new RuntimeException(ase);
            }
        } else {
            KeyStore ks = keyStores.get(handle);
            if(null == ks) {
                throw new IllegalStateException("app not init-ed");
            }
            if (null != class_.Ò00000()) {
                throw new IllegalStateException("app already started");
            }
            try {
                // A wrong password or a non-secret entry ends up here and is rethrown as an
                // IllegalArgumentException.
                class_.Ò00000((SecretKey) ks.getKey("sk", getPassword()));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }


    /**
     * With a null handle the context is cleared without any check.
     */
    public static void endApplicationContext(Object handle) {
        if(null != handle) {
            if(!keyStores.containsKey(handle)) {
                throw new IllegalStateException("App not inited");
            }
            if(null == class_.Ò00000()) {
                throw new IllegalStateException("App not started");
            }
        }
        
        class_.Ò00000(null);
    }


    /**
     * Wraps the raw bytes of the handle's AES key with RSA PKCS#1 padding under the certificate's
     * public key. After initApplicationContext(null, null) a null handle is present too, and then
     * the application key is wrapped.
     */
    public static byte [] encryptForRecipient(Object handle, X509Certificate cert) {
        if (keyStores.containsKey(handle)) {
            try {
                KeyStore ks = keyStores.get(handle);
                SecretKey encryptKey = (SecretKey) ks.getKey("sk", getPassword());
                Cipher ce64 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                ce64.init(Cipher.ENCRYPT_MODE, cert);
                return ce64.doFinal(encryptKey.getEncoded());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            
        } else {
            throw new IllegalArgumentException("Unknown handle value "+handle);            
        }
    }


    public static synchronized X509Certificate getKeyPair(DN dn) {
        // A different DN regenerates the pair and overwrites shroudedKey, so keys wrapped for the
        // previous certificate can no longer be unwrapped by startSymmetricKey.
        if(null != selfSignedCert && dn.equals(certDn)) {
            return selfSignedCert;
        }
        
        char[] password = {'c','h','a','n','g','e','i','t'};
        String type = "RSA";
        Calendar now = Calendar.getInstance();
        Date st = now.getTime();
        // The validity runs from now until one year later.
        now.add(Calendar.YEAR,1);
        Date et = now.getTime();
        // serial number is 128 bits
        byte[] randomBits = new byte[16];
        Random random = new Random();
        random.nextBytes(randomBits);
        
        try {
            final CSR csr = CSR.getInstance();
            // The 1024-bit key is protected with the same char array that startSymmetricKey uses
            // to unlock shroudedKey.
            selfSignedCert = csr.generateSelfSignedCert(password,1024,type,dn,st,et,new java.math.BigInteger(randomBits)).getCertificate();
            shroudedKey = csr.getPrivateKey();
            LegacySupport.certDn = dn;
            return selfSignedCert;
            
        } catch (AXSecurityException axe) {
            throw new RuntimeException(axe);
        }
        
    }


    /**
     * Needs getKeyPair first; without it shroudedKey is null and the failure surfaces as an
     * IllegalStateException.
     */
    public static synchronized  String startSymmetricKey(byte[] symmKey) {
        if(null != class_.super__3()) {
            throw new IllegalStateException("already started");
        }
        
        try {
            Cipher ce64 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            char[] pw = {'c','h','a','n','g','e','i','t'};
            ce64.init(Cipher.DECRYPT_MODE, shroudedKey.getPrivateKey(pw).getPrivateKey());
            // symmKey must be RSA ciphertext made with the public key of the certificate from
            // getKeyPair, as encryptForRecipient produces.
            SecretKeySpec sk = new SecretKeySpec(ce64.doFinal(symmKey),"AES");
            
            class_.super__2(sk);
            // The result is "#!#" followed by the output of E.o00000 applied to class_.Ó00000 of
            // the key bytes.
            return "#!#"+E.o00000(class_.Ó00000(sk.getEncoded()));
            
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

    }


    /**
     * Must run before another startSymmetricKey call, which otherwise fails with "already
     * started".
     */
    public static synchronized void endSymmetricKey() {
        if(null == class_.super__3()) {
            throw new IllegalStateException("symmKey not started yet");
        }
        class_.super__2(null);
    }

}
