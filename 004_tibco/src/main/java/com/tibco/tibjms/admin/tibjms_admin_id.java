/*
 * Holds fixed identification constants for the admin API: a printable banner, plus the version as
 * a string and as separate major, minor, update and build numbers with a build date.
 */
package com.tibco.tibjms.admin;

/** @invisible
 */
class tibjms_admin_id {
	final static String banner = 
		"\nTIBCO Enterprise Message Service Admin API\n" +
		"Copyright 2003-2011 by Example Vendor Corp.\n" +
		"All rights reserved.\n\nVersion 6.1.0 V6 8/4/2011\n" ;

    final static String version = "6.1.0";
    final static String  build_date = "8/4/2011";
    final static int version_major = 6;
    final static int version_minor = 1;
    final static int version_update = 0;

    final static int build = 6;
}
