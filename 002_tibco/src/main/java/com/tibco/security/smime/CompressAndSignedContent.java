package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.mail.Multipart;

/**
 * Content that is both compressed and signed; set the content first, then sign, then output.
 */
public interface CompressAndSignedContent 
{
  /**
   * this method is used to setup the content of the CMS MimeType
   * compressed-data. 
   * @param dh DataHandler containing the content
   * @throws AXSecurityException if this method fails.
   */
  public void setDataHandler(javax.activation.DataHandler dh)
    throws AXSecurityException;

  /**
   * sets the content of this CompressData object from an input stream.
   * @param content input stream containing the content data.
   * @throws AXSecurityException if this method fails.
   */
  public void setContent(java.io.InputStream content)
              throws AXSecurityException;

  /**
   * sets the content of this CompressData object from an input stream,
   * together with information about the content.
   * @param content input stream containing the content data.
   * @param contentTransferEncoding a String describing the 
   * Content-Transfer-Encoding of the data.
   * @param contentType a String describing the contentType of the data
   * (in MimeType style). 
   * @throws AXSecurityException if this method fails.
   */
  public void setContent(java.io.InputStream content, 
                         String contentTransferEncoding, 
                         String contentType)
              throws AXSecurityException;

  /**
   * sets the content of this CompressData object from a String.
   * @param content content data.
   * @throws AXSecurityException if this method fails.
   */
  public void setText(String content)
    throws AXSecurityException;

  /**
   * Signs the content of this CompressAndSignedContent object.
   *
   * @param id The signers identity, signer's certificates and 
   *                 private key used for signing.
   * @param digestAlgorithm id describing the digest algorithm to be used.
   * Defined constants in the SMIMEConstants interface are: 
   *      <li> SMIMEConstants.MD5 </li>
   *      <li> SMIMEConstants.SHA1 </li>
   * @throws AXSecurityException if this method fails.
   */
  public void sign(Identity id, String digestAlgorithm) 
    throws AXSecurityException;

  /**
   * Sets the content.
   * @param content content data.
   * @param contentTransferEncoding the Content-Transfer-Encoding.
   * @throws AXSecurityException if this method fails.
   */
  public void setContent(Object content, String contentTransferEncoding)
    throws AXSecurityException;

  /**
   * Sets the content from a Multipart.
   * @param content Multipart content.
   * @throws AXSecurityException if this method fails.
   */
  public void setContent(Multipart content)
    throws AXSecurityException;

  /**
   * Returns a DataHandler for the content.
   * @return the DataHandler
   * @throws AXSecurityException if this method fails.
   */
  public DataHandler getDataHandler()
    throws AXSecurityException;

  /**
   * Sets the content.
   * @param content content data.
   * @throws AXSecurityException if this method fails.
   */
  public void setContent(Object content)
    throws AXSecurityException;

  /**
   * This method returns an array of Certificates contained in the object. 
   * @return An array of Cert
   * @throws AXSecurityException if this method fails.
   * The AXSecurityException may contain an internal 
   * security infrastructure exception.
   */
  public Cert[] getCertificates() throws AXSecurityException;

  /**
   * This method is used to verify the validity of 
   * all contained certificate chains and signatures.
   * @return Certificate if the signature validation is 
   * successfully performed.
   * @throws AXSecurityException if this method fails. 
   * The AXSecurityException may contain an internal security 
   * infrastructure exception.
   */
  public Cert verify() throws AXSecurityException;

  /**
   * This method is used to verify the validity of the
   * signature against the given certificate.
   * @param trustedCert certificate to verify against
   * @throws AXSecurityException if this method fails.
   * The AXSecurityException may contain an internal security
   * infrastructure exception.
   */
  public void verify(Cert trustedCert) throws AXSecurityException;

  /**
   * This method outputs the complete content, including the structure
   * information, to an output stream. The caller 
   * may specify the encoding by giving the encoding or by giving null.
   * @param baos stream receiving the complete content
   * @param encoding the encoding to use, or null
   * @throws AXSecurityException if the content cannot be written
   * @throws IOException if a writing to the outputStream fails
   */
  public void output(OutputStream baos, String encoding) throws AXSecurityException, IOException;
    
  /**
   * Returns the MIME content type of the structure as it would be written by output.
   */
  public String getContentType();

  /**
   * this method is used to get content.
   * @return a content object. The class of the object must be 
   * correlated to the content type describing the 
   * type of the object.
   * @throws AXSecurityException in case of an invalid parameter or 
   * a InternalSecurityException (encapsulated in the AXSecurityException)
   * in case of erroneous content.
   */
  public Object getContent() throws AXSecurityException;
  
  /** 
   * this method is used for getting the message digest
   * for the given signer certificate.
   * @param cert the signer certificate
   * @return the message digest 
   * @throws AXSecurityException if this method fails.
   */
   public byte[] getMessageDigest(Cert cert) throws AXSecurityException;  
   
   /**
    * this method returns the signed Object, which is generated by the 
    * vendor specific implementation of this interface.
    * @return A vendor specific signed object.
    */
   
    public Object getVendorSignedObject();
    
    /**
     * this method returns the compressed Object, which is generated by the 
     * vendor specific implementation of this interface.
     * @return A vendor specific compressed object.
     */
    public Object getVendorCompressedObject();
    
}
