/*
 * Wraps an IAIK X509Certificate behind the Cert interface. The certificate is loaded from a
 * stream, a JDK certificate or an existing IAIK object. The wrapper exposes its DNs, fingerprint,
 * encoding and single subject name parts. Every accessor reads the one cert field, which stays
 * null until a constructor or init sets it.
 */
package com.tibco.security.impl.entrust61;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;

public class CertImpl implements Cert
{
	private static final long serialVersionUID = -5244090987942002657L;
	X509Certificate cert=null;
	
	public CertImpl()
	{
	}
	
	protected CertImpl(X509Certificate iaikcert)
	throws AXSecurityException
	{
		cert=iaikcert;
	}
	
	public void init(InputStream is) throws IOException, AXSecurityException
	{
		try
		{
			cert=new X509Certificate(is);
	   	}
		catch(Exception e)
		{
			throw new AXSecurityException(e);
		}
	}
	
	public void init(java.security.cert.X509Certificate jdkcert) 
	throws AXSecurityException
	{
		try
		{
		    // An IAIK certificate is reused as is; any other JDK certificate is re-parsed from its
		    // encoding.
		    if(jdkcert instanceof X509Certificate)
		        cert=(X509Certificate)jdkcert;
		    else
			    cert=new X509Certificate(jdkcert.getEncoded());
		}
		catch(Exception e)
		{
			throw new AXSecurityException(e);
		}
	}

	public void init(Object in) throws AXSecurityException
	{
		if (in instanceof X509Certificate)
			cert=(X509Certificate)in;
		else throw new AXSecurityException
			("Unsupported object type "+ in.getClass());	
	}

	public java.security.cert.X509Certificate getCertificate()
	throws AXSecurityException
	{
		return cert;
	}

        public java.lang.Object getContents()
        throws AXSecurityException
        {
		return cert;
	}
	
	
	
	public Principal getIssuerDN()
	{
		// getCertificate throws nothing in this class, but the declared AXSecurityException is
		// caught and turned into a null result.
		try
		{
			return getCertificate().getIssuerDN();
		}
		catch(AXSecurityException e)
		{
			return null;
		}
	}

	public Principal getSubjectDN()
	{
		try
		{
			return getCertificate().getSubjectDN();
		}
		catch(AXSecurityException e)
		{
			return null;
		}
	}



    public byte[] getFingerprint()
    {
		return cert.getFingerprint();
	}


	public String getRDNFromSubject(String rdn)
	throws AXSecurityException
	{
		// Casts the subject principal to an IAIK Name; matching is exact and case-sensitive, so
		// "cn" is rejected, and the seven accepted parts are the same ones CSRImpl.toName writes.
		Name name=(Name)getSubjectDN();

		if(rdn.equals("CN"))
		{
			return name.getRDN(ObjectID.commonName);
		}
		else if(rdn.equals("C"))
		{
			return name.getRDN(ObjectID.country);
		}
		else if(rdn.equals("ST"))
		{
			return name.getRDN(ObjectID.stateOrProvince);
		}
		else if(rdn.equals("O"))
		{
			return name.getRDN(ObjectID.organization);
		}
		else if(rdn.equals("L"))
		{
			return name.getRDN(ObjectID.locality);
		}
		else if(rdn.equals("OU"))
		{
			return name.getRDN(ObjectID.organizationalUnit);
		}
		else if(rdn.equals("EMAILADDRESS"))
		{
			return name.getRDN(ObjectID.emailAddress);
		}
		else
		{
			throw new AXSecurityException("not a recognized name part: "+rdn);
		}
	}


	public byte[] getEncoded() throws AXSecurityException
	{
		try
		{
			return cert.getEncoded();
		}
		catch(CertificateEncodingException e)
		{
			throw new AXSecurityException(e);
		}
	}

	public boolean equals(Object rhs)
	{
		if(!(rhs instanceof CertImpl))
			return false;
		// Two wrappers are equal when their certificates are equal by the IAIK certificate's own
		// equals.
		return ((CertImpl)rhs).cert.equals(cert);
	}

	public int hashCode()
	{
		// An empty wrapper hashes to 0 instead of failing.
		return cert == null ? 0 : cert.hashCode();
	}

	public String toString()
	{
		if(cert==null)
			return super.toString()+"<EMPTY>";
		return cert.toString();
	}

}
