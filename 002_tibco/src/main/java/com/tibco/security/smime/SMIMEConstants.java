package com.tibco.security.smime;

/**
 * Digest names are plain strings; cipher ids are ints with gaps between families, so only the
 * listed values carry meaning.
 */
public interface SMIMEConstants {

    /**
     * Only MD5 and SHA1 are listed in the sign method docs; the SHA-2 names are also defined here.
     */
    public static final String MD5  = "MD5";
    public static final String SHA1   = "SHA1";
    public static final String SHA256 = "SHA256";
    public static final String SHA384 = "SHA384";
    public static final String SHA512 = "SHA512";

    /**
     * CMS Type for explicit signing
     */
    public static final int EXPLICIT = 0;
    /**
     * CMS Type for implicit signing
     */
    public static final int IMPLICIT = 1;

    /**
     * RC2 key size: 40 bits
     */
    public static final int RC2_40    = 1;
    /**
     * RC2 key size: 128 bits
     */
    public static final int RC2_128   = 2;
    /**
     * DES CBC-mode symmetric encryption
     */
    public static final int DES_CBC   = 11;
    /**
     * DES Triple EDE CBC-mode symmetric encryption
     */
    public static final int DES3_EDE_CBC  = 21;
    /**
     * AES CBC-mode symmetric encryption
     */
    public static final int AES_128_CBC   = 30;
    /**
     * AES CBC-mode symmetric encryption
     */
    public static final int AES_192_CBC   = 32;
    /**
     * AES CBC-mode symmetric encryption
     */
    public static final int AES_256_CBC   = 34;

}
