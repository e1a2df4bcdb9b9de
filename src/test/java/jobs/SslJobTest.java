package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.tibco.security.TestPki;
import com.tibco.tibjms.TibjmsConnectionFactory;
import com.tibco.tibjms.TibjmsSSL;

import stubserver.StubServer;

/** ssl:// links to the stand-in server with TLS: a round trip, and refusals of untrusted or misnamed servers. */
public class SslJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // copy runs before every test body, so server.p12 already sits in tmp's root; the issuer
        // test reuses that path instead of copying it again.
        server = StubServer.startSsl(0, copy("server.p12").getPath(), new String(TestPki.PASSWORD));
        url = "ssl://localhost:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Files.copy without a replace option fails if the target exists, so each name can be copied
     * only once per test; TemporaryFolder gives each test a fresh root.
     */
    private File copy(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (InputStream in = TestPki.open(name)) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    private TibjmsConnectionFactory factory(String trustedCert) throws Exception {
        TibjmsConnectionFactory cf = new TibjmsConnectionFactory(url);
        cf.setSSLTrustedCertificate(copy(trustedCert).getPath());
        // Both verify-host switches are set for every factory, so the tests differ only in the
        // trusted certificate, the expected host name or the installed verifier.
        cf.setSSLEnableVerifyHost(Boolean.TRUE);
        cf.setSSLEnableVerifyHostName(Boolean.TRUE);
        return cf;
    }

    @Test
    public void roundTripOverSsl() throws Exception {
        Connection c = factory("ca.pem").createConnection();
        try {
            c.start();
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue("ssl.queue");
            MessageConsumer consumer = s.createConsumer(q);
            s.createProducer(q).send(s.createTextMessage("over TLS"));
            TextMessage m = (TextMessage) consumer.receive(5000);
            assertNotNull(m);
            assertEquals("over TLS", m.getText());
        } finally {
            c.close();
        }
    }

    @Test
    public void untrustedServerIsRefused() throws Exception {
        refused(factory("rogue.pem"));
    }

    @Test
    public void hostNameMismatchIsRefused() throws Exception {
        TibjmsConnectionFactory cf = factory("ca.pem");
        cf.setSSLExpectedHostName("otherhost");
        refused(cf);
    }

    @Test
    public void customHostNameVerifierDecides() throws Exception {
        List<String> asked = new ArrayList<String>();
        // The verifier is set through a static call, so it is put back to null in finally to keep
        // it out of other tests; it records the common name it is offered and then rejects it.
        TibjmsSSL.setHostNameVerifier((expected, actual, cn, cert) -> {
            asked.add(cn);
            throw new JMSSecurityException("not this one");
        });
        try {
            refused(factory("ca.pem"));
            // The recorded localhost shows that the verifier was consulted with the server
            // certificate's common name, not that the connection failed for some earlier reason.
            assertTrue(asked.contains("localhost"));
        } finally {
            TibjmsSSL.setHostNameVerifier(null);
        }
    }

    @Test
    public void issuerCertificatesCompleteTheClientChain() throws Exception {
        String ca = copy("ca.pem").getPath();
        // A second server is started with ca as an extra argument. The same factory is refused
        // first and then connects once sub.pem is added as the issuer certificate, so the added
        // issuer is what changes the outcome.
        StubServer guarded = StubServer.startSsl(0, tmp.getRoot() + "/server.p12", new String(TestPki.PASSWORD), ca);
        try {
            TibjmsConnectionFactory cf = new TibjmsConnectionFactory("ssl://localhost:" + guarded.getPort());
            cf.setSSLTrustedCertificate(ca);
            cf.setSSLIdentity(copy("client.p12").getPath());
            cf.setSSLPassword(new String(TestPki.PASSWORD));
            refused(cf);
            cf.setSSLIssuerCertificate(copy("sub.pem").getPath());
            cf.createConnection().close();
        } finally {
            guarded.stop();
        }
    }

    private static void refused(TibjmsConnectionFactory cf) {
        try {
            cf.createConnection().close();
            fail("connection should have been refused");
        } catch (JMSException expected) {
        }
    }
}
