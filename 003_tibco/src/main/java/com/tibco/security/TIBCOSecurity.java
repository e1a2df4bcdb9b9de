package com.tibco.security;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.impl.crypto.SecurityContext;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cryptography layer vendor selection class.
 */
public final class TIBCOSecurity {

	/**
	 * J2SE-default
	 */
	public static final String J2SE_DEFAULT = "j2se-default";
	/**
	 * J2SE
	 */
	public static final String J2SE_PROVIDER = "j2se";
	/**
	 * IBM
	 */
	public static final String IBM_PROVIDER = "ibm";
	/**
	 * Entrust
	 */
	public static final String ENTRUST61_PROVIDER = "entrust61";
	
	/**
	 * The static initializer always sets this, so it is non-null from class load unless init is
	 * given null.
	 */
	private static String vendor = null;

	// externally supplied secure random, if any
	static SecureRandom externalSecureRandom = null;
	private static final String ENTRUST61_VENDOR_NAME =ENTRUST61_PROVIDER;
    /**
     * The static initializer leaves this set, so the first init call still takes effect.
     */
    private static boolean uninitialized = true; // so that init() actually does something
    
    private static boolean fipsMode = false;
    private static final Logger logger = LoggerFactory.getLogger(TIBCOSecurity.class);

    // picks the default vendor from the system property, the available libraries or the JVM vendor
    static {
    	// The choice order is system property, then the Entrust initializer class if the context
    	// class loader can load it, then "ibm" if java.vendor contains "ibm", else "j2se". Loading
    	// that class also runs its static initializer.
    	String vendorName = System.getProperty("TIBCO_SECURITY_VENDOR");
    	if (vendorName != null && vendorName.length() != 0) {
    		logger.debug("system property set to " + vendorName);
    	} else {
    		try {
    			Class<?> initializerClass = Class.forName("com.entrust.toolkit.security.provider.Initializer", true,
    					Thread.currentThread().getContextClassLoader());
    			vendorName = ENTRUST61_VENDOR_NAME;
    			logger.debug("no system property set, defaulting to " + vendorName
    					+ " since got " + initializerClass);
    		} catch (ClassNotFoundException e) {
    			String javaVendor = System.getProperty("java.vendor");
    			if (javaVendor != null && javaVendor.toLowerCase().contains("ibm")) {
    				vendorName = IBM_PROVIDER;
    			} else {
    				vendorName = J2SE_PROVIDER;
    			}
    			if (logger.isDebugEnabled()) {
    				logger.debug("no system property set, defaulting to " + vendorName
    						+ " since other lib couldn't be loaded by Thread.currentThread().getContextClassLoader()="
    						+ Thread.currentThread().getContextClassLoader());
    			}
    		}
    	}
    	vendor = vendorName;
    }

    /**
     * This is not synchronized. A later call replaces the value, and null clears it.
     */
    public static void setExternalSecureRandom(SecureRandom site)
    {
    	externalSecureRandom = site;
    }

    public static SecureRandom getExternalSecureRandom() {
    	return externalSecureRandom;
    }
 
    /**
     * Determines whether FIPS mode is active.
     * @return whether FIPS mode is active
     */
    public static boolean getFIPSMode(){
        return fipsMode;
    }

    

    
    /**
     * Returns whether the vendor has been set
     * @return boolean indicating whether a vendor is set
     * 
     * @deprecated The vendor is already set by the static initializer, so this does not tell
     * whether init(String) has been called.
     */
    @Deprecated
    public synchronized static boolean isInitialized() {
    	logger.debug("isInitialized()="+(vendor != null));
    	if (vendor != null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public synchronized static String getVendor() {
    	logger.debug("getVendor()="+vendor);
    	return vendor;
    }
    
    /**
     * Initializes the security library to use a specified underlying crypto 
     * implementation. 
     * Only the first call has an effect.
     *
     * @param vendorName the name of the crypto vendor.
     * See {@link #J2SE_DEFAULT}, {@link #J2SE_PROVIDER}, and {@link #ENTRUST61_PROVIDER} .
     * @exception AXSecurityException thrown in case of error
     * @see TIBCOSecurity#J2SE_DEFAULT
     */
	public static void init(String vendorName)
		throws AXSecurityException
    {
		// The random already set is passed on, so an earlier setExternalSecureRandom call is kept.
		init(vendorName, false, getExternalSecureRandom());
    	return;
    }
    
	/**
     * Initializes the security library to use a specified underlying crypto 
     * implementation. 
     * Only the first call has an effect.
     *
     * @param vendorName the name of the crypto vendor.
     * See {@link #J2SE_DEFAULT}, {@link #J2SE_PROVIDER}, and {@link #ENTRUST61_PROVIDER} .
     * @param externalSecureRandom an alternative to the PRNG if provided.
     * @exception AXSecurityException thrown in case of error
     * @see TIBCOSecurity#J2SE_DEFAULT
     */
    public static void init(String vendorName, SecureRandom externalSecureRandom)
    		throws AXSecurityException
    {
    	init(vendorName, false, externalSecureRandom);
    	return;
    }
    /**
     * Initializes the security library to use a specified underlying crypto 
     * implementation. 
     * Only the first call has an effect.
     *
     * @param vendorName the name of the crypto vendor.
     * See {@link #J2SE_DEFAULT}, {@link #J2SE_PROVIDER}, and {@link #ENTRUST61_PROVIDER}.
     * @exception AXSecurityException thrown in case of error
     * @see TIBCOSecurity#J2SE_DEFAULT
     * @deprecated The boolean parameters are ignored.
     */
    @Deprecated
	public static void init(String vendorName, boolean setHardwareMode, boolean optimized, boolean io)
			throws AXSecurityException {
		// This passes null, so this path never installs an external random.
		init(vendorName, false, null);
	}
    
    /**
     * Initializes the security library to use a specified underlying crypto 
     * implementation. 
     * The setHardwareMode, optimized and io parameters are ignored.
     * Only the first call has an effect.
     *
     * @param vendorName the name of the crypto vendor.
     * See {@link #J2SE_DEFAULT}, {@link #J2SE_PROVIDER}, and {@link #ENTRUST61_PROVIDER}.
     * @param setHardwareMode ignored
     * @param optimized ignored
     * @param io ignored
     * @param externalSecureRandom an alternative to the PRNG if provided.
     * @exception AXSecurityException thrown in case of error
     * @see TIBCOSecurity#J2SE_DEFAULT
     * @deprecated The boolean parameters are ignored.
     */
	@Deprecated
	public static void init(String vendorName, boolean setHardwareMode,
			boolean optimized, boolean io, SecureRandom externalSecureRandom)
			throws AXSecurityException {
		init(vendorName, false, externalSecureRandom);
	}
    

    /**
     * Only the first call records the vendor and the FIPS flag. Later calls only check that FIPS
     * is not requested after a non-FIPS start.
     */
    public synchronized static void init(String vendorName,boolean setHardwareMode, SecureRandom externalSecureRandomParam)
    		throws AXSecurityException
    {
        	if ( uninitialized)
        	{
                if (externalSecureRandomParam != null)
                {
                    // The random is rejected in FIPS mode unless the system property
                    // com.tibco.security.IgnorePRNGinFIPS is true. The throw comes before
                    // uninitialized is cleared, so a later call can still initialise.
                    if (setHardwareMode && ! Boolean.getBoolean("com.tibco.security.IgnorePRNGinFIPS"))
                    {
                    	throw new IllegalArgumentException("Can't set external secure random in FIPS mode");
                    }
                    else
                    {
                    	setExternalSecureRandom(externalSecureRandomParam);
                    }
                }
            try{
				if (logger.isTraceEnabled()) {
					// The exception only captures the caller's stack for the trace log.
					logger.trace("Explicitly set vendor to " + vendorName, new Exception ("FOR TRACING ONLY -- NOT AN ERROR"));
				} else if (logger.isDebugEnabled()) {
					logger.debug("Explicitly set vendor to " + vendorName);
				} 
                
            } catch (Throwable t)  {
            	if (logger.isDebugEnabled()) {
    				logger.debug("Explicitly set vendor to " + vendorName);
    			}            	
            }
            
        		vendor = vendorName;
        		
        		// "j2se-default" is resolved to "ibm" or "j2se" from the installed providers, and
        		// any other name is stored as given.
        		if (TIBCOSecurity.J2SE_DEFAULT.equalsIgnoreCase(vendorName)) {	
        			if(isIbmProviderOnly()){
        				vendor = TIBCOSecurity.IBM_PROVIDER;
        			}else{	
        				vendor = TIBCOSecurity.J2SE_PROVIDER;
        			}
        		}
        		
        		fipsMode = setHardwareMode;
        		uninitialized = false;
        		
                
        	}else if (setHardwareMode && ! fipsMode)
            {
        		// Asking for FIPS after a non-FIPS start fails, while asking for non-FIPS after a
        		// FIPS start passes silently.
        		throw new AXSecurityException("Already initialized in non FIPS mode.");
            }
    	return;
    }

    /**
     * Returns the secure random of the underlying crypto provider.
     * @return a SecureRandom instance to use in crypto operations
     */
    public static SecureRandom getSecureRandom()
    {
        return SecurityContext.getInstance().getSecureRandom();
    }

	/**
	 * Returns the major version number of this security toolkit.
	 * @return the major version number of the library
	 */
	public static int getMajorVersion() {
		return parseVersionPart(0);
	}
	
	private static int parseVersionPart(int index) {
		// The version is split on dots. For example, "8.1.0" gives major 8, minor 1 and patch 0.
		// Fewer parts or a non-numeric part throws an unchecked exception.
		return Integer.parseInt(cryptoVersion.getVersion().split("\\.")[index]);
	}

	/**
	 * Returns the minor version number of this security toolkit.
	 * @return the minor version number of the library
	 */
	public static int getMinorVersion() {
		return parseVersionPart(1);
	}

	/**
	 * Returns the patch version number of this security toolkit.
	 * @return the patch level version number of the library
	 */
	public static int getPatchLevel() {
		return parseVersionPart(2);
	}
	
	/**
	 * The version number for this security toolkit in MAJOR.MINOR.POINT format
	 */
	public static final String getVersionString()
	{
		return cryptoVersion.getVersion();
	}

	/**
	 * Prints to standard out the short version string
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		System.out.println(getVersionString());
	}
	
	/**
	 * Returns true if any installed provider name starts with IBM
	 */
	public static boolean isIbmProviderOnly(){
		// This returns true as soon as any provider name starts with "IBM", compared
		// case-insensitively, and false when there are no providers.
		Provider[] securityProviders = Security.getProviders();
		if (securityProviders == null || securityProviders.length == 0) {
			return false;
		}

		for (int n = 0; n < securityProviders.length; n++) {
			String providerName = securityProviders[n].getName();
			if (providerName != null
					&& providerName.toUpperCase().startsWith("IBM")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the FIPS mode from the current provider.
	 * @throws AXSecurityException
	 */
	public static void initProvider() throws AXSecurityException{
		
		// This overwrites the flag recorded by init with the context's own value.
		fipsMode = SecurityContext.getInstance().isFIPSMode();
	    
	}
	
	/**
	 * Sets the FIPS mode from the current provider; the argument is overwritten.
	 */
	public static void initProvider(boolean fipsModeValue) throws AXSecurityException{
		
		fipsMode = fipsModeValue;
		
		fipsMode = SecurityContext.getInstance().isFIPSMode();
	    
	}
	
	/**
	 * Initializes the library with the given vendor in non FIPS mode.
	 * @throws AXSecurityException
	 */
	public static void initProvider(String providerVendor) throws AXSecurityException{
		
		initProvider(providerVendor, false);
	    
	}
	
	/**
	 * Initializes the library with the given vendor and mode.
	 * @throws AXSecurityException
	 */
	public static void initProvider(String providerVendor, boolean setHardwareMode) throws AXSecurityException{
		// init runs first, so the vendor and mode are recorded before the context instance is
		// requested.
		init(providerVendor, setHardwareMode, null);
	    SecurityContext.getInstance();
	}
    
}
