/*
 * Command-line entry point that prints the build banner to stdout.
 */
package com.tibco.tibjms;

public class version
{
    private version()
    {
    }
    
    public static void main(String args[])
    {
        System.out.println(tibjms_id.banner);
    }

}
