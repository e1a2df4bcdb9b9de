package com.tibco.tibjms;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.JMSException;

public class TibjmsxURL implements TibjmsxConst
{
	String	url                = null;
	int		protocol           = 0;
	String	host               = null;
	int		port               = 0;

	/**
	 * These codes match the ones parse assigns; any other code yields null.
	 */
	public static final String getProtocolName(int protocol)
	{
		switch (protocol)
		{
        case 1:
			return "TCP";
        case 12:
			return "TCP2";
        case 2:
			return "SSL";
        case 3:
			return "HTTP";
        case 4:
			return "HTTPS";
        case 10:
            return "tibjmsnaming";
		}
		return null;
	}

	public TibjmsxURL()
	{
	    ;
	}
	
	public TibjmsxURL(String URL,int protocol,String host,int port)
	{
	    this.url = URL;
	    this.protocol = protocol;
	    this.host = host;
	    this.port = port;
	}

	public String getFullURL() throws JMSException
	{
		String	prot;

		prot = getProtocolName(this.protocol);
		if (prot == null)
		{
			throw new JMSException("Invalid protocol");
		}
		prot = prot.toLowerCase();

        return (prot + "://" + host + ":" + port);
	}
	
	/**
	 * Always uses the tibjmsnaming scheme, whatever this object's protocol is.
	 */
	public String getNamingURL() throws JMSException
	{   
        String naming_url = "tibjmsnaming://" + host + ":" + port;
        return naming_url;
	}
	
	// getURL
	/**
	 * Returns the complete URL used to create this object.
	 * 
	 * @return the URL as a <code>String</code>.
	 */
	public String getURL()
	{
		return this.url;
	}

	// parseMultiple
	static public Vector parseMultiple(String URLlist) 
				throws JMSException
	{
		// URL string is null -- return null
		if (URLlist == null)			
			return null;

		Vector v = new Vector();

		StringTokenizer st = new StringTokenizer(URLlist,",");
		
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim();	// remove spaces
			
			if (token.length() == 0)				// ignore empty strings
				continue;

			// add parsed URL to the list we are building
			TibjmsxURL oneurl = parse(token);
			// A parse error in any entry throws and drops the whole list.
			v.addElement(oneurl);			
		}

		// An input with no usable entries returns null, not an empty Vector.
		if (v.size() == 0)
			return null;

		return v;
	}

	// parse
	static public TibjmsxURL parse(String URLin) throws JMSException
	{
	    String URL;
		String s;

		int      i;
		int      prot = 0;
		String   host = null;
        String   port_s;
		int      port = 0;

		URL = URLin;
		s = URL;

        if (s == null) {
			URL = s = "tcp://localhost:7222";
        }

		// Scheme matching ignores case, but the remainder is cut from the original string, so the
		// host's case is kept.
		if (s.toLowerCase().startsWith("tcp://")) { 			// tcp://host:port
			prot = 1;
			s = URL.substring(6, URL.length());
		} else if (s.toLowerCase().startsWith("tcp2://")) {  	// tcp2://host:port
            prot = 12;
            s = URL.substring(7, URL.length());
		} else if (s.toLowerCase().startsWith("ssl://")) {   	// ssl://host:port
			prot = 2;
			s = URL.substring(6, URL.length());
		} else if (s.toLowerCase().startsWith("http://")) {  	// http://host:port
			prot = 3;
			s = URL.substring(7, URL.length());
		} else if (s.toLowerCase().startsWith("https://")) {  	// https://host:port
			prot = 4;
			s = URL.substring(8, URL.length());		
		} else if (s.toLowerCase().startsWith("tibjmsnaming:")) {  	// tibjmsnaming://host:port
            prot = 10;
            s = URL.substring("tibjmsnaming".length() + 3, URL.length());
        } else if (s.toLowerCase().indexOf("://") >= 0) { 									// bad protocol
			throw new JMSException("Invalid protocol specification");
		} else {																							// no protocol = default
			prot = 1;
			s = URL;
		}
		
		// Only ssl (code 2) defaults to 7243; every other scheme, https included, defaults to
		// 7222.
		String def_port = ((prot==2) ? 
				           "7243" : 
						   "7222");

		if (s.length() == 0)
		{
			host = "localhost";
			port_s = def_port;
		}
		else
		{
			// The split is at the first colon, so "h:1:2" leaves port text "1:2", which fails to
			// parse and is rejected.
			i = s.indexOf(':');
			if (i < 0)
			{
				host = s;
				port_s = def_port;
			}
			else
			{
				host   = s.substring(0,i);
				port_s = s.substring(i+1,s.length());
			}
	
			if (host.length() == 0)
			{
				throw new JMSException("Invalid or missing host name");
			}
			
			if (port_s.length() == 0)
			{
				throw new JMSException("Invalid or missing port number");
			}
		}

		try
		{
			port = Integer.parseInt(port_s);
			// Values above 65535 and non-numeric text both become 0, and the check below rejects
			// 0.
			if (port > 65535) port = 0;
		}
		catch(NumberFormatException e)
		{
			port = 0;
		}
	
	
		if (port == 0)
		{
			throw new JMSException("Invalid port number");
		}
		
		// The stored url is the input text, or the default, as given, so getURL and toString
		// return it unchanged.
		return new TibjmsxURL(URL,prot,host,port);
	}

	public String toString()
	{
		if (url == null)
			return "";
		else
			return url;
	}
}
