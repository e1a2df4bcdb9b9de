/*
 * Adapts a CertificateVerifier to the JSSE X509TrustManager interface. The constructor takes the
 * verifier's trusted certificates, or an empty set when it has none, and uses them both as the
 * accepted issuer list and as the only entries of an in-memory key store. The platform's default
 * TrustManagerFactory builds a delegate from that store. Each chain check first traces the chain
 * through the verifier. It then runs the delegate's standard validation only when the verifier
 * asks for default authentication, and finally applies the verifier's own client or server check.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.impl.j2se.CertImpl;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.NullCertificateVerifier;

import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagerAdapter implements X509TrustManager {


    PrintStream debugStream;
    CertificateVerifier verifier; // its certificates are our default trust roots.
    X509Certificate[] acceptedIssuers;
    X509TrustManager delegate;

    public TrustManagerAdapter(CertificateVerifier verifier, PrintStream debugStream) throws AXSecurityException {
        if ( verifier == null ) {
            // Replacing a null verifier lets every later call on verifier skip null checks.
            verifier = new NullCertificateVerifier();
        }

        this.verifier = verifier;
        this.debugStream = debugStream;

        TrustedCerts certs = verifier.getTrustedCerts();
        if ( certs == null ) {
            // An empty trusted set still goes through loadDelegate, so the delegate is built from
            // a key store with no entries.
            certs = TrustedCertsFactory.createTrustedCerts(new CertImpl[0]);
        }
        this.acceptedIssuers = CertUtils.convertCertificateList(certs.getCertificateList());

        loadDelegate(certs);
    }

    /**
     * Sets delegate to the first X509TrustManager the default factory yields for a key store
     * holding exactly the given certificates. Because this method is public, calling it again
     * swaps the roots used by default validation, while acceptedIssuers keeps the constructor's
     * list.
     */
    public void loadDelegate(TrustedCerts certs) throws AXSecurityException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null input creates an empty store; a KeyStore must be loaded before
            // entries can be added.
            ks.load(null,null);

            Cert[] given = certs.getCertificateList();
            for ( int i=0; i<given.length; i++ ) {
                // String concatenation makes the alias the decimal index followed by "1", e.g. i=0
                // gives "01" and i=12 gives "121", so each index gets a distinct alias.
                ks.setCertificateEntry(""+i+1, given[i].getCertificate());
            }
            tmf.init(ks);

            TrustManager[] delegates = tmf.getTrustManagers();

            for ( int i=0; i<delegates.length; i++ ) {
                if ( delegates[i] instanceof X509TrustManager ) {
                    this.delegate = (X509TrustManager)delegates[i];
                    return ;
                }
            }
            throw new AXSecurityException("no suitable trust manager is available");
        } catch ( Exception ex) {
            // Every failure, including the no-X509TrustManager case just above, is rethrown
            // wrapped in a new AXSecurityException.
            throw new AXSecurityException(ex);
        }

    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            Cert[] certs = CertUtils.convertCertificateList(chain);
            verifier.trace(certs);

            // A delegate failure propagates as the original CertificateException and skips
            // authenticateClient. The verifier's own check runs whenever default validation is off
            // or succeeds.
            if ( verifier.performDefaultAuthentication() ) {
                try {
                    delegate.checkClientTrusted(chain,authType);
                } catch ( CertificateException ex ) {
                    if ( debugStream != null ) {
                        debugStream.println("JSSE client chain validation failed");
                    }
                    throw ex;
                }
            }

            verifier.authenticateClient(certs);
        } catch ( AXSecurityException ex ) {
            if ( debugStream != null ) {
                debugStream.print("client chain validation failed: ");
                ex.printStackTrace(debugStream);
            }
            // Verifier, conversion and tracing failures become a CertificateException carrying
            // only the message text, the only checked exception this interface allows.
            throw new CertificateException(ex.toString());
        }
    } // checkClientTrusted


    /**
     * Mirrors checkClientTrusted, using the delegate's server check and the verifier's
     * authenticateServer.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            Cert[] certs = CertUtils.convertCertificateList(chain);
            verifier.trace(certs);

            if ( verifier.performDefaultAuthentication() ) {
                try {
                    delegate.checkServerTrusted(chain,authType);
                } catch ( CertificateException ex ) {
                    if ( debugStream != null ) {
                        debugStream.println("JSSE server chain validation failed");
                    }
                    throw ex;
                }
            }

            verifier.authenticateServer(certs);
        } catch ( AXSecurityException ex ) {
            if ( debugStream != null ) {
                debugStream.print("server chain validation failed: ");
                ex.printStackTrace(debugStream);
            }
            throw new CertificateException(ex.toString());
        }
    } // checkServerTrusted

    /**
     * Returns the stored array itself, computed once in the constructor.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return this.acceptedIssuers;
    }
}
