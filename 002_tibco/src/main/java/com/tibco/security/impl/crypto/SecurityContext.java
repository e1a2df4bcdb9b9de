/*
 * Keeps one process-wide security vendor object that hands the rest of the code its factory
 * methods for identities, certificates, keys, requests and encrypted buffers. The vendor class
 * name is a fixed class-name prefix followed by the vendor string. That class is built
 * reflectively through its public (SecureRandom, boolean) constructor. getInstance creates it
 * lazily from the global security settings on first use. The static init methods share the
 * volatile singleton and synchronize on the class, but the three-argument init replaces any
 * existing instance while the no-argument one leaves it alone.
 */
package com.tibco.security.impl.crypto;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.EncryptedByteArray;
import com.tibco.security.EncryptedStringBuffer;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.TrustedCerts;
import com.tibco.security.X509Verifier;

import java.lang.reflect.Constructor;
import java.security.Provider;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class SecurityContext
{
	/**
	 * Assigned only after a vendor constructor returns, so a failed init leaves the previous
	 * instance, or null, in place.
	 */
	protected static volatile SecurityContext singleton=null;

	static final protected Logger logger=LoggerFactory.getLogger("com.tibco.security.impl.ooOO");

	private static final String FIPS_PROPERTY = "com.tibco.security.FIPS";

	public static final String IGNORE_PRNG_IN_FIPS = "com.tibco.security.IgnorePRNGinFIPS";
	public static final String ADD_ENTRUST_LAST = "com.tibco.security.EntrustLast";

	public static final int KEY_MANAGEMENT = 0;
	public static final int SYMMETRIC_ENCRYPTION = 1;
	public static final int CERTIFICATE_MANAGEMENT = 2;

	/**
	 * Platform line separator encoded with the default charset; if reading it throws (a null
	 * property makes getBytes fail), the fallback is a single newline byte.
	 */
	static final protected byte lineSeparator[];
	static {
		byte b[];
		try
		{
			String t_system_separator=System.getProperty("line.separator");
			b=t_system_separator.getBytes();
		}
		catch(Exception e)
		{
			logger.error("line.separator", e);
			b=new byte[]{10};
		}
		lineSeparator=b;
	}


	public synchronized static boolean isInitialized()
	{
		if (singleton != null)
			return true;

		return false;
	}

        public synchronized static void init() {
                // Returning at once when a vendor exists means repeated getInstance calls neither
                // read the settings again nor replace the instance.
                if (singleton != null)
                    return;

                try {
            		init(TIBCOSecurity.getVendor(),
            				TIBCOSecurity.getExternalSecureRandom(),
            				TIBCOSecurity.getFIPSMode());
                
                } catch (Exception e) {
                	// Checked AXSecurityException and any other failure become an unchecked
                	// RuntimeException, so getInstance callers need no throws clause but see
                	// initialization errors on first use.
                	logger.error("While initializing security vendor", e);
                	throw new RuntimeException("While initializing security vendor", e);
                }

        }
	public static void init(String vendor, SecureRandom random) throws AXSecurityException
	{
		init(vendor, random, false);
	}

	public synchronized static void init(String vendor,
										 SecureRandom random,
										 boolean fipsmode)
		throws AXSecurityException
	{
		if (vendor==null)
			throw new AXSecurityException("null vendor specified in init()");

		try
		{
                        // A true argument always wins; only a false one can be switched on by the
                        // system property, e.g. -Dcom.tibco.security.FIPS=true.
                        if(fipsmode==false)
                            fipsmode=Boolean.getBoolean(FIPS_PROPERTY);

			if (fipsmode && random != null) {
				// an external PRNG is only dropped in FIPS mode when explicitly allowed
				if (Boolean.getBoolean(IGNORE_PRNG_IN_FIPS)) {
					logger.error("Ignoring external PRNG in FIPS mode");
					random = null;
				} else {
					// This exception is thrown inside the try, so the catch below rewraps it with
					// the vendor name and library version.
					throw new AXSecurityException("Can't specify both FIPS mode and external PRNG");
				}
			}

			// the vendor implementation is looked up by name and built reflectively
			Class<? extends SecurityContext> c = Class.forName
								("com.tibco.security.providers.SecurityVendor_" + vendor)
								.asSubclass(SecurityContext.class);
			Constructor<? extends SecurityContext> ct = c.getConstructor
								(new Class[]{SecureRandom.class, boolean.class});
			// The constructor gets the possibly nulled random and the final FIPS flag; a missing
			// class, wrong type or missing constructor surfaces as an exception caught below.
			singleton = ct.newInstance
								(new Object[]{random, (fipsmode ? Boolean.TRUE : Boolean.FALSE)});
		}
		catch(Exception e)
		{
			logger.error("Cannot initialize security vendor", e);

			throw new AXSecurityException("Cannot initialize security vendor " + vendor + ": " + e +
                                                      " (TIBCrypt " + cryptoVersion.getVersion() + ")",
                                                      e);
		}

	}

	abstract public SecureRandom getSecureRandom();

	abstract public String getJCEProvider(int iKeyUsage);

	public static SecurityContext getInstance()
	{
		init();
		return singleton;
	}

	abstract public Identity allocateIdentity()
		throws AXSecurityException;
    abstract public Cert allocateCert()
		throws AXSecurityException;
    abstract public PK allocatePK()
		throws AXSecurityException;
    abstract public ShroudedPK allocateShroudedPK()
		throws AXSecurityException;
    abstract public TrustedCerts allocateTrustedCerts()
		throws AXSecurityException;
    abstract public X509Verifier getX509Verifier()
		throws AXSecurityException;
    abstract public CSR allocateCSR()
		throws AXSecurityException;
    abstract public EncryptedByteArray allocateEncryptedByteArray()
		throws AXSecurityException;
    abstract public EncryptedStringBuffer allocateEncryptedStringBuffer()
		throws AXSecurityException;
    abstract public byte[] derToPem(byte[] derdata, String startLabel, String endLabel)
		throws AXSecurityException;

	abstract public Provider getProvider();
        abstract public boolean isFIPSMode();
}
