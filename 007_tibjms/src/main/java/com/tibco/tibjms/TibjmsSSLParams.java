package com.tibco.tibjms;

import java.io.PrintStream;
import java.util.Vector;

class TibjmsSSLParams
{
    /**
     * The disable flags default to false, so host checks stay on unless turned off.
     */
    String	vendor = null;				/* SSL vendor */
    PrintStream tracer = null;				/* trace / debug trace stream */
    boolean	debug_trace = false;			/* true means debug trace is on */
    Vector 	trusted = null;				/* vector of trusted certs */
    String	expected_hostname = null;		/* expected hostname */
    boolean 	disable_verify_host = false;		/* disable verify host */
    boolean 	disable_verify_hostname = false;	/* disable verify hostname */
    boolean 	auth_only = false;			/* authentication only */
    TibjmsSSLCI	identity_data = null;			/* identity certificate */
    TibjmsSSLCI	pk_key_data = null;			/* private key */
    char[] 	password = null;			/* password */
    Vector	issuers = null; 			/* issuers vector */
    int[]	cipher_suites = null;			/* cipher suites */
    String	cipher_specs = null; 			/* string in openssl format */
    TibjmsSSLHostNameVerifier verifier = null;		/* user-provided host name verifier */

    public String toString()
    {
        // Host flags print inverted as verify values. Identity and private key data are added only
        // when present. The password, trusted and issuer data are never printed.
        String s = "[TibjmsSSLParams: vendor=" + vendor + " verifyHost=" + (!disable_verify_host) +
					    " verifyHostname=" + (!disable_verify_hostname);
	if (identity_data != null && identity_data.data != null)
	    s += " identity=" + identity_data.data;
	if (pk_key_data != null && pk_key_data.data != null)
	    s += " privateKey=" + pk_key_data.data;
	s += "]";

	return s;
    }
}
