/*
 * Collects the SSL settings for a connection in package-visible fields, and toString renders them
 * as one bracketed line. Certificates and keys are held as TibjmsSSLCI entries, in vectors for
 * trusted certificates and issuers and singly for identity and private key, and their data values
 * are what gets printed. Host checks are stored as disable flags, so toString prints their
 * negation, and the password field is never written out.
 */
package com.tibco.tibjms;

import java.io.PrintStream;
import java.util.Vector;

class TibjmsSSLParams
{
    String vendor = null;
    PrintStream tracer = null;
    PrintStream debug_tracer = null;
    boolean debug_trace;
    Vector trusted = null;
    String expected_hostname = null;
    boolean disable_verify_host;
    boolean disable_verify_hostname;
    boolean auth_only;
    TibjmsSSLCI identity_data = null;
    TibjmsSSLCI pk_key_data = null;
    char password[] = null;
    Vector issuers = null;
    int cipher_suites[] = null;
    String cipher_specs = null;
	TibjmsSSLHostNameVerifier verifier = null;

   @Override
    public String toString() 
    {
	String info_buf = "[";
	
	info_buf = info_buf + "TibjmsSSLParams: ";
	info_buf = info_buf + "vendor=" + vendor;

	// tracer
	info_buf = info_buf + " tracer=" + (tracer == null ? "off" : "on");

	// debug tracer
	info_buf = info_buf + " debug_tracer=" + (debug_tracer == null ? "off" : "on");

	// debug trace
	info_buf = info_buf + " debug_trace=" + debug_trace;

	// expected hostname
	info_buf = info_buf + " expected_hostname=" + (expected_hostname == null ? "" : expected_hostname);

	// verifyHost
	info_buf = info_buf + " verifyHost=" + !disable_verify_host;

	// verifyHostname
	info_buf = info_buf + " verifyHostname=" + !disable_verify_hostname;

	// auth_only
	info_buf = info_buf + " auth_only=" + auth_only;

	// trusted is a vector of trusted certs ..
	info_buf = info_buf + " trusted=";
	// A null vector prints nothing after "trusted=", while an empty one prints "[]"; entries that
	// are null or have null data are skipped.
	if (trusted != null ){
	    info_buf = info_buf + "[";
	    int sz = trusted.size();
	    for (int i = 0; i < sz; i++) {
		TibjmsSSLCI t = (TibjmsSSLCI)trusted.get(i);
		if (t != null && t.data != null) {
		    if (i != 0) info_buf = info_buf + ", ";
		    info_buf = info_buf + t.data;
		}	       
	    }
	    info_buf = info_buf + "]";
	}

	// identity_data
	if (identity_data != null && identity_data.data != null) {
	    info_buf = info_buf + " identity=" + identity_data.data;
	}

	// pk_key_data
	if (pk_key_data != null && pk_key_data.data != null) {
	    info_buf = info_buf + " privateKey=" + pk_key_data.data;
	}
	// issuers
	info_buf = info_buf + " issuers=";
	// Same rendering as trusted: two issuers whose data are A and B give "issuers=[A, B]".
	if (issuers != null) {
	    info_buf = info_buf + "[";
	    int sz = issuers.size();
	    for (int i = 0; i < sz; i++) {
		TibjmsSSLCI t = (TibjmsSSLCI)issuers.get(i);
		if (t != null && t.data != null) {
		    if (i != 0) info_buf = info_buf + ", ";
		    info_buf = info_buf + t.data;
		}	       
	    }
	    info_buf = info_buf + "]";
	}
	// cipher_suites
	info_buf = info_buf + " cipher_suites=" + (cipher_suites == null ? "" : cipher_suites.toString());

	// cipher_specs
	info_buf = info_buf + " cipher_specs=" + (cipher_specs == null ? "" : cipher_specs);

	// verifier
	info_buf = info_buf + " verifier=" + (verifier == null ? "no" : "yes");

	// close off
	info_buf = info_buf + "]";

	return info_buf;
    }
}
