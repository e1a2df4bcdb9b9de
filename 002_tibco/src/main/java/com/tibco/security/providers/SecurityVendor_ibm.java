package com.tibco.security.providers;

import com.ibm.crypto.provider.IBMJCE;
import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TrustedCerts;
import com.tibco.security.X509Verifier;
import com.tibco.security.impl.Base64Encoder;
import com.tibco.security.impl.ibm.CSRImpl;
import com.tibco.security.impl.ibm.CertImpl;
import com.tibco.security.impl.ibm.IdentityImpl;
import com.tibco.security.impl.ibm.EncryptedByteArrayImpl;
import com.tibco.security.impl.ibm.ShroudedPKImpl;
import com.tibco.security.impl.ibm.TrustedCertsImpl;
import com.tibco.security.impl.ibm.EncryptedStringBufferImpl;
import com.tibco.security.impl.ibm.PKImpl;
import com.tibco.security.impl.ibm.X509VerifierImpl;
import com.tibco.security.impl.SecurityVendorBase;

import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

/**
 * <b>Class Description: </b>Class that provides an abstracted interface to the security vendor.
 */
public class SecurityVendor_ibm extends SecurityVendorBase {
	/**
	 * Both fields are static, so every instance shares one provider and one RNG. The latest
	 * constructor call replaces the RNG for all instances.
	 */
	static Provider provider = null;
	static SecureRandom secureRandom = null;
	public static final String JSSE_PROPERTY_STRING = "jsse.providerClass";

	/**
	 * Installs the IBMJCE provider at position 2 if it has not been installed yet.
	 */
	private synchronized void installProvider(boolean fips) {
		// The provider is installed only once for the whole JVM, and the method is synchronized
		// per instance. The fips flag does not change what is installed.
		if (provider == null) {
			try {
				logger.info("Initializing IBM crypto provider in default mode");
				provider = new IBMJCE();
				// Position 2 places IBMJCE just after the first provider already registered. If
				// installation fails, a RuntimeException carrying the cause's message is thrown.
				Security.insertProviderAt(provider, 2);
			} catch (Exception e) {
				throw new RuntimeException("cannot initialize security provider: " + e.getMessage());
			}
		}
	}

	/**
	 * @see SecurityVendor_ibm(SecureRandom r, boolean fipsMode)
	 */
	public SecurityVendor_ibm() {
		this(null, false);
	}

	/**
	 * Initializes a new instance.
	 * 
	 * @param r
	 *            the RNG to use, or <code>null</code> to use a RNG with default settings.
	 * @param fipsMode
	 *            {@code true} if the SecurityProvider should run in FIPS 140-2 mode.
	 */
	public SecurityVendor_ibm(SecureRandom r, boolean fipsMode) {
		installProvider(fipsMode);
		if (r == null) {
			try {
				// Initialize the seedable PRNG
				secureRandom = SecureRandom.getInstance("IBMSecureRandom", "IBMJCE");
				// seed it with 16 bytes from its own seed generator
				secureRandom.setSeed(secureRandom.generateSeed(16));
			} catch (Exception e) {
				throw new RuntimeException("cannot initialize RNG: " + e.getMessage());
			}
		} else {
			// A caller-supplied RNG is used as given, without reseeding, and replaces the shared
			// RNG.
			secureRandom = r;
		}
	}

	@Override
	public String getJCEProvider(int type) {
		// The type argument is ignored; the IBM provider name is always returned.
		return provider.getName();
	}

	@Override
	public SecureRandom getSecureRandom() {
		return secureRandom;
	}

	/**
	 * this method allocates a new IBM Identity object
	 * 
	 * @return IdentityImpl, a new Identity implementation
	 */
	@Override
	public Identity allocateIdentity() throws AXSecurityException {

		return new IdentityImpl();
	}

	/**
	 * this method allocates a new IBM Cert object
	 * 
	 * @see com.tibco.security.Cert
	 */
	@Override
	public Cert allocateCert() throws AXSecurityException {
		return new CertImpl();
	}

	/**
	 * this method allocates a new IBM PK object
	 * 
	 * @return PKImpl, a new PK implementation
	 */
	@Override
	public PK allocatePK() throws AXSecurityException {

		return new PKImpl();
	}

	/**
	 * this method allocates a new IBM TrustedCerts object
	 * 
	 * @return TrustedCerts, a new TrustedCerts implementation
	 */
	@Override
	public TrustedCerts allocateTrustedCerts() throws AXSecurityException {

		return new TrustedCertsImpl();
	}

	/**
	 * provide a IBM implementation of the ShroudedPK interface
	 * 
	 * @return class that extends ShroudedPKImpl
	 */
	@Override
	public ShroudedPK allocateShroudedPK() throws AXSecurityException {

		return new ShroudedPKImpl();
	}

	/**
	 * provide a CSR object
	 * 
	 * @return class that implements CSR
	 */
	@Override
	public CSR allocateCSR() throws AXSecurityException {
		return new CSRImpl();
	}

	@Override
	public X509Verifier getX509Verifier() throws AXSecurityException {
		return new X509VerifierImpl();
	}

	/**
	 * Get a password-based encrypted byte array.
	 * 
	 * @return EncryptedByteArray
	 *
	 */
	@Override
	public EncryptedByteArray allocateEncryptedByteArray() throws AXSecurityException {
		// The shared RNG current at this call is passed in, so arrays made before and after a
		// later constructor call may use different generators.
		return new EncryptedByteArrayImpl(secureRandom);
	}

	@Override
	public EncryptedStringBuffer allocateEncryptedStringBuffer() throws AXSecurityException {
		return new EncryptedStringBufferImpl();
	}

	/**
	 * Converts DER types to PEM format data with marker lines.
	 * 
	 * @return Data in PEM format type as byte[].
	 */
	@Override
	public byte[] derToPem(byte[] derData, String header, String footer) throws AXSecurityException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		try {
			if (header != null) {
				bout.write(header.getBytes());
				bout.write(L);
			}
			// The whole Base64 text is written as one block followed by a single separator, with
			// no extra line breaks added here.
			bout.write(Base64Encoder.encode(derData).getBytes());
			bout.write(L);
			if (footer != null) {
				bout.write(footer.getBytes());
				bout.write(L);
			}
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		return bout.toByteArray();
	}

	@Override
	public Provider getProvider() {
		return provider;
	}

	@Override
	public boolean isFIPSMode() {
		// This always returns false, whatever fipsMode value was given to the constructor.
		return false;
	}

}
