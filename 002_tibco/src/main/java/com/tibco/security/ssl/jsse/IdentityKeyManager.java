/*
 * Supplies one fixed key alias to the JSSE handshake for a single Identity, whose signing chain
 * and signing key answer every alias query. The constructor records the issuer name of each
 * certificate in that chain. Every choose method and both alias-list methods then go through
 * selectAlias, which accepts a peer's issuer list when it is empty or when it names one of those
 * recorded issuers.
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
     * The only alias ever handed out; getCertificateChain and getPrivateKey ignore the alias they
     * are given.
     */
    private static final String ALIAS = "tibcofixed";
    private static final String[] ALIASES = new String[] { ALIAS };

    private final Identity identity;

    /**
     * Holds issuer names, not subjects: for a leaf signed by an intermediate, the leaf contributes
     * the intermediate's name and the intermediate contributes its own issuer's name.
     */
    private final Set<Principal> issuerPrincipals;

    public IdentityKeyManager(Identity identity) {
        this.identity = identity;
        try {
            Cert[] certs = this.identity.getSigningCertChain();
            this.issuerPrincipals = new HashSet<Principal>(
                    certs.length);
            for (int i = 0; i < certs.length; i++) {
                Cert cert = certs[i];
                this.issuerPrincipals.add(cert.getCertificate()
                        .getIssuerX500Principal());
            }
        } catch (final AXSecurityException e) {
            // Identity failures surface unchecked, so construction fails instead of yielding a
            // manager with no issuers.
            throw new RuntimeException(e);
        }
    }


    @Override
    public String chooseClientAlias(
            final String[] keyTypes, final Principal[] issuers, final Socket socket) {
        return selectAlias(issuers);
    }

    /**
     * Returns null when the peer lists issuers and none is in issuerPrincipals; JSSE reads null as
     * no credentials offered. Example: issuers {A, B} against recorded issuers {B} yields ALIAS,
     * and against {C} yields null.
     */
    private String selectAlias(final Principal[] issuers) {
        if (issuers == null || issuers.length == 0) {
            return ALIAS;
        }
        for (final Principal issuer: issuers) {
            if (this.issuerPrincipals.contains(issuer)) {
                return ALIAS;
            }
        }
        return null;
    }


    @Override
    public String chooseServerAlias(
            final String keyType, final Principal[] issuers, final Socket socket) {
        return selectAlias(issuers);
    }


    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        try {
            final Cert[] identityChain = this.identity.getSigningCertChain();
            return CertUtils.convertCertificateList(identityChain);
        } catch (final AXSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        // Same test as selectAlias, reported as a one-element list or null.
        return selectAlias(issuers) != null ? ALIASES : null;
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        try {
            PK pk = this.identity.getSigningKey();
            // A missing signing key gives null, so a chosen alias can still end up with no key.
            return pk != null ? pk.getPrivateKey() : null;
        } catch (final AXSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return selectAlias(issuers) != null ? ALIASES : null;
    }


    @Override
    public String chooseEngineServerAlias(
            final String keyType, final Principal[] issuers, final SSLEngine engine) {
        return selectAlias(issuers);
    }


    @Override
    public String chooseEngineClientAlias(
            final String[] keyType, final Principal[] issuers, final SSLEngine engine) {
        return selectAlias(issuers);
    }

}
