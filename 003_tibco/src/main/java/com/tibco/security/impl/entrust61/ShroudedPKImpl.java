package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.crypto.SecurityContext;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.EncryptedPrivateKeyInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A ShroudedPK.
 *
 */
public class ShroudedPKImpl
    implements ShroudedPK
{
		/**
		 * Holds the encoded, encrypted key. It stays null until one of the init methods succeeds.
		 */
		byte[] encodedKeyBytes = null;

		/**
		 * Initializes this object from the encoded bytes of an <b>encrypted</b> private key.
		 *
		 * @param stream The stream from which the encoded key is read.
		 * @exception IOException thrown if there is an I/O error.
		 * @exception AXSecurityException security exception
		 *
		 */
		public void init(InputStream stream)
				throws IOException, AXSecurityException
		{
				// Reads the stream byte by byte up to end of stream. The caller's stream is not
				// closed here.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				BufferedInputStream is = new BufferedInputStream(stream);
				int c;

				while ((c = is.read()) != -1)
						os.write(c);
				encodedKeyBytes = os.toByteArray();
		}

		/**
		 * Initializes this object by encrypting an <b>unencrypted</b> private key.
		 *
		 * @param privateKey The private key to be used for initialization. This should be PKCS8 encoded.
		 * @param password The password for encrypting the private key.
		 * @param algorithm The algorithm for encrypting the private key: 0 for PBE with MD5 and DES,
		 * 1 for PBE with SHA and 40-bit RC2, 2 for PBE with SHA and 3-key Triple DES.
		 *
		 * @exception AXSecurityException security exception
		 */
		public void init(PK privateKey, char[] password, int algorithm)
			throws AXSecurityException
		{
				// Wraps the plaintext key. It is encrypted in place by encrypt() below.
				EncryptedPrivateKeyInfo epki = new EncryptedPrivateKeyInfo(privateKey.getPrivateKey());
				AlgorithmID algID;

				try
				{
						// Maps 0, 1 and 2 to the PBE algorithms listed in the Javadoc. Any other
						// value throws and leaves encodedKeyBytes unchanged.
						if (algorithm == 0)
								algID = AlgorithmID.pbeWithMD5AndDES_CBC;
						else if (algorithm == 1)
								algID = AlgorithmID.pbeWithSHAAnd40BitRC2_CBC;
						else if (algorithm == 2)
								algID = AlgorithmID.pbeWithSHAAnd3_KeyTripleDES_CBC;
						else
								throw new AXSecurityException("unsupported algorithm id: " + algorithm);

						// The salt comes from the shared SecureRandom, and the iteration count is
						// fixed at 2000. Decryption reads both from the encoding.
						epki.encrypt(password,
								        algID,
								        SecurityContext.getInstance().getSecureRandom(),
								        2000);
						encodedKeyBytes = epki.getEncoded();
				}
				catch(Exception ex)
				{
						// Any failure, including the unsupported-id exception above, is rewrapped
						// as AXSecurityException.
						throw new AXSecurityException(ex);
				}
		}

		/**
		 * Initializes internal data from a <b>encrypted</b> private key.
		 *
		 * @param objectRepresentation An object whose type is supported by the particular
		 * implementation of ShroudedPK.
		 * @exception AXSecurityException security exception
		 */
		public void init(Object objectRepresentation)
		    throws AXSecurityException
		{
				// Only EncryptedPrivateKeyInfo is accepted. Its encoding is stored, not the
				// object.
				if (objectRepresentation instanceof EncryptedPrivateKeyInfo)
						encodedKeyBytes = ((EncryptedPrivateKeyInfo)objectRepresentation).getEncoded();
				else
						throw new AXSecurityException("Unsupported object type: " +
									       objectRepresentation.getClass().getName());
		}

		/**
		 * Retrieves the private key. The private key is PKCS8 encoded.
		 *
		 * @param password The password used to protect the private key.
		 * @exception AXSecurityException security exception
		 */
		public PK getPrivateKey(char[] password)
		    throws AXSecurityException
		{
				try
				{
						// The stored bytes are parsed again on every call. A wrong password or
						// corrupt data surfaces as AXSecurityException.
						return PKFactory.createPK(new EncryptedPrivateKeyInfo(encodedKeyBytes).decrypt(password));
				}
				catch(Exception ex)
				{
						throw new AXSecurityException(ex);
				}
		}

		/**
		 * Retrieves the encoded bytes of the encrypted key.
		 *
		 * @return The encoded bytes of the ShroudedPK.
		 * @exception AXSecurityException security exception
		 */
		public byte[] getBytes()
		    throws AXSecurityException
		{
				// Returns the internal array itself, so changes by the caller alter this key.
				return encodedKeyBytes;
		}
}
