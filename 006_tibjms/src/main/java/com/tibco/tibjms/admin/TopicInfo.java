package com.tibco.tibjms.admin;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 * Properties of topic destinations.
 *
 * <P> Note: {@link #toString} method text is subject to change
 * without notice, and should not be parsed.
 *
 * @see TibjmsAdmin
 * @see DestinationInfo
 */
public class TopicInfo extends DestinationInfo
{
    private String channel;
    private boolean channelInherited;
    private boolean multicastEnabled;
    private int durableCount;
    private int activeDurableCount;
    private int subscriptionsCount;
    private Vector exportTransports;
    private boolean exportTransportsInherited;

    /**
     * Constructs TopicInfo for the specified destination name.
     *
     * @param name the destination name.
     */
    public TopicInfo(String name)
    {
        // The second argument is the destination type code used for topics; the CompositeData
        // constructor passes the same value.
        super(name, 2);
        exportTransports = new Vector();
        exportTransportsInherited = false;
    }

    /**
     *Unpacks the properties of a topic destination from a message.
     *@param msg the message to unpack.
     *@throws JMSException occurs if error unpacking properties.
     */
    protected TopicInfo(MapMessage msg) throws JMSException
    {
        super(msg);
        // The returned value is discarded; only the extended property bits in propsex are used
        // below.
        msg.getInt("props");
        int propsEx = msg.getInt("propsex");
        subscriptionsCount = AdminUtils.getInt(msg, "sc");
        // A zero count falls back to the consumer count, so a reply without a nonzero sc still
        // reports a usable value.
        if (subscriptionsCount == 0) // for older versions
        	subscriptionsCount = super.getConsumerCount();
        durableCount = msg.getInt("cd");
        activeDurableCount = msg.getInt("cad");

        channel = msg.getString("chan");
        // The inherited flag is only read when a channel is present and otherwise keeps its
        // default of false.
        if (channel != null)
            channelInherited = ((propsEx & 0x80) != 0);

        multicastEnabled = msg.getBoolean("mc");

        // The list and flag are reset before extraction so that a missing explist leaves an empty,
        // non-inherited list.
        exportTransports = new Vector();
        exportTransportsInherited = false;
        extractExportTransports(msg);
    }

    /**
     * Reads entries t0, t1, t2 and so on until the first missing key, so a gap ends the list
     * early. A JMSException is swallowed, which keeps whatever entries were read before it.
     */
    private void extractExportTransports(MapMessage m)
    {
        try
        {
            MapMessage msg = AdminUtils.getMapMsg(m, "explist");
            if (msg == null)
                return;

            String temp = null;
            int i = 0;
            // For example, keys t0="a" and t1="b" with no t2 give the list [a, b].
            while ((temp=msg.getString("t"+i)) != null)
            {
                exportTransports.add(temp);
                i++;
            }

            exportTransportsInherited =
                AdminUtils.getBoolean(msg, "inh");
        }
        catch (JMSException e){}
    }

    /**
     *Returns an array of the names of transports to be used for exporting
     *messages.
     *@return an array of string of transport names.
     */
    public String[] getExportTransports()
    {
        // Returns a new array each time, so changes to it do not affect this object.
        String ret[] = new String[exportTransports.size()];
        for (int i=0; i<exportTransports.size(); i++)
            ret[i] = (String)exportTransports.elementAt(i);
        return ret;
    }

    /**
     *Returns true if the export transports are inherited.
     *Deprecated in favor of isExportTransportsInherited()
     *@return true or false
     *@deprecated
     *@see #isExportTransportsInherited
     */
    @Deprecated
    public boolean areExportTransportsInherited()
    {
        return exportTransportsInherited;
    }

    /**
     *Returns true if the export transports are inherited.
     *@return true or false
     */
    public boolean isExportTransportsInherited()
    {
        return exportTransportsInherited;
    }

    /**
     *Adds the name of a transport to be used for exporting the messages.
     *@param transport the name of the transport.
     *@throws TibjmsAdminInvalidNameException if name if invalid.
     */
    public void addExportTransport(String transport)
        throws TibjmsAdminInvalidNameException
    {
        if (transport == null || transport.length() == 0)
            throw new TibjmsAdminInvalidNameException(
                "Error adding transport, invalid name");

        // The first explicit add replaces an inherited list instead of extending it, and the list
        // then counts as set locally.
        if (exportTransportsInherited)
        {
            exportTransportsInherited = false;
            exportTransports.clear();
        }
        // Duplicates are ignored, so each transport name appears once.
        if (!exportTransports.contains(transport))
            exportTransports.add(transport);
    }

    /**
     * Removes a transport from the list of the transports used for
     * exporting messages.
     *@param transport the name of the transport.
     *@throws TibjmsAdminInvalidNameException if name is invalid.
     *@throws TibjmsAdminException if export transports is inherited.
     */
    public void removeExportTransport(String transport)
        throws TibjmsAdminInvalidNameException, TibjmsAdminException
    {
        if (transport == null || transport.length() == 0)
            throw new TibjmsAdminInvalidNameException(
                "Error removing transport, invalid name");
        // An inherited list cannot be edited piecemeal; an add must first make it local.
        if (exportTransportsInherited)
            throw new TibjmsAdminException
                ("Error removing transport, export transports is inherited");

        exportTransports.remove(transport);
    }

    /** Returns the number of subscriptions against the topic.
     * A topic can have multiple subscribers for a single subscription
     * @return the number of subscriptions against the topic.
     */
    public int getSubscriptionCount()
    {
    	return subscriptionsCount;
    }
    
    /** Returns the number of durable subscriptions against the topic.
     * @return the number of durable subscriptions against the topic.
     */
    public int getDurableSubscriptionCount()
    {
    	return durableCount;
    }
    
    /**
     *Returns the number of subscribers.
     * Same as getConsumerCount  inherited from the DestinationInfo class.
     * Can be larger than the number of subscriptions
     * @return the number of subscribers.
     */
    public int getSubscriberCount()
    {
    	return super.getConsumerCount();
    }
    /**
     *Returns the number of durables.
     *@return the number of durables.
     *@deprecated see {@link #getDurableSubscriptionCount}
     */
    @Deprecated
    public int getDurableCount()
    {
    	return durableCount;
    }
    /**
     *Returns the number of active durables.
     *@return the number of active durables.
     */
    public int getActiveDurableCount()
    {
    	return activeDurableCount;
    }

    /**
     *Sets the name of the channel through which message is send.
     *@param channel the name of the channel through which message is send.
     *@deprecated Not used in the current version
     */
    @Deprecated
    public void setChannel(String channel)
    {
        this.channel = channel;
    }

    /**
     *Gets the name of the channel through which message is send.
     *@return the name of the channel.
     *@deprecated Not used in the current version
     */
    @Deprecated
    public String getChannel()
    {
        return channel;
    }

    /**
     *Returns true if a channel name is inherited.
     *@return true or false.
     *@deprecated Not used in the current version
     */
    @Deprecated
    public boolean isChannelInherited()
    {
        return channelInherited;
    }

    /**
     *Returns true if multicasting for the topic is enable.
     *@return true or false.
     *@deprecated Not used in the current version
     */
    @Deprecated
    public boolean isMulticastEnabled()
    {
        return multicastEnabled;
    }



    /**
     * Package the contents of the object into a JMS message.
     * @param util the MessengerUtil instance to be used to create message.
     * @param msg Map Message to be created.
     *
     * @throws JMSException if message cannot be created.
     */
    protected void pack(MessengerUtil util, MapMessage msg)
        throws JMSException
    {
        super.pack(util, msg);

        //tibjms-specific way of delineating extended fields
        msg.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);

        // An inherited list is left out entirely, so the server keeps inheriting it; a local empty
        // list is still sent as an empty explist.
        if (!exportTransportsInherited)
        {
            MapMessage m =  util.getMapMessage();

            for (int i=0; i < exportTransports.size(); i++)
                m.setString("t"+i, (String)exportTransports.elementAt(i));

            msg.setObject("explist", m);
        }

        msg.setString("chan", getChannel());
    }

    /**
     * Returns the detailed information about topic destination.
     * @return detailed description of the class and its properties
     */
    public String toString()
    {
        String ret =    "Topic[" +
                        "'" + getName() + "'";

        ret += propString();

        if (exportTransports.size() > 0)
        {
            // The star marks an inherited value, matching how the channel is shown below.
            ret += ","+star(exportTransportsInherited)+"export=\"";
            for (int i=0; i<exportTransports.size(); i++)
            {
                if (i != 0)
                    ret += ",";
                ret += (String)exportTransports.elementAt(i);
            }
            ret += "\"";
        }

        if (getChannel() != null)
            ret += ","+star(channelInherited)+"channel=" + getChannel();

        if (isMulticastEnabled())
            ret += ",multicast";


        ret += "]";
        return ret;
    }


    /**
     * Fills only the base destination fields; from() sets the topic-specific fields afterwards.
     */
    TopicInfo(String topicname, CompositeData data)
        throws Exception {
        super(topicname, 2, data);
    }
    /**
     * Converts composite data to TopicInfo.
     * Used in client API for both the platform and open MBeans
     *
     *
     * @param data composite data
     * @return  TopicInfo
     * @throws Exception if conversion fails for any reason.
     */
    public static TopicInfo from(CompositeData data)
        throws Exception {

        if (data == null) {
            throw new IllegalArgumentException("composite data cannot be null");
        }
        // Only composite data whose type name matches this class is accepted; anything else is
        // rejected before any field is read.
        if (!data.getCompositeType().getTypeName().
            equals("com.tibco.tibjms.admin.TopicInfo")) {
            throw new IllegalArgumentException("composite data not of the right type");
        }
        TopicInfo ti  = null;
        ti  = new TopicInfo((String)data.get("name"), data);
        if (ti != null) {
            ti.channel            = (String)data.get("channel");
            // Unboxing throws a NullPointerException if one of these items is absent or null.
            ti.channelInherited   = (Boolean)data.get("channelInherited");
            ti.multicastEnabled   = (Boolean)data.get("multicastEnabled");
            ti.durableCount       = (Integer)data.get("durableCount");
            ti.activeDurableCount = (Integer)data.get("activeDurableCount");
            ti.exportTransportsInherited = (Boolean)data.get("exportTransportsInherited");
            ti.exportTransports   = new Vector();
            // A null transports array leaves an empty list rather than failing.
            String[] transports = (String[])data.get("exportTransports");
            if (transports != null) {
                for (int i=0; i<transports.length; i++) {
                    ti.exportTransports.add(transports[i]);
                }
            }
        }
        return ti;
    }
}
