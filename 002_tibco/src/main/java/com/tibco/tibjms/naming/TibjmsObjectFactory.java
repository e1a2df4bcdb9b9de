package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;
import com.tibco.tibjms.TibjmsTopicConnectionFactory;
import com.tibco.tibjms.TibjmsXAConnectionFactory;
import com.tibco.tibjms.TibjmsXAQueueConnectionFactory;
import com.tibco.tibjms.TibjmsXATopicConnectionFactory;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * Object Factory which knows how to generate objects for naming lookups.
 */
public class TibjmsObjectFactory implements ObjectFactory, TibjmsNamingConstants {

    /**
     * Return an object.
     * 
     * @param obj The object which contains the reference information
     * @param name The name which was looked up
     * @param nameCtx The naming context we are using
     * @param environment The environment we are using
     * 
     * @return The resulting object or null.
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, 
	    Hashtable environment)
    throws Exception {
	// Works on a copy, because the caller's environment may be null.
	Hashtable _environment = new Hashtable();

	if (environment != null)
	    _environment.putAll(environment);
	
	// With no reference, the name is resolved by lookup, and a naming failure yields null instead
	// of an exception.
	if (obj == null) {
	    if (name == null)
		return null;
	    if (nameCtx == null)
		nameCtx = new TibjmsContext("", _environment);
	    try {
		return nameCtx.lookup(name);
	    }
	    catch (NamingException e) {
		return null;
	    }
	} else if (obj instanceof TibjmsTopicName) {
	    // The copy is passed on, not the caller's original environment, which may be null.
	    return new TibjmsFederatedTopic(((TibjmsTopicName)obj).getName(), 
		    ((TibjmsTopicName)obj).getJndiName(), _environment);
	} else if (obj instanceof TibjmsQueueName) {
	    return new TibjmsFederatedQueue(((TibjmsQueueName)obj).getName(), 
		    ((TibjmsQueueName)obj).getJndiName(), _environment);
	} else if (obj instanceof TibjmsConnectionFactoryAttributes) {
	    TibjmsConnectionFactoryAttributes cfa = (TibjmsConnectionFactoryAttributes)obj;
	    Class classObj = cfa.getFactoryClass();
	    String _jndiName = cfa.getJndiName();
	    String _serverUrl = cfa.getServerUrl();
	    String _clientID = cfa.getClientID();
	    Map _props = cfa.getProperties();

	    // Classes are matched exactly with ==, so subclasses of these factory classes fall through
	    // to null.
	    if (classObj == TibjmsXATopicConnectionFactory.class) {
		return new TibjmsFederatedXATopicConnectionFactory(_jndiName, _serverUrl, _clientID, _props,
			_environment);
	    } else if (classObj == TibjmsXAQueueConnectionFactory.class) {
		return new TibjmsFederatedXAQueueConnectionFactory(_jndiName, _serverUrl, _clientID, _props,
			_environment);
	    } else if (classObj == TibjmsXAConnectionFactory.class) {
		return new TibjmsFederatedXAConnectionFactory(_jndiName, _serverUrl, _clientID, _props,
			_environment);
	    } else if (classObj == TibjmsTopicConnectionFactory.class) {
		return new TibjmsFederatedTopicConnectionFactory(_jndiName, _serverUrl, _clientID, _props,
			_environment);
	    } else if (classObj == TibjmsQueueConnectionFactory.class) {
		return new TibjmsFederatedQueueConnectionFactory(_jndiName, _serverUrl, _clientID, _props,
			_environment);
	    } else if (classObj == TibjmsConnectionFactory.class) {
		return new TibjmsFederatedConnectionFactory(_jndiName, _serverUrl, _clientID, _props,
			_environment);
	    } else {
		// Unknown factory class.
		return null;
	    }
	} else if (obj instanceof TibjmsContext) {
	    // A context is returned as it is.
	    return obj;
	} else {
	    return null;
	}
    }

}
