package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.exceptions.ExtensionException;
import com.entrust.toolkit.x509.CertVerifier;
import com.entrust.toolkit.x509.certstore.CertificateGraph;
import com.entrust.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.SimpleChainVerifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A custom certificate chain verifier that tolerates unhandled critical extensions.
 * <p>
 * The iaik default Chain Verifier rejects cert chains containing any "unhandled critical extension".
 * <p>
 * This class defers the decision on a cert chain with such a critical extension until after the chain
 * verification algorithm has run, and then checks the extensions with the Entrust
 * {@link ExtensionTester}. Other exception types are not deferred.
 */
class CriticalExtensionTolerantVerifier extends SimpleChainVerifier {
    private static final long serialVersionUID = 1L;

    /**
     * set when checkExtensions encountered an unhandled critical extension
     */
    private transient boolean unhandledCritical;

    /**
     * Runs the library's extension check. An exception whose message starts with the
     * unhandled-critical prefix is recorded in unhandledCritical instead of thrown, so chain
     * verification continues. Any other CertificateException propagates unchanged.
     */
    protected void checkExtensions(X509Certificate[] certificateChain, int from) throws CertificateException {
        try {
            super.checkExtensions(certificateChain, from);
        }
        catch (CertificateException ex) {
            // throw if this is not an 'unhandled critical' exception; otherwise we defer throwing
            if (!(ex.getMessage().startsWith("Unhandled CRITICAL extension: ")))
                throw ex;
            // The marker lives on the instance between this call and verifyChain, so one instance
            // should verify only one chain at a time.
            unhandledCritical = true;          
        }
    }

    /**
     * Verifies the chain; the marker is reset first so that state from a previous call is not picked up.
     */
    public boolean verifyChain(X509Certificate[] certificateChain) throws CertificateException {
        boolean yes = false;
        unhandledCritical = false;
        yes = super.verifyChain(certificateChain);  // checkExtensions may set the marker 'unhandledCritical'
        if (unhandledCritical) {
            try {
                // Every element must be an iaik certificate, or this cast and the array copy below
                // fail. The last element is taken as the root for the tester.
                iaik.x509.X509Certificate rootCert = (iaik.x509.X509Certificate) certificateChain[certificateChain.length - 1];
                ExtensionTester extChecker = new ExtensionTester(new CertVerifier(rootCert, null, null));
                // the tester needs the chain as an iaik certificate array
                iaik.x509.X509Certificate[] toolkitcerts = new iaik.x509.X509Certificate[certificateChain.length];
                System.arraycopy(certificateChain, 0, toolkitcerts, 0, certificateChain.length);
                extChecker.validate(toolkitcerts);  // this will throw if any unhandledcritical is still unhandled
            } catch (ExtensionException ex) {
                throw new CertificateException(ex);
            } finally {
                // Runs whether validation passed or threw, so the graph from
                // CertificateGraph.Graph() is emptied after every deferred check.
                CertificateGraph.Graph().clear();
            }
                
        }
        // Reached only when no marker was set or the tester found nothing left unhandled.
        return yes;
    };
}
