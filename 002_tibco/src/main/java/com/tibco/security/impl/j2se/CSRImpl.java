/*
 * Generates an RSA or DSA key pair and turns it into either a signed PKCS#10 certification request
 * or a self-signed X.509 v3 certificate, building and encoding the structures with the Harmony
 * ASN.1 classes. Both public generate methods first call generateKeyPair, which stores the private
 * key shrouded under the caller's password and the public key in fields. getPrivateKey and
 * getPublicKey return those fields, so they are null until a key pair has been generated, and each
 * later generation overwrites them. Failures in either generate method surface as
 * AXSecurityException.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.DN;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.ooOO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import org.apache.harmony.security.utils.AlgNameMapper;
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

/**
 * This implementation allows for the creation of a certificate signing request (CSR).
 * The returned and generated private key from this class should be kept as a secret.
 */
public class CSRImpl extends CSR {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by generateKeyPair, and replaced on each generation.
     */
    private ShroudedPK privateKey = null;
    private PublicKey m_publicKey;

    /**
     * Builds the request info (version 0, no attributes) from the new public key and the DN, signs
     * its encoding with the new private key, and returns the encoded request. The key pair is
     * generated, and the key fields updated, before algo is checked. A name the provider accepts
     * but this method does not, such as anything other than RSA or DSA, therefore still replaces
     * the stored keys before the exception is thrown.
     */
    @Override
    public byte[] generateCSR( char[] password, int keysize, String algo, DN dn ) throws AXSecurityException {
        //  Generate our private key.
        KeyPair kp = generateKeyPair( password, keysize, algo );

        //  Generate CSR.
        try {
            // Decodes the public key's X.509 encoding into the Harmony SubjectPublicKeyInfo that
            // the request info and the certificate need.
            SubjectPublicKeyInfo spk =
                    (SubjectPublicKeyInfo) SubjectPublicKeyInfo.ASN1.decode( kp.getPublic().getEncoded() );

            // The DN's string form is parsed back into a Harmony Name; a parse failure ends up as
            // AXSecurityException through the catch blocks below.
            Name ourDN = new Name( dn.toString() );

            CertificationRequestInfo encodedCRI = new CertificationRequestInfo( 0, ourDN, spk, null );

            // RSA keys are signed with SHA256withRSA and DSA keys with SHA1withDSA, matched
            // case-insensitively.
            AlgorithmIdentifier signalg = null;
            //	the signature algorithm depends on the key type.
            if ( algo.equalsIgnoreCase( "RSA" ) ) {
                signalg = new AlgorithmIdentifier(
                        AlgNameMapper.map2OID( "SHA256withRSA" ),
                        new byte[]{0x05, 0x00} );
            } else if ( algo.equalsIgnoreCase( "DSA" ) ) {
                signalg = new AlgorithmIdentifier(
                        AlgNameMapper.map2OID( "SHA1withDSA" ),
                        new byte[]{0x05, 0x00} );
            } else
                throw new AXSecurityException( "unrecognized key algorithm: " + algo );

            // The signature is computed over the encoding of the request info, which is the part
            // the request's signature covers.
            Signature s = Signature.getInstance( signalg.getAlgorithmName() );
            s.initSign( kp.getPrivate() );
            s.update( encodedCRI.getEncoded() );
            CertificationRequest kpgenSign =
                    new CertificationRequest( encodedCRI, signalg, s.sign() );

            return kpgenSign.getEncoded();
        } catch ( NoSuchAlgorithmException e ) {
            throw new AXSecurityException( e );
        } catch ( IOException e ) {
            throw new AXSecurityException( e );
        } catch ( InvalidKeyException e ) {
            throw new AXSecurityException( e );
        } catch ( SignatureException e ) {
            throw new AXSecurityException( e );
        }
    }

    /**
     * Package-private helper shared by both generate methods. It tries the provider named by
     * getJCEProvider(0) first and falls back to the default provider lookup when that provider
     * lacks the algorithm.
     */
    KeyPair generateKeyPair( char[] password, int keysize, String algo ) throws AXSecurityException {
        try {
            ooOO factory = ooOO.getInstance();
            String target = factory.getJCEProvider( 0 );
            KeyPairGenerator kpg = null;
            try {
                // Only NoSuchAlgorithmException triggers the fallback. Any other failure, such as
                // an unknown provider name, reaches the outer catch.
                kpg = KeyPairGenerator.getInstance( algo, target );
            } catch ( NoSuchAlgorithmException e ) {
                logger.debug( target + "doesn't have " + algo );
                kpg = KeyPairGenerator.getInstance( algo );
            }
            // keysize is passed straight to initialize, so a size the generator rejects fails here
            // and is wrapped as AXSecurityException.
            kpg.initialize( keysize );
            KeyPair kp = kpg.generateKeyPair();
            // The private key is kept only in shrouded form under the caller's password. The
            // returned KeyPair still carries the plain private key, which the callers use for
            // signing.
            privateKey = PKFactory.createShroudedPK( PKFactory.createPK( kp.getPrivate() ), password, 2 );
            m_publicKey = kp.getPublic();
            factory = null;
            return kp;
        } catch ( Exception e ) {
            throw new AXSecurityException( e );
        }
    }

    /**
     * Creates a key pair and a self-signed X.509 v3 certificate for it, with dn as both issuer and
     * subject and the given validity dates and serial number, and returns it wrapped in CertImpl.
     * The stored key fields are updated as in generateCSR. Unlike generateCSR, this method checks
     * the algorithm before any key is generated.
     */
    @Override
    public Cert generateSelfSignedCert( char[] password,
                                        int keysize,
                                        String algo,
                                        DN dn,
                                        Date validityLeftBoundary,
                                        Date validityRightBoundary,
                                        BigInteger serialNumber ) throws AXSecurityException {

        AlgorithmIdentifier signalg = null;
        //	the signature algorithm depends on the key type.
        if ( algo.equalsIgnoreCase( "RSA" ) ) {
            signalg = new AlgorithmIdentifier(
                    AlgNameMapper.map2OID( "SHA256withRSA" ),
                    new byte[]{0x05, 0x00} );
        } else if ( algo.equalsIgnoreCase( "DSA" ) ) {
            signalg = new AlgorithmIdentifier(
                    AlgNameMapper.map2OID( "SHA1withDSA" ),
                    new byte[]{0x05, 0x00} );
        } else
            throw new AXSecurityException( "unrecognized key algorithm: " + algo );

        //  Generate our private key.
        KeyPair kp = generateKeyPair( password, keysize, algo );

        try {
            SubjectPublicKeyInfo spk =
                    (SubjectPublicKeyInfo) SubjectPublicKeyInfo.ASN1.decode( kp.getPublic().getEncoded() );

            Name ourDN = new Name( dn.toString() );

            // Both dates are used as given; nothing here checks that the start precedes the end.
            Validity validity = new Validity( validityLeftBoundary, validityRightBoundary );

            // Extensions are collected in this order: key usage, basic constraints, the optional
            // subject alternative name, then the subject key identifier.
            List<Extension> exList = new ArrayList<Extension>();
            {
                {/*
                     * key usage: digitalSignature, nonRepudiation, keyEncipherment,
                     * dataEncipherment, keyCertSign, cRLSign
                     */
                    boolean[] eventsList = new boolean[9];
                    // Six of the nine flags are set, indices 0 to 3, 5 and 6; index 4 and indices
                    // 7 and 8 stay false.
                    eventsList[0] = true;
                    eventsList[1] = true;
                    eventsList[2] = true;
                    eventsList[3] = true;
                    eventsList[5] = true;
                    eventsList[6] = true;
                    KeyUsage keyusage = new KeyUsage( eventsList );
                    // The key usage extension is marked critical; the other three are added as
                    // non-critical.
                    Extension extension0 = new Extension( "2.5.29.15", true, keyusage );
                    exList.add( extension0 );
                }
                {/*
					 * basic constraints extension of non-ca
					 */
                    BasicConstraints basicc = new BasicConstraints( false, -1 );
                    // cA false with a path length of -1 marks the certificate as an end entity
                    // with no path length limit.
                    Extension extension0 = new Extension( "2.5.29.19", false, basicc );
                    exList.add( extension0 );
                }
                {
                    // The alternative name is added only when the DN has an EMAILADDRESS
                    // attribute; otherwise the extension is left out entirely.
                    String emailaddress = dn.getAttributeValue( "EMAILADDRESS" );
                    if ( emailaddress != null ) {
                        //	subject alternative name with an rfc822 name (tag 1)
                        GeneralNames gnames = new GeneralNames();
                        GeneralName gname = new GeneralName( 1, emailaddress );
                        gnames.addName( gname );
                        AlternativeName aname = new AlternativeName( true, gnames );
                        Extension extension = new Extension( "2.5.29.17", false, aname );
                        exList.add( extension );
                    }
                }
                {/*
					 * adding subject key identifier extension.
					 */
                    MessageDigest dgt = MessageDigest.getInstance( "SHA" );
                    dgt.reset();
                    // The identifier is the SHA-1 digest of the raw subject public key bits only,
                    // not of the whole SubjectPublicKeyInfo encoding.
                    byte[] hashedPublicKey = dgt.digest( spk.getSubjectPublicKey() );
                    Extension extension0 = new Extension( "2.5.29.14", false,
                            new SubjectKeyIdentifier( hashedPublicKey ) );
                    exList.add( extension0 );
                }
            }
            Extensions extensions = new Extensions( exList );
            // version 2 means an X.509 v3 certificate
            TBSCertificate tbsCert = new TBSCertificate(
                    2, serialNumber, signalg, ourDN, validity, ourDN, spk, null, null, extensions );

            // The same algorithm identifier is placed in the TBS structure and in the outer
            // certificate. The signature covers the encoding of the TBS part.
            Signature s = Signature.getInstance( signalg.getAlgorithm() );
            s.initSign( kp.getPrivate() );
            s.update( tbsCert.getEncoded() );
            byte[] signed = s.sign();
            //	next step is to read the byte[] into a "real" X509 certificate type.
            Certificate cert_pojo = new Certificate(
                    tbsCert,
                    signalg,
                    signed );
            // Encoding the Harmony Certificate and parsing it back through the standard X.509
            // CertificateFactory yields a java.security.cert.X509Certificate for CertImpl to wrap.
            CertificateFactory cf = CertificateFactory.getInstance( "X509" );
            ByteArrayInputStream bis = new ByteArrayInputStream( cert_pojo.getEncoded() );
            X509Certificate cert_j2se = (X509Certificate) cf.generateCertificate( bis );
            //	retrieve our representation for the user
            return new CertImpl( cert_j2se );
        } catch ( Exception e ) {
            // Any failure, including a digest or signature algorithm that is not available,
            // becomes AXSecurityException. The key fields still hold the newly generated keys even
            // when building the certificate fails.
            throw new AXSecurityException( e );
        }
    }

    /**
     * Returns null until a key pair has been generated.
     */
    @Override
    public ShroudedPK getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns null until a key pair has been generated, and otherwise the public half of the most
     * recent pair.
     */
    @Override
    public PublicKey getPublicKey() {
        return m_publicKey;
    }

}
