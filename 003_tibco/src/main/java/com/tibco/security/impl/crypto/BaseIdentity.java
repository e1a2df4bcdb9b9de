package com.tibco.security.impl.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.TrustedCertsFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A specialized <tt>PKI</tt> that is also associated with a list of certificates - see {@link Identity Identity}.
 * @see PK
 * @see Cert
 * @see Cert#getSubjectName() Subject Name
 */
public abstract class BaseIdentity implements Identity {

    // default logger that logs to slf4j
    protected static final Logger LOG = LoggerFactory.getLogger("com.tibco.security.impl.np." + "BaseIdentity");

	/**
	 * Result of extractCredentials. Any field may be null, and the two chains may refer to the
	 * same array.
	 */
	protected class CredentialBundle
	{
		public Cert[] signingChain;
		public Cert[] encryptionChain;
		public PK signingKey;
		public PK encryptionKey;
	}

	// format types
    protected static final int FORMAT_UNKNOWN = 0;
	protected static final int FORMAT_DER = 1;
	protected static final int FORMAT_PEM = 2;
	protected static final int FORMAT_PKCS7 = 3;
    protected static final int FORMAT_PKCS7_CHAIN = 4;
    protected static final int FORMAT_PKCS12 = 5;
    protected static final int FORMAT_PKCS12_PEM = 6;
	protected static final int FORMAT_PRIVATE_PEM = 7;
	protected static final int FORMAT_PRIVATE_DER = 8;

    protected String type = null;
	protected KeyStore keyStore = null;

	/**
	 * Build identity key material from the given key store.
	 * @param keystore Key store to build key material from. Optional. 
	 * @param password the password to use for extraction
	 * @param keyStoreType the alias to read, or null to read all aliases
	 * @return built credential material bundle
	 * @throws AXSecurityException any errors
	 */
	protected CredentialBundle extractCredentials( KeyStore keystore, char[] password, String keyStoreType ) throws AXSecurityException
	{
		// A missing key store is not an error: the caller gets null and keyStore is left
		// unchanged.
		if ( keystore == null )
			return null;
			
		// Kept even if extraction below throws or finds no keys.
		keyStore = keystore;

		CredentialBundle bundle = new CredentialBundle();
		X509Certificate[] tmpCerts = (X509Certificate[])null;
		PrivateKey signKey = null;
		PrivateKey encKey = null;
	    X509Certificate[] signingChain = (X509Certificate[])null;
	    X509Certificate[] encryptionChain = (X509Certificate[])null;
		
		try
		{
			// instantiate lists for the certificate chains
			ArrayList signList = new ArrayList();
			ArrayList encList = new ArrayList();
				
			// look for signing key, encryption key and certificates for each key
			Enumeration keys = keyStoreType == null ? keystore.aliases() : BaseIdentity.singletonEnumeration(keyStoreType);
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
	
				// skip entries that are not key entries
				if (! keystore.isKeyEntry(key))
					continue;
	
				PrivateKey privKey = (PrivateKey) keystore.getKey(key, password);
	
				// collect certs into arrays
				Certificate[] certChain = (Certificate[]) keystore.getCertificateChain(key);
	
				// A key entry without a certificate chain contributes no key and no chain.
				if (certChain != null)
				{
					// check for sign cert
					if (isSigningCert(CertFactory.createCert((X509Certificate) certChain[0])))
					{
						signKey = privKey;
						signList.clear();
						for (int x=0; x < certChain.length; x++)
							signList.add(certChain[x]);
					}
		
					// check for encryption cert
					if (isEncryptionCert(CertFactory.createCert((X509Certificate) certChain[0])))
					{
						encKey = privKey;
						encList.clear();
						for (int x=0; x < certChain.length; x++)
							encList.add(certChain[x]);
					}
				}
			}
			
			if (signList.isEmpty())
				tmpCerts = null;
			else
				tmpCerts = (X509Certificate[]) signList.toArray(new X509Certificate[signList.size()]);
		
			// if a pair of keys and the same cert, then share the signing chain
			if (!encList.isEmpty() && (tmpCerts != null) && ((Certificate) encList.get(0)).equals(signList.get(0)))
				{
					// Reuses the signing array instead of converting a second copy of an identical
					// chain.
					encryptionChain = tmpCerts;
				}
			else if (!encList.isEmpty())
				{
					encryptionChain = (X509Certificate[]) encList.toArray(new X509Certificate[encList.size()]);
				}
		}
		catch( Exception e )
		{
		    // Wraps every failure, including a wrong password from getKey and a ClassCastException
		    // from a non-X.509 chain.
		    throw new AXSecurityException( e );
		}
		
		bundle.signingChain = tmpCerts==null?null:CertUtils.convertCertificateList(tmpCerts);
		bundle.encryptionChain = encryptionChain==null?null:CertUtils.convertCertificateList(encryptionChain);
		bundle.signingKey = signKey==null?null:PKFactory.createPK(signKey);
		bundle.encryptionKey = encKey==null?null:PKFactory.createPK(encKey);

        // Succeeds if at least one key was found. A keystore with only trusted-certificate entries
        // ends here.
        if( signKey==null
            && encKey==null )
        {
        	LOG.info("No keys found in keystore" +
                (keyStoreType==null?
                    "":" for '"+keyStoreType+"'"));

            throw new AXSecurityException("No keys found in keystore" +
                (keyStoreType==null?
                    "":" for '"+keyStoreType+"'"));
        }		
		
		return bundle;
	}

	/**
	 * Test if the given certificate is a signing cert
	 * (digitalSignature or nonRepudiation key usage).
	 */
	protected boolean isSigningCert(Cert cert) throws AXSecurityException {
		// Index 0 is digitalSignature and 1 is nonRepudiation in the X.509 KeyUsage bit order
		// returned by getKeyUsage.
		return hasKeyUsage(cert, 0) ||
				hasKeyUsage(cert, 1);
	}

	// returns an Enumeration of a single specified item
	private static <T> Enumeration<T> singletonEnumeration( final T x )
	{
		// Single-use: yields x exactly once, then throws NoSuchElementException like a drained
		// enumeration.
		return new Enumeration<T>() {
			boolean consumed = false;
			public boolean hasMoreElements() { return !consumed; }

			public T nextElement() {
				if (consumed) throw new NoSuchElementException();
				consumed = true;
				return x;
			}
		};
	}	
	
	/**
	 * Test if the given certificate is an encryption cert
	 * (dataEncipherment or keyEncipherment key usage).
	 */
	protected boolean isEncryptionCert(Cert cert) throws AXSecurityException
	{
		// Index 2 is keyEncipherment and 3 is dataEncipherment.
		return hasKeyUsage(cert, 3) ||
				hasKeyUsage(cert, 2);
	}

	/**
	 * Test if the given certificate is a digital signature cert.
	 */
	protected boolean isDigitalSignatureCert(Cert cert) throws AXSecurityException
	{
		return hasKeyUsage(cert, 0);
	}


	/**
	 * Returns true if the certificate supports the indicated key usage.
	 */
	protected boolean hasKeyUsage(Cert cert, int usage) throws AXSecurityException {
		// A certificate without a KeyUsage extension is treated as allowing every usage.
		boolean[] keyUsage = cert.getCertificate().getKeyUsage();

		if (keyUsage == null)
			return true;

		if (keyUsage[usage] == false)	{

			// key usage bit not set: accept only if the extended key usage
			// allows TLS server or client authentication
			try
			{
				Collection keyUsages = cert.getCertificate().getExtendedKeyUsage();

				if (keyUsages == null)
					return false;
				if (keyUsages.contains("1.3.6.1.5.5.7.3.1") ||
					keyUsages.contains("1.3.6.1.5.5.7.3.2"))
					return true;

				return false;
				}
			catch (CertificateParsingException e)
				{
				// An ExtendedKeyUsage extension that cannot be parsed counts as allowing the
				// usage.
				return true;
				}
			}

		return true;
		}

	/**
	 * Buffers the output of export(OutputStream, int, char[]); `something` is the format code.
	 */
	public byte[] export(int something, char[] password) throws AXSecurityException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        export(baos, something, password);
		
		return baos.toByteArray();
	}
	
	/**
	 * Returns chain1's leaf first, then all of chain2 in order, then the rest of chain1 minus
	 * certificates already present. Example: chain1 = [S, CA], chain2 = [E, CA] gives [S, E, CA].
	 * If chain1 is null or the same array as chain2, only chain2 is used.
	 */
	X509Certificate[] buildChain(Cert[] chain1, Cert[] chain2) throws Exception
	{
		ArrayList certsList = new ArrayList();
		int x;
		
		if (chain2 != null )
		{
			for (x = 0; x < chain2.length; x++)
				certsList.add(chain2[x].getCertificate());
		}
		
		if (chain1 != null && chain1 != chain2 )
		{
			// The leaf of chain1 is inserted without a duplicate check.
			certsList.add(0,chain1[0].getCertificate());
			for (x = 1; x < chain1.length; x++)
			{
				X509Certificate certx = chain1[x].getCertificate();
				boolean okToAdd = true;
                Iterator certsListIterator =  certsList.iterator();
				
				while (certsListIterator.hasNext())
				{
					X509Certificate certy = (X509Certificate)certsListIterator.next();
					
					if (certy.equals(certx))
					{
						okToAdd = false;
						break;
					}
				}

				if (okToAdd)
					certsList.add(chain1[x].getCertificate());
			}
		}
		
		return (X509Certificate[]) certsList.toArray(new X509Certificate[certsList.size()]);
	}
	
	/**
	 * Writes this identity in the given FORMAT_* code. A getter that throws leaves its chain null,
	 * so either chain may be missing below.
	 */
	public void export( OutputStream stream, int format, char[] password ) throws AXSecurityException 
    {
       Cert[] encCertChain = (Cert[])null;
       Cert[] signCertChain = (Cert[])null;
       
	   try
	    {
	        encCertChain = this.getEncryptionCertChain();
	    }
	    catch (AXSecurityException e2)
	    {
	        // Do nothing here
	    }
	
	    try
	    {
	        signCertChain = this.getSigningCertChain();
	    }
	    catch (AXSecurityException e2)
	    {
	        //Do nothing here
	    }

	    X509Certificate userCert = null;
	    // The signing leaf is preferred for FORMAT_DER; the encryption leaf is used only without a
	    // signing chain.
	    if( signCertChain!=null )
	        userCert = (X509Certificate)signCertChain[0].getCertificate();
	    else
	        userCert = (X509Certificate)encCertChain[0].getCertificate();
        
		byte[] tmpb = (byte[])null;
		
		try {
			switch( format )
			{
			case FORMAT_DER:
				byte[] dCert = userCert.getEncoded();
				stream.write( dCert, 0, dCert.length );
				break;
				
			case FORMAT_PEM:
				if( signCertChain!=null )
				{
	                byte[] finalCert = SecurityContext.getInstance().derToPem((byte[])signCertChain[0].getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
					stream.write( finalCert, 0, finalCert.length );
				}

				// Reference comparison: a shared chain array is written once, but equal
				// certificates held in separate arrays are written twice.
				if( encCertChain!=null
				    && signCertChain!=encCertChain )
				{
	                byte[] finalCert = SecurityContext.getInstance().derToPem((byte[])encCertChain[0].getEncoded(), "-----BEGIN CERTIFICATE-----", "-----END CERTIFICATE-----");
					stream.write( finalCert, 0, finalCert.length );
				}
				
				break;
				
			case FORMAT_PKCS7:
				{
                    // Holds leaf certificates only; FORMAT_PKCS7_CHAIN adds the issuers.
                    ArrayList pkcs7 = new ArrayList();

					if (signCertChain != null)
					{
						pkcs7.add(signCertChain[0].getCertificate());
					}

                    if (encCertChain != null &&
                        encCertChain != signCertChain)
					{	
						pkcs7.add(encCertChain[0].getCertificate());
					}

	                TrustedCertsFactory.createTrustedCerts(
                        (X509Certificate[])pkcs7.toArray(new X509Certificate[pkcs7.size()]))
	                    .write(stream, "PKCS7" );
				}
				break;
				
            case FORMAT_PKCS7_CHAIN:
                TrustedCertsFactory.createTrustedCerts(
                    buildChain(signCertChain, encCertChain))
                    .write(stream, "PKCS7" );
                break;
                
			case FORMAT_PKCS12:
			case FORMAT_PKCS12_PEM:
				// Both PKCS#12 formats go to the subclass; password is used only here.
				exportKeyMaterial( stream, password );
				break;
				
			default:
				// Caught below and wrapped again in a second AXSecurityException.
				throw new AXSecurityException("invalid export format: "+format);
			}
		}catch(Exception e){
			throw new AXSecurityException(e);
		}
		
	}
	
    /**
     * Writes the private key material of this identity to the given stream.
     * @param stream OutputStream for the output
     * @param password Password for the output
     * @throws IOException IO error occured.
     * @throws AXSecurityException Any errors
     */    
    protected abstract void exportKeyMaterial(
                               OutputStream stream
                             , char[] password )
        throws  IOException
        ,       AXSecurityException;
    
	/* getType()
	 *
	 * Returns the type of this PKI. 
	 * @see PK
	 */
	public String getType() 
    {
	    // Null unless a subclass assigns it.
	    return type;
	}

}
