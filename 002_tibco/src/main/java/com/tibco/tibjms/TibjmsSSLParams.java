/*
 * Holds one connection's SSL settings as package-visible fields that other classes in the package
 * fill and read directly. toString gives a short summary for tracing.
 */
package com.tibco.tibjms;

import java.io.PrintStream;
import java.util.Vector;

class TibjmsSSLParams
{
    String                  vendor                  = null;
    PrintStream             tracer                  = null;
    boolean                 debug_trace             = false;
    Vector                  trusted                 = null;
    String                  expected_hostname       = null;
    /**
     * Both verification flags are stored as disables, so their default of false means verification
     * is on.
     */
    boolean                 disable_verify_host     = false;
    boolean                 disable_verify_hostname = false;
    TibjmsSSLCI             identity_data           = null;
    TibjmsSSLCI             pk_key_data             = null;
    char[]                  password                = null;
    Vector                  issuers                 = null;
    int[]                   cipher_suites           = null;
    String                  cipher_specs            = null;
    /**
     * Zero is the default for both renegotiation limits when they are not set.
     */
    long                    renegotiate_size        = 0;
    long                    renegotiate_interval    = 0;
    TibjmsSSLHostNameVerifier   verifier                = null;


    /**
     * Only the presence of the identity and private-key data appears in this string, not their contents.
     */
    public String toString()
    {
        // The verify flags are negated here, so the output shows whether verification is on rather
        // than the stored disable value.
        String s = "[TibjmsSSLParams: vendor=" + vendor +
            " verifyHost=" + ! disable_verify_host +
            " verifyHostname=" + ! disable_verify_hostname;

        // Both the holder and its data must be non-null for "<set>" to appear.
        if (identity_data != null && identity_data.data != null)
            s += " identity=<set>";

        if (pk_key_data != null && pk_key_data.data != null)
            s += " privateKey=<set>";

        s += "]";
        return s;
    }

}
