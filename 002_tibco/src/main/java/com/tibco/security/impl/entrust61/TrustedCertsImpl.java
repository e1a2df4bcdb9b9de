package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.impl.SimpleTrustedCerts;

import iaik.pkcs.NetscapeCertList;
import iaik.pkcs.PKCS7CertList;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TrustedCertsImpl extends SimpleTrustedCerts implements TrustedCerts {
  private static final long serialVersionUID = 1L;
  Cert[] certChain=new Cert[0];

  /**
   * Initializes the Trusted certificate store.
   * 
   * @param pkcs7InputStream
   *            - pkcs7 input stream
   * @param type -
   *            Type of TrustedCerts (PKCS7 or NETSCAPE)
   * @throws IOException
   * @throws AXSecurityException
   */
  public void init(InputStream pkcs7InputStream, String type)
  throws IOException, AXSecurityException{
    try{
      
      X509Certificate[] certs = null;
      // PKCS7 matches in any letter case, but NETSCAPE must be upper case. write() requires both
      // names exactly.
      if (type.equalsIgnoreCase("PKCS7")) {
          PKCS7CertList clist =
              new PKCS7CertList(new BufferedInputStream(pkcs7InputStream));
          certs = clist.getCertificateList();
          
      } else if (type.equals("NETSCAPE")) {
          NetscapeCertList clist =
              new NetscapeCertList(new BufferedInputStream(pkcs7InputStream));  
          certs = clist.getCertificateList();
      } else {
        throw new AXSecurityException("unrecognized TrustedCerts type: " + type);    
      }
      // certChain changes only on success, so on any failure the previous list remains.
      if (certs != null) {
        this.certChain = CertUtils.convertCertificateList(certs);
      } else {
        throw new AXSecurityException("No certificates were found in PKCS#7 input stream"); //arbitrary AXSecurityException
      }
      
    }catch (Exception e) {
        // An AXSecurityException raised inside the try is rethrown as is, so it is not wrapped
        // twice.
        if(e instanceof AXSecurityException)
          throw (AXSecurityException)e;
        throw new AXSecurityException(e);
    }
    // Every change to certChain is followed by invalidate(), including this one.
    this.invalidate();
  }

  /**
   * Initializes the Trusted certificate Store
   * 
   * @param t :Array of Certs
   */
  public void init(Cert[] t) throws AXSecurityException{
    // Keeps the caller's array itself, so later changes the caller makes to it show through here.
    this.certChain=t;
    this.invalidate();
  }

  /**
   * Add an certificate to the list of trusted Certificates
   * @param cert Cert to add to the list of trusted Certificates
   * @throws AXSecurityException Thrown if an error occurs while attempting to obtain the encrypted data.
   */
  public void addCertificate(Cert cert) throws AXSecurityException{
    // Grows the list by one on every add by copying the old entries. For an empty list both
    // branches give the same result.
    if(this.certChain.length>0){
      Cert[] destinationArray=new Cert[this.certChain.length+1];
      
      System.arraycopy(this.certChain, 0, destinationArray, 0, this.certChain.length);
      destinationArray[this.certChain.length]=cert;
      
      this.certChain=destinationArray;
    }else{
      this.certChain=new Cert[1];
      this.certChain[0]=cert;
    }    
    this.invalidate();
  }
  

  /**
   * Retrieve the Certificates contained in the PKCS#7 object
   * 
   * @return Cert[] - Array of Certs
   */
  public Cert[] getCertificateList() {
    // Returns the internal array, not a copy.
    return this.certChain;
  }

  /**
   * Writes the trusted certificate store to the supplied output stream in
   * PKCS7 format.
   * 
   * @param out
   *            - the output stream
   * @throws IOException
   * @throws AXSecurityException
   */
  public void toPKCS7(OutputStream out) throws IOException,
      AXSecurityException {
      write(out, "PKCS7");
  }
  
  /*
   * Writes the trusted certificate store to the given output stream in 
   * the indicated format.
   */
  public void write(OutputStream out, String format) throws IOException,
      AXSecurityException {

    X509Certificate[] certs = new X509Certificate[certChain.length];
    for(int i=0; i<certChain.length; i++) {
        // Each Cert's contents must be an iaik X509Certificate, or the cast fails before anything
        // is written.
        certs[i] = (X509Certificate)certChain[i].getContents();
    }
    
    if (format.equals("PKCS7")) {
      PKCS7CertList certList = new PKCS7CertList();
      certList.setCertificateList(certs);
      certList.writeTo(out);      
    }
    else if (format.equals("NETSCAPE")) {
      NetscapeCertList certList = new NetscapeCertList();
      certList.setCertificateList(certs);
      certList.writeTo(out);   
    }
    else {
      throw new AXSecurityException("invalid write format for TrustedCerts : " + format);
    }
  }

  public void dispose() {
    invalidate();
  }
}
