/*
 * Holds the version constants shown by the client library. The numeric parts repeat the dotted
 * version string, so both must change together.
 */
package com.tibco.tibjms;

class tibjms_id {
    /**
     * Starts and ends with a newline, so it prints as a separate block.
     */
    static final String banner = "\n" +
        "TIBCO Enterprise Message Service\n" +
        "Copyright 2003-2021 by TIBCO Software Inc.\n" +
        "All rights reserved.\n\n" +
        "Version 8.6.0 V6 3/24/2021\n";
        
    static final String version = "8.6.0";
    
    static final String build_date    = "3/24/2021";
    
    static final int version_major = 8;
    static final int version_minor = 6;
    static final int version_update = 0;
    
    // The following is the version_build portion of version in decimal
    static final int build = 6;
}
