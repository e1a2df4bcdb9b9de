/*
 * Adds a package name to the java.protocol.handler.pkgs system property, joined with "|", and
 * skips the append when the name already occurs anywhere in the current value.
 */
package com.tibco.security.ssl.diag;

public class ProtocolHandlers
{
  public static void registerPackage(String paramString)
  {
    String str1 = "java.protocol.handler.pkgs";
    String str2 = System.getProperty(str1);

    if (str2 == null)
      System.setProperty(str1, paramString);
    else if (str2.indexOf(paramString) == -1)
      System.setProperty(str1, str2 + "|" + paramString);
  }
}
