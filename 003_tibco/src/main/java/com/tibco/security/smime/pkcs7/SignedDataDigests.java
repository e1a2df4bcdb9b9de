/*
 * Pulls the signer's message digest, or the list of embedded certificates, out of a PKCS#7
 * SignedData structure. Each entry point first checks that the ContentInfo read from `data` is
 * non-empty and of type signedData. It then builds a SignedDataStream from `signedData` with every
 * algorithm from DigestAlgorithms, and in explicit (detached) mode feeds it the ContentInfo's
 * inner content through decode. The two methods share only bufferSize, which picks a read buffer
 * from the expected length.
 */
package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

public class SignedDataDigests {

    /**
     * Steps run in a fixed order. Draining the SignedDataStream's input stream lets it digest the
     * content it carries, and only then can decode supply the detached content in explicit mode.
     * After that the signer is picked by issuer and serial number of `verifyWithCert`, so a null
     * `verifyWithCert` or a certificate matching no SignerInfo ends in an exception rather than a
     * null result.
     */
    public static byte[] extractDigest(InputStream signedData,
		  InputStream data, int signedDataLength, Cert verifyWithCert)
      throws Exception 
    {
        byte[] value = null;
		    try 
        {
          ContentInfoStream cis = new ContentInfoStream(data);

          if (!cis.hasContent()) 
          {
            throw new 
                AXSecurityException("ContentInfo is empty");
          }

          if (!cis.getContentType().equals(ObjectID.pkcs7_signedData)) 
			    {
				    throw new AXSecurityException("ContentInfo is wrong type: "
								+ cis.getContentType().getName());
			    }
                       
			    AlgorithmID[] algorithms = DigestAlgorithms.getAlgorithms();
					int bufferLength = SignedDataDigests.bufferSize(signedDataLength);
				  
				  SignedDataStream sds = new SignedDataStream(signedData, 
                                                      algorithms);
				  InputStream dataIn = sds.getInputStream();
				  byte[] buffer = new byte[bufferLength];
				  while ((dataIn.read(buffer)) > 0){};
					
					if(sds.getMode() == SignedDataStream.EXPLICIT) {
				    sds.decode(cis.getContentInputStream());
				  }  
				  
				  SignerInfo [] signerInfos = sds.getSignerInfos();
				  
					if (signerInfos == null || signerInfos.length < 1) {
						throw new AXSecurityException(
								"This SignedData object contains no signatures");
				  }
				  
				  // try to find the signer info for the given cert
			  	SignerInfo signerInfo = null;
			  	IssuerAndSerialNumber ias = new IssuerAndSerialNumber(
				      verifyWithCert.getCertificate());
			  	for (int i=0; i< signerInfos.length;i++) {
				    if(signerInfos[i].getIssuerAndSerialNumber().equals(ias)) {
				  	  signerInfo = signerInfos[i];
						  break;
				    }
			  	}
				  
				  if(signerInfo == null) {
			  	  throw new AXSecurityException(
					    "Couldn't find SignerInfo in signed content");
			  	}
                
        // When the signer has a signed messageDigest attribute, its first value's octets are
        // returned as they are; otherwise the digest is recovered from the encrypted digest with
        // the certificate's public key.
        Attribute md = signerInfo.getAuthenticatedAttribute(ObjectID.messageDigest);
        if (md != null) 
        {
          value = ((OCTET_STRING)(Object)md.getValue()[0]).getWholeValue();
        } 
        else
        {	
				    value = signerInfo.getDigest(verifyWithCert.getCertificate().
				    			getPublicKey(), signerInfo.getEncryptedDigest());
				  }
        return value;
		  }
      catch (IOException ioe) {
			    // Only the message of IO and security exceptions is kept in the
			    // AXSecurityException; parsing exceptions are wrapped whole.
			    throw new AXSecurityException("Error retrieving message digest: " +
                                      ioe.getMessage());
		  }
		  catch (GeneralSecurityException gse) 
      {
        throw new AXSecurityException("Couldn't find Message Digest: " +
                                      gse.getMessage());
      }
      catch (PKCSParsingException pe) {
        throw new AXSecurityException(pe);
      }
		
    }

/**
	 * Retrieve the certificates from the received SignedData data
   */
   public static Cert[] getCertificates(InputStream signedData,
		  InputStream data) 
   throws Exception
   {
		if(data == null) 
		{
      throw new AXSecurityException("no signature provided to verify");
    }
 
    // The stream is rewound to its mark before parsing, so `data` must support mark/reset or reset
    // itself throws an IOException.
    data.reset();
 
	  try 
    {
		  ContentInfoStream cis = new ContentInfoStream(data);
   
      if (!cis.hasContent()) 
	    {
        throw new AXSecurityException("ContentInfo is empty");
      }
				
			if(!cis.getContentType().equals(ObjectID.pkcs7_signedData)) 
			{
				throw new AXSecurityException("ContentInfo is wrong type: "
								+ cis.getContentType().getName());
			}

			AlgorithmID[] algorithms = DigestAlgorithms.getAlgorithms();
						  
			SignedDataStream sds = new SignedDataStream(signedData, 
                                                  algorithms);
			
      if(sds.getMode() == SignedDataStream.EXPLICIT) 
      {
				sds.decode(cis.getContentInputStream());
			} 
				  
			X509Certificate [] certs =
									  sds.getCertificates();
								  
			// A SignedData that carries no certificates yields an empty array, not null, so
			// callers can loop without a null check.
			if(certs == null) 
      {
        /**
         * The cases that have signedData without any certificates
        */
				return  new Cert[0];
			} 
						  
			Cert[] ridcerts = new Cert[certs.length];
					  
			for(int i=0; i<certs.length; i++)
			{
				ridcerts[i]  = CertFactory.createCert((Object) certs[i]);
			}
      
			return ridcerts;
		  
    }
    catch (IOException ioe) 
    {
		  throw new AXSecurityException("Error retrieving message digest: " +
																			    ioe.getMessage());
		}
		catch (GeneralSecurityException gse) 
    {
      throw new AXSecurityException("Couldn't find Message Digest: " +
																				gse.getMessage());
     }
    catch (PKCSParsingException pe) 
    {
      throw new AXSecurityException(pe);
    }
		
  }
    /**
     * Get the buffer size to use for iterative reading.

@param signedDataLength
            the length of data to be read.
@return the buffer size to use.
     */
    protected static int bufferSize(int signedDataLength) 
    {
        // Thresholds are exclusive below and inclusive above: 3000000 gives 8096, 4000000 gives
        // 16192, 25000000 gives 65536 and 25000001 gives 256000; zero or negative lengths fall to
        // the 8096 default.
        int bufferLength = 8096;
        if (signedDataLength > 3000000 && signedDataLength <= 5000000) 
        {
            bufferLength = 16192;
        } 
        else if (signedDataLength > 5000000 && signedDataLength <= 25000000)
        {
            bufferLength = 65536;
        } 
        else if (signedDataLength > 25000000)
        {
            bufferLength = 256000;
        }
        return bufferLength;
    }

}
