/*
 * Registers the IBMJCE provider and serves it for every crypto usage, along with IBM-backed
 * identities, certificates, keys, CSRs, verifiers and encrypted buffers. The provider and random
 * generator are static and shared by all instances. The first installation sets the provider and
 * later calls return early, while each constructor call replaces the shared generator. FIPS mode
 * is never reported, and derToPem writes DER bytes as Base64 text between optional header and
 * footer lines.
 */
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
import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.impl.ibm.ChainVerifierImpl;
import com.tibco.security.impl.ibm.CSRImpl;
import com.tibco.security.impl.ibm.CertImpl;
import com.tibco.security.impl.ibm.EncryptedByteArrayImpl;
import com.tibco.security.impl.ibm.EncryptedStringBufferImpl;
import com.tibco.security.impl.ibm.KeyStoreIdentity;
import com.tibco.security.impl.ibm.PrivateKeyHolder;
import com.tibco.security.impl.ibm.ShroudedPKImpl;
import com.tibco.security.impl.ibm.TrustedCertsImpl;

import java.io.ByteArrayOutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

/**
 * A security vendor for IBM's crypto API.
 */

public class SecurityVendor_ibm extends SecurityContext
{
	// The IBM crypto Provider
	static Provider ibmProvider;
	/**
	 * Shared by all instances and handed to each encrypted byte array, so a later constructor call
	 * changes the generator used by allocations made after it.
	 */
	static SecureRandom secureRandom=null;
	public static final String JSSE_PROPERTY_STRING = "jsse.providerClass";

    /**
     * Installs the provider at most once; after ibmProvider is set, further calls return at once.
     */
    private synchronized void installIbmProvider(boolean fipsMode) {
    	if (ibmProvider!=null) {
    		return ;
    	}

        Provider[] providers = Security.getProviders();

        // getProviders index 1 is list position 2, the same slot the insert below uses, so an
        // IBMJCE found there by class name is taken as already installed.
        if ( (providers.length > 1) &&
             ("com.ibm.crypto.provider.IBMJCE".equals(
                        providers[1].getClass().getName())) ) {
            ibmProvider = providers[1];
            logger.info("IBM Crypto provider already installed");
        } else {
			try {
				logger.info("Initializing IBM crypto provider in default mode");

				// insertProviderAt is 1-based, so position 2 puts the new provider right after the
				// first one; any failure becomes an unchecked RuntimeException carrying only the
				// message.
				ibmProvider = new IBMJCE();

				// now install the provider at position 2
				Security.insertProviderAt(ibmProvider, 2); 
			}
			catch( Exception e)
			{
				throw new RuntimeException("cannot initialize security provider: " + e.getMessage() );
			}
		}

    }

    public SecurityVendor_ibm() {
    	this(null,false);
    }

	public SecurityVendor_ibm(SecureRandom sr, boolean fipsMode) {
		installIbmProvider(fipsMode);
		// Without a caller-supplied generator, an IBMSecureRandom is taken from IBMJCE. It is then
		// given 16 more bytes from its own generateSeed; setSeed adds to its seed rather than
		// replacing it.
		if (null == sr) {

	        try {
				// init secure random
				secureRandom = SecureRandom.getInstance("IBMSecureRandom", "IBMJCE");

				byte[] seed=secureRandom.generateSeed(16);
				secureRandom.setSeed(seed);
			} catch (Exception e) {
				throw new RuntimeException("cannot initialize RNG: " + e.getMessage() );
			}
		} else {
			secureRandom = sr;
		}
	}

	/**
	 * Returns the IBM provider's name for every cryptoUsage value.
	 */
	public String getJCEProvider(int cryptoUsage) {
		return ibmProvider.getName();
	}

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    public Identity allocateIdentity() throws AXSecurityException {
        return new KeyStoreIdentity();
    }

    public Cert allocateCert() throws AXSecurityException {
        return new CertImpl();
    }

	public PK allocatePK() throws AXSecurityException {
        return new PrivateKeyHolder();
    }

    public TrustedCerts allocateTrustedCerts()
            throws AXSecurityException {
        return new TrustedCertsImpl();
    }

    public ShroudedPK allocateShroudedPK()
            throws AXSecurityException {
        return new ShroudedPKImpl();
    }

	public CSR allocateCSR()
            throws AXSecurityException {
        return new CSRImpl();
    }

	public X509Verifier getX509Verifier() throws AXSecurityException
        {
                return new ChainVerifierImpl();
        }

	public EncryptedByteArray allocateEncryptedByteArray()
            throws AXSecurityException {
        // Gets the shared static generator current at the time of the call.
        return new EncryptedByteArrayImpl(secureRandom);
    }

	public EncryptedStringBuffer allocateEncryptedStringBuffer()
        throws AXSecurityException {
    	return new EncryptedStringBufferImpl();
	}

	public byte[] derToPem(byte[] der, String header, String footer) throws AXSecurityException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
            if (header != null) {
                buf.write(header.getBytes());
                buf.write(L);
            }
			// The whole Base64 string is written as one block, followed by L, between the optional
			// header and footer.
			buf.write(Base64.encode(der).getBytes());
            buf.write(L);
            if (footer != null) {
                buf.write(footer.getBytes());
                buf.write(L);
            }
		} catch (Exception e) {
			throw new AXSecurityException(e);
		}
		return buf.toByteArray();
	}

	@Override
	public Provider getProvider() {
		return ibmProvider;
	}

	@Override
	public boolean isFIPSMode() {
		return false;
	}

}
