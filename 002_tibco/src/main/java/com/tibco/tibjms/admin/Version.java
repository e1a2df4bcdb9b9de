package com.tibco.tibjms.admin;

/**
 * Class to print version information.
 * 
 */
public class Version {

    /**
     * Arguments are ignored. It prints the banner constant to standard output.
     */
    public static void main(String args[]) {
      System.out.println(tibjms_admin_id.banner);   
    }
}
