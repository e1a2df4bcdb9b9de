package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * A implementation of the Cert for J2SE based on the java.security.cert API.
 */

public class CertImpl implements Cert {
    /**
     * Shared by all instances and created once in the static block below. generateCertificate is
     * called on it without any locking.
     */
    static private CertificateFactory cf = null;
    
    /**
	 * Creates a new <code>CertImpl</code> instance.
	 */
    public CertImpl() {
        
    }
    /**
	 * Creates a new <code>CertImpl</code> instance with specified <code>X509Certificate</code>
	 * 
	 * @param aCert the certificate 
	 */
    public CertImpl(X509Certificate aCert) {
        stdCert = aCert;
    }
    
    static {
        try {
            // If no X.509 factory is registered, the RuntimeException makes this class fail to
            // initialise, so no CertImpl can ever be used.
            cf = CertificateFactory.getInstance("X.509");
        } catch (java.security.cert.CertificateException cx) {
            throw new RuntimeException("Error: no X.509 CertificateFactory available");
        }
    }
    /**
	 * @see com.tibco.security.Cert#init(InputStream aStream)
	 */
    public void init(java.io.InputStream aStream) throws java.io.IOException,
        com.tibco.security.AXSecurityException {
        try {
            // Reads a single certificate from the stream. The cast holds because an X.509 factory
            // produces X509Certificate objects.
            stdCert = (X509Certificate) cf.generateCertificate(aStream);
        } catch (java.security.cert.CertificateException cx) {
            throw new com.tibco.security.AXSecurityException(cx);
        }
    }
    /**
	 * @see com.tibco.security.Cert#init(java.security.cert.X509Certificate aX509Cert)
	 */
    public void init(java.security.cert.X509Certificate c)
        throws com.tibco.security.AXSecurityException {
        stdCert = c;
    }
    /**
	 * @see com.tibco.security.Cert#init(Object xCert)
	 */
    public void init(Object xCert) throws com.tibco.security.AXSecurityException {
        // Accepts both the java.security.cert type and the older javax.security.cert type. The
        // older type is converted by re-parsing its DER encoding.
        if (xCert instanceof X509Certificate)
            stdCert = (X509Certificate) xCert;
        else if (xCert instanceof javax.security.cert.X509Certificate) {
            javax.security.cert.X509Certificate xx = (javax.security.cert.X509Certificate) xCert;
            try {
                stdCert = (X509Certificate) cf
                .generateCertificate(new ByteArrayInputStream(xx.getEncoded()));
            } catch (Exception x) {
                throw new AXSecurityException(x);
            }
        } else
            throw new com.tibco.security.AXSecurityException("Unsupported object type");
    }
    /**
	 * @see com.tibco.security.Cert#getCertificate()
	 */
    public X509Certificate getCertificate() throws com.tibco.security.AXSecurityException {
        return stdCert;
    }
    /**
	 * @see com.tibco.security.Cert#getContents()
	 */
    public Object getContents() throws com.tibco.security.AXSecurityException {
        return stdCert;
    }
    /**
	 * @see com.tibco.security.Cert#getIssuerDN()
	 */
    public Principal getIssuerDN() {
        return stdCert.getIssuerDN();
    }
    /**
	 * @see com.tibco.security.Cert#getSubjectDN()
	 */
    public Principal getSubjectDN() {
        return stdCert.getSubjectDN();
    }
    /**
	 * @see com.tibco.security.Cert#getFingerprint()
	 */
    public byte[] getFingerprint() {
        // The fingerprint is the MD5 digest of the DER encoding, so it is always 16 bytes. Both
        // failure cases return null instead of throwing, so callers must check for null.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(stdCert.getEncoded());
            return digest;
        } catch (CertificateEncodingException ce) {
            return null;
        } catch (NoSuchAlgorithmException ne) {
            return null;
        }
    }
    /**
	 * Get Relative Distinguish Name from the <code>Cert</code> object.
	 * 
	 * @param rdnName for example: "CN", or "ST" or "O" etc
	 * @return the string corresponding to the input name
	 * @throws AXSecurityException
	 */
    public String getRDNFromSubject(String rdnName) throws AXSecurityException {
        // Splits the subject text on the ',' outside quotes and then on '='. For "CN=host, O=Org",
        // asking for "O" returns "Org". Only the name is trimmed, not the value, and a value ends
        // at the next unquoted ',' or any '='.
        String subject = getSubjectDN().toString();
        for (String tok : subject.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            StringTokenizer st2 = new StringTokenizer(tok, "=");
            if (!st2.hasMoreTokens())
                continue;
            String name = st2.nextToken();
            if (!name.trim().equals(rdnName))
                continue;
            if (!st2.hasMoreTokens())
                continue; // bad formation?!
            tok = st2.nextToken();
            // A value that starts with a quote loses its first and last characters: "\"A B\""
            // becomes "A B". StringTokenizer never returns an empty token, so charAt(0) always has
            // a character to read.
            if (tok.charAt(0) == '"')
                tok = tok.substring(1, tok.length() - 1);
            return tok;
        }
        // Reached when no attribute name matches, and also when every match has no value after
        // '='.
        throw new AXSecurityException("RDN not found: " + rdnName);
    }
    /**
	 * @see com.tibco.security.Cert#getEncoded()
	 */
    public byte[] getEncoded() throws com.tibco.security.AXSecurityException {
        try {
            return stdCert.getEncoded();
        } catch (CertificateEncodingException ce) {
            throw new com.tibco.security.AXSecurityException(ce);
        }
    }
    /**
	 * Equality is only true in there is true contents equality between this
	 * object and the other object
	 */
    public boolean equals(Object obj) {
        if (!(obj instanceof CertImpl))
            return false;
        // Delegates to X509Certificate.equals, which compares the encoded forms, not the object
        // identities.
        return ((CertImpl) obj).stdCert.equals(stdCert);
    }

    public int hashCode() {
        return stdCert == null ? 0 : stdCert.hashCode();
    }
    /**
	 * Gets the string of the meaningful informatino of the certificate
	 */
    public String toString() {
        // Null-safe, so an instance created with the no-argument constructor can still be printed.
        if (stdCert == null)
            return super.toString() + "<EMPTY";
        return stdCert.toString();
    }
    // class fields
    X509Certificate stdCert = null;
    
    private static final long serialVersionUID = 1046143072625034831L;
}
