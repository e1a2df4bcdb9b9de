package com.tibco.tibjms.admin;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * This class encapsulates information on a bridge
 * defined in EMS server.
 */
public class BridgeInfo
{
	private String			name;
	private int				type;

	private BridgeTarget[]	targets;

	/**
	 * Constructor.
	 */
	protected BridgeInfo(MapMessage message)
	{
		// A JMSException is swallowed, leaving any field not yet read null or 0.
		try
		{
			this.name = AdminUtils.getString( message, "dn" );
			this.type = AdminUtils.getInt( message, "dt" );

			Vector 	all = null; 

			int i = 0;
			// Reads bridge0, bridge1 and so on, and stops at the first index that is missing or
			// not a map. Entries after a gap are not read.
			while( true ) {
				MapMessage	targetMsg = AdminUtils.getMapMsg( message, "bridge" + i );
				if (targetMsg == null) 
					break;
				i++;

				if (all == null)
					all = new Vector();

				all.add( new BridgeTarget( targetMsg ) );
			}  

			// With no bridge entries, targets stays null rather than an empty array.
			if (i == 0) {
				targets = null;
			} else {
				targets = new BridgeTarget[all.size()];
				for( int j = 0; j < all.size(); j++ ) {
					targets[j] = (BridgeTarget) all.elementAt(j);
				}
			}

		} catch (JMSException e) {
		}
	}

	/**
	 * Returns the name of source destination for the bridge.
	 *
	 * @return source destination for the bridge.
	 */
	public String getName() 
	{
		return name; 
	}

	/**
	 * Returns the type of source destination for the bridge.
	 *
	 * @return Type of source destination for the bridge
	 */
	public int getType() 
	{
		return type; 
	}


	/**
	 * Returns all targets for this bridge.
	 *
	 * @return array of one or more targets for this bridge
	 */
	public BridgeTarget[] getTargets() 
	{
		return targets; 
	}

	/**
	 * Returns String representation of the object.
	 * 
	 * @return String representation of the object.
	 */
	public String toString()
	{
		String out = "BridgeInfo[";

		out += "'"+getName()+"'";
		// Any type other than QUEUE_TYPE prints as topic.
		out += (getType() == BridgeTarget.QUEUE_TYPE ? ",queue":",topic");

		out += ",targets=\"";
		for( int i = 0; i < targets.length; i++ ) {
			if (i != 0) 
				out += ",";
			out += targets[i];
		}
		out += "\"";

		out += "]";
		return out;
	}

}
