package com.tibco.security.providers;

import com.entrust.toolkit.security.fips.SecurityEngine;
import com.entrust.toolkit.security.provider.Initializer;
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
import com.tibco.security.impl.entrust61.PKImpl;
import com.tibco.security.impl.entrust61.CSRImpl;
import com.tibco.security.impl.entrust61.CertImpl;
import com.tibco.security.impl.entrust61.EncryptedByteArrayImpl;
import com.tibco.security.impl.entrust61.X509VerifierImpl;
import com.tibco.security.impl.entrust61.ShroudedPKImpl;
import com.tibco.security.impl.entrust61.TrustedCertsImpl;
import com.tibco.security.impl.entrust61.EncryptedStringBufferImpl;
import com.tibco.security.impl.entrust61.IdentityImpl;
import com.tibco.security.impl.SecurityVendorBase;

import iaik.utils.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;

/**
 * <b>Class Description: </b>Class that provides an abstracted interface to the security vendor.
 */
public class SecurityVendor_entrust61 extends SecurityVendorBase {

	private final Provider provider;
	private final boolean fipsMode;
	private final SecureRandom random;

	/**
	 * @see SecurityVendor_entrust61(SecureRandom r, boolean fipsMode)
	 */
	public SecurityVendor_entrust61() {
		this(null, false);
	}

	/**
	 * Initializes a new instance.
	 * 
	 * @param r
	 *            the RNG to use, or <code>null</code> to use a RNG with default settings.Not supported in FIPS mode.
	 * @param fipsMode
	 *            {@code true} if the SecurityProvider should run in FIPS 140-2 mode.
	 */
	public SecurityVendor_entrust61(SecureRandom r, boolean fipsMode) {
		// In FIPS mode the providers already installed are logged before Entrust is initialized,
		// which shows what was in place before the change.
		if (fipsMode) {
			logger.debug("System already has these crypto providers:");
			for (Provider provider : Security.getProviders()) {
				logger.debug(provider.toString());
			}
			logger.debug("End of crypto providers");
		}
		// This is true only when the system property equals "true", ignoring case; a missing
		// property means normal order.
		boolean entrustLast = Boolean.getBoolean("com.tibco.security.EntrustLast");

		try {
			logger.info(
					"Initializing Entrust crypto provider in " + (fipsMode ? "" : "NON ") + "FIPS 140-2 mode; insert provider as " +
							(entrustLast ? "last" : "normal"));
			SecurityEngine.initialize(fipsMode);
		} catch (SecurityException e) {
			logger.error("Error while initializing: ", e);
			try {
				// This is checked only after initialization has failed. In FIPS mode it swaps the
				// original error for a clearer one when the AES key length is limited. Otherwise
				// the original exception is rethrown.
				if (fipsMode && Cipher.getMaxAllowedKeyLength("AES") != Integer.MAX_VALUE) {
					throw new SecurityException("Unlimited jurisdiction policy needed for FIPS mode.");
				}
			} catch (NoSuchAlgorithmException nsae) {
				throw new SecurityException(nsae);
			}
			throw e;
		}

		// 4 inserts the Entrust provider last, 1 uses the normal order
		Initializer.getInstance().setProviders(entrustLast ? 4 : 1);

		// The provider is looked up by name after setProviders runs, so it must be registered
		// under "Entrust"; if it is not, construction fails.
		provider = Security.getProvider("Entrust");
		if (provider == null) {
			throw new SecurityException("Can't locate the Provider");
		}

		try {
			if (r != null) {
				this.random = r;
				// A caller-supplied RNG is checked against FIPS mode only when assertions are
				// enabled; with assertions off, it is accepted in FIPS mode too.
				assert !fipsMode;
			} else {
				String n;
				// The DESede variant is used only outside FIPS mode when AES is limited below 256
				// bits. FIPS mode always asks for the AES-256 variant.
				if (!fipsMode && Cipher.getMaxAllowedKeyLength("AES") < 256) {
					n = "X9_31usingDESede";
				} else {
					n = "X9_31usingAES256";
				}
				logger.debug("using " + n);

				// The generator must come from the Entrust provider; if the algorithm is missing,
				// a SecurityException is thrown.
				this.random = SecureRandom.getInstance(n, provider);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(e);
		}
		this.fipsMode = fipsMode;
	}

	@Override
	public String getJCEProvider(int type) {
		// Return the IAIK jce provider, if requested, otherwise return the Entrust Provider name.
		if (type == 2) {
			return "IAIK";
		}
		return provider.getName();
	}

	@Override
	public SecureRandom getSecureRandom() {
		return random;
	}

	/**
	 * this method allocates new Entrust Identity object.
	 * 
	 * @return IdentityImpl, a new Identity implementation
	 */
	@Override
	public Identity allocateIdentity() throws AXSecurityException {
		return new IdentityImpl();
	}

	/**
	 * this method allocates new Entrust Cert object.
	 * 
	 * @return CertImpl, a new Cert implementation
	 */
	@Override
	public Cert allocateCert() throws AXSecurityException {

		return new CertImpl();
	}

	/**
	 * this method allocates new Entrust PK object.
	 * 
	 * @return PKImpl, a new PK implementation
	 */
	@Override
	public PK allocatePK() throws AXSecurityException {
		return new PKImpl();
	}

	/**
	 * this method allocates a new Entrust Shrouded private key object.
	 * 
	 * @return class that extends ShroudedPKImpl
	 */
	@Override
	public ShroudedPK allocateShroudedPK() throws AXSecurityException {

		return new ShroudedPKImpl();
	}

	/**
	 * this method allocates new Entrust TrustedCerts object
	 * 
	 * @return TrustedCertsImpl, a new TrustedCerts implementation
	 */
	@Override
	public TrustedCerts allocateTrustedCerts() throws AXSecurityException {

		return new TrustedCertsImpl();
	}

	/**
	 * this method returns an Entrust implementation of and X509 Verifier
	 * 
	 * @return X509VerifierImpl, a new X509Verifier implementation
	 */
	@Override
	public X509Verifier getX509Verifier() throws AXSecurityException {
		return new X509VerifierImpl();
	}

	@Override
	public CSR allocateCSR() throws AXSecurityException {
		return new CSRImpl();
	}

	@Override
	public EncryptedByteArray allocateEncryptedByteArray() throws AXSecurityException {
		return new EncryptedByteArrayImpl();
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
		Base64OutputStream b64os = new Base64OutputStream(bout);
		try {
			if (header != null) {
				// The header and footer are converted with the platform default charset. A null
				// header or footer leaves out that marker line and its separator.
				bout.write(header.getBytes());
				bout.write(L);
			}
			b64os.write(derData);
			// The Base64 stream has to be closed before the line separator is written, so that all
			// encoded output reaches bout first.
			b64os.close();
			bout.write(L);

			if (footer != null) {
				bout.write(footer.getBytes());
				bout.write(L);
			}
		} catch (IOException e) {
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
		return fipsMode;
	}
}
