/*
 * Connects through TibjmsConnectionFactory to the fixture's server and to servers made inside the
 * tests. These are a URL list whose first entry is a closed port, a socket that accepts
 * connections but never answers, and a server with a single user. The tests check the connection
 * metadata, that the ExceptionListener hears the server go away, that a connect attempt times out,
 * and that a wrong password raises JMSSecurityException.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.junit.Test;

import com.tibco.tibjms.TibjmsConnection;
import com.tibco.tibjms.TibjmsConnectionFactory;

import stubserver.StubServer;

/** Fault-tolerant URL lists, the exception listener when the server goes away, metadata; login. */
public class ConnectionJobTest extends ServerFixture {

    @Test
    public void urlListSkipsADeadServerAndListenerHearsTheLiveOneGo() throws Exception {
        int dead;
        // The socket is closed at once, which leaves a port that nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        Connection c = new TibjmsConnectionFactory("tcp://localhost:" + dead + "," + url).createConnection();
        // The connection skipped the dead entry, and its URL list now starts with the live server.
        assertTrue(((TibjmsConnection) c).getUrls().startsWith(url));

        ConnectionMetaData md = c.getMetaData();
        assertEquals(8, md.getProviderMajorVersion());
        assertEquals("2.0", md.getJMSVersion());
        assertEquals(2, md.getJMSMajorVersion());
        assertTrue(md.getProviderVersion().contains("Server=[8.6.0]"));
        assertTrue(Collections.list(md.getJMSXPropertyNames()).contains("JMSXDeliveryCount"));

        CountDownLatch lost = new CountDownLatch(1);
        // The latch drops to zero on the first exception the listener receives; the await allows
        // 20 s.
        c.setExceptionListener(e -> lost.countDown());
        server.stop();
        assertTrue(lost.await(20, TimeUnit.SECONDS));
    }

    @Test(timeout = 20000)
    public void connectAttemptTimeoutGivesUpOnAServerThatNeverAnswers() throws Exception {
        // The socket accepts connections but never replies. With one attempt limited to 500 ms,
        // createConnection must fail long before the 20 s test timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            TibjmsConnectionFactory f = new TibjmsConnectionFactory("tcp://localhost:" + silent.getLocalPort());
            f.setConnAttemptCount(1);
            f.setConnAttemptTimeout(500);
            try {
                f.createConnection().close();
                throw new AssertionError("connected to a server that never answered");
            } catch (JMSException expected) {
            }
        }
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        StubServer guarded = StubServer.start(0, null, Collections.singletonMap("joe", "s3cret-password"));
        try {
            TibjmsConnectionFactory f = new TibjmsConnectionFactory("tcp://localhost:" + guarded.getPort());
            // The matching password connects; the connection is closed at once.
            f.createConnection("joe", "s3cret-password").close();
            try {
                f.createConnection("joe", "wrong");
                throw new AssertionError("a wrong password was let in");
            } catch (JMSSecurityException expected) {
            }
        } finally {
            guarded.stop();
        }
    }
}
