package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsXAConnectionFactory;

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
 * Referenceable XA connection factory bound in a federated JNDI namespace.
 * Its reference is a URL built from the JNDI environment and the
 * factory's name under "$factories".
 */

public class TibjmsFederatedXAConnectionFactory extends TibjmsXAConnectionFactory
    implements Referenceable, TibjmsNamingConstants
{

    private Hashtable environment;
    private String jndiName;

    public TibjmsFederatedXAConnectionFactory(String beaNameURL,
                                              String cQueue,
                                              String sQueue,
                                              Map props,
                                              Hashtable jndiEnv)
        throws NamingException
    {
        // Superclass setup runs before the environment check, so a null jndiEnv fails afterwards.
        super (cQueue, sQueue, props);
        
        jndiName = beaNameURL;

        if (jndiEnv == null) {
            throw new IllegalStateException ("The JNDI environment is not initialized.");
        }

        // A copy, so that the caller's later edits do not change the reference URL.
        environment = new Hashtable (jndiEnv);
    }

    /**
     * Fields remain null until readExternal restores them.
     */
    public TibjmsFederatedXAConnectionFactory() {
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

        // jndiName "XACF" parses as "$factories:XACF"; a null name gives "$factories:null".
        providerURL = (CompoundName)
            getNameParser("").parse("$factories:" + jndiName);
        refUrl = TibjmsNamingEnvUtil.getReferenceURLBase (environment) +
            "/" + providerURL.toString();

        // Records the runtime class name, so a subclass names itself.
        ref = new Reference (this.getClass().getName(),
                             new StringRefAddr("URL", refUrl));
        return ref;
    }

    public NameParser getNameParser	(String name)
        throws NamingException {
        // A new parser every call; the parse result is not kept.
        NameParser parser = new TibjmsNameParser ();
        parser.parse (name);
        return parser; // uses default separator
    }

    /**
     * Order is environment, jndiName, then superclass state, mirrored by readExternal.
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
