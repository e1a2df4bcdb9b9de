/*
 * Static helper that returns the _connid field of a TibjmsConnection.
 */
package com.tibco.tibjms;

public class GoGetter
{
	public static long getConnectionId(TibjmsConnection connection)
	{
		return connection._connid;
	}
	
}
