package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsTopicConnectionFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CompoundName;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * Referenceable topic connection factory bound in a federated JNDI namespace.
 * Its reference is a URL built from the JNDI environment and the
 * factory's name under "$factories".
 */

public class TibjmsFederatedTopicConnectionFactory extends TibjmsTopicConnectionFactory
    implements Referenceable, TibjmsNamingConstants
{

    private Hashtable environment;
    private String jndiName;

    public TibjmsFederatedTopicConnectionFactory(String beaNameURL,
                                                 String cQueue,
                                                 String sQueue,
                                                 Map props,
                                                 Hashtable jndiEnv)
        throws NamingException
    {
        // Superclass setup runs first; a null jndiEnv is rejected only after it.
        super (cQueue, sQueue, props);
        
        jndiName = beaNameURL;

        if (jndiEnv == null) {
            throw new IllegalStateException ("The JNDI environment is not initialized.");
        }

        // Copied so that the caller's later changes do not alter the reference.
        environment = new Hashtable (jndiEnv);
    }

    /**
     * environment and jndiName stay null until readExternal fills them.
     */
    public TibjmsFederatedTopicConnectionFactory() {
    }

    /**
     * Method is used by the JNDI naming implementation to obtain the reference
     * to the underlying connection factory object.
     *
     * @exception NamingException  if encounters an error while trying to get a
     *                             reference to the underlying connection
     *                             factory object.
     * @return     a javax.naming.Reference object of the connection factory.
     */
    public Reference  getReference()
        throws NamingException {
        Reference ref;
        CompoundName providerURL;
        String      refUrl;

        // jndiName "TCF" parses as "$factories:TCF"; a null name becomes "$factories:null".
        providerURL = (CompoundName)
            getNameParser("").parse("$factories:" + jndiName);
        refUrl = TibjmsNamingEnvUtil.getReferenceURLBase (environment) +
            "/" + providerURL.toString();

        // Runtime class name, so a subclass records itself rather than this class.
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

    /**
     * Writes environment, jndiName, then superclass state; readExternal must match this order.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject (environment);
        out.writeObject (jndiName);
        super.writeExternal(out);
    }

    public void readExternal	(ObjectInput in)
        throws IOException, ClassNotFoundException {
        environment = (Hashtable) in.readObject();
        jndiName = (String) in.readObject();
        super.readExternal(in);
    }
}
