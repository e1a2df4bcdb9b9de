package com.tibco.security.ssl.Object;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.RestrictedCiphers;
import com.tibco.security.impl.crypto.SecurityContext;
import com.tibco.security.providers.SSLFactory_ibm;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.jsse.CertChainTrustManager;
import com.tibco.security.ssl.jsse.IdentityKeyManager;
import com.tibco.security.ssl.diag.LogStreams;
import com.tibco.security.ssl.SSLInfo;
import com.tibco.security.ssl.SSLServer;
import com.tibco.security.ssl.util.JSSEUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SSLServerFactory provides a server SSL implementation.
 */
public class SSLServerFactory	extends SSLServerSocketFactory implements SSLServer {

	/**
	 * Same value java.net.ServerSocket uses when no backlog is given; only the one-argument
	 * createServerSocket applies it.
	 */
	static final int DEFAULT_BACKLOG = 50;
	/**
	 * Logs under the SSLServer interface name, not under this class.
	 */
	private final Logger logger = LoggerFactory.getLogger(SSLServer.class);
	
	TrustManager trustManagers[];
	SSLContext sslContext;
	Identity identity;
	SSLServerSocketFactory serverSocketFactory;
	/**
	 * JSSE names applied to each socket created afterwards; initialize and setDisabledCiphers both
	 * replace this array.
	 */
	String[] cipherSuites;
	boolean needClientAuth;    
    /**
     * Only 0 to 4 are accepted by applyCipherRestriction; stays 0 until setDisabledCiphers is
     * called, whatever list initialize was given.
     */
    int disabledCiphers;	//Ciphers disabled

	/**
	 * Must run before createServerSocket or getSupportedCipherSuites, which both read
	 * serverSocketFactory.
	 */
	public void initialize(
		Identity                     identity,
		CertificateVerifier          verifier,
		boolean                      needClientAuth,
		int[]                        preferredCiphers,
		PrintStream                  outputStream ) 
	throws AXSecurityException {
		// Still null when debug logging is off; CertChainTrustManager then receives null.
		if (outputStream == null) outputStream = LogStreams.createLoggingStream(SSLServer.class);
		
		trustManagers = new TrustManager[1];
		trustManagers[0] = new CertChainTrustManager(verifier, outputStream);
		this.identity = identity;
		// A null list selects the same full set that disabledCiphers 0 selects.
		if (preferredCiphers == null) {
			preferredCiphers = SSLFactory_ibm.supportedCipherSuites;
		}
	    // An unknown code throws AXSecurityException here, outside the try below, so it is not
	    // logged; trustManagers and identity are already replaced by then.
	    cipherSuites = JSSEUtil.convertCiphers( preferredCiphers );
	    this.needClientAuth = needClientAuth;

		try {
			// Any failure in getInstance, init or getServerSocketFactory is logged and rethrown as
			// AXSecurityException, and serverSocketFactory keeps its previous value.
			sslContext = SSLContext.getInstance("TLS");
			
			KeyManager keyManagers[] = new KeyManager[1];
			keyManagers[0] = new IdentityKeyManager( this.identity );
			// The random source comes from SecurityContext rather than the JSSE default.
			sslContext.init(  keyManagers,
					    	  trustManagers, 
					    	  SecurityContext.getInstance().getSecureRandom());
		    
			serverSocketFactory = sslContext.getServerSocketFactory();
		}
		catch (Exception e) {
			this.logger.error(e.toString(), e );
			throw new AXSecurityException(e);
		}
	}

	
    /**
     * Creates a server socket on the specified port (port 0 indicates
     * an anonymous port).
     *
     * @param port the port on which to listen
     *
     * @exception IOException for networking errors (such as the specified
     *	port is already in use), or some errors specific to
     *	SSL server sockets such a the lack of locally
     *  trusted certificates for authenticating to
     *  SSL clients
     */
    @Override
	public ServerSocket createServerSocket(int port) throws IOException {
    	SSLServerSocket socket = (SSLServerSocket)this.serverSocketFactory.createServerSocket(port, DEFAULT_BACKLOG);
    	configureSocket(socket);
    	return socket;
    }
    
    /**
     * Suites, client authentication and protocols are set once, at creation, so a later
     * setDisabledCiphers call does not change sockets already created.
     */
    private void configureSocket(SSLServerSocket socket)
    {
    	socket.setEnabledCipherSuites(cipherSuites);
    	socket.setNeedClientAuth(needClientAuth);
    	socket.setEnabledProtocols(ClientSocketFactory.PROTOCOLS);
    }

    /**
     * Creates a server socket on the specified port (port 0 indicates
     * an anonymous port).  The parameter <code>backlog</code> sets the
     * length of the queue of unanswered connection indications.
     *
     * @param port the port on which to listen
     * @param backlog queue length for incoming connection indications (SYN).
     *
     * @exception IOException for networking errors (such as the specified
     *	port is already in use), or some errors specific to
     *	SSL server sockets such a the lack of locally
     *  trusted certificates for authenticating to
     *  SSL clients
     */
    @Override
	public ServerSocket createServerSocket(int port, int backlog)
	throws IOException {
    	SSLServerSocket socket = (SSLServerSocket)this.serverSocketFactory.createServerSocket(port, backlog);
    	configureSocket(socket);
    	return socket;
    }

    /**
     * Creates a server socket on the specified port (port 0 indicates
     * an anonymous port). The <code>backlog</code> argument is
     * as above.  On multi-homed hosts, this constructor allows a
     * non-default address to be used, perhaps to limit access to
     * a server to a single network interface.
     *
     * @param port the port on which to listen
     * @param backlog queue length for incoming connection indications (SYN)
     * @param ifAddress the network interface address to use
     *
     * @exception IOException for networking errors (such as the specified
     *	port is already in use), or some errors specific to
     * 	SSL server sockets such a the lack of locally
     *  trusted certificates for authenticating to
     *  SSL clients
     */
    @Override
	public ServerSocket createServerSocket(int port, int backlog,
				   InetAddress ifAddress)
    throws IOException {
    	SSLServerSocket socket = (SSLServerSocket)this.serverSocketFactory.createServerSocket(port, backlog, ifAddress);
    	configureSocket(socket);
    	return socket;
    }

	
    /**
     * Returns the cipher suites which are enabled by default.
     * Unless a different set of suites is enabled explicitly,
     * all the cipher suites returned here will always be enabled.
     *
     * @return an array of cipher suite names
     */
    @Override
	public String [] getDefaultCipherSuites() {
    	// Returns the live array, not a copy; changing its elements changes what later sockets
    	// enable.
    	return this.cipherSuites;
    }

	
    /**
     * Returns the names of the cipher suites supported by the underlying
     * server socket factory.
     *
     * @return an array of cipher suite names
     */
    @Override
	public String [] getSupportedCipherSuites() {
    	// Everything the TLS context supports, which can be wider than getDefaultCipherSuites.
    	return this.serverSocketFactory.getSupportedCipherSuites();
    }

    /* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLServer#postAccept(java.net.Socket)
	 */
	@Override
	public void postAccept(Socket socket) throws AXSecurityException,
			IOException {
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLServer#accept(java.net.ServerSocket)
	 */
	@Override
	public Socket accept(ServerSocket socket) throws AXSecurityException,
			IOException {
		// For an SSLServerSocket this yields an SSLSocket whose handshake has not run yet; JSSE
		// starts it on first I/O or on getSession.
		Socket sslSocket = socket.accept();
		return sslSocket;
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLServer#getSSLInfo(java.net.Socket)
	 */
	@Override
	public SSLInfo getSSLInfo(Socket socket) throws AXSecurityException {

		// Null when the socket is not an SSLSocket.
		SSLInfo info = JSSEUtil.getSSLInfo(socket);
		
		return info;
		
	}

	
    /* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLServer#setDisabledCiphers(int)
	 */
	@Override
	public void setDisabledCiphers(int disabledCiphers)
	{
		// Replaces any list given to initialize, including the default chosen for a null list.
		this.disabledCiphers = disabledCiphers;
		try {
			applyCipherRestriction();
		}
		catch (AXSecurityException e) {
			this.logger.error(e.toString(), e );
			// This method declares no checked exception, so a conversion failure is rethrown
			// unchecked.
			throw new IllegalArgumentException("internal error",e);
		}
	}

	/* (non-Javadoc)
	 * @see com.tibco.security.ssl.SSLServer#getDisabledCiphers()
	 */
	@Override
	public int getDisabledCiphers() {
		return this.disabledCiphers;
	}

	private void applyCipherRestriction() throws AXSecurityException
	{
		if(logger.isDebugEnabled()) {
			logger.debug("Restricting ciphers to " + disabledCiphers + ", i.e. "
					+ RestrictedCiphers.CipherStrength.fromOrdinal(disabledCiphers));
		}

		// Each level selects a fixed list from SSLFactory_ibm; 0 restores the full list.
		switch(disabledCiphers) {
			case 0:
				cipherSuites = JSSEUtil.convertCiphers( SSLFactory_ibm.supportedCipherSuites );
				break;
			case 1:
				cipherSuites = JSSEUtil.convertCiphers( SSLFactory_ibm.cipherSuitesWithoutExportAndWeaker );
				break;
			case 2:
				cipherSuites = JSSEUtil.convertCiphers( SSLFactory_ibm.cipherSuitesWithoutBelow128Bit );
				break;
			case 3:
				cipherSuites = JSSEUtil.convertCiphers( SSLFactory_ibm.cipherSuitesWithout128BitAndBelow );
				break;
			case 4:
				cipherSuites = JSSEUtil.convertCiphers( SSLFactory_ibm.cipherSuitesWithoutBelow256Bit );
				break;

			default:
				throw new IllegalArgumentException("Unknown " + disabledCiphers);
		}
	}

}
