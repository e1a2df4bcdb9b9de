package com.tibco.security.dyn;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Crypto;
import com.tibco.security.DN;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.ShroudedPK;
import com.tibco.security.dyn.crypto.EncryptionKeys;
import com.tibco.security.dyn.crypto.RawSecretKey;
import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.CryptoVendor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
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
 * Static helpers for key store, application context and symmetric key handling.
 */
public final class LegacySupport {
    public static final long serialVersionUID = -3874183417021312190L;
    private static final Logger log = LoggerFactory.getLogger(LegacySupport.class);

    /**
     * Pending inputs for key derivation; ensureInitialized() clears both once the key has been
     * derived.
     */
    private static CallbackHandler callbackHandler;
    private static Object[] handlerArgs;

    /**
     * Key stores indexed by context handle; the null key is allowed and holds the store for the
     * cached key.
     */
    private static final Map<Object, KeyStore> keyStores =
            Collections.synchronizedMap(new HashMap<Object, KeyStore>());

    private static X509Certificate cachedCert = null;
    private static DN cachedDn = null;
    private static ShroudedPK cachedPrivateKey = null;
    private static EncryptedByteArray cachedKey = null;

    protected LegacySupport() {
    }

    /**
     * Registers the callbackhandler/args used to derive the key that protects the key stores.
     * The key itself is derived lazily on first use.
     *
     * @param handler   CallbackHandler used to acquire user input.
     * @param callbacks The arguments that can be passed to <code>handler.handle()</code>.
     */
    public static synchronized void initKeyStore(final CallbackHandler handler, final Object... callbacks) {
        // Re-registering while this thread holds an active context key is refused.
        if (EncryptionKeys.getThreadKey() != null) {
            throw new IllegalStateException("call endAppContext first");
        }

        log.debug("initializing");
        // At least one of the handler or the args must be non-null; a null args array counts as
        // all null.
        if (handler == null && allNull(callbacks)) {
            throw new IllegalArgumentException(new NullPointerException());
        } else {
            callbackHandler = handler;
            handlerArgs = callbacks;
        }
    }

    /**
     * Return true if callbackHandler array is all null.
     *
     * @param callbackHandler callbackHandler argument array
     * @return true if all callbackHandler arguments are null.
     */
    private static boolean allNull(final Object[] callbackHandler) {
        if (callbackHandler == null) {
            return true;
        }
        for (final Object callback : callbackHandler) {
            if (callback != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reinitialize the key store with a different callback-handler pair.
     * <p/>
     * The same rules apply as for initKeyStore. The previously derived key is discarded.
     * 
     * @param handler   see initKeyStore
     * @param callbacks see initKeyStore
     */
    public static synchronized void reInitKeyStore(final CallbackHandler handler, final Object... callbacks) {
        if (EncryptionKeys.getThreadKey() != null) {
            throw new IllegalStateException("call endAppContext first");
        }
        if (handler == null && allNull(callbacks)) {
            throw new IllegalArgumentException(new NullPointerException());
        }
        // The old key is derived first, if it was not already, so it cannot be derived from the
        // new inputs; it is then dropped.
        ensureInitialized();
        callbackHandler = handler;
        handlerArgs = callbacks;
        // Clearing cachedKey makes the next ensureInitialized() derive a key from the new handler
        // and args.
        cachedKey = null;
    }

    /**
     * Initialize the app context.
     *
     * @param context A handle to signal what the session key is used for, or null.
     * @param seed    The key store as a byte array, or null to create a new one.
     * @return The byte array of a newly created key store for a non-null context, otherwise null.
     */
    public static synchronized byte[] initApplicationContext(final Object context, final byte[] seed) {
        ensureInitialized();
        // A seed must be tied to a non-null handle; null context is only valid when creating a
        // store.
        if (context == null && seed != null) {
            throw new IllegalArgumentException("byte[] for null handle?!");
        }
        try {
            byte[] rc = null;

            if (seed == null) {
                if (keyStores.containsKey(context)) {
                    log.debug("Overwriting key for " + context);
                }
                //generate key store object and save.
                final KeyStore keyStore = KeyStore.getInstance("JCEKS");
                // The password comes from the derived cached key, so ensureInitialized() must run
                // first.
                keyStore.load(null, getPassword());
                final KeyStore.Entry key = new KeyStore.SecretKeyEntry(
                        context == null ? cachedKeyAsSecretKey() : generateAesKey());
                keyStore.setEntry("sk", key, new KeyStore.PasswordProtection(getPassword()));

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                keyStore.store(baos, getPassword());

                // put replaces any existing store for this context, as the debug message above
                // notes.
                keyStores.put(context, keyStore);
                if (context != null) {
                    // The serialized store is returned only for non-null contexts, so it can be
                    // passed back later as a seed.
                    rc = baos.toByteArray();
                }
            } else { // seed != null
                //read key store object and save.
                final KeyStore keyStore = KeyStore.getInstance("JCEKS");
                keyStore.load(new ByteArrayInputStream(seed), getPassword());
                // The store must hold an "sk" entry readable with the current password, otherwise
                // the seed is rejected.
                if (keyStore.getKey("sk", getPassword()) == null) {
                    throw new IllegalArgumentException("Malformed bytestream");
                }
                keyStores.put(context, keyStore);
            }
            return rc;
        } catch (final Exception e) {
            // Every checked failure, the IllegalArgumentException above included, is wrapped in
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the cached key bytes as a secret key.
     */
    private static SecretKey cachedKeyAsSecretKey() throws AXSecurityException {
        return new RawSecretKey(cachedKey.getByteArray());
    }

    /**
     * Return the array of characters to use as a password.
     */
    private static char[] getPassword() throws AXSecurityException {
        if (cachedKey != null) {
            // The password is derived from the cached key bytes, so any re-initialization changes
            // the password and stores created earlier will no longer open.
            return CryptoVendor.b2c(cachedKey.getByteArray());
        } else {
            throw new IllegalStateException("app not inited!");
        }
    }

    /**
     * Helper method used to load the key.
     */
    private static void ensureInitialized() {
        if (cachedKey == null) {
            // Derivation needs at least one of the handler or the args registered.
            if (callbackHandler == null && handlerArgs == null) {
                throw new IllegalStateException("not initialized");
            }
            cachedKey = EncryptionKeys.deriveEncryptedKey(callbackHandler, handlerArgs, true);
            // The inputs are dropped after derivation, so a second derivation needs
            // reInitKeyStore().
            handlerArgs = null;
            callbackHandler = null;
        }
    }

    /**
     * Generate an AES key.
     *
     * @return SecretKey new key
     */
    private static SecretKey generateAesKey() throws AXSecurityException {
        try {
            // The argument 0 is passed through to Crypto.generateKey; the resulting bytes are
            // labelled AES.
            final byte[] sk = Crypto.generateKey(0);
            return new SecretKeySpec(sk, "AES");
        } catch (final Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Start encrypt/decrypt/sign/verify for a given context. Must have previously called
     * initApplicationContext().
     *
     * @param context the context handle. Null value selects the cached key.
     */
    public static void startApplicationContext(final Object context) {
        ensureInitialized();
        // A null context sets the thread key without the "already started" check applied to the
        // other contexts, so it overwrites any active key.
        if (context == null) {
            try {
                EncryptionKeys.setThreadKey(cachedKeyAsSecretKey());
            } catch (final AXSecurityException e) {
                throw new RuntimeException(e);
            }
        } else {
            final KeyStore keyStore = keyStores.get(context);
            if (keyStore == null) {
                throw new IllegalStateException("app not init-ed");
            }
            if (EncryptionKeys.getThreadKey() != null) {
                throw new IllegalStateException("app already started");
            }
            try {
                // Any failure to read the key, such as a wrong password after re-initialization,
                // is reported as IllegalArgumentException.
                EncryptionKeys.setThreadKey((SecretKey)keyStore.getKey("sk", getPassword()));
            } catch (final Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /**
     * Stop encrypt/decrypt/sign/verify for a given context. Must have previously called
     * initApplicationContext and <code>startApplicationContext()</code>.
     *
     * @param context the context handle, or null.
     */
    public static void endApplicationContext(final Object context) {
        // For a null context no checks are made, and the thread key is always cleared.
        if (context != null) {
            if (!keyStores.containsKey(context)) {
                throw new IllegalStateException("App not inited");
            }
            if (EncryptionKeys.getThreadKey() == null) {
                throw new IllegalStateException("App not started");
            }
        }
        EncryptionKeys.setThreadKey(null);
    }

    /**
     * Return the encrypted key for this context.
     *
     * @param context   the context for which to return the encrypted key.
     * @param publicKey the recipient's certificate
     * @return the encrypted representation of the session key for this context.
     */
    public static byte[] encryptForRecipient(final Object context, final X509Certificate publicKey) {
        // A null context is accepted here when a store for the null handle exists.
        if (!keyStores.containsKey(context)) {
            throw new IllegalArgumentException("Unknown handle value " + context);
        }
        try {
            final KeyStore keyStore = keyStores.get(context);

            final SecretKey key = (SecretKey)keyStore.getKey("sk", getPassword());
            final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The raw AES key bytes are encrypted under the recipient's RSA public key.
            final byte[] alterEgo = cipher.doFinal(key.getEncoded());
            return alterEgo;
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate a self-signed certificate for the specific distinguished name.
     *
     * @param itsDn DN for which we will generate a certificate
     * @return Certificate for RSA key size 2048
     */
    public static synchronized X509Certificate getKeyPair(final DN itsDn) {
        // The cache holds a single entry, so a different DN replaces it; a null itsDn throws
        // NullPointerException.
        if (cachedCert != null && itsDn.equals(cachedDn)) {
            return cachedCert;
        }
        // This password protects the cached private key; startSymmetricKey must unlock it with the
        // same characters.
        final char[] itsPassword = {'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r'};
        final Calendar cal = Calendar.getInstance();
        final Date notBefore = cal.getTime();
        // The certificate is valid for one year from now.
        cal.add(Calendar.YEAR, 1);
        final Date notAfter = cal.getTime();
        final Random random = new Random();
        final byte[] buf = new byte[16];
        random.nextBytes(buf);
        // 16 random bytes in signed form, so the serial number can be negative.
        final BigInteger sn = new BigInteger(buf);

        try {
            final CSR csr = CSR.getInstance();
            cachedCert =
                    csr.generateSelfSignedCert(itsPassword, 2048, "RSA", itsDn, notBefore, notAfter, sn).getCertificate();
            // startSymmetricKey needs this key, so getKeyPair must run first; otherwise
            // cachedPrivateKey is null and the call fails.
            cachedPrivateKey = csr.getPrivateKey();
            cachedDn = itsDn;
            return cachedCert;
        } catch (final AXSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Start a symmetric key interaction.
     * <p/>
     * Decrypt the symmetric key with the private key from getKeyPair and make it the shared key.
     *
     * @param encry the RSA-encrypted symmetric key
     * @return "#!#" followed by the encoded, protected key
     */
    public static synchronized String startSymmetricKey(final byte[] encry) {
        // Only one shared key may be active at a time; endSymmetricKey must be called before
        // starting another.
        if (EncryptionKeys.getSharedKey() != null) {
            throw new IllegalStateException("already started");
        }
        try {
            final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final PrivateKey pk =
                    cachedPrivateKey.getPrivateKey(new char[]{'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e',
                            'r'}).getPrivateKey();
            cipher.init(Cipher.DECRYPT_MODE, pk);
            // The decrypted bytes are used directly as the AES key.
            final SecretKey aesKey = new SecretKeySpec(cipher.doFinal(encry), "AES");
            EncryptionKeys.setSharedKey(aesKey);
            // The "#!#" prefix is followed by the Base64 text of the key wrapped with
            // EncryptionKeys.
            return "#!#" + Base64.encode(EncryptionKeys.encryptBlock(aesKey.getEncoded()));
        } catch (final Exception e) {
            // The shared key is set before wrapping, so if wrapping fails the key stays set and
            // later calls report "already started".
            throw new IllegalStateException(e);
        }
    }

    /**
     * End the existing session started via <code>startSymmetricKey</code>
     */
    public static synchronized void endSymmetricKey() {
        if (EncryptionKeys.getSharedKey() == null) {
            throw new IllegalStateException("symmKey not started yet");
        }
        // The cast picks the SecretKey overload of setSharedKey for the null argument.
        EncryptionKeys.setSharedKey((SecretKey)null);
    }
}
