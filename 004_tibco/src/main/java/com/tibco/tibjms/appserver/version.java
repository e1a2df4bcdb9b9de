package com.tibco.tibjms.appserver;

/**
 * This is a utility class designed to print out the version string.
 * This class can be used by running the following command.
 * <pre>
 * java com.tibco.tibjms.appserver.version
 * </pre>
 */
 
public class version
{
    /**
     * Private so the class serves only as a command-line entry point.
     */
    private version()
    {
    }
    
    /**
     * Print the version string.
     *
     * @param args this argument is ignored
     *
     */
    public static void main(String args[])
    {
        // Prints only the banner; any arguments are ignored and nothing is parsed.
        System.out.println(tibjmsapps_id.banner);
    }
}
