/*
 * Exposes S/MIME operations as static methods: content-handler lookup, factories for signed,
 * encrypted and compressed content and for MIME multiparts and body parts, content type tests,
 * decryption and a PKCS7 helper. The class keeps no state of its own. Results and exceptions are
 * exactly those of the provider looked up on that call, so two calls may reach different providers
 * if the active one changes in between.
 */
package com.tibco.security.smime;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import iaik.asn1.structures.AlgorithmID;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * Static facade; every call is forwarded to whatever SMIMEProviders.getInstance() returns at call time,
 * so behaviour depends on the provider active at that moment.
 */
public class SMIME {
    
    /**
     * Maps a MIME content type to a handler class name. SMIMESupport_entrust6's table returns null
     * for a type it does not list.
     */
    public static String getContentHandler(String contentType) {
        return SMIMEProviders.getInstance().getContentHandler(contentType);
    }
    
    /**
     * The int is passed on as the provider's defaultSize argument. SMIMESupport_entrust6 hands
     * both arguments to a new CompressAndSignedContentImpl.
     */
    public static CompressAndSignedContent createCompressAndSignedContent(AlgorithmID digestAlgo, int type) throws AXSecurityException {
        return SMIMEProviders.getInstance().createCompressAndSignedContent(digestAlgo, type);
    }
    
    public static SignedContent createSignedContent(int size) throws AXSecurityException {
        return SMIMEProviders.getInstance().createSignedContent(size);
    }
    
    /**
     * Under SMIMESupport_entrust6, an argument that already is a SignedContent comes back as the
     * same object. Any other object is set as the content of a new one.
     */
    public static SignedContent createSignedContent(Object content) throws AXSecurityException {
        return SMIMEProviders.getInstance().createSignedContent(content);
    }
        
    public static EncryptedContent createEncryptedContent() throws AXSecurityException {
        return SMIMEProviders.getInstance().createEncryptedContent();
    }
    
    public static EncryptedContent createEncryptedContent(Object content) throws AXSecurityException {
        return SMIMEProviders.getInstance().createEncryptedContent(content);
    }
    
    public static CompressedContent createCompressedContent() throws AXSecurityException {
        return SMIMEProviders.getInstance().createCompressedContent();
    }
    
    /**
     * Under SMIMESupport_entrust6, this accepts only an existing CompressedContent and throws
     * AXSecurityException for any other object.
     */
    public static CompressedContent createCompressedContent(Object content) throws AXSecurityException {
        return SMIMEProviders.getInstance().createCompressedContent(content);
    }
    
    public static MimeMultipart createMultipart() {
        return SMIMEProviders.getInstance().createMultipart();
    }
    
    public static MimeMultipart createMultipart(String subType) {
        return SMIMEProviders.getInstance().createMultipart(subType);
    }
    
    public static MimeBodyPart createBodyPart() {
        return SMIMEProviders.getInstance().createBodyPart();
    }
    
    public static MimeBodyPart createBodyPart(InternetHeaders ih, byte[] content) throws MessagingException {
        return SMIMEProviders.getInstance().createBodyPart(ih, content);
    }
        
    /**
     * With SMIMESupport_entrust6, the three type tests are instanceof checks on the object, so no
     * content is parsed or verified.
     */
    public static boolean isSigned(Object content) {
        return SMIMEProviders.getInstance().isSigned(content);
    }
    
    public static boolean isEncrypted(Object content) {
        return SMIMEProviders.getInstance().isEncrypted(content);
    }
    
    public static boolean isCompressed(Object content) {
        return SMIMEProviders.getInstance().isCompressed(content);
    }
    
    /**
     * The two decrypt forms differ only in where the key comes from: an Identity or a bare PK.
     */
    public static Object decrypt(Object content, Identity decId) throws AXSecurityException {
        return SMIMEProviders.getInstance().decrypt(content, decId);
    }
    
    public static Object decrypt(Object content, PK pk) throws AXSecurityException {
        return SMIMEProviders.getInstance().decrypt(content, pk);
    }
    
    public static PKCS7Util getPKCS7Util() throws AXSecurityException {
        return SMIMEProviders.getInstance().getPKCS7Util();
    }
        
    
}
