package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.X509Verifier;

import java.security.cert.X509Certificate;

/**
 * <B>Appropriate for:</B><BR>
 * Use this class to verify a certificate chain.
 * This makes certain assumptions about the data in your certificate chain:
 * it makes assumptions about the format and verifies a possibly limited
 * set of extensions.<P>
 * <B>Presumptions this class makes about the data:</B><BR>
 * <LI>Basic Constraints Extension <=</LI>
 * <DL>
 * <DD>
 * this class will assure that the CAness of certificates in the chain
 * conforms to the data in the Basic Constraints Extension.
 * </DD>
 * </DL>
 */
public class ChainVerifierImpl extends X509Verifier {

    private boolean ignoreValidity = false;

    public ChainVerifierImpl() {
    }

    @Override
    public void verifyChain( Cert[] chain ) throws AXSecurityException {
        // Index 0 is the leaf and the last entry is the root. An empty chain fails on chain[-1]
        // and is reported as AXSecurityException. A one-entry chain only has to be self-signed
        // and, unless validity is ignored, currently valid.
        try {
            /*
             * for each certificate in the chain, from the beginning to
             * the penultimate, verify that it is signed by the next in
             * the chain.
             */
            for ( int i = 0; i < chain.length - 1; i++ ) {
                X509Certificate cert = chain[i].getCertificate();
                if ( !this.ignoreValidity )
                    cert.checkValidity();
                //if this claims to be self-signed it's a bad error
                if ( cert.getIssuerDN().equals( cert.getSubjectDN() ) )
                    throw new AXSecurityException( "self-signed certificate in wrong position in chain" );
                //	if there's a key usage extension, then we must have an
                //  authority that can sign certificates.
                boolean[] keyUsage = chain[i + 1].getCertificate().getKeyUsage();
                if ( keyUsage != null ) {
                    // Index 5 of getKeyUsage is the keyCertSign bit. An issuer with no KeyUsage
                    // extension (null) passes this check.
                    if ( !keyUsage[5] )
                        throw new AXSecurityException( "CA or intermediate certificate lacks keyCertSign KeyUsage" );
                }
                //	now verify the DN of this cert with the next cert in the chain
                if ( !cert.getIssuerDN().equals( chain[i + 1].getSubjectDN() ) )
                    throw new AXSecurityException( "invalid chain: issuer DN of certificate at position " + i + " does not match subject DN of following certificate" );
                // Runs only after the DN match, so a wrong issuer is reported by name before any
                // signature work. A signature mismatch throws here.
                cert.verify( chain[i + 1].getCertificate().getPublicKey() );
                int bc = chain[i + 1].getCertificate().getBasicConstraints();
                if ( bc < 0 && i + 1 < chain.length - 1 )
                    throw new AXSecurityException( "issuing certificate at position " + ( i + 1 ) + " is not a CA" );
                if ( bc >= 0 ) {
                    // i counts the intermediates below the issuer at i + 1. For example, pathLen 0
                    // on chain[1] passes (i = 0), but pathLen 0 on chain[2] fails (i = 1). A bc of
                    // -1 marks a non-CA, rejected above unless it is the last, self-signed entry.
                    if ( i > bc )
                        throw new AXSecurityException( "chain violates basic constraints limit" );
                }
            }
            /*
             * ensure that this last certificate is part of a
             * well-formed certificate chain
             */
            X509Certificate cert = chain[chain.length - 1].getCertificate();
            //the last certificate must be self-signed
            if ( !cert.getIssuerDN().equals( cert.getSubjectDN() ) )
                throw new AXSecurityException( "chain does not terminate in a self-signed certificate" );
            if ( !this.ignoreValidity )
                cert.checkValidity();
        } catch ( Exception e ) {
            // Passes this verifier's own exceptions through unchanged, so their messages reach the
            // caller.
            if ( e instanceof AXSecurityException )
                throw (AXSecurityException) e;
            throw new AXSecurityException( e );
        }
    }

    @Override
    public void setIgnoreValidity( boolean ignoreValidity ) {
        this.ignoreValidity = ignoreValidity;
    }

    @Override
    public boolean isIgnoreValidity() {
        return this.ignoreValidity;
    }
}
