package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;

import java.security.PrivateKey;

/**
 * An implementation of com.tibco.security.PK.
 *
 */
public class PKImpl
    implements PK
{
		/**
		 * Stays null until init is called, so both getters return null before that.
		 */
		PrivateKey privateKey = null;

		/**
		 * Initializes this PK object from a java.security.PrivateKey object.
		 *
		 * @param privateKeyObj the PrivateKey instance
		 * @exception AXSecurityException security exception
		 */
		public void init(PrivateKey privateKeyObj)
		    throws AXSecurityException
		{
				// Stores the reference as given. No copy or validation is made.
				privateKey = privateKeyObj;
		}

		/**
		 * Initializes this PK object from an <b>unencrypted</b> private key object.
		 *
		 * @param objectRepresentation an <b>unencrypted</b> version of the private key.
		 * @exception AXSecurityException security exception
		 * @see #init(PrivateKey privateKeyObj)
		 */
		public void init(Object objectRepresentation)
		    throws AXSecurityException
		{
				// Only PrivateKey instances are accepted. Any other type raises
				// AXSecurityException.
				if (objectRepresentation instanceof PrivateKey)
				{
						init((PrivateKey)objectRepresentation);
				}
				else
				{
						throw new AXSecurityException("Unsupported object type: " +
									       objectRepresentation.getClass().getName());
				}
		}

		/**
		 * Returns a <b>unencrypted</b> key object representation for this PK object.
		 *
		 * @return An object representation of the PK.
		 * DANGER: The return value should be carefully used in a secure fashion!
		 * @exception AXSecurityException security exception
		 */
		public PrivateKey getPrivateKey()
				throws AXSecurityException
		{
				// Returns the stored reference itself.
				return privateKey;
		}

		/**
		 * Returns the raw object contents of this object.
		 *
		 * @return An object representation of the PK.
		 * DANGER: The return value should be carefully used in a secure fashion!
		 * @exception AXSecurityException security exception
		 */
		public Object getContents()
				throws AXSecurityException
		{
				return privateKey;
		}

}
