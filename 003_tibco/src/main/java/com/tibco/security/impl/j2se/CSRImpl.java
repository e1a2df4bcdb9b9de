/*
 * Generates key pairs and uses each one to build either a signed PKCS#10 certification request or
 * a self-signed X.509 v3 certificate, encoding both with the Harmony ASN.1 classes. Both paths
 * call generateKeyPair, which stores the new private key, wrapped by PKFactory under the caller's
 * password, in a field that getPrivateKey returns. Each call replaces the previously stored key.
 * RSA keys are signed with the SHA2withRSA identifier and DSA keys with SHA1withDSA; any other
 * algorithm name is rejected.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.DN;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.crypto.SecurityContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.harmony.security.pkcs10.CertificationRequest;
import org.apache.harmony.security.pkcs10.CertificationRequestInfo;
import org.apache.harmony.security.x501.Name;
import org.apache.harmony.security.x509.AlgorithmIdentifier;
import org.apache.harmony.security.x509.AlternativeName;
import org.apache.harmony.security.x509.BasicConstraints;
import org.apache.harmony.security.x509.Certificate;
import org.apache.harmony.security.x509.Extension;
import org.apache.harmony.security.x509.Extensions;
import org.apache.harmony.security.x509.GeneralName;
import org.apache.harmony.security.x509.GeneralNames;
import org.apache.harmony.security.x509.KeyUsage;
import org.apache.harmony.security.x509.SubjectKeyIdentifier;
import org.apache.harmony.security.x509.SubjectPublicKeyInfo;
import org.apache.harmony.security.x509.TBSCertificate;
import org.apache.harmony.security.x509.Validity;

public class CSRImpl
extends CSR {

  /** AlgorithmIdentifier CONSTANT for SHA1withDSA
   */
  private final static AlgorithmIdentifier SHA1withDSA =
    new AlgorithmIdentifier("1.2.840.10040.4.3", new byte[]{5,0});

  /** AlgorithmIdentifier CONSTANT for SHA2withRSA
   */
  private final static AlgorithmIdentifier SHA2withRSA =
    new AlgorithmIdentifier("1.2.840.113549.1.1.11", new byte[]{5,0});

  private static final long serialVersionUID = 1L;

  /**
   * Null until the first generateKeyPair call, then holds the key from the latest call only.
   */
  private ShroudedPK privateKey;

  public CSRImpl()
  {
    privateKey = null;
  }

  public byte[] generateCSR(char[] password, int dwKeyLen, String keyAlg, DN dnCertSubject) throws AXSecurityException
  {
    byte[] encoded = null;
    // The key pair is generated before the algorithm name is checked, so an unsupported name
    // reaches the key generator first. If the generator accepts that name, the stored private key
    // is replaced before the exception below is thrown.
    KeyPair key = generateKeyPair(password, dwKeyLen, keyAlg);
    try {

      // Re-decodes the public key's standard encoding into Harmony's SubjectPublicKeyInfo so it
      // can be embedded in the request.
      SubjectPublicKeyInfo subjectPublicKeyInfo = (SubjectPublicKeyInfo)
        SubjectPublicKeyInfo.ASN1.decode(key.getPublic().getEncoded());

      // wrap the subject name of the new cert
      Name subject = new Name(dnCertSubject.toString());

      // create the certificateRequestInfo to be signed
      CertificationRequestInfo certificationRequestInfo = new CertificationRequestInfo(
          0, subject, subjectPublicKeyInfo,null);

      // pick the proper algorithm
      AlgorithmIdentifier signatureAlgorithm;
      // The choice ignores case, so "rsa" also selects SHA2withRSA. The AXSecurityException thrown
      // for other names is not one of the caught types, so it propagates unchanged.
      if (keyAlg.equalsIgnoreCase("RSA")) {
        signatureAlgorithm = SHA2withRSA;
      } else if (keyAlg.equalsIgnoreCase("DSA")) {
        signatureAlgorithm = SHA1withDSA;
      } else {
        throw new AXSecurityException("unrecognized key algorithm: " + keyAlg);
      }

      // sign the certificateRequestInfo
      Signature signature = Signature.getInstance(signatureAlgorithm.getAlgorithmName());
      // The request info is signed with the new private key, binding the request to the public key
      // it carries.
      signature.initSign(key.getPrivate());
      signature.update(certificationRequestInfo.getEncoded());

      // create the signed CertificationRequest
      CertificationRequest certificationRequest = new CertificationRequest(
          certificationRequestInfo,
          signatureAlgorithm,
          signature.sign());

      // finally encode the result
      encoded = certificationRequest.getEncoded();

    } catch (NoSuchAlgorithmException e) {
      // Each checked failure is wrapped in AXSecurityException, so the method either returns the
      // encoding from getEncoded or throws.
      throw new AXSecurityException(e);
    } catch (IOException e) {
      throw new AXSecurityException(e);
    } catch (InvalidKeyException e) {
      throw new AXSecurityException(e);
    } catch (SignatureException e) {
      throw new AXSecurityException(e);
    }

    return encoded;
  }

  KeyPair generateKeyPair(char[] password, int dwKeyLen, String keyAlg)
  throws AXSecurityException
  {

  	KeyPairGenerator keygen;
  	String jceProvider;

  	try
  	{
      // Tries the first JCE provider configured in SecurityContext; if that provider lacks the
      // algorithm, it falls back to the platform's default provider lookup.
      jceProvider=SecurityContext.getInstance().getJCEProvider(0);
      try {
        keygen=KeyPairGenerator.getInstance(keyAlg, jceProvider);
      } catch (NoSuchAlgorithmException ex) {
        // try default JCE provider
        logger.debug(jceProvider + "doesn't have " + keyAlg);
        keygen=KeyPairGenerator.getInstance(keyAlg);
      }
      // The key length goes straight to the generator, which decides whether that size is
      // acceptable for the algorithm.
      keygen.initialize(dwKeyLen);
      KeyPair pair = keygen.generateKeyPair();
      PrivateKey internalPrivateKey = pair.getPrivate();
      // The stored private key is kept only in shrouded form under the caller's password, while
      // the returned pair still carries the raw private key to the caller.
      privateKey = PKFactory.createShroudedPK(
          PKFactory.createPK(internalPrivateKey),
          password,
          2);
      internalPrivateKey = null;
      keygen = null;
      return pair;
    }
    catch(Exception e)
    {
      // Every failure here is reported as AXSecurityException, including an algorithm that neither
      // provider lookup knows.
      throw new AXSecurityException(e);
    }
  }

  /**
   * Generate a Self-Signed Certificate that is compatible with PKIX.
   */
  @Override
  public Cert generateSelfSignedCert(
      char[] password,
      int keysize,
      String alg,
      DN dn,
      Date notBefore,
      Date notAfter,
      BigInteger serialNumber
  ) throws AXSecurityException {

    // pick the proper algorithm
    AlgorithmIdentifier signatureAlgorithm;
    // Unlike generateCSR, this method checks the algorithm before any key is generated, so an
    // unsupported name leaves the stored private key untouched.
    if (alg.equalsIgnoreCase("RSA")) {
      signatureAlgorithm = SHA2withRSA;
    } else if (alg.equalsIgnoreCase("DSA")) {
      signatureAlgorithm = SHA1withDSA;
    } else {
      throw new AXSecurityException("unrecognized key algorithm: " + alg);
    }

    // generate keypair
    KeyPair pair = generateKeyPair(password, keysize, alg);

    try {
      // encode pk in SubjectPublicKeyInfo structure
      SubjectPublicKeyInfo subjectPublicKeyInfo = (SubjectPublicKeyInfo)
        SubjectPublicKeyInfo.ASN1.decode(pair.getPublic().getEncoded());

      // wrap the subject name of the new cert
      Name subject = new Name(dn.toString());
      // The issuer equals the subject, and the certificate is signed with the pair's own private
      // key, which together make it self-signed.
      Name issuer = subject;

      // set the cert validity dates
      Validity validity = new Validity(notBefore, notAfter);

      // set cert extensions
      List<Extension> extensionList = new ArrayList<Extension>();

      // set the main Key Usage extension
      boolean[] keyUsage = new boolean[9];
      // digitalSignature(0),
      // nonRepudiation(1)Content Comittment,
      // keyEncipherment(2),
      // dataEncipherment(3),
      // keyAgreement(4),
      // keyCertSign(5),
      // cRLSign(6),
      // encipherOnly(7),
      // decipherOnly(8)
      keyUsage[0]=true; keyUsage[1]=true; keyUsage[2]=true; keyUsage[3]=true;
      // Sets bits 0, 1, 2, 3, 5 and 6 and leaves 4, 7 and 8 false. The extension is marked
      // critical.
      keyUsage[5]=true; keyUsage[6]=true;
      extensionList.add(
        // add the extension (OID, criticality, value);
        new Extension("2.5.29.15", true, new KeyUsage(keyUsage))
      );

      // set the basic constraints
      byte[] basicConstraints = {0x30, 0x00};
      // Basic constraints are added as a non-critical extension built from the fixed two-byte
      // encoding above.
      extensionList.add(
        new Extension("2.5.29.19", false, new BasicConstraints(basicConstraints))
      );

      // set the Subject Alt Name extension if applicable
      String emailAddress = dn.getAttributeValue("EMAILADDRESS");
      // A Subject Alternative Name is added only when the DN carries an EMAILADDRESS attribute;
      // the address is stored as a general name with tag 1.
      if (emailAddress != null) {
        GeneralNames altNames = new GeneralNames();
        altNames.addName(new GeneralName(1, emailAddress));
        extensionList.add(new Extension("2.5.29.17", false,
            new AlternativeName(true, altNames)));
      }

      // Set the Subject Key Identifier as the SHA-1 digest of the
      // subject public key.
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.reset();
      byte[] pkbytes = subjectPublicKeyInfo.getSubjectPublicKey();
      // The identifier is the digest of the raw public key bits, not of the whole
      // SubjectPublicKeyInfo, which gives a 20-byte value.
      byte[] digest = md.digest(pkbytes);
      extensionList.add(
        new Extension("2.5.29.14", false, new SubjectKeyIdentifier(digest))
      );

      // Create the enriched extensions object
      Extensions extensions = new Extensions(extensionList);

      // create TBSCertificate, which is the bulk payload that is signed
      TBSCertificate tbsCertificate = new TBSCertificate(
          2, // set V3 certificate
          serialNumber, // serial number
          signatureAlgorithm, // signatureAlgorithm
          issuer,
          validity,
          subject,
          subjectPublicKeyInfo,
          null,
          null,
          extensions);

      // encode the TBSCertificate and signatureAlgorithm into a signature
      Signature signature = Signature.getInstance(
          signatureAlgorithm.getAlgorithm()
      );
      // The same identifier goes into both the TBSCertificate and the outer Certificate. Here the
      // Signature is looked up by getAlgorithm(), whereas generateCSR uses getAlgorithmName().
      signature.initSign(pair.getPrivate());
      signature.update(tbsCertificate.getEncoded());
      byte[] signatureValue = signature.sign();

      // assemble the signed certificate
      Certificate certificate = new Certificate(
          tbsCertificate, signatureAlgorithm, signatureValue);

      // convert the DER-encoded byte array to a Java Certificate and return
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      // Re-parses the Harmony DER encoding through the standard X.509 factory so callers receive
      // an ordinary X509Certificate wrapped in CertImpl.
      X509Certificate x509Cert =
        (X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(certificate.getEncoded()));
      return new CertImpl(x509Cert);

    } catch (Exception e) {
      // Any failure after key generation is wrapped, including parse and signing errors. The
      // private key stored by generateKeyPair stays replaced even then.
      throw new AXSecurityException(e);
    }
  }

  /**
   * Returns the shrouded key from the most recent generateKeyPair call, or null if none has run.
   */
  public ShroudedPK getPrivateKey()
  {
    return privateKey;
  }

  private PublicKey m_publicKey;
  public PublicKey getPublicKey() {
    return m_publicKey;
  }

}
