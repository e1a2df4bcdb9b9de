/*
 * Ensures a JSSE provider is registered when the class loads, then serves as a security context
 * built on the JDK's own APIs, handing out JDK-based identities, certificates, keys, CSRs,
 * verifiers and encrypted buffers. The class initializer picks the provider class named by the
 * jsse.providerClass property. It reuses that provider if it is already registered, and otherwise
 * loads it and inserts it first. The provider and generator are static and shared by all
 * instances. Constructors refuse FIPS mode and set the shared generator, and getJCEProvider sends
 * usage 1 to SunJCE and every other usage to the JSSE provider.
 */
package com.tibco.security.providers;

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
import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.impl.j2se.CertImpl;
import com.tibco.security.impl.j2se.EncryptedByteArrayImpl;
import com.tibco.security.impl.j2se.EncryptedStringBufferImpl;
import com.tibco.security.impl.j2se.KeyStoreIdentityImpl;
import com.tibco.security.impl.j2se.PrivateKeyImpl;
import com.tibco.security.impl.j2se.ShroudedPKImpl;
import com.tibco.security.impl.j2se.TrustedCertsImpl;
import com.tibco.security.impl.j2se.X509VerifierImpl;

import java.io.ByteArrayOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

/**
 * A security vendor for SUN crypto API.
 */

public class SecurityVendor_j2se extends SecurityContext
{
    /**
     * Set once by the static initializer and never null afterwards, since every branch that cannot
     * set it throws.
     */
    static Provider jsseProvider;
	/**
	 * Shared by all instances; each constructor call replaces it.
	 */
	static SecureRandom secureRandom=null;
	public static final String JSSE_PROPERTY_STRING = "jsse.providerClass";

	static {
		Class<?> c = null;
		// Defaults to sun.security.ssl.SunJSSE when the property is unset; the checks below match
		// the provider's class name, not its registered name.
		String jsseProviderName = System.getProperty(JSSE_PROPERTY_STRING,
				"sun.security.ssl.SunJSSE");
		Provider[] providers = Security.getProviders();
		Provider installed = Security.getProvider("SunJSSE");
		// The provider is reused if it is already at index 0, or if it is the JDK's own
		// installed SunJSSE; otherwise a new instance is inserted at position 1.
		if ((providers.length != 0) && jsseProviderName.equals(providers[0].getClass().getName())) {
			// the first provider is the JSSE provider
			// it has already been loaded, so all is well
			logger.debug("JSSE provider " + jsseProviderName + " is already installed.");
			jsseProvider = providers[0];
		} else if (installed != null && jsseProviderName.equals(installed.getClass().getName())) {
			// the JDK installs SunJSSE itself, from a package it does not export
			jsseProvider = installed;
		} else {
			// The 1st provider is not the JSSE provider
			// Install it at the first slot 
			ClassLoader cl = SecurityContext.class.getClassLoader();
			// A null loader means this class's loader is the bootstrap one, so the one-argument
			// Class.forName is used; a missing class is only logged here, so the context loader
			// can be tried next.
			try {
				if (null == cl) {
					c = Class.forName(jsseProviderName);
				} else {
					c = Class.forName(jsseProviderName, true, cl);
				}
			} catch (ClassNotFoundException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Couldn't load " + jsseProviderName + " with " + cl, e);
				}
			}
			// Second attempt, with the thread's context loader. A ClassNotFoundException here is
			// fatal, and with no context loader c stays null and the check below throws.
			if (null == c) {
				// try loading with the context classloader
				ClassLoader contextCl = Thread.currentThread().getContextClassLoader();
				if (null != contextCl) {
					try {
						c = Class.forName(jsseProviderName, true, contextCl);
					} catch (ClassNotFoundException e) {
						throw new RuntimeException("cannot find JSSE security provider " + jsseProviderName + ": " + e, e);
					}
				}
			}
			try {
				if (null == c) {
					throw new ClassNotFoundException("Couldn't load " + jsseProviderName + " with own cl=" + cl + " or contextCL = " + Thread.currentThread().getContextClassLoader());
				}
				logger.info("Initializing JSSE's crypto provider {} in default mode", c);

				// newInstance needs a public no-argument constructor; any failure to create or
				// insert the provider is rethrown unchecked, which makes loading this class fail.
				jsseProvider = (Provider)c.newInstance();

				// Now insert. request that it is the first one
				Security.insertProviderAt(jsseProvider, 1);

			} catch( Exception e) {
				throw new RuntimeException("cannot initialize JSSE security provider: " + e, e);
			}
		}
	}

    public SecurityVendor_j2se() {
    	this(null,false);
    }

	public SecurityVendor_j2se(SecureRandom sr, boolean fipsMode) {
		// FIPS mode is refused before the shared generator is touched, so a rejected call leaves
		// the previous generator in place.
		if (fipsMode) {
			throw new UnsupportedOperationException("FIPS mode");
		}

		if (sr != null) {
			secureRandom = sr;
		} else {
			// SHA1PRNG comes from the most preferred provider offering it. It is then given 16
			// more bytes from generateSeed, which add to its seed rather than replace it.
			try {
				// init secure random
				secureRandom = SecureRandom.getInstance("SHA1PRNG");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("Missing SHA1PRNG Secure Random: " + e.getMessage() );
			} catch (Exception e) {
				throw new RuntimeException("cannot initialize RNG: " + e.getMessage() );
			}
			byte[] seed = secureRandom.generateSeed(16);
			secureRandom.setSeed(seed);
		}
	}

	@Override
	public String getJCEProvider(int cryptoUsage) {
		// Usage 1 is served by SunJCE by name; every other value, including unknown ones, gets the
		// JSSE provider's name.
		if (cryptoUsage == 1) {
			return "SunJCE";
		} else {
			return jsseProvider.getName();
		}
	}

    @Override
	public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
	public Identity allocateIdentity() throws AXSecurityException {
        return new KeyStoreIdentityImpl();
    }

    @Override
	public Cert allocateCert() throws AXSecurityException {
        return new CertImpl();
    }

	@Override
	public PK allocatePK() throws AXSecurityException {
        return new PrivateKeyImpl();
    }

    @Override
	public TrustedCerts allocateTrustedCerts()
            throws AXSecurityException {
        return new TrustedCertsImpl();
    }

    @Override
	public ShroudedPK allocateShroudedPK()
            throws AXSecurityException {
        return new ShroudedPKImpl();
    }

    @Override
	public CSR allocateCSR()
            throws AXSecurityException {
        try {
			// CSRImpl is loaded reflectively, so a missing class or missing dependency surfaces as
			// an AXSecurityException when this method is called rather than when this class loads.
			return (CSR) Class.forName("com.tibco.security.impl.j2se.CSRImpl").newInstance();
		} catch (NoClassDefFoundError | ReflectiveOperationException e) {
			throw new AXSecurityException("Unsupported in this release? Check that all libraries are installed " + e);
		}
    }

	@Override
	public X509Verifier getX509Verifier() throws AXSecurityException
        {
                return new X509VerifierImpl();
        }

	@Override
	public EncryptedByteArray allocateEncryptedByteArray()
            throws AXSecurityException {
        // Gets the shared static generator current at the time of the call.
        return new EncryptedByteArrayImpl(secureRandom);
    }

	@Override
	public EncryptedStringBuffer allocateEncryptedStringBuffer()
        throws AXSecurityException {
    	return new EncryptedStringBufferImpl();
	}


    @Override
	public byte[] derToPem(byte[] der, String header, String footer) throws AXSecurityException
	{
		// The header, the Base64 body and the footer are written in that order, each followed by
		// lineSeparator; a null header or footer is left out.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
            if (header != null) {
                buf.write(header.getBytes());
                buf.write(lineSeparator);
            }
			buf.write(Base64.encode(der).getBytes());
            buf.write(lineSeparator);
            if (footer != null) {
                buf.write(footer.getBytes());
                buf.write(lineSeparator);
            }
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		return buf.toByteArray();
	}

	@Override
	public Provider getProvider() {
		return jsseProvider;
	}

	@Override
	public boolean isFIPSMode() {
		return false;
	}

}
