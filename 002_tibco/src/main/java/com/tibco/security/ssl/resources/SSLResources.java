/*
 * Provides a ListResourceBundle whose keys are decimal strings of numeric cipher codes and whose
 * values are cipher suite names, so a code can be looked up as text. The keys use the same numbers
 * as JSSEUtil's codes: 0x14 there is key "20" here, which names TLS_RSA_WITH_AES_128_CBC_SHA.
 */
package com.tibco.security.ssl.resources;

import java.util.ListResourceBundle;

public class SSLResources extends java.util.ListResourceBundle {
  /**
   * Each row is a {key, value} pair in the form getContents must supply. Keys 100, 101 and 102
   * each appear twice, and ListResourceBundle loads the rows into a map in order, so the later
   * row's name is the one returned for those keys.
   */
  public static final String[][] resources = {
      {String.valueOf(0), "SSL_NULL_WITH_NULL_NULL"},
      {String.valueOf(3),
       "SSL_RSA_EXPORT_WITH_RC4_40_MD5"},
      {String.valueOf(4), "SSL_RSA_WITH_RC4_128_MD5"},
      {String.valueOf(5), "SSL_RSA_WITH_RC4_128_SHA"},
      {String.valueOf(6),
                      "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5"},
      {String.valueOf(7),
                      "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"},
      {String.valueOf(8), "SSL_RSA_WITH_DES_CBC_SHA"},
      {String.valueOf(9),
                      "SSL_RSA_WITH_3DES_EDE_CBC_SHA"},
      {String.valueOf(20), "TLS_RSA_WITH_AES_128_CBC_SHA"},
      {String.valueOf(21), "TLS_RSA_WITH_AES_256_CBC_SHA"},
      {String.valueOf(100),"SSL_DSS_EXPORT_WITH_DES_40_CBC_SHA"},
      {String.valueOf(101),"SSL_DHE_DSS_WITH_DES_CBC_SHA"},
      {String.valueOf(102),"SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"},
      {String.valueOf(100), "SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA"},
      {String.valueOf(101), "SSL_DHE_DSS_WITH_DES_CBC_SHA"},
      {String.valueOf(102), "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA"},
      {String.valueOf(120),"TLS_DHE_DSS_WITH_AES_128_CBC_SHA"},
      {String.valueOf(121),"TLS_DHE_DSS_WITH_AES_256_CBC_SHA"},
      {String.valueOf(210), "SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA"},
      {String.valueOf(211), "SSL_DHE_RSA_WITH_DES_CBC_SHA"},
      {String.valueOf(212), "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA"},
      {String.valueOf(220),"TLS_DHE_RSA_WITH_AES_128_CBC_SHA"},
      {String.valueOf(221),"TLS_DHE_RSA_WITH_AES_256_CBC_SHA"},     
      {String.valueOf(1), "SSL_RSA_WITH_NULL_MD5"},
      {String.valueOf(2), "SSL_RSA_WITH_NULL_SHA"}
      
  };

  /**
   * Returns the shared array itself.
   */
  public Object[][] getContents() {
    return resources;
  }
}
