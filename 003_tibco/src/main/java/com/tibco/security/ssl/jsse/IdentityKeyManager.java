/*
 * Presents a single Identity to JSSE as a key manager with one alias. The constructor collects the
 * issuers of the identity's signing chain. Every alias choice, for clients, servers and SSLEngine
 * callers alike, returns the fixed alias when the peer names no issuers or names one of those
 * issuers, and null otherwise. The certificate chain and the private key are read from the
 * identity on each call. Identity errors are rethrown as RuntimeException because the key manager
 * methods declare no checked exceptions.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.PK;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public class IdentityKeyManager extends X509ExtendedKeyManager {

    /**
     * The only alias ever offered; getCertificateChain and getPrivateKey ignore the alias they
     * receive.
     */
    private static final String FIXED_ALIAS = "tibcofixed";

    private static final String[] FIXED_ALIASES = { FIXED_ALIAS };
    private final Identity identity;
    /**
     * Holds the issuer of each certificate in the chain; for example, a leaf issued by X and X
     * issued by R give {X, R}, so a peer that names either one matches.
     */
    private final Set<Principal> issuers; // issuers of the identity's signing chain


    public IdentityKeyManager(Identity id) {
        super();
        this.identity = id;
        try {
            Cert[] cc = identity.getSigningCertChain();
            issuers = new HashSet<Principal>(cc.length);
            for (int i=0; i<cc.length; ++i) {
                issuers.add( cc[i].getCertificate().getIssuerX500Principal() );
            }
        }
        catch (AXSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        return matchAlias(issuers);
    }


    /*
     * returns the known alias if find an issuer match, otherwise, returns null.
     * If issuers is null or empty, the known alias is returned.
     */
    private String matchAlias(Principal[] issuers) {
        // A peer that names no acceptable issuers places no restriction, so the identity is
        // offered anyway.
        if (issuers == null || issuers.length==0)
            return FIXED_ALIAS;


        for (Principal p : issuers) {
            if ( this.issuers.contains(p) )
                return FIXED_ALIAS;
        }
        return null;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        return matchAlias(issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        try {
            return CertUtils.convertCertificateList(identity.getSigningCertChain());
        }
        catch (AXSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // Returns null rather than an empty array when nothing matches.
        return matchAlias(issuers) == null ? null : FIXED_ALIASES;
    }

    public PrivateKey getPrivateKey(String alias) {
        try {
            PK pk = identity.getSigningKey();
            // Yields no key when the identity has no signing key.
            return pk == null ?null : pk.getPrivateKey();
        }
        catch (AXSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return matchAlias(issuers) == null ? null : FIXED_ALIASES;
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine engine) {
        return matchAlias(issuers);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers,
            SSLEngine engine) {
        return matchAlias(issuers);
    }
}
