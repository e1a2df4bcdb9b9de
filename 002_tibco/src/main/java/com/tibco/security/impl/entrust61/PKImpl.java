/*
 * Holds a private key for the PK interface. init(Object) accepts only a PrivateKey and rejects
 * other types with AXSecurityException. getContents returns the same key as getPrivateKey.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;

import java.security.PrivateKey;

public class PKImpl implements PK
{
	/**
	 * Null until init is called.
	 */
	PrivateKey privateKey=null;
	
	public void init(PrivateKey pk) throws com.tibco.security.AXSecurityException
	{
		privateKey=pk;
	}

	public void init(Object pk) throws AXSecurityException
	{
		if (pk instanceof PrivateKey)
			init((PrivateKey)pk);
		else throw new AXSecurityException
			("Unsupported object type: "+ pk.getClass().getName());
	}

	public PrivateKey getPrivateKey() throws com.tibco.security.AXSecurityException
	{
		return privateKey;
	}

        public Object getContents() throws com.tibco.security.AXSecurityException
        {
		return privateKey;
	}
}
