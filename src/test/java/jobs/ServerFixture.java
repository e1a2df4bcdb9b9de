package jobs;

import java.io.File;
import java.nio.file.Files;

import javax.jms.Connection;

import org.junit.After;
import org.junit.Before;

import com.tibco.tibjms.TibjmsConnectionFactory;

import stubserver.StubServer;

/** Starts the stand-in message server on a free port around each test. */
public abstract class ServerFixture {

    protected StubServer server;
    protected String url;

    /** The bindings file's text, or null for the one shipped with the server. */
    protected String bindings() {
        return null;
    }

    /**
     * Port 0 lets the server take a free port; url is built from the port it got.
     */
    @Before
    public void startServer() throws Exception {
        String text = bindings();
        File file = null;
        if (text != null) {
            file = File.createTempFile("bindings", ".properties");
            // The file is removed only when the JVM exits, not after the test.
            file.deleteOnExit();
            Files.write(file.toPath(), text.getBytes("UTF-8"));
        }
        server = StubServer.start(0, file == null ? null : file.getPath(), null);
        url = "tcp://localhost:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The connection is already started, so consumers receive at once.
     */
    protected Connection connect() throws Exception {
        Connection c = new TibjmsConnectionFactory(url).createConnection();
        c.start();
        return c;
    }
}
