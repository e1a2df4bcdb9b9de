/*
 * Record naming one cipher suite under tibjms, Java and OpenSSL names plus a numeric Java ID and
 * description; the constructor only copies arguments.
 */
package com.tibco.tibjms;

class TibjmsSSLCipherInfo
{
    String  		tibjmsName = null;
    String  		javaName = null;
    int      		javaID = 0;
    String  		opensslName = null;
    String  		desc = null;

    TibjmsSSLCipherInfo(String tname, String jsname, int jname, String osname, String descIn)
    {
	tibjmsName = tname;
	javaName = jsname;
	javaID = jname;
	opensslName = osname;
	desc = descIn;
    }
}
