/*
 * Holds constants describing this adapter build; version.main prints banner, and the numeric
 * major, minor and update fields match the version string.
 */
package com.tibco.tibjms.appserver;

class tibjmsapps_id
{
static final String banner =
"\nTIBCO Enterprise Message Service Application Server Adapters\n" + 
"Copyright 2003-2011 by TIBCO Software Inc.\n" + 
"All rights reserved.\n\n" + 
"Version 6.1.0 V6 8/4/2011\n";
static final String version = "6.1.0";
static final String build_date = "8/4/2011";
static final int version_major = 6;
static final int version_minor = 1;
static final int version_update = 0;
static final int build = 6;
}
