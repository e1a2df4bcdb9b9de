package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.ooOO;

import java.io.PrintStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSLFactory is an abstract class which provides an implementation independent
 * interface to the SSL subsystem
 */
public abstract class SSLFactory {

    public static final String DEBUG_PROPERTY = "ssldebug";

    /**
     * Handle to the singleton SSL implementation.
     */
    static SSLFactory instance = null;

    static protected final Logger logger = LoggerFactory.getLogger(SSLFactory.class);

    /**
     * True only when the JCE imposes no key length limit. It is computed once, when the class
     * loads.
     */
    protected static final boolean unlmtd;

    /**
     * We are using reflection to load the appropriate factory.
     * 
     * @param vendor
     *            The key of the provider to use, such as "jsse".
     */
    static public void init(String vendor) throws AXSecurityException {
        // The first successful init wins. Later calls, even with another vendor, keep the existing
        // instance.
        if (instance != null) {
            return;
        }

        try {
            // Aliases are matched case-insensitively: "j2se" loads the jsse factory and
            // "entrust61" loads the entrust6 one. Other names are used as given, so "jsse"
            // resolves to com.tibco.security.providers.SSLFactory_jsse.
            if (vendor.equalsIgnoreCase("j2se")) {
                vendor = "jsse";
            } else if (vendor.equalsIgnoreCase("entrust61")) {
                vendor = "entrust6";
            }
            String factoryName = "com.tibco.security.providers."
                    + "SSLFactory_" + vendor;
            // The named class must extend SSLFactory and have a public no-argument constructor.
            // Otherwise, as with a null or unknown vendor, the failure is reported as
            // AXSecurityException carrying only the cause's message.
            instance = Class.forName(factoryName).asSubclass(SSLFactory.class).newInstance();
        } catch (Exception ex) {
            throw new AXSecurityException("Cannot initialize SSL vendor "
                    + vendor + ": " + ex.getMessage());
        }
    }

    static {
        // Unlimited strength is in effect when no key length limit applies.
        boolean un = false;
        try {
            // Integer.MAX_VALUE is what getMaxAllowedKeyLength reports when no limit applies. If
            // the lookup throws, the flag stays false.
            un = Cipher.getMaxAllowedKeyLength("*") == Integer.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            logger.error(e.toString(), e);
        }
        unlmtd = un;
    }

    /**
     * Get standard SSL implementation.
     */
    static public SSLFactory getInstance() {

        // Initialize the security subsystem and the vendor factory
        // if that has not been done yet.
        try {
            // Failures are logged, not thrown, so this returns null if no factory was ever loaded.
            // Once a factory is loaded, a later failure still returns that earlier instance.
            String vendor = TIBCOSecurity.getVendor();
            if (!ooOO.isInitialized()) {
                ooOO.init();
            }

            init(vendor);
        }
        catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
        return instance;
    }

    /**
     * Factory method to create an SSLServer.
     * 
     * @param keyStore
     *            is the Identity containing credential
     *            information (certificates, keys, etc.)
     * @param verifier
     *            verifies the peer certificates.
     * @param needCC
     *            whether client certificates are required.
     * @param suites
     *            the cipher suites to use.
     * @param out
     *            stream for debug output.
     * @return An SSLServer object
     */
    abstract public SSLServer createSSLServer(Identity keyStore,
            CertificateVerifier verifier, boolean needCC, int[] suites,
            PrintStream out) throws AXSecurityException;

    abstract public SSLServerSocketFactory createSSLServerSocketFactory(
            Identity identity, CertificateVerifier cv, boolean needCC,
            int[] suites, PrintStream out) throws AXSecurityException;

    abstract public SSLServerSocketFactory createSSLServerSocketFactory(
            Identity identity, CertificateVerifier cv,
            RestrictedCiphers.CipherStrength cipherStrength)
            throws AXSecurityException;

    abstract public SSLClient createSSLClient(Identity ssl,
            CertificateVerifier certVerifier, int[] suites, PrintStream out)
            throws AXSecurityException;

    abstract public SSLSocketFactory createSSLClientFactory(Identity ssl,
            CertificateVerifier certVerifier, int[] suites, PrintStream out)
            throws AXSecurityException;

    abstract public SSLSocketFactory createSSLClientFactory(Identity identity,
            CertificateVerifier cv, RestrictedCiphers.CipherStrength cipherStrength)
            throws AXSecurityException;

    /**
     * Factory method which creates an SSLEngine with the given cipher strength
     */
    abstract public SSLEngine createSSLEngine(Identity identity,
            CertificateVerifier cv,
            RestrictedCiphers.CipherStrength cipherStrength, PrintStream out)
            throws AXSecurityException;

    /**
     * Returns an array of identifiers of the supported cipher suites.
     */
    abstract public int[] getSupportedCipherSuites();

    /**
     * Indicates whether a cipher suite is supported.
     */
    abstract public boolean isCipherSuiteSupported(int suite);
}
