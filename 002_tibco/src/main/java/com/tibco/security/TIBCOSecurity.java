package com.tibco.security;

import com.tibco.crypto.util.cryptoVersion;
import com.tibco.security.impl.ooOO;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation singleton and vendor setting mechanism.
 * 
 * The vendor is taken from the TIBCO_SECURITY_VENDOR system property. If it
 * is not set, the Entrust provider is used when the Entrust toolkit is found
 * on the classpath, otherwise the J2SE provider is used.
 * 
 * The vendor may be set explicitly once via one of the init calls; later
 * calls have no effect, except that requesting FIPS mode after a non-FIPS
 * initialization fails.
 * 
 */
public final class TIBCOSecurity {
    
    /**
     * provider name that asks for the platform default provider(s); it is
     * resolved to {@link #IBM_PROVIDER} or {@link #J2SE_PROVIDER} on init.
     */
    public static final String J2SE_DEFAULT = "j2se-default";
    
    /**
     * provider name for the J2SE providers.
     */
    public static final String J2SE_PROVIDER = "j2se";
    
    /**
     * provider name for the IBM crypto library.
     */
    public static final String IBM_PROVIDER = "ibm";
    
    /**
     * provider name for Entrust 6.1 security provider
     */
    public static final String ENTRUST61_PROVIDER = "entrust61";
    
    /**
     * externally set SecureRandom source 
     */
    static SecureRandom externalSecureRandom = null;
    
    /**
     * Sets the singleton externally configured SecureRandom source.
     */
    public static void setExternalSecureRandom( SecureRandom sr ) {
        externalSecureRandom = sr;
    }
    
    /**
     * Gets the singleton externally configured SecureRandom source.
     * @return the externally configured SecureRandom source or null.
     */
    public static SecureRandom getExternalSecureRandom() {
        return externalSecureRandom;
    }
        
    /** 
     * Indicates whether FIPS mode is in effect
     */
    private static boolean fipsMode = false;
    
    /**
     * Gets the FIPS mode
     * @return indicates whether fips mode is enabled
     */
    public static boolean getFIPSMode()
    {
        return fipsMode;
    }
    
    // logging
    private static final Logger LOG =
        LoggerFactory.getLogger(TIBCOSecurity.class);

    /**
     * @deprecated Returns true once a vendor name is set, which the static
     * initializer always does.
     */
    @Deprecated
    public static synchronized boolean isInitialized() {
        if (vendor != null) {
            return true;
        }
        return false;
    }
        
    /**
     * Get the name of the vendor in use.
     * 
     * @return the vendor name
     */
    
    public static synchronized String getVendor() {
        return vendor;
    }

    /**
     * Initialize with a specific vendor name, using the externally set
     * SecureRandom.
     * 
     * @param vendor name of the vendor
     * @throws AXSecurityException if security lib stack can't be initialized
     * 		   with the given vendor name.
     */
    public static void init(String vendor) throws AXSecurityException {
        init( vendor, false, getExternalSecureRandom() );
    }
	
    /**
     * Initialize with a specific vendor name and a specific secure random. 
     * The SecureRandom will be stored in a singleton that can be retrieved via 
     * TIBCOSecurity.getExternalSecureRandom().
     * 
     * @param vendor name of the vendor: using one of the supported names (TIBCOSecurity.ENTRUST61_PROVIDER,
     *        {@link #IBM_PROVIDER}, and {@link #J2SE_PROVIDER}.
     * @param sr SecureRandom object with an externally initialized, secure
     *        random number generator.
     * @throws AXSecurityException if security lib stack can't be initialized
     * 		   with the given vendor name.
     */
    public static void init(String vendor, SecureRandom sr) throws AXSecurityException {
        init( vendor, false, sr );
    }

    /**
     * Initialize with a specific vendor name and a specific secure random.
     * 
     * The boolean parameters are ignored; FIPS mode is not requested.
     *
     * @param vendor name of the vendor: using one of the supported names (TIBCOSecurity.ENTRUST61_PROVIDER,
     *        {@link #IBM_PROVIDER}, and {@link #J2SE_PROVIDER}.
     * @param fipsMode not used. only here for legacy compatibility.
	 * @param logicalOperation not used. only here for legacy compatibility.
	 * @param certificate not used. only here for legacy compatibility.
	 * @param sr SecureRandom object with an externally initialized, secure
	 *        random number generator.
     * @throws AXSecurityException if security lib stack can't be initialized
     * with the given vendor name.
     * @deprecated use TIBCOSecurity.init( Vendor, boolean, SecureRandom ) instead
     */
	@Deprecated
    public static void init(String vendor, boolean fipsMode, boolean logicalOperation,
    		boolean certificate, SecureRandom sr) throws AXSecurityException {
		init( vendor, false, sr );
	}

    /**
     * Initialize with a specific vendor name.
     * 
     * The boolean parameters are ignored; FIPS mode is not requested.
     * 
     * @param vendor name of the vendor: using one of the supported names (TIBCOSecurity.ENTRUST61_PROVIDER,
     *        {@link #IBM_PROVIDER}, and {@link #J2SE_PROVIDER}.
     * @param fipsMode not used. only here for legacy compatibility.
     * @param logicalOperation not used. only here for legacy compatibility.
     * @param certificate not used. only here for legacy compatibility.
     * @throws AXSecurityException if security lib stack can't be initialized
     * with the given vendor name.
     * @deprecated use TIBCOSecurity.init( Vendor, boolean, SecureRandom ) instead
     */
    @Deprecated
    public static void init(String vendor, boolean fipsMode, boolean logicalOperation,
            boolean certificate) throws AXSecurityException {        
    	init( vendor, false, null );
    }

    /**
     * Initialize with a specific vendor name, a specific secure random, along
     * with<br/>
     * logic indicating whether to run in FIPS mode.
     * 
     * @param vendor name of the vendor: using one of the supported names (TIBCOSecurity.ENTRUST61_PROVIDER,
     *        {@link #IBM_PROVIDER}, and {@link #J2SE_PROVIDER}.
     * @param fipsMode whether to run in FIPS mode. An external SecureRandom is
     *        rejected in FIPS mode unless the com.tibco.security.IgnorePRNGinFIPS
     *        system property is true.
     * @param sr SecureRandom object with an externally initialized, secure
     *        random number generator.
     * @throws AXSecurityException if security lib stack can't be initialized
     * 		   with the given vendor name.
     */
    public static synchronized void init(String vendor, boolean fipsMode, SecureRandom sr)
		throws AXSecurityException {
    	
    	// Only the first call records anything. Later calls ignore vendor and sr.
    	if( allowVendorInit ) {
            
    		if( sr != null ) {
    			
    			// Checked before any state changes, so a call rejected here can be retried.
    			if( fipsMode && (!Boolean.getBoolean("com.tibco.security.IgnorePRNGinFIPS")) )
    				throw new IllegalArgumentException( "Can't set external secure random in FIPS mode" );
    			
    		    setExternalSecureRandom( sr );
    		}
    		
            // The attached exception only records the caller's stack trace in the debug log.
            LOG.debug("Explicitly set vendor to "+vendor, new Exception("FOR TRACING ONLY -- NOT AN ERROR"));
            
            // Written through the class name because the parameter hides the field. The
            // j2se-default name is replaced just below.
            TIBCOSecurity.vendor = vendor;
            
            if( J2SE_DEFAULT.equalsIgnoreCase(vendor) ) {
            	
                vendor = TIBCOSecurity.isIbmProviderOnly() ? IBM_PROVIDER : J2SE_PROVIDER;
                TIBCOSecurity.vendor = vendor;
                
            }
            
            TIBCOSecurity.fipsMode = fipsMode;
            // The later-call branch below can raise an error but never lowers FIPS mode.
            allowVendorInit = false; // once vendor is set to a specific value, 
            						 // it cannot be set to another specific value
        }
        else
        	if( fipsMode && (! TIBCOSecurity.fipsMode) )
        		throw new AXSecurityException("Already initialized in non FIPS mode.");
    }

    /**
     * Returns the SecureRandom of the current implementation.
     */
    public static SecureRandom getSecureRandom() {
        return ooOO.getInstance().getSecureRandom();
    }    

    /**
     * Returns the major version of the package. This is only an informational
     * method.
     * 
     * @return the major version of the TIBCOSecurity package
     */
    public static int getMajorVersion() {
        return versionPart(0);
    }

    /**
     * return the version segment specified (e.g. major version, minor,
     * etc., specified as an array offset)
     *  
     * @param part offset in the version to return
     * 
     * @return version segment specified
     */
    private static int versionPart(int part) {

        // Assumes at least part+1 dot-separated numeric segments. For "1.2.3", part 1 returns 2.
        // Fewer segments throw ArrayIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        String version = cryptoVersion.getVersion();
        String[] parts = version.split("\\.");
        return Integer.parseInt(parts[part]);
    }

    
    /**
     * Returns the minor version of the package. This is only an informational
     * method.
     * 
     * @return the minor version of the TIBCOSecurity package
     */
    public static int getMinorVersion() {
        return versionPart(1);
    }

    /**
     * Returns the TIBCO component patch level. This is only an informational
     * method.
     * 
     * @return the TIBCO component patch level.
     */
    public static int getPatchLevel() {
        return versionPart(2);
    }

    /**
     * Returns the vendor version as a string. This is only an informational
     * method.
     * 
     * @return The package version as a string.
     */
    public static final String getVersionString() {

        return cryptoVersion.getVersion();
    }

    /**
     * Command-line entrant method
     * 
     * @param args command-line arguments
     */
    public static void main(String[] args) {
        System.out.println(getVersionString());
    }

    /**
     * name of the vendor currently in use, one of TIBCOSecurity.ENTRUST61_PROVIDER, 
     * {@link #IBM_PROVIDER}, {@link #J2SE_PROVIDER}, or the explicitly set name.
     */
    private static String vendor;
    
    /**
     * entrust vendor with default secure random, at Entrust 6.1
     */
    private static final String ENTRUST61 = "entrust61";
    
    /** 
     * allow vendor switching until the first explicit vendor setting 
     */
    private static boolean allowVendorInit = true;

    static {
    	// Runs at class load, before any init call. LOG must stay declared above this block
    	// because the block uses it.
    	String vendor = System.getProperty( "TIBCO_SECURITY_VENDOR" );
    	
    	if( vendor != null && vendor.length() != 0 ) {
    		
    		LOG.debug( "system property set to " + vendor );
    	}
    	else {
	        
    		try {
    		    // By default use Entrust security
    		    
	            Class.forName("com.entrust.toolkit.security.provider.Initializer", true, 
	            	Thread.currentThread().getContextClassLoader());
	           
	            vendor = ENTRUST61;
	            LOG.debug("no system property set, defaulting to "+vendor);
	            
	        } catch (ClassNotFoundException ex) {
	        	
	            vendor = J2SE_PROVIDER;
	            LOG.debug("no system property set, defaulting to "+vendor+" since other lib not found in classpath");
	        }        	
		}
        // The local variable hides the field, hence the qualified write.
        TIBCOSecurity.vendor = vendor;
    }
    
    /**
     * Checks whether any installed security provider is an IBM provider.
     */
    public static boolean isIbmProviderOnly()
    {
        Provider[] providers = Security.getProviders();

        if( providers == null || providers.length == 0 )
            return false;
        
        for( int i = 0; i < providers.length; i++ )
        {
            String name = providers[i].getName();
            
            // The match ignores case. Any single matching provider is enough to return true.
            if( name != null && name.toUpperCase().startsWith( "IBM" ) )
                return true;
        }
        
        return false;
    }
    
    /**
     * Sets the FIPS mode from the current implementation.
     * 
     * @throws AXSecurityException if the implementation cannot be loaded.
     */
    public static void initProvider() throws AXSecurityException {
        
        // Overwrites any FIPS flag set earlier by init.
        TIBCOSecurity.fipsMode = ooOO.getInstance().isFIPSMode();
    }
    
    /*
     * Sets the FIPS mode from the current implementation; the given value is
     * overwritten by the implementation's FIPS mode.
     * 
     * @param forceFIPSCompliance requested FIPS mode
     */
    public static void initProvider(boolean forceFIPSCompliance) throws AXSecurityException {
      
      TIBCOSecurity.fipsMode = forceFIPSCompliance;
      TIBCOSecurity.fipsMode = ooOO.getInstance().isFIPSMode();
    }
    
    /**
     * @see #initProvider( String, boolean )
     */
    public static void initProvider(String vendor) throws AXSecurityException {   
    	
    	initProvider(vendor,false);
    }

    /**
     * Will initialize all security library components with the specified
     * vendor and indicates whether to enforce FIPS mode.
     * 
     * @param vendor
     *            name of the vendor to use.
     * 
     * @param forceFipsCompliance
     *            when set to true, FIPS mode is requested.
     * @throws AXSecurityException if security lib stack cannot be successfully
     *             loaded.
     */
    public static void initProvider(String vendor, boolean forceFipsCompliance) throws AXSecurityException{

    	// Sets the vendor before the implementation loads. If init already ran, this vendor is
    	// ignored, and only a FIPS upgrade fails.
    	init( vendor, forceFipsCompliance, null );
    	
        // loads the implementation for the vendor
        ooOO.getInstance();
    }
}
