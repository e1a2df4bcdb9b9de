/*
 * Resolves "tibjmsnaming" URLs for JNDI. With no object it returns a fresh TibjmsURLContext built
 * from the environment. With a URL string it looks the URL up in a temporary context, and with an
 * array it returns the first URL that resolves. Temporary contexts are closed after lookup, and
 * other object types give null.
 */
package com.tibco.tibjms.naming.tibjmsnaming;

import com.tibco.tibjms.naming.TibjmsURLContext;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * JNDI URLContextFactory used to process 'tibjmsnaming' URLs
 */
public class tibjmsnamingURLContextFactory implements ObjectFactory
{
    /**
     * creates a URL context, or looks up the given URL or URLs
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
            Hashtable environment) throws Exception {

        // eliminate obvious cases
        if (obj == null)
            return new TibjmsURLContext(environment);

        if (obj instanceof String) {
            Context ctx = new TibjmsURLContext(environment);
            // An empty string returns the context itself, left open for the caller, instead of
            // doing a lookup.
            if (((String) obj).length() < 1)
                return ctx;

            try {
                return ctx.lookup((String) obj);
            } finally {
                ctx.close();
            }
        }
        if (obj instanceof String[]) {
            String srvs[] = (String[]) obj;
            NamingException lastEx = null;
            
            // Rejecting an empty array up front keeps the loop below from ending with lastEx still
            // null.
            if (srvs.length == 0)
                throw new ConfigurationException("tibjmsnamingURLContextFactory: empty URL array");
            
            Context ctx = new TibjmsURLContext(environment);
            try {
                // Only a NamingException moves on to the next URL; other exceptions propagate at
                // once. Example: if the first two of three URLs fail and the third succeeds, the
                // third result is returned.
                for (int i=0; i<srvs.length; i++) {
                    try {
                        return ctx.lookup(srvs[i]);
                    }
                    catch (NamingException e) { 
                        // remember the first exception only
                        if (lastEx == null)
                            lastEx = e;
                    }
                }
                // Every URL failed, so the first failure is rethrown; lastEx is non-null because
                // the array is non-empty and each iteration either returned or recorded an error.
                throw lastEx;
                
            } finally {
                ctx.close();
            }
            
        }

        return null;
    }
}
