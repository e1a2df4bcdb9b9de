/*
 * Plugs certificate chain checking into the SSL library's ChainVerifier. The constructor copies
 * the CertificateVerifier's trusted certificates into the base class and records whether default
 * authentication is wanted. When it is, verifyChain hands the chain to the base class; otherwise
 * it calls verifyServer or verifyClient according to the server flag. Those validate through
 * CertChainVerifier.chain_validate_jdk when IMPLICIT_CA_CHAIN is set; otherwise they optionally
 * run the base check and then the verifier's authenticate callback. Any failure returns false and
 * is written to the log stream when there is one.
 */
package com.tibco.security.ssl.oOOO;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.CertificateVerifier;

import iaik.security.ssl.ChainVerifier;
import iaik.security.ssl.SSLTransport;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class EntrustChainVerifier extends ChainVerifier {

    CertificateVerifier verifier;
    /**
     * Read once in the constructor; later changes in the verifier are not seen.
     */
    boolean performDefaultAuth;
    /**
     * Picks which of verifyServer and verifyClient verifyChain calls when default authentication
     * is off.
     */
    boolean server;
    /**
     * May be null; every write to it is guarded.
     */
    PrintStream log;
    private final TrustedCerts trustedCerts;

    public EntrustChainVerifier(CertificateVerifier verifier,
                                PrintStream log, boolean server)
        throws AXSecurityException {
	this.verifier = verifier;
	this.server = server;
	// The verifier must not be null, since it is dereferenced here before any null check.
	performDefaultAuth = verifier.performDefaultAuthentication();
	this.log = log;

        trustedCerts = verifier.getTrustedCerts();
        // the pairing of verifier and trustedCerts is a bit weird. trustedCerts should probably be
        // in the 'constructor' of verifier.
        if (verifier != null && trustedCerts != null) {
            // Each trusted certificate's contents are cast to X509Certificate and added to the
            // base class's trust store, which the super.verify calls use.
            Cert[] certificateList = trustedCerts.getCertificateList();
            for (int i = 0; i < certificateList.length; i++) {
                addTrustedCertificate((X509Certificate) certificateList[i].getContents());
            }
        }
    }

    protected boolean verifyClient(X509Certificate[] x509Chain,
                                   SSLTransport transport) {
	try {
            // A null chain means the client sent no certificate, so the client is rejected.
            if (x509Chain == null) {
                if (log != null) {
                    log.println("Error: expected a client certificate, no certificate received");
                }
                return false;
            }

            // In this path performDefaultAuth and trace are ignored. A validation failure arrives
            // as an AXSecurityException and is turned into false below.
            if (CertChainVerifier.IMPLICIT_CA_CHAIN) {
                CertChainVerifier.chain_validate_jdk(x509Chain, trustedCerts, false);
                if (verifier != null) verifier.authenticateClient(CertUtils.convertCertificateList(x509Chain));
            } else {
		Cert[] chain = CertUtils.convertCertificateList(x509Chain);
                if (verifier != null) {
                    verifier.trace(chain);
                }
		if (performDefaultAuth) {
		    // The base check runs first, and the verifier callback is reached only if it passes.
		    if (!super.verifyClient(x509Chain, transport)) {
			if (log != null) {
			    log.println("Entrust chain verification failed for client");
			}
			return false;
		    }
		    if (log != null) {
			log.println("Entrust chain verification ok");
		    }
		}
                if (verifier != null) {
                    verifier.authenticateClient(chain);
                    if (log != null) {
                        log.println("client verification ok");
                    }
                }
            }
            return true;
	} catch (AXSecurityException ex) {
	    if (log != null) {
		log.println("client verification failed:");
                ex.printStackTrace(log);
	    }
	}
	return false;
    }

    protected boolean verifyServer(X509Certificate[] x509Chain,
                                   SSLTransport transport) {
	try {
            if (CertChainVerifier.IMPLICIT_CA_CHAIN) {
		// Each certificate is re-encoded and parsed by the JDK X.509 factory so that
		// chain_validate_jdk gets JDK certificate objects. The callback still receives the
		// original chain.
		CertificateFactory certFactory =
                    CertificateFactory.getInstance("X.509");

                System.out.println(certFactory.getProvider());

		X509Certificate[] resultChain = new X509Certificate[x509Chain.length];
                for (int i = 0; i < x509Chain.length; i++) {
                    resultChain[i] = (X509Certificate)
                        certFactory.generateCertificate(new ByteArrayInputStream(x509Chain[i].getEncoded()));
                }

                CertChainVerifier.chain_validate_jdk(resultChain, trustedCerts, false);
                if (verifier != null) verifier.authenticateServer(CertUtils.convertCertificateList(x509Chain));
            } else {
		Cert[] chain = CertUtils.convertCertificateList(x509Chain);
                if (verifier != null) {
                    verifier.trace(chain);
                }
		if (performDefaultAuth) {
		    if (!super.verifyServer(x509Chain, transport)) {
			if (log != null) {
			    log.println("Entrust chain verification failed for server");
			}
			return false;
		    }
		    if (log != null) {
			log.println("Entrust chain verification ok");
		    }
		}
                if (verifier != null) {
                    verifier.authenticateServer(chain);
                    if (log != null) {
                        log.println("server verification ok");
                    }
                }
            }
            return true;
	} catch (CertificateException ex) {
	    if (log != null) {
                log.println("server verification failed:");
                ex.printStackTrace(log);
	    }
	} catch (AXSecurityException ex) {
            if (log != null) {
                log.println("server verification failed:");
		ex.printStackTrace(log);
	    }
	}
	return false;
    }


    public boolean verifyChain(X509Certificate[] chain, SSLTransport
                               transport) {
        if (performDefaultAuth) {
            // With default authentication on, the result comes from the base class alone, and the
            // flag-based dispatch below is skipped.
            return super.verifyChain(chain, transport);
        }
        if (server) {
            return verifyServer(chain, transport);
        } else {
            return verifyClient(chain, transport);
        }
    }
}
