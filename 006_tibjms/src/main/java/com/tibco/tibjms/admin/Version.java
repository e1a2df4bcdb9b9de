/*
 * Prints a fixed version banner to standard output when run as a program; command-line arguments
 * are ignored and nothing is read at run time.
 */
package com.tibco.tibjms.admin;

/**
 * Prints version information
 */
public class Version
{
    static public void main(String [] args)
    {
        System.out.println("\nTIBCO Enterprise Message Service Admin API\n" +
                "Copyright 2002-2022 by TIBCO Software Inc.\n" + 
                "All rights reserved.\n\n" +

                "Version 10.2.0 V5 2022-09-30\n");
    }
}
