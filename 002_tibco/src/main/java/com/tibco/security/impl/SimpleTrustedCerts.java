/*
 * Implements TrustedCerts over the array that the subclass returns from getCertificateList.
 * Lookups by subject walk that array through a lazy filtering iterator. Removal builds a shorter
 * copy and passes it to init. Trust anchors are built once and cached until invalidate clears
 * them. The array is only read here, never changed in place.
 */
package com.tibco.security.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.cert.TrustAnchor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Base TrustedCerts implementation working on the certificate list
 * supplied by the subclass.
 */
public abstract class SimpleTrustedCerts implements TrustedCerts,
        Serializable
{
    private static final long           serialVersionUID    = 2L;
   
    /**
     * Filters the owner's list by exact subject DN string, and a null subject matches every
     * certificate. position only moves forward. hasNext looks ahead one match and holds it in
     * nextCert, so the following next returns it rather than skipping it.
     */
    static class CertIterator implements Iterator<Cert>
    {
        private Cert                    nextCert            = null;

        private int                     position;

        private final SimpleTrustedCerts owner;
        private final String             subjectName;

        CertIterator(final SimpleTrustedCerts owner,
                final String subjectName)
        {
            this.owner = owner;
            this.subjectName = subjectName;
            position = 0;
        }

        @Override
        public boolean hasNext()
        {
            if (nextCert == null) nextCert = findNext();
            if (nextCert != null) { return true;}
            return false;
        }

        @Override
        public Cert next()
        {
            // Past the last match this returns null instead of throwing NoSuchElementException.
            if (nextCert == null) nextCert = findNext();
            Cert answer = nextCert;
            nextCert = null;
            return answer;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();

        }

        private Cert findNext()
        {
            Cert result = null;
            // The list is fetched again on every search, so if the owner's array is replaced
            // mid-iteration, position indexes into the new array.
            Cert[] certificateList = owner.getCertificateList();
            while (position < certificateList.length)
            {
                result = certificateList[position++];
                // Plain string equality on the DN name, so "CN=a, O=b" and "CN=a,O=b" don't match.
                if (subjectName == null
                        || result.getSubjectDN().getName()
                                .equals(subjectName))
                {
                    return result;
                }
            }
            return null;
        }
    }// CertIterator

    public SimpleTrustedCerts()
    {
    }

    @Override
    public void dispose()
    {// no-op: will get GCed
    }

    @Override
    public Iterator<Cert> getCertificates(final String subjectName)
            throws AXSecurityException
    {
        return new CertIterator(this, subjectName);
    }

    @Override
    public Cert
            getUserCertificate(final String username)
                    throws AXSecurityException
    {
        // Returns the first certificate whose subject name equals username, or the first
        // certificate of all when username is null, or null when nothing matches.
        Iterator certs = getCertificates(username);
        if (certs.hasNext()) { return (Cert) certs.next(); }
        return null;
    }

    @Override
    public void removeCertificate(final String subjectName) throws AXSecurityException
    {
        // Whatever getUserCertificate found, possibly null, goes to the Cert overload, which
        // decides whether it is present.
        removeCertificate( getUserCertificate(subjectName));
    }

    @Override
    public void removeCertificate(final Cert cert) throws AXSecurityException
    {
        Cert[] certArray = getCertificateList();
        if (certArray == null || certArray.length == 0) throw new AXSecurityException("certificate not found");
        int i = -1;
        Cert[] newCerts = (Cert[]) null;
        // Look for the given certificate
        for (int j = 0; j < certArray.length; j++)
            if (certArray[j].equals(cert))
            {
                i = j;
                break;
            }
        if (i == -1) throw new AXSecurityException("certificate not found");
        else
        {
            // Create a new array with length one less than the found one
            newCerts = new Cert[certArray.length - 1];
            // If the position is 0, just copy all rest of the chain
            if (i == 0) System.arraycopy(certArray, 1, newCerts, 0,
                    certArray.length - 1);
            // if it is at the top, just copy all cert but the last one
            else if (i == (certArray.length -1))
                System.arraycopy(certArray, 0, newCerts, 0, i);
            else
            { // copy the i members before and the length-i-1 members
              // after the found one
                System.arraycopy(certArray, 0, newCerts, 0, i);
                // Example: length 4 and i = 2 copy indices 0 and 1, then copy the one certificate
                // at index 3 into index 2 of the three-element array.
                System.arraycopy(certArray, i + 1, newCerts, i,
                        certArray.length - i - 1);
            }
            // init receives the shorter array as the new list.
            init(newCerts);
        }
    }

    @Override
    public void toPKCS7(final OutputStream out) throws IOException,
            AXSecurityException
    {
        write(out, "PKCS7");
    }

    /**
     * Transient, so it is not serialized and is rebuilt on first use after deserialization; if two
     * threads build it at once, the last assignment wins.
     */
    private volatile transient Set<TrustAnchor> trustAnchors;

    /**
     * Simple TrustAnchor
     */

    @Override
    public Set<TrustAnchor> getTrustAnchors() throws AXSecurityException
    {
        if (trustAnchors == null)
        {
            Cert[] certs = getCertificateList();
            Set<TrustAnchor> tas = new HashSet<TrustAnchor>(
                    certs.length);
            for (Cert cert : certs)
            {
                // Each certificate becomes an anchor with no name constraints.
                tas.add(new TrustAnchor(cert.getCertificate(), null));
            }
            trustAnchors = tas;
        }
        return trustAnchors;
    }

    /**
     * The cache does not follow the certificate list, so after the list changes this must run for
     * getTrustAnchors to rebuild from the current certificates.
     */
    protected void invalidate()
    {
        trustAnchors = null;
    }
}
