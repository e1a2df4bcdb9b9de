/*
 * Generates a new key pair and turns it into either a signed PKCS#10 certificate request or a
 * self-signed X.509 certificate. Both public paths first call generateKeyPair, which stores the
 * private key in password-protected form and returns the clear pair for signing. The subject DN is
 * then mapped with toName, and the self-signed path also adds the extensions from buildExtensions.
 * Public methods synchronize on the object because they share secretKey and the stored request
 * bytes that getPublicKey parses again.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CSR;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.DN;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.impl.SecurityVendor;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class CSRImpl extends CSR implements Serializable
{
    private static final long serialVersionUID = 8069977356861366094L;
    /**
     * Private key from the most recent generation, shrouded with the caller's password; replaced
     * by each call to generateCSR or generateSelfSignedCert.
     */
    ShroudedPK secretKey=null;
	/**
	 * Encoded request from the last successful generateCSR; generateSelfSignedCert leaves it
	 * unchanged.
	 */
	byte mCSRBytes[]=null;
	String keyAlg=null;
	static final int keyStorageAlgorithm=2;

	KeyPair generateKeyPair(char[] keyPassword, int size, String keyAlgorithm)
	throws AXSecurityException
	{
		try
		{
			// The provider is whatever the vendor returns for key management use; an unknown
			// algorithm, provider or key size makes a step here fail and is wrapped as
			// AXSecurityException.
			KeyPairGenerator keygen=
				KeyPairGenerator.getInstance
					(keyAlgorithm, SecurityVendor.getInstance().getJCEProvider(SecurityVendor.KEY_MANAGEMENT));

			keygen.initialize(size);
			KeyPair pair=keygen.generateKeyPair();

			PK clearKey=PKFactory.createPK(pair.getPrivate());
			// The key is stored before the caller has signed anything, so a later failure still
			// leaves the new shrouded key in secretKey.
			secretKey=PKFactory.createShroudedPK(clearKey, keyPassword, keyStorageAlgorithm);
			keygen=null;
			return pair;
		}
		catch(Exception e)
		{
			throw new AXSecurityException(e);
		}
	}

	public synchronized ShroudedPK getPrivateKey()
	{
		return secretKey;
	}

	public synchronized byte[] generateCSR(char[] keyPassword,
		int size, String keyAlgorithm, DN subjectDN)
		throws AXSecurityException
	{
		keyAlg=keyAlgorithm;

		// The pair is generated before the algorithm is checked, so an algorithm other than RSA or
		// DSA fails only after a new key has replaced secretKey.
		KeyPair pair=generateKeyPair(keyPassword, size, keyAlgorithm);

		try
		{
			Name mySubjectName=toName(subjectDN);
			CertificateRequest csrRequest=new CertificateRequest
							(pair.getPublic(), mySubjectName);

			AlgorithmID alg;
			// Only RSA and DSA are signed, RSA with SHA-256 and DSA with SHA-1, and the comparison
			// ignores case.
			if (keyAlgorithm.equalsIgnoreCase("RSA"))
				alg=AlgorithmID.sha256WithRSAEncryption;
			else if (keyAlgorithm.equalsIgnoreCase("DSA"))
				alg=AlgorithmID.dsaWithSHA1;
			else
				throw new AXSecurityException("unrecognized key algorithm: "+keyAlgorithm);

			csrRequest.sign(alg, pair.getPrivate());

			mCSRBytes=csrRequest.toByteArray();

			return mCSRBytes;
		}
		catch(SignatureException e)
		{
			throw new AXSecurityException(e);
		}
		catch(InvalidKeyException e)
		{
			throw new AXSecurityException(e);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new AXSecurityException(e);
		}
	}

	public synchronized Cert generateSelfSignedCert(char[] keyPassword,
		int size, String keyAlgorithm, DN subjectDN,
		Date before, Date after, BigInteger sn)
		throws AXSecurityException
	{
		keyAlg=keyAlgorithm;
		KeyPair pair=generateKeyPair(keyPassword, size, keyAlgorithm);

		try
		{
			Name mySubjectName=toName(subjectDN);

			X509Certificate cert=new X509Certificate();
			cert.setSubjectDN(mySubjectName);
			// Issuer equals subject, which makes the certificate self-signed by the private key of
			// the same pair.
			cert.setIssuerDN(mySubjectName);

			AlgorithmID alg;

			if (keyAlgorithm.equalsIgnoreCase("RSA"))
				alg=AlgorithmID.sha256WithRSAEncryption;
			else if (keyAlgorithm.equalsIgnoreCase("DSA"))
				alg=AlgorithmID.dsaWithSHA1;
			else
				throw new AXSecurityException("unrecognized key algorithm: "+keyAlgorithm);

			cert.setSignatureAlgorithm(alg);
			cert.setValidNotBefore(before);
			cert.setValidNotAfter(after);
			cert.setPublicKey(pair.getPublic());
			cert.setSerialNumber(sn);

			X509Extensions exts=buildExtensions(pair, subjectDN);

			for(Enumeration exenum=exts.listExtensions();exenum.hasMoreElements();)
			{
				cert.addExtension((V3Extension)exenum.nextElement());
			}

			cert.sign(alg, pair.getPrivate());

			return CertFactory.createCert(cert);
		}
		catch(InvalidKeyException e)
		{
			throw new AXSecurityException(e);
		}
		catch(X509ExtensionException e)
		{
			throw new AXSecurityException(e);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new AXSecurityException(e);
		}
		catch(CertificateException e)
		{
			throw new AXSecurityException(e);
		}
	}



	/**
	 * Copies only CN, C, ST, L, O, OU and EMAILADDRESS, in that fixed order, skipping any the DN
	 * lacks; e.g. a DN with O and CN gives a name with CN first, then O. Other attributes are
	 * dropped.
	 */
	static Name toName(DN subjectDN)
	{
		Name mySubjectName=new Name();

		addNameAttribute(mySubjectName, subjectDN.getAttributeValue("CN"), ObjectID.commonName);
		addNameAttribute(mySubjectName, subjectDN.getAttributeValue("C"), ObjectID.country);
		addNameAttribute(mySubjectName, subjectDN.getAttributeValue("ST"), ObjectID.stateOrProvince);
		addNameAttribute(mySubjectName, subjectDN.getAttributeValue("L"), ObjectID.locality);
		addNameAttribute(mySubjectName, subjectDN.getAttributeValue("O"), ObjectID.organization);
		addNameAttribute(mySubjectName, subjectDN.getAttributeValue("OU"), ObjectID.organizationalUnit);
		addNameAttribute(mySubjectName, subjectDN.getAttributeValue("EMAILADDRESS"), ObjectID.emailAddress);

		return mySubjectName;
	}

	private static void addNameAttribute(Name sink, String value, ObjectID oid)
	{
		if (value!=null)
		{
			if(containsNonAscii(value))
				// non-ASCII values are stored as UTF8String
				sink.addRDN(oid, new UTF8String(value));
			else
				sink.addRDN(oid, value);
		}
	}

	private static boolean containsNonAscii(String v)
	{
		// Any character above 127, e.g. the ü in Zürich, counts as non-ASCII; the scan runs from
		// the end, but the result does not depend on direction.
		for(int x=v.length()-1;x>=0;x--)
		{
			if (v.charAt(x)>127)
				return true;
		}
		return false;
	}

	/**
	 * Builds the self-signed certificate's extensions: non-critical basic constraints marking it
	 * as not a CA, a critical key usage with a fixed bit mask, an RFC 822 alternative name when
	 * the DN has an email address, and a subject key identifier from the public key.
	 */
	static X509Extensions buildExtensions(KeyPair pair, DN subjectDN)
	throws X509ExtensionException
	{
		X509Extensions exts=new X509Extensions();

		BasicConstraints basicConstraints=new BasicConstraints(false);
		basicConstraints.setCritical(false);
		exts.addExtension(basicConstraints);

		KeyUsage keyUsage=new KeyUsage(111);
		keyUsage.setCritical(true);
		exts.addExtension(keyUsage);

		String emailAddress=subjectDN.getAttributeValue("EMAILADDRESS");
		if(emailAddress!=null)
		{
			SubjectAltName subjectAltName=new SubjectAltName(new GeneralNames
												(new GeneralName
													(GeneralName.rfc822Name,
													emailAddress)));
			exts.addExtension(subjectAltName);
		}

		try
		{
			SubjectKeyIdentifier skid=new SubjectKeyIdentifier(pair.getPublic());
			exts.addExtension(skid);
		}
		catch(NoSuchAlgorithmException e)
		{
			// If the key identifier can't be computed, the failure is only logged and the
			// certificate is issued without it.
			logger.error(e.toString(), e);
		}
		catch(CodingException e)
		{
			logger.error(e.toString(), e);
		}

		return exts;
	}
	
	public synchronized PublicKey getPublicKey()
	{
		try 
		{
			// Parses the stored request again to get its key; before any generateCSR call, or if
			// parsing fails, the result is null.
			return new CertificateRequest(mCSRBytes).getPublicKey();

		}
		catch(Exception e)
		{
		   return null;
		}		
	}
}
