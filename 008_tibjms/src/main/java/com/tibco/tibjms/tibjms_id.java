/*
 * Fixed product identity values: a banner text, plus the version as a string and as numeric parts.
 */
package com.tibco.tibjms;

class tibjms_id
{
    /**
     * Printed as is by version.main.
     */
    final static String banner =
        "\nTIBCO Enterprise Message Service\n" +
        "Copyright 2003-2021 by TIBCO Software Inc.\n" +
        "All rights reserved.\n\n" +
        "Version 10.1.0 V4 11/9/2021\n";

    final static String version = "10.1.0";
    final static String build_date = "11/9/2021";

    final static int	version_major	=	10;
    final static int	version_minor	=	1;
    final static int	version_update	=	0;
    final static int build              =   4;
}
