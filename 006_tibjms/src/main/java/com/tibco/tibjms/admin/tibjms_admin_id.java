package com.tibco.tibjms.admin;

/*
 * This file is used to track the version of the tibjms admin library
 * and contains no code
 */

class tibjms_admin_id
{

    static final String banner =
        "\n" +
        "TIBCO Enterprise Message Service Admin API\n" +
        "Copyright 2002-2022 by TIBCO Software Inc.\n" +
        "All rights reserved.\n\n" +
        "Version 10.2.0 V5 2022-09-30\n";

    /**
     * The banner text, this string and build_date repeat the same values, so they must change
     * together or the reported version will disagree.
     */
    static final String version = "10.2.0";
    static final String build_date = "2022-09-30";
    /**
     * These three numbers must equal the dotted parts of version; build matches the "V" number in
     * the banner.
     */
    static final int version_major = 10;
    static final int version_minor = 2;
    static final int version_update = 0;
    static final int build = 5;
}
