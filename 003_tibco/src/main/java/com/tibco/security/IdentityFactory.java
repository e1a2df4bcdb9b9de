package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

/**
 * Where to obtain your identity objects, ie. your private key and certificate
 * chain. The factory provides easy creation of identities.
 */
public final class IdentityFactory {
	/**
	 * Format identifier used with #createIdentity that specifies the parameter
	 * is in PKCS8 format.
	 */
	public static final String PKCS8 = "PKCS8";

	/**
	 * Format identifier used with #createIdentity that specifies the parameter
	 * is in PKCS12 format.
	 */
	public static final String PKCS12 = "PKCS12";

	/**
	 * Format identifier used with #createIdentity that specifies the parameter
	 * is in Entrust format.
	 */
	public static final String ENTRUST = "Entrust";

	/**
	 * Format indentifier used with #createIdentity that specifies the parameter
	 * is in JKS format.
	 */
	public static final String JKS = "JKS";

	/**
	 * Format indentifier used with #createIdentity that specifies the parameter
	 * is in JCEKS format.
	 */
	public static final String JCEKS = "JCEKS";

	/**
	 * Resolved once, when the class is initialised, and shared by every factory method.
	 */
	private static final SecurityContext allocator = SecurityContext
			.getInstance();

	/**
	 * Create Identity from InputStream, format and password.
	 * 
	 * @param is
	 *            the InputStream holding the identity
	 * @param format
	 *            constant for format type
	 * @param password
	 *            The password for an object store
	 * @exception IOException
	 *                Typically problems reading the InputStream
	 * @exception AXSecurityException
	 *                unspecified failure
	 * @return an Identity instance
	 * @see IdentityFactory#PKCS8
	 * @see IdentityFactory#PKCS12
	 */
	public static Identity createIdentity(final InputStream is,
			final String format, final char[] password)
			throws java.io.IOException, AXSecurityException {
		// Allocation and init are separate steps; any failure in init propagates and no Identity
		// is returned.
		Identity cre = allocator.allocateIdentity();
		cre.init(is, format, password);
		return cre;
	}

	/**
	 * Create Identity from the object store, and the certificate chain and the
	 * password for the object store. The certificate chain may be from a
	 * different source to the private key
	 * 
	 * @param s
	 *            the InputStream formatted private key, which may be in PKCS8 or
	 *            PKCS12 format
	 * @param password
	 *            the password of the object store
	 * @param certSequence
	 *            an input stream containing one or more certificates
	 * @param format
	 *            the format of the private key (s); null means PKCS8
	 * @exception IOException
	 *                Typically problems reading one or other input stream
	 * @exception AXSecurityException
	 *                unspecified failure
	 * @return an Identity instance
	 */
	public static Identity createIdentity(final java.io.InputStream s,
			final String format, final char[] password,
			final java.io.InputStream certSequence) throws java.io.IOException,
			AXSecurityException {
		// The certificate stream is read before the format is checked, so it is consumed in both
		// branches.
		Cert[] chain = CertUtils.streamToCerts(certSequence);
		if (format == null || PKCS8.equalsIgnoreCase(format)) {
			// A null format, or PKCS8 in any case, decrypts the key with the password first. The
			// format string is then passed on as the provider hint.
			return createIdentity(PKFactory.createShroudedPK(s).getPrivateKey(password), password, chain, format);
		} 
		// Other formats need a non-null chain; the Cert[] overload throws if streamToCerts gives
		// none.
		return createIdentity(s, format, password, chain);
	}

	/**
	 * Create Identity from the object store, and the certificate chain and the
	 * password for the object store. The certificate chain may be from a
	 * different source to the private key
	 * 
	 * @param s
	 *            the InputStream formatted private key
	 * @param format
	 *            the format of the private key (s); null means PKCS8
	 * @param password
	 *            the password of the object store
	 * @param certChain
	 *            the list of certificates in the chain
	 * @exception IOException
	 *                Typically problems reading one or other input stream
	 * @exception AXSecurityException
	 *                unspecified failure, or a missing chain for non-PKCS8 formats
	 * @return an Identity instance
	 */
	public static Identity createIdentity(final InputStream s,
			final String format, final char[] password,
			final Cert[] certChain) throws java.io.IOException,
			AXSecurityException {
		// equalsIgnoreCase means "pkcs8" also takes this branch.
		if (format == null
				|| PKCS8.equalsIgnoreCase(format) ) {
					// On this path the chain is passed on as given, even when it is null.
					return IdentityFactory.createIdentity(PKFactory.createShroudedPK(s).getPrivateKey(password), password, certChain, format);
		} else {
			// Non-PKCS8 formats need an explicit chain. A null chain is reported as an
			// AXSecurityException caused by an IllegalArgumentException.
			if (certChain != null) {
				Identity cre = allocator.allocateIdentity();
				cre.init(s, format, password, certChain);
				return cre;
			} else {
				IllegalArgumentException iae = new IllegalArgumentException(
						"certChain is null");

				throw new AXSecurityException(iae);
			}
		}
	}

	/**
	 * Create Identity from a KeyStore aka an object store with the host certs.
	 * 
	 * @param keyStore
	 *            the KeyStore, the Identity provides reference only, ensure
	 *            closed
	 * @param password
	 *            password protection for the private keys
	 * @exception AXSecurityException
	 *                unspecified failure
	 * @return an Identity instance
	 */
	public static Identity createIdentity(final KeyStore keyStore,
			char[] password) throws AXSecurityException {
		// Passes a null alias and leaves alias handling to Identity.init.
		return createIdentity(keyStore, password, null);
	}

	/**
	 * Create Identity from a KeyStore and an alias.
	 * 
	 * @param keyStore
	 *            the KeyStore, the Identity provides reference only. It does
	 *            not own the store.
	 * @param password
	 *            password protection for the private keys
	 * @param alias
	 *            alias to the identity chain and private key to use
	 * @exception AXSecurityException
	 *                unspecified failure
	 * @return an Identity instance
	 */
	public static Identity createIdentity(final KeyStore keyStore,
			char[] password, String alias) throws AXSecurityException {
		Identity keyStoreCred = allocator.allocateIdentity();
		keyStoreCred.init(keyStore, password, alias);
		return keyStoreCred;
	}

	/**
	 * Create Identity from a private key and its certificate chain.
	 * 
	 * @param pk
	 *            the private key
	 * @param password
	 *            password protection for the private key
	 * @param certChain
	 *            the list of certificates in the chain
	 * @param alterprovider
	 *            the format or provider hint passed to the identity
	 * @exception AXSecurityException
	 *                unspecified failure
	 * @return an Identity instance
	 */
	public static Identity createIdentity(final com.tibco.security.PK pk,
			final char[] password, final Cert[] certChain, String alterprovider)
			throws AXSecurityException {
		Identity idt = allocator.allocateIdentity();
		idt.init(pk, password, certChain, alterprovider);
		return idt;
	}

	/**
	 * Creates an empty Identity object.
	 * @return an Identity that has not been initialised.
	 * @throws AXSecurityException should any problems occur during allocation.
	 */
	public static Identity createIdentity() throws AXSecurityException {
		// The Identity is returned without init; the caller must initialise it before use.
		return allocator.allocateIdentity();
	}
}
