package com.tibco.tibjms.naming;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;

class TibjmsNamingEnvUtil implements TibjmsNamingConstants {

    /**
     * States of the _parseURL loop, which starts at STATE_SCHEME and moves through USER, then
     * PASSWORD or SERVER, then PROTOCOL, PORT and CONTEXT.
     */
    private static final int STATE_INITIAL   = 0;
    private static final int STATE_SCHEME    = 1;
    private static final int STATE_USER      = 2;
    private static final int STATE_PASSWORD  = 3;
    private static final int STATE_SERVER    = 4;
    private static final int STATE_PROTOCOL  = 5;
    private static final int STATE_PORT      = 6;
    private static final int STATE_CONTEXT   = 7;

    private TibjmsNamingEnvUtil() {
        super();
    }

    private static String _parseURL(String url, Hashtable environment, boolean doMungeURL)
    throws NamingException {

        // url may be broken into <code>tibjmsnaming</code> | URL:
        //       tibjmsnaming://[<user>['/'<password>]@]<server>[':'<port>]['/'<context>]

        if ((url == null) ||
            (url.length() < 1)) {
            return null;
        }

        int state = STATE_SCHEME;

        boolean done = false;

        // When munging changes the URL, PROVIDER_URL is overwritten with the converted form so
        // that later readers of the environment see a tibjmsnaming URL.
        String rest = (doMungeURL ? mungeURL(url) : url);

        if (doMungeURL &&
            !rest.equals(url)) {
            environment.put(Context.PROVIDER_URL, rest);
        }

        int i = -1; // used by complex case statements
        
        while (!done) {

            switch (state) {
            case STATE_SCHEME:
                if (rest.startsWith("tibjmsnaming://")) {
                    rest = rest.substring("tibjmsnaming://".length());
                    state = STATE_USER;
                    break;
                }
                    
                throw new InvalidNameException(
                                "Supplied URL (" + url + ") is " +
                                "not a valid tibjmsnaming URL");
                    
            case STATE_USER:
                i = rest.indexOf("@");
                if (i >= 0) {
                    state = STATE_PASSWORD;
                    // A '/' before the '@' separates the user from the password, while a '/' after
                    // it belongs to the path. In "u@host/ctx", j is 6 and i is 1, so all of "u" is
                    // the user.
                    int j = rest.indexOf("/");
                    if ((j >= 0) &&
                        (j < i)) {

                        // authenticated URL with password
                        // <user>'/'<password>'@'<url>
                        environment.put("com.tibco.tibjms.naming.security.principal", rest.substring(0,j));

                        // rest keeps "password@..." so that STATE_PASSWORD can cut it at the '@',
                        // which is still present.
                        rest = rest.substring(j + 1);

                    }
                    else {

                        // authenticated URL without password
                        // <user>'@'<url>
                        environment.put("com.tibco.tibjms.naming.security.principal", rest.substring(0,i));
                    
                        rest = rest.substring(i + 1);
                        state = STATE_SERVER;
                    }
                }
                else {

                    // no user info in the URL
                    state = STATE_SERVER;
                }
                break;

            case STATE_PASSWORD:
                i = rest.indexOf("@");
                if (i < 0) {
                    rest = null;
                    done = true;
                    break;
                }

                // An empty password, as in "u/@host", gives i == 0, and no credentials are stored.
                if (i > 0) {
                    environment.put("com.tibco.tibjms.naming.security.credentials", rest.substring(0,i));
                }

                rest = rest.substring(i + 1);
                state = STATE_SERVER;
                break;

            case STATE_SERVER:
                i = rest.indexOf(":");
                // The ':' search comes before the '/' search, so "host:7222/ctx" and "host/ctx"
                // both yield server "host".
                if (i >= 0) {
                    if (i > 0) {
                        environment.put("com.tibco.tibjms.naming.server", rest.substring(0,i));
                    }
                    // The ':' is kept in rest so that STATE_PORT can recognise a port.
                    rest = rest.substring(i);
                }
                else {
                    i = rest.indexOf("/");
                    if (i >= 0) {
                        if (i > 0) {
                            environment.put("com.tibco.tibjms.naming.server", rest.substring(0,i));
                        }
                        rest = rest.substring(i);
                    }
                    else {
                        // A bare "host" with no port or path ends the parse here, and the method
                        // returns null.
                        if (rest.length() > 0) {
                            environment.put("com.tibco.tibjms.naming.server", rest);
                        }
                        done = true;
                        rest = null;
                    }
                }
                state = STATE_PROTOCOL;
                break;

            case STATE_PROTOCOL:
                // This state consumes nothing and only hands control on to PORT.
                state = STATE_PORT;
                break;

            case STATE_PORT:
                if ((rest == null) ||
                    (rest.length() <= 0) ||
                    !rest.startsWith(":")) {
                    state = STATE_CONTEXT;
                    break;
                }

                String p;
                // For rest ":7222/ctx", p becomes "7222"; for rest ":", p is empty and no port is
                // stored.
                p = rest.substring(1);
                if (p.indexOf("/") >= 0) {
                    p = p.substring(0,p.indexOf("/"));
                }

                if (p.length() > 0) {
                    try {
                        int n = Integer.valueOf(p).intValue();
                        // Ports 0 to 65535 pass this check, and text such as "abc" fails in
                        // valueOf; both failures come back to the caller as InvalidNameException.
                        // getPort later treats 0 and 65535 as unset.
                        if ((n < 0) ||
                            (n > 65535)) {
                            throw new NumberFormatException("Invalid port number");
                        }   
                        // The int is stored formatted again, so "07222" is stored as "7222".
                        environment.put("com.tibco.tibjms.naming.port", "" + n);
                    }
                    catch (NumberFormatException e) {
                        throw new InvalidNameException(
                                        "Supplied URL (" + url + ") contains " +
                                        "an invalid port number: " + e.getMessage());
                    }
                }

                // rest starts with ':', so any '/' lies at an index above 0. Without a path,
                // ":7222" becomes "" through substring(5).
                if (rest.indexOf("/") > 0) {
                    rest = rest.substring(rest.indexOf("/"));
                }
                else {
                    rest = rest.substring(p.length() + 1);
                }
                state = STATE_CONTEXT;
                break;
                
            case STATE_CONTEXT:
                if ((rest == null) ||
                    (rest.length() < 1)) {
                    done = true;
                    break;
                }

                // Only one leading slash is removed, so "/a/b" returns "a/b".
                if (rest.startsWith("/")) {
                    rest = rest.substring(1);
                }
                done = true;
                break;
                
            default:
                done = true;
            }
        }

        return rest;    
    }

    /**
     * Parses the provider URL of an initial environment, converting
     * it to a tibjmsnaming URL first.
     */
    static String parseInitialEnvironment(Hashtable environment)
    throws NamingException  {
        // PROVIDER_URL itself may be rewritten as a side effect of munging.
        return parseURL((String) environment.get(Context.PROVIDER_URL), environment, true);
    }

    /**
     * Parses the provider URL of the environment as it is.
     */
    static String parseEnvironment(Hashtable environment)
    throws NamingException {
        return parseURL((String) environment.get(Context.PROVIDER_URL), environment);
    }

    /**
     * Parses all of the pertinent configuration information out of the
     * url and populates the environment object.
     *
     * @see #parseInitialEnvironment(Hashtable environment)
     * @see #parseEnvironment(Hashtable environment)
     */
    static String parseURL(String url, Hashtable environment)
    throws NamingException {
        return parseURL(url, environment, false);
    }

    static String parseURL(String url, Hashtable environment, boolean doMungeURL)
    throws NamingException {

        // url may be a comma separated list of <code>tibjmsnaming</code> URLs:
        //       tibjmsnaming://[<user>['/'<password>]@]<server>[':'<port>]['/'<context>]

        if ((url == null) ||
            (url.length() < 1)) {
            return null;
        }

        int i = url.indexOf(",");
        if (i < 0) {
            return _parseURL(url, environment, doMungeURL);
        }
        
        String s = _parseURL(url.substring(0,i), environment, doMungeURL);

        StringTokenizer st = new StringTokenizer(url, ",");
        
        Vector v = new Vector();

        while (st.hasMoreTokens()) {
            // Each list entry is trimmed and then munged, and it is not checked against the
            // tibjmsnaming scheme.
            String k = st.nextToken().trim();
            v.add((doMungeURL ? mungeURL(k) : k));
        }

        environment.put("com.tibco.tibjms.naming.url.list", v);

        return s;
    }

    /**
     * Gets Server from environment.
     *
     */
    static String getServer(Hashtable environment) {
        String s = (String) environment.get("com.tibco.tibjms.naming.server");
        // An empty string is treated the same as a missing entry.
        if ((s == null) ||
            (s.length() < 1)) {
            return null;
        }
        return s;
    }

    /**
     * Gets Port from environment.
     * Defaults to 7222, or 7243 for the ssl protocol.
     *
     */
    static int getPort(Hashtable environment, String protocol) {
        int n = 7222;
        if ((protocol != null) &&
            (protocol.equals("ssl"))) {
            n = 7243;
        }

        String s = (String) environment.get("com.tibco.tibjms.naming.port");
        if ((s == null) ||
            (s.length() < 1)) {
            return n;
        }
        try {
            int port = Integer.valueOf(s).intValue();
            // A stored value outside 1 to 65534 falls back to the default, so "0" or "65535" gives
            // 7222, or 7243 for "ssl".
            if ((port <= 0) ||
                (port >= 65535)) {
                return n;
            }
            return port;
        }
        catch (NumberFormatException e) {
            return n;
        }
    }

    /**
     * Not supported; always throws.
     *
     */
    static String getProtocol(Hashtable environment) {
        throw new UnsupportedOperationException("Only tcp is currently supported");
    }

    /**
     * Gets Username from environment.
     *
     */
    static String getUsername(Hashtable environment) {
        // The tibjms-specific key takes precedence over Context.SECURITY_PRINCIPAL, and empty
        // values in either key are skipped.
        String s = (String) environment.get("com.tibco.tibjms.naming.security.principal");
        if ((s != null) &&
            (s.length() > 0)) {
            return s;
        }
        s = (String) environment.get(Context.SECURITY_PRINCIPAL);
        if ((s != null) &&
            (s.length() > 0)) {
            return s;
        }
        return null;
    }

    /**
     * Gets Password from environment.
     *
     */
    static String getPassword(Hashtable environment) {
        // The tibjms-specific key takes precedence over Context.SECURITY_CREDENTIALS, and empty
        // values in either key are skipped.
        String s = (String) environment.get("com.tibco.tibjms.naming.security.credentials");
        if ((s != null) &&
            (s.length() > 0)) {
            return s;
        }
        s = (String) environment.get(Context.SECURITY_CREDENTIALS);
        if ((s != null) &&
            (s.length() > 0)) {
            return s;
        }
        return null;
    }

    /**
     * Gets URL List from environment.
     *
     */
    static Vector getUrlList(Hashtable environment) {
        // Only parseURL stores this key, and only for a URL containing a comma, so otherwise the
        // result is null unless the caller set the key.
        return (Vector) environment.get("com.tibco.tibjms.naming.url.list");
    }

    /**
     * Composes base reference URL for gets from the environment.
     * 
     */
    static String getReferenceURLBase(final Hashtable environment)
    throws NamingException {
        StringBuffer sb = new StringBuffer();
        sb.append("tibjmsnaming://");
        sb.append(getServer(environment));
        sb.append(':');
        sb.append(getPort(environment, null));
        return sb.toString();
    }

    /**
     * Converts bare addresses and tcp/ssl URL's into tibjmsnaming URL's.
     * This is used for munging the PROVIDER_URL in the environment.
     */
    private static String mungeURL(String url) {
        String schemePrefix = "tibjmsnaming://";

        if ((url == null) ||
            (url.length() < 1)) {
            return url;
        }

        if (url.startsWith(schemePrefix)) {
            return url;
        }

        if (url.indexOf("//") < 0) {
            // <user>'/'<password>'@'<server>':'<port>/<context>
            // <user>'@'<server>':'<port>/<context>
            // <server>':'<port>/<context>
            // <server>':'<port>
            return schemePrefix + url;
        }

        if ((url.startsWith("tcp://")) ||
            (url.startsWith("ssl://"))) {
            return schemePrefix + url.substring("tcp://".length());
        }
        
        // Other schemes come back unchanged, so _parseURL then rejects them at its scheme check.
        return url;
    }
}
