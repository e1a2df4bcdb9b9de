package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsQueue;

import java.util.Hashtable;

import javax.naming.CompoundName;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * This class is used to hold a reference of a "federated" queue object.
 * If no destination alias is given in the constructor, the reference
 * uses the actual destination name under "$queues".
 */
public class TibjmsFederatedQueue extends TibjmsQueue
    implements Referenceable, TibjmsNamingConstants
{

    private Hashtable     environment		= null;
    private CompoundName contextName        = null;

    public TibjmsFederatedQueue(String name, String alias, Hashtable jndiEnv)
        throws NamingException
    {
        // The superclass is built before jndiEnv is checked, so a null environment fails only
        // afterwards.
        super(name);

        if (jndiEnv == null) {
            throw new IllegalStateException ("The JNDI environment is not initialized.");
        }

        // The alias takes precedence. Alias "q1" gives "$queues:q1", and a null alias gives
        // "$queues:" plus the queue name. The name is fixed here, not at getReference time.
        contextName = (CompoundName)
                getNameParser("").parse ("$queues:" +
                    ((alias != null) ? alias : name));

        // Copied so that later changes to the caller's table do not affect the reference URL.
        environment = new Hashtable (jndiEnv);
    }

    /**
     * Method is used by the JNDI naming implementation to obtain the reference
     * to the underlying queue object.
     *
     * @exception NamingException  if encounters an error while trying to get a
     *                             reference to the underlying queue object.
     * @return     a javax.naming.Reference object of the queue.
     */
    public Reference  getReference()
        throws NamingException {
        Reference ref;
        String      refUrl = TibjmsNamingEnvUtil.getReferenceURLBase (environment) +
            "/" + contextName.toString();

        // The class name comes from the runtime class, so a subclass is recorded under its own
        // name.
        ref = new Reference (this.getClass().getName(),
                             new StringRefAddr("URL", refUrl));
        return ref;
    }

    public NameParser getNameParser	(String name)
        throws NamingException {
        // A new parser each call; the parse result is discarded.
        NameParser parser = new TibjmsNameParser ();
        parser.parse (name);
        return parser; // uses default separator
    }
}
