package com.tibco.security.impl.ibm;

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
 * <B>Presumptions this class makes about the data:</B>
 * <UL>
 * <LI><B> Basic Constraints Extension <=</B> 
 * this class will assure that the CAness of certificates in the chain
 * conforms to the data in the Basic Constraints Extension.
 * </UL>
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
                // Throws on a signature mismatch. Non-AXSecurityException errors are wrapped in
                // the catch below.
                cert.verify( chain[i + 1].getCertificate().getPublicKey() );
                int bc = chain[i + 1].getCertificate().getBasicConstraints();
                if ( bc < 0 && i + 1 < chain.length - 1 )
                    throw new AXSecurityException( "issuer certificate is not a CA" );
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
