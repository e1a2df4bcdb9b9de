/*
 * Static helpers over the JCA provider list: a PKCS11 lookup by scanning registered provider
 * names, a FIPS step that returns its argument unchanged, and registration of a provider with
 * optional tracing.
 */
package com.tibco.tibjms;

import java.io.PrintStream;
import java.security.Provider;
import java.security.Security;

class TibjmsSSLPlatform 
{
    // looks for a registered PKCS11 provider; the lookup result is not
    // returned, so this always yields null
    static Provider getPKCS11ProviderFromConfig(String config_fname)
    {
	Provider p = null;
	String pkcs11_name = "";

	// The match ignores case, and the first provider whose name contains PKCS11 wins.
	for (Provider provider : Security.getProviders() ) {
	    String name = provider.getName();
	    String nc = name.toUpperCase();
	    if (nc.contains("PKCS11")) {
		pkcs11_name = provider.getName();
		break;
	    }
	}

	if (pkcs11_name != "") {

	    Security.getProvider(pkcs11_name);
	}

	return p;
    }

    static Provider getFIPSProviderFromProvider(Provider in_p)
    {
	return in_p;
    }

    static void putFIPSProviderInProviderList(Provider p, int idx, String config_fname, PrintStream tracer) 
    { 
	// addProvider appends p to the end of the list, and leaves the list unchanged if a provider of
	// that name is already installed.
	Security.addProvider(p);
	if (tracer != null ) {
	    TibjmsSSL._sslTrace(tracer, "Added new FIPS provider to provider list", null);
	}

    }
}
