package com.tibco.security.ssl.diag;

import com.tibco.security.Cert;
import com.tibco.security.ssl.SSLInfo;

/**
 * Implements the {@link SSLInfo} interface for servers and clients.
 */
public class SSLInfoImpl
implements SSLInfo {
	/**
	 * Codes as produced by JSSEUtil.convertCipher; 0 when the suite name has no known code.
	 */
	private final int cipherSuite;
	/**
	 * Stored and returned as given, without a copy; JSSEUtil.getSSLInfo passes null when the peer
	 * was not verified.
	 */
	private final Cert[] peerCertificateChain;
	private final String sessionId;
	/**
	 * JSSEUtil.getSSLInfo passes 0, so it carries no strength for objects built there.
	 */
	private final int cipherStrength;
	/**
	 * The JSSE suite name, still present when cipherSuite is 0 because the name has no numeric
	 * code.
	 */
	private final String cipherName;

	public SSLInfoImpl(int cipherSuite,
					 Cert[] certs, 
					 String sessionId, 
					 int cipherStrength,
					 String cipherName)
	{
		this.cipherSuite = cipherSuite;
		this.peerCertificateChain = certs;
		this.sessionId = sessionId;
		this.cipherStrength = cipherStrength;
		this.cipherName = cipherName;
	}

	/**
	 * Returns the identification code of the cipher suite being used.
	 * @return the identification code of the cipher suite being used.
	 * Zero if no encryption is being used or the suite is not known. A few sample codes are given below:
<table border="0" cellpadding="3">
  <tr><td>0x0000 (Value 0 Decimal)</td><td>NONE</td></tr>
  <tr><td>0x0001 (Value 1 Decimal)</td><td>SSL_RSA_WITH_NULL_MD5</td></tr>
  <tr><td>0x0002 (Value 2 Decimal)</td><td>SSL_RSA_WITH_NULL_SHA</td></tr>
  <tr><td>0x0003 (Value 3 Decimal)</td><td>SSL_RSA_EXPORT_WITH_RC4_40_MD5</td></tr>
  <tr><td>0x0004 (Value 4 Decimal)</td><td>SSL_RSA_WITH_RC4_128_MD5</td></tr>
  <tr><td>0x0005 (Value 5 Decimal)</td><td>SSL_RSA_WITH_RC4_128_SHA</td></tr>
  <tr><td>0x0008 (Value 8 Decimal)</td><td>SSL_RSA_WITH_DES_CBC_SHA</td></tr>
  <tr><td>0x0009 (Value 9 Decimal)</td><td>SSL_RSA_WITH_3DES_EDE_CBC_SHA</td></tr>
</table>
	 
	 */
	@Override
	public int getCipherSuite() {
		return this.cipherSuite;
	}
	
	/**
	 * @return Returns the peerCertificateChain.
	 */
	@Override
	public Cert[] getPeerCertificateChain() {
		return this.peerCertificateChain;
	}

	@Override
	public String getSSLSessionId() {
		return this.sessionId;
	}

	/**
	 * Gets the cryptographic strength of the cipher being used.
	 * @return Returns the strength bits.
	 */
	@Override
	public int getCipherStrength() {
		return cipherStrength;
	}
	
	/**
	 * Gets the name of the cipher being used.
	 */
	@Override
	public String getCipherName() {
		return cipherName;
	}
}
