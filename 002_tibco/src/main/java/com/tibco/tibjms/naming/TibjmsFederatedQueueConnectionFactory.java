package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;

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
 * Referenceable queue connection factory bound in a federated JNDI namespace.
 * Its reference is a URL built from the JNDI environment and the
 * factory's name under "$factories".
 */

public class TibjmsFederatedQueueConnectionFactory extends TibjmsQueueConnectionFactory
    implements Referenceable, TibjmsNamingConstants
{

    private Hashtable environment;
    private String jndiName;

    public TibjmsFederatedQueueConnectionFactory(String beaNameURL,
                                                 String cQueue,
                                                 String sQueue,
                                                 Map props,
                                                 Hashtable jndiEnv)
        throws NamingException
    {
        // Superclass setup runs before the environment check, so a null jndiEnv throws only after
        // it.
        super (cQueue, sQueue, props);
        
        jndiName = beaNameURL;

        if (jndiEnv == null) {
            throw new IllegalStateException ("The JNDI environment is not initialized.");
        }

        // Copied so that the caller's later edits do not change the reference.
        environment = new Hashtable (jndiEnv);
    }

    /**
     * Fields stay null until readExternal restores them.
     */
    public TibjmsFederatedQueueConnectionFactory() {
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

        // jndiName "QCF" parses as "$factories:QCF". A null name becomes "$factories:null".
        providerURL = (CompoundName)
            getNameParser("").parse("$factories:" + jndiName);
        refUrl = TibjmsNamingEnvUtil.getReferenceURLBase (environment) +
            "/" + providerURL.toString();

        // Uses the runtime class name, so a subclass records itself.
        ref = new Reference (this.getClass().getName(),
                             new StringRefAddr("URL", refUrl));
        return ref;
    }

    public NameParser getNameParser	(String name)
        throws NamingException {
        // A new parser each call; the parse result is not kept.
        NameParser parser = new TibjmsNameParser ();
        parser.parse (name);
        return parser; // uses default separator
    }

    /**
     * Order is environment, jndiName, then superclass state. readExternal reads back in the same
     * order.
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
