/*
 * Pairs certificate or key data with an encoding code; for a String given code 0, TibjmsSSL
 * helpers derive the code and strip the string.
 */
package com.tibco.tibjms;

class TibjmsSSLCI
{
    Object 		data = null;
    int      		encoding = 0;

    TibjmsSSLCI(Object dataIn, int encodingIn)
    {
	data = dataIn;
	encoding = encodingIn;
	if (encoding == 0 && dataIn != null && dataIn instanceof String) {
	    encoding = TibjmsSSL.encodingFromFilename((String)dataIn);
	    data = TibjmsSSL.removeEncoding((String)dataIn);
	}
    }
}
