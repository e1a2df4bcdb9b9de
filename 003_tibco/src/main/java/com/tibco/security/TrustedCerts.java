package com.tibco.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.TrustAnchor;
import java.util.Iterator;
import java.util.Set;

/**
 * A list of trusted certificates. Instances are created by {@link TrustedCertsFactory}.
 */
public interface TrustedCerts
{
    /**
     * Initializes from certificates that are already parsed; the stream overload parses them in a
     * named format.
     */
    public void init(Cert[] certs) throws AXSecurityException;

    /**
     * Reads the certificates from a stream in the given format.
     */
    public void init(InputStream in, String format) throws IOException, AXSecurityException;

    /**
     * Returns all trusted certificates at once, whereas getCertificates filters them by subject
     * DN.
     */
    public Cert[] getCertificateList();

    /**
     * Returns the certificates whose subject DN is the given name; all of them for null.
     */
    public Iterator<Cert> getCertificates(String subjectName) throws AXSecurityException;

    /**
     * Returns the certificates as PKIX trust anchors.
     */
    public Set<TrustAnchor> getTrustAnchors() throws AXSecurityException;

    /**
     * Writes the certificates to a stream in the given format, such as "PKCS7".
     */
    public void write(OutputStream out, String format) throws IOException, AXSecurityException;
}
