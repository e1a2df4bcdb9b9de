package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/** 
 * Describes an RVCM listener.
 */
public class CMListenerInfo
{
    /**
     * Transport used when none is given, both by the two-argument constructor and by fromMsg when
     * the "tport"+n key is absent.
     */
    private static final String DEFAULT_RVCM_TPORT = "$RVCM$";

    String tport = null;    // the RV transport being used
    String name = null;     // the RVCM name used by the listener
    String subject = null;  // the RV subject
    
    /**
     * Default Constructor
     */
    public CMListenerInfo()
    {
    }

    /**
     * Constructor
     * @param tport the RV transport of the listener
     * @param name the RVCM name of the listener
     * @param subject the RV subject of the listener
     */
    public CMListenerInfo(String tport, 
			  String name, 
			  String subject)
    {
	this.tport = tport;
	this.name = name;
	this.subject = subject;
    }

    /**
     * Constructor using the default RVCM transport
     * @param name the RVCM name of the listener
     * @param subject the RV subject of the listener
     */
    public CMListenerInfo(String name, 
			  String subject)
    {
	this.tport = DEFAULT_RVCM_TPORT;
	this.name = name;
	this.subject = subject;
    }
    
    /*
     * For internal use.
     */
    static CMListenerInfo fromMsg(MapMessage msg, int n) 
        throws JMSException
    {
        //get the RV transport
        String tport = AdminUtils.getString(msg,"tport"+n);
        // A missing transport is not an error. It falls back to the default transport, unlike name
        // and subject.
        if (tport == null)
            tport = DEFAULT_RVCM_TPORT;
        
        //get the RVCM name
        String name = AdminUtils.getString(msg,"name"+n);
        if (name == null)
            return null;
        
        // get the RV subject
        String dest = AdminUtils.getString(msg,"dest"+n);
        if (dest == null)
            return null;
        
        return new CMListenerInfo(tport, name, dest);
    }
    
    /**
     * Returns the RV transport used by this listener
     * @return a string
     */
   public String getTransport()
    {
        return tport;
    }

    /**
     * Returns the RVCM name used by this listener
     * @return a string
     */
   public String getName()
    {
        return name;
    }

    /**
     * Returns the RV subject used by this listener
     * @return a string
     */
   public String getSubject()
    {
        return subject;
    }

    /**
     * Sets the RV transport for this listener
     * @param tport an RV transport
     */
    public void setTransport(String tport)
    {
	this.tport = tport;
    }

    /**
     * Sets the RVCM name for this listener
     * @param name an RVCM name
     */
    public void setName(String name)
    {
	this.name = name;
    }

    /**
     * Sets the RV subject for this listener
     * @param subject the RV subject
     */
    public void setSubject(String subject)
    {
	this.subject = subject;
    }

    /*
     * For internal use.
     */
    protected void pack(MapMessage msg)
        throws JMSException
    {
	// These keys have no index suffix, unlike the keys fromMsg reads. A message written by pack is
	// therefore not in the form fromMsg expects.
	msg.setString("tport", tport);
        msg.setString("name", name);
        msg.setString("dest", subject);
    }

    /**
     * Returns a string version of this object.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CMListener[");
        sb.append("transport='");
        sb.append(tport);
        sb.append("',");
        sb.append("name='");
        sb.append(name);
        sb.append("',");
        sb.append("subject='");
        sb.append(subject);
        sb.append("']");
        
        return sb.toString();
    }
}
