package com.tibco.tibjms.admin;

/**
 * Version utility class
 *
 */
public class Version {
// add main method for version info
public static void
main(String[] args)
{
  // Prints the banner text only.
  System.out.println(tibjms_admin_id.banner);
}
}
