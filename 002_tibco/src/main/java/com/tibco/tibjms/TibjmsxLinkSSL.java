/*
 * Runs a JMS client link over SSL on top of the plain TCP link. connect() first builds SSL
 * settings from connection properties or global defaults, then a server certificate verifier with
 * a host-name check. It then wraps the TCP socket in an SSL socket, handshakes, and swaps that
 * socket in as _socket with fresh streams. Reads and sends go through _checkRenegotiate, which
 * starts a background thread once enough bytes or time have passed. That thread runs run() under
 * _sendLock to send start and end renegotiation requests. The inherited _in_bytes/_out_bytes
 * counters and _last_renegotiate are shared between these paths.
 */
package com.tibco.tibjms;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.TrustedCerts;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.DefaultCertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;
import com.tibco.security.ssl.NullCertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLConstants;
import com.tibco.security.ssl.SSLFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Implements Runnable so that this link object is itself the body of the renegotiation thread.
 */
class TibjmsxLinkSSL extends TibjmsxLinkTcp implements Runnable {

    /**
     * Built once by _initSSL while null and cleared by disconnect, so each new connection after a
     * disconnect builds a new verifier.
     */
    CertificateVerifier		_serverVerifier = null;
    TrustedCerts		_trustedCerts   = null;
    SSLClient			_sslClient      = null;
    
    /**
     * Optional custom host name verifier; when non-null, HV hands the check to it instead of
     * comparing common names.
     */
    TibjmsSSLHostNameVerifier   _verifier = null;
    boolean			_verifyHostName = true;
    /**
     * Plain TCP socket kept after the SSL socket replaces _socket.
     */
    Socket			_originalSocket = null;
    long			_last_renegotiate    = 0;
    /**
     * A positive value is compared with _in_bytes + _out_bytes; zero or less turns the size check
     * off.
     */
    long			_renegotiate_size    = 0;
    /**
     * Milliseconds, compared with now minus _last_renegotiate; zero or less turns the time check
     * off.
     */
    long			_renegotiate_interval = 0;
    /**
     * At most one renegotiation thread exists at a time; it is set and cleared only under
     * _renegotiateLock.
     */
    Thread			_renegotiator	= null;
    Object			_renegotiateLock = new Object();
    PrintStream	    		_ssl_tracer = null;

    PrintStream
    _getTracer() {
	// The tracer of this connection's SSL parameters wins; otherwise the global default tracer is
	// used, which may also be null.
	PrintStream tracer = _ssl_tracer;
	if (tracer == null) {
	    tracer = TibjmsSSL.getDefaultParameters().tracer;
	}
	return tracer;
    }

    /**
     * Checks the common name of the first certificate in the chain, which is taken to be the
     * server's own certificate.
     */
    class HV implements HostNameVerifier {
	public void
	verify(Cert[] certs, Cert current_cert, String hostname) 
		throws AXSecurityException {

	    String	actual_hostname = null;
	    Cert	cert = null;

	    // if disabled verification, trust without verification
	    if (!_verifyHostName) {
		PrintStream tracer = null;
		if ((tracer = _getTracer()) != null) {
		    tracer.println("[TibjmsSSL]: Host Name Verification is disabled, accepting without verification");
		}
		return;
	    }

	    // A null or empty chain leaves cert null, so the check traces and then accepts at the
	    // early return below.
	    if (certs != null && certs.length != 0) {
		cert = certs[0];
	    }

	    if (cert != null) {
		actual_hostname = TibjmsSSL.getCertCN(cert);
            }

	    PrintStream tracer = null;
	    if ((tracer = _getTracer()) != null) {
		tracer.println("[TibjmsSSL]: VerifyHostName: expected CN: [" +
			hostname + "], certificate CN: [" + actual_hostname + "]");
            }

	    // if no certs, there is nothing to verify here
	    if (cert == null) {
		return;
	    }

	    // if custom verifier perform verification based on user data
	    if (_verifier != null) {
		try {
		    // The custom verifier gets the connected host, the expected host, the certificate CN
		    // and the raw certificate. Its JMSSecurityException is rethrown as AXSecurityException
		    // so the SSL layer rejects the server.
		    _verifier.verifyHostName(_linkURL.host,
			hostname, actual_hostname, cert.getCertificate());
		} catch (JMSSecurityException sex) {
		    PrintStream es_tr = _getTracer();
		    if (es_tr != null) {
			es_tr.println("[TibjmsSSL]: host name verification by custom verifier has failed " +
				" with exception message: " + sex.getMessage());
		    }
		    throw new AXSecurityException(sex.getMessage());
		}
	    }
	    // if no supplied expected hostname, then expect that actual
	    // hostname (from the certificate) matches connected (target) host
	    else if (hostname == null) {
		// compareTo is exact and case-sensitive, so a connected host "Srv" fails against a CN of
		// "srv".
		if (actual_hostname==null ||
		    _linkURL.host.compareTo(actual_hostname)!=0) {
		    String msg = "Common name in the certificate [" +
			actual_hostname + "] does not match connected " +
			"host name [" + _linkURL.host + "]";
		    PrintStream es_tr = _getTracer();
		    if (es_tr != null) {
			es_tr.println("[TibjmsSSL]: " + msg);
		    }
		    throw new AXSecurityException(msg);
		}
	    }
	    // compare supplied expected hostname to actual hostname
	    // obtained from certificate
	    else if (actual_hostname==null ||
		     hostname.compareTo(actual_hostname)!=0) {
		String msg = "Common name in the certificate [" +
		    actual_hostname + "] does not match expected " +
		    "host name [" + hostname + "]";
		PrintStream es_tr = _getTracer();
		if (es_tr != null) {
		    es_tr.println("[TibjmsSSL]: " + msg);
		}
		throw new AXSecurityException(msg);
	    }
	}
    }

    /**
     * Default certificate verifier over the trusted certificates, with HV attached as its host
     * name check.
     */
    class CV extends DefaultCertificateVerifier {

	CV(TrustedCerts certs, String hostname) 
	throws AXSecurityException, JMSSecurityException {

	    super(certs, null);
	    setHostNameVerifier(new HV(), null, hostname);
	}

	public void
	trace(Cert[] certs) {
	    PrintStream tracer = null;
	    if ((tracer = _getTracer()) != null) {
		if (certs != null) {
		    for (int i=0; i<certs.length; i++) {
			tracer.println("[TibjmsSSL]: received server certificate [" +
				TibjmsSSL.getCertDescription(certs[i]) + "]");
		    }
		}
		else {
		    tracer.println("[TibjmsSSL]: server did not send any certificates");
		}
	    }
	}
	public void
	setExpectedHostName(String expected_hostname) {
	    setHostNameVerifier(new HV(), null, expected_hostname);
	}
    }

    ////////////////////////////////////////////////////////////////////
    // constructor/initializers
    ////////////////////////////////////////////////////////////////////
    TibjmsxLinkSSL(TibjmsConnection conn)
	throws JMSException {

	super(conn);
    }

    void
    _initSSL() throws JMSException {

	Identity	identity   = null;
	TibjmsSSLParams	sslparams  = null;

	// Makes _initSSL idempotent while an SSL client exists; disconnect nulls _sslClient, so the
	// next connect runs the full setup again.
	if (_sslClient != null) {
	    // already initialized SSL
	    return;
	}

	try {
	    Map properties = _connection._properties;
	    // Properties without any SSL keys count as absent, so the global defaults are used
	    // instead.
	    if (properties!=null && !TibjmsSSL._hasSSLParams(properties)) {
		properties = null;
	    }

	    // check if passed properties contain SSL parameters
	    if (properties != null) {
		// if we have SSL parameters provided, use them only
		sslparams = new TibjmsSSLParams();
		TibjmsSSL.initFromEnvironment(properties, sslparams);

		// if no password supplied in environment and we have
		// an identity_data, try using password from the defaults
		// or from connection properties - same as if the environment
		// doesn't have SSL parameters
		if ((sslparams.password == null ||
		    sslparams.password.length == 0 ||
		    sslparams.password[0] == (char)0) &&
		    sslparams.identity_data != null) {

		    TibjmsSSLParams defparams = TibjmsSSL.getDefaultParameters();
		    if (defparams.password != null &&
			defparams.password.length > 0 &&
			defparams.password[0] != (char)0) {

			// Copies into a new array so that sslparams does not share the defaults' password
			// array.
			sslparams.password = new char[defparams.password.length];
			System.arraycopy(defparams.password, 0,
			    sslparams.password, 0, defparams.password.length);
		    }
		    else if (_connection._password != null) {
			sslparams.password = _connection._password.toCharArray();
		    }
		}
	    }
	    else {
		// Here sslparams is the global defaults object itself, not a copy.
		sslparams = TibjmsSSL.getDefaultParameters();
	    }

	    _ssl_tracer = sslparams.tracer;
	    _renegotiate_size = sslparams.renegotiate_size;
	    _renegotiate_interval = sslparams.renegotiate_interval;
	    // Vendor debug tracing is on if either these parameters or the global defaults ask for it.
	    boolean ssl_debug_trace_enabled = sslparams.debug_trace;
	    if (!ssl_debug_trace_enabled){
	        ssl_debug_trace_enabled = TibjmsSSL.getDefaultParameters().debug_trace;
	    }
	    TibjmsSSL._enableVendorTrace(ssl_debug_trace_enabled);
	    
	    TibjmsSSL.initialize(sslparams, sslparams.vendor);

	    if (_serverVerifier == null){

	    	if (sslparams.disable_verify_host) {
		    PrintStream tracer = null;
					if ((tracer = _getTracer()) != null) {
		                		tracer.println("[TibjmsSSL]: WARNING: server verification is disabled, will trust any server.");
		    }
			    _serverVerifier = new NullCertificateVerifier();
	    	}
	    	else {
	            //create trusted certs for verifier - will be used later
	            _trustedCerts = TibjmsSSL._createTrustedCerts(sslparams);
	            if (_trustedCerts == null) {
	                // Marks the link as failed before throwing. This JMSSecurityException is not
	                // caught by the AXSecurityException handler below.
	                _ssl_failed = true;
	                throw new JMSSecurityException("Can not initialize SSL client: " +
	                                                    "no trusted certificates are set");
	            }

	            _verifier = TibjmsSSL.getHostNameVerifier();
	            _verifyHostName = !sslparams.disable_verify_hostname;
	            String expected_hostname = sslparams.expected_hostname;
	            // Falls back to the URL host, so CV always gets a non-null expected host name from
	            // this path; _linkURL must already be set.
	            if (expected_hostname == null) {
	            	expected_hostname = _linkURL.host;
	            }
	            _serverVerifier = new CV(_trustedCerts, expected_hostname);
	    	}
	    }
	    
	    SSLFactory factory = SSLFactory.getInstance();
	    int[] cipherSuites = TibjmsSSL._getCipherSuites(sslparams);
	    identity = TibjmsSSL.createIdentity(sslparams);
	
	    // Vendor debug output goes to System.out only when debug tracing is enabled.
	    _sslClient = factory.createSSLClient(identity, _serverVerifier,
		cipherSuites, ssl_debug_trace_enabled ? System.out : null);
	    
	    // erase passwords
	    TibjmsSSL._erasePass();
	    TibjmsSSL._erasePass(sslparams.password);
	}
	catch (AXSecurityException sec) {
	    // Frees the identity if it was already created, then wraps the security error and links
	    // the original cause.
	    _ssl_failed = true;
	    if (identity != null) {
		identity.dispose();
	    }
	    JMSSecurityException jmse = new JMSSecurityException("Failed "+
				"to initialize SSL client: " + sec.getMessage());
	    jmse.setLinkedException(sec);
	    throw jmse;
	}
    }

    void
    connect(TibjmsxURL url)
	    throws JMSException {

	Socket socket = null;

	_linkURL    = url;
	_ssl_failed = false;

	// Order matters: _initSSL reads _linkURL.host, and _createSocket must open the plain _socket
	// before the SSL client can wrap it.
	_initSSL();
	_createSocket();

	try {
	    socket = _sslClient.createSocket(_socket);
	    _sslClient.doHandshake(socket, false);

	    // save original underlying socket and use SSL socket
	    // to read/write data
	    _originalSocket = _socket;
	    // Replacing _socket makes inherited code that uses _socket work through SSL.
	    _socket         = socket;

	    _socket.setTcpNoDelay(true);
	    _socket.setSoLinger(false, 0);
	    
	    // Input is buffered in 32768-byte blocks over the SSL stream.
	    _input  = new DataInputStream(new BufferedInputStream(
 				_socket.getInputStream(), 32768));
	    _output = new DataOutputStream(_socket.getOutputStream());

	    // State 1 is the value the renegotiation checks treat as connected. The interval timer
	    // starts at connect time.
	    _state = 1;
	    _last_renegotiate = System.currentTimeMillis();

	    _doHandshake(true);
	}
	catch (Exception exc) {
	    // Any failure in the handshake or stream setup tears the link down and marks it failed.
	    // The caller gets the URL plus the cause's message when there is one.
	    disconnect();
	    _ssl_failed = true;
	    String emsg = exc.getMessage();
	    JMSSecurityException jmse = new JMSSecurityException("Failed "+
		"to connect via SSL to [" + _linkURL.url + "]"+
		((emsg!=null) ? (": " + emsg) : ""));
	    jmse.setLinkedException(exc);
	    throw jmse;
	}
    }

    void
    traceAfterSent() {
	PrintStream tracer = null;
	if ((tracer = _getTracer()) != null) {
	try {
	// Errors while reading the cipher suite are ignored because this only affects trace output.
	int cipherSuite = _sslClient.getSSLInfo(_socket).getCipherSuite();
	tracer.println("[TibjmsSSL]: selected cipher: " +
	       SSLConstants.getSuiteName(cipherSuite));
	}
	catch (Exception ex) {}
	}
    }

    void
    disconnect() {
	super.disconnect();
	// Disposes the trusted certificates and clears the client and verifier so that a later connect
	// rebuilds all SSL state.
	if (_trustedCerts != null) {
	    _trustedCerts.dispose();
	}
	_trustedCerts  = null;
	_sslClient     = null;
	_serverVerifier = null;
    }

    // run() is executed in a separate thread when renegotiating SSL
    public void
    run() {
	// Holds _sendLock for the whole renegotiation so that no other send can slip in between the
	// start and end requests.
	synchronized (_sendLock) {
	    try {
		_doRenegotiate();
	    }
	    catch (JMSException ex) {
	    }
	}
	// Clearing _renegotiator lets a later _checkRenegotiate start a new thread.
	synchronized (_renegotiateLock) {
	    _renegotiator = null;
	}
    }

    ////////////////////////////////////////////////////////////////////
    // private methods
    ////////////////////////////////////////////////////////////////////

    void
    _doRenegotiate()
	throws JMSException {

	TibjmsMessage msg = null;
	synchronized (_sendLock) {
	    // When not connected, restarts the timer and counters so that the same threshold does not
	    // fire again at once.
	    if (_state != 1) {
		// so that we won't try next time and reset the counters
		// as well to start counting from the next byte sent/recv
		_last_renegotiate = System.currentTimeMillis();
		_in_bytes	 = 0;
		_out_bytes	 = 0;
		return;
	    }

	    PrintStream tracer = null;
	    if ((tracer = _getTracer()) != null) {
		tracer.println("[TibjmsSSL]: renegotiating...");
            }

	    // renegotiation start request
	    msg = sendRequestMsg(new TibjmsMessage(56, 
		    Tibjmsx.getResponseID(), 9),
		    -60000L, null);
	    if (msg == null || msg._type != 10) {
		throw Tibjmsx.buildException(msg);
	    }

	    // renegotiation goes from here, so reset here
            _last_renegotiate = System.currentTimeMillis();
            _in_bytes    = 0;
            _out_bytes   = 0;
		
	    // renegotiation end request
	    msg = sendRequestMsg(new TibjmsMessage(57,
		    Tibjmsx.getResponseID(), 9),
		    -60000L, null);
	    if (msg == null || msg._type != 10) {
		throw Tibjmsx.buildException(msg);
	    }

	    PrintStream tracer1 = null;
	    if ((tracer1 = _getTracer()) != null) {
		tracer1.println("[TibjmsSSL]: renegotiation complete...");
            }
	}
    }

    void
    _checkRenegotiate() {
	if (_state != 1) {
	    return;
	}

	boolean renegotiate   = false;
	long    now = 0;

	// Example: with size 1000, 600 bytes in and 500 out give 1100 >= 1000, so renegotiation
	// starts.
	if (_renegotiate_size > 0) {
	    long total = _out_bytes + _in_bytes;
	    if (total >= _renegotiate_size) {
		renegotiate = true;
	    }
	}

	// check the interval only if anything was read or written
	if (!renegotiate && _renegotiate_interval > 0) {
	    // With no traffic the interval never fires. Example: last 1000000, now 1060000 and
	    // interval 60000 give 60000 >= 60000, so it triggers.
	    if ((_out_bytes + _in_bytes) > 0) {
		now =System.currentTimeMillis();
		if ((now - _last_renegotiate) >= _renegotiate_interval){
		    renegotiate = true;
		}
	    }
	}

	if (renegotiate) {
	    // now is still 0 when only the size check fired. It is read here when an interval is set,
	    // so the next interval is timed from this point.
	    if (_renegotiate_interval > 0 && now == 0) {
		now =System.currentTimeMillis();
	    }
	    _last_renegotiate = now;

	    // reset counters so we won't try again to renegotiate until more
	    // data is read/sent
	    _in_bytes	= 0;
	    _out_bytes	= 0;

	    // Returns at once; the thread blocks on _sendLock, which _sendData may still hold, until
	    // the current send finishes.
	    _renegotiate();
	}
    }

    //////////////////////////////////////////////////////////////////////
    // overwritten methods to intercept data received/sent so far
    //////////////////////////////////////////////////////////////////////

    byte[]		// unpacked message
    _readWireMsg()
	    throws IOException {

	if (_state == 1) {
	    // Checked before each read so that inbound traffic alone can also trigger renegotiation.
	    _checkRenegotiate();
	}

	return super._readWireMsg();
    }

    void
    _sendData(Object header, TibjmsxStream body, boolean lock_sync)
	throws IOException, JMSException {

	// renegotiation check and sending happen under the send lock
	synchronized (_sendLock) {
	    // check renegotiate only when connected
	    if (_state == 1) {
		_checkRenegotiate();
	    }

	    super._sendData(header, body, lock_sync);
	}
    }

    void
    _renegotiate() {
  	synchronized (_renegotiateLock) {
	    // A thread that is already running is not duplicated. yield gives a new thread a chance to
	    // start.
	    if (_renegotiator == null) {
		_renegotiator = new Thread(this);
		_renegotiator.start();
	    }
	    Thread.yield();
	}
    }
}
