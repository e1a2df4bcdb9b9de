package com.tibco.security;

import com.tibco.security.impl.crypto.SecurityContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract base class from which implentation specific classes
 * are derived to provide certificate signing request functionality.
 * The <code>getInstance</code> static method is called to retrieve a
 * concrete instance of the class. This avoids exposing the
 * underlying implementation to end developers.
 *  
 */
public abstract class CSR
	implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Created on the first getInstance call and reused afterwards. The check is not synchronized,
     * so concurrent first calls may each create one, and the last assignment wins.
     */
    private static transient SecurityContext vendor = null;
    protected static final Logger logger = LoggerFactory.getLogger(CSR.class);

	protected CSR()
	{
		// empty
	}

	/**
	 * Returns the instance of the implementation of CSR.
	 * 
	 * @return An instance of a Certificate Signing Request.
	 * @throws AXSecurityException When an error occurs during the creation of the CSR instance.
	 */
	public static CSR getInstance() throws AXSecurityException
	{
		// Prints an empty line to standard error on every call.
		System.err.println();
        if(vendor == null) {
            vendor = SecurityContext.getInstance();
        }
        // Each call asks the vendor for a new CSR instance.
        return vendor.allocateCSR();
	}

	/**
	 * Generates a certificate signing request encoded in PEM format as
	 * a byte array containing characters from the ISO-8859-1 character
	 * set. This PEM data is then ready to be transmitted to a CA for
	 * signing.
	 * 
	 * @param password The password to the private key storage.
	 * @param bits The number of bits for the public key. This must be a value that is suitable for a Diffie/Hellman key.
	 * @param algorithm The algorithm for the certificate generation.
	 * @param subject The Distinguished Name of the certificate owner.
	 * @return A PEM encoded byte array containing the certificate request.
	 * @throws AXSecurityException When an error occurs during certificate request generation.
	 */
	public abstract byte[] generateCSR(
		char[] password,
		int bits,
		String algorithm,
		DN subject)
		throws AXSecurityException;

	/**
	 * Returns a ShroudedPK that contains the RSA private key associated with this CSR.
	 * The private key can be saved as a PEM byte array with its toPEM method.
	 * 
	 * @return The RSA private key associated with this CSR.
	 */
	public abstract ShroudedPK getPrivateKey();

	/**
	 * Returns the RSA public key associated with this CSR.
	 * 
	 * @return The RSA public key associated with this CSR.
	 */
	public abstract PublicKey getPublicKey();
	

	/**
	 * Generates a self-signed certificate for which the subject 
	 * and issuer are the same and the signing key is the same as the certified
	 * key. This method is potentially very time consuming, so caution
	 * is advised.
	 *
	 * @param password The password to the private key storage.
	 * @param bits The number of bits for the public key. This must be a value that is suitable for a Diffie/Hellman key.
	 * @param algorithm The algorithm for the certificate signature.
	 * @param subject The Distinguished Name of the certificate owner.
	 * @param beginDate The start date of the certificate validity.
	 * @param endDate The expiration date of the certificate.
	 * @param serialNum The serial number of the certificate.
	 * @return The self-signed certificate.
	 * @throws AXSecurityException When an error occurs during certificate generation.
	 */
	public abstract Cert generateSelfSignedCert(char[] password,
			int bits,
			String algorithm,
			DN subject,
			Date beginDate,
			Date endDate,
			BigInteger serialNum) throws AXSecurityException;

	/**
	 * Converts a byte array containing binary DER encoded data into a PEM encoded output.
	 *
	 * @param csr A byte array containing the binary DER encoded data.
	 * @param out An optional output stream to write the PEM encoded data into.
	 * A null value will not write the data to the stream.
	 * @return A byte array containing the PEM encoded certificate request.
	 * @throws AXSecurityException Problem reading/writing the provided CSR.
	 */
	public byte[] CSRtoPEM(byte[] csr, OutputStream out) throws AXSecurityException {
		try {
            // Looks up the vendor on every call instead of using the cached field, so it works
            // even before getInstance has been called.
            byte[] result = SecurityContext.getInstance().derToPem(csr,
                "-----BEGIN CERTIFICATE REQUEST-----", "-----END CERTIFICATE REQUEST-----");
			// With a null stream the PEM bytes are only returned. The stream is written but never
			// flushed or closed here, so its owner keeps that job.
			if (out != null)
			{
				out.write(result);
			}
			return result;
		} catch (IOException e) {
			// Only IOException is wrapped; AXSecurityException from derToPem passes through
			// unchanged.
			throw new AXSecurityException(e);
		}

	}
}
