/*
 * Holds a list of trusted X.509 certificates as an array, which can be filled from a caller's
 * array or parsed from a stream. Certificates can be appended, looked up by subject name and
 * written out as an encoded certificate path. A certificate factory is created lazily and reused
 * by parsing and writing. invalidate() is called after every change to the list and on dispose.
 */
package com.tibco.security.impl.j2se;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.TrustedCerts;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class TrustedCertsImpl extends com.tibco.security.impl.SimpleTrustedCerts
		implements TrustedCerts 
{
	
	private static final long serialVersionUID = 4538873724920604701L;


	/**
	 * Starts as an empty array, so lookups and writes work before any init call.
	 */
	Cert[] certs = new Cert[0];

	CertificateFactory cf = null;

	/**
	 * Keeps the given array itself as the list, without copying it.
	 */
	public void init(com.tibco.security.Cert[] in)
					throws com.tibco.security.AXSecurityException 
	{
		initCertFactory();
		this.certs = in;
		invalidate();
	}

	public void init(InputStream in,String encoding)
					throws IOException, 
						com.tibco.security.AXSecurityException 
	{
		initCertFactory();
		Collection col=null;
		try 
		{
			// Parses every certificate in the stream; the encoding argument plays no part in
			// reading.
			col = this.cf.generateCertificates(new BufferedInputStream(in));
		} catch (CertificateException e) 
		{
			throw new AXSecurityException(e);
		}
		// Counts the collection first to size the array exactly, then wraps each entry, assuming
		// every entry is an X509Certificate.
		int sz = 0;
		for (Object o : col) 
		{
			sz++;
		}
		this.certs = new Cert[sz];
		Iterator i = col.iterator();
		int j = 0;
		while(i.hasNext()) 
		{
			this.certs[j++] = new CertImpl((X509Certificate) i.next());
		}
		
		invalidate();

	}

	void initCertFactory() throws AXSecurityException 
	{
		if (this.cf == null) 
		{
			try 
			{
				this.cf = CertificateFactory.getInstance("X.509");
			} catch(Exception e) 
			{
				throw new AXSecurityException(e);
			}
		} 
	}

	public void addCertificate(Cert c) 
					throws com.tibco.security.AXSecurityException 
	{
		// Grows by one slot: with 2 certificates, a 3-slot array is built and c goes at index 2.
		Cert[] c1 = new Cert[this.certs.length + 1];
		for (int i = 0; i < this.certs.length ; i++) 
		{
			c1[i] = this.certs[i];
		}
		c1[this.certs.length] = c;
		this.certs = c1;
		invalidate();		
	}

	public Cert[] getCertificateList() 
	{
		return certs;
	}

	public Cert getUserCertificate(String issuer)
					throws com.tibco.security.AXSecurityException 
	{
		synchronized(certs) {
			
			for (int i = 0; i < certs.length; i++) {
				Cert c = certs[i];
				try {
					// Compares the subject name with the argument; a match that is expired or not
					// yet valid is skipped, so the first currently valid match wins and no match
					// throws.
					if (c.getSubjectDN().getName().equals(issuer)) {
						c.getCertificate().checkValidity();
						return c;
					}
					
				} catch (CertificateExpiredException e) {
				} catch (CertificateNotYetValidException e) {
				}
				
			}
			throw new com.tibco.security.AXSecurityException("certificate for issuer "+issuer+" not found.");
		}
	}

	
	public void toPKCS7(OutputStream out) throws IOException, com.tibco.security.AXSecurityException {
		write(out, "PKCS7");
	}
	
	public void write(OutputStream out, String encoding) throws IOException, com.tibco.security.AXSecurityException
	{
		initCertFactory();
		try {
			ArrayList l = new ArrayList(this.certs.length);
			for (Cert c : this.certs) {
				l.add(c.getCertificate());
			}
			// Builds the path in list order and encodes it under the given encoding name; toPKCS7
			// passes "PKCS7".
			out.write(cf.generateCertPath(l).getEncoded(encoding));
		} catch(IOException e2) {
			// I/O errors pass through unchanged, while every other failure is wrapped.
			throw e2;
		} catch(Exception e) {
			throw new AXSecurityException(e);
		}
	}

	public void dispose() 
	{
		invalidate();
	}

}
