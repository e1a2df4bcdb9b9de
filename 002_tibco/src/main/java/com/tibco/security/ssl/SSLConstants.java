package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <code>SSLConstants</code> define the cipher suite identifiers.
 */
public class SSLConstants {
    
    /**
     * Get the name of the ciphersuite corresponding to <code>suiteId</code>.
     * @param suiteId cipher suite identifier
     * @return name of the ciphersuite for <code>suiteId</code>
     * @throws AXSecurityException if an error occurs in getting the suite name
     *                             or if the given cipher suite identifier is invalid
     */
    public static String getSuiteName(int suiteId) throws AXSecurityException {
        // Any failure is rethrown as AXSecurityException. This includes a missing bundle or an
        // identifier with no entry.
        try {
            // The bundle is resolved for the JVM default locale on every call, so the returned
            // name depends on which localized bundle matches.
            ResourceBundle rb = ResourceBundle.getBundle(
                    "com.tibco.security.ssl.resources.SSLResources", Locale
                            .getDefault());
            // The key is the identifier in decimal, not hex. For example, SSL_RSA_WITH_RC4_128_MD5
            // (0x0004) looks up "4", and TLS_DHE_RSA_WITH_AES_128_CBC_SHA (0x00DC) looks up "220".
            return rb.getString(suiteId + "");
        } catch (Exception e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * Identifier for TLS_NULL_WITH_NULL_NULL
     */
    public static final int SSL_NULL_WITH_NULL_NULL = 0x0000;

    /**
     * Identifier for TLS_RSA_WITH_NULL_MD5
     */
    public static final int SSL_RSA_WITH_NULL_MD5 = 0x0001;

    /**
     * Identifier for TLS_RSA_WITH_NULL_SHA
     */
    public static final int SSL_RSA_WITH_NULL_SHA = 0x0002;

    /**
     * Identifier for TLS_RSA_EXPORT_WITH_RC4_40_MD5
     */
    public static final int SSL_RSA_EXPORT_WITH_RC4_40_MD5 = 0x0003;

    /**
     * Identifier for TLS_RSA_WITH_RC4_128_MD5
     */
    public static final int SSL_RSA_WITH_RC4_128_MD5 = 0x0004;

    /**
     * Identifier for TLS_RSA_WITH_RC4_128_SHA
     */
    public static final int SSL_RSA_WITH_RC4_128_SHA = 0x0005;

    /**
     * Identifier for TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5
     */
    public static final int SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 = 0x0006;

    /**
     * Identifier for TLS_RSA_EXPORT_WITH_DES40_CBC_SHA
     */
    public static final int SSL_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0x0007;

    /**
     * Identifier for TLS_RSA_WITH_DES_CBC_SHA
     */
    public static final int SSL_RSA_WITH_DES_CBC_SHA = 0x0008;

    /**
     * Identifier for TLS_RSA_WITH_3DES_EDE_CBC_SHA
     */
    public static final int SSL_RSA_WITH_3DES_EDE_CBC_SHA = 0x0009;

    /**
     * Identifier for TLS_RSA_WITH_AES_128_CBC_SHA
     */
    public static final int TLS_RSA_WITH_AES_128_CBC_SHA = 0x0014;

    /**
     * Identifier for TLS_RSA_WITH_AES_256_CBC_SHA
     */
    public static final int TLS_RSA_WITH_AES_256_CBC_SHA = 0x0015;

    /**
     * Identifier for TLS_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA
     */
    public static final int SSL_DHE_DSS_EXPORT_WITH_DES_40_CBC_SHA = 0x0064;

    /**
     * Identifier for TLS_DHE_DSS_WITH_DES_CBC_SHA
     */
    public static final int SSL_DHE_DSS_WITH_DES_CBC_SHA = 0x0065;

    /**
     * Identifier for TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA
     */
    public static final int SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA = 0x0066;

    /**
     * Identifier for TLS_DHE_DSS_WITH_AES_128_CBC_SHA
     */
    public static final int TLS_DHE_DSS_WITH_AES_128_CBC_SHA = 0x0078;

    /**
     * Identifier for TLS_DHE_DSS_WITH_AES_256_CBC_SHA
     */
    public static final int TLS_DHE_DSS_WITH_AES_256_CBC_SHA = 0x0079;

    /**
     * Identifier for TLS_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA
     */
    public static final int SSL_DHE_RSA_EXPORT_WITH_DES_40_CBC_SHA = 0x00D2;

    /**
     * Identifier for TLS_DHE_RSA_WITH_DES_CBC_SHA
     */
    public static final int SSL_DHE_RSA_WITH_DES_CBC_SHA = 0x00D3;

    /**
     * Identifier for TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA
     */
    public static final int SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA = 0x00D4;

    /**
     * Identifier for TLS_DHE_RSA_WITH_AES_128_CBC_SHA
     */
    public static final int TLS_DHE_RSA_WITH_AES_128_CBC_SHA = 0x00DC;

    /**
     * Identifier for TLS_DHE_RSA_WITH_AES_256_CBC_SHA
     */
    public static final int TLS_DHE_RSA_WITH_AES_256_CBC_SHA = 0x00DD;

    /**
     * Wire encoding for the SSLv2 protocol
     */
    public static final int VERSION_SSL20 = 0x0002;

    /**
     * Wire encoding for the SSLv3 protocol
     */
    public static final int VERSION_SSL30 = 0x0300;

    /**
     * Wire encoding for the TLSv1.0 protocol
     */
    public static final int VERSION_TLS10 = 0x0301;

}
