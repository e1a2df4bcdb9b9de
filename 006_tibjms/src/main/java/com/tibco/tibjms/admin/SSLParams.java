/*
 * Holds the SSL settings for an administrative request as a map that keeps only keys starting with
 * "ssl" or "nssl", and writes them into a JMS MapMessage. Both the constructor and setParams hand
 * the filtering to ThirdPartyParams with the "ssl" prefix. fixParams folds flat count-plus-indexed
 * entries into ArrayList values, and pack flattens those lists back out through setList, so both
 * sides use the same key layout.
 */
package com.tibco.tibjms.admin;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * SSL specific parameters.
 */
public class SSLParams extends ThirdPartyParams {
  /**
   * Keys shared by the params map and the MapMessage fields; each starts with "ssl", so the prefix
   * filter in ThirdPartyParams keeps it.
   */
  public static final String SSL_VENDOR_PARAM = "sslvdr";
  public static final String SSL_TRUSTED_PARAM = "ssltrst";
  public static final String SSL_VERIFY_HOST_PARAM = "sslver";
  public static final String SSL_VERIFY_HOSTNAME_PARAM = "sslverhn";
  public static final String SSL_EXPECTED_HOSTNAME_PARAM = "sslexphn";
  public static final String SSL_AUTH_ONLY_PARAM = "sslau";
  public static final String SSL_IDENTITY_PARAM = "ssliden";
  public static final String SSL_ISSUERS_PARAM = "ssliss";
  public static final String SSL_PRIVATE_KEY_PARAM = "sslpk";
  @Deprecated
  public static final String SSL_RENEG_SIZE_PARAM = "sslrensize";
  @Deprecated
  public static final String SSL_RENEG_INTERVAL_PARAM = "sslrenint";
  public static final String SSL_CRL_PATH_PARAM = "sslcrlpath";
  public static final String SSL_CRL_UPDATE_IVL_PARAM = "sslcrlivl";
  public static final String SSL_CIPHERS_PARAM = "sslcip";
  public static final String SSL_PASSWORD_PARAM = "sslpsw";
  @Deprecated
  public static final String SSL_EGD_PARAM = "sslegd";

  /**
   * The caller's map itself is not stored; only its ssl-prefixed entries are placed in a new map.
   */
  protected SSLParams(Map params) {
    super(params, "ssl");
  }

  protected void setParams(Map params) {
    super.setParams(params, "ssl");
  }

  /**
   * Turns the flat form, a count under "n"+key and items under key+index, into one ArrayList under
   * the plain key. Example: nssltrst=2, ssltrst0=a, ssltrst1=b becomes ssltrst=[a, b], and all
   * three flat entries are removed.
   */
  protected void fixParams() {
    // lets fix the trusted param
    Integer nTrustedI = (Integer) params.remove("n"+SSL_TRUSTED_PARAM);
    int nTrusted = 0;
    if (nTrustedI != null) nTrusted = nTrustedI.intValue();
    // A missing or zero count leaves that key untouched, and a count stored as anything but an
    // Integer throws ClassCastException.
    if (nTrusted != 0) {
      ArrayList trustedL = new ArrayList(nTrusted);
      // An index absent from the map adds null to the list instead of failing.
      for (int i=0; i<nTrusted; i++) 
        trustedL.add(params.remove(SSL_TRUSTED_PARAM+i));
      params.put(SSL_TRUSTED_PARAM, trustedL);
    }
    // lets fix the issuers param
    Integer nIssuerI = (Integer) params.remove("n"+SSL_ISSUERS_PARAM);
    int nIssuer = 0;
    if (nIssuerI != null) nIssuer = nIssuerI.intValue();
    if (nIssuer != 0) {
      ArrayList issuerL = new ArrayList(nIssuer);
      for (int i=0; i<nIssuer; i++) 
        issuerL.add(params.remove(SSL_ISSUERS_PARAM+i));
      params.put(SSL_ISSUERS_PARAM, issuerL);
    }
  }

  /**
   * setObject skips absent keys, while setList always writes the count, which is 0 when the list
   * is missing or empty.
   */
  protected void pack(MapMessage mm) throws JMSException {
    setObject(mm, SSL_VENDOR_PARAM);
    setList(mm, SSL_TRUSTED_PARAM);
    setObject(mm, SSL_VERIFY_HOST_PARAM);
    setObject(mm, SSL_VERIFY_HOSTNAME_PARAM);
    setObject(mm, SSL_EXPECTED_HOSTNAME_PARAM);
    setObject(mm, SSL_AUTH_ONLY_PARAM);
    setObject(mm, SSL_IDENTITY_PARAM);
    setList(mm, SSL_ISSUERS_PARAM);
    setObject(mm, SSL_PRIVATE_KEY_PARAM);
    setObject(mm, SSL_CIPHERS_PARAM);
    setObject(mm, SSL_CRL_PATH_PARAM);
    setObject(mm, SSL_CRL_UPDATE_IVL_PARAM);
    // The password is written only when present, and only as the bytes returned by
    // AdminUtils.manglePassword, never through setObject.
    String pw = (String) params.get(SSL_PASSWORD_PARAM);
    if (pw != null) mm.setBytes(SSL_PASSWORD_PARAM, 
                                AdminUtils.manglePassword(pw));
  }

}
