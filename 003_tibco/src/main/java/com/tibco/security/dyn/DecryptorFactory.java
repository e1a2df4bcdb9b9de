package com.tibco.security.dyn;

import com.tibco.security.DN;
import com.tibco.security.dyn.crypto.DecryptorFactoryImpl;
import com.tibco.security.impl.crypto.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.CallbackHandler;

/**
 * Abstract factory for Decryptor instances; the static methods return the crypto implementation or
 * null.
 */
public abstract class DecryptorFactory {
    /**
     * Creates a new factory without a callback handler or arguments.
     */
    public static DecryptorFactory newRandomInstance() {
        // Null handler and null args; the cast selects the varargs parameter as a null array
        // rather than an array holding one null.
        return new DecryptorFactoryImpl(null, (Object[]) null);
    }
    
    /**
     * Creates a new factory that uses the given callback handler.
     * 
     * @param itsHandler the callbackhandler to use to acquire the key
     * @param args args to pass to <code>handle()</code>
     */
    public static DecryptorFactory newInstance(final CallbackHandler itsHandler, Object... args) {
        return new DecryptorFactoryImpl(itsHandler, args);
    }
    
    /**
     * Not supported; always returns null.
     */
    public static DecryptorFactory newLocallyDerived() {
    	// Callers must handle null; there is no locally derived decryptor, unlike
    	// EncryptorFactory.
    	return null;
    }
    
    /**
     * Creates a new <code>Decryptor</code>.
     */
    public abstract Decryptor newDecryptor();
    
    /**
     * Creates a new <code>Decryptor</code> from a seed. Returns null unless overridden.
     * 
     * @param seed the seed
     */
    public Decryptor newDecryptor(final byte[] seed) {
    	// Subclasses that support seeding must override this; callers must expect null otherwise.
    	return null;
    }
    
    /**
     * Creates a new <code>Decryptor</code> from a seed. Returns null unless overridden.
     *
     * @param seed the seed
     */
    public Decryptor newDecryptor(final String seed) {
    	return null;
    }
    
    /**
     * Returns the built-in certificate; the given subject is not used.
     * 
     * @param me the subject for which to retrieve the key. 
     */
    public X509Certificate getPublicKey(final DN me) {
        // The certificate is parsed again on every call; nothing is cached.
        try {
            // The embedded PEM text, headers included, is passed through Base64.decode before
            // parsing, so the result depends on how that decoder treats non-Base64 characters.
            return (X509Certificate) CertificateFactory.getInstance("X.509").
                    generateCertificate(new ByteArrayInputStream(Base64.decode("-----BEGIN CERTIFICATE-----\r\n" +
                            "MIIDsTCCA2+gAwIBAgICAfMwCwYHKoZIzjgEAwUAMIGQMQswCQYDVQQGEwJVUzEL\r\n" +
                            "MAkGA1UECBMCQ0ExEjAQBgNVBAcTCVBhbG8gQWx0bzEdMBsGA1UEChMUU3VuIE1p\r\n" +
                            "Y3Jvc3lzdGVtcyBJbmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWdu\r\n" +
                            "aW5nMRwwGgYDVQQDExNKQ0UgQ29kZSBTaWduaW5nIENBMB4XDTA1MDMwODIzMjAw\r\n" +
                            "MFoXDTEwMDMxMjIzMjAwMFowVjEdMBsGA1UEChMUU3VuIE1pY3Jvc3lzdGVtcyBJ\r\n" +
                            "bmMxIzAhBgNVBAsTGkphdmEgU29mdHdhcmUgQ29kZSBTaWduaW5nMRAwDgYDVQQD\r\n" +
                            "EwdFbnRydXN0MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s\r\n" +
                            "5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/Jm\r\n" +
                            "YLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy\r\n" +
                            "9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+Gg\r\n" +
                            "hdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj\r\n" +
                            "6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTx\r\n" +
                            "vqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAJdalKPOb9CijMlT\r\n" +
                            "i5Ise8c5s0x/WgDN67wI0lhmYEqNncXllMLWHtxhTD3JSWR0VnJCr0lc/FQLgfPc\r\n" +
                            "HNC+TPjzf1Np6+L2KQ/KXlFT4yZybARprfmr+Jzliz9P0p1z/fsosVssVTOAUxi5\r\n" +
                            "kFPFz6t96vxfIrEw3SyJypZr0qE6o4GPMIGMMBEGCWCGSAGG+EIBAQQEAwIEEDAO\r\n" +
                            "BgNVHQ8BAf8EBAMCBeAwHQYDVR0OBBYEFOO3Tkb9Cm97kNDi4LNkLqdPaJMJMB8G\r\n" +
                            "A1UdIwQYMBaAFGXi9IbJ007wkU5Yomr12HhamsGmMCcGA1UdEQQgMB6BHEJsYWtl\r\n" +
                            "LlN1dGhlcmxhbmRAZW50cnVzdC5jb20wCwYHKoZIzjgEAwUAAy8AMCwCFEHwL69u\r\n" +
                            "JhHnXhZwU55D+o1lxY2oAhRIJ7W39XT3+IPwZUdn+JJGzbz/8A==\r\n" +
                            "-----END CERTIFICATE-----")));
        } catch (CertificateException e) {
            // CertificateException is checked, so it is rethrown unchecked to keep the method
            // signature free of it.
            throw new RuntimeException(e);
        }
    }
}
