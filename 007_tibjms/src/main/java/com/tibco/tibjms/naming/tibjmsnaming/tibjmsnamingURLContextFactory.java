package com.tibco.tibjms.naming.tibjmsnaming;

import com.tibco.tibjms.naming.TibjmsURLContext;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

// ------------------------------------------------------------------------
/**
 * 
 	This is the URL context factory. Applications normally never have to 
   call this class directly.
   The code getObjectInstance() in this class will be invoked when the
   JNDI lookup() method is invoked from the initial context.
   
 */
public class tibjmsnamingURLContextFactory 
    implements ObjectFactory
{
 // ---------------------------------------------------------------------
 /**
  * 
  	Implements JNDI's ObjectFactory interface.
   
  */
    public Object getObjectInstance 
	(Object 	urlObject,
	 Name 	nameObject,
	 Context 	nameCtx,
	 Hashtable 	env) throws Exception 
    {
        // Null url object.
        if (urlObject == null) {
            return new TibjmsURLContext(env);
        }

        // Single url string.
        else if (urlObject instanceof String) {
            // The context is created before the length check so an empty string returns an open
            // context rather than a resolved object; the caller owns and must close it.
            Context ctx = new TibjmsURLContext(env);
            if(((String)urlObject).length()<1)
	    			return ctx;
            try {
                return ctx.lookup((String)urlObject);
            } 
            finally {
                // Closed after the lookup in every case, including when lookup throws, so the
                // resolved object outlives the context that produced it.
                ctx.close();
            }
        } 
        
        // String list
        else if (urlObject instanceof String[]) {
            String[] urlArray = (String[])urlObject;

            if (urlArray.length == 0) {
                throw(new ConfigurationException(
			"tibjmsnamingURLContextFactory: empty URL array"));
            }

            // One context is shared by all URLs in the array and closed once after the loop.
            Context ctx = new TibjmsURLContext(env);
            try {
                NamingException eSave = null;
                for (int i = 0; i < urlArray.length; i++) {
                    try {
                        return ctx.lookup(urlArray[i]);
                    } catch (NamingException e) {
                        // Only the first failure is kept, so the error reported is for the first
                        // URL tried even when later URLs fail differently.
                        if (eSave == null) {
                            eSave = e;
                        }
                    }
                    // try the next url.
                }

                // Did not resolve, throw the first exception.
                throw(eSave);
            } 
            finally {
                ctx.close();
            }
        }

        // Any other URL object type is reported as not handled by this factory.
        return null;
    }
}
