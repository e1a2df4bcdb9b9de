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
 * Topic connection factory whose Reference points back to it through a URL built from the JNDI
 * environment and its name.
 */
public class TibjmsFederatedTopicConnectionFactory extends TibjmsTopicConnectionFactory
    implements Referenceable, TibjmsNamingConstants
{
	private static final long serialVersionUID = 1L;
	private Hashtable environment;
    private String jndiName;


    public TibjmsFederatedTopicConnectionFactory(String jndiName, String serverUrl, String clientID,
			Map properties, Hashtable environment) throws NamingException {
    	// super must run first, so the superclass is built before the environment check.
    	super(serverUrl, clientID, properties);
    	this.jndiName = jndiName;
		if ( environment == null )
			throw new IllegalStateException("The JNDI environment is not initialized.");
		// Copied so that later changes to the caller's table do not alter this factory.
		this.environment = new Hashtable(environment);
	}

	// No-argument constructor -- needed for serialization.
    public TibjmsFederatedTopicConnectionFactory()
    {
    	// The fields stay null until readExternal fills them.
    	super();
    }
    
	/**
     * Creates a JNDI Reference to this object.
     *
     * @throws NamingException If there is a problem creating the Reference.
     *
     * @see javax.naming.Reference
     * @see javax.naming.Referenceable
     */
    public Reference getReference() throws NamingException
    {
    	NameParser np = getNameParser("");
    	// jndiName is not checked here; a null one becomes "$factories:null".
    	CompoundName cname = (CompoundName)np.parse("$factories:" + jndiName);
    	String urlString = TibjmsNamingEnvUtil.getReferenceURLBase(environment)
    	                   + "/" + cname.toString();
    	return new Reference(this.getClass().getName(), new StringRefAddr("URL", urlString) );
    }


    /**
     * Returns a new instance of the TibjmsNameParser that will parse a JNDI name and 
     * return a CompoundName.
     * 
     * @throws NamingException If the <code>name</code> is malformed
     */
    public NameParser getNameParser(String name) 
    throws NamingException
    {
    	// This method doesn't use the <code>name</code> but creates a new NameParser
    	// to parse <code>name</code>.
    	NameParser parser = new TibjmsNameParser();
    	// Parses the argument only so that a malformed name raises NamingException. The parser
    	// returned is always a new one.
    	parser.parse(name);
    	return parser;
    }

	/**
	 * Writes the JNDI environment and name ahead of the superclass state.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal must read in the same order: environment, jndiName, then superclass state.
		out.writeObject(environment);
		out.writeObject(jndiName);
		super.writeExternal(out);
	}

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		environment = (Hashtable)in.readObject();
		jndiName = (String)in.readObject();
		super.readExternal(in);
	}
}
