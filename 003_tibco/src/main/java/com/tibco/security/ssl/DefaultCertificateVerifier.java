package com.tibco.security.ssl;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ocsp.OCSPProvider;
import com.tibco.security.ssl.diag.LogStreams;

import java.io.PrintStream;

/**
 * The default implementation of the certificate verification interface.
 * 
 * @deprecated
 */
@Deprecated
public class DefaultCertificateVerifier implements CertificateVerifier
{
    final PrintStream printStream;
    final TrustedCerts trustedCerts;
    Cert cert = null;
    String hostName = null;
    final OCSPProvider ocspProvider;
    HostNameVerifier hostNameVerifier = null;
    Cert lastCert;

    /**
     * Constructor
     * 
     * @param trustedCerts the trusted certificates list
     * @param ocspProvider the OCSP provider
     * @throws AXSecurityException
     */
    public DefaultCertificateVerifier(TrustedCerts trustedCerts,
            OCSPProvider ocspProvider) throws AXSecurityException
    {
        this(null, trustedCerts, ocspProvider);
    }

    /**
     * Constructor
     * 
     * @param printStream the print stream for trace output, or
     *        <code>null</code> to use a logging stream
     * @param trustedCerts the trusted certificates list
     * @param ocspProvider the OCSP provider
     * @throws AXSecurityException
     */
    public DefaultCertificateVerifier(PrintStream printStream,
            TrustedCerts trustedCerts, OCSPProvider ocspProvider)
            throws AXSecurityException
    {
        // A null stream is replaced by a logging stream, so printStream is never null after
        // construction and chain validation always gets a stream to write to.
        this.printStream = printStream == null ? LogStreams
                .createLoggingStream(CertificateVerifier.class) : printStream;
        this.trustedCerts = trustedCerts;
        this.ocspProvider = ocspProvider;
    }

    /**
     * Set the host name verifier
     * 
     * @param hostNameVerifier the host name verifier
     * @param cert the host certificate
     * @param hostName the host name
     */
    public void setHostNameVerifier(HostNameVerifier hostNameVerifier,
            Cert cert, String hostName)
    {
        // All three values are stored together, and only authenticateServer reads them. A later
        // call replaces all three.
        this.hostNameVerifier = hostNameVerifier;
        this.cert = cert;
        this.hostName = hostName;
    }

    /* 
     * (non-Javadoc)
     * @see com.tibco.security.ssl.CertificateVerifier#performDefaultAuthentication()
     */
    @Override
    public boolean performDefaultAuthentication()
    {
        return false;
    }


    @Override
    public Cert[] authenticateClient(Cert[] certChain)
            throws AXSecurityException
    {
        // A missing or empty trust list fails at once with a side-specific message, before chain
        // validation runs.
        if (trustedCerts == null || 
            trustedCerts.getCertificateList().length == 0)
        {
            throw new AXSecurityException(
                    "client authentication failed: no trusted certificates");
        }
        // Whatever chain validation returns is handed back to the caller. A validation failure
        // propagates as AXSecurityException.
        return CertChainVerifier.validateAndCompleteChain(printStream,
                certChain, trustedCerts, null, false, ocspProvider);

    }


    @Override
    public Cert[] authenticateServer(Cert[] certChain)
            throws AXSecurityException
    {
        if (trustedCerts == null || 
            trustedCerts.getCertificateList().length == 0)
        {
            throw new AXSecurityException(
                    "server authentication failed: no trusted certificates");
        }
        
        Cert[] lastChain;
        // Validation happens first, so a host name is checked only for a chain that passed
        // validation.
        lastChain = CertChainVerifier.validateAndCompleteChain(printStream,
                certChain, trustedCerts, null, false, ocspProvider);

        // Without a prior call to setHostNameVerifier, no host name check takes place and only
        // chain validation applies.
        if (this.hostNameVerifier != null)
        {
            // The verifier receives the chain the peer supplied, not the one returned by
            // validation, along with the certificate and name given to setHostNameVerifier.
            this.hostNameVerifier.verify(certChain, cert, this.hostName);
        }

        return lastChain;
    }


    @Override
    public void trace(Cert[] certChain)
    {

    }

    /**
     * @return the trusted certificates list
     */
    @Override
    public TrustedCerts getTrustedCerts()
    {
        return this.trustedCerts;
    }

}
