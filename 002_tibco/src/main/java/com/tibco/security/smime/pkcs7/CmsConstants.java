/*
 * Holds string constants for CMS processing: dotted object identifiers for content types and an
 * algorithm, a content-type name and a prefix.
 */
package com.tibco.security.smime.pkcs7;

public interface CmsConstants {


    public static final String COMPRESSED_DATA_OID = "1.2.840.113549.1.9.16.1.9";


    public static final String COMPRESSED_DATA_NAME = "id-ct-compressedData";


    public static final String CONTENT_TYPE_PREFIX = "ct";


    public static final String COMPRESSION_ALG_OID = "1.2.840.113549.1.9.16.3.8";


    public final static String DATA_OID = "1.2.840.113549.1.7.1";
}
