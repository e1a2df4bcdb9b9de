/*
 * Holds build identification constants: a banner printed by version's main, plus the release as a
 * string and as separate numbers.
 */
package com.tibco.tibjms;

// ======================================================================
// tibjms_id
// ======================================================================

class tibjms_id
{
    // ------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------
    
    final static String banner =
"\nTIBCO Enterprise Message Service\nCopyright 2003-2006 by TIBCO Software Inc.\nAll rights reserved.\n\nVersion 4.3.0 V15 2/9/2006\n"
    ;

    final static String version     = "4.3.0";
    final static String build_date  = "2/9/2006";

    /**
     * These numeric parts split the string "4.3.0" into major 4, minor 3 and update 0.
     */
    final static int    version_major   = 4;
    final static int    version_minor   = 3;
    final static int    version_update  = 0;
    
    /**
     * Matches the V15 shown in the banner.
     */
    final static int    build           = 15;
        
}
