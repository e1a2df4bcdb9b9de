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
 * Topic whose Reference points back to it through a URL built from the JNDI environment and its
 * "$topics:" name.
 */
public class TibjmsFederatedTopic extends TibjmsTopic
    implements Referenceable, TibjmsNamingConstants
{
	private static final long serialVersionUID = 1L;
	private Hashtable environment = null;
    private CompoundName contextName = null;

    /**
     * Creates a new instance of the TibjmsFederatedTopic.
     *
     * @throws NamingException If there is a problem creating the new TibjmsFederatedTopic.
     */
    public TibjmsFederatedTopic(String topicName, String alias, Hashtable environment) 
    throws NamingException
    {
    	// super must run first, so the topic is built before the environment check. The alias goes
    	// to the superclass as well.
    	super(topicName, alias);
        if ( environment == null ) 
            throw new IllegalStateException("The JNDI environment is not initialized.");

    	NameParser np = getNameParser("");
    	// The alias names the entry when given; otherwise the topic name does. Parsing here makes
    	// a malformed name fail construction.
    	contextName = (CompoundName)np.parse("$topics:" + ((alias != null) ? alias : topicName));

    	// Copied so that later changes to the caller's table do not alter this topic.
    	this.environment = new Hashtable(environment);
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
    	String urlString = TibjmsNamingEnvUtil.getReferenceURLBase(environment)
    	                   + "/" + contextName.toString();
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

}
