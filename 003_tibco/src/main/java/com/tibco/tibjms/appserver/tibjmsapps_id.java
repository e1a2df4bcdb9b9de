/*
 * Package-level constants for the application server adapters' banner text and its version and
 * build numbers; the version class prints the banner when run.
 */
package com.tibco.tibjms.appserver;

class	tibjmsapps_id {

  final static String banner = 
"\nTIBCO Enterprise Message Service Application Server Adapters"
+ "\nCopyright 2003-2014 by Acme Corp."
+ "\nAll rights reserved.\n"
+ "\n" + "Version 8.1.0 V10 4/11/2014\n";

  final static String version = "8.1.0";
  final static String build_date = "4/11/2014";
  final static int version_major = 8;
  final static int version_minor = 1;
  final static int version_update = 0;
  final static int build = 10;
}
