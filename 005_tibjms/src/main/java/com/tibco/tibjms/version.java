/*
 * Command-line entry point that prints the tibjms_id banner to standard output.
 */
package com.tibco.tibjms;

public class version {
    private version() {}

    public static void main(String[] s) {
        System.out.println(tibjms_id.banner);
    }
}
