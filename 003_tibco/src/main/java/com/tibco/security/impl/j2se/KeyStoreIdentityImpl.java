/*
 * Builds a key store identity in one of two ways. One reads a serialized key store, optionally
 * swapping in an alternative certificate chain; the other places a single private key and chain
 * into a new in-memory JCEKS store. The stream paths finish in the inherited three-argument init.
 * The chain merge then checks whatever signing and encryption chains that produced against the
 * supplied chain. The private key path uses one key and one sorted chain for both signing and
 * encryption.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.impl.crypto.KeyStoreIdentity;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.CryptoVendorImpl_j2se;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Class KeyStoreIdentityImpl provides an extension of KeyStoreIdentity
 * that is managed by J2SE.
 */
public class KeyStoreIdentityImpl extends KeyStoreIdentity implements Identity {

	/**
	 * Read from SecurityContext once, when the class is first loaded.
	 */
	static String jceProvider = SecurityContext.getInstance().getJCEProvider(0);

	/**
	 * Constructor
	 * 
	 */
	public KeyStoreIdentityImpl() {
	}

	private void initCryptoVendor() throws Exception {
		// The vendor object is constructed and immediately discarded; only the effects of its
		// constructor remain.
		new CryptoVendorImpl_j2se();
	}

	public void init(InputStream keyStoreContents, String keyStoreType,
			char[] password) throws AXSecurityException {
		try {
			type = keyStoreType;
			this.password = password;
			String s = keyStoreType;
			// Any-case spelling of PKCS12 is normalised to lower case before the KeyStore lookup;
			// other type names pass through unchanged.
			if (keyStoreType.equalsIgnoreCase("PKCS12")) {
				s = "pkcs12";
			}
			keyStore = java.security.KeyStore.getInstance(s);
			keyStore.load(keyStoreContents, password);
			// Any failure from the lookup, the load or the inherited init is wrapped in
			// AXSecurityException.
			init(keyStore, password);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}

	/**
	 * This method merges the certificate chain if necessary. It uses
	 * CertUtils.insertAndVerifyChain to determine whether the inputed
	 * alternative certificate chain should be used.
	 * 
	 * @see CertUtils#insertAndVerifyChain
	 */
	public void init(InputStream keyStoreContents, String keyStoreType,
			char[] password, Cert[] alternativeChain) throws AXSecurityException,
			IOException {
		if (alternativeChain == null) {
			throw new AXSecurityException("null cert chain array found.");
		}

		// The supplied chain is reordered by CertUtils.sortCerts before the store is loaded and
		// before either comparison below.
		alternativeChain = CertUtils.sortCerts(alternativeChain);

		init(keyStoreContents, keyStoreType, password);
		Cert[] certChainList = null;

		// Each chain found is replaced by the result of insertAndVerifyChain, keyed on its first
		// certificate. A signing key with no chain is left alone.
		if (signingKey != null && signingCertChain != null) {
			try {
				certChainList = CertUtils.insertAndVerifyChain(
						signingCertChain[0], alternativeChain);
				signingCertChain = certChainList;
			} catch (Exception e) {
				throw new AXSecurityException(
						"The signing certificate chain mismatch. The inputted"
								+ " chain for ["
								+ alternativeChain[0].getSubjectDN().toString()
								+ "]"
								+ " is not for the private key of ["
								+ signingCertChain[0].getSubjectDN().toString()
								+ "]" + " or cert verification error", e);
			}
		}

		// Unlike the signing case, an encryption key without a chain is an error.
		if (encryptionKey != null && encryptionCertChain != null) {
			try {
				certChainList = CertUtils.insertAndVerifyChain(
						encryptionCertChain[0], alternativeChain);
				encryptionCertChain = certChainList;
			} catch (Exception e) {
				throw new AXSecurityException(
						"The encryption certificate chain mismatch. The inputte"
								+ "d chain for ["
								+ alternativeChain[0].getSubjectDN().toString()
								+ "] is not for the private key of ["
								+ encryptionCertChain[0].getSubjectDN()
										.toString() + "]"
								+ " or cert verification error", e);
			}
		} else if (encryptionKey != null) {
			throw new AXSecurityException(
					"The encryption certificate is missing.");
		}
	}

	public void init(KeyStore keystore, char[] password)
			throws AXSecurityException {
		init(keystore, password, null);
	}

	public void init(PK privateKey, char[] passwd, Cert[] certChain,
			String algKey) throws AXSecurityException {
		try {
			this.password = passwd;
			initCryptoVendor();
			// Always uses the SunJCE JCEKS type, whatever providers are configured. Loading with a
			// null stream yields an empty store.
			keyStore = KeyStore.getInstance("JCEKS", "SunJCE");
			keyStore.load(null, passwd);
			// The same sorted array and the same key serve both signing and encryption.
			signingCertChain = encryptionCertChain = CertUtils
					.sortCerts(certChain);
			encryptionKey = signingKey = privateKey;
			java.security.cert.X509Certificate[] certChainList = null;
			if (certChain != null)
				certChainList = CertUtils.convertCertificateList(certChain);
			// Stores a single entry under the alias "key", protected by passwd. With a null
			// certChain the chain argument is null, which setKeyEntry rejects for a private key;
			// that failure surfaces as AXSecurityException.
			keyStore.setKeyEntry("key", privateKey.getPrivateKey(), passwd,
					certChainList);
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
	}
}
