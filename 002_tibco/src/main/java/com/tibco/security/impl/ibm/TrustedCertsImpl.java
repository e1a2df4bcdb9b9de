package com.tibco.security.impl.ibm;

import com.ibm.security.pkcs7.Content;
import com.ibm.security.pkcs7.ContentInfo;
import com.ibm.security.pkcs7.SignedData;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.impl.SimpleTrustedCerts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * <BR>
 * This class contains a simple collection of trusted certificates. It's
 * primarily useful only for holding a collection of trusted certificates in
 * memory without having to create a file.
 */
public class TrustedCertsImpl extends SimpleTrustedCerts implements TrustedCerts {

    private static final long serialVersionUID = 8201341751055222542L;
    Cert[] certs = new Cert[0];
    CertificateFactory cf = null;

    /**
     * Stores the caller's array itself, not a copy, so later changes the caller makes to it show
     * up here. Every change to certs in this class is followed by invalidate().
     */
    public void init( Cert[] certs ) throws AXSecurityException {
        ensureCertificateFactory();
        this.certs = certs;
        invalidate();
    }

    /**
     * The type argument is not read. The input must be a DER ContentInfo holding SignedData. The
     * whole stream is buffered in memory and is not closed here.
     */
    public void init( InputStream in, String type ) throws IOException, AXSecurityException {
        //	we could allow more standard types here
        byte[] buffer = new byte[4096];
        int numRead;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        while ( (numRead = in.read( buffer )) > 0 )
            os.write( buffer, 0, numRead );
        ContentInfo cinfo = new ContentInfo( os.toByteArray() );
        Content content = cinfo.getContent();
        if ( !( content instanceof SignedData ) )
            throw new AXSecurityException( "error: input is not of typed SignedData" );

        // Every entry must be an X509Certificate, or the cast below throws ClassCastException.
        Certificate[] chain = ( (SignedData) content ).getCertificates();
        this.certs = new Cert[chain.length];
        for ( int i = 0; i < chain.length; i++ )
            this.certs[i] = CertFactory.createCert( (X509Certificate) chain[i] );
        invalidate();
    }

    /**
     * Creates the X.509 factory once, on first use. A failure to obtain it is rethrown as
     * AXSecurityException.
     */
    void ensureCertificateFactory() throws AXSecurityException {
        if ( this.cf == null ) {
            try {
                this.cf = CertificateFactory.getInstance( "X.509" );
            } catch ( Exception e ) {
                throw new AXSecurityException( e );
            }
        }
    }

    /**
     * <B>Appropriate for:</B><BR>
     * Appends a single certificate to the list of trusted certificates.
     */
    public void addCertificate( Cert toBeAdded ) throws AXSecurityException {
        // Copies into a new array one slot longer, so an array handed out earlier by
        // getCertificateList keeps its old contents. Duplicates are not checked.
        Cert[] data = new Cert[this.certs.length + 1];
        for ( int i = 0; i < this.certs.length; i++ )
            data[i] = this.certs[i];
        data[this.certs.length] = toBeAdded;
        this.certs = data;
        invalidate();
    }

    /**
     * <B>Appropriate for:</B><BR>
     * After calling {@link #init(InputStream, String) init(InputStream, String)},
     * retrieve the result here.
     */
    public Cert[] getCertificateList() {
        // Returns the internal array. Writing into it changes this collection without an
        // invalidate() call.
        return this.certs;
    }

    /**
     * <B>Appropriate for:</B><BR>
     * After calling {@link #init(InputStream, String) init(InputStream, String)},
     * retrieve the result here.  Returns the first currently valid certificate
     * whose subject DN equals the value passed.
     */
    @Override
    public Cert getUserCertificate( String issuer ) throws AXSecurityException {
        // The argument is matched exactly and case-sensitively against each subject DN name.
        // Expired and not-yet-valid matches are skipped, so the first currently valid match in
        // list order wins. If nothing matches, an exception is thrown.
        synchronized ( this.certs ) {
            for ( int i = 0; i < this.certs.length; i++ ) {
                Cert ucert = this.certs[i];
                try {
                    if ( !ucert.getSubjectDN().getName().equals( issuer ) )
                        continue;
                    ucert.getCertificate().checkValidity();
                    return ucert;
                } catch ( CertificateExpiredException c ) {
                } catch ( CertificateNotYetValidException c ) {
                }
            }
            throw new AXSecurityException( "certificate for issuer " + issuer + " not found." );
        }
    }

    /**
     * <B>Appropriate for:</B><BR>
     * As yet only supports "PKCS7".
     *
     * @param os   the stream you wish to write to.
     * @param type currently only "PKCS7" is supported.
     * @throws IOException if there is a problem writing to the stream.
     */
    public void write( OutputStream os, String type ) throws IOException, AXSecurityException {
        //	we could allow more standard types here
        if ( !type.equals( "PKCS7" ) )
            throw new AXSecurityException( "format " + type + " not supported." );
        // Only the exact, case-sensitive string "PKCS7" reaches this point.
        SignedData sd = new SignedData( CertUtils.convertCertificateList( this.certs ), null );
        ContentInfo cinfo = new ContentInfo( sd );
        cinfo.encode( os );
    }

    @Override
    public void dispose() {
        // Only invalidates. The certs array is kept.
        this.invalidate();
    }
}
