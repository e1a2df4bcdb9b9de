/*
 * Holds the product's identification constants as package-private static finals: a multi-line
 * banner string, plus the version as text and as separate numeric parts, for other classes in the
 * package to read.
 */
package com.tibco.tibrv;

class tibrvjms_id {

    /**
     * The banner begins and ends with a newline, so printing it with println leaves blank lines
     * around the text.
     */
    static final String
                    banner          =   "\n" +
                                        "TIBCO Rendezvous via JMS transport\n" +
                                        "Copyright 2003-2010 by Example Vendor Corp.\n" +
                                        "All rights reserved.\n" +
                                        "\n" +
                                        "Version 6.0.0 V8 6/28/2010\n"
                                        ;

    static final String
                    version         =   "6.0.0"
                                        ;

    static final String
                    build_date      =   "6/28/2010"
                                        ;

    /**
     * Major, minor and update together make up the dotted version string above: 6, 0 and 0 give
     * "6.0.0".
     */
    static final int
                    version_major   =   6
                                        ;

    static final int
                    version_minor   =   0
                                        ;

    static final int
                    version_update  =   0
                                        ;

    static final int
                    build           =   8
                                        ;

}

/* end of file */
