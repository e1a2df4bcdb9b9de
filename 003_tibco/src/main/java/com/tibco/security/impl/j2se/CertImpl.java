/*
 * Wraps a java.security X509Certificate behind the Cert interface. The certificate comes either
 * from parsing a stream with a factory shared by all instances or from adopting an existing
 * certificate object. Accessors delegate to the wrapped certificate, and extra helpers compute an
 * MD5 fingerprint and pull a single attribute value out of the subject DN string. The wrapped
 * field stays null until an init method or the one-argument constructor supplies a certificate.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

/**
 * Class CertImpl provides an extension of Cert that is managed
 * by Java.
 */
public class CertImpl
	implements Cert {

  private static final long serialVersionUID = 1046143072625034831L;

  /**
   * Created once when the class loads; if no X.509 factory exists, class initialisation fails with
   * a RuntimeException.
   */
  private static CertificateFactory cf;

  static {
    cf = null;
    try {
      cf = CertificateFactory.getInstance("X.509");
    } catch (CertificateException e) {
      throw new RuntimeException("Error: no X.509 CertificateFactory available");
    }
  }
  
  X509Certificate stdCert = null;

  /**
   * Default constructor.
   */
  public CertImpl() {
  }

  public CertImpl(X509Certificate x) {
    stdCert = x;
  }
  /**
   * Initialize with an input stream
   */
  public void init(InputStream source) 
    throws IOException, AXSecurityException {

    try {
      // Reads one certificate from the stream; parse errors become AXSecurityException.
      stdCert = (X509Certificate)cf.generateCertificate(source);
    } catch (CertificateException e) {
      throw new AXSecurityException(e);
    }
  }
  
  public void init(X509Certificate cert) 
    throws AXSecurityException {
    stdCert = cert;
  }

  public void init(Object x) 
    throws AXSecurityException {

    // Standard certificates are adopted directly, and legacy javax.security.cert certificates are
    // converted by re-parsing their DER encoding. Any other type, including null, is rejected.
    if (x instanceof X509Certificate) {
      stdCert = (X509Certificate) x;
    } else if (x instanceof javax.security.cert.X509Certificate) {
      javax.security.cert.X509Certificate k = (javax.security.cert.X509Certificate) x;
      try {
	stdCert = (X509Certificate)cf.generateCertificate
	  (new ByteArrayInputStream(k.getEncoded()));
      } catch (Exception e) {
	throw new AXSecurityException(e);
      }
    } else {
      throw new AXSecurityException("Unsupported object type");
    }
  }
  
  public X509Certificate getCertificate() 
    throws AXSecurityException {
    return stdCert;
  }
  
  public Object getContents() 
    throws AXSecurityException {
    return stdCert;
  }

  public Principal getIssuerDN() {
    return stdCert.getIssuerDN();
  }

  public Principal getSubjectDN() {
    return stdCert.getSubjectDN();
  }

  public byte[] getFingerprint() {
    byte[] fp = null;
    try {
      // Computes the MD5 digest of the DER encoding, which is 16 bytes on success; returns null if
      // encoding or the MD5 lookup fails.
      fp = MessageDigest.getInstance("MD5").digest(stdCert.getEncoded());
    } catch (CertificateEncodingException e) {
      return fp;
    } catch (NoSuchAlgorithmException e) {
      return fp;
    }
    return fp;
  }

  public String getRDNFromSubject(String rdn) 
    throws AXSecurityException {
    
    String subjectName = getSubjectDN().toString();
    
    // Splitting on the commas outside quotes and on equals signs mis-parses values that
    // themselves contain an equals sign; the first matching attribute name wins.
    for (String kv : subjectName.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
      // For the subject CN=host, O="Unit, East", the quote-aware split yields CN=host and O="Unit,
      // East". Asking for O trims the name part, finds the match and strips the surrounding quotes
      // to return Unit, East. The value itself is not trimmed.
      StringTokenizer st2 = new StringTokenizer(kv, "=");
      if (st2.hasMoreTokens()) {
	if (st2.nextToken().trim().equals(rdn)) {
	  // A name with nothing after the equals sign yields no second token, so the scan moves on.
	  if (st2.hasMoreTokens()) {
	    String value = st2.nextToken();
	    if (value.charAt(0) == '"')
	      return value.substring(1,value.length()-1);
	    else 
	      return value;
	  }
	}
      }
    }
    // Reached when no attribute matches, or when only empty-valued ones do.
    throw new AXSecurityException("RDN not found: " + rdn);
  }
  
  public byte[] getEncoded() 
    throws AXSecurityException {
    try 
      {
	return stdCert.getEncoded();
      } 
    catch (CertificateEncodingException e) 
      {
	throw new AXSecurityException(e);
      }
  }

  public boolean equals(Object b) 
  {
    // Only another CertImpl can be equal, and equality is that of the wrapped certificates.
    if(! (b instanceof CertImpl)) return false;
    return ((CertImpl)b).stdCert.equals(this.stdCert);
  }

  public int hashCode()
  {
    // An empty wrapper hashes to 0.
    return (stdCert == null) ? 0 : stdCert.hashCode();
  }

  public String toString() {
    // An empty wrapper prints the default Object string followed by an "<EMPTY" marker.
    return (stdCert == null)
      ? super.toString() + "<EMPTY"
      :	stdCert.toString();
  }
}
