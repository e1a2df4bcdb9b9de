/*
 * Holds a list of trusted certificates as an array that is replaced on every change, followed by a
 * call to the inherited invalidate. The list is filled from a caller's array, from a stream parsed
 * by an X.509 CertificateFactory, or one certificate at a time through addCertificate.
 * getUserCertificate returns the first certificate whose subject name matches and that is
 * currently valid. write encodes the whole list as a CertPath. The factory cf is created on demand
 * by ensureFactory, which only the init methods call, so write depends on an init having run
 * first.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.security.cert.CertPath;
import java.util.Iterator;

/**
 * support for java version of TrustedCerts
 *
 */

public class TrustedCertsImpl extends com.tibco.security.impl.SimpleTrustedCerts implements com.tibco.security.TrustedCerts {

    public TrustedCertsImpl() {

    }

    /**
     * @see com.tibco.security.TrustedCerts#init(com.tibco.security.Cert[] aCertList)
     */
    public void init(com.tibco.security.Cert[] aCertList)
            throws com.tibco.security.AXSecurityException {
        // Stores the caller's array itself, not a copy.
        ensureFactory();
        certs = aCertList;
        invalidate();
    }

    /**
     * @see com.tibco.security.TrustedCerts#init(java.io.InputStream,
     *      java.lang.String)
     */
    public void init(java.io.InputStream aStream, String aFileName)
        throws java.io.IOException, com.tibco.security.AXSecurityException {
        ensureFactory();

        java.util.Collection anArray;
        try {
            // generateCertificates reads every certificate in the stream.
            anArray = cf.generateCertificates(new java.io.BufferedInputStream(aStream));
        }catch( java.security.cert.CertificateException cx)
        {
            throw new AXSecurityException( cx);
        }
        // Counts the certificates, then fills an array of that size in stream order: a stream of
        // three certificates gives an array of length 3. Each element is cast to X509Certificate.
        int count = 0;
        for (Object c : anArray)
            count++;
        certs = new com.tibco.security.Cert[count];
        Iterator iter = anArray.iterator();
        count = 0;
        while (iter.hasNext()) {
            certs[count++] = new com.tibco.security.impl.j2se.CertImpl(
                    (java.security.cert.X509Certificate) iter.next());
        }
        invalidate();
    }

    /**
     * Creates the factory at most once per instance.
     */
    void ensureFactory() throws com.tibco.security.AXSecurityException {
        if (cf == null) {
            try {
                cf = java.security.cert.CertificateFactory.getInstance("X.509");
            } catch (Exception xx) {
                throw new com.tibco.security.AXSecurityException(xx);
            }
        }
    }

    /**
     * @see com.tibco.security.TrustedCerts#addCertificate(com.tibco.security.Cert)
     */
    public void addCertificate(com.tibco.security.Cert aCert)
            throws com.tibco.security.AXSecurityException {

        // Copy-and-append: with two certificates, a new array of three holds aCert at index 2.
        // Duplicates are not checked.
        com.tibco.security.Cert[] anArray = new com.tibco.security.Cert[certs.length + 1];
        for (int i = 0; i < certs.length; i++) {
            anArray[i] = certs[i];
        }
        anArray[certs.length] = aCert;
        certs = anArray;
        invalidate();
    }

    /**
     * @see com.tibco.security.TrustedCerts#getCertificateList()
     */
    public Cert[] getCertificateList() {
        // Returns the internal array, not a copy.
        return certs;
    }

    /**
     *
     * @see com.tibco.security.TrustedCerts#getUserCertificate(
     * java.lang.String)
     */
    public Cert getUserCertificate(String anIssuer)
            throws com.tibco.security.AXSecurityException {
        // Locks the array that is current on entry. init and addCertificate replace the array, so
        // later callers may lock a different object.
        synchronized (certs) {
            for (int i = 0; i < certs.length; i++) {
                com.tibco.security.Cert aCert = certs[i];

                try {
                    // Compares the exact subject name string. A match that is expired or not yet
                    // valid is skipped and the search goes on.
                    if (!aCert.getSubjectDN().getName().equals(anIssuer))
                        continue;
                    aCert.getCertificate().checkValidity();
                    return aCert;
                } catch (java.security.cert.CertificateExpiredException ce) {
                } catch (java.security.cert.CertificateNotYetValidException cn) {
                }
            }
            // Reached when no matching certificate is valid, including when the list is empty.
            throw new com.tibco.security.AXSecurityException("certificate for issuer " + anIssuer
                    + " not found.");
        }
    }

    /**
     * @see com.tibco.security.TrustedCerts#toPKCS7(java.io.OutputStream) 
     */
    public void toPKCS7(java.io.OutputStream aStream) throws java.io.IOException,
        com.tibco.security.AXSecurityException {
        // Uses the CertPath "PKCS7" encoding.
        write( aStream, "PKCS7");
    }

    /**
     *
     * @see com.tibco.security.TrustedCerts#write(java.io.OutputStream, java.lang.String)
     */
    public void write(java.io.OutputStream aStream, String aType) throws
        java.io.IOException, com.tibco.security.AXSecurityException
    {
        try
        {
            // The path keeps the list order. aType must be an encoding CertPath supports, such as
            // "PKCS7" or "PkiPath".
            java.util.ArrayList anArray = new java.util.ArrayList(certs.length);
            for( com.tibco.security.Cert c : certs)
            {
                anArray.add( c.getCertificate());
            }
            CertPath cp=cf.generateCertPath(anArray);
            byte[] enc = cp.getEncoded(aType);
            aStream.write(enc);
        }catch( java.io.IOException ix)
        {
            // I/O errors reach the caller unchanged, and every other error is wrapped.
            throw ix;
        }catch( Exception x)
        {
            throw new com.tibco.security.AXSecurityException( x);
        }
    }


    public void dispose() {
        // Clears only what invalidate clears. The certificate array is kept.
        invalidate();
    }

    /**
     * Starts empty, so addCertificate and write work before any init.
     */
    com.tibco.security.Cert[] certs = new com.tibco.security.Cert[0];

    java.security.cert.CertificateFactory cf = null;

    private static final long serialVersionUID = 4538873724920604701L;

}
