/*
 * Prints the banner from tibjms_id to standard output when run.
 */
package com.tibco.tibjms;

public class version
{
    private version() {}

    static public void main(String args[]) {
        System.out.println(tibjms_id.banner);
    }
}
