package com.tibco.tibjms;

/** 
 *   The TibjmsxURL class is used to represent a TIBCO-EMS URL string.
 * 
 */
public class TibjmsxURL implements TibjmsxConst
{

    /**
     * Fields are package-visible and set only by the four-argument constructor. The no-argument
     * constructor leaves url and host null and protocol 0, which getFullURL rejects as an invalid
     * protocol.
     */
    String url      = null;
    int protocol    = 0;
    String host     = null;
    int port        = 0;

/** 
 *   Returns a String representation of this protocol type.
 *
 *   @param proto      - one of the following protocol codes: 
 *                       1 (TCP), 2 (SSL), 3 (HTTP), 4 (HTTPS),
 *                       10 (tibjmsnaming), 12 (TCP2)
 *
 *   @return string representation of the protocol, null
 *           in case when protocol is invalid.
 *
 */
    public static final String getProtocolName(int proto) 
    {
	String proto_str = null;
	switch (proto)
	{
	case 1:
	    proto_str = "TCP";
	    break;
	case 12:
	    proto_str = "TCP2";
	    break;
	case 10:
	    proto_str = "tibjmsnaming";
	    break;
	case 2:
	    proto_str = "SSL";
	    break;
	case 3:
	    proto_str = "HTTP";
	    break;
	case 4:
	    proto_str = "HTTPS";
	    break;
	// Unknown codes map to null, and getFullURL relies on that to reject the URL.
	default:
	    proto_str = null;
	}
	return proto_str;
    }

/** 
 *   TibjmsxURL constructor, with empty URL data.
 *
 */
    public TibjmsxURL()
    {
    }

/** 
 *   TibjmsxURL constructor. 
 *
 *   @param url_str   - fully specified URL
 *   @param proto     - protocol code, see getProtocolName
 *   @param host      - host name
 *   @param port      - port number
 *
 */
    public TibjmsxURL(String url_str, int proto, String host, int port)
    {
	this.url = url_str;
	this.protocol = proto;
	this.host = host;
	this.port = port;
    }
    
/** 
 *   Get the full URL string, in "proto://host:port" format.
 *
 *   @return fully specified URL
 *	
 *   @exception javax.jms.JMSException if
 *                the URL construction failed.
 *				 
 */
    public String getFullURL() 
	throws javax.jms.JMSException
    {
	String str        = null;
	String proto_str  = getProtocolName(protocol);
	
	if (proto_str == null)
	    throw new javax.jms.JMSException("Invalid protocol");

	str = proto_str.toLowerCase();
        str = str + "://"+this.host + ":" + String.valueOf(this.port);
	return str;
    }

/** 
 *   Get the naming URL string, in "tibjmsnaming://host:port" format.
 *
 *   @return fully specified naming URL
 *				 
 */
    public String getNamingURL() 
	throws javax.jms.JMSException 
    {
	String str = "tibjmsnaming";
        str = str + "://"+this.host + ":" + String.valueOf(this.port);
	return str;
    }


/** 
 *   Get the original URL string.
 *
 *   @return original URL string, or null if not available
 *
 */
    public String getURL()
    {
	return this.url;
    }

/** 
 *   Parse a comma-separated list of TIBCO-EMS URL strings into
 *   a vector of TibjmsxURL objects.
 *   See method 'parse' for the details about a valid URL string. 
 *
 *   @param url_str   - one or more URL strings, separated by commas.
 *
 *   @return a vector of TibjmsxURL objects, each initialized
 *           with the corresponding URL string.
 *	
 *   @exception javax.jms.JMSException if
 *                URL parsing failed. JMSException.getMessage()
 *                will briefly describe the problems with the URL.
 *				 
 */
    public static java.util.Vector parseMultiple(String url_str)
	throws javax.jms.JMSException
    {
	if (url_str == null)
	    return null;

	java.util.Vector v = new java.util.Vector();

	java.util.StringTokenizer strk = 
	    new java.util.StringTokenizer(url_str, ",");
	
	while (strk.hasMoreTokens())
	{
	    String tok = strk.nextToken();
	    tok = tok.trim();
	    if (tok.length() == 0)
		continue;
	    v.addElement(parse(tok));
	}
	// A list with no non-blank entry, like " , ", gives null, the same as a null input, and never
	// an empty vector.
	if (v.size() == 0)
	    return null;
	
	return v;
    }

/** 
 *   Parse a TIBCO-EMS URL string and return a TibjmsxURL object,
 *   initialized with this URL data.
 *
 *   <p>
 *
 *   Accepted URL format:
 *   <p>
 *   [protocol://[address:port]] 
 *   <p>
 *
 *   In other words, any part of the URL may be missing, in which case,
 *   the default value will be used. If the port value is present, but invalid,
 *   exception will be thrown.
 *   A valid 'address' value can be either an IPv6 address in brackets, or
 *   an IPv4 address or a host name, followed by the ':' character and
 *   the port number. In case when protocol is not present, "tcp://" is assumed.
 *   <p>
 *  
 *   A valid protocol value is one of the following:
 *   <p>
 *    tcp - use tcp protocol<br>
 *    tcp2 - use tcp2 protocol<br>
 *    ssl - use the TLS (SSL) protocol<br>
 *    http - use HTTP tunneling<br>
 *    https - use HTTP tunneling with SSL protocol<br>
 *    tibjmsnaming - extract and use ip+port combination in the URL<br>
 *    <p>
 *
 *   The default url string is "tcp://localhost:7222".
 *
 *   @param url_str   - URL string in the format described above
 *
 *   @return TibjmsxURL object, initialized with URL information
 *	
 *   @exception javax.jms.JMSException if
 *                URL parsing failed. JMSException.getMessage()
 *                will briefly describe the problems with the URL.
 *				 
 */
    public static TibjmsxURL parse(String url_str)
	throws javax.jms.JMSException
    {
	String host = null;
	String port = null;
	int proto = 1; // tcp

	// A null input parses as the default URL, and that default string is also what getURL returns
	// afterwards.
	if (url_str == null)
	    url_str = "tcp://localhost:7222";
	String str = url_str;
	
	// Scheme matching is case-insensitive, but the rest is cut from the original string, so the
	// host keeps its case.
	String str_proto_str = str.toLowerCase();

	if (str_proto_str.startsWith("tcp://"))
	{
	    str = str.substring("tcp://".length(), str.length());
	}
	else
	if (str_proto_str.startsWith("tcp2://"))
	{
	    str = str.substring("tcp2://".length(), str.length());
	    proto = 12;
	}
	else
	if (str_proto_str.startsWith("ssl://"))
	{
	    proto = 2;
	    str = str.substring("ssl://".length(), str.length());
	}	    
	else
	if (str_proto_str.startsWith("http://"))
	{
	    proto = 3;
	    str = str.substring("http://".length(), str.length());
	}
	else
	if (str_proto_str.startsWith("https://"))
	{
	    proto = 4;
	    str = str.substring("https://".length(), str.length());
	}
	else
	if (str_proto_str.startsWith("tibjmsnaming:"))
	{
	    proto = 10;
	    // Drops the name plus three characters, meaning the "://" that follows it.
	    str = str.substring("tibjmsnaming".length()+3, str.length());
	}
	else
	{
	    // Without a recognized scheme, any "://" means an unknown protocol, while a bare
	    // "host:port" is taken as tcp.
	    if (str_proto_str.indexOf("://") >= 0)
		throw new javax.jms.JMSException("Invalid protocol specification");
	    proto = 1;
	}
	// ssl has its own default port
	if (proto == 2)
	    port = "7243";
	else
	    port = "7222";

	if (str.length() == 0)
	{
	    host = "localhost";
	}
	else
	{
	    int port_pos = 0;

	    // IPv6 addresses contain colons, so the port colon is searched for only after the closing
	    // bracket. "[::1]:7222" gives host "[::1]", brackets kept, and port "7222".
	    int open_bracket_pos  = str.indexOf('[');
	    if (open_bracket_pos != -1)
	    {
		// beginning of IPv6 address, skip it
		int close_bracket_pos = str.indexOf(']');
		// Throws when ']' is missing or fewer than two characters sit between the brackets.
		if (close_bracket_pos <= (open_bracket_pos+2))
		    throw new javax.jms.JMSException("Invalid or missing host name");
		port_pos = close_bracket_pos+1;
	    }
	    int colon_pos = str.indexOf(':', port_pos);
	    
	    // With no colon, the default port chosen above stays.
	    if (colon_pos < 0)
	    { 
		host = str;
	    }
	    else
	    {
		host = str.substring(0, colon_pos);
		port = str.substring(colon_pos+1, str.length());
	    }
	    // Inputs like ":7222" or "host:" are errors rather than falling back to defaults.
	    if (host.length() == 0)
		throw new javax.jms.JMSException("Invalid or missing host name");
	    if (port.length() == 0)
		throw new javax.jms.JMSException("Invalid or missing port number");
	}
	// Non-numeric ports and values above 65535 both end as 0, and 0 is rejected, so one message
	// covers them.
	int p = 0;
	try
	{
	    p = Integer.parseInt(port);
	    if (p > 65535)
		p = 0;
	}
	catch (NumberFormatException e)
	{
	    p = 0;
	}

        if (p == 0)
	    throw new javax.jms.JMSException("Invalid port number");

	// The input string is stored as given, not in a normalized form.
	return new TibjmsxURL(url_str, proto, host, p);
    }

/** 
 *   Get the printable URL string, as set in the constructor
 */
    public String toString()
    {
	// Never returns null, unlike getURL.
	if (this.url == null)
	    return "";
	
	return this.url;
    }


}
