package com.tibco.security.impl.entrust61;

import com.entrust.toolkit.exceptions.ExtensionException;
import com.entrust.toolkit.x509.CertVerifier;
import com.entrust.toolkit.x509.certstore.CertificateGraph;
import com.entrust.toolkit.x509.testlets.ExtensionTester;

import iaik.asn1.ObjectID;
import iaik.x509.SimpleChainVerifier;
import iaik.x509.V3Extension;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CRLNumber;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeBaseUrl;
import iaik.x509.extensions.netscape.NetscapeCaPolicyUrl;
import iaik.x509.extensions.netscape.NetscapeCaRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeCertRenewalUrl;
import iaik.x509.extensions.netscape.NetscapeComment;
import iaik.x509.extensions.netscape.NetscapeRevocationUrl;
import iaik.x509.extensions.netscape.NetscapeSSLServerName;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

// Chain verifier that accepts a set of known extensions and hands
// unknown critical extensions to the Entrust extension tester
class ExtensionChainVerifier extends SimpleChainVerifier
{
	private static final long VERSION_ID = 1L;

	/**
	 * Index 0 is the end-entity certificate and the last index is the root. Certificates that are
	 * not IAIK objects are not checked at all.
	 */
	protected void checkExtensions(X509Certificate[] chain,int index)
	throws CertificateException
	{
		boolean bUnknownCriticalExtensionsFound = false;

		// set to true, if a basic constraint extension is found
		boolean basicConstraintsFound = false;

		if (!(chain[index] instanceof iaik.x509.X509Certificate))
		{
			return;
		}

		iaik.x509.X509Certificate cert=(iaik.x509.X509Certificate)chain[index];

		// The null check covers certificates whose extension list comes back null.
		for(Enumeration exenum=cert.listExtensions();
			exenum!=null&&exenum.hasMoreElements();)
		{
			V3Extension vext=(V3Extension)exenum.nextElement(); 
			ObjectID oid=vext.getObjectID();
			
			if(oid.equals(BasicConstraints.oid))
			{
				basicConstraintsFound = true; 
				BasicConstraints bc=(BasicConstraints)vext;
				// check if certificate is marked as CA certificate
				if(!bc.ca())
				{
					// if this is not the first certificate in the chain
					// throw an exception
					if(index!=0)
						throw new CertificateException
								("Extension error: certificate at index "+
									index+" is marked as non-CA certificate");
				}
				else
				{       
                    				// the certificate at index zero must not be a CA certificate
				    	if(index==0)
						throw new CertificateException
							("Extension error: certificate at index 0 is marked CA certificate");
				    	// A value of -1 means no path length limit, otherwise it bounds the
				    	// certificates below this CA. Example: at index 3 a pathLen of 1 is under
				    	// 2 and fails.
				    	int pathLen=bc.getPathLenConstraint();
					if(pathLen!=-1 && pathLen < index-1)
							throw new CertificateException("Extension error: pathLenConstraint violated!");
				}
			}
			else if(oid.equals(KeyUsage.oid))
			{
                   			// CA certificates above index 0 need the keyCertSign bit.
                   			KeyUsage ku=(KeyUsage)vext;
                    			// 0x20: keyCertSign
                    			if(index>0 && (ku.get() & 0x20) == 0)
                            			throw new CertificateException("Extension error: keyusage does not allow certificate signing");
                		}
			else if(oid.equals(AuthorityKeyIdentifier.oid) ||
						oid.equals(CRLDistributionPoints.oid) ||
						oid.equals(CRLNumber.oid) ||
						oid.equals(ExtendedKeyUsage.oid) ||
						oid.equals(IssuerAltName.oid) ||
						oid.equals(PolicyMappings.oid) ||
						oid.equals(ReasonCode.oid) ||
						oid.equals(PolicyConstraints.oid) ||
						oid.equals(SubjectAltName.oid) ||
						oid.equals(SubjectKeyIdentifier.oid) ||

						oid.equals(NetscapeBaseUrl.oid) ||
						oid.equals(NetscapeCaPolicyUrl.oid) ||
						oid.equals(NetscapeCaRevocationUrl.oid) ||
						oid.equals(NetscapeCertRenewalUrl.oid) ||
						oid.equals(NetscapeComment.oid) ||
						oid.equals(NetscapeRevocationUrl.oid) ||
						oid.equals(NetscapeSSLServerName.oid) )
			{
				// we support these extensions and will not
				// complain about them during validation
			}
			else
			{
				// unknown extension, if it is marked critical
				// then complain about an unknown critical
				// extension, otherwise ignore it.
				if(vext.isCritical())
                			{
					bUnknownCriticalExtensionsFound = true;
            			}
			}
		}
		// specific checks
		// if the basic constraints extension was not found
		// we must fail
		if(basicConstraintsFound==false && index>0)
		{
			// only v3 certificates are required to carry the extension
			if (cert.getVersion() >= 3) {
			throw new CertificateException
				  ("Extension error: Certificate "+(index+1)+
					" does not have a basic constraints extension!");
			}
		}

		// additional step is required for unknown critical extension.
		if (bUnknownCriticalExtensionsFound)
		{
			try
			{
				// The tester is built against the last certificate in the chain, taken as the
				// root.
				X509Certificate rootCert = chain[chain.length-1];

				ExtensionTester entrustExtensionTester = 
					new ExtensionTester(new CertVerifier((iaik.x509.X509Certificate)rootCert,null,null));

				iaik.x509.X509Certificate[] path = 
					new iaik.x509.X509Certificate[chain.length];
				// Assumes every chain element is an IAIK certificate. Any other type fails with
				// ArrayStoreException.
				System.arraycopy(chain,0,path,0,chain.length);

				entrustExtensionTester.validate (path);
			}
			catch(ExtensionException e)
			{
				throw new CertificateException(e);
			}
			finally
			{
				// Clears the shared Entrust certificate graph after each validation, whether it
				// passed or failed.
				CertificateGraph.Graph().clear();
			}
		}
	}// checkExtensions
}
