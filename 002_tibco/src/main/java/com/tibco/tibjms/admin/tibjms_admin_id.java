/*
 * Package-private build constants for the admin library; Version.main prints only banner, and the
 * other fields restate its values.
 */
package com.tibco.tibjms.admin;

class tibjms_admin_id {
    static final String banner =
        "\nTIBCO Enterprise Message Service Admin API" +
        "\nCopyright 2003-2010 by TIBCO Software Inc." +
        "\nAll rights reserved." +
        "\n\nVersion 6.0.0 V8 6/28/2010\n";
    static final String version        = "6.0.0";
    static final String build_date     = "6/28/2010";
    /**
     * These three integers split the version string, so change them together with version and
     * banner.
     */
    static final int    version_major  = 6;
    static final int    version_minor  = 0;
    static final int    version_update = 0;
    static final int    build          = 8;
}
