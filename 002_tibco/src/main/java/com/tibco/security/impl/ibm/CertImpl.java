package com.tibco.security.impl.ibm;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * Instances of this class represent a public key certificate, more commonly known as
 * the X509 certificate.
 */
public class CertImpl implements Cert {

    private static final long serialVersionUID = 1L;

    X509Certificate stdCert = null;

    /**
     * One X.509 factory is shared by all instances; the class fails to load if the platform has
     * none.
     */
    private static CertificateFactory cf = null;

    static {
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException ce) {
            throw new RuntimeException("Error: no X.509 CertificateFactory available");
        }
    }

    public CertImpl() {
        super();
    }

    protected CertImpl(X509Certificate pCert) {
        this.stdCert = pCert;
    }

    /** Initialize the certificate using a certificate represented as a binary DER encoded
    blob formated in the binary form.
    @param pInputStream The stream to read the certificate from.
    @throws IOException if an I/O error occurs reading from pInputStream.
    @throws AXSecurityException if a situation occurs that does not satisfy that
    goal of the operation.
    */
    public void init(java.io.InputStream pInputStream) throws java.io.IOException, AXSecurityException {
        try {
            this.stdCert = (X509Certificate) cf.generateCertificate(pInputStream);
        } catch (CertificateException ce) {
            throw new AXSecurityException(ce);
        }
    }

    /** Initialize the certificate using a certificate represented as a
    java.security.cert.X509Certificate.
    @param pStdCert The certificate.
    @throws AXSecurityException if a situation occurs that does not satisfy that
    goal of the operation.
    */
    public void init(java.security.cert.X509Certificate pStdCert) throws AXSecurityException {
        this.stdCert = pStdCert;
    }

    /** Initialize the certificate using a certificate represented as a
    java.security.cert.X509Certificate or a javax.security.cert.X509Certificate.
    @param pObject The certificate.
    @throws AXSecurityException if a situation occurs that does not satisfy that
    goal of the operation.
    */
    public void init(Object pObject) throws AXSecurityException {
        if (pObject instanceof java.security.cert.X509Certificate) {
            this.stdCert = (java.security.cert.X509Certificate) pObject;
        } else if (pObject instanceof javax.security.cert.X509Certificate) {
            javax.security.cert.X509Certificate jsosCert = (javax.security.cert.X509Certificate) pObject;
            try {
                // Converts the older javax certificate type by re-parsing its encoded bytes
                // through the java.security factory.
                this.stdCert =
                    (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(jsosCert.getEncoded()));
            } catch (Exception e) {
                throw new AXSecurityException(e);
            }
        } else {
            throw new AXSecurityException("Unsupported object type");
        }
    }

    /** Retrieve the binary certificate this object represents.
    @return The binary certificate.
    @throws AXSecurityException if a situation occurs that does not satisfy that
    goal of the operation.
    */
    public java.security.cert.X509Certificate getCertificate() throws AXSecurityException {
        return this.stdCert;
    }

    /*
      Get a handle to the raw object represented by this object, a
      java.security.cert.X509Certificate suitable for use with the java.security api:

      java.security.cert.X509Certificate mJavaCert =
      (java.security.cert.X509Certificate)mAXCert.getContents();
     */
    public Object getContents() throws AXSecurityException {
        return this.stdCert;
    }

    /**
     * @return the issuer of the certificate.
     */
    public java.security.Principal getIssuerDN() {
        // Assumes init has been called; with no certificate set this throws NullPointerException.
        return this.stdCert.getIssuerDN();
    }

    /**
     * @return the subject of the certificate.
     */
    public java.security.Principal getSubjectDN() {
        return this.stdCert.getSubjectDN();
    }

    /**
     * Get the fingerprint for this certificate. The fingerprint is an MD5 hash of the binary
     * DER form of this certificate.
     *
     * @return The MD5 fingerprint of this certificate, or null if an error occurred
     */
    public byte[] getFingerprint() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(this.stdCert.getEncoded());
        } catch (java.security.cert.CertificateEncodingException ce) {
            return null;
        } catch (java.security.NoSuchAlgorithmException nsae) {
            return null;
        }
    }

    /**
     * Get a specific relative distinguished name from the subject of this certificate. RDN names
     * can be found in the DN class. If the RDN value is enclosed in " these are removed.
     * @param rdnName A string with the rdn name.
     * @return The rdn contents.
     * @throws exception if there is no such rdn type in this certificate.
     */
    public String getRDNFromSubject(String rdnName) throws AXSecurityException {
        // The subject string is split on the commas outside quotes and then on '='. Values that
        // contain '=' themselves will be cut apart. The first match in string order wins.
        String subject = getSubjectDN().toString();

        for (String token : subject.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            StringTokenizer st2 = new StringTokenizer(token, "=");

            if (st2.hasMoreTokens()) {
                String rdn = st2.nextToken();
                rdn = rdn.trim();
                if (rdn.equals(rdnName) && st2.hasMoreTokens()) {
                    rdn = st2.nextToken();
                    // A quoted value has its first and last characters stripped, so "abc" in
                    // quotes comes back as abc. An empty value would make charAt throw.
                    if (rdn.charAt(0) == '\"') {
                        rdn = rdn.substring(1, rdn.length() - 1);
                    }
                    return rdn;
                }
            }
        }
        throw new AXSecurityException("RDN not found: " + rdnName);
    }

    /**
     * @return the DER encoded form of this certificate.
     * @exception AXSecurityException if an error occurs while getting the data or encoding it.
     */
    public byte[] getEncoded() throws AXSecurityException {
        try {
            return this.stdCert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException ce) {
            throw new AXSecurityException(ce);
        }
    }

    /**
     * @return true if we have the same data, false otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Comparison is by the wrapped certificate. A CertImpl whose certificate is null throws
        // here when it is compared as the argument.
        if (!(obj instanceof CertImpl)) {
            // does not need super, can equal nothing else
            return false;
        }

        return ((CertImpl) obj).stdCert.equals(this.stdCert);
    }

    @Override
    public int hashCode() {
        return this.stdCert == null ? 0 : this.stdCert.hashCode();
    }

    @Override
    public String toString() {
        if (this.stdCert == null) {
            return super.toString() + "<EMPTY";
        }

        return this.stdCert.toString();
    }
}
