package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * The TrustedCertsFactory class provides a method for creating
 * TrustedCerts objects. A class derived from the TrustedCerts class
 * is returned per provider invocation.
 */
public final class TrustedCertsFactory {
    
    /**
	* The PKCS7 file format (aka SMIME)
	*/
    public static final String PKCS7 = "PKCS7";

    /**
	* The Netscape certificate file format
	*/
    public static final String NETSCAPE = "NETSCAPE";
    
    
    /**
     * This is created on first use, not at class load.
     */
    private static SecurityContext factory = null;

    /**
	 * This method returns an instance of a TrustedCerts class which contains all
	 * of the Certs in the passed in stream. A class derived from the TrustedCerts class
	 * is returned per provider invocation.
	 *
	 * @param fileFormat the certificate file format, either PKCS7 or NETSCAPE
	 * @param file the input stream containing CA certificates
	 *
	 * @return the TrustedCerts instance
	 * @exception IOException thrown in case of I/O error
	 * @exception AXSecurityException thrown in case of error
	 */
    public synchronized static TrustedCerts createTrustedCerts(InputStream file, String fileFormat)
    		throws IOException, AXSecurityException
    {
    	ensureFactory();
    	
    	TrustedCerts trustedCerts = factory.allocateTrustedCerts();
    	// fileFormat is expected to be PKCS7 or NETSCAPE. The stream is not closed here.
    	trustedCerts.init(file,fileFormat);
    	return trustedCerts;
    }   
    
    /**
     * This method converts the passed array of Cert objects into a TrustedCerts object.
     * A class derived from the TrustedCerts class
	 * is returned per provider invocation.
     *
     * @param array an array of Cert objects
     * @return a new TrustedCerts object corresponding to the input array of Certs.
     * @exception AXSecurityException thrown in case of error
     */
    public synchronized static TrustedCerts createTrustedCerts(Cert[] array)
    		throws AXSecurityException
    {
    	ensureFactory();
    	
    	TrustedCerts ret = factory.allocateTrustedCerts();
        ret.init(array);
        
    	return ret;
    }
    /**
     * 
     * @param certs a list of X.509 certificates.
     * @return A TrustedCerts object for verifying those certificates.
     * @throws AXSecurityException Internal or processing error.
     */
    public synchronized static TrustedCerts createTrustedCerts(X509Certificate[] certs)
    		throws AXSecurityException
    {
    	ensureFactory();
    	TrustedCerts trustedCerts = factory.allocateTrustedCerts();
    	// The certificates are converted to Cert objects before init.
    	trustedCerts.init(CertUtils.convertCertificateList(certs));
    	return trustedCerts;
    }

    
    /**
	 * This method returns an empty list of TrustedCerts for the current
     * instance of the security provider.
	 *
	 * @return the TrustedCerts instance
	 * @exception AXSecurityException thrown in case of error
	 */
    public static TrustedCerts createTrustedCerts()
    	throws AXSecurityException
    {
        // This is not synchronized itself but delegates to the synchronized overload.
        return createTrustedCerts(new Cert[0]);
    }
    
     
    /**
     * This is called only from synchronized methods holding the class lock, so the check and the
     * assignment cannot interleave.
     */
    private static void ensureFactory(){
    	if (factory == null){
    		factory = SecurityContext.getInstance();
    	}
    }
}
