package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.crypto.SecurityContext;

import java.io.PrintStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSL factory for creating instances of TIBCO Security API
 * <code>SSLClient</code> and <code>SSLServer</code> implementations for
 * establishing client and server SSL-enabled connections.
 * <p>
 * This class is a singleton and instances should be obtained using the
 * <code>getInstance</code> method. The singleton instance of this class is
 * created by specifying the target SSL vendor to the <code>init</code> method,
 * e.g. <code>SSLFactory.init("JSSE")</code>.
 * <p>
 * Note that the argument specified to the <code>init</code> method is in fact
 * case-insensitive, so <code>jsse</code> is equivalent to <code>JSSE</code>.
 * <p>
 * This class also provides methods for querying SSL support for specific cipher
 * suites, and for obtaining SSL information regarding an established SSL
 * connection.
 * 
 */
public abstract class SSLFactory
{
    /**
     * Holds the first vendor factory loaded successfully. Once it is set, init never replaces it.
     */
    static SSLFactory instance = null;

    /**
     * Name of the system property controlling debugging output.
     */
    public static final String DEBUG_PROPERTY = "ssldebug";

    /**
     * True only when the JCE reports Integer.MAX_VALUE for the "*" transformation, the value it
     * uses for no key length limit.
     */
    protected static final boolean unlmtd;
    protected static final Logger logger = LoggerFactory.getLogger(SSLFactory.class);

    /**
     * Only for initialization.
     */
    static
    {
        // Starts as false, so a failed lookup leaves the flag reporting a limited policy rather
        // than stopping class loading.
        boolean unlimited = false;
        try
        {
            unlimited = Cipher.getMaxAllowedKeyLength("*") == Integer.MAX_VALUE;
        }
        catch (NoSuchAlgorithmException e)
        {
            // The exception is only logged, because an exception escaping a static initializer
            // would make the class fail to load.
            logger.error(e.toString(), e);
        }
        unlmtd = unlimited;
    }

    /**
     * Initialize the singleton instance using the specified vendor. Valid
     * arguments are "JSSE" or "Entrust61".
     * 
     * @param vendorString The SSL vendor name.
     * @exception AXSecurityException if the specified vendor cannot be
     *                instantiated
     */
    public static void init(String vendorString) throws AXSecurityException
    {
        // no-op if already initialized
        if (instance != null)
        {
            // A later call naming a different vendor is ignored too. The first vendor loaded stays
            // in effect.
            return;
        }

        try
        {
            // Two aliases are mapped to provider class suffixes: "j2se" becomes "jsse" and
            // "entrust61" becomes "entrust6". Any other value is appended exactly as given.
            if (vendorString.equalsIgnoreCase("j2se"))
            {
                vendorString = "jsse";
            }
            else if (vendorString.equalsIgnoreCase("entrust61"))
            {
                vendorString = "entrust6";
            }
            // Loads com.tibco.security.providers.SSLFactory_ plus the vendor string by reflection.
            // For example, "J2SE" loads SSLFactory_jsse. The class must extend SSLFactory and have
            // an accessible no-argument constructor.
            instance = Class.forName(
                    "com.tibco.security.providers.SSLFactory_" + vendorString)
                    .asSubclass(SSLFactory.class).newInstance();
        }
        catch (Exception e)
        {
            // Every failure becomes an AXSecurityException that carries only the cause's message,
            // and instance stays null. This includes a null vendor string, a missing class, a
            // wrong type, or a constructor error.
            throw new AXSecurityException("Cannot initialize SSL vendor "
                    + vendorString + ": " + e.getMessage());
        }
    }

    /**
     * Acquires the singleton instance of this class.
     * 
     * @return The singleton instance.
     */
    public static SSLFactory getInstance()
    {
        try
        {
            // SecurityContext is initialized before the vendor class is loaded, so the factory's
            // constructor runs with it already set up.
            String vendor = TIBCOSecurity.getVendor();

            // force init
            if (!SecurityContext.isInitialized())
            {
                SecurityContext.init();
            }

            init(vendor);
        }
        catch (Exception e)
        {
            // Failures are logged, not thrown. The caller then receives null if no factory was
            // ever loaded, or the earlier instance otherwise.
            logger.error(e.toString(), e);
        }
        // May return null, so callers must check before use.
        return instance;
    }

    /**
     * Creates an SSL server connection that will establish an SSL-enabled
     * server socket binding
     * 
     * @param identity the server's credentials
     * @param certVerifier the server's certificate verifier
     * @param needsClientAuth true if client authentication is to be performed
     * @param enabledCipherSuites an array containing a list of cipher suite
     *        codes, out of those defined in {@link RestrictedCiphers}.
     *        Specifying <code>null</code> results in the supported ciphers
     *        being enabled.
     * @param printStream The print stream to use to print any log messages
     *        during initialization (<code>null</code> for the default).
     * @return the SSL server instance
     * @throws AXSecurityException
     */
    public abstract SSLServer createSSLServer(
            Identity identity,
            CertificateVerifier certVerifier, 
            boolean needsClientAuth,
            int[] enabledCipherSuites, 
            PrintStream printStream)
            throws AXSecurityException;

    /**
     * Creates a server SSL socket factory that will establish server SSL
     * bindings over accepted client sockets
     * 
     * @param identity the server's credentials
     * @param certVerifier the server's certificate verifier
     * @param needsClientAuth true if client authentication is to be performed
     * @param enabledCipherSuites an array containing a list of cipher suite
     *        codes, out of those defined in {@link RestrictedCiphers}.
     *        Specifying <code>null</code> results in the supported ciphers
     *        being enabled.
     * @param printStream The print stream to use to print any log messages
     *        during initialization (<code>null</code> for the default).
     * @return The SSL server socket factory.
     * @throws AXSecurityException
     */
    public abstract SSLServerSocketFactory createSSLServerSocketFactory(
            Identity identity, 
            CertificateVerifier certVerifier,
            boolean needsClientAuth, 
            int[] enabledCipherSuites, 
            PrintStream printStream)
            throws AXSecurityException;

    /**
     * Creates a server SSL socket factory that will establish server SSL
     * bindings over accepted client sockets
     * 
     * @param cred the server's credentials
     * @param verifier the server's certificate verifier
     * @param cipherStrength The cipher strength to use. This limits the number
     *        of cipher suites that are enabled for use.
     * @return The SSL server socket factory.
     * @throws AXSecurityException
     */
    public abstract SSLServerSocketFactory createSSLServerSocketFactory(
            Identity cred,
            CertificateVerifier verifier, 
            RestrictedCiphers.CipherStrength cipherStrength)
            throws AXSecurityException;

    /**
     * Creates a client SSL connection using the specified client socket factory
     * 
     * @param identity the client's credentials
     * @param certVerifier the client's certificate verifier
     * @param enabledCipherSuites an array containing a list of cipher suite
     *        codes, out of those defined in {@link RestrictedCiphers}.
     *        Specifying <code>null</code> results in the supported ciphers
     *        being enabled.
     * @param printStream The print stream to use to print any log messages
     *        during initialization (<code>null</code> for the default).
     * @return the SSL client instance
     * @throws AXSecurityException
     */
    public abstract SSLClient createSSLClient(
            Identity identity,
            CertificateVerifier certVerifier, 
            int[] enabledCipherSuites, 
            PrintStream printStream)
            throws AXSecurityException;

    /**
     * Creates a client SSL socket factory that will establish SSL bindings over
     * client sockets
     * 
     * @param identity the client's credentials
     * @param certVerifier the client's certificate verifier
     * @param enabledCipherSuites an array containing a list of cipher suite
     *        codes, out of those defined in {@link RestrictedCiphers}.
     *        Specifying <code>null</code> results in the supported ciphers
     *        being enabled.
     * @param printStream The print stream to use to print any log messages
     *        during initialization (<code>null</code> for the default).
     * @return the SSL client socket factory
     * @throws AXSecurityException
     */
    public abstract SSLSocketFactory createSSLClientFactory(
            Identity identity, 
            CertificateVerifier certVerifier, 
            int[] enabledCipherSuites,
            PrintStream printStream)
            throws AXSecurityException;

    /**
     * Creates a client SSL socket factory that will establish client SSL
     * bindings over client sockets
     * 
     * @param identity the client's credentials
     * @param certVerifier the client's certificate verifier
     * @param cipherStrength The cipher strength to use. This limits the number
     *        of cipher suites that are enabled for use.
     * @return The SSL client socket factory.
     * @throws AXSecurityException
     */
    public abstract SSLSocketFactory createSSLClientFactory(
            Identity identity, 
            CertificateVerifier certVerifier,
            RestrictedCiphers.CipherStrength cipherStrength) 
            throws AXSecurityException;

    /**
     * Obtains an array containing the supported cipher suites from
     * {@link RestrictedCiphers}. Ciphers that are not supported by the TIBCO
     * Security API for the underlying SSL provider are excluded from the array.
     * 
     * @return An array containing the supported cipher suites.
     */
    public abstract int[] getSupportedCipherSuites();

    /**
     * Checks if the given cipher suite is supported
     * 
     * @param cipherSuite cipher suite to check
     * @return true if the cipher suite is supported, false otherwise
     */
    public abstract boolean isCipherSuiteSupported(int cipherSuite);

    /**
     * Creates an SSL Engine that can be used for establishing SSL connections.
     * 
     * @param identity The server's credentials.
     * @param certVerifier The server's certificate verifier.
     * @param cipherStrength The cipher strength to use. This limits the number
     *        of cipher suites that are enabled for use.
     * @param printStream The print stream to use to print any log messages
     *        during initialization (<code>null</code> for the default).
     * @return The SSL engine instance.
     * @throws AXSecurityException
     */
    public abstract SSLEngine createSSLEngine(
            Identity identity, 
            CertificateVerifier certVerifier,
            RestrictedCiphers.CipherStrength cipherStrength, 
            PrintStream printStream)
                    throws AXSecurityException;
    
    /**
     * Obtains SSL information of the established SSL connection of the
     * specified socket.
     * 
     * @param socket the socket whose SSL information should be obtained
     * @return the SSL information
     * @throws AXSecurityException
     */
    public abstract SSLInfo getSSLInfo(Socket socket)
            throws AXSecurityException;

}
