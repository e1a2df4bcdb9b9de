package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * A factory to create certificates.
 *
 * <p>Each certificate is allocated and then initialized from the given source.
 * </p>
 */

public final class CertFactory {


    private static final SecurityContext certAllocator =
	SecurityContext.getInstance();

    /**
     * Creates a security certificate initialized from the given stream.
     */

    public static Cert createCert(InputStream is) throws IOException, AXSecurityException {
				// Every certificate comes from the shared allocator and is returned only after
				// initialization; a failure in init propagates and nothing is returned.
				Cert cert = certAllocator.allocateCert();
				cert.init(is);
				return cert;
    }


    public static Cert createCert(X509Certificate x509cert) throws AXSecurityException {
				Cert cert = certAllocator.allocateCert();
				cert.init(x509cert);
				return cert;
    }



    /**
     * The Object overload passes its argument to init as it is; whether a given type is accepted
     * depends on the certificate implementation.
     */
    public static Cert createCert(Object x509cert) throws AXSecurityException {
				Cert cert = certAllocator.allocateCert();
				cert.init(x509cert);
				return cert;
    }
}
