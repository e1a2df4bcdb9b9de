package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.TIBCOSecurity;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.smime.CompressAndSignedContent;
import com.tibco.security.smime.CompressedContent;
import com.tibco.security.smime.EncryptedContent;
import com.tibco.security.smime.PKCS7Util;
import com.tibco.security.smime.SignedContent;

import iaik.asn1.structures.AlgorithmID;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for vendor-specific S/MIME support.
 * Use {@code getInstance()} to obtain the implementation
 * (a {@code com.tibco.security.smime.SMIMESupport_<vendor>} class) for the configured security vendor.
 * The instance can be used to create S/MIME content such as SignedContent,
 * or to perform the other functions declared here.
 */
public abstract class SMIMEProviders {

    /**
     * Set once by init and shared by every caller; null until a vendor other than "sun" has been
     * loaded, and getInstance can return it still null.
     */
    static SMIMEProviders instance = null;
    private static final Logger log = LoggerFactory.getLogger("com.tibco.security.smime");

    /**
     * Only the first successful call takes effect: once instance is set, later calls return at
     * once and any other vendor name is ignored.
     */
    public static void init(String vendor) throws AXSecurityException {
        if(instance != null)
            return;
        // The "sun" vendor gets no S/MIME support class, so instance stays null and getInstance
        // returns null for it.
        if(vendor.equalsIgnoreCase("sun"))
            return;
        // "entrust61" is loaded as the "entrust6" class, so both names share one implementation.
        if(vendor.equalsIgnoreCase("entrust61"))
            vendor = "entrust6";
        try {
            // The vendor name is appended as given, so its case must match the class name exactly;
            // equalsIgnoreCase above applies only to the two special names.
            String className = "com.tibco.security.smime.SMIMESupport_" + vendor;
            instance = (SMIMEProviders) Class.forName(className).newInstance();
        } catch(Exception e) {
            // Only the message of the cause is kept, not the exception itself, so its stack trace
            // is lost here.
            throw new AXSecurityException("cannot initialize S/MIME vendor " + vendor + ": " + e.getMessage());
        }
    }

    /**
     * Never throws: any failure is logged and the current instance, possibly null, is returned, so
     * callers must check for null.
     */
    public static SMIMEProviders getInstance() {
        try {
            String vendor = TIBCOSecurity.getVendor();
            // The security context is set up before loading the vendor class, so vendor classes
            // can rely on it being ready when they are built.
            if(!SecurityContext.isInitialized())
                SecurityContext.init();
            SMIMEProviders.init(vendor);
        } catch(Exception e) {
            log.error(e.toString(), e);
        }
        return instance;
    }


    /**
     * Returns the name of a MIME body part content handler class for decoding
     * content with the specified MIME type.
     * @param mimeType MIME content type
     * @return MIME body part content handler class name
     */
    public abstract String getContentHandler(String mimeType);


    /**
     * Creates a new {@code CompressAndSignedContent} object.
     * @param digestAlgorithm the algorithm used to produce the Message Digest
     * @param responseType the identification of the optional signed attributes to be
     *                      included in the PKCS#7 object.
     * @return a CompressAndSignedContent object
     * @see #createSignedContent(Object)
     * @see #createCompressedContent(Object)
     * @see #createSignedContent(int)
     */
    public abstract CompressAndSignedContent createCompressAndSignedContent(AlgorithmID digestAlgorithm, int responseType) throws AXSecurityException;

    /**
     * Creates a new {@code SignedContent} object.
     * @param responseType the identification of the optional signed attributes to be
     * included in the PKCS#7 object
     * @return an implementation capable of handling S/MIME signed content
     * @see #createCompressAndSignedContent(AlgorithmID, int)
     * @see #createCompressedContent()
     * @see #createEncryptedContent()
     */
    public abstract SignedContent createSignedContent(int responseType) throws AXSecurityException;

    /**
     * Creates a new {@code SignedContent} object.
     * @param context the vendor-specific context
     * @return an implementation capable of handling S/MIME signed content
     * @see #createCompressAndSignedContent(AlgorithmID, int)
     * @see #createCompressedContent()
     * @see #createEncryptedContent()
     */
    public abstract SignedContent createSignedContent(Object context) throws AXSecurityException;

    /**
     * Creates a new {@code EncryptedContent} object.
     * @return the EncryptedContent object
     * @see #createCompressedContent()
     * @see #createCompressAndSignedContent(AlgorithmID, int)
     * @see #createSignedContent(int)
     */
    public abstract EncryptedContent createEncryptedContent() throws AXSecurityException;

    /**
     * Creates a new {@code EncryptedContent} object.
     * @param context the vendor-specific context
     * @return the EncryptedContent object
     * @see #createCompressedContent()
     * @see #createCompressAndSignedContent(AlgorithmID, int)
     * @see #createSignedContent(int)
     */
    public abstract EncryptedContent createEncryptedContent(Object context) throws AXSecurityException;

    /**
     * Creates a new {@code CompressedContent} object.
     * @return the CompressedContent object
     * @see #createSignedContent(int)
     * @see #createEncryptedContent()
     * @see #createCompressAndSignedContent(AlgorithmID, int)
     */
    public abstract CompressedContent createCompressedContent() throws AXSecurityException;

    /**
     * Creates a new {@code CompressedContent} object.
     * @param context the vendor-specific context
     * @return the CompressedContent object
     * @see #createSignedContent(int)
     * @see #createEncryptedContent()
     * @see #createCompressAndSignedContent(AlgorithmID, int)
     */
    public abstract CompressedContent createCompressedContent(Object context) throws AXSecurityException;

    /**
     * Creates a new {@code MimeMultipart} object for use with S/MIME content.
     * @return the multipart S/MIME content object
     */
    public abstract MimeMultipart createMultipart();


    /**
     * Creates a new {@code MimeMultipart} object for use with S/MIME content.
     * @param subType the subtype of the MIME multipart.
     * @return the multipart S/MIME content object
     */
    public abstract MimeMultipart createMultipart(String subType);

    /**
     * Creates a new MimeBodyPart.
     * @return a MimeBodyPart
     */
    public abstract MimeBodyPart createBodyPart();

    /**
     * Creates a new MimeBodyPart for use with S/MIME content.
     * @param headers the MIME headers to be set on the body part
     * @param buf the raw MIME content data
     * @return the S/MIME content object
     * @exception javax.mail.MessagingException if the body part cannot be created
     */
    public abstract MimeBodyPart createBodyPart(InternetHeaders headers, byte[] buf) throws MessagingException;

    /**
     * Returns true if the specified object is a recognized signed S/MIME object.
     * @param obj the object to check
     * @return true if the object is recognized
     */
    public abstract boolean isSigned(Object obj);

    /**
     * Returns true if the specified object is a recognized encrypted S/MIME object.
     * @param obj object to check
     * @return true if the object is a recognized encrypted S/MIME object
     */
    public abstract boolean isEncrypted(Object obj);

    /**
     * Returns true if the specified object is a recognized compressed S/MIME object.
     * @param obj the object to check
     * @return true if the object is a recognized compressed S/MIME object
     */
    public abstract boolean isCompressed(Object obj);

    /**
     * Decrypts the specified S/MIME object.
     * @param smimeObject the object to decrypt.
     * @param decryptionIdentity the identity to use for decryption
     * @return a decrypted object
     * @see #decrypt(Object, PK)
     * @see #createEncryptedContent()
     * @see #createEncryptedContent(Object)
     */
    public abstract Object decrypt(Object smimeObject, Identity decryptionIdentity) throws AXSecurityException;

    /**
     * Decrypts the specified S/MIME object.
     * @param smimeObject the object to decrypt.
     * @param decryptionKey the PK to use for decryption
     * @return a decrypted object
     * @see #decrypt(Object, Identity)
     * @see #createEncryptedContent()
     * @see #createEncryptedContent(Object)
     */
    public abstract Object decrypt(Object smimeObject, PK decryptionKey) throws AXSecurityException;

    /**
     * Returns the vendor's PKCS7Util instance.
     * @return an instance of the PKCS7 util
     */
    public abstract PKCS7Util getPKCS7Util() throws AXSecurityException;

}
