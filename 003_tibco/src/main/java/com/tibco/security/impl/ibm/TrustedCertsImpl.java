/*
 * Holds trusted X.509 certificates as an array of Cert objects. The array can be filled from a
 * caller's array, parsed from a PKCS#7 SignedData stream, grown one entry at a time, or written
 * back out as PKCS#7. Each method that replaces the array calls the inherited invalidate()
 * afterwards. dispose() also calls invalidate() but leaves the array in place. Lookup by subject
 * name scans the array and returns only a certificate that is currently valid.
 */
package com.tibco.security.impl.ibm;

import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.impl.SimpleTrustedCerts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Implementation of SimpleTrustedCerts for vendors that use
 * the com.ibm.security.pkcs7 package for SignedData objects.
 * X.509 trusted certificates are stored in a SignedData
 * object which is PKCS#7 encoded, but has no content.
 */
public class TrustedCertsImpl extends SimpleTrustedCerts implements
		TrustedCerts {

	private static final long serialVersionUID = 8201341751055222542L;
	/**
	 * Starts empty in the constructor. init and addCertificate replace the array rather than
	 * writing into it, so a caller holding an earlier array keeps seeing its old contents.
	 */
	Cert[] certs;
	  
	  /**
	   * Created lazily by initCertFactory and stays null until init(Cert[]) runs.
	   */
	  CertificateFactory cf = null;

	  public TrustedCertsImpl() {
	    certs = new Cert[0];
	  }

	  public void init(Cert[] certs) 
	    throws AXSecurityException {
	    initCertFactory();
	    // The caller's array is stored as is, so later changes the caller makes to it show through
	    // this object.
	    this.certs = certs;
	    invalidate();
	  }

	  /** Load a TrustedCerts collection (Bag) which is ASN.1 encoded
	   * PKCS#7 SignedData data with no SignerInfos (i.e. no signature)
	   */
	  public void init(InputStream source, String inputFormat)
	    throws IOException, AXSecurityException {
	    
	    byte[] buf = new byte[4096];
	    int b;
	    ByteArrayOutputStream temp = new ByteArrayOutputStream();
	    // Reads the whole stream into memory in chunks of up to 4096 bytes; the loop ends when
	    // read returns 0 or -1.
	    while ((b = source.read(buf)) > 0) {
	      temp.write(buf, 0 , b);
	    }
	    ContentInfo content = new ContentInfo(temp.toByteArray());
	    Content data = content.getContent();
	    if (! (data instanceof SignedData)) {
	      throw new AXSecurityException("error: input is not of typed SignedData");
	    }
	    Certificate[] certificates = ((SignedData)data).getCertificates();
	    certs = new Cert[certificates.length];
	    for (int i = 0; i < certificates.length; i++) {
	      // Each embedded certificate must be an X509Certificate; any other type makes the cast
	      // throw ClassCastException rather than AXSecurityException.
	      certs[i] = CertFactory.createCert((X509Certificate) certificates[i]);
	    }
	    invalidate();
	  }

	  void initCertFactory() 
	    throws AXSecurityException {
	    
	    // Repeated calls keep the first factory instance.
	    if (cf != null) 
	      return;
	    try {
	      cf = CertificateFactory.getInstance("X.509");
	    } catch (Exception e) {
	      throw new AXSecurityException(e);
	    }
	  }
	  
	  public void addCertificate(Cert cert) 
	    throws AXSecurityException {

	    // Copies into an array one slot longer, so three certificates become four with the new one
	    // at index 3. No duplicate check is made.
	    Cert[] newCertList = new Cert[certs.length + 1];
	    for (int i = 0; i < certs.length; i++) {
	      newCertList[i] = certs[i];
	    }
	    newCertList[certs.length] = cert;
	    certs = newCertList;
	    invalidate();
	  }

	  public Cert[] getCertificateList() {
	    // Returns the internal array itself, not a copy.
	    return certs;
	  }

	  public Cert getUserCertificate(String subjectName) 
	    throws AXSecurityException {

	    synchronized(certs) {
	      // Matching is an exact, case-sensitive comparison of the subject DN string. An expired
	      // or not yet valid match is skipped and the scan continues, so the first currently valid
	      // match wins.
	      for(int i=0; i < certs.length; i++) {
		Cert cert = certs[i];
		try {
		  // checks expiration
		  if( ! cert.getSubjectDN().getName().equals(subjectName) )
		    continue;
		  cert.getCertificate().checkValidity();
		  return cert;
		} catch (CertificateExpiredException e) {
		} catch (CertificateNotYetValidException e) {
		}
	      }
	      throw new AXSecurityException("certificate for issuer " +
					    subjectName + " not found.");
	    }
	  }

	  public void write(OutputStream destination, String outputFormat) 
	    throws IOException, AXSecurityException {
	    
	    // Only the exact string "PKCS7" is accepted; any other value, including a different case,
	    // is rejected before anything is written.
	    if (! outputFormat.equals("PKCS7")) {
	      throw new AXSecurityException("format " + outputFormat + " not supported.");
	    }
	    SignedData signedData = new SignedData(CertUtils.convertCertificateList(certs), null);
	    ContentInfo content = new ContentInfo(signedData);
	    content.encode(destination);
	  }
	  
	  public void dispose() {
	    invalidate();
	  }
}
