/*
 * An XA topic connection factory that also keeps the JNDI name it is bound under and its own copy
 * of the naming environment. getReference turns those two into a JNDI Reference whose "URL"
 * address points back at the naming server. writeExternal and readExternal add both fields ahead
 * of the superclass state, so the two methods must keep the same order.
 */
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsXATopicConnectionFactory;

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

public class TibjmsFederatedXATopicConnectionFactory extends TibjmsXATopicConnectionFactory
                implements Referenceable, TibjmsNamingConstants  {

	/**
	 * Filled by the copying constructor or by readExternal; getReference reads the server and port
	 * from it through getReferenceURLBase.
	 */
	private Hashtable environment;
	private String jndiName;

/**
  * Constructor used for federated JNDI lookups
  */
 public TibjmsFederatedXATopicConnectionFactory(String jndiName, String url, String user, Map extOptions, Hashtable environment)
		 throws NamingException {
	    super(url, user, extOptions);
	    this.jndiName = jndiName;
	    if (environment == null) {
	        throw new IllegalStateException("The JNDI environment is not initialized.");
	    }
	    // Copying the table means later changes the caller makes to its own table do not reach
	    // this factory.
	    this.environment = new Hashtable(environment);
}
 
 /**
  * Default constructor required for serialization
  */
 public TibjmsFederatedXATopicConnectionFactory() {
 }

 /**
  * @see javax.naming.Referenceable#getReference()
  */
 public Reference getReference() throws NamingException {
     CompoundName name = (CompoundName)getNameParser("").parse("$factories:" + jndiName);
     String referenceURL = TibjmsNamingEnvUtil.getReferenceURLBase(environment) + "/" + name.toString();
     return new Reference(getClass().getName(),
                          new StringRefAddr("URL",
                        		  referenceURL));
 }

 /**
  * Returns a new tibjmsnaming name parser after parsing <code>name</code> with it.
  */
 public NameParser getNameParser(String name)
 throws NamingException {
     NameParser _parser = new TibjmsNameParser();
     // The result of parsing is dropped; the call only makes an invalid name throw NamingException
     // before any parser is returned.
     _parser.parse(name);
     return _parser;
 }


 public void writeExternal(final ObjectOutput out)
     throws IOException {

     // The write order is environment, then jndiName, then the superclass fields, and readExternal
     // must read them in that order.
     out.writeObject(environment);
     out.writeObject(jndiName);

     super.writeExternal(out);
 }

 public void readExternal(final ObjectInput in)
     throws IOException, ClassNotFoundException {

	 // The no-argument constructor leaves both fields null until this method sets them.
	 environment = (Hashtable)in.readObject();
	 jndiName = (String)in.readObject();

     super.readExternal(in);
 }
}
