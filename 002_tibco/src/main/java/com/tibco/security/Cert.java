package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * Vendor-neutral certificate wrapper. Implementations are set up through one of the init methods
 * before the getters are used, and equals must accept any encoded form they support.
 */
public interface Cert
   extends Serializable
{
	/**
	 * Sets up the certificate decoder using the given stream.
	 *
	 * @param strm the input data containing the encoded certificate.
	 * @exception IOException Problem accessing the stream.
	 * @exception AXSecurityException Security error.
	 */
	void init(InputStream strm) throws IOException, AXSecurityException;

	/**
	 * Sets up the certificate decoder using the given <code>X509Certificate</code>.
	 *
	 * @param cert the certificate to handle with this class
	 * @exception AXSecurityException Security error.
	 */
	void init(X509Certificate cert) throws AXSecurityException;

	/**
	 * Sets up the certificate decoder using the given <code>Object</code>
	 *
	 * @param contents the certificate to handle with this class. Use <code>getContents</code>
	 * to get this value.
	 * @exception AXSecurityException Security error.
	 */
	void init(Object contents) throws AXSecurityException;

	/**
	 * Optional method to convert this InputStream wrapper to a X509Certficate object
	 */
	X509Certificate getCertificate() throws AXSecurityException;

	/**
	 * Returns the contents as a vendor object
	 */
	Object getContents() throws AXSecurityException;

 	/**
 	 * Gets the Distinguished Name of the issuer (if any) signing this certificate.
	 *
	 * @return The Distinguished Name.
	 */
	Principal getIssuerDN();

	/**
	 * Gets the Distinguished Name of the subject this certificate was issued to.
	 *
	 * @return The Distinguished Name.
	 */
	Principal getSubjectDN();

	/**
	 * Gets the fingerprint, or digital signature, of the certificate.
	 *
	 * @return The binary representation of the fingerprint of the certificate.
	 */
	byte[] getFingerprint();

	/**
	 * Gets the requested Relative Distinguished Name part of the <code>subjectName</code>.
	 * For example, for a subjectDN made of CN, OU, O, L, ST and C parts, you can
	 * query this RDN for any of the parameters (CN or OU or C...).
	 *
	 * @param rdn The Relative Distinguished Name to return.
	 * @return The string value of the requested Relative Distinguished Name; if not found,
	 * a null is returned.
	 * @exception AXSecurityException When an error occurs.
	 */
	String getRDNFromSubject(String rdn) throws AXSecurityException;

	/**
	 * Gets the encoded form of this certificate. It is assumed that each certificate type
	 * would have only a single form of encoding; for example, X.509 certificates would be DER encoded.
	 *
	 * @exception AXSecurityException Security error.
	 */
	byte[] getEncoded() throws AXSecurityException ;

	/**
	 * Determines if the the given certificate is equal to the current certificate. It is assumed that
	 * different encoded forms of the certificate will be tested, so parsing the encoded forms
	 * into certificates and then checking for equivalence cannot be done. Thus different
	 * vendors need to implement any mixed encoded forms they support.
	 *
	 * @param obj The certificate for which to be compared. It may not only be this class, but any
	 * encoded form of the certificate.
	 * @return A <code>true</code> value if the compared certificates are the same; <code>false</code>
	 * otherwise.
	 */
	@Override
	boolean equals(Object obj);

}
