/*
 * Narrows a list of enabled TLS cipher suite names using substring tests. It always drops NULL and
 * EXPORT suites. It drops 256-bit suites when the JCE policy limits key length, and RC4, DES and
 * IDEA suites when FIPS mode is on.
 */
package com.tibco.security.providers;

import com.tibco.security.TIBCOSecurity;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CipherSuiteFilter {
    
    private static final Logger logger = LoggerFactory.getLogger("com.tibco.security.providers");

    static String[] filterCipherSuites(String[] enabledCipherSuites) {
        try {
            // without unlimited-strength JCE policy, 256-bit suites are excluded
            boolean unlimited =  Integer.MAX_VALUE == Cipher.getMaxAllowedKeyLength("*");
            
            boolean fipsMode = TIBCOSecurity.getFIPSMode();
            
            ArrayList<String> al = new ArrayList<String>(enabledCipherSuites.length);
            for (String es : enabledCipherSuites) {
                // The checks run in order, so only the first matching reason is logged. For
                // example, TLS_RSA_WITH_AES_256_CBC_SHA is dropped under a limited policy without
                // the NULL or EXPORT tests being reached.
                if (es.contains("256") && !unlimited) {
                    logger.debug("EXCLUDE as not unlimited " + es);
                } else if (es.contains("NULL")) {
                    logger.debug("EXCLUDE as NULL " + es);
                } else if (es.contains("EXPORT")) {
                    logger.debug("EXCLUDE as EXPORT " + es);
                } else if (fipsMode && (es.contains("RC4") || es.contains("_DES") || es.contains("_IDEA"))) {
                    logger.debug("EXCLUDE since in FIPS mode " + es);
                } else {
                    al.add(es);
                }
            }
            // An empty result is only logged, and the empty array is still returned.
            if (al.isEmpty()) {
                logger.error("narrowed " + Arrays.toString(enabledCipherSuites) + " to empty?!");
            }
            enabledCipherSuites = al.toArray(new String[al.size()]);   
        } catch (NoSuchAlgorithmException e) {
            logger.info(e.toString(), e);
        }
        return enabledCipherSuites;
    }
    
}
