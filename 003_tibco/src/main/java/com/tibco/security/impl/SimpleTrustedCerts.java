package com.tibco.security.impl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

import java.io.Serializable;
import java.security.cert.TrustAnchor;
import java.util.HashSet;
import java.util.Set;

public abstract class SimpleTrustedCerts implements TrustedCerts, Serializable {
	private static final long serialVersionUID = 2L;



	static class CertificateIterator implements java.util.Iterator<Cert> {
		private final SimpleTrustedCerts owner;

		
		private Cert nextCert = null;

		private final String subjectName;

		private int index;

		CertificateIterator(SimpleTrustedCerts owner, String subjectName) {
			this.owner = owner;
			this.subjectName = subjectName;
			index = 0;

		}

		public boolean hasNext() {
			// The look-ahead is cached, so repeated hasNext calls do not skip entries.
			if (nextCert == null) {
				nextCert = fetchNext();
			}
			if (nextCert != null) {
				return true;
			} else {
				return false;
			}
		}

		public Cert next() {
			// When nothing is left, next returns null rather than throwing.
			if (nextCert == null) {
				nextCert = fetchNext();
			}
			Cert c = nextCert;
			nextCert = null;
			return c;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		private Cert fetchNext() {
			// The list is fetched again on every step, so index is applied to whatever list
			// getCertificateList returns at that moment.
			Cert[] certs = owner.getCertificateList();
			Cert ret = null;
			while (index < certs.length) {
				Cert c = certs[index++];
				// A null subject matches every certificate; otherwise the subject DN name must
				// equal it exactly, case included.
				if (subjectName == null
						|| c.getSubjectDN().getName()
								.equals(subjectName)) {
					ret = c;
					break;
				}
			}
			return ret;
		}
	}

	public SimpleTrustedCerts() {
		super();
	}

	public void dispose() {
		// intentionally blank.
	}

	/**
	 * Returns all certificates for the specified subject.
	 * 
	 * @param subjectName
	 *            The subject to search for
	 */
	public java.util.Iterator<Cert> getCertificates(
			String subjectName) throws AXSecurityException {
		return new CertificateIterator(this, subjectName);
	}

	/**
	 * Returns the first certificate for the specified subject, or null if
	 * there is none.
	 * 
	 * @param subjectName
	 *            The subject to search for
	 */
	public Cert getUserCertificate(
			String subjectName) throws AXSecurityException {
		java.util.Iterator<Cert> iter = getCertificates(subjectName);
		if (iter.hasNext()) {
			return (Cert) iter.next();
		} else {
			return null;
		}
	}

	/**
	 * Removes a certificate from this certificate list.
	 */
	public void removeCertificate(String subjectName)
			throws AXSecurityException {
		// Only the first certificate with this subject is removed.
		Cert cert = getUserCertificate(subjectName);
		removeCertificate(cert);
	}

	/**
	 * Removes a certificate from this certificate list.
	 */
	public void removeCertificate(Cert cert) throws AXSecurityException {
		Cert[] certificates = getCertificateList();
		if (certificates == null || certificates.length == 0) {
			throw new AXSecurityException("certificate not found");
		}
		int index = -1;
		Cert[] allCerts = null;
		for (int i = 0; i < certificates.length; i++) {
			// Only the first equal entry is removed; later duplicates stay in the list.
			if (certificates[i].equals(cert)) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			throw new AXSecurityException("certificate not found");
		}
		// Example: removing index 2 of 5 copies entries 0-1, then entries 3-4 into slots 2-3 of a
		// 4-element array.
		allCerts = new Cert[certificates.length - 1];
		//copy all certificates except the one to be removed
		if(index == 0){
			//it's the first certificate
			System.arraycopy(certificates, 1, allCerts, 0, certificates.length -1);
		}else if(index == certificates.length -1 ){
			//it's the last certificate
			System.arraycopy(certificates, 0, allCerts, 0, index);
		}else{
			System.arraycopy(certificates, 0, allCerts, 0, index);
			System.arraycopy(certificates, index + 1, allCerts, index, certificates.length-index-1);
		}
		//init again
		init(allCerts);
	}

	/**
	 * Writes the contents of this certificate list to the specified output
	 * stream in PKCS7 format.
	 * 
	 * @exception java.io.IOException
	 *                If an error occurs trying to write to the specified output
	 *                stream.
	 */
	public void toPKCS7(java.io.OutputStream out) throws java.io.IOException,
			AXSecurityException {
		write(out, "PKCS7");
	}

	/**
	 * Returns the parameters required for validating certificate paths with
	 * PKIX.
	 */
	public java.util.Set<TrustAnchor> getTrustAnchors() throws AXSecurityException {

		// Anchors are built once from the current list and cached until invalidate clears them;
		// two threads may both build the set.
		if (trustAnchors == null) {
			Cert[] certs = getCertificateList();
			Set<TrustAnchor> set = new HashSet<TrustAnchor>(certs.length);
			for (Cert c : certs) {
				// A null name-constraints argument puts no constraints on the anchor.
				set.add(new TrustAnchor(c.getCertificate(),
						null));
			}
			trustAnchors = set;
		}

		return trustAnchors;
	}

	protected void invalidate() {
		trustAnchors = null;
	}

	/**
	 * Transient, so after deserialization the cache is null and is rebuilt on first use.
	 */
	private transient volatile java.util.Set<TrustAnchor> trustAnchors = null;
}
