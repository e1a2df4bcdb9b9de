/*
 * Wraps the TCP link of its superclass in SSL. _initSSL builds one SSLClient per link from the
 * connection's properties or the default parameters, with either a NullCertificateVerifier or a CV
 * that hands host-name checks to HV. connect then layers an SSL socket over the TCP socket,
 * handshakes, and keeps the TCP socket and streams so cancelSSL can swap them back when
 * traceAfterSent sees a cancel request. While the state is 1, reads and sends call
 * _checkRenegotiate. When the byte counters or elapsed time reach the configured limits, a single
 * background thread runs a two-message renegotiation exchange under _sendLock.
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

class TibjmsxLinkSSL extends TibjmsxLinkTcp
                        implements Runnable
{
    TibjmsxLinkSSL(TibjmsConnection conn) throws JMSException
    {
	super(conn);
    }
    
    /*************************************************************************
						    state
     *************************************************************************/
    
    CertificateVerifier	_serverVerifier = null;
    /**
     * Created in _initSSL only when server verification is on; disconnect disposes and clears it.
     */
    TrustedCerts	_trustedCerts = null;
    SSLClient		_sslClient = null;
    /**
     * Optional custom host-name verifier from TibjmsSSL; when set, HV hands the whole name check
     * to it instead of comparing common names itself.
     */
    TibjmsSSLHostNameVerifier _verifier = null;
    /**
     * Cleared when the parameters set disable_verify_hostname; HV then accepts any certificate
     * without a name check.
     */
    boolean		_verifyHostName = true;

    /**
     * TCP socket and streams saved by connect before the SSL ones replace _socket, _input and
     * _output; cancelSSL restores them.
     */
    Socket		_originalSocket = null;
    DataInputStream	_originalInput = null;
    DataOutputStream	_originalOutput = null;
    /**
     * SSL socket and streams stashed by cancelSSL, so closeSocket can still close the SSL socket
     * after the link has gone back to TCP.
     */
    Socket		_sslSocket = null;
    DataInputStream	_sslInput = null;
    DataOutputStream	_sslOutput = null;

    /**
     * A size or interval of 0 turns that trigger off; _renegotiator is non-null while a
     * renegotiation thread is pending and is read and written under _renegotiateLock.
     */
    long		_last_renegotiate = 0L;
    long		_renegotiate_size = 0L;
    long		_renegotiate_interval = 0L;
    Thread		_renegotiator = null;
    Object		_renegotiateLock = new Object();
    boolean		_auth_only = false;
    /**
     * _request_cancel_ssl is reset by connect and cancelSSL and acted on in traceAfterSent;
     * _cancelled blocks every later renegotiation once the link is back on TCP.
     */
    boolean		_request_cancel_ssl = false;
    boolean		_cancelled = false;
    PrintStream		_ssl_tracer = null;
    
    /**
     * Prefers the tracer from this link's own parameters; the result may be null, so every caller
     * checks it before printing.
     */
    PrintStream _getTracer()
    {
	PrintStream tracedev = _ssl_tracer;
	
	// fall back to the default parameters' tracer
	if (tracedev == null)
	    tracedev = TibjmsSSL.getDefaultParameters().tracer;
	
	return tracedev;
    }
    
    /***************************************************************************
						  Host Name verifier
     **************************************************************************/
    class HV implements HostNameVerifier
    {
	/**
	 * Checks only the CN of the first certificate. If the check is disabled, everything is
	 * accepted. Otherwise a custom _verifier gets the connected host, the expected name, the CN
	 * and the raw certificate, and its JMSSecurityException is rethrown as an AXSecurityException.
	 * Without one, the CN must equal hostName exactly, or _linkURL.host when hostName is null. For
	 * example, expected "host1" against CN "HOST1" fails because compareTo is case-sensitive. A
	 * null or empty chain returns without any check.
	 */
	public void verify(Cert[] chain, Cert serverCert, String hostName)
		throws AXSecurityException
	{
	    if (_verifyHostName == false)
	    {
		PrintStream prn = _getTracer();
		if (prn != null)
		    prn.println("[TibjmsSSL]: Host Name Verification is disabled, accepting without verification");

		return;
	    }

	    String name = null;
	    // only the first certificate of the chain is checked
	    Cert cert = null;
	    if (chain != null && chain.length != 0)
		cert = chain[0];
	    if (cert != null)
		name = TibjmsSSL.getCertCN(cert);

	    PrintStream prn = _getTracer();
	    if (prn != null)
		prn.println("[TibjmsSSL]: VerifyHostName: expected CN: ["+hostName+"], certificate CN: ["+name+"]");

	    if (cert != null)
	    {
		if (_verifier != null)
		{
		    // custom name verification
		    try {
			_verifier.verifyHostName(_linkURL.host, hostName, 
				    name, cert.getCertificate());
		    }catch(JMSSecurityException ese) {
			prn = _getTracer();
			if (prn != null)
			    prn.println("[TibjmsSSL]: host name verification by custom verifier has failed "+
					    " with exception message: "+ese.getMessage());
			throw new AXSecurityException(ese.getMessage());
		    }
		}
		else
		if (hostName != null)
		{
		    // use expected hostname to verify
		    if (name == null || hostName.compareTo(name) != 0)
		    {
			String errstr = "Common name in the certificate ["+name+
				"] does not match expected host name ["+hostName+"]";
			prn = _getTracer();
			if (prn != null)
			    prn.println("[TibjmsSSL]: "+errstr);
			throw new AXSecurityException(errstr);
		    }
		}
		else
		{
		    // use connected hostname to verify
		    if (name == null || _linkURL.host.compareTo(name) != 0)
		    {
			String errstr = "Common name in the certificate ["+name+
				"] does not match connected host name ["+_linkURL.host+"]";
			prn = _getTracer();
			if (prn != null)
			    prn.println("[TibjmsSSL]: "+errstr);
			throw new AXSecurityException(errstr);
		    }
		}
	    }
	}
    }

    /***************************************************************************
				    Default Certificate verifier
     **************************************************************************/
    static class CV extends DefaultCertificateVerifier
    {
	private final TibjmsxLinkSSL link;
	
	/**
	 * Passes the trusted certificates to DefaultCertificateVerifier and installs a new HV bound to
	 * the given link, together with the name the CN must match.
	 */
	CV(TibjmsxLinkSSL link, TrustedCerts certs, String hostName) 
		throws AXSecurityException, JMSSecurityException
	{
	    super(certs, null);
	    this.link = link;
	    setHostNameVerifier(this.link.new HV(), null, hostName);
	}
	
	/**
	 * Prints nothing without a tracer; a null array is reported as the server having sent no
	 * certificates.
	 */
	public void trace(Cert[] certs)
	{
	    PrintStream prn = link._getTracer();
	    if (prn != null)
	    {
		if (certs != null)
		    for (int i = 0; i < certs.length; i++)
			prn.println("[TibjmsSSL]: received server certificate ["+
					TibjmsSSL.getCertDescription(certs[i])+"]");
		else
		    prn.println("[TibjmsSSL]: server did not send any certificates");
	    }
	}
	
	/**
	 * Installs a new HV carrying the new expected name, so later checks compare against it.
	 */
	public void setExpectedHostName(String hostName) 
	{
	    setHostNameVerifier(this.link.new HV(), null, hostName);
	}
    }
    
    /*************************************************************************
					    initialization
     *************************************************************************/
    void _initSSL() throws JMSException
    {
	SSLFactory	factory;
	Identity	identity = null;
	TibjmsSSLParams	params;

	// Runs the setup once per link: a non-null _sslClient, including one passed in through
	// setSSLClient, means there is nothing to do.
	if (_sslClient != null)
	    return;

	try {
	    // Connection properties are used only when they hold SSL settings; otherwise the shared
	    // default parameters are used as they are.
	    Map env = _connection._properties;
	    if (env != null && TibjmsSSL._hasSSLParams(env) == false)
		env = null;
	    
	    if (env != null)
	    {
		params = new TibjmsSSLParams();
		TibjmsSSL.initFromEnvironment(env, params); 

		// A per-connection identity with no usable password (null, empty or starting with a zero
		// char) borrows one: first a copy of the default parameters' password, then the
		// connection's own password.
		if ((params.password == null 
			|| params.password.length == 0
			|| params.password[0] == 0) 
		        && params.identity_data != null)
		{
		    TibjmsSSLParams def_params = TibjmsSSL.getDefaultParameters();
		    char password[];
		    if (def_params.password != null 
			    && def_params.password.length > 0
			    && def_params.password[0] != 0)
		    {
			password = new char[def_params.password.length];
			System.arraycopy(def_params.password, 0, 
					 password, 0, 
					 def_params.password.length);
			params.password = password;
		    }
		    else
		    if (_connection._password != null)
		    {
			password = _connection._password.toCharArray();
			params.password = password;
		    }
		}
	    }
	    else
		params = TibjmsSSL.getDefaultParameters();

	    _ssl_tracer = params.tracer;
	    _auth_only = params.auth_only;
	    
	    // Vendor tracing is on if either these or the default parameters ask for it; the same flag
	    // later makes createSSLClient trace to System.out.
	    boolean debug_trace = params.debug_trace;
	    if (debug_trace == false)
		debug_trace = TibjmsSSL.getDefaultParameters().debug_trace;
	    
	    TibjmsSSL._enableVendorTrace(debug_trace);

	    // initialize the SSL implementation for the selected vendor
	    TibjmsSSL.initialize(params, params.vendor);

	    // A verifier already in place is kept. Otherwise disable_verify_host selects a
	    // NullCertificateVerifier, and any other case needs trusted certificates, failing with
	    // _ssl_failed set when there are none.
	    if (_serverVerifier == null)
	    {
		if (params.disable_verify_host)
		{
		    PrintStream prn = _getTracer();
		    if (prn != null)
			prn.println("[TibjmsSSL]: WARNING: server verification is disabled, will trust any server.");
		    _serverVerifier = new NullCertificateVerifier();
		}
		else
		{
		    _trustedCerts = TibjmsSSL._createTrustedCerts(params);
		    if (_trustedCerts == null)
		    {
			_ssl_failed = true;
			throw new JMSSecurityException("Can not initialize SSL client: no trusted certificates are set");
		    }
		    
		    _verifier = TibjmsSSL.getHostNameVerifier();
		    _verifyHostName = params.disable_verify_hostname != true;

		    // expected_hostname overrides the connected host as the name the certificate CN must
		    // match.
		    String hostName = params.expected_hostname;
		    if (hostName == null)
			hostName = _linkURL.host;

		    _serverVerifier = new CV(this, _trustedCerts, hostName);
		}
	    }

	    factory = SSLFactory.getInstance();
	    int[] cipherSuites = TibjmsSSL._getCipherSuites(params);
	    identity = TibjmsSSL.createIdentity(params);
	    _sslClient = factory.createSSLClient(
					identity, 
					_serverVerifier,
					cipherSuites,
					debug_trace ? System.out : null);

	    // After createSSLClient, the passwords in the defaults and in these parameters are wiped
	    // and the local identity is disposed, ignoring any dispose failure.
	    TibjmsSSL._erasePass();
	    TibjmsSSL._erasePass(params.password);

	    try {
		    if (identity != null)
			identity.dispose();
            } catch(Exception e) {}
	}
	catch(AXSecurityException e)
	{
	    // On a security failure the client is left null, so a later _initSSL builds it from
	    // scratch; the cause is linked to the JMSSecurityException.
	    _ssl_failed = true;
            if (identity != null)
                identity.dispose();
	    identity = null;
	    _sslClient = null;
	    
	    JMSSecurityException ese;
	    ese = new JMSSecurityException("Failed to initialize SSL client: "+e.getMessage());
	    ese.setLinkedException(e);
	    throw ese;
	}
    }

    /*************************************************************************
			    implementation of link methods
     *************************************************************************/
    void connect(TibjmsxURL url) throws JMSException
    {
	// Resets the failure flags, builds the SSL client and opens the TCP socket through the
	// superclass. It then wraps that socket and handshakes, and swaps the SSL socket and new
	// streams into _socket, _input and _output while keeping the TCP ones for cancelSSL.
	Socket nsock = null;
	_linkURL = url;

	_ssl_failed = false;
	_request_cancel_ssl = false;

	_initSSL();

	_createSocket();
	
	try
	{
	    nsock = _sslClient.createSocket(_socket);
	    _sslClient.doHandshake(nsock, false);
	    _originalSocket = _socket;
	    _originalInput = _input;
	    _originalOutput = _output;
	    _socket = nsock;
	    nsock = null;
	    _socket.setTcpNoDelay(true);
	    _socket.setSoLinger(false, 0);
	    // Reads go through a 32768-byte buffer; writes are not buffered at this level.
	    _input = new DataInputStream(new BufferedInputStream(_socket.getInputStream(), 32768));
	    _output = new DataOutputStream(_socket.getOutputStream());

	    // State 1 is what the renegotiation checks require; the renegotiation clock starts before
	    // _doHandshake(true).
	    _state = 1;
	
	    _last_renegotiate = System.currentTimeMillis();
	    _doHandshake(true);
	}
	catch(Exception e)
	{
	    // Any failure tears the link down through disconnect, which also drops _sslClient and the
	    // trusted certificates, so the next connect rebuilds them.
	    disconnect();

	    _ssl_failed = true;
	    
	    JMSSecurityException ese;
	    ese = new JMSSecurityException("Failed to connect via SSL to ["+_linkURL.url+"]"+
					       (e.getMessage() != null ? (": "+e.getMessage()) : ""));
	    ese.setLinkedException(e);
	    throw ese;
	}
    }
    
    /**
     * After cancelSSL, _socket is the TCP socket; putting the saved SSL socket back makes the
     * superclass close the SSL layer instead.
     */
    void closeSocket()
    {
	if (_sslSocket != null)
	    _socket = _sslSocket;
	
	super.closeSocket();
    }
    
    /**
     * Swaps the saved TCP socket and streams back in and stashes the SSL ones; from then on the
     * link talks plain TCP and never renegotiates.
     */
    void cancelSSL()
    {
	_sslSocket = _socket;
	_sslInput = _input;
	_sslOutput = _output;
	_socket = _originalSocket;
	_input = _originalInput;
	_output = _originalOutput;
	_cancelled = true;
	_request_cancel_ssl = false;
    }

    /**
     * When tracing, reports the negotiated cipher and swallows any lookup error. The lookup uses
     * _socket, so it runs before a pending cancel request swaps _socket back to TCP.
     */
    void traceAfterSent()
    {
        PrintStream prn = _getTracer();
	if (prn != null)
	{
	    try {
		int suite_id = _sslClient.getSSLInfo(_socket).getCipherSuite();
		prn.println("[TibjmsSSL]: selected cipher: "+SSLConstants.getSuiteName(suite_id));
	    }catch(Exception e) {}
	}
	
	if (_request_cancel_ssl)
	{
	    cancelSSL();
	    if (prn != null)
		prn.println("[TibjmsSSL]: SSL reset to TCP for connID="+
			_connection._connid+", user='"+
			((_connection._userName != null) ? _connection._userName : "???")+
			"'");
	}
    }
    
    /**
     * Also disposes the trusted certificates and drops the SSL client, so a reconnect runs
     * _initSSL in full again.
     */
    void disconnect()
    {
	super.disconnect();
	if (_trustedCerts != null)
	    _trustedCerts.dispose();
        _trustedCerts = null;
	_sslClient = null;
    }
    
    Object getSSLClient()
    {
	return _sslClient;
    }
    
    /**
     * Adopts the given client only if this link has none yet and the argument is non-null;
     * anything other than an SSLClient fails the cast.
     */
    void setSSLClient(Object client)
    {
	if (_sslClient == null)
	{
	    if (client != null)
		_sslClient = (SSLClient)client;
	}
    }
    
    /*************************************************************************
				    renegotiation
     *************************************************************************/
    public void run()
    {
	// Thread body. It holds _sendLock so no data goes out during the exchange and drops any
	// JMSException. It then clears _renegotiator under _renegotiateLock so a later trigger can
	// start a new thread.
	synchronized(_sendLock) {
	    try {   
		_doRenegotiate(); 
	    }catch(JMSException e) {}
	}
	
	synchronized(_renegotiateLock) {
	    _renegotiator = null;
	}
    }
    
    void _doRenegotiate() throws JMSException
    {
	if (_cancelled)
	    return;

	synchronized(_sendLock) 
	{
	    // When not connected, only the counters and clock are reset, which postpones the next
	    // trigger.
	    if (_state != 1)
	    {
	        _last_renegotiate = System.currentTimeMillis();
	        _in_bytes = 0;
	        _out_bytes = 0;
		return;
	    }
	    
	    PrintStream prn = _getTracer();
	    if (prn != null)
		prn.println("[TibjmsSSL]: renegotiating...");

	    // sending the renegotiation request
	    TibjmsMessage msg = new TibjmsMessage(56,
						  Tibjmsx.getResponseID(),
						  9);
	    msg = sendRequestMsg(msg,
			         -60000L, 
                                 null);
	    // Each step must be answered by a type 10 message; otherwise an exception built from the
	    // reply, which may be null, is thrown.
	    if (msg == null || msg._type != 10)
		throw Tibjmsx.buildException(msg);

	    _last_renegotiate = System.currentTimeMillis();
	    _in_bytes = 0;
	    _out_bytes = 0;

	    // sending the renegotiation response
	    msg = new TibjmsMessage(57,
						  Tibjmsx.getResponseID(),
						  9);
	    msg = sendRequestMsg(msg,
			         -60000L, 
                                 null);
	    
	    if (msg == null || msg._type != 10)
		throw Tibjmsx.buildException(msg);

	    prn = _getTracer();
	    if (prn != null)
		prn.println("[TibjmsSSL]: renegotiation complete...");
	}
    }

    /**
     * Size triggers when in plus out bytes reach _renegotiate_size: with size 1048576, 600000 in
     * and 448576 out sum to exactly 1048576 and fire. Interval triggers only if some bytes moved
     * and at least _renegotiate_interval ms have passed since _last_renegotiate. Counters reset
     * before the thread starts.
     */
    void _checkRenegotiate()
    {
	boolean do_renegotiate = false;

	if (_state != 1)
	{
	    // Ignore renegotiation if not connected 
	    return;
	}
	
	if (_cancelled)
	{
	    // Ignore renegotiation if connection was reverted to non-SSL
	    return;
	}

	if (_renegotiate_size > 0 && _out_bytes + _in_bytes >= _renegotiate_size)
	    do_renegotiate = true;

	long now = 0;
	if (do_renegotiate == false 
		&& _renegotiate_interval > 0
		&& _out_bytes + _in_bytes > 0)
	{
	    now = System.currentTimeMillis();
	    if (now - _last_renegotiate >= _renegotiate_interval)
		do_renegotiate = true;
	}

	if (do_renegotiate)
	{
	    // If only the size limit fired and no interval is set, now stays 0 and _last_renegotiate
	    // becomes 0; with an interval, the current time is taken so the next interval counts from
	    // here.
	    if (_renegotiate_interval >0 && now == 0)
		now = System.currentTimeMillis();
	    _last_renegotiate = now;
	    _in_bytes = 0;
	    _out_bytes = 0;
	    _renegotiate();
	}
    }
    
    /**
     * The renegotiation check runs before each read while the link is connected.
     */
    byte[] _readWireMsg() throws IOException
    {
	if (_state == 1)
	    _checkRenegotiate();
	return super._readWireMsg();
    }

    void _sendData(Object owner, TibjmsxStream ss, int msg_type)
		throws IOException, JMSException
    {
	// Holds _sendLock, the lock the renegotiation thread takes, so a send never overlaps a
	// renegotiation exchange.
	synchronized(_sendLock)
	{
	    if (_state == 1)
		_checkRenegotiate();
	    super._sendData(owner, ss, msg_type, null);
	}
    }

    /**
     * Starts at most one renegotiation thread at a time; a request made while one is pending is
     * absorbed. The yield gives the new thread a chance to run.
     */
    void _renegotiate()
    {
	synchronized(_renegotiateLock) 
	{
	    if (_renegotiator == null)
	    {
	        _renegotiator = new Thread(this);
	        _renegotiator.start();
	    }
	    Thread.yield();
	}
    }
}
