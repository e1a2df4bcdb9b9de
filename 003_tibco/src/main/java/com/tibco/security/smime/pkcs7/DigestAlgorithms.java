package com.tibco.security.smime.pkcs7;

import com.tibco.security.AXSecurityException;

import iaik.asn1.structures.AlgorithmID;

/**
 * Holds the supported digests under short names, which toString and getName return in place of the
 * iaik names.
 */
class DigestAlgorithms
{
   /**
    * AlgorithmID that reports a short name.
    */
   static class NamedDigestAlgorithm extends AlgorithmID {

      private final String algorithmName;

      public NamedDigestAlgorithm(String name, AlgorithmID delegate) {
         super(delegate.getAlgorithm(), name);
         algorithmName = name;
      }

      public String getName() {
         return algorithmName;
      }

      public String toString () {
         return algorithmName;
      }
   }

   /**
    * MD5 digest.
    */
   static final AlgorithmID md5 = new NamedDigestAlgorithm("md5", AlgorithmID.md5);

   /**
    * SHA1 digest.
    */
   static final AlgorithmID sha1 = new NamedDigestAlgorithm("sha1", AlgorithmID.sha1);

   /**
    * SHA256 digest.
    */
   static final AlgorithmID sha256 = new NamedDigestAlgorithm("sha256", AlgorithmID.sha256);

   /**
    * SHA384 digest.
    */
   static final AlgorithmID sha384 = new NamedDigestAlgorithm("sha384", AlgorithmID.sha384);

   /**
    * SHA512 digest.
    */
   static final AlgorithmID sha512 = new NamedDigestAlgorithm("sha512", AlgorithmID.sha512);


   /**
    * Ordered list of available message digest algorithms: sha1 first, md5 last.
    */ 
   private static final AlgorithmID [] ordered = new AlgorithmID [] {sha1, sha256, sha384, sha512, md5};


   static AlgorithmID [] getAlgorithms() {
      return ordered;
   }


   /**
    * Return the AlgorithmID for the given digest name.
    * @param name the digest name, case-insensitive
    * @return the matching AlgorithmID
    * @throws AXSecurityException if the digest algorithm is not supported
    */
   static AlgorithmID getByName(String name) throws AXSecurityException {
      // The match ignores case; "SHA" is also taken as SHA1. A null name throws
      // NullPointerException, not AXSecurityException.
      String search = name.toUpperCase();
      if(search.equals("SHA1") || search.equals("SHA"))
         return DigestAlgorithms.sha1;
      else if(search.equals("MD5"))
         return DigestAlgorithms.md5;
      else if(search.equals("SHA256"))
         return DigestAlgorithms.sha256;
      else if(search.equals("SHA384"))
         return DigestAlgorithms.sha384;
      else if(search.equals("SHA512"))
         return DigestAlgorithms.sha512;
      else throw new AXSecurityException("unsupported message digest algorithm: " + search);
   }
}
