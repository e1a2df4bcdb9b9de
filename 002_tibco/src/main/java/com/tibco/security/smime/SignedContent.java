package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Multipart;

/**
 * Init with a cmsType, set content, then sign; a parsed object is verified and read instead.
 */
public interface SignedContent {
	/**
	 * Initialization of a SignedContent object The content must be set to the Signedcontent 
	 * object by using the setContent method or the setDataHandler method.
	 * @param cmsType The cmsType can be implicit or explicit.
	 * Defined constants in the SMIMEConstants interface are: 
	 *      <li> SMIMEConstants.EXPLICIT </li>
	 *      <li> SMIMEConstants.IMPLICIT </li>
	 * @throws AXSecurityException if an invalid parameter is detected.
	 */
	public void init(int cmsType) throws AXSecurityException;

	/**
	 * Signs the content.
	 *
	 * @param identity The signers identity, signer's certificates and private key.
	 * @param digestAlgorithm (Optional) The digest algorithm to be used.
	 * Defined constants in the SMIMEConstants interface are: 
	 *      <li> SMIMEConstants.MD5 </li>
	 *      <li> SMIMEConstants.SHA1 </li>
	 * @throws AXSecurityException if an invalid parameter is detected.
	 */
	public void sign(Identity identity, String digestAlgorithm) throws AXSecurityException;

	/**
	 * Sets the content.
	 *
	 * @param content Object to be signed.
	 * @param contentTransferEncoding The Content-Transfer-Encoding.
	 * @throws AXSecurityException if an invalid parameter is detected.
	 *
	 * @see #setContent(Object content)
	 * @see #setContent(javax.mail.Multipart content)
	 */
	public void setContent(Object content, String contentTransferEncoding)  throws AXSecurityException;

	/**
	 * Sets the content.
	 *
	 * @param content Multipart to be signed.
	 * @throws AXSecurityException if an invalid parameter is detected.
	 *
	 * @see #setContent(Object content)
	 */
	public void setContent(Multipart content)  throws AXSecurityException;

	/**
	 * Sets the content.
	 *
	 * @param content Object to be signed.
	 * @throws AXSecurityException if an invalid parameter is detected.
	 *
	 * @see #setContent(javax.mail.Multipart content)
	 */
	public void setContent(Object content)  throws AXSecurityException;

	/**
	 * Sets the ContentContentTransferEncoding. 
	 * This method may be used prior to the setContent method. It determines
	 * the content transfer encoding for this ContentPart.
	 *
	 * @param contentTransferEncoding the content transfer encoding for the content part of this body part.
	 */
	public void setContentContentTransferEncoding(String contentTransferEncoding);

	/**
	 * Returns a DataHandler for the signed content.
	 *
	 * @return javax.activation.DataHandler 
	 * @throws AXSecurityException if no content is set or some 
	 * other error occurs
	 */
	public DataHandler getDataHandler()  throws AXSecurityException;

	/**
	 * Sets the content.
	 *
	 * @throws AXSecurityException if an invalid parameter is detected.
	 */
	public void setDataHandler(DataHandler content)  throws AXSecurityException;

	/**
	 * This method is used to get the List of Certificates contained in the CMS body.
	 *
	 * @return Cert[] Array of Certs of the signer if present
	 * @throws AXSecurityException if Cert objects cannot be retrieved
	 */
	public Cert[] getCertificates() throws AXSecurityException;

	/**
	 * Verify the signature of the contained content.
	 * If the signature validation is successfull, the Certificate of the author
	 * is returned.
	 *
	 * @return Cert of the author
	 * @throws AXSecurityException if either the signature cannot be verified or no signature is contained
	 */  
	public Cert verify()  throws AXSecurityException;

	/**
	 * Verify the signature of the contained content against the given certificate.
	 *
	 * @param certificate Certificate of the author of the contained content
	 * @throws AXSecurityException if either the signature cannot be verified or no signature is contained
	 */  
	public void verify(Cert certificate) throws AXSecurityException;

	/**
	 * This method outputs the signed content to an output stream, in such a way that it could be read in 
	 * by the constructor. In contrast to 
	 * the getContent method, the complete data is contained in the 
	 * outputStream, i.e. the structure information. The caller 
	 * may specify the encoding by giving the encoding or by giving null.
	 * @param baos stream receiving the complete signed content
	 * @param transferEncoding the encoding to use, or null
	 * @throws AXSecurityException if the content cannot be written
	 * @throws IOException if a writing to the outputStream fails
	 */
	public void output(OutputStream baos, String transferEncoding) throws AXSecurityException, IOException;

	/**
	 * This method returns the contained content. In the AXSecurityException error throws
	 * an infrastructure exception, if the security infrastructure 
	 * is involved.
	 * @return Object This object is already decoded from the CMS internal 
	 * encoding and can be used in further processing.
	 */
	public Object getContent()  throws AXSecurityException;

	/** 
	 * this method is used for getting the message digest
	 * for the given signer certificate.
	 * @param cer the signer certificate
	 * @return the message digest 
	 * @throws AXSecurityException if the digest cannot be retrieved
	 */
	public byte[] getMessageDigest(Cert cer) throws AXSecurityException;

	/**
	 * this method returns the signed Object, which is generated by the 
	 * vendor specific implementation of this interface.
	 * @return A vendor specific signed object.
	 */
	public Object getVendorSignedObject();
	
	/**
	 * @return the content type
	 */
	public String getContentType();
}
