package jobs;

import javax.jms.Connection;

import org.junit.After;
import org.junit.Before;

import com.tibco.tibjms.TibjmsConnectionFactory;

import stubserver.StubServer;

/** Starts the stand-in message server on a free port around each test. */
public abstract class ServerFixture {

    protected StubServer server;
    protected String url;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        url = "tcp://localhost:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Connection connect() throws Exception {
        Connection c = new TibjmsConnectionFactory(url).createConnection();
        c.start();
        return c;
    }
}
