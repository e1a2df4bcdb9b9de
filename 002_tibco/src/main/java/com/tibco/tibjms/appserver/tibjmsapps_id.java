/*
 * Package-private build constants for the application server adapters; version.main prints only
 * banner, and the other fields restate the same values.
 */
package com.tibco.tibjms.appserver;

class tibjmsapps_id {
    static final String banner =
        "\nTIBCO Enterprise Message Service Application Server Adapters" +
        "\nCopyright 2003-2010 by TIBCO Software Inc." +
        "\nAll rights reserved." +
        "\n\nVersion 6.0.0 V8 6/28/2010\n";
    static final String version        = "6.0.0";
    static final String build_date     = "6/28/2010";
    /**
     * The major, minor and update integers repeat the version string and must be changed along
     * with it.
     */
    static final int    version_major  = 6;
    static final int    version_minor  = 0;
    static final int    version_update = 0;
    static final int    build          = 8;
}
