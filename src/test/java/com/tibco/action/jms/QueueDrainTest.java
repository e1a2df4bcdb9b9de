/*
 * Runs QueueConnectionTest.main against a StubServer on port 9100 and checks what it drains. The
 * test first fills the queue with two text messages and one bytes message. It then launches main
 * in a child JVM and reads the child's merged output from a temp file. Finally it browses the
 * queue to see that only the bytes message is left.
 */
package com.tibco.action.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.junit.Test;

import stubserver.StubServer;

/**
 * QueueConnectionTest.main runs in its own JVM, whose hosts file points the server host its code
 * names at this machine; the stand-in server listens on the port the code names.
 */
public class QueueDrainTest {
    /**
     * This must be the queue QueueConnectionTest.main reads, since the test fills and browses only
     * this one and expects main to print its texts.
     */
    private static final String QUEUE = "APP.RFR.Stock.ProductDimensionIntegrate.001.TO.FLEX";

    @Test
    public void mainPrintsAndAcknowledgesTheTextMessagesAndLeavesTheOthers() throws Exception {
        StubServer server = StubServer.start(9100);
        try {
            QueueConnection c = new TibjmsQueueConnectionFactory("tcp://localhost:9100").createQueueConnection("admin", "");
            try {
                QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                Queue q = s.createQueue(QUEUE);
                QueueSender sender = s.createSender(q);
                sender.send(s.createTextMessage("first"));
                sender.send(s.createTextMessage("second"));
                sender.send(s.createBytesMessage());

                File hosts = File.createTempFile("hosts", ".txt");
                hosts.deleteOnExit();
                Files.write(hosts.toPath(), "127.0.0.1 ems.example\n".getBytes("UTF-8"));
                File out = File.createTempFile("queue-drain", ".out");
                out.deleteOnExit();
                // The child runs the same java binary and classpath as this JVM;
                // jdk.net.hosts.file makes the child resolve names from the temp file rather than
                // the system resolver.
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                        "-Djdk.net.hosts.file=" + hosts.getPath(), "-cp", System.getProperty("java.class.path"),
                        QueueConnectionTest.class.getName())
                        .redirectErrorStream(true).redirectOutput(out).start();
                // waitFor with a timeout returns false while the child still runs; the child is
                // then killed and its output so far goes into the failure message.
                if (!p.waitFor(60, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    throw new AssertionError("main did not end: " + new String(Files.readAllBytes(out.toPath())));
                }
                String printed = new String(Files.readAllBytes(out.toPath()), "UTF-8");
                assertTrue(printed, printed.startsWith("first" + System.lineSeparator() + "second" + System.lineSeparator()));
                assertFalse(printed, printed.contains("Exception"));

                // Browsing does not consume messages, so the count shows exactly what main
                // acknowledged and what it left.
                List<?> left = Collections.list(s.createBrowser(q).getEnumeration());
                assertEquals(1, left.size());
                assertTrue(left.get(0) instanceof BytesMessage);
            } finally {
                c.close();
            }
        } finally {
            server.stop();
        }
    }
}
