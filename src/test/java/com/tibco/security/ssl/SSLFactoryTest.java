/*
 * Runs a TLS echo server on loopback, built by SSLFactory from the server.p12 identity, and checks
 * clients against it. A client trusting ca.pem handshakes, echoes a byte and sees the CN=localhost
 * certificate. A client trusting only rogue.pem, or expecting the host name otherhost, gets an
 * IOException. The server socket is opened once before all tests and closed after them.
 */
package com.tibco.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.TestPki;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SSLFactoryTest {

    private static ServerSocket server;

    /** An echo server on loopback with the CA-signed CN=localhost identity. */
    @BeforeClass
    public static void startServer() throws Exception {
        Identity id = IdentityFactory.createIdentity(TestPki.open("server.p12"), IdentityFactory.PKCS12, TestPki.PASSWORD);
        SSLServerSocketFactory factory = SSLFactory.getInstance().createSSLServerSocketFactory(id, null, false, null, null);
        // Port 0 takes any free port; the tests read the chosen one back with getLocalPort.
        server = factory.createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // The accept loop serves one connection at a time and echoes a single byte. Closing the
        // socket in stopServer makes accept throw, and the loop then ends on the isClosed check.
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                } catch (IOException e) {
                    // failed handshakes end up here
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.close();
    }

    @Test
    public void clientTalksToTrustedServer() throws Exception {
        SSLClient client = SSLFactory.getInstance().createSSLClient(null, new DefaultCertificateVerifier(trusted("ca.pem"), null), null, null);
        // createSocket here wraps a plain socket that is already connected, and the handshake is
        // run explicitly before any data is sent.
        try (Socket s = client.createSocket(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()))) {
            client.doHandshake(s, false);
            s.getOutputStream().write('x');
            assertEquals('x', s.getInputStream().read());
            assertEquals("localhost", client.getSSLInfo(s).getPeerCertificateChain()[0].getRDNFromSubject("CN"));
        }
    }

    @Test
    public void clientRefusesUntrustedServerAndOtherHostName() throws Exception {
        assertHandshakeFails(new DefaultCertificateVerifier(trusted("rogue.pem"), null));

        DefaultCertificateVerifier otherHost = new DefaultCertificateVerifier(trusted("ca.pem"), null);
        otherHost.setHostNameVerifier(new DefaultHostNameVerifier(), null, "otherhost");
        assertHandshakeFails(otherHost);
    }

    private static void assertHandshakeFails(CertificateVerifier verifier) throws Exception {
        try (Socket s = SSLFactory.getInstance().createSSLClientFactory(null, verifier, null, null)
                .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // The failure is expected on the first write or read, where the handshake has to
            // complete before any data moves.
            assertThrows(IOException.class, () -> {
                s.getOutputStream().write('x');
                s.getInputStream().read();
            });
        }
    }

    private static TrustedCerts trusted(String pem) throws Exception {
        return TrustedCertsFactory.createTrustedCerts(TestPki.open(pem), null);
    }
}
