package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsTopic;

import java.util.Hashtable;

import javax.naming.CompoundName;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * This class is used to hold a reference of a "federated" topic object.
 * If no destination alias is given in the constructor, the reference
 * uses the actual destination name under "$topics".
 */
public class TibjmsFederatedTopic extends TibjmsTopic
    implements Referenceable, TibjmsNamingConstants
{

    private Hashtable     environment		= null;
    private CompoundName contextName		= null;

    public TibjmsFederatedTopic(String name, String alias, Hashtable jndiEnv)
        throws NamingException
    {
        // Unlike the queue, the alias is also passed to the superclass. A null jndiEnv is caught
        // only after that call.
        super(name, alias);

        if (jndiEnv == null) {
            throw new IllegalStateException ("The JNDI environment is not initialized.");
        }

        // The alias wins when not null. For example, alias "t1" gives "$topics:t1", otherwise the
        // topic name is used. The name is fixed at construction.
        contextName = (CompoundName)
                getNameParser("").parse ("$topics:" +
                    ((alias != null) ? alias : name));

        // A copy, so that later edits to the caller's table do not change the reference URL.
        environment = new Hashtable (jndiEnv);
    }

    /**
     * Method is used by the JNDI naming implementation to obtain the reference
     * to the underlying topic object.
     *
     * @exception NamingException  if encounters an error while trying to get a
     *                             reference to the underlying topic object.
     * @return     a javax.naming.Reference object of the topic.
     */
    public Reference  getReference()
        throws NamingException {
        Reference ref;
        String      refUrl = TibjmsNamingEnvUtil.getReferenceURLBase (environment) +
            "/" + contextName.toString();

        // Uses the runtime class name, so a subclass is recorded as itself.
        ref = new Reference (this.getClass().getName(), new StringRefAddr("URL", refUrl));
        return ref;
    }

    public NameParser getNameParser	(String name)
        throws NamingException {
        // A new parser per call; the parse result is discarded.
        NameParser parser = new TibjmsNameParser ();
        parser.parse (name);
        return parser; // uses default separator
    }
}
