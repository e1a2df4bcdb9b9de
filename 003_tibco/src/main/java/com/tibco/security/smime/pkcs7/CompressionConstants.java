/*
 * Holds the object identifiers and names shared by the compressed-data builder and parser: the
 * compressed-data content type, the zlib algorithm and the plain data type.
 */
package com.tibco.security.smime.pkcs7;

public interface CompressionConstants
{
    public final String CONTENT_TYPE_PREFIX = "ct";
    public final String CONTENT_TYPE_NAME = "id-ct-compressedData";
    public final String COMPRESSED_DATA_OID = "1.2.840.113549.1.9.16.1.9"; //compressedData OID
    public final String ZLIB_ALGORITHM_OID = "1.2.840.113549.1.9.16.3.8"; //ZLIB compressionAlgorithmIdentifier
    public final String DATA_OID = "1.2.840.113549.1.7.1"; //data OID
}
