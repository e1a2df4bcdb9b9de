package com.tibco.security;

import com.tibco.security.impl.ooOO;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * Factory to create TrustedCerts objects.
 * 
 */
public final class TrustedCertsFactory {

    /**
     * pkcs7 format
     */
    public static final String PKCS7 = "PKCS7";

    /**
     * netscape format
     */
    public static final String NETSCAPE = "NETSCAPE";

    /**
     * Filled in lazily by ensureFactory. It is read only from synchronized methods.
     */
    private static ooOO factory = null;

    /**
     * Create a TrustedCerts container object by reading certificates from an
     * InputStream.
     * 
     * @param is
     *            An InputStream containing the trusted certs.
     * @param fmt
     *            The format used of the data supplied to this method. NETSCAPE
     *            and PKCS7 are the supported formats.
     * 
     * @throws IOException if the InputStream cannot be read.
     * @throws AXSecurityException if the InputStream does not contain valid
     *             format, or the TrustedCertContainer could not be initialized.
     * 			
     * @return a TrustedCerts object
     */
    public static synchronized TrustedCerts createTrustedCerts(
        InputStream is,
        String fmt)
        throws IOException, AXSecurityException {

        // Runs under the class lock, so the lazy check-then-set happens only once.
        ensureFactory();

        TrustedCerts tcs = factory.allocateTrustedCerts();
        tcs.init(is, fmt);

        return tcs;
    }

    /**
     * Create object with a Cert array.
     * 
     * @param certs
     *            array of trusted certificates
     * 
     * @throws AXSecurityException if the TrustedCerts could not be initialized.
     * 
     * @return a TrustedCerts object
     */
    public static synchronized TrustedCerts createTrustedCerts(Cert[] certs) throws AXSecurityException 
    {

        ensureFactory();

        TrustedCerts tcs = factory.allocateTrustedCerts();
        tcs.init(certs);

        return tcs;
    }

    /**
     * Create object with java.security.cert.X509Certificate TrustedCerts array
     * 
     * @param trustedCerts a list of TrustedCerts certificates in X509Certificate format
     * @return a TrustedCerts object
     * @throws AXSecurityException if the TrustedCerts could not be initialized
     */

    public static synchronized TrustedCerts createTrustedCerts( X509Certificate[] trustedCerts ) 
    	throws AXSecurityException 
    {
        ensureFactory();

        TrustedCerts tcs = factory.allocateTrustedCerts();
        // Converts the certificates before init. Conversion failures surface from here.
        tcs.init( CertUtils.convertCertificateList(trustedCerts));

        return tcs;
    }	
    
    /**
     * Creates an empty TrustedCerts object.
     * 
     * @throws AXSecurityException if TrustedCertContainer cannot be initialized
     * 
     * @return a TrustedCerts object
     */
    public static TrustedCerts createTrustedCerts() throws AXSecurityException {
        // Not synchronized itself, but delegates to the synchronized Cert[] overload. An empty
        // array gives an empty container.
        return createTrustedCerts(new Cert[0]);
    }

    private static void ensureFactory() {
        // Unsynchronized. Every caller is a synchronized method of this class.
        if (factory == null) {
            factory = ooOO.getInstance();
        }
    }
}
