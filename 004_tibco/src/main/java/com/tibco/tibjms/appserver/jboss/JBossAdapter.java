package com.tibco.tibjms.appserver.jboss;

import com.tibco.tibjms.naming.TibjmsNamingConstants;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jboss.jms.jndi.AbstractJMSProviderAdapter;

/**
 * JBoss JMS provider adapter that creates the initial context
 * for the TIBCO EMS naming service.
 * <p>
 * The initial context factory, URL_PKG_PREFIXES and the
 * ObjectFactory are taken from com.tibco.tibjms.naming.*.
 */

public class JBossAdapter extends AbstractJMSProviderAdapter 
    implements TibjmsNamingConstants
{
    /** By default, connect to the local default demo server. */
    private static final String PROVIDER_URL = "tibjmsnaming://localhost:7222";
    /** Package prefix for the naming URL context factories. */
    private static final String URL_PKG_PREFIXES = "com.tibco.tibjms.naming";

    /**
     * Without a provider URL, only the factory and the default local URL are set; URL package
     * prefixes and object factories are added only when a URL is given.
     */
    public Context getInitialContext() throws NamingException
    {
	Context ctx = null;
	Hashtable jndiHashtable = new Hashtable();
	String providerURL = (properties == null) ? null : properties.getProperty(Context.PROVIDER_URL);

	jndiHashtable.put(
		Context.INITIAL_CONTEXT_FACTORY,
		"com.tibco.tibjms.naming.TibjmsInitialContextFactory");

	// test for no provider URL
	if (providerURL == null) {
		// set default URL without setting URL_PKG_PREFIXES
		// or OBJECT_FACTORIES
		jndiHashtable.put(
			Context.PROVIDER_URL,
			PROVIDER_URL);
		// This connects to the local default server on port 7222.
		ctx = new InitialContext(jndiHashtable);
	} else {
		jndiHashtable.put(Context.PROVIDER_URL, providerURL);

		// set URL_PKG_PREFIXES
		jndiHashtable.put(
			Context.URL_PKG_PREFIXES,
			URL_PKG_PREFIXES);

		// set OBJECT_FACTORIES
		jndiHashtable.put(
			Context.OBJECT_FACTORIES,
			"com.tibco.tibjms.naming.TibjmsObjectFactory");
		// The object factory lets objects looked up through this context be rebuilt from their
		// stored references.
		ctx = new InitialContext(jndiHashtable);
	}

	return ctx;
    }
}
