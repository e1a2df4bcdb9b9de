package com.tibco.security.xml.apache;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.xml.XMLDSigVerifier;
import com.tibco.security.xml.XMLTrustManager;

import java.io.InputStream;
import java.io.PrintStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyValue;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.keys.content.x509.XMLX509SubjectName;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Verifier for Apache XMLDSIG library.
 */
public class XMLDSigVerifierImpl implements XMLDSigVerifier {

	/**
	 * Parsed signature; the resource resolver attached in the constructor stays with it for later
	 * verify calls.
	 */
	XMLSignature signature;
	PrintStream log;
	/**
	 * Stays null when no log stream is given; every method checks it before activating or
	 * deactivating.
	 */
	XMLDSigAppender appender = null;
	/**
	 * The expected signer certificate. Verification only succeeds against this certificate or its
	 * public key, never against an arbitrary certificate carried in the signature.
	 */
	Cert cert;
	TrustedCerts trustedCerts;

	/**
	 * Constructor.
	 * 
	 * @param doc    DOM document containing signature.
	 * @param signatureURI       URI to XPointer identifying signature which is to be verified.
	 * @param cert   The "expected" certificate - used in building signature value.
	 * @param trustManager       Trust manager for the application. Used to evaluate trust of (signer) certificates associated with signature.
	 * @param log	stream for logging messages.
	 * @throws AXSecurityException If error occurs during creation of signature element.
	 */
	public XMLDSigVerifierImpl(Document doc, String signatureURI, Cert cert, XMLTrustManager trustManager, PrintStream log) throws AXSecurityException {
		// Base URI for resolving relative references. Reference data is supplied through the
		// attached resolver, not fetched from this location.
		String BASEURI = new String("memory://");
	    try {
	        // link in our adorable appender.
	        this.cert = cert;
	        this.log = log;
	        // Trusted certificates are captured once here and later used by certificatesFor to
	        // match SKI, issuer/serial and subject-name hints.
	        trustedCerts = trustManager.getTrustedCerts();
	        if(log != null) {
	            // The appender routes library messages to the log only between activate and
	            // deActivate, so every method pairs them in try/finally.
	            appender = new XMLDSigAppender(log);
	            appender.activate();
	        }

	        // Construct an XMLsignature structure from the supplied dsig element.
	        Element sigElement = XMLDSigSupportImpl.o00000(doc, signatureURI,false);
	        signature = new XMLSignature(sigElement, BASEURI);
	        XMLDSigReferenceResolver resolver = new XMLDSigReferenceResolver();
	        signature.addResourceResolver(resolver);
	    }
	    catch (Exception e) {
			if(log != null) {
			    log.println("error constructing verifier " + e.getMessage());
			}
			throw new AXSecurityException(e);
	    }
	    finally {
	        // Deactivated even on failure so library logging does not keep writing to this stream
	        // after construction.
	        if(appender != null) {
	            appender.deActivate();
	        }
	    }
	}
	

	/**
	 * Constructor that doesn't require URI of signature data to be specified for the case where only
	 * a single empty reference exists in the signature.
	 * 
	 * @param doc    DOM document containing signature.
	 * @param referencedData  input stream to referenced signature data
	 * @param cert   The "expected" certificate - used in building signature value.
	 * @param trustManager       Trust manager for the application. Used to evaluate trust of (signer) certificates associated with signature.
	 * @param log	stream for logging messages.
	 * @throws AXSecurityException If error occurs during creation of signature element.
	 */	
	
	public XMLDSigVerifierImpl(Document doc, InputStream referencedData, Cert cert, XMLTrustManager trustManager, PrintStream log) throws AXSecurityException {
		String BASEURI = new String("memory://");
	    try {
	        // link in our adorable appender.
	        this.cert = cert;
	        this.log = log;
	        trustedCerts = trustManager.getTrustedCerts();
	        if(log != null) {
	            appender = new XMLDSigAppender(log);
	            appender.activate();
	        }

	        // Construct an XMLsignature structure from the supplied dsig element.
	        Element sigElement = XMLDSigSupportImpl.o00000(doc, "/*",false);
	        signature = new XMLSignature(sigElement, BASEURI);
	        XMLDSigReferenceResolver resolver = new XMLDSigReferenceResolver();
	        
	        signature.addResourceResolver(resolver);
	        
	        // check reference to see if one is empty
	        SignedInfo si = signature.getSignedInfo();
	        // Rules for references: at most one may have a null or empty URI, and if one does,
	        // referencedData must be non-null. References with a URI ignore the stream, so a null
	        // stream is fine when every reference has one.
	        int len = si.getLength();
	        boolean seenOne = false;
	        for(int i = 0; i < len; i++) {
	        	Reference ref = si.item(i);
	        	if(ref != null) {
	        		if(ref.getURI() == null || ref.getURI().length() == 0) {
	        			if(seenOne) {
	        				throw new AXSecurityException("error: no more than one reference may be missing URI information");
	        			}
	        			else {
	        				if(referencedData == null) {
		        				throw new AXSecurityException("error: null or missing reference in signature and no document supplied");
	        				}
	        				seenOne = true;
	        				// OK - we set the location of the document data
	        				resolver.setRawDataForReference(referencedData);
	        			}
	        		}
	        	}
	        }	        
	    }
	    catch(Exception e) {
	    	// Our own exceptions are rethrown unchanged so their messages are not wrapped a second
	    	// time.
	    	if(e instanceof AXSecurityException) {
	        	throw (AXSecurityException)e;
	    	}
	       	throw new AXSecurityException(e);
	    }
	    finally {
	        if(appender != null) {
	            appender.deActivate();
	        }
	    }
	}	
	/**
	 * Method to verify the signature.
	 * 
	 * @throws AXSecurityException Throws if signature verification fails, or any other pertainning error occurs.
	 */
	public void verify() throws AXSecurityException {
		boolean verified = false;
	    try {
	        // Reactivated per call because the constructor deactivated the appender in its finally
	        // block.
	        if(log != null && appender != null) {
	            appender.activate();
	        }
			// Key source precedence: X509Data, then KeyValue, and with no KeyInfo at all, the
			// expected certificate. A KeyInfo holding neither supported type is rejected outright.
			KeyInfo keyInfo = signature.getKeyInfo();
			if(keyInfo != null) {
				if(keyInfo.containsX509Data()) {
					if(log != null) {
						log.println("Found KeyInfo in signature, containing X509 Data");
					}
					int len = keyInfo.lengthX509Data();
					for(int i = 0; i < len; i++) {
						Cert[] certs = certificatesFor(keyInfo.itemX509Data(i));
						for(int j = 0; j < certs.length; j++) {
							X509Certificate x509cert = certs[j].getCertificate();
							// Certificates other than the expected one are skipped. The signature
							// is always checked with the expected certificate, so a valid
							// signature from another key cannot pass here.
							if(!cert.equals(certs[j])) {
								if(log != null) {
									log.println("Found " + certs[j].getCertificate() + " while looking for " + cert.getCertificate());
								}
							    continue;
							}
							verified = signature.checkSignatureValue(cert.getCertificate());
							if(verified) {
								if(log != null) {
							    log.println("Signature verified using " + x509cert);
								}
								break;
							}							
						}
						// Stop scanning the remaining X509Data entries after the first successful
						// check.
						if(verified) {
							break;
						}
					}
				}
				else if(keyInfo.containsKeyValue()) {
					if(log != null) {
						log.println("Found KeyInfo in signature, containing Key Value");
					}
					int len = keyInfo.lengthKeyValue();
					for(int i = 0; i < len; i++) {
						// Both conditions must hold: the embedded key must match the expected
						// certificate's key, and the signature must verify with it.
						if(keyValueMatches(keyInfo.itemKeyValue(i))
								&& signature.checkSignatureValue(keyInfo.itemKeyValue(i).getPublicKey())) {
							verified = true;
							break;
						}
					}
				}
				else {
					throw new AXSecurityException("Unsupported types found in KeyInfo. Signature verification failed");
				}
			}
			
			// cant find a KeyInfo. try the original cert.
			else {
				// With no KeyInfo, the expected certificate is the only candidate.
				verified = signature.checkSignatureValue(cert.getCertificate());
			}
			// Reaching here without a successful check, including when no candidate matched, is a
			// failure.
			if(!verified) {
				throw new AXSecurityException("Signature verification failed. ");
			}
		}
		catch(Exception e) {
			if(e instanceof AXSecurityException) {
				throw (AXSecurityException)e;
			}
			throw new AXSecurityException(e);
		}
		finally {
			if(appender != null) {
				appender.deActivate();
			}
		}
	}	
	
	/**
	 * Method to return signing certificate.
	 * 
	 * @return Array containing signer certs.
	 * @throws AXSecurityException If error encountered obtaining signer certs.
	 */
	public Cert[] getSigningCertificates() throws AXSecurityException {
		Cert[] certs = (Cert[])null;
		try {
	         if(log != null && appender != null) {
	            appender.activate();
	        }
			// Returns null when there is no KeyInfo or when neither a direct certificate nor
			// X509Data is present.
			KeyInfo keyInfo = signature.getKeyInfo();
			if(keyInfo != null) {
				X509Certificate x509Cert = keyInfo.getX509Certificate();
				if(x509Cert != null) {
					certs = new Cert[1];
					certs[0] = CertFactory.createCert(x509Cert);
				}
				// got a couple to return
				else if(keyInfo.containsX509Data()) {
					int len = keyInfo.lengthX509Data();
					ArrayList list = new ArrayList();
					for(int i = 0; i < len; i++) {
						X509Data x509Data = keyInfo.itemX509Data(i);
						if(x509Data.containsCertificate()) {
							int len2 = x509Data.lengthCertificate();
							for(int j = 0; j < len2; j++) {
								Cert cert = CertFactory.createCert(x509Data.itemCertificate(j));
								list.add(cert);
							}
						}
					}
					return (Cert[])list.toArray(new Cert[list.size()]);
				}
			}
		}
		catch(Exception e) {
			throw new AXSecurityException(e);
		}
		finally {
			if(appender != null) {
				appender.deActivate();
			}
		}
		return certs;
	}
	
	/**
	 * Resolves one X509Data entry to certificates. Only the first kind present is used, in this
	 * order: certificates, SKI, issuer/serial, subject name. CRL or unknown content is rejected
	 * only when none of those kinds is present. Returns null when nothing matches.
	 */
	Cert[] certificatesFor(X509Data x509Data) throws AXSecurityException {
		Cert[] certs = (Cert[])null;
		ArrayList chain = new ArrayList();
		int i = 0;
		try {
			Cert[] trusted = trustedCerts.getCertificateList();
			if(x509Data.containsCertificate()) {
				ArrayList list = new ArrayList();
				int len = x509Data.lengthCertificate();
					for(i = 0; i < len; i++) {
						list.add(CertFactory.createCert(x509Data.itemCertificate(i).getX509Certificate()));						
					}
					Cert[] chain2 = new Cert[list.size()];
					for(i = 0; i < list.size(); i++) {
						Object o = list.get(i);
						if(!(o instanceof Cert)) {
							throw new AXSecurityException("Found invalid object " + o.getClass().getName());
						}
						chain2[i] = (Cert)o;
						
					}
					// Embedded certificates are validated against the trusted set and the chain is
					// completed before returning.
					return CertChainVerifier.validateAndCompleteChain(log, chain2, trustedCerts, null, false, null);
			}
			else if(x509Data.containsSKI()) {
				int len = x509Data.lengthSKI();
				for(i = 0; i < len; i++) {
					XMLX509SKI ski = x509Data.itemSKI(i);
					// A hint matching the expected certificate adds that certificate directly;
					// otherwise every trusted certificate with the same value is added.
					if(!Arrays.equals(ski.getSKIBytes(), XMLX509SKI.getSKIBytesFromCert(cert.getCertificate()))) {
						for(int j = 0; j < trusted.length; j++) {
							if(Arrays.equals(ski.getSKIBytes(), XMLX509SKI.getSKIBytesFromCert(trusted[j].getCertificate()))) {
								chain.add(trusted[j]);
							}
						}
					}
					else {
						chain.add(cert);
					}
				}
				if(chain.size() > 0) {
					return (Cert[])chain.toArray(new Cert[chain.size()]);
				}
			}
			else if(x509Data.containsIssuerSerial()) {
				int len = x509Data.lengthIssuerSerial();
				for(i = 0; i < len; i++) {
					XMLX509IssuerSerial issuerSerial = x509Data.itemIssuerSerial(i);
					// Issuer DN and serial number must both match for a certificate to count as
					// the same one.
					if(!issuerSerial.getIssuerName().equals(cert.getCertificate().getIssuerDN().getName()) ||
					   !issuerSerial.getSerialNumber().equals(cert.getCertificate().getSerialNumber())) {
						for(int j = 0; j < trusted.length; j++) {
							if(issuerSerial.getIssuerName().equals(trusted[j].getCertificate().getIssuerDN().getName()) &&
							   issuerSerial.getSerialNumber().equals(trusted[j].getCertificate().getSerialNumber())) {
								chain.add(trusted[j]);
							}
						}
						if(chain.size() > 0) {
							certs = (Cert[])chain.toArray(new Cert[chain.size()]);
						}
					}
					else {
						chain.add(cert);
						certs = (Cert[])chain.toArray(new Cert[chain.size()]);
					}
				}
			}
			else if(x509Data.containsSubjectName()) {
				int len = x509Data.lengthSubjectName();
				for(i = 0; i < len; i++) {
					XMLX509SubjectName x509SubjectName = x509Data.itemSubjectName(i);
					// Matches on the exact string form of the subject DN.
					if(!x509SubjectName.getSubjectName().equals(cert.getCertificate().getSubjectDN().getName())) {
						for(int j = 0; j < trusted.length; j++) {
							if(x509SubjectName.getSubjectName().equals(trusted[j].getCertificate().getSubjectDN().getName())) {
								chain.add(trusted[j]);
							}
						}
						if(chain.size() > 0) {
							certs = (Cert[])chain.toArray(new Cert[chain.size()]);
						}
					}
					else {
						chain.add(cert);
						certs = (Cert[])chain.toArray(new Cert[chain.size()]);
					}
				}
			}
			else if(x509Data.containsCRL() ||
					x509Data.containsUnknownElement()) 
			{
				throw new AXSecurityException("Found Unknown or unsupported Element in ds:X509Data");
			}
		}
		catch(Exception e) {
			if(e instanceof AXSecurityException) {
				throw (AXSecurityException)e;
			}
			throw new AXSecurityException(e);
		}
		return certs;
	}	
		
		
	boolean keyValueMatches(KeyValue keyValue) throws AXSecurityException {
		try {
			PublicKey pk = keyValue.getPublicKey();
			PublicKey pk2 = cert.getCertificate().getPublicKey();
			// Key objects from different providers may not compare equal, so encoded forms are
			// compared next.
			if(pk2.equals(pk)) {
				return true;
			}
			// fall back to comparing the encoded key bytes
			if(bytesEqual(pk2.getEncoded(),pk.getEncoded())) {
				return true;
			}
			if(log != null) {
				log.println("Public key of KeyValue contained in public message did not match internally stored");
				log.println("KeyValue public key = " + pk);
				log.println("Internal Cert public key = " + pk2);
			}
			return false;
		}
		catch(Exception e) {
			if(e instanceof AXSecurityException) {
				throw (AXSecurityException)e;
			}
			throw new AXSecurityException(e);
		}
	}

	private boolean bytesEqual(byte[] b1, byte[] b2) {
		// Checking lengths first keeps the loop index inside both arrays.
		if(b1.length != b2.length) {
			return false;
		}
		int i = 0;
		for(i = 0; i < b1.length; i++) {
			if(b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}
}
