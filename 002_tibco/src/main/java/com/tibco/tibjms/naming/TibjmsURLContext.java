package com.tibco.tibjms.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * TibjmsURLContext implements a JMS naming.  The top level
 * reference is useful when using the jndi.properties file
 * for TIBCO Enterprise Message Service JMS naming.
 */
public class TibjmsURLContext
    implements Context, TibjmsNamingConstants {

    /**
     * This separator is used both when splitting a URL's user info and when rebuilding the name in
     * getNameInNamespace, so "u:p@host" round-trips. TibjmsNamingEnvUtil splits on "/" instead.
     */
    private static final String USERINFO_SEPARATOR = ":";

    /**
     * The environment associated with this Context.
     */
    protected Hashtable environment     = null;
    
    /**
     * The root context reference. It is only instantiated when
     * needed.
     */
    protected Context root = null;

    /**
     * Creates a context with an empty environment.
     */
    public TibjmsURLContext() {
        this(null);
    }

    /**
     * Creates a context with a copy of the given environment.
     */
    public TibjmsURLContext(Hashtable environment) {
        // The given table is copied, so later changes by the caller do not reach this context;
        // null yields an empty environment.
        this.environment = new Hashtable();
        if (environment != null) {
            this.environment.putAll(environment);
        }
        // lookup routes names by this prefix. A name with the prefix but no "//" after it is
        // rejected by parseURLintoEnvironment.
        setScheme("tibjmsnaming:");
    }
    
    /**
     * Saves the url scheme name of the <code>Context</code>.
     *
     * @param scheme is the scheme name for the URL prefix
     */
    protected void setScheme(String scheme) {
        _scheme = scheme;
    }
    /**
     * Declared after setScheme, but field initialisers run before the constructor body, so the
     * value set in the constructor is kept.
     */
    private String _scheme    = null;
    
    /**
     * @see javax.naming.Context#addToEnvironment(java.lang.String,java.lang.Object)
     */
    public Object addToEnvironment(String propName, Object propValue)
    throws NamingException {
        if ((propName == null) ||
            (propName.length() < 1)) {
            throw new IllegalArgumentException("Environment variables must be named");
        }

        // Hashtable rejects null values with NullPointerException. Only this context's table
        // changes here; a root that already exists is not updated.
        environment.put(propName,propValue);
            
        return propValue;
    }

    /**
     * @see javax.naming.Context#getEnvironment()
     */
    public Hashtable getEnvironment()
    throws NamingException {
        // A copy is returned; changes to it do not affect this context.
        return new Hashtable(environment);
    }

    /**
     * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
     */
    public Object removeFromEnvironment(String propName)
    throws NamingException {
        return environment.remove(propName);
    }

    /**
     * @see javax.naming.Context#getNameInNamespace()
     */
    public String getNameInNamespace()
    throws NamingException {
        String url = (String) environment.get(Context.PROVIDER_URL);
        if (url != null) {
	    return url;
	}
	else {
	    StringBuffer nameBuffer = new StringBuffer("tibjmsnaming://");

	    Object userInfoPresent = null;
	    userInfoPresent = environment.get("com.tibco.tibjms.naming.security.principal");
	    // The tibjms-specific principal takes precedence over Context.SECURITY_PRINCIPAL. The
	    // credentials are read from the same family of keys as the chosen principal.
	    if (userInfoPresent != null) {
	        nameBuffer.append(userInfoPresent);
		nameBuffer.append(USERINFO_SEPARATOR);
		nameBuffer.append(environment.get("com.tibco.tibjms.naming.security.credentials"));
		nameBuffer.append("@");		
	    }
	    else {
	        userInfoPresent = environment.get(Context.SECURITY_PRINCIPAL);
	        if (userInfoPresent != null) {
	            nameBuffer.append(userInfoPresent);
		    nameBuffer.append(USERINFO_SEPARATOR);
		    nameBuffer.append(environment.get(Context.SECURITY_CREDENTIALS));
		    nameBuffer.append("@");		
	        }
	    }

	    Object component = environment.get("com.tibco.tibjms.naming.server");
	    if (component != null) {
                nameBuffer.append(component);
	    }
	    else {
	        nameBuffer.append("localhost");
	    }

	    component = environment.get("com.tibco.tibjms.naming.port");
	    if (component != null) {
                nameBuffer.append(":").append(component);
	    }
	    else {
	        nameBuffer.append(":7222");
	    }

	    return nameBuffer.toString();
	}
    }

    /**
     * This implements lookup with the tibco URL schemes.
     * If the name does not start with this context's scheme,
     * it is looked up in a root context built from this environment.
     *
     * @see #lookup(Name name)
     */
    public Object lookup(String name)
    throws NamingException {

        // A null or empty name returns this context itself.
        if ((name == null) ||
            (name.length() < 1)) {
            return this;
        }

	// Names without the scheme go to a root built from the environment as it stands. Whichever
	// branch runs first decides which constructor creates root, and that root is reused for every
	// later lookup.
	if (!name.startsWith(_scheme)) {
	    if (root == null) {
	        root = new TibjmsContext("", environment);
	    }
	    return root.lookup(name);
	}

	// The URL is parsed before root is created, so a new root is built from an environment that
	// already holds the server, port and user. An existing root is updated by the parse itself.
	String remainder = parseURLintoEnvironment(name);

        if (root == null) {
	    root = new TibjmsContext("", environment, true);
	}

        return root.lookup(remainder);
    }
    
    /**
     * Just calls {@link #lookup(String name) lookup(name.toString())}
     *
     *
     * @see javax.naming.Context#lookup(javax.naming.Name)
     */
    public Object lookup(Name name)
	throws NamingException {

	// A null Name also returns this context.
	if (name == null) {

            return this;
        }
	else {

	    return lookup(name.toString());
	}
    }

    /**
     * Just calls {@link #lookup(String name) lookup(name)}
     *
     * @see javax.naming.Context#lookupLink(java.lang.String)
     */
    public Object lookupLink(String name)
	throws NamingException {

        return lookup(name);
    }

    /**
     * Just calls {@link #lookup(Name name) lookup(name)}
     *
     * @see javax.naming.Context#lookupLink(javax.naming.Name)
     */
    public Object lookupLink(Name name)
	throws NamingException {

        return lookup(name);
    }

    /**
     * This implementation just closes the root context.
     */
    public void close()
    throws NamingException {
        // Nothing is open until a lookup has created root.
        if (root != null) {
            root.close();
        }
        return;
    }
    
    /**
     * Parses <code>url</code> into the environment for the root context.
     *
     * @see javax.naming.Context#lookup(java.lang.String name)
     */
    private String parseURLintoEnvironment(String url) 
    throws NamingException {
        String s = null;

	// A name that carries the scheme but not "//" ends here with IllegalArgumentException rather
	// than NamingException.
	if (!url.startsWith("tibjmsnaming://")) {
	    throw new IllegalArgumentException(
	        "URL '" + url +
		"' has invalid scheme name, must be: " + "tibjmsnaming://");
	}

	// the part after the authority section is returned for lookup in the root context
	s = "";

	// skip past the URL scheme
	int i = "tibjmsnaming://".length();

	int j = -1;
	int k = -1;

	// extract the piece we think is covered by the URL authority section
	j = url.indexOf("/", i);
	// j is the first "/" after the scheme. Everything before it is the authority, and everything
	// after it is returned for lookup.
	String authorityPart = null;
	if (j < 0) {
	    authorityPart = url.substring(i);
	}
	else {
	    authorityPart = url.substring(i,j);
	}

	// look for optional userinfo (username/password)
	int at = authorityPart.indexOf("@");

	if (at > 0) {
	    String userinfoPart = authorityPart.substring(0,at);
	    k = userinfoPart.indexOf(USERINFO_SEPARATOR);
	    
	    // With a ":" the text splits into user and password. Without one it is all user, and any
	    // credentials already stored stay in place.
	    if (k > 0) {
	        String userPart = userinfoPart.substring(0,k);
		String passwordPart = userinfoPart.substring(k+1);

		environment.put("com.tibco.tibjms.naming.security.principal", userPart);
		environment.put("com.tibco.tibjms.naming.security.credentials", passwordPart);
		// A root created by an earlier lookup is given the new values too.
		if (root != null) {
		    root.addToEnvironment("com.tibco.tibjms.naming.security.principal", userPart);
		    root.addToEnvironment("com.tibco.tibjms.naming.security.credentials", passwordPart);
		}
	    }
	    else if (userinfoPart.length() > 0){
	        String userPart = userinfoPart;
		
		environment.put("com.tibco.tibjms.naming.security.principal", userPart);
		if (root != null) {
		    root.addToEnvironment("com.tibco.tibjms.naming.security.principal", userPart);
		}
	    }
	    else {
                throw new InvalidNameException(
		    "The URL " + url + " contains empty <userinfo> field");
	    }
	    
	    // step past the authentication part
	    i = i + at + 1;
	}

	// extract the host and port part of the authority section
	String hostPortPart = null;
	if (j < 0) {
	    hostPortPart = url.substring(i);
	}
	else {
	    hostPortPart = url.substring(i,j);
	}

	k = hostPortPart.indexOf(":");	
	
	String serverPart   = null;
	String portPart     = null;

	if (k < 0) {
	    // no port specified, assume default and set it
	    portPart = String.valueOf(7222);
	    serverPart = "localhost";

	    if (hostPortPart.length() > 0) {
	        serverPart = hostPortPart;
	    }
	}
	else {
	    // The port is stored as text without checking, so "h:" stores an empty port.
	    portPart   = hostPortPart.substring(k+1);
	    serverPart = hostPortPart.substring(0,k);
	}

	environment.put("com.tibco.tibjms.naming.server", serverPart);
	environment.put("com.tibco.tibjms.naming.port", portPart);
	if (root != null) {
	    root.addToEnvironment("com.tibco.tibjms.naming.server", serverPart);
	    root.addToEnvironment("com.tibco.tibjms.naming.port", portPart);
	}

	// trim the section we processed
	if ((j > 0) &&
	    (j < url.length())) {
	    s = url.substring(j+1);
	}	

	return s;
    }

    /**
     * @see javax.naming.Context#composeName(javax.naming.Name,javax.naming.Name)
     */
    public Name composeName(Name name, Name prefix)
    throws NamingException {
        // Unsupported operations throw the unchecked UnsupportedOperationException, so callers
        // that catch only NamingException will not catch it.
        throw new UnsupportedOperationException("Name composition is not supported for the " +
                                                _scheme + " scheme");
    }

    /**
     * @see javax.naming.Context#composeName(java.lang.String,java.lang.String)
     */
    public String composeName(String name, String prefix)
    throws NamingException {
        throw new UnsupportedOperationException("Name composition is not supported for the " +
                                                _scheme + " scheme");
    }
    
    /**
     * @see javax.naming.Context#getNameParser(java.lang.String)
     */
    public NameParser getNameParser(String name) 
    throws NamingException {
        throw new UnsupportedOperationException("Name parsing is not supported for the " +
                                                _scheme + " scheme");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#getNameParser(javax.naming.Name)
     */
    public NameParser getNameParser(Name name) 
    throws NamingException {
        throw new UnsupportedOperationException("Name parsing is not supported for the " +
                                                _scheme + " scheme");
    }

    /**
     * @see javax.naming.Context#list(java.lang.String)
     */
    public NamingEnumeration list(String url) 
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#list(javax.naming.Name)
     */
    public NamingEnumeration list(Name name) 
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#listBindings(java.lang.String)
     */
    public NamingEnumeration listBindings(String name)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#listBindings(javax.naming.Name)
     */
    public NamingEnumeration listBindings(Name name)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#createSubcontext(javax.naming.Name)
     */
    public Context createSubcontext(Name name) 
    throws NamingException {
        throw new UnsupportedOperationException("Contexts may not be explicitly added");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#createSubcontext(java.lang.String)
     */
    public Context createSubcontext(String name) 
    throws NamingException {
        throw new UnsupportedOperationException("Contexts may not be explicitly added");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#destroySubcontext(javax.naming.Name)
     */
    public void destroySubcontext(Name name)
    throws NamingException {
        throw new UnsupportedOperationException("Contexts may not be explicitly removed");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#destroySubcontext(java.lang.String)
     */
    public void destroySubcontext(String name) 
    throws NamingException {
        throw new UnsupportedOperationException("Contexts may not be explicitly removed");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#bind(java.lang.String,java.lang.Object)
     */
    public void bind(String name, Object obj)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }
    
    /**
     * Not supported
     *
     * @see javax.naming.Context#bind(javax.naming.Name, java.lang.Object)
     */
    public void bind(Name name, Object obj)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }

    
    /**
     * Not supported
     *
     * @see javax.naming.Context#rebind(java.lang.String,java.lang.Object)
     */
    public void rebind(String name, Object obj)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }
    
    /**
     * Not supported
     *
     * @see javax.naming.Context#rebind(javax.naming.Name,java.lang.Object)
     */
    public void rebind(Name name, Object obj)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Not supported
     *
     * @see javax.naming.Context#rename(java.lang.String,java.lang.String)
     */
    public void rename(String s, String d)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }
    
    /**
     * Not supported
     *
     * @see javax.naming.Context#rename(javax.naming.Name,javax.naming.Name)
     */
    public void rename(Name s, Name d)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Currently not supported.
     *
     * @see javax.naming.Context#unbind(java.lang.String)
     */
    public void unbind(String name)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }
    
    /**
     * Not supported.
     *
     * @see javax.naming.Context#unbind(javax.naming.Name)
     */
    public void unbind(Name name)
    throws NamingException {
        throw new UnsupportedOperationException("Not supported");
    }
}
