package com.tibco.action.jms;

import static org.junit.Assert.assertEquals;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.io.File;
import java.nio.file.Files;

import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.StubServer;

public class JMSActionTest {
    private StubServer server;
    private String url;

    @Before
    public void start() throws Exception {
        File bindings = File.createTempFile("action-bindings", ".properties");
        bindings.deleteOnExit();
        Files.write(bindings.toPath(), "ActionQCF=factory:queue\n".getBytes("UTF-8"));
        server = StubServer.start(0, bindings.getPath(), null);
        url = "tcp://localhost:" + server.getPort();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void sendMessagePutsTheTextOnTheQueue() throws Exception {
        new JMSAction(url, "admin", "").sendMessage("order 42", "action.in", "ActionQCF");

        QueueConnection c = new TibjmsQueueConnectionFactory(url).createQueueConnection("admin", "");
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            c.start();
            TextMessage m = (TextMessage) s.createReceiver(s.createQueue("action.in")).receive(5000);
            assertEquals("order 42", m.getText());
        } finally {
            c.close();
        }
    }
}
