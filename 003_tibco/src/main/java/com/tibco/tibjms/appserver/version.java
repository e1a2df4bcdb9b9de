/*
 * Prints the adapter banner when run; the private constructor prevents instantiation.
 */
package com.tibco.tibjms.appserver;

/**
 * Version utility class
 *
 */

public class version {

	private	version(){}

    public static void
    main(String[] args)
    {
        System.out.println(tibjmsapps_id.banner);
    }
}
