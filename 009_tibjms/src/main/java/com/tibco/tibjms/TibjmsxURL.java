package com.tibco.tibjms;

import javax.jms.JMSException;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class implements a simple parser for a server URL.
 *
 * It is used to create a URL object representing a URL.
 */
public class TibjmsxURL
    implements TibjmsxConst {

    String url       = null;
    int    protocol  = 0;
    String host      = null;
    int    port      = 0;

    public TibjmsxURL() {
    }

    /**
     * Parse a single URL string.
     *
     * Accepted forms:
     *     [tcp:// | tcp2:// | ssl:// | http:// | https:// | tibjmsnaming://][host][:port]
     *
     * @exception JMSException invalid URL specified
     * @return parsed TibjmsxURL object
     */
    public static TibjmsxURL parse(String host_name)
        throws JMSException {

        if (host_name == null) {
            host_name = "tcp://localhost:7222";
        }

        // The prefix match is case-insensitive through the lowercased copy, but the host is cut
        // from the original string, so its case is kept.
        String lower = host_name.toLowerCase();
        String host = null;
        int protocol;
        String port_number = null;

        if (lower.startsWith("tcp://")) {
            protocol = 1;
            host = host_name.substring(6,
                                       host_name.length());
        }
        else if (lower.startsWith("tcp2://")) {
            protocol = 12;
            host = host_name.substring(7,
                                       host_name.length());
        }
        else if (lower.startsWith("ssl://")) {
            protocol = 2;
            host = host_name.substring(6,
                                   host_name.length());
        }
        else if (lower.startsWith("http://")) {
            protocol = 3;
            host = host_name.substring(7,
                                       host_name.length());
        }
        else if (lower.startsWith("https://")) {
            protocol = 4;
            host = host_name.substring(8,
                                       host_name.length());
        }
        else if (lower.startsWith("tibjmsnaming" + ":")) {
            protocol = 10;
            host = host_name.substring(("tibjmsnaming".length() + 3),
                                       host_name.length());
        }
        else if (lower.indexOf("://") >= 0) {
            throw new JMSException("Invalid protocol specification");
        }
        else {
            protocol = 1;
            host = host_name;
        }

        // Only ssl gets 7243. Every other protocol, https included, defaults to 7222.
        String default_port =
            (protocol == 2) ?
            "7243" :
            "7222";

        if (host.length() == 0) {
            host = "localhost";
            port_number = default_port;
        }
        else {
            /*
             * Support bracketed IPv6 addresses: skip past the closing "]"
             * before looking for the port separator.
             */
            int offset = 0;
            int index = host.indexOf('[');
            if (index != -1) {
                int closing = host.indexOf(']');
                // The brackets must enclose at least two characters, and a missing "]" gives -1,
                // which also fails. "[::1]" passes (closing 4 against index 0), while "[:]" is
                // rejected.
                if (closing <= index+2) {
                    throw new JMSException("Invalid or missing host name");
                } else
                    offset = closing + 1;
            }
            // look for ":" starting from offset
            index = host.indexOf(':', offset);

            boolean is_hostname = true;
            
            if (index < 0) {
                // no ":" is found, port may be missing or there is a plain port?
                try {
                    // A bare integer with no colon is read as a port, so "7300" becomes
                    // localhost:7300.
                    Integer.parseInt(host);
                    if (host.indexOf('.') < 0) {
                        // int'able and no '.' -- treat it as port number
                        port_number = host;
                        host = "localhost";
                        is_hostname = false;
                    }
                } catch (NumberFormatException e) { }

                if (is_hostname) {
                    port_number = default_port;
                    // assume we have a host name only
                }
            }
            else {
                // ":" is found; the port ends at an optional "/"
                String rest = host.substring(index+1, host.length());
                // Anything after a "/" is dropped, so "host:7222/x" gives port 7222.
                int slash = rest.indexOf("/");
                if (slash < 0) {
                    port_number = rest;
                }
                else {
                    port_number = rest.substring(0, slash);
                }
                // A bracketed IPv6 host keeps its brackets, so "[::1]:7222" gives host "[::1]".
                host = host.substring(0,index);
            }
            // ":7222" leaves an empty host and is rejected, unlike an entirely empty string.
            if (host.length() == 0) {
                throw new JMSException("Invalid or missing host name");
            }
            if (port_number.length() == 0) {
                throw new JMSException("Invalid or missing port number");
            }
        }

        int port;

        try {
            // Out-of-range and non-numeric ports are both set to 0, so one check rejects "70000"
            // and "abc" alike.
            port = Integer.parseInt(port_number);
            if (port > 65535) {
                port = 0;
            }
        }
        catch (NumberFormatException e) {
            port = 0;
        }

        if (port == 0) {
            throw new JMSException("Invalid port number");
        }

        // The stored url is the whole input, prefix and path included, not a rebuilt form.
        return new TibjmsxURL(host_name, protocol, host, port);
    }

    /**
     * Parse an URL passed as string into a vector of TibjmsxURL
     * objects.
     * @exception JMSException invalid URL specified
     * @return Vector of TibjmsxURL objects
     */
    public static Vector parseMultiple(String urls)
        throws JMSException {

        if (urls == null) {
            return null;
        }

        Vector url_list = new Vector();
        // Splits on commas only and trims each entry. One bad entry fails the whole list through
        // the exception from parse.
        StringTokenizer st = new StringTokenizer(urls,",");

        while (st.hasMoreTokens()) {
            String url = st.nextToken().trim();
            if (url.length() == 0) {
                continue;
            }

            TibjmsxURL single_url = TibjmsxURL.parse(url);

            url_list.addElement(single_url);

        } /* while (st.hasMoreTokens()) */

        // Returns null both for null input and for input holding only commas or blanks, such as
        // ",, ,".
        return (url_list.size() == 0) ? null : url_list;
    }

    /**
     * Get the complete URL for the TibjmsxURL object
     * @exception JMSException invalid URL
     * @return complete URL
     */
    public String getFullURL()
        throws JMSException {

        String protocol_name = TibjmsxURL.getProtocolName(protocol);
        if (protocol_name == null) {
            throw new JMSException("Invalid protocol");
        }
        String lower = protocol_name.toLowerCase();

        // Rebuilt from the parsed parts, so any path in the input is lost and the scheme comes out
        // in lower case.
        return lower + "://" + host + ":" + String.valueOf(port);
    }

    /**
     * Get the URL for the TibjmsxURL object using the tibjmsnaming
     * protocol.
     * @return naming URL
     */
    public String getNamingURL()
        throws JMSException {

        return "tibjmsnaming" + "://" + host + ":" + String.valueOf(port);
    }

    public String getURL() {
        return url;
    }

    @Override
    public String toString() {
        if (url == null) {
            return "";
        }
        return url;
    }

    /**
     * Constructor from already parsed URL parts.
     *
     * @param url String representation of the URL.
     */
    public TibjmsxURL(String url, int    protocol, String host, int    port) {

        this.url      = url;
        this.protocol = protocol;
        this.host     = host;
        this.port     = port;
    }

    /**
     * These codes must match the ones parse assigns. An unknown code gives null.
     */
    public static final String getProtocolName(int protocol) {

        switch (protocol) {
            case 4:
                return "HTTPS";
            case 3:
                return "HTTP";
            case 1:
                return "TCP";
            case 12:
                return "TCP2";
            case 2:
                return "SSL";
            case 10:
                return "tibjmsnaming";
            default:
                return null;
        }
    }

}
