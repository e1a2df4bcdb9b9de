package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;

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
 * Referenceable connection factory bound in a federated JNDI namespace.
 * Its reference is a URL built from the JNDI environment and the
 * factory's name under "$factories".
 */

public class TibjmsFederatedConnectionFactory extends TibjmsConnectionFactory
    implements Referenceable, TibjmsNamingConstants
{

    private Hashtable environment;
    private String jndiName;

    /**
     * The superclass constructor runs before the null check, so a null jndiEnv still throws
     * IllegalStateException, but only after superclass setup.
     */
    public TibjmsFederatedConnectionFactory(String beaNameURL,
                                            String cQueue,
                                            String sQueue,
                                            Map props,
                                            Hashtable jndiEnv)
        throws NamingException
    {
        super (cQueue, sQueue, props);
        
        jndiName = beaNameURL;

        if (jndiEnv == null) {
            throw new IllegalStateException ("The JNDI environment is not initialized.");
        }

        // A copy of the caller's table, so the caller's later changes do not alter the reference
        // built from it.
        environment = new Hashtable (jndiEnv);
    }

    /**
     * Leaves environment and jndiName null until readExternal fills them.
     */
    public TibjmsFederatedConnectionFactory() {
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

        // For example, jndiName "QCF" is parsed as "$factories:QCF". A null jndiName becomes the
        // text "$factories:null".
        providerURL = (CompoundName)
            getNameParser("").parse("$factories:" + jndiName);
        refUrl = TibjmsNamingEnvUtil.getReferenceURLBase (environment) +
            "/" + providerURL.toString();

        // Records the runtime class name, so a subclass reference names the subclass.
        ref = new Reference (this.getClass().getName(),
                             new StringRefAddr("URL", refUrl));
        return ref;
    }

    public NameParser getNameParser	(String name)
        throws NamingException {
        // The parse result is discarded, so the returned parser is always a new one.
        NameParser parser = new TibjmsNameParser ();
        parser.parse (name);
        return parser; // uses default separator
    }

    /**
     * Writes environment, then jndiName, then superclass state. readExternal must read in exactly
     * this order.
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
