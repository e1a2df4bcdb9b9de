package com.tibco.tibjms.admin;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/** 
 * This class encapsulates a target to be used in 
 * BridgeInfo.
 */
public class BridgeTarget
{
	/**
	 * A (static final int) definition for QUEUE TYPE.
	 */
	public static final int QUEUE_TYPE					= 1;
	/**
	 * A (static final int) definition for TOPIC TYPE.
	 */
	public static final int TOPIC_TYPE					= 2;

	/**
	 * Instance variables.
	 */
	private String name;
	private int type;
	private String selector;

	/**
	 * Constructor.
	 */
	protected BridgeTarget(MapMessage message)
		throws JMSException
	{
		this.name = AdminUtils.getString( message, "dn" );
		this.type = AdminUtils.getInt( message, "dt" );
		// An absent sel item leaves selector null, which toString then omits.
		this.selector = AdminUtils.getString( message, "sel" );
	}

	/**
	 * Returns the name of target destination for the bridge.
	 *
	 * @return target destination for the bridge.
	 */
	public String getName() 
	{
		return name; 
	}

	/**
	 * Returns the type of target destination for the bridge.
	 *
	 * @return Type of target destination for the bridge
	 */
	public int getType() 
	{
		return type; 
	}

	/**
	 * Returns the message selector in target destination for the bridge.
	 *
	 * @return message selector in target destination for the bridge.
	 * 			null if there is no message selector
	 */
	public String getSelector() 
	{
		return selector; 
	}

	/**
	 * Returns String representation of the object.
	 * 
	 * @return String representation of the object.
	 */
	public String toString()
	{
		String out = "BridgeTarget[";

		out += "'"+getName()+"'";
		// Any type other than QUEUE_TYPE prints as topic.
		out += (getType() == QUEUE_TYPE ? ",queue":",topic");

		if (selector != null )
			out += ",selector='"+selector+"'";

		out += "]";
		return out;
	}

	/**
	 * Creates an empty instance for from, which sets the fields directly.
	 */
	BridgeTarget()
	{
	}

    /**
     * Builds a target from JMX open data. The composite type name must equal this class's full
     * name exactly. The items name, type and selector are read, and a null type fails when unboxed
     * to int.
     */
    public static BridgeTarget from( CompositeData cData )
        throws Exception
    {
        if ( cData == null ) 
            throw new IllegalArgumentException( "composite data cannot be null" );

        if ( ! cData.getCompositeType().getTypeName().equals( "com.tibco.tibjms.admin.BridgeTarget" ) ) 
            throw new IllegalArgumentException( "composite data not of the right type" );

        BridgeTarget target = new BridgeTarget();
        target.name = (String)cData.get( "name" );
        target.type = (Integer)cData.get( "type" );
        target.selector = (String)cData.get( "selector" );
        return target;
    }



}
