package com.tibco.tibjms.admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Contains all information about the connection factory.
 * <P>
 * The <strong>Connection Factory</strong> contains a URL for the EMS server
 * it connects to, as well as one or more JNDI names for connection factory
 * objects.
 * <P>
 * The Connection Factory also contains other attributes such as the
 * type of connection that is created and the client ID
 * for the connection.
 */

public class ConnectionFactoryInfo
{
    /**
     * No metric specified. Same as not load-balanced.
     */
    public static final int		METRIC_NONE		= 0;

    /**
     * Load metric using the number of connections on server as the cost factor.
     */
    public static final int		METRIC_CONNECTIONS	= 1;

    /**
     * Load metric using the rate (in bytes) of data flow on server 
     * as a cost factor.
     */
    public static final int		METRIC_BYTE_RATE	= 2;

    // instance fields
    String			url;
    String			clientID;
    int				destType;
    boolean			xa;
    int				metric	= METRIC_NONE;
    List			aliases;
    SSLParams			sslParams;
    
    int                         connectAttemptCount = 0;
    int                         connectAttemptDelay = 0;
    int                         connectAttemptTimeout = 0;
    int                         reconnectAttemptCount = 0;
    int                         reconnectAttemptDelay = 0;
    int                         reconnectAttemptTimeout = 0;

    // Obsolete
    boolean                     multicastEnabled = true;
    String                      multicastDaemon = null;

    /**
     * Constructs an instance with the specified parameters.
     * 
     * @param url the url of the EMS server.
     * @param clientID the client id of the connection.
     * @param destType the type of the connection.
     * @param params the ssl parameters.
     */
    public ConnectionFactoryInfo(String url, String clientID,
				 int destType, Map params)
    {
	this.url = url;
	this.clientID = clientID;
	this.destType = destType;
	// The public constructors start with an empty alias list. JNDI names come only from a server
	// message.
	this.aliases = new ArrayList();
	this.sslParams = new SSLParams(params);
    }

    /**
     * Constructs an instance with the specified parameters.
     * 
     * @param url the url of the EMS server.
     * @param clientID the client id of the connection.
     * @param destType the type of the connection.
     * @param xa if false, no XA, otherwise returns XA connection factory of the 
     *	    specified type.
     * @param params the ssl parameters.
     */
    public ConnectionFactoryInfo(String url, String clientID,
				 int destType, boolean xa, Map params)
    {
	this.url = url;
	this.clientID = clientID;
	this.destType = destType;
	this.xa = xa;
	this.aliases = new ArrayList();
	this.sslParams = new SSLParams(params);
    }

    ConnectionFactoryInfo(MapMessage msg)
    		throws JMSException
    {
	HashMap pmap = new HashMap();
	MessengerUtil.messageToMap(msg, pmap);

	url = (String) pmap.remove("url");
	clientID = (String) pmap.remove("cid");
	// "ft" and "aset" are required. If either is absent, unboxing throws NullPointerException.
	destType = ((Integer) pmap.remove("ft")).intValue();
	Boolean tmp = (Boolean) pmap.remove("xa");
	if (tmp != null) this.xa = tmp.booleanValue();
	Integer i = (Integer) pmap.remove("metric");
	if (i != null) this.metric = i.intValue();
	// Must run before the SSL parameters are built. Every key removed from pmap up to this point
	// is excluded, so SSLParams receives only the leftover keys.
	extractAliases(pmap);

	i = (Integer) pmap.remove("conatt");
	if (i != null) this.connectAttemptCount = i.intValue();
	i = (Integer) pmap.remove("condly");
	if (i != null) this.connectAttemptDelay = i.intValue();
	i = (Integer) pmap.remove("contmout");
	if (i != null) this.connectAttemptTimeout = i.intValue();

	i = (Integer) pmap.remove("reconatt");
	if (i != null) this.reconnectAttemptCount = i.intValue();
	i = (Integer) pmap.remove("recondly");
	if (i != null) this.reconnectAttemptDelay = i.intValue();
	i = (Integer) pmap.remove("recontmout");
	if (i != null) this.reconnectAttemptTimeout = i.intValue();

	// obsolete
	tmp = (Boolean) pmap.remove("mc");
	if (tmp != null) this.multicastEnabled = tmp.booleanValue();
	this.multicastDaemon = (String) pmap.remove("mcd");

	// Anything still in pmap after the named keys are removed is treated as an SSL parameter.
	this.sslParams = new SSLParams(pmap);
	this.sslParams.fixParams( );
    }

    private void extractAliases(Map map)
    {
	HashMap hmap = (HashMap) map.remove("aset");
	// The alias map holds a count "n" and entries "a0" to "a(n-1)". For example, n=2 gives aliases
	// a0 and a1.
	int n = ((Integer) hmap.remove("n")).intValue();
	aliases = new ArrayList(n);
	for (int i = 0; i < n; i++) {
	    aliases.add(hmap.remove("a" + i));
	}
    }

    /**
     * Returns the JNDI names of this ConnectionFactory.
     * @return the JNDI names.
     */
    public String[] getJNDINames()
    {
	if (aliases == null) return null;
	String[] tmp = new String[aliases.size()];
	return (String[]) aliases.toArray(tmp);
    }

    /**
     * Returns the URL of the EMS server.
     * @return the URL of the EMS server.
     */
    public String getURL()
    {
	return url;
    }

    /**
     * Sets the URL of the EMS server.
     * @param url the URL of the EMS server.
     */
    public void setURL(String url)
    {
	this.url = url;
    }

    /**
     * Returns the client ID of this connection factory.
     * @return the client ID of this connection factory.
     */
    public String getClientID()
    {
	return clientID;
    }

    /**
     * Sets the client ID of this connection factory.
     * @param clientID the client ID of this connection factory.
     */
    public void setClientID(String clientID)
    {
	this.clientID = clientID;
    }

    /**
     * Returns all parameters for secure connection.
     * @return all parameters for secure connection.
     */
    public Map getParams()
    {
	return sslParams.getParams();
    }

    /**
     * Sets all parameters for secure connection.
     * @param c map containing all ssl parameters
     */
    public void setSSLParams(Map c)
    {
	sslParams.setParams(c);
    }

    /**
     * Returns the destination type of this JMF object.
     * The destination type is the type of the
     * connection and is determined by the connection 
     * factory type.
     * @return  the destination type of this JMF object.
     */
    public int getDestinationType()
    {
	return destType;
    }

    /**
     * Sets the destination type of this JMF object.
     * The destination type is the type of the
     * connection and is determined by the connection 
     * factory type.
     * @param destType destination type of this JMF object.
     */
    public void setDestinationType(int destType)
    {
	this.destType = destType;
    }

    /**
     * Is this XA destination type?
     * @return is this XA destination type.
     */
    public boolean getXAType()
    {
	return xa;
    }

    /**
     * Sets the XA type of this JMF object.
     * @param xa destination type of this JMF object.
     */
    public void setXAType(boolean xa)
    {
	this.xa = xa;
    }

    /**
     * Returns true if this destination's URL
     * contains a '|' separated list, thus becoming
     * load sharing.
     * @return true if this destination's URL is load sharing.
     */
    public boolean isLoadBalanced()
    {
        if (url == null)
           return false;
        return (url.indexOf((int)'|') != -1);
    }

    /**
     * Gets the metric which is used when load sharing
     * is enabled.
     * @see #METRIC_NONE
     * @see #METRIC_CONNECTIONS
     * @see #METRIC_BYTE_RATE
     * @return the metric which is used when load sharing.
     */
    public int getMetric()
    {
	// The metric only matters when the URL is load balanced. When it is, an unset metric is
	// reported as METRIC_CONNECTIONS.
	if (isLoadBalanced() == false)
	    return METRIC_NONE;
	if (metric == METRIC_NONE)
	    return METRIC_CONNECTIONS;
	return metric;
    }

    /**
     * Sets the metric which is used when load sharing
     * is enabled.
     * @see #METRIC_NONE
     * @see #METRIC_CONNECTIONS
     * @see #METRIC_BYTE_RATE
     * @param metric the metric which is used when load sharing.
     */
    public void setMetric(int metric)
    {
	this.metric = metric;
    }


    /**
     * Sets the connect attempt count.
     * @param count the connect attempt count.
     */
    public void setConnectAttemptCount(int count)
    {
	this.connectAttemptCount = count;
    }

    /**
     * Gets the connect attempt count.
     * @return the connect attempt count.
     */
    public int getConnectAttemptCount()
    {
	return connectAttemptCount;
    }

    /**
     * Sets the connect attempt delay.
     * @param delay the connect attempt delay.
     */
    public void setConnectAttemptDelay(int delay)
    {
	this.connectAttemptDelay = delay;
    }

    /**
     * Gets the connect attempt delay.
     * @return the connect attempt delay.
     */
    public int getConnectAttemptDelay()
    {
	return connectAttemptDelay;
    }

    /**
     * Sets the connect attempt timeout.
     * @param timeout the connect attempt timeout.
     */
    public void setConnectAttemptTimeout(int timeout)
    {
	this.connectAttemptTimeout = timeout;
    }

    /**
     * Gets the connect attempt timeout.
     * @return the connect attempt timeout.
     */
    public int getConnectAttemptTimeout()
    {
	return connectAttemptTimeout;
    }

    /**
     * Sets the reconnect attempt count.
     * @param count the reconnect attempt count.
     */
    public void setReconnectAttemptCount(int count)
    {
	this.reconnectAttemptCount = count;
    }

    /**
     * Gets the reconnect attempt count.
     * @return the reconnect attempt count.
     */
    public int getReconnectAttemptCount()
    {
	return reconnectAttemptCount;
    }

    /**
     * Sets the reconnect attempt delay.
     * @param delay the reconnect attempt delay.
     */
    public void setReconnectAttemptDelay(int delay)
    {
	this.reconnectAttemptDelay = delay;
    }

    /**
     * Gets the reconnect attempt delay.
     * @return the reconnect attempt delay.
     */
    public int getReconnectAttemptDelay()
    {
	return reconnectAttemptDelay;
    }

    /**
     * Sets the reconnect attempt timeout.
     * @param timeout the reconnect attempt timeout.
     */
    public void setReconnectAttemptTimeout(int timeout)
    {
	this.reconnectAttemptTimeout = timeout;
    }

    /**
     * Gets the reconnect attempt timeout.
     * @return the reconnect attempt timeout.
     */
    public int getReconnectAttemptTimeout()
    {
	return reconnectAttemptTimeout;
    }

    /**
     * Enable or disable multicast.
     * @deprecated multicast is not supported
     * @param b whether multicast is enabled or disabled.
     */
    @Deprecated
    public void setMulticastEnabled(boolean b)
    {
	this.multicastEnabled = b;
    }

    /**
     * Get the multicast value.
     * @deprecated multicast is not supported
     * @return whether multicast is enabled or disabled.
     */
    @Deprecated
    public boolean getMulticastEnabled()
    {
	return multicastEnabled;
    }

    /**
     * Sets the multicast daemon.
     * @deprecated multicast is not supported
     * @param str the multicast daemon.
     */
    @Deprecated
    public void setMulticastDaemon(String str)
    {
	this.multicastDaemon = str;
    }

    /**
     * Returns the multicast daemon.
     * @deprecated multicast is not supported
     * @return the multicast daemon.
     */
    @Deprecated
    public String getMulticastDaemon()
    {
	return multicastDaemon;
    }

    protected void pack(MapMessage msg)
    		throws JMSException
    {
	msg.setString("url", getURL());
	msg.setString("cid", getClientID());
	msg.setInt("ft", getDestinationType());
	msg.setBoolean("xa", xa);
	// The metric is sent only for load-balanced URLs, and it is the effective value from
	// getMetric, not the raw field.
	if (isLoadBalanced())
	    msg.setInt("metric", getMetric());

	msg.setInt("conatt", getConnectAttemptCount());
	msg.setInt("condly", getConnectAttemptDelay());
	msg.setInt("contmout", getConnectAttemptTimeout());

	msg.setInt("reconatt", getReconnectAttemptCount());
	msg.setInt("recondly", getReconnectAttemptDelay());
	msg.setInt("recontmout", getReconnectAttemptTimeout());

	// Obsolete
	msg.setBoolean("mc", getMulticastEnabled());
	// The multicast fields are still written for the server even though they are deprecated.
	msg.setString("mcd", getMulticastDaemon());

	sslParams.pack(msg);
    }

    /**
     * Returns a string version of this object.
     */
    @Override
    public String toString()
    {
        String type = "";
        // Type 0 prints as generic and 2 as topic. Every other value prints as queue.
        if (destType == 0)
            type = "generic";
        else if (destType == 2)
            type = "topic";
        else
            type = "queue";

        if (xa)
            type = "xa" + type;

	String str = "ConnectionFactoryInfo[";
	str += "url="+getURL();
	str += ",clientID="+getClientID();
	str += ",type="+type;
	str += ",loadbalanced=";
	if (isLoadBalanced()) {
	    str += "yes";
	    str += ",metric=";
	    // Any metric other than connections is printed as byte_rate.
	    if (getMetric() == METRIC_CONNECTIONS)
		str += "connections";
	    else
		str += "byte_rate";
	}
	else str += "no";

	// Reconnect settings that are zero or negative are left out of the text.
	if (connectAttemptCount > 0)
	    str += ",connect_attempt_count=" + getConnectAttemptCount();
	if (connectAttemptDelay > 0)
	    str += ",connect_attempt_delay=" + getConnectAttemptDelay();
	if (connectAttemptTimeout > 0)
	    str += ",connect_attempt_timeout=" + getConnectAttemptTimeout();
	if (reconnectAttemptCount > 0)
	    str += ",reconnect_attempt_count=" + getReconnectAttemptCount();
	if (reconnectAttemptDelay > 0)
	    str += ",reconnect_attempt_delay=" + getReconnectAttemptDelay();
	if (reconnectAttemptTimeout > 0)
	    str += ",reconnect_attempt_timeout=" + getReconnectAttemptTimeout();

	// Obsolete
	str += ",multicast_enabled=" + getMulticastEnabled();
	if (multicastDaemon != null)
	    str += ",multicast_daemon=" + getMulticastDaemon();

	str += ",aliases=" + SSLParams.listToString(aliases);
	str += "," + sslParams.toString();
	str += "]";
	return str;
    }
}
