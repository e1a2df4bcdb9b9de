/*
 * Bridges JSSE hostname checking to a HostNameVerifier. It rejects the host outright when no
 * connection was supplied. It accepts the host when no verifier is set. Otherwise it converts the
 * session's peer certificates and passes them to the verifier.
 */
package com.tibco.security.ssl.jsse;

import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.ssl.HostNameVerifier;

import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CertHostnameVerifier implements HostnameVerifier {
	HostNameVerifier	hostNameVerifier = null;
	HttpsURLConnection	connection = null;
	
	/**
	 * Creates a new instance of CertHostnameVerifier
	 */
	public CertHostnameVerifier(HostNameVerifier hostNameVerifier, HttpsURLConnection connection) {
		this.hostNameVerifier = hostNameVerifier;
		this.connection = connection;
	}
	@Override
	public boolean verify(String serverName, SSLSession sslSession) { 
		// Without a connection every host is rejected, even when no verifier is set.
		if (connection == null) {
			return false;
		}

		if (hostNameVerifier != null) {
			try {
				Certificate[] jse = sslSession.getPeerCertificates();
				Cert[] certs = new Cert[jse.length];
				for (int i = 0; i < jse.length; i++) {
					certs[i] = CertFactory.createCert(jse[i]);
				}
				// The certificates go in the order the session reports them. Any exception from
				// fetching, converting or verifying them makes verify return false, and any other
				// outcome accepts the host.
				hostNameVerifier.verify(certs, null, serverName);
			} catch (Exception ex) {
				return false;
			}
		}
		return true;
	}
}
