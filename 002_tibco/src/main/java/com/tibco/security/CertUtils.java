package com.tibco.security;

import com.tibco.security.impl.crypto.Base64;
import com.tibco.security.impl.crypto.SecurityContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Defines various utility methods for manipulation of X.509 certificates.
 */

public class CertUtils
{
  //////////////////////////////////////////////////////////
  // Different types of certificate properties

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String FINGERPRINT = "Fingerprint";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String ISSUER = "Issuer";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String SUBJECT = "Subject";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String NOTAFTER = "Valid until";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String NOTBEFORE = "Valid from";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String PUBLIC_KEY = "Public key";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String SERIAL_NUMBER = "Serial number";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String SIG_ALG = "Signature algorithm";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String SIGNATURE = "Signature";

  /**
   * Key into the Properties object returned by <i>getCertificateProperties</i>.
   * Same as the click-to-view key.
   */
  public static final String VERSION = "Version";

  /**
   * Sort an array of certs containing the certificate chain of a signer.
   * 
   * @param unorderedCerts the array to be ordered.
   * @return an array of certs where the first cert is signed directly by the second.
   */
  public static Cert[] sortCerts(Cert[] unorderedCerts) throws AXSecurityException
  {
    // A null array comes back as null and a one-element array comes back unchanged, so neither
    // case needs a self-signed certificate.
    if (unorderedCerts == null)
      return null;

    int len = unorderedCerts.length;

    if (len <= 1)
      return unorderedCerts;

    // The root is the first certificate, in input order, whose subject and issuer names are equal.
    // Only names are compared here; no signature is checked.
    Cert issuerCert = null;

    // find the issuer certificate
    for (int i = 0; issuerCert == null && i < len; i++)
    {
      Cert cert = unorderedCerts[i];
      if (cert.getSubjectDN().equals(cert.getIssuerDN()))
      {
        issuerCert = cert;
      }
    }

    if (issuerCert == null)
      throw new AXSecurityException("couldn't find a self-signed certificate in chain");

    if (len == 1)
      return unorderedCerts;

    // The result is filled from the end. The root goes last and each match goes one slot lower.
    // Example: input [B, Root, A], where Root issued A and A issued B, gives [B, A, Root].
    Cert[] certs = new Cert[len];
    certs[certs.length - 1] = issuerCert;
    Principal issuer = issuerCert.getSubjectDN();
    boolean canSign;
    // loop through and find out who signed who
    for (int i = (certs.length - 2); i >= 0; )
    {
      for (int j = 0; j < len; j++)
      {
        Cert cert = unorderedCerts[j];
        // The first certificate in input order whose issuer is the current name wins. Self-issued
        // certificates are skipped, so the root cannot be placed twice. The slot index moves down
        // only on a match.
        if (cert.getIssuerDN().equals(issuer) && !cert.getIssuerDN().equals(cert.getSubjectDN()))
        {
          certs[i--] = cert;
          issuer = cert.getSubjectDN();
          break;
        }
        // Reached only when no certificate matched for slot i. Any slot other than 0 then fails
        // with the exception below.
        if (j == len - 1)
        {
          if (i == 0)
          {
            // Last-slot case: input index 1 may have the same subject name as the certificate
            // placed at slot 1. If only the placed one has the digitalSignature bit, input index 1
            // takes slot 1 and empty slot 0 is dropped. The returned chain is then one shorter
            // than the input.
            String tmpName = unorderedCerts[1].getSubjectDN().getName();
            String orderName = certs[1].getSubjectDN().getName();
            if (tmpName.compareTo(orderName) == 0)
            {
              boolean[] certKeyUsage = certs[1].getCertificate().getKeyUsage();
              boolean[] tmpCertKeyUsage = unorderedCerts[1].getCertificate().getKeyUsage();
              
              if(certKeyUsage != null && certKeyUsage.length >= 3 && tmpCertKeyUsage != null && tmpCertKeyUsage.length >= 3)
              {  
                //Check if the digital signature is set. We are checking at index 0 and hence the length should be atleast 3
                canSign = certKeyUsage[0];
                if(canSign && !tmpCertKeyUsage[0])
                {
                  certs[1] = unorderedCerts[1];
                  Cert[] tmpCerts = certs;
                  certs = new Cert[tmpCerts.length - 1];     
                  for (int k = 0; k < certs.length; k++)
                  {    
                    certs[k] = tmpCerts[k+1];     
                  }
                  return certs;
                }
              }
            }
          }
          // no issued certificate found for this position
          throw new AXSecurityException("Unable to construct cert chain");
        }
      }
    }

    return certs;
  }
  
  /**
   * Sort an array of certs containing the certificate chain of a signer.
   * 
   * @param incompleteCertChain the array to be ordered.
   * @return an array of certs where the subject of each cert in the array is the issuer of
   * the previous element. If we were unable to complete the chain, this
   * will still return the certificates available in the order of Subject followed by the Issuer.
   * It returns the supplied incompleteCertChain array if no certs are found to be in the chain.
   */
  public static Cert[] sortIncompleteCertChain(Cert[] incompleteCertChain) throws AXSecurityException
  {
    // Null or single-element input is returned as is.
    if (incompleteCertChain == null || incompleteCertChain.length < 2)
      return incompleteCertChain;

    // subjectIndex is the last certificate of the run being built, whose issuer is sought next.
    // issuerIndex is the first certificate of that run, whose subject a lower certificate would
    // name as its issuer.
    int subjectIndex = 0, issuerIndex = 0;
    Principal lastIssuer = incompleteCertChain[0].getIssuerDN();
    Principal lastSubject = incompleteCertChain[0].getSubjectDN();
    
    // Moves happen on this list. At the end toArray fills the given array, since it is exactly
    // large enough, so the caller's array itself is reordered and returned.
    ArrayList unorderedCertList = new ArrayList(incompleteCertChain.length);
    for (int i=0;i<incompleteCertChain.length; i++)
      unorderedCertList.add(incompleteCertChain[i]);

    while (true)
    {
      boolean found = false;
      // Only positions after subjectIndex are searched, so placed certificates stay put. Each move
      // is a remove followed by an add, so the list keeps the array's length.
      for (int j=subjectIndex+1; j<incompleteCertChain.length; j++)
      {
        //See if we can find a cert whose subject matches the last issuer.
        //If so add it before the last subject.
        Cert issuerCert = (Cert)unorderedCertList.get(j);
        if (issuerCert.getSubjectDN().equals(lastIssuer))
        {
          try
          {
            Cert subjectCert = (Cert)unorderedCertList.get(subjectIndex);
            // A name match is not enough: the signature must verify with the candidate's key. A
            // SignatureException only rejects this candidate; any other verification failure
            // aborts the sort.
            subjectCert.getCertificate().verify(issuerCert.getCertificate().getPublicKey());
            subjectIndex++;
            if(j != subjectIndex)
             unorderedCertList.add(subjectIndex, (Cert)unorderedCertList.remove(j));
            lastIssuer = issuerCert.getIssuerDN();
            found = true;
          }
          catch (SignatureException e)
          {
            // Verification failed - continue looking.
          }
          catch (NoSuchProviderException e)
          {
            throw new AXSecurityException(e);
          }
          catch (NoSuchAlgorithmException e)
          {
            throw new AXSecurityException(e);
          }
          catch (InvalidKeyException e)
          {
            throw new AXSecurityException(e);
          }
          catch (CertificateException e)
          {
            throw new AXSecurityException(e);
          }
        }
        else if (issuerCert.getIssuerDN().equals(lastSubject))
        {
          // If we can find a cert whose issuer matches the last subject.
          // Insert it at the issuer index.
          try
          {
            // Here the candidate was issued by the head of the run. Once its signature verifies
            // with the head's key it is inserted before the head, which shifts the run right, so
            // subjectIndex moves too.
            Cert issuerCert1 = (Cert)unorderedCertList.get(issuerIndex);
            issuerCert.getCertificate().verify(issuerCert1.getCertificate().getPublicKey());
            subjectIndex++;
            unorderedCertList.add(issuerIndex, (Cert)unorderedCertList.remove(j));
            lastSubject = issuerCert.getSubjectDN();
            found = true;
          }
          catch (SignatureException e)
          {
            // Verification failed - continue looking.
          }
          catch (NoSuchProviderException e)
          {
            throw new AXSecurityException(e);
          }
          catch (NoSuchAlgorithmException e)
          {
            throw new AXSecurityException(e);
          }
          catch (InvalidKeyException e)
          {
            throw new AXSecurityException(e);
          }
          catch (CertificateException e)
          {
            throw new AXSecurityException(e);
          }
        }
      }

      // Every position up to the last is settled, so the list is one chain in subject-then-issuer
      // order.
      if (subjectIndex==incompleteCertChain.length - 1)
        break;  // We found and ordered the cert chain. 

      if(!found)
      {
        // A full pass made no move, so this run ends and a new one starts at the next position.
        // Example: [A, X, B], where B issued A and X is unrelated, ends as [A, B, X].
        subjectIndex++;
        // Could not find any more matches.  Start from where we left off.
        if (subjectIndex == incompleteCertChain.length - 1)
          break;  // Couldn't order the chain.

        issuerIndex = subjectIndex;
        Cert subjectCert = (Cert)unorderedCertList.get(subjectIndex);
        lastIssuer = subjectCert.getIssuerDN();
        lastSubject = subjectCert.getSubjectDN();
      }
    }
    
    //Convert the list to array
    return (Cert [])unorderedCertList.toArray(incompleteCertChain);

  }

  /**
   * Reverse an array of certs containing the certificate chain of a signer.
   * 
   * @param certs the array to be reversed.
   */
  public static void reverseCertChain(Cert[] certs)
  {
    // Reverses in place; with an odd length the middle stays put, e.g. [A, B, C] becomes [C, B,
    // A]. A null array throws NullPointerException.
    int len = certs.length;
    int half = len / 2;

    for (int i = 0; i < half; i++)
    {
      // swap i and len - i - 1
      Cert tmp = certs[i];
      certs[i] = certs[len - i - 1];
      certs[len - i - 1] = tmp;
    }
  }

  /**
   * Compose the certificate chain (in order) from the trusted store.
   * This method is provided as a backup for security providers that cannot complete
   * the chain from the trusted store.
   * @param cert the user's certificate.
   */
  public static Cert[] completeChain(Cert cert, TrustedCerts trustedStore, boolean allowIncompleteCertChains)
    throws AXSecurityException
  {
    // A self-issued certificate, judged by name only, is already a complete chain.
    if (cert.getIssuerDN().equals(cert.getSubjectDN()))
      return new Cert[]{cert};
    
    Principal issuer = cert.getIssuerDN();
    ArrayList certs = new ArrayList();
    boolean reachedRoot = false;
    certs.add(cert);
    
    if (trustedStore != null)
    {
      boolean foundNext;
      do
      {
        // Each step rescans the store from its start and takes the first certificate whose subject
        // equals the current issuer name. Names are compared; signatures are not checked.
        Iterator i = trustedStore.getCertificates(null);
        foundNext = false;
        while (i.hasNext())
        {
          Cert trusted = (Cert)i.next();
          if (trusted.getSubjectDN().equals(issuer))
          {
            foundNext = true;
            certs.add(trusted);
            issuer = trusted.getIssuerDN();
            // Stop once the added certificate is self-issued. The loop also stops when no issuer
            // is found.
            reachedRoot = issuer.equals(trusted.getSubjectDN());
            break;
          }
        }
      }
      while (foundNext && !reachedRoot);
    }
    
    // With a null store the chain holds only the given certificate, so this throws unless
    // incomplete chains are allowed.
    if (!allowIncompleteCertChains && !reachedRoot)
      throw new AXSecurityException("certificate chain could not be completed from trusted store.");
    
    return (Cert[])certs.toArray(new Cert[certs.size()]);
  }

  /**
   * Returns the X.509 certificate properties in a property set. Some of the property
   * names (found in decimal for the version property) are as follows: 
   * <code>"Fingerprint", "Issuer", "Subject", "Valid from", "Valid until"</code>.
   * 
   * @param cert the certificate whose properties should be returned.
   * @return the certificate properties included in the certificate in the form of a
   * Properties object.
   * 
   * @throws AXSecurityException
   */
  public static Properties getCertificateProperties(Cert cert) throws AXSecurityException
  {
    if (cert == null)
      throw new AXSecurityException("can't get properties on null certificate");

    X509Certificate cf = cert.getCertificate();
    Properties properties = new Properties();
    // Date only, in the default style and locale, so validity values carry no time of day and
    // their text depends on the JVM locale.
    DateFormat dateFormat = DateFormat.getDateInstance();

    properties.put(FINGERPRINT, toHex(cert.getFingerprint()));
    properties.put(ISSUER, cf.getIssuerDN().getName());
    properties.put(SUBJECT, cf.getSubjectDN().getName());
    properties.put(NOTAFTER, dateFormat.format(cf.getNotAfter()));
    properties.put(NOTBEFORE, dateFormat.format(cf.getNotBefore()));
    properties.put(PUBLIC_KEY, toHex(cf.getPublicKey().getEncoded()));
    // BigInteger.toByteArray is two's complement, so a serial with its top bit set gains a leading
    // zero byte. Serial 128 becomes 00 80, shown as "0080".
    properties.put(SERIAL_NUMBER, toHex(cf.getSerialNumber().toByteArray()));
    properties.put(SIG_ALG, cf.getSigAlgName());
    properties.put(SIGNATURE, toHex(cf.getSignature()));
    // Stored in decimal as getVersion returns it, e.g. "3" for an X.509 v3 certificate.
    properties.put(VERSION, Integer.toString(cf.getVersion()));

    return properties;
  }

  /**
   * Converts a series of bytes to a hex dump.
   * 
   * @param in the byte stream to be converted.
   * @return the hex dump String.
   */
  static String toHex(byte[] in)
  {
    int groups, pad = 0;
    int len = in.length;
    // An odd byte count gets a leading "00", so the output is whole groups of four hex digits
    // separated by single spaces. {01, 02, 03} gives "0001 0203", {AB, CD, EF, 10} gives "ABCD
    // EF10", an empty array gives "".
    if (len % 2 == 1)
    {
      len++;
      pad = 1;
    }
    // Capacity is only a size hint: two digits per byte plus one per group.
    int size = len * 2;
    groups = size / 4;
    size = size + groups;
    StringBuilder sb = new StringBuilder(size);

    if (pad == 1)
      sb.append("00");

    for (int i = 0; i < in.length; i++)
    {
      byte b = in[i];
      byte b1 = (byte)((b & 0xf0) >> 4);
      byte b2 = (byte)(b & 0x0f);
      sb.append(Character.toUpperCase(Character.forDigit(b1, 16)));
      sb.append(Character.toUpperCase(Character.forDigit(b2, 16)));
      // The pad counts as the first byte of the first group. No space follows the last group.
      if ((i + 1 + pad) % 2 == 0 && i + 1 < in.length)
        sb.append(' ');
    }

    return sb.toString();
  }

  /**
   * Extracts all DER-encoded payloads from a stream. This method only handles DER-encoded
   * payloads with header/footer markers such as
   * <pre>
   * -----BEGIN CERT-----
   * ...
   * -----END CERT-----
   * </pre>
   * 
   * @param in the input stream to read from.
   * @param type the type of DER-encoded payload to look for. For certificate
   *   chains, possible types would be <code>null, "CERT", "PKCS#7", etc</code>.
   *   If <code>null</code> is supplied, the method will read payloads with any
   *   type.
   * @return a series of DER-encoded payloads whose length is that of the number
   * of header/footer pairs encountered.
   * @throws IOException if the stream could not be read.
   */
  public static byte[][] pem2der(InputStream in, String type) throws IOException
  {
    // InputStreamReader decodes with the platform default charset.
    LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
    StringBuffer sb = new StringBuffer();
    String line;
    String endToken;
    String startToken;
    ArrayList certs = new ArrayList();

    startToken = "-----BEGIN";
    endToken = "-----END";

    // With a type the markers must match it exactly, e.g. "-----BEGIN CERT-----". Without one, any
    // BEGIN line opens a block and any END line closes it.
    if (type != null)
    {
      startToken += " " + type + "-----";
      endToken += " " + type + "-----";
    }

    while ((line = reader.readLine()) != null)
    {
      if (line.trim().startsWith(startToken))
      {
         // found the beginning of the cert, start building the base64 buffer
        while ((line = reader.readLine()) != null)
        {
          // Lines are trimmed, so indented input works. Body lines are joined and decoded as one
          // Base64 string.
          if ((line = line.trim()).startsWith(endToken))
            break; // done
          sb.append(line);
        }

        // A block with no body lines adds no entry, so the result can be shorter than the number
        // of marker pairs.
        if (sb.length() != 0)
        {
          // turn the base64 into a der
          byte[] der = Base64.decode((sb.toString()));
          certs.add(der);
          sb.setLength(0);
        }

        // A BEGIN with no END takes every remaining line as its body, then reading stops.
        if (line == null)
          break;
      }
    }

    byte[][] ders = new byte[certs.size()][];
    certs.toArray(ders);
    return ders;
  }

  /**
   * Converts a DER-encoded certificate or certificate chain to PEM format.
   */
  public static byte[] derToPem(byte[] der, String header, String footer)
    throws AXSecurityException
  {
    byte[] pem = SecurityContext.getInstance().derToPem(der, header, footer);
    return pem;
  }

  /**
   * Create a Cert array from the specified stream.
   *
   * @param in The stream from which to read the certs.
   * @return The array of certs.
   * @exception IOException on failure to read from the stream.
   */
  public static Cert[] streamToCerts(InputStream in) throws IOException, AXSecurityException
  {
    SecurityContext.init();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int len;

    // The whole stream is buffered first, because it may be parsed several times.
    while ((len = in.read(buf)) > 0)
      bos.write(buf, 0, len);

    byte[] der = bos.toByteArray();

    // look for leading '-' which could possibly be the start of an X.509 in PEM format.
    int endCount = 0;
    boolean found = false;
    
    // Whitespace is skipped anywhere in this scan, even between dashes. Five dashes before any
    // other character mark the input as PEM.
    for (int i=0; i<der.length; i++)
    {
      if (Character.isWhitespace((char)der[i]))
        continue;
      if ((char)der[i] != '-')
        break;
      if (++endCount == 5)
      {
        found = true;
        break;
      }
    }

    if (!found)
    {
      // Binary input is tried as PKCS7, then as a Netscape certificate sequence, then as one
      // certificate. If all fail, the error is dropped and the PEM path runs, which finds no
      // blocks and throws the message below.
      try
      {
        try
        {
          TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(bos.toByteArray()), "PKCS7");
          return tc.getCertificateList();
        }
        catch (AXSecurityException | IOException p7)
        {
          // Now let's try with Netscape Certificate Sequence
          try
          {
            TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(bos.toByteArray()), "NETSCAPE");
            return tc.getCertificateList();
          }
          catch (AXSecurityException | IOException ns)
          {
            return new Cert[]{CertFactory.createCert(new ByteArrayInputStream(bos.toByteArray()))};
          }
        }
      }
      catch (Exception e) { };
    }
    
    // a hack to deal with X.509 certs in PEM format.
    try
    {
      // Blocks are accepted whatever their marker type.
      byte[][] cders = pem2der(new ByteArrayInputStream(bos.toByteArray()), null); 
      if( cders == null || cders.length == 0 )
      {
          throw new Exception("Error in converting pem to der ");
      }
      ArrayList certList = new ArrayList();
      
      for (int i=0; i<cders.length; i++)
      {
        Cert[] certs = null; 
        try
        {
          // Each block goes through the same three parsers. Results are flattened in block order,
          // and a block that fits none of them fails the whole call.
          TrustedCerts tCert = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(cders[i]), "PKCS7");
          certs = tCert.getCertificateList();
        }
        catch (AXSecurityException p7) { }
        catch (IOException ioe) {}
        
        if (certs == null)
        {
          try
          {
            TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(new ByteArrayInputStream(cders[i]), "NETSCAPE");
            certs = tc.getCertificateList();
          }
          catch(AXSecurityException ns) { }
          catch(IOException ioe) {}
        }
        
        if (certs == null)
          certs = new Cert[]{CertFactory.createCert(new ByteArrayInputStream(cders[i]))};
        
        if (certs != null)
        {
          for (int j=0; j<certs.length; j++)
            certList.add(certs[j]);
        }
      }
          
      return (Cert[])certList.toArray(new Cert[certList.size()]);
    }
    catch(Exception e)
    {
      // Every failure on this path, including the no-blocks case just above, ends up as this
      // message with the cause attached.
      throw new AXSecurityException("No certificates encoded in supported ways were found", e);
    }
  }
  
  /**
   * Converts an array of native X.509 certificates to Cert objects.
   */
  public static Cert[] convertCertificateList(X509Certificate[] certs) throws AXSecurityException
  {
    // Order and length are kept. A null array throws NullPointerException, and one failed
    // conversion fails the call.
    Cert[] rval = new Cert[certs.length];
    for (int i=0; i<certs.length; i++)
      rval[i] = CertFactory.createCert(certs[i]);
    return rval;
  }
  
  /**
   * Converts an array of native X.509 certificates to Cert objects.
   */
  public static Cert[] convertCertificateList(Certificate[] certs) throws AXSecurityException
  {
    Cert[] rval = new Cert[certs.length];
    for (int i=0; i<certs.length; i++)
      rval[i] = CertFactory.createCert(certs[i]);
    return rval;
  }
  
  /**
   * Converts an array of Cert objects to native X.509 certificates.
   */
  public static X509Certificate[] convertCertificateList(Cert[] certs) throws AXSecurityException
  {
    X509Certificate[] rval = new X509Certificate[certs.length];
    for (int i=0; i<certs.length; i++)
      rval[i] = certs[i].getCertificate();
    return rval;
  }
  
  /**
   * Gives text like "with issuer CN=Root and serial number 0001"; serial 1 shows as "0001" because
   * toHex pads odd byte counts.
   */
  public static String getCertificateDescription(Cert cert) throws AXSecurityException
  {
    Properties props = getCertificateProperties(cert);
    return "with issuer " + props.get(ISSUER) + " and serial number " +
             props.get(SERIAL_NUMBER);
  }
  
  public static String getCertificateDescription(X509Certificate cert) throws AXSecurityException
  {
    return getCertificateDescription(CertFactory.createCert(cert));
  }

  /**
   * Bit positions of the X.509 KeyUsage extension, used as indexes into
   * X509Certificate.getKeyUsage().
   */
  public static final int DIGITAL_SIGNATURE = 0;
  public static final int NON_REPUDIATION = 1;
  public static final int KEY_ENCIPHERMENT = 2;
  public static final int DATA_ENCIPHERMENT = 3;
  public static final int KEY_AGREEMENT = 4;
  public static final int KEY_CERT_SIGN = 5;
  public static final int CRL_SIGN = 6;
  public static final int ENCIPHER_ONLY = 7;
  public static final int DECIPHER_ONLY = 8;

  private static final String BEGIN_CERT_LINE = "-----BEGIN CERTIFICATE-----";
  private static final String END_CERT_LINE = "-----END CERTIFICATE-----";
  private static final byte[] BEGIN_CERT_BYTES = BEGIN_CERT_LINE.getBytes();
  private static final byte[] END_CERT_BYTES = END_CERT_LINE.getBytes();
  /**
   * CR LF, the line ending format 8 writes.
   */
  private static final byte[] NEW_LINE = new byte[]{13, 10};

  /**
   * Format 1 writes raw DER, 2 PEM with certificate markers, 3 a PKCS7 structure holding this one
   * certificate, 8 PEM built here with 64-character lines. Any other value is rejected. Every
   * exception, the rejection included, reaches the caller wrapped in a new AXSecurityException.
   */
  public static void export(Cert cert, OutputStream out, int format) throws AXSecurityException
  {
    X509Certificate xcert = cert.getCertificate();
    byte[] cert_bytes = null;

    try
    {
      switch (format)
      {
        case 1:
          cert_bytes = xcert.getEncoded();
          out.write(cert_bytes, 0, cert_bytes.length);
          break;

        case 2:
          cert_bytes = SecurityContext.getInstance().derToPem(xcert.getEncoded(), BEGIN_CERT_LINE, END_CERT_LINE);
          out.write(cert_bytes, 0, cert_bytes.length);
          break;

        case 3:
          TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(new X509Certificate[]{xcert});
          tc.write(out, "PKCS7");
          break;
        
        case 8:
          // convert der to base64 without header and footer lines
            byte[] cert_bytes1 = SecurityContext.getInstance().derToPem(xcert.getEncoded(), null, null);
            int maxChars = 64;

            int count = 0;
            int pos = 0;
            
            // write the start line
            out.write(BEGIN_CERT_BYTES);
            out.write(NEW_LINE);
            // write the cert in 64 chars in a line
            while (pos < cert_bytes1.length)
            {
                // A break goes before the 65th character of a line. Example: 1000 DER bytes give
                // 1336 Base64 characters, written as 20 lines of 64 and one of 56.
                if ((count != 0) && ((count % maxChars) == 0))
                {
                    out.write(NEW_LINE);
                    count = 0;
                }

                // CR and LF from derToPem's output are dropped, so only this loop decides where
                // lines break.
                if ((cert_bytes1[pos] == 13) || (cert_bytes1[pos] == 10))
                {
                    ++pos;
                    continue;
                }

                out.write(cert_bytes1[pos]);
                ++pos;
                ++count;
            }
            // Ends the last body line. A line of exactly 64 gets only this break, so no blank line
            // appears.
            if (count != 0)
            out.write(NEW_LINE);

            // write the end line
            out.write(END_CERT_BYTES);
            out.write(NEW_LINE);

            break;
        default:
          throw new AXSecurityException("invalid export format: " + format);
      }
    }
    catch (Exception e)
    {
      throw new AXSecurityException(e);
    }
  }

  /**
   * Only format 4, one PKCS7 structure holding every certificate in the array, is accepted here.
   */
  public static void export(Cert[] cert_array, OutputStream out, int format) throws AXSecurityException
  {
    try
    {
      switch (format)
      {
        case 4:
          TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(convertCertificateList(cert_array));
          tc.write(out, "PKCS7");
          break;

        default:
          throw new AXSecurityException("invalid export format: " + format);
      }
    }
    catch (Exception e)
    {
      throw new AXSecurityException(e);
    }
  }

  /**
   * If the chain does not contain the signer certificate,
   * then append it to the top of the chain. Then verify
   * that the chain is well formed.
   */
  public static Cert[] insertAndVerifyChain(Cert signerCert, Cert[] chain) throws AXSecurityException
  {
    Cert[] rchain = null;
    // Null is returned only when both arguments are null.
    if (signerCert == null && chain == null)
      return null;

    if (chain == null)
    {
      rchain = new Cert[1];
      rchain[0] = signerCert;
    }
    else if (signerCert == null || signerCert.equals(chain[0]))
    {
     // signer cert already at top
      rchain = chain;
    }
    else
    {
      // The signer is prepended in a new array. When the signer is null or already first, the
      // caller's array itself is returned.
      rchain = new Cert[chain.length + 1];
      rchain[0] = signerCert;
      for (int i = 0; i < chain.length; i++)
        rchain[i+1] = chain[i];
    }

    // verify chain is well formed
    CertChainVerifier.verify(null, rchain, null);

    // A chain is returned only after CertChainVerifier.verify has run on it, the one-certificate
    // case included; its errors propagate.
    return rchain;
  }

  /**
   * canSign and canVerify apply the same test, digitalSignature or nonRepudiation. canEncrypt
   * needs dataEncipherment or keyEncipherment.
   */
  public static boolean canSign(Cert cert) throws AXSecurityException
  {
    if (!checkKeyUsage(cert, DIGITAL_SIGNATURE) &&
        !checkKeyUsage(cert, NON_REPUDIATION))
      return false;
    return true;
  }

  public static boolean canEncrypt(Cert cert) throws AXSecurityException
  {
    if (!checkKeyUsage(cert, DATA_ENCIPHERMENT) &&
        !checkKeyUsage(cert, KEY_ENCIPHERMENT))
      return false;
    return true;
  }

  public static boolean canVerify(Cert cert) throws AXSecurityException
  {
    if (!checkKeyUsage(cert, DIGITAL_SIGNATURE) &&
        !checkKeyUsage(cert, NON_REPUDIATION))
      return false;
    return true;
  }

  public static boolean canSign(X509Certificate cert) throws AXSecurityException
  {
    if (!checkKeyUsage(cert, DIGITAL_SIGNATURE) &&
        !checkKeyUsage(cert, NON_REPUDIATION))
      return false;
    return true;
  }

  public static boolean canEncrypt(X509Certificate cert) throws AXSecurityException
  {
    if (!checkKeyUsage(cert, DATA_ENCIPHERMENT) &&
        !checkKeyUsage(cert, KEY_ENCIPHERMENT))
      return false;
    return true;
  }

  public static boolean canVerify(X509Certificate cert) throws AXSecurityException
  {
    if (!checkKeyUsage(cert, DIGITAL_SIGNATURE) &&
        !checkKeyUsage(cert, NON_REPUDIATION))
      return false;
    return true;
  }

  public static boolean checkKeyUsage(Cert cert, int index) throws AXSecurityException
  {
    return checkKeyUsage(cert.getCertificate(), index);
  }

  public static boolean checkKeyUsage(X509Certificate cert, int index) throws AXSecurityException
  {
    boolean[] keyUsage = cert.getKeyUsage();

    // A certificate without the KeyUsage extension allows every usage, so every can* method
    // returns true for it.
    if (keyUsage == null)
      return true;

    // The index is checked only when the extension is present; without it any index returns true.
    if (index < 0 || index > 8)
      throw new AXSecurityException(new IllegalArgumentException());
    return keyUsage[index];
  }

}
