package com.tibco.tibjms.admin;

import java.util.Map;

/**
 * Represents FTL third party parameters.
 *
 */
public class FTLParams extends ThirdPartyParams {
 /* FTL parameter key names */
    // String
    public static final String FTL_URL = "ftl_url";
    // String
    public static final String FTL_USERNAME = "ftl_un";
    // int
    public static final String FTL_LOG_LEVEL = "ftl_ll";
    // int
    public static final String FTL_DISCARD_POLICY = "ftl_dp";
    // int
    public static final String FTL_DISCARD_AMOUNT = "ftl_da";
    // int
    public static final String FTL_MAX_EVENTS = "ftl_me";
    // string
    public static final String FTL_TRUSTFILE = "ftl_tf";
    
    /**
     * The annotation sits above the type comment and still applies to FTL_URL_SECONDARY.
     */
    @Deprecated
    // String
    public static final String FTL_URL_SECONDARY = "ftl_url_sec";
    
    

    /**
     * Creates an instance of FTLParams with the existing map.
     */
    protected FTLParams (Map map) {
        // "ftl" is the parameter prefix passed to ThirdPartyParams.
        super (map, "ftl");
    }

}
