/*
 * Holds the build's version parts and the banner text that version.main prints.
 */
package com.tibco.tibjms;

/* 
* tibjms_id.java
*
* This file contains declarations of the build version for the Java API
*
*/

class tibjms_id
{
    /**
     * The banner starts and ends with a newline, so it prints set apart from the surrounding
     * output.
     */
    static final String  banner        = "\n" +
    						             "TIBCO Enterprise Message Service\n"+
		    					         "Copyright 2003-2008 by TIBCO Software Inc.\n"+
		    					         "All rights reserved.\n" 		    			 +
	    								 "\n" +
							             "Version 4.4.3 V4 3/21/2008" +
					                     "\n";

    static final String  version       = "4.4.3";
    static final String  build_date    = "3/21/2008";

    /**
     * Numeric parts of the dotted version string above.
     */
    static final int     version_major = 4;
    static final int     version_minor = 4;
    static final int     version_update= 3;
    static final int     build         = 4;
}
