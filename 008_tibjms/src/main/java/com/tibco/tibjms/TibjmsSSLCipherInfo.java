/*
 * Holds one cipher suite's names as used by this library, by Java (main and alternate spelling
 * plus numeric ID) and by OpenSSL, with a description.
 */
package com.tibco.tibjms;

class TibjmsSSLCipherInfo
{
    String tibjmsName = null;
    String javaName = null;
    String javaAltName = null;
    int javaID = 0;
    String opensslName = null;
    String desc = null;

    TibjmsSSLCipherInfo( 
	String tibjmsName, 
	String javaName, 
	String javaAltName, 
	int    javaID, 
	String opensslName, 
	String desc)
    {
	this.tibjmsName = tibjmsName;
	this.javaName = javaName;
	this.javaAltName = javaAltName;
	this.javaID = javaID;
	this.opensslName = opensslName;
	this.desc = desc;
    }
}
