package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * Transport properties.
 *
 * <P> Note: {@link #toString} method text is subject to change
 * without notice, and should not be parsed.
 *
 * @see TibjmsAdmin
 */
public abstract class TransportInfo
{
    /**
     *The name of the transport matches any.
     */
    public static final int TPORT_ALL    = 0;       // matches any
    /** RV transport type. */
    public static final int TPORT_RV     = 1;       // the transport is RV
    /** Certified transport type. */
    public static final int TPORT_RVCM   = 2;       // the transport is RVCM
    /** @deprecated Not used in the current version
     */
    @Deprecated
    public static final int TPORT_SS     = 3;       // the transport is SS
    /** FTL transport type. */
    public static final int TPORT_FTL    = 4;       // the transport is FTL

    /**
     *Non persistent delivery Mode for topic or queue import.
     */
    public static final int NON_PERSISTENT = 1;
    /**
     *Persistent delivery Mode for topic or queue import.
     */
    public static final int PERSISTENT     = 2;
    /**
     *Reliable delivery Mode for topic or queue import.
     */
    public static final int RELIABLE       = 22;

    /**
     * Bit masks for the "ef" field, which is decoded into two separate booleans below.
     */
    private static final int EXPORT_HEADERS     = 0x1;
    private static final int EXPORT_PROPERTIES  = 0x2;

    private int type;
    private String name;
    private int topic_import, queue_import;
    private boolean export_headers;
    private boolean export_properties;
    
    protected TransportInfo(MapMessage msg, int type)
        throws JMSException
    {
        name = AdminUtils.getString(msg, "tport");
        this.type = type;
        topic_import = AdminUtils.getInt(msg,"ti");
        queue_import = AdminUtils.getInt(msg,"qi");
        int data = AdminUtils.getInt(msg, "ef");

        export_headers    = (data & EXPORT_HEADERS) != 0;
        export_properties = (data & EXPORT_PROPERTIES) != 0;
    }

    /**
     *Constructs a Transport info for the transport specified in the message.
     *@param msg message specifying transport.
     *@throws TibjmsAdminException if transport cannot be created.
     */
    protected static TransportInfo unpack(MapMessage msg) throws TibjmsAdminException
    {
        TransportInfo t = null;
        // If reading the type fails, the method throws before it compares ttype.
        int ttype = -1;

        try
        {
            ttype = AdminUtils.getInt(msg, "type");
        }
        catch(JMSException e)
        {
            throw new TibjmsAdminException("Error unpacking transport.",e);
        }

        // Each known type code builds its own subclass; TPORT_ALL and any unknown code are
        // rejected.
        if(ttype == TPORT_RV)
        {
            try
            {
                t = new RVTransportInfo(msg);
            }
            catch (JMSException e)
            {
                throw new TibjmsAdminException("Error creating RV transport.",
                                               e);
            }
        }
        else if(ttype == TPORT_RVCM)
        {
            try
            {
                t = new RVCMTransportInfo(msg);
            }
            catch (JMSException e)
            {
                throw new TibjmsAdminException("Error creating RVCM transport.",
                                               e);
            }
        }
        else if(ttype == TPORT_SS)
        {
            try
            {
                t = new SSTransportInfo(msg);
            }
            catch (JMSException e)
            {
                throw new TibjmsAdminException("Error creating SS transport.",
                                               e);
            }
        }
        else if(ttype == TPORT_FTL)
        {
            try
            {
                t = new FTLTransportInfo(msg);
            }
            catch (JMSException e)
            {
                throw new TibjmsAdminException("Error creating FTL transport.",
                                               e);
            }
        }
        else
        {
            throw new TibjmsAdminException(
                "Error creating transport, transport is of unknown type.");
        }

        return t;
    }

    /**
     *Returns the name of the transport.
     *@return the name of the transport.
     */
    public String getName()
    {
        return name;
    }
    /**
     *Returns the type of the transport.
     *@return the type of the transport.
     *<P>
     *@see #TPORT_ALL
     *@see #TPORT_RV
     *@see #TPORT_RVCM
     *@see #TPORT_SS
     *@see #TPORT_FTL
     */
    public int getType()
    {
        return type;
    }
    /**
     *Returns the default message delivery mode for the topic delivery.
     *@return the default message delivery mode.
     *<P>
     *@see #NON_PERSISTENT
     *@see #PERSISTENT
     */
    public int getTopicImportDeliveryMode()
    {
        return topic_import;
    }
    /**
     *Returns the default message delivery mode for queue delivery.
     *@return the default message delivery mode.
     *<P>
     *@see #NON_PERSISTENT
     *@see #PERSISTENT
     */
    public int getQueueImportDeliveryMode()
    {
        return queue_import;
    }
    /**
     *Gets headers flags for the export transport.
     *@return headers flags.
     */
    public boolean getExportHeaders()
    {
        return export_headers;
    }

    /**
     *Gets properties flags for the export transport.
     *@return true if properties is enabled.
     */
    public boolean getExportProperties()
    {
        return export_properties;
    }

    /**
     * Returns the detailed information about the export transport.
     * @return detailed description of the class and its properties
     */
    protected String commonParmsString()
    {
        // Delivery mode codes 1, 2 and 22 map to NON_PERSISTENT, PERSISTENT and RELIABLE, and any
        // other value shows as UNKNOWN. The string ends with ", " so that subclasses can append
        // their own fields.
        String ret = "Name='" + name + "', ";
        ret += "Topic Import=" + (topic_import==1 ? "NON_PERSISTENT" :
                                  (topic_import==2 ? "PERSISTENT" :
                                   (topic_import==22 ? "RELIABLE" : "UNKNOWN"))) + ", ";
        ret += "Queue Import=" + (queue_import==1 ? "NON_PERSISTENT" :
                                  (queue_import==2 ? "PERSISTENT" :
                                   (queue_import==22 ? "RELIABLE" : "UNKNOWN"))) + ", ";
        ret += "Export Headers=" + (export_headers ? "enabled" : "disabled") + ", ";
        ret += "Export Properties=" + (export_properties ? "enabled" : "disabled") + ", ";

        return ret;
    }
}
