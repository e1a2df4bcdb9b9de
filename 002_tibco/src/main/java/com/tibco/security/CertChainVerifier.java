package com.tibco.security;

import com.tibco.security.ocsp.OCSPProvider;

import java.io.PrintStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Verifies and validates a chain of certificates.
 */

public final class CertChainVerifier {



    /**
     * If the system property com.tibco.security.NoExplicitCAChain is set,
     * certificate chains are validated with the JDK PKIX validator against
     * the trust anchors of the trusted certificates.
     */
    public static final boolean IMPLICIT_CA_CHAIN =
	Boolean.getBoolean("com.tibco.security.NoExplicitCAChain");
	
	/**
	 * Whether revocation checking is enabled for the JDK certificate chain
	 * validation (system property com.tibco.security.CheckRevocation).
	 */
	private static final boolean CHECK_REVOCATION = Boolean.getBoolean("com.tibco.security.CheckRevocation"); 
    
    /**
     * Validates a chain of certificates against the trusted certificates,
     * completes it from the trusted certificates if needed and verifies it.
     *
     * <p>Each CA certificate in the chain that signed its predecessor must be
     * present among the trusted certificates for the issuer DN. Certificates that
     * did not sign their predecessor are dropped from the chain.
     * </p>
     *
     * @param subject if non-null, informational messages are printed to this stream
     * @param cert_chain the certificate chain
     * @param trustedCerts the trusted certificates
     * @param explicitRootCA not used here
     * @param allowIncomplete if true, a chain that cannot be completed is returned without verification
     * @param ocspProvider if non-null, OCSP will be used to check the
     *  revocation status of each certificate in the chain.
     * @return the validated chain, completed from the trusted certificates if
     *  the last certificate on the chain is not self-signed
     */

    public static Cert[] validateAndCompleteChain(
		     PrintStream subject,
		     Cert[] cert_chain,
		     TrustedCerts trustedCerts,
		     String explicitRootCA,
		     boolean allowIncomplete,
		     OCSPProvider ocspProvider)
throws AXSecurityException {
	return validateAndCompleteChain(subject, cert_chain, trustedCerts, explicitRootCA, allowIncomplete, ocspProvider, false);
    }
    

    public static Cert[] validateAndCompleteChain(
		     PrintStream subject,
		     Cert[] cert_chain,
		     TrustedCerts trustedCerts,
		     String explicitRootCA,
		     boolean allowIncomplete,
		     OCSPProvider ocspProvider,
		     boolean ignoreValidity)
throws AXSecurityException {
        // An empty chain is rejected before any branch, because every later step indexes the first
        // or last element.
        if (cert_chain.length == 0) {
	    if (subject != null) {
		subject.println("cert chain is empty");
	    }
	    throw new AXSecurityException("cert chain is empty");
	}

	// The flag is read once at class load, so changing the system property later has no effect on
	// this choice.
	if (IMPLICIT_CA_CHAIN) {
	    return chain_validate_jdk(cert_chain, trustedCerts);
	}
	else {

	    if (subject != null) {
		subject.println("validating certificate chain");
	    }

	    int cert_count = cert_chain.length;

	    // A lone certificate whose issuer equals its subject skips the pairwise loop, which needs
	    // at least two entries.
	    if (cert_count == 1
	     && cert_chain[0].getIssuerDN().equals(
		    cert_chain[0].getSubjectDN())) {
		if (subject != null) {
		    subject.println("certificate chain is of length 1 and appears to be self-signed");
		}
		boolean trusted = false;
		Iterator trustedIter = trustedCerts.getCertificates(cert_chain[0].getIssuerDN().getName());
		while (trustedIter.hasNext()) {
		    if (cert_chain[0].equals(trustedIter.next())) {
			trusted = true;
			break;
		    }
		}
		if (!trusted) {
		    String msg = "certificate " + CertUtils.getCertificateDescription(cert_chain[0]) + " is not a trusted certificate";
		    if (subject != null) {
			subject.println(msg);
		    }
		    throw new AXSecurityException(msg);
		}
		return completeAndVerifyChain(subject,
					      cert_chain,
					      trustedCerts,
				              explicitRootCA,
					      allowIncomplete,
					      ocspProvider,
					      ignoreValidity);
	    }


	    // Each pass checks that entry i signed entry i-1; after a drop, i is decremented so the
	    // shifted entry at the same index is checked next.
	    for (int i = 1;i < cert_count;i++) {


		boolean ok = true;
		/*
		 * Do the signature validation
		 */
		try {
		    // Signature or certificate failures mean "wrong order" and lead to removal; provider,
		    // key or algorithm failures abort the whole validation.
		    cert_chain[i - 1].getCertificate().verify(
			cert_chain[i].getCertificate().getPublicKey());
		} 
		catch (CertificateException ce) {
		      ok = false;
		}
		catch (java.security.SignatureException se) {
		      ok = false;
		}
		catch (NoSuchProviderException nspe) {
		    throw new AXSecurityException(nspe);
		} 
		catch (InvalidKeyException ike) {
		    throw new AXSecurityException(ike);
		} 
		catch (NoSuchAlgorithmException nsae) {
		    throw new AXSecurityException(nsae);
		} 

		 if (ok) {
		    /*
		     * Do the user specific trusted certificate validation
		     */

		    boolean verified = false;
		    // Trusted entries are looked up by the issuer name of the signed certificate, so the
		    // chain entry must match one of them exactly, not just by DN.
		    String issuerStr = cert_chain[i - 1].
			getIssuerDN().getName();

		    Iterator iterator = trustedCerts.getCertificates(issuerStr);
		 
		    if (subject != null) {
			subject.println(
			    "looking in datastore for certificate with DN " +
			    issuerStr);
		    }

		    /* 
		     * Try to see if there exists an exact match
		     * with this certificate in the trusted certificates
		     */
		    while (iterator.hasNext()) {
			Cert trustedCert = (Cert) iterator.next();
			// A trusted certificate with the same DN but a different fingerprint does not count;
			// the search continues over all candidates for that DN.
			if (!cert_chain[i].equals(trustedCert)) {
			    if (subject != null) {
				subject.println(
				    "CA certificate with correct DN, but fingerprint '" +
				    CertUtils.toHex(
					trustedCert.getFingerprint()) +
				    "' found.  Continuing search.");
			    }
			    continue;
			}
			verified = true;
			if (subject != null) {
			    subject.println("match found");
			}
			break;
		    }

		    /*
		     * If we didn't find a user specific match then
		     * this certificate is not verified 
		     */
		    if (!verified) {
			String msg = null;
			if (subject != null) {
			    subject.println("No match found");
			}
			msg = "CA certificate " + CertUtils.getCertificateDescription(cert_chain[i]) + " is not a trusted certificate";
			if (subject != null) {
			    subject.println(msg);
			}
			throw new AXSecurityException(msg);
		    }
		}
		else {
		   /* This certificate did not sign its predecessor; drop it from the chain. */
		    if (subject != null) {
			subject.println("Found a certificate in presented chain that is not in correct order.  Ignoring certificate " + CertUtils.getCertificateDescription(cert_chain[i]));
		   }

		    // Example: chain of 4 with a stray entry at i=2 copies entries 0-1, then entry 3 into
		    // slot 2, giving a chain of 3.
		    Cert[] reducedChain = new Cert[cert_count - 1];
		    // The loop starts at i=1, so this test always holds here.
		    if (i > 0) {
		    	System.arraycopy(cert_chain, 0, reducedChain, 0, i);
		    }
		    if (i < (cert_count - 1)) {
		     	System.arraycopy(cert_chain, i + 1, reducedChain, i, (cert_count - 1) - i);
		     }
		     cert_chain = reducedChain;
		     cert_count = cert_chain.length;
		     // Stay on the same index, since a new certificate now occupies it; the loop bound
		     // uses the updated count.
		     i--;
		}

	    }

	    // A chain cut down to one self-signed certificate gets the same trust check as a lone one.
	    if (cert_count == 1
	     && cert_chain[0].getIssuerDN().equals(cert_chain[0].getSubjectDN())) {
		return validateAndCompleteChain(subject, cert_chain, trustedCerts, explicitRootCA, allowIncomplete, ocspProvider, ignoreValidity);
	    }

	    return completeAndVerifyChain(subject,
					  cert_chain,
					  trustedCerts,
					  explicitRootCA,
					  allowIncomplete,
					  ocspProvider,
					  ignoreValidity);
	}

    }
	
	public static Cert[] chain_validate_jdk(Cert[] certs, TrustedCerts trustedCerts)
	throws AXSecurityException {
		// The first certificate becomes the path target; all given certificates, including the
		// first, serve as candidate intermediates.
		int i=0;
		X509Certificate[] x509certs = new X509Certificate[certs.length];
		for (Cert cert : certs) {
			x509certs[i++] = cert.getCertificate();
		}
		return chain_validate_jdk(x509certs, trustedCerts, true);
	}
    /**
     * Validates a certificate chain using the Java PKIX certificate path builder and validator,
     * with the trust anchors of the trusted certificates.
     * @param certChain the certificate chain
     * @param trustedCerts the list of explicitly trusted certificates
     * @param convert if true, the validated path is returned
     * @return the built certificate path followed by the trust anchor certificate,
     *  or null if convert is false
     */
    public static Cert[] chain_validate_jdk(X509Certificate[] certChain, TrustedCerts trustedCerts, boolean convert)
    throws AXSecurityException {
    	try {
	    	CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
	    	
	    	
	    	// Select the first certificate of the chain as the target
	    	X509CertSelector targetCertConstraints = new X509CertSelector();
	    	X509Certificate head = certChain[0];
		// The target is selected by serial number and encoded issuer name, which together identify
		// the first certificate.
		targetCertConstraints.setSerialNumber(head.getSerialNumber());
		targetCertConstraints.setIssuer(head.getIssuerX500Principal().getEncoded());
	    	
	    	Collection<X509Certificate> intermediateCerts;
	    	intermediateCerts = Arrays.asList(certChain);
	    	CertStore intermediateCertStore = CertStore.getInstance("Collection", 
						      new CollectionCertStoreParameters(intermediateCerts));    	
		PKIXBuilderParameters params = new PKIXBuilderParameters(trustedCerts.getTrustAnchors(), targetCertConstraints);
		params.addCertStore(intermediateCertStore);
		// Enable or disable revocation checking
		params.setRevocationEnabled(CHECK_REVOCATION);
		PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(params);
		CertPath certPath = result.getCertPath();
		CertPathValidator validator = CertPathValidator.getInstance("PKIX");
		// The built path is validated again with the same parameters before its result is used.
		PKIXCertPathValidatorResult validatorResult = (PKIXCertPathValidatorResult) validator.validate(certPath, params);
		if (convert) {
			List certs = certPath.getCertificates();
			// One extra slot holds the trust anchor, which the PKIX path itself does not contain.
			// Example: a path of 2 yields 3 entries.
			Cert[] certp = new Cert[certs.size() + 1];
			for (int i=0;i<certp.length - 1;i++) {
				X509Certificate nextCert = (X509Certificate) certs.get(i);
				certp[i] = CertFactory.createCert(nextCert);
			}
			certp[certp.length - 1] = CertFactory.createCert(validatorResult.getTrustAnchor().getTrustedCert());
			return certp;
		}
		return null;
    	} catch (Exception ex) {
    		throw new AXSecurityException(ex);
    	}
    }

    /**
     * Complete a chain of certificates from the specified trusted certificates
     * and optionally verifies the chain
     * @param subject if non-null, informational messages are printed to this stream
     * @param cert_chain the chain of certificates to complete
     * @param trustedCerts the explicitly trusted certificates
     * @param explicitCA not used here
     * @param incomplete if true, a chain that cannot be completed is returned without verification
     * @param ocspProvider the OCSP provider to use to verify the chain
     */

    public static Cert[] completeAndVerifyChain(
		     PrintStream subject,
		     Cert[] cert_chain,
		     TrustedCerts trustedCerts,
		     String explicitCA,
		     boolean incomplete,
		     OCSPProvider ocspProvider)
throws AXSecurityException {
	return completeAndVerifyChain(subject, cert_chain, trustedCerts, explicitCA, incomplete, ocspProvider, false);
    }

    public static Cert[] completeAndVerifyChain(
		     PrintStream subject,
		     Cert[] cert_chain,
		     TrustedCerts trustedCerts,
		     String explicitCA,
		     boolean incomplete,
		     OCSPProvider ocspProvider,
		     boolean ignoreValidity)
throws AXSecurityException {
	Cert cCert = null;
	ArrayList onlineList = null;
	boolean online = false;
	boolean verify = true;
	// A null store becomes an empty one, so an incomplete chain then fails to complete instead of
	// throwing a NullPointerException.
	if (trustedCerts == null) {
	    trustedCerts = TrustedCertsFactory.createTrustedCerts(new Cert[0]);
	}

	// A chain whose last entry is not self-signed by name is extended from the trusted
	// certificates.
	if (!cert_chain[cert_chain.length - 1].
	    getIssuerDN().equals(cert_chain[cert_chain.length - 1].
	    getSubjectDN())) {
	    if (subject != null) {
		subject.println("cert chain is incomplete.  Trying to complete from datastore");
	    }
	    online = true;
	}

	/*
	 * If we're missing the root cert, find the CA cert in
	 * the datastore that signed the last certificate in
	 * the chain. Repeat this until the certificate in
	 * question is self-signed.
	 */
	if (online) {
	    cCert = cert_chain[cert_chain.length - 1];
	    onlineList = new ArrayList();
// Each round looks for a trusted certificate that signed the current one, appends it and moves up,
// until a self-signed one is added or none is found.
loop:
	    while (true) {
		boolean verified = false;
		String issuerStr = cCert.getIssuerDN().getName();
		Iterator iterator = trustedCerts.getCertificates(issuerStr);
		if (subject != null) {
		    subject.println(
			"looking in datastore for certificate with DN " +
			issuerStr + "' that signed certificate with DN '" +
			cCert.getSubjectDN().getName() + "'");
		}

		while (iterator.hasNext()) {
		    Cert trustedCert = (Cert) iterator.next();
		    try {
		    	// Unlike the pairwise check, any exception here only skips the candidate, so a bad
		    	// trusted entry never aborts the search.
		    	cCert.getCertificate().verify(
			 trustedCert.getCertificate().getPublicKey());
		    }
		    catch (Exception ex) {
			if (subject != null) {
			    subject.println("Trusted CA certificate with correct DN found, but it didn't sign the certificate in question.  Continuing search.");
			}
			continue;
		    }
		    verified = true;
		    if (subject != null) {
			subject.println("match found");
		    }
		    // Found issuers are appended in order from nearest to root, matching the chain
		    // direction.
		    onlineList.add(trustedCert);
		    if (trustedCert.getIssuerDN().equals(
			trustedCert.getSubjectDN())) {
			if (subject != null) {
			    subject.println("last certificate found was self-signed.  Finished completing chain from datastore");
			}
			break loop;
		    }
		    /* Continue with the issuer of the certificate just added */
		    cCert = trustedCert;
		    // Only the first matching signer is used for each level.
		    break;
		}

		if (!verified) {
		    String msg = "could not find trusted CA certificate with DN '" +
			cCert.getIssuerDN().getName() + "' that signed " +
			"certificate with DN '" + cCert.getSubjectDN().getName() +
			"'";
		    if (subject != null) {
			subject.println(msg);
		    }
		    // With incomplete set, the chain gathered so far is returned unverified instead of
		    // failing.
		    if (incomplete) {
			/* Return the partially completed chain without verifying it */
			verify = false;
		    }
		    else {
			throw new AXSecurityException(msg);
		    }
		    break loop;
		}
	    }
	}

	if (online) {
	    // The found certificates follow the given chain unchanged. Example: 2 given plus 1 found
	    // gives 3.
	    Object[] onlineArray = onlineList.toArray();
	    Cert[] newCerts = new Cert[cert_chain.length + onlineArray.length];
	    System.arraycopy(cert_chain, 0, newCerts, 0, cert_chain.length);
	    System.arraycopy(onlineArray, 0, newCerts, cert_chain.length, onlineArray.length);
	    cert_chain = newCerts;
	}

	if (verify) {
	    verify(subject, cert_chain, ocspProvider, ignoreValidity);
	}

	return cert_chain;

    }

    /**
     * Verifies a chain of certificates.
     *
     * <p>A chain of length 1 must consist of a self-signed certificate. Longer
     * chains are verified by {@link X509Verifier}.
     * </p>
     *
     * @param subject if non-null, informational messages are printed to this stream
     * @param cert_chain the certificate chain
     * @param ocspProvider if non-null, OCSP will be used to check the
     *  revocation status of each certificate in the chain.
     * @see #validateAndCompleteChain(PrintStream subject, Cert[] cert_chain, TrustedCerts trustedCerts, String explicitRootCA, boolean allowIncomplete, OCSPProvider ocspProvider)
     */

    public static void verify(
		     PrintStream subject,
		     Cert[] cert_chain,
		     OCSPProvider ocspProvider)
throws AXSecurityException {
	verify(subject, cert_chain, ocspProvider, false);
    }

    public static void verify(
		     PrintStream subject,
		     Cert[] cert_chain,
		     OCSPProvider ocspProvider,
		     boolean ignoreValidity)
throws AXSecurityException {
	try {

	    // A single certificate is accepted only if it is self-signed by name and its own key
	    // verifies its signature.
	    if (cert_chain.length == 1) {
		if (subject != null) {
		    subject.println("verifying that chain of length 1 contains a self-signed root");
		}
		if (!cert_chain[0].getIssuerDN().equals(
				cert_chain[0].getSubjectDN())) {
		    if (subject != null) {
			subject.println("Error: CA or intermediate certificate with DN=" +
			cert_chain[0].getIssuerDN() +
			" not found");
		    }

		    throw new AXSecurityException("certificate chain is incomplete");
		}
		// The validity period is checked before the signature unless ignoreValidity is set.
		if (!ignoreValidity) {
		    cert_chain[0].getCertificate().checkValidity();
		}
		cert_chain[0].getCertificate().verify(
		 cert_chain[0].getCertificate().getPublicKey());

		/*
		 * Do the OCSP validation
		 */
		if (ocspProvider != null) {
		    // OCSP runs only after the signature checks succeed, so a bad chain never reaches the
		    // revocation check.
		    ocspProvider.doOCSPValidation(subject, cert_chain);
		}

		if (subject != null) {
		    subject.println("chain verifies ok");
		}
		return;
	    }

	    if (subject != null) {
		subject.println("chain length: " + cert_chain.length);
	    }

	    // Longer chains use the shared verifier; the validity setting is applied to it before each
	    // call.
	    X509Verifier verifier = X509Verifier.getInstance();
	    verifier.setIgnoreValidity(ignoreValidity);
	    verifier.verifyChain(cert_chain);

	    /*
	     * Do the OCSP validation
	     */
	    if (ocspProvider != null) {
		ocspProvider.doOCSPValidation(subject, cert_chain);
	    }

	    if (subject != null) {
		subject.println("chain verifies ok");
	    }
	} 
	catch (CertificateException ce) {
	    // Each checked exception is logged to the stream when there is one and rethrown with a
	    // message naming the kind of failure.
	    String msg = "the certificate chain could not be verified";
	    logFailure(ce, subject, msg);
	    throw new AXSecurityException(msg, ce);
	} 
	catch (java.security.SignatureException se) {
	    String msg = "the signature of at least one certificate in the chain could not be verified";
	    logFailure(se, subject, msg);
	    throw new AXSecurityException(msg, se);
	} 
	catch (NoSuchProviderException nspe) {
	    String msg = "the signature of at least one certificate in the chain uses an uninstalled security provider";
	    logFailure(nspe, subject, msg);
	    throw new AXSecurityException(msg, nspe);
	} 
	catch (InvalidKeyException ike) {
	    String msg = "the signature of at least one certificate in the chain has an invalid public key";
	    logFailure(ike, subject, msg);
	    throw new AXSecurityException(msg, ike);
	} 
	catch (NoSuchAlgorithmException nsae) {
	    String msg = "the signature of at least one certificate in the chain uses an uninstalled signature algorithm";
	    logFailure(nsae, subject, msg);
	    throw new AXSecurityException(msg, nsae);
	} 
    }
	
	/**
	 * Prints a failure message with its exception to the stream, if any
	 */
	private static void logFailure(Exception ex, PrintStream ps, String str) {
		if (ps != null) {
			ps.println(str + ": " + ex);	
		}
	}

 }
