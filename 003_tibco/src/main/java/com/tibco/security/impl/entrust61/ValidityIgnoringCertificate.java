/*
 * Copies an X.509 certificate into a subclass whose checkValidity override ignores the validity
 * dates, so callers get the same certificate data without date checks.
 */
package com.tibco.security.impl.entrust61;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;

class ValidityIgnoringCertificate extends X509Certificate {

	private static final long serialVersionUID = -7320891770756167766L;

	// ---------------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------------

	ValidityIgnoringCertificate(X509Certificate x509Cert)
		throws CertificateException {

		// Parses the source certificate's encoding again so the copy carries identical content; an
		// encoding failure surfaces as the declared CertificateException.
		super(x509Cert.getEncoded());
	}


	// ---------------------------------------------------------------------
	// Methods overriding methods of X509Certificate
	// ---------------------------------------------------------------------

	public void checkValidity() {
		// does nothing
	}
}
