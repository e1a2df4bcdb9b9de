package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsMapMessage;
import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

/**
 * A JNDI Context for looking up JMS destinations and connection factories on 
 * a TIBCO Enterprise Message Service server.
 */
public class TibjmsContext implements javax.naming.Context, javax.naming.Referenceable {

    public static final String PROPERTY_URL_LIST = "com.tibco.tibjms.naming.url.list";
    
    /**
     * JNDI environment property name used to specify use of SSL for this connection.
     */
    public static final String SECURITY_PROTOCOL = "com.tibco.tibjms.naming.security_protocol";
    
    /**
     * JNDI environment property name used to specify the SSL vendor for this connection.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_VENDOR = "com.tibco.tibjms.naming.ssl_vendor";

    /**
     * JNDI environment property name used to enable SSL trace for this connection.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_TRACE = "com.tibco.tibjms.naming.ssl_trace";
    
    /**
     * JNDI environment property name used to enable SSL debug trace for this connection.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_DEBUG_TRACE = "com.tibco.tibjms.naming.ssl_debug_trace";
    
    /**
     * JNDI environment property name used to enable SSL peercertificate hostname 
     * verification for this connection.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_ENABLE_VERIFY_HOST = "com.tibco.tibjms.naming.ssl_enable_verify_host";
    
    /**
     * JNDI environment property name used to enable SSL peercertificate hostname 
     * verification for this connection.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     *
     * @see TibjmsContext#SSL_EXPECTED_HOST_NAME
     */
    public static final String SSL_ENABLE_VERIFY_HOST_NAME = "com.tibco.tibjms.naming.ssl_enable_verify_hostname";
    
    
    /**
     * JNDI environment property name used to specify the expected hostname used in peer
     * hostname verification. The expected hostname is matched against the peer SSL
     * certificate.
     * 
     * @see TibjmsContext#SSL_ENABLE_VERIFY_HOST_NAME
     */
    public static final String SSL_EXPECTED_HOST_NAME = "com.tibco.tibjms.naming.ssl_expected_hostname";

    /**
     * JNDI environment property name used to specify whether to authenticate the server
     * only.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_AUTH_ONLY = "com.tibco.tibjms.naming.ssl_auth_only";

    /**
     * JNDI environment property name used to specify trusted certificates used in SSL server authentication.
     */
    public static final String SSL_TRUSTED_CERTIFICATES = "com.tibco.tibjms.naming.ssl_trusted_certs";

    /**
     * JNDI environment property name used to specify a custom host name verifier used in SSL server authentication.
     */
    public static final String SSL_HOST_NAME_VERIFIER  = "com.tibco.tibjms.naming.ssl_hostname_verifier";
    
    /**
     * JNDI environment property name used to specify the identity used in SSL client authentication.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_IDENTITY = "com.tibco.tibjms.naming.ssl_identity";
    
    /**
     * JNDI environment property name used to specify encoding of the identity used in
     * SSL client authentication.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_IDENTITY_ENCODING = "com.tibco.tibjms.naming.ssl_identity_encoding";
    
    /**
     * JNDI environment property name used to specify certificates of the identity's issuer.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_ISSUER_CERTIFICATES = "com.tibco.tibjms.naming.ssl_issuer_certs";

    /**
     * JNDI environment property name used to specify the private key used with the client identity in SSL client authentication.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_PRIVATE_KEY = "com.tibco.tibjms.naming.ssl_private_key";
    
    /**
     * JNDI environment property name used to specify the private key encoding used with the client identity in SSL client authentication.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_PRIVATE_KEY_ENCODING = "com.tibco.tibjms.naming.ssl_private_key_encoding";

    /**
     * JNDI environment property name used to specify password for the SSL client authentication.
     * Used when {@link TibjmsContext#SECURITY_PROTOCOL SECURITY_PROTOCOL} is "ssl".
     */
    public static final String SSL_PASSWORD = "com.tibco.tibjms.naming.ssl_password";
    
    /**
     * JNDI environment property name used to specify the amount of SSL data to transfer
     * before initiating a re-negotiation request.
     */
    public static final String SSL_RENEGOTIATE_SIZE = "com.tibco.tibjms.naming.ssl_renegotiate_size";

    /**
     * JNDI environment property name used to specify the amount of time before
     * SSL re-negotiation should occur. 
     */
    public static final String SSL_RENEGOTIATE_INTERVAL = "com.tibco.tibjms.naming.ssl_renegotiate_interval";
    
    /**
     * JNDI environment property name used to specify the comma separated list of cipher
     * suites to use during this SSL connection. 
     */
    public static final String SSL_CIPHER_SUITES = "com.tibco.tibjms.naming.ssl_cipher_suites";

    /**
     * Prefix of the JNDI environment SSL properties.
     */
    private static final String _NAMING_SSL_PREFIX = "com.tibco.tibjms.naming.ssl_";
    /**
     * Prefix of the connection factory SSL properties.
     */
    private static final String _TIBJMS_SSL_PREFIX = "com.tibco.tibjms.ssl.";
    
    /**
     * This private method translates the JNDI SSL properties
     * into proper JMS SSL properties on the TibjmsConnectionFactory.
     * The translated entries are added to the map provided by the caller.
     */
    private void _translateSSL( Map toTranslate, Map output) {
        Iterator i = toTranslate.keySet().iterator();
        while(i.hasNext()) {
            Object obj = i.next();
            // Non-String keys cannot carry the prefix and are ignored.
            if (obj == null || !(obj instanceof String)) continue;
            String key = (String)obj;
            // A key equal to the bare prefix would give an empty suffix, so it is skipped.
            if (key.length() <= _NAMING_SSL_PREFIX.length()) continue;
            if (!key.startsWith(_NAMING_SSL_PREFIX)) continue;
            // The naming prefix is swapped for the factory prefix and the suffix is kept. For
            // example "com.tibco.tibjms.naming.ssl_trace" becomes "com.tibco.tibjms.ssl.trace".
            // Values are copied as they are, with no type conversion.
            key = _TIBJMS_SSL_PREFIX + key.substring(_NAMING_SSL_PREFIX.length());
            output.put(key, toTranslate.get(obj));
        }
    }
    
    private Hashtable   environment = null;
    private CompoundName contextName = null;
    private boolean     parsed = false;
    private Messenger   messenger = null;

    /**
     * Used in construction of the lookup message and deciphering response.
     */
    static final int _ADMIN_GET_JNDI_OBJECT = 1;


    /**
     * This constructor is used by the TibjmsObjectFactory
     * machinery to construct a context that includes URL parsing.
     *
     * @param urlName_in String giving the object name (ie: queue.xxx)
     * @param env_in Hashtable giving the properties for the connection to the server
     * @param parsed_in boolean set to true if the calling ObjectFactory has already parsed the provider URL. 
     *                  If set, the context will not attempt to re-parse the properties.
     * @throws javax.naming.NamingException
     */
    TibjmsContext(String urlName_in, Hashtable env_in, boolean parsed_in) throws javax.naming.NamingException {
        if (env_in == null) {
            throw new IllegalStateException("The JNDI environment is not initialized.");
        }
    	// The name is parsed before the null check on env_in can matter to callers. An unparsable
    	// name throws NamingException from here.
    	contextName = (CompoundName)getNameParser("").parse(urlName_in);
    	// The environment is copied, so later changes to the caller's table do not affect this
    	// context.
    	environment = new Hashtable(env_in);
    	// When parsed is true, lookup skips parsing the provider URL, because the caller has
    	// already done it.
    	this.parsed = parsed_in;
    }
    
    /**
     * Creates a context from given URL and environment.
     * Key environment parameters missing from the URL will be taken from the environment.
     * @param urlName_in String name of the destination that this context represents
     * @param env_in Hashtable of environment properties and parameters.
     * @throws javax.naming.NamingException
     */
    TibjmsContext(String urlName_in, Hashtable env_in) throws javax.naming.NamingException {
    	this(urlName_in, env_in, false);
    }

    /**
     * Creates a Reference object for this Context.
     * @see javax.naming.Referenceable#getReference()
     */
    public Reference getReference() throws NamingException {
        // A non-empty context name is appended to the reference URL after "/". An empty name gives
        // just the base URL.
        if (contextName != null && contextName.toString().length() > 0) {
            return new Reference(this.getClass().getName(),
                                 new StringRefAddr("URL",
                                     TibjmsNamingEnvUtil.getReferenceURLBase(environment) +
                                     "/" +
                                     contextName.toString()));
        }
        else {
            return new Reference(this.getClass().getName(),
                                 new StringRefAddr("URL",
                                     TibjmsNamingEnvUtil.getReferenceURLBase(environment)));
        }
    }

    /**
     * Adds an environment value to the context. Replaces any
     * existing environment variable of the same name.
     * @param propName_in The name of the environment variable being added.
     * @param propVal_in The Object being bound to <tt>propName_in</tt>
     * @return The Object previously bound to <tt>propName_in</tt>,
     *         or <tt>null</tt> if no such variable existed. 
     * @throws javax.naming.NamingException If an error occurs trying to set the
     *         environment variable.
     * @see javax.naming.Context#addToEnvironment(java.lang.String, java.lang.Object)
     * @see #getEnvironment
     * @see #removeFromEnvironment
     */
    public synchronized Object addToEnvironment(String propName_in, Object propVal_in) throws javax.naming.NamingException {
        Object  rVal = null;
        
        // A null or empty name is rejected with IllegalArgumentException, not NamingException.
        if (propName_in == null || propName_in.length() < 1) {
            throw new IllegalArgumentException("Environment variables must be named");
        }
        rVal = environment.get(propName_in);
        environment.put(propName_in, propVal_in);

        // We should also try to parse these properties.
        if (propName_in.equals(Context.PROVIDER_URL)) {
        	// Changing the provider URL, credentials, security protocol or any SSL property closes
        	// and drops the cached messenger. The next lookup then connects with the new settings.
        	// The provider URL is also re-parsed into the environment right away.
        	if (messenger != null) messenger.close();
        	messenger = null;
            TibjmsNamingEnvUtil.parseEnvironment(environment);
        }
        else if (propName_in.equals(Context.SECURITY_PRINCIPAL)) {
            if (messenger != null) messenger.close();
            messenger = null;
        }
        else if (propName_in.equals(Context.SECURITY_CREDENTIALS)) {
            if (messenger != null) messenger.close();
            messenger = null;
        }
        else if (propName_in.equals(SECURITY_PROTOCOL)) {
            if (messenger != null) messenger.close();
            messenger = null;
        }
        else if (propName_in.startsWith(_NAMING_SSL_PREFIX)) {
            if (messenger != null) messenger.close();
            messenger = null;
        }
        else if (propName_in.startsWith(_TIBJMS_SSL_PREFIX)) {
            if (messenger != null) messenger.close();
            messenger = null;
        }
        return rVal;
    }

    /**
     * Returns the environment of this context.
     * @return A copy of the environment bindings of this context.
     * @throws javax.naming.NamingException
     */
    public Hashtable getEnvironment() throws javax.naming.NamingException {
        // Callers get a copy; changing it does not change this context.
        return new Hashtable(environment);
    }

    /**
     * Removes an environment variable from the context.
     * @param propName_in The name of the property being removed
     * @return The value of the property being removed, or <tt>null</tt>
     *         if no such property exists. 
     * @throws javax.naming.NamingException If an error occurs trying to remove an
     *                                      environment variable.
     */
    public Object removeFromEnvironment(String propName_in) throws javax.naming.NamingException {
        return environment.remove(propName_in);
    }

    /**
     * Composes the name of the target in the same manner as the composeName(String, String)
     * function.
     * @see #composeName(java.lang.String, java.lang.String)
     * @throws javax.naming.NamingException
     */
    public javax.naming.Name composeName(javax.naming.Name name_in, javax.naming.Name prefix_in) throws javax.naming.NamingException {
        // A null prefix returns name_in itself, not a copy.
        if (prefix_in == null) return name_in;
        // The prefix is cloned so addAll does not modify the caller's Name.
        javax.naming.Name rVal = (Name)prefix_in.clone();
        rVal.addAll(name_in);
        return rVal;
    }

    /**
     * Composes the name of the target in the same manner as the composeName(Name, Name)
     * function.
     * @param name_in String giving the name of the destination relative to THIS context
     * @param prefix_in String giving the name of the context
     * @see #composeName(Name, Name)
     */
    public String composeName(String name_in, String prefix_in) throws javax.naming.NamingException {
        if (prefix_in == null) return name_in;
        
        return composeName(
                        getNameParser("").parse(name_in),
                        getNameParser("").parse(prefix_in)
                        ).toString();
    }

    /**
     * Returns the name of this context.
     * @see javax.naming.Context#getNameInNamespace()
     */
    public String getNameInNamespace() throws javax.naming.NamingException {
        return contextName.toString();
    }

    /**
     * Return a name parser to parse the name of this context.
     * @param name_in 
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#getNameParser(String)
     */
    public javax.naming.NameParser getNameParser(String name_in) throws javax.naming.NamingException {
        NameParser rVal = new TibjmsNameParser();
        // The argument is parsed only so that an invalid name raises NamingException. The returned
        // parser keeps no state from it.
        rVal.parse(name_in);
        return rVal;
    }

    /**
     * Return a name parser to parse the name of this context.
     * @param name_in 
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#getNameParser(String)
     */
    public javax.naming.NameParser getNameParser(javax.naming.Name name_in) throws javax.naming.NamingException {
        return getNameParser(name_in.toString()); 
    }

    /**
     * Returns a list of the JMS destination names represented by this
     * <tt>TibjmsContext</tt>. Not supported at this time.
     *
     * @param name_in String giving the name of the context to look up
     * @see javax.naming.Context#list(java.lang.String)
     */
    public javax.naming.NamingEnumeration list(String name_in) throws javax.naming.NamingException {
        return list(getNameParser("").parse(name_in));
    }
    
    
   
    /**
     * Looks up a JMS destination or connection factory by name.
     *
     * @param name_in String giving the name of the item to look up
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#lookup(java.lang.String)
     */
    public Object lookup(String name_in) throws javax.naming.NamingException {
        return lookup(getNameParser("").parse(name_in));
    }


    /**
     * Looks up a JMS destination or connection factory by name.
     *
     * @param name Name giving the name of the context to look up
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#lookup(Name)
     */
    public synchronized Object lookup(Name name) throws javax.naming.NamingException {
        Object rVal = null;
        if (name == null || name.isEmpty()) {
        	// An empty name yields a new context with the same name and environment.
        	return new TibjmsContext(contextName.toString(), environment);
        }
        // Only CompoundName is accepted, which is what this context's name parser produces for
        // String lookups.
        if (!(name instanceof CompoundName)) {
            throw new javax.naming.InvalidNameException("Only support CompoundName names");
        }
        
        CompoundName targetName = (CompoundName)name;
        // Lookup works on a copy of the environment. Parsing and the successful-URL rewrite below
        // then affect only this lookup's connection and the properties handed to the object
        // factories, never this context's environment.
        Hashtable props = new Hashtable();
        if (environment != null) {
        	props.putAll(environment);
        }
        
        // Get URL and parse the env properties if so directed.
        if (!parsed) {
            TibjmsNamingEnvUtil.parseEnvironment(props);
        }
        
        {
        	boolean changed = false;
	        // Make sure both tibjms factories are in the object factory list.
	        String factoryList = (String)props.get(Context.OBJECT_FACTORIES);
	        // JNDI object factory lists are colon-separated. Both tibjms factories are appended
	        // when absent, so NamingManager can turn the returned reference into a live object. An
	        // empty or missing list is replaced by the two alone.
	        if (factoryList != null && factoryList.length() >= 1) {
	        	if (factoryList.indexOf("com.tibco.tibjms.naming.TibjmsObjectFactory") == -1) {
	        		factoryList = factoryList + ":com.tibco.tibjms.naming.TibjmsObjectFactory";
	        		changed = true;
	        	}
	        	if (factoryList.indexOf("com.tibco.tibjms.naming.tibjmsnaming.tibjmsnamingURLContextFactory") == -1) {
	        		factoryList = factoryList + ":com.tibco.tibjms.naming.tibjmsnaming.tibjmsnamingURLContextFactory";
	        		changed = true;
	        	}
	        }
	        else {
        		factoryList = "com.tibco.tibjms.naming.tibjmsnaming.tibjmsnamingURLContextFactory:com.tibco.tibjms.naming.TibjmsObjectFactory";
        		changed = true;
	        }
	        
	        if (changed) props.put(Context.OBJECT_FACTORIES, factoryList);
        }
        
        
        int destinationType = 0;
        String destinationName = null;
        java.util.Enumeration e = targetName.getAll();
        targetName.toString();
        
        if (e.hasMoreElements()) {
        	String tmpStr = (String)e.nextElement();
        	if (tmpStr.equals("$topics")) {
        		destinationType = 1;
        	}
        	else if (tmpStr.equals("$queues")){
        		destinationType = 2;
        	}
        	else if (tmpStr.equals("$factories")) {
        		destinationType = 4;
        	}
        }
        
        // If we found a match, then we better have another element.
        // If not, the target destination was nameless.
        if (destinationType != 0) {
        	if (e.hasMoreElements()) {
        		destinationName = (String)e.nextElement();
        	}
        	else {
        		throw new javax.naming.InvalidNameException("Invalid name: '" + targetName + "'");
        	}
        }
        else {
        	// Without a recognised prefix only the first name component is sent, and
        	// destinationType stays 0, leaving the server to resolve the kind. "$queues" with no
        	// following component is rejected above.
        	destinationName = targetName.get(0);
        }
        
        if (rVal == null) {
	        String success_url = null;
	        Message result = null;
	        try {
	            if (messenger == null) {
	            	Map messenger_props = new HashMap();
	                // When SSL is chosen, the translated SSL settings land in messenger_props and
	                // are handed to the queue connection factory.
	                String protocol = setupProtocol(messenger_props);
                    String url = null;
	                String urls = null;
                    Vector urlList = TibjmsNamingEnvUtil.getUrlList(props);
                    if (urlList == null) {
                        String server = TibjmsNamingEnvUtil.getServer(props);
                        int port = TibjmsNamingEnvUtil.getPort(props, protocol);
                        if (server == null) {
                            throw new javax.naming.ConfigurationException("Server name is missing from provider URL of naming service");
                        }
                        // This is used only when no URL list is configured. A missing server
                        // aborts the lookup before any Messenger exists, so a later lookup retries
                        // the configuration.
                        url = protocol + "://"+server+ ":" +port;
                    } else {
                        StringBuffer sb = new StringBuffer();
                        Enumeration ee = urlList.elements();
                        int index = 0;
                        while (ee.hasMoreElements())
                        {
                            if (index++ > 0) sb.append(", ");

                            String u = (String)ee.nextElement();
                            
                            String server = null;
                            
                            int pos = u.indexOf("//");
                            
                            if (pos < 0) server = u;
                            else server = u.substring(pos+2);

                            u = protocol + "://" + server;
                            
                            sb.append(u);
                        }
                        urls = sb.toString();
                    }
                    String username = TibjmsNamingEnvUtil.getUsername(props);
                    String password = TibjmsNamingEnvUtil.getPassword(props);
                    
                    // A configured URL list takes precedence over the single server and port.
                    messenger = new Messenger(urls == null ? url : urls, username, password, messenger_props);
	            }
	            result = messenger.request(destinationType, destinationName);
	            success_url = messenger.getSuccessfulURL();
	            // This next line will "set" the properties so that we're always
	            // reconnecting to the same server.
	            TibjmsNamingEnvUtil.parseURL(success_url, props, true);
	            messenger.close();
	        }
	        catch (JMSException e1) {
	            javax.naming.NamingException ex = null;
	            // Authentication failures are kept distinct from other JMS errors so callers can
	            // tell bad credentials from an unreachable server.
	            if(JMSSecurityException.class.isInstance(e1)) {
	                ex = new javax.naming.AuthenticationException("Not permitted: "+e1.getMessage());
	            }
	            else {
	                ex = new javax.naming.ServiceUnavailableException("Failed to query JNDI: "+e1.getMessage());
	            }
	            ex.setRootCause(e1);
	            throw ex;
	        }
	        catch (javax.naming.NamingException e1) {
	            throw e1;
	        }
	        finally {
	            // This closes the connection on every path, including success, but keeps the
	            // Messenger and its factory. The next lookup reuses them, and request() builds a
	            // new connection because close() nulled it.
	            if (messenger != null) messenger.close();
	        }
	        
	        // A null result means the reply did not arrive within the receive timeout.
	        if (result == null) {
	            throw new javax.naming.ServiceUnavailableException("Server did not respond to JNDI request");
	        }
	        
	        if (!(result instanceof MapMessage)) {
	            throw new javax.naming.CommunicationException("Malformed server response, wrong message type");
	        }
	        
	        MapMessage mm = (MapMessage)result;
	        try {
	            String    err_str = null;
	            
	            // Status 0 means success. Code 35 becomes NameNotFoundException, 1 an ambiguity
	            // between topic and queue, and any other code uses the server's "err" text.
	            if (!mm.propertyExists("status")) {
	                throw new javax.naming.CommunicationException("Malformed server response");
	            }
	            int status = mm.getIntProperty("status");
	            if (status != 0) {
	                switch(status) {
	                case 35:
	                    throw new javax.naming.NameNotFoundException("Name not found: '" + targetName.toString() + "'");
	                case 1:
	                    throw new javax.naming.CannotProceedException("Name '" + targetName.toString() + "' is ambiguous: both a topic and a queue exist");
	                default:
	                    err_str = mm.getStringProperty("err");
                        if (err_str == null) err_str = "Malformed server response";
	                    throw new javax.naming.ConfigurationException(err_str);
	                }
	            }
	         
	            // The value stays -1 when "at" is absent, so a reply without it is treated as
	            // malformed. Only 1, 2 and 4 are accepted, the same codes sent for topics, queues
	            // and factories.
	            int at = -1;

                if (mm.itemExists("at")) {
                    at = mm.getInt("at");
                }
	            
	            switch (at) {
	            case 1:
	            case 2:
	            case 4:
	                break;
	            default:
	                throw new javax.naming.CommunicationException("Malformed server response");
	            }
	            
	            String the_destination = destinationName;
	            Object obj = mm.getObject("obj");
	            if (obj == null || !(obj instanceof TibjmsMapMessage)) {
	                throw new javax.naming.CommunicationException("Malformed server response");
	            }
	            TibjmsMapMessage sub = (TibjmsMapMessage)obj;
	            
                switch (at) {
                case 1:
                case 2:
                	// The looked-up name is passed along with the server's "dn" name.
                	rVal = _msgToDest(the_destination, (MapMessage)sub);
                	break;
                case 4:
                	// A factory needs a non-empty name because it becomes the factory's lookup
                	// name in the returned attributes.
                	if (the_destination == null || the_destination.length() == 0) {
                        throw new javax.naming.CommunicationException("Malformed server response");
                	}
                	rVal = _msgToFactory(the_destination, (MapMessage)sub);
                	break;
	            default:
	                throw new javax.naming.CommunicationException("Malformed server response");
	            }
	        }
	        catch (JMSException e1) {
	            throw new javax.naming.CommunicationException("Malformed server response");
	        }
        }
        
        if (rVal == null) {
            throw new javax.naming.CommunicationException("Malformed server response");
        }
        
        try {
            // The raw name or attributes object is resolved through the object factories in props,
            // which now point at the server that answered.
            rVal = NamingManager.getObjectInstance(rVal, null, null, props);
        }
        catch (Exception e1) {
            javax.naming.NamingException ex = new javax.naming.NamingException(e1.getMessage());
            ex.setRootCause(e1);
            throw ex;
        }
        
        return rVal;
    }

    private Object _msgToDest(String the_destination_name, MapMessage sub) throws javax.naming.NamingException {
    	int type = 0;
    	String dest_name = null;
    	
    	try {
    		type = sub.getInt("dt");
    		dest_name = sub.getString("dn");
    		
    		if (dest_name == null || dest_name.length() == 0) {
        		throw new javax.naming.CommunicationException("Malformed server response");    		       		     
    		}
    		
    	}
        catch (JMSException e) {
        	throw new javax.naming.CommunicationException("Malformed server response");    		       		 
        }
	
    	// The server's "dt" codes run opposite to the request prefixes: here 2 builds a topic name
    	// and 1 a queue name, while "$topics" sent 1 and "$queues" sent 2.
    	switch (type) {
    	case 2:
    		return new TibjmsTopicName(dest_name, the_destination_name);

    	case 1:
    		return new TibjmsQueueName(dest_name, the_destination_name);
			
    	default:
    		throw new javax.naming.CommunicationException("Malformed server response");
    	}
    }
    
    static Class xaConnectionFactoryClass;
    static Class connectionFactoryClass;
    static Class xaTopicConnectionFactoryClass;
    static Class topicConnectionFactoryClass;
    static Class xaQueueConnectionFactoryClass;
    static Class queueConnectionFactoryClass;
    
    private Object _msgToFactory(String the_destination_name, MapMessage sub) throws javax.naming.NamingException {
    	String url = null;
    	String clientID = null;
    	int ft = 0;
    	boolean xa = false;
    	
    	try {
    		ft = sub.getInt("ft");

    		if (sub.itemExists("xa")) {
    			xa = sub.getBoolean("xa");
    		}

    		url = sub.getString("url");
    		clientID = sub.getString("cid");
    		
    		if (url == null || url.length() == 0) {
    			// A factory with no URL from the server defaults to the local server on port 7222.
    			url = "tcp://localhost:7222";
    		}
    		
    		Map properties = new HashMap();
                // Each optional item is copied only when its runtime type matches. A value of
                // another type is dropped silently rather than treated as malformed.
                Object o = null;
                o = sub.getObject("metric");
                if (o != null && o instanceof Integer) properties.put("com.tibco.tibjms.factory.metric", o);
                
                o = sub.getObject("sslvdr");
                if (o != null && o instanceof String) properties.put("com.tibco.tibjms.ssl.vendor", o);
                
                o = sub.getObject("ssltr");
                if (o != null && o instanceof Boolean) properties.put("com.tibco.tibjms.ssl.trace", o);
                
                o = sub.getObject("sslau");
                if (o != null && o instanceof Boolean) properties.put("com.tibco.tibjms.ssl.auth_only", o);
                
                o = sub.getObject("sslver");
                if (o != null && o instanceof Boolean) properties.put("com.tibco.tibjms.ssl.enable_verify_host", o);
                
                o = sub.getObject("sslverhn");
                if (o != null && o instanceof Boolean) properties.put("com.tibco.tibjms.ssl.enable_verify_hostname", o);
                
                o = sub.getObject("sslexphn");
                if (o != null && o instanceof String) properties.put("com.tibco.tibjms.ssl.expected_hostname", o);
                
                o = sub.getObject("sslrensize");
                if (o != null && o instanceof Number) properties.put("com.tibco.tibjms.ssl.renegotiate_size", o);
                
                o = sub.getObject("sslrenint");
                if (o != null && o instanceof Number) properties.put("com.tibco.tibjms.ssl.renegotiate_interval", o);
                
                o = sub.getObject("ssliden");
                // An identity is a nested map with "data" bytes and an integer "type"; these
                // become the identity and its encoding.
                if (o != null && o instanceof MapMessage) {
                	MapMessage mm = (MapMessage)o;
                	byte[] b = mm.getBytes("data");
                	int e = mm.getInt("type");
                	properties.put("com.tibco.tibjms.ssl.identity", b);
                	properties.put("com.tibco.tibjms.ssl.identity_encoding", new Integer(e));
                }
                
                o = sub.getObject("sslpk");
                // A private key uses the same nested map layout as the identity.
                if (o != null && o instanceof MapMessage) {
                	MapMessage mm = (MapMessage)o;
                	byte[] b = mm.getBytes("data");
                	int e = mm.getInt("type");
                	properties.put("com.tibco.tibjms.ssl.private_key", b);
                	properties.put("com.tibco.tibjms.ssl.private_key_encoding", new Integer(e));
                }
                
                o = sub.getObject("nssltrst");
                if (o != null && o instanceof Number) {
                	int count = ((Number)o).intValue();
                	if (count > 0) {
                		Vector v = new Vector();
                		// Each certificate adds two elements, encoding first and then data. With a
                		// count of 2 the vector holds [type0, data0, type1, data1]. Any missing or
                		// non-map entry fails the whole lookup rather than being skipped.
                		for (int i = 0; i < count; i++) {
                			o = sub.getObject("ssltrst" + i);
                			if (o == null || !(o instanceof MapMessage)) {
                				throw new javax.naming.CommunicationException("Malformed server response");
                			}
                        	MapMessage mm = (MapMessage)o;
                        	byte[] b = mm.getBytes("data");
                        	int e = mm.getInt("type");
                        	v.addElement(new Integer(e));
                        	v.addElement(b);
                		}
                        properties.put("com.tibco.tibjms.ssl.trusted_certs", v);
                	}
                }
                
                o = sub.getObject("nssliss");
                if (o != null && o instanceof Number) {
                	int count = ((Number)o).intValue();
                	if (count > 0) {
                		Vector v = new Vector();
                		for (int i = 0; i < count; i++) {
                			// Issuer certificates are read from the "ssliss" + index items, and
                			// the count in "nssliss" indexes into that sequence.
                			o = sub.getObject("ssliss" + i);
                			if (o == null || !(o instanceof MapMessage)) {
                				throw new javax.naming.CommunicationException("Malformed server response");
                			}
                        	MapMessage mm = (MapMessage)o;
                        	byte[] b = mm.getBytes("data");
                        	int e = mm.getInt("type");
                        	v.addElement(new Integer(e));
                        	v.addElement(b);
                		}
                        properties.put("com.tibco.tibjms.ssl.issuer_certs", v);
                	}
                }
                
                
                o = sub.getObject("conatt");
                if (o != null && o instanceof Integer) properties.put("com.tibco.tibjms.connect.attemptcount", o);
                
                o = sub.getObject("condly");
                if (o != null && o instanceof Integer) properties.put("com.tibco.tibjms.connect.attemptdelay", o);
                
                o = sub.getObject("reconatt");
                if (o != null && o instanceof Integer) properties.put("com.tibco.tibjms.reconnect.attemptcount", o);
                
                o = sub.getObject("recondly");
                if (o != null && o instanceof Integer) properties.put("com.tibco.tibjms.reconnect.attemptdelay", o);
                
                
                // An empty property map is passed as null.
                if (properties.size() == 0) properties = null;
    			
            Class really_target = null;
                	 
    		// An ft of 0 selects the generic factory, 1 the queue factory and 2 the topic factory.
    		// Each has an XA variant chosen by the optional "xa" flag, and any other ft is
    		// malformed.
    		if (ft == 0) {
    			if (xa) {
                    // The Class is loaded on first use and cached in a static field. A missing
                    // class surfaces as NoClassDefFoundError from class$.
                    really_target = xaConnectionFactoryClass == null ? xaConnectionFactoryClass = class$("com.tibco.tibjms.TibjmsXAConnectionFactory") : xaConnectionFactoryClass;
    			}
    			else {
                    really_target = connectionFactoryClass == null ? connectionFactoryClass = class$("com.tibco.tibjms.TibjmsConnectionFactory") : connectionFactoryClass;
    			}
    		}
    		else if (ft == 2) {
    			if (xa) {
	                really_target = xaTopicConnectionFactoryClass == null ? xaTopicConnectionFactoryClass = class$("com.tibco.tibjms.TibjmsXATopicConnectionFactory") : xaTopicConnectionFactoryClass;
    			}
    			else {
	                really_target = topicConnectionFactoryClass == null ? topicConnectionFactoryClass = class$("com.tibco.tibjms.TibjmsTopicConnectionFactory") : topicConnectionFactoryClass;    				    			
    			}
    		}
    		else if (ft == 1) {
    			if (xa) {
	                really_target = xaQueueConnectionFactoryClass == null ? xaQueueConnectionFactoryClass = class$("com.tibco.tibjms.TibjmsXAQueueConnectionFactory") : xaQueueConnectionFactoryClass;
    			}
    			else {
	                really_target = queueConnectionFactoryClass == null ? queueConnectionFactoryClass = class$("com.tibco.tibjms.TibjmsQueueConnectionFactory") : queueConnectionFactoryClass;    				    			
    			}
    		}
    		else {
        		throw new javax.naming.CommunicationException("Malformed server response");
    		}
    		return new TibjmsConnectionFactoryAttributes(really_target, the_destination_name, url, clientID, properties);
    	}
        catch (JMSException e) {
        	throw new javax.naming.CommunicationException("Malformed server response");    		       		 
        }
    }

    /**
     * Chooses the connection protocol from the security protocol setting,
     * translating the SSL properties when it is "ssl".
     * @param props Map receiving the translated SSL properties.
     * @throws JMSSecurityException
     */
    private String setupProtocol(Map props) throws JMSSecurityException, JMSException {
        String protocol = (String)environment.get(SECURITY_PROTOCOL);
        if (protocol == null) return "tcp";
        
        protocol = protocol.trim();
        // The match is exact and case-sensitive after trimming: " ssl " selects SSL, while "SSL"
        // or "tls" fall back to "tcp" and no SSL properties are translated.
        if (!protocol.equals("ssl")) {
            return "tcp";
        }
        else {
        	_translateSSL(environment, props);
            return "ssl";
        }
    }
    
    public Object lookupLink(String name_in) throws javax.naming.NamingException {
        return lookup(name_in);
    }



    public Object lookupLink(Name name) throws javax.naming.NamingException {
        return lookup(name);
    }

    public void close() throws javax.naming.NamingException {
    }
    

    /**
     * Enumerates the names bound in the named context, along with the class names
     * of objects bound to them. Not supported.
     * @param name Name giving the name of the context to look up
     * @throws javax.naming.NamingException
     * @see #list(Name)
     * @see javax.naming.Context#list(javax.naming.Name)
     */
    public javax.naming.NamingEnumeration list(Name name) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Enumerates the names bound in the named context, along with the objects
     * bound to them. Not supported.
     * @see #listBindings(Name)
     * @see javax.naming.Context#listBindings(java.lang.String)
     * @param name_in The name of the context to list.
     * @return An enumeration of the bindings in this context.
     * @throws javax.naming.NamingException If an error occurs getting the list
     *                                      of bindings.
     */
    public javax.naming.NamingEnumeration listBindings(String name_in) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Enumerates the names bound in the named context, along with the objects
     * bound to them. Not supported.
     * @param name Name giving the name of the context to look up.
     * @see javax.naming.Context#listBindings(javax.naming.Name)
     * @throws javax.naming.NamingException If an error occurs getting the list of bindings.
     * @return An enumeration of the bindings in this context.
     */
    public javax.naming.NamingEnumeration listBindings(Name name) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Creates and binds a new context. Not supported.
     * @param name Name giving the name of the context to create
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#createSubcontext(javax.naming.Name)
     */
    public javax.naming.Context createSubcontext(Name name) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Contexts may not be explicitly added");
    }


    /**
     * Creates and binds a new context. Not supported.
     * @param name String giving the name of the new context to create
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#createSubcontext(java.lang.String)
     */
    public javax.naming.Context createSubcontext(String name) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Contexts may not be explicitly added");
    }


    /**
     * Destroys a previously created context. Not supported.
     * @param name Name giving the name of the context to destroy
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#destroySubcontext(javax.naming.Name)
     */
    public void destroySubcontext(Name name) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Contexts may not be explicitly removed");
    }


    /**
     * Destroys a previously created context. Not supported.
     * @param name_in String giving the name of the context to destroy
     * @see javax.naming.Context#destroySubcontext(java.lang.String)
     * @throws javax.naming.NamingException
     */
    public void destroySubcontext(String name_in) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Contexts may not be explicitly removed");
    }


    /**
     * Binds a name to an object, and if something is already bound to the name,
     * the binding will fail. Not supported.
     * @param name Name giving the name to bind
     * @param obj Object giving the object for the name to be bound to
     * @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object)
     * @throws javax.naming.NamingException
     */
    public void bind(Name name, Object obj) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Binds a name to an object, and if something is already bound to the name,
     * the binding will fail. Not supported.
     * @param name_in String giving the name to bind to
     * @param obj_in Object giving the object for the name to be bound to
     * @see #bind(Name, Object)
     * @see javax.naming.Context#bind(java.lang.String, java.lang.Object)
     * @throws javax.naming.NamingException
     */
    public void bind(String name_in, Object obj_in) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Binds a name to an object, overwriting any existing binding. Not supported.
     * @param name_in String giving the name to bind
     * @param obj_in Object giving the object for the name to be bound to
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#rebind(java.lang.String, java.lang.Object)
     */
    public void rebind(String name_in, Object obj_in) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Binds a name to an object, overwriting any existing binding. Not supported.
     * @param name Name giving the name to bind to
     * @param obj Object giving the object for the name to be bound to
     * @see javax.naming.Context#rebind(javax.naming.Name, java.lang.Object)
     */
    public void rebind(Name name, Object obj) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Renames an object. Not supported.
     * @see javax.naming.Context#rename(java.lang.String, java.lang.String)
     * @param oldName_in String giving the old name for the object
     * @param newName_in String giving the new name for the object
     * @throws javax.naming.NamingException
     */
    public void rename(String oldName_in, String newName_in) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Renames an object. Not supported.
     * @param oldName Name giving the old name for the object
     * @param newName Name giving the new name for the object
     * @see javax.naming.Context#rename(javax.naming.Name, javax.naming.Name)
     * @throws javax.naming.NamingException
     */
    public void rename(Name oldName, Name newName) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Removes a binding from the named context. Not supported.
     * @param name_in String giving the name of the object to unbind
     * @throws javax.naming.NamingException
     * @see javax.naming.Context#unbind(java.lang.String)
     */
    public void unbind(String name_in) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }


    /**
     * Removes a binding from the named context. Not supported.
     * @param name Name giving the name of the object to unbind
     * @see #unbind(java.lang.String)
     * @see javax.naming.Context#unbind(javax.naming.Name)
     * @throws javax.naming.NamingException
     */
    public void unbind(Name name) throws javax.naming.NamingException {
        throw new javax.naming.OperationNotSupportedException("Not supported");
    }

    /**
     * Sends lookup requests to the server's JNDI queue and waits for the reply.
     */
    class Messenger implements TibjmsNamingConstants {
        private static final String _TIBJMS_JNDI_QUEUE = "$sys.lookup";

        private TibjmsQueueConnectionFactory qFactory = null;
        private String username = null;
        private String password = null;
        private QueueConnection connection = null;
        private QueueSession     session = null;
        private Queue    jndiQueue = null;
        private QueueSender sender = null;
        private Queue    replyTo = null;
        private QueueReceiver receiver = null;
        
        /**
         * Timeout base for messages being received from the server
         */
        private long   messageTimeout = 30000;
        
        Messenger(String url, String username_in, String password_in, Map props) throws JMSException, NamingException {
            qFactory = new TibjmsQueueConnectionFactory(url, null, props);
            this.username = username_in;
            this.password = password_in;
        }
        
        Message request(int destinationType, String destinationName) throws JMSException {
            // Now do  the request.
            if (connection == null) {
                connection = (QueueConnection)qFactory.createQueueConnection(username, password);
                ((com.tibco.tibjms.TibjmsConnection)connection)._setNoTrace(true);
                session = (QueueSession)connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
                jndiQueue = (Queue)session.createQueue(_TIBJMS_JNDI_QUEUE);
                sender =  session.createSender(jndiQueue);
                // Lookup requests are sent non-persistent, and the reply comes back on a temporary
                // queue owned by this connection.
                sender.setDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
                replyTo = (Queue)session.createTemporaryQueue();
                receiver = session.createReceiver(replyTo);
                // The connection must be started before the receiver can get the reply.
                connection.start();
            }
            
            MapMessage request = (MapMessage)session.createMapMessage();
            request.setJMSReplyTo(replyTo);
            // This request code has the same value as _ADMIN_GET_JNDI_OBJECT, the admin operation
            // for a JNDI object.
            request.setIntProperty("code", 1);
            request.setInt("type", destinationType);
            request.setString("name", destinationName);
            sender.send(request);
            
            Message result = null;
            

            // The wait is twice messageTimeout, so 60000 ms with the default of 30000. A timeout
            // returns null rather than throwing.
            result = (Message)receiver.receive(messageTimeout*2);
            if (result == null) return null;
            
            return result;
        }
        
        void close() {
            try {
                if (connection != null) {
                    connection.close();
                }
                // If close() throws, the field is not reset and the exception is discarded.
                connection = null;
            }
            catch (JMSException e) {
            	// ignored
            }
        }
        
        String getSuccessfulURL() {
            // This reflects whichever URL the factory actually connected to.
            String url = qFactory._getCurrentUrl();
            int pos = url.indexOf(",");
            if (pos < 0) {
                return url;
            }
            url = url.substring(0, pos);
            return url;
        }
    }
    static Class class$(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            // A missing class is rethrown as an Error, so it is not caught by the NamingException
            // handling in lookup.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
