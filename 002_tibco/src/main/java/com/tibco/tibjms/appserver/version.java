package com.tibco.tibjms.appserver;

/**
 * Utility class for printing version information.
 */
public class version {

    /**
     * Private so the class is never instantiated; only main is used.
     */
    private version() {}

    public static void main(String args[]) {
        // prints version and build information
        System.out.println(tibjmsapps_id.banner);
    }

}
