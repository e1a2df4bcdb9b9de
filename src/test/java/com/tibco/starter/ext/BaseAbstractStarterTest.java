/*
 * Runs BaseAbstractStarter.main and BaseAbstractStarter.sender against the fixture's server. It
 * checks what main prints and what arrives on queue starter.in. stdout swaps System.out for a
 * buffer around one main call. receive takes at most one message from a queue, waiting up to two
 * seconds and returning null when none comes, which lets the second test prove that nothing was
 * sent.
 */
package com.tibco.starter.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.tibjms.TibjmsQueueConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NameNotFoundException;

import org.junit.Test;

import jobs.ServerFixture;

public class BaseAbstractStarterTest extends ServerFixture {

    @Override
    protected String bindings() {
        // The second test depends on this binding text naming StarterQCF, the factory passed to
        // main, and not naming NoSuchQCF.
        return "StarterQCF=factory:queue\n";
    }

    @Test
    public void mainWithSevenArgumentsSendsAndPrintsZero() throws Exception {
        // There are seven arguments: message text, a flag, queue name, server url, factory name,
        // user and an empty password.
        String out = stdout(new String[] { "start", "true", "starter.in", url, "StarterQCF", "admin", "" });
        // The line separators on both sides make 0 the whole last line. Output ending "...\n0\n"
        // passes, but "...\n10\n" fails because its last three characters are "10\n".
        assertTrue(out, out.endsWith(System.lineSeparator() + "0" + System.lineSeparator()));
        assertEquals("start", ((TextMessage) receive("starter.in")).getText());
    }

    @Test
    public void wrongArgumentCountOrUnboundFactorySendsNothing() throws Exception {
        assertEquals("invalid number of arguments" + System.lineSeparator(),
                stdout(new String[] { "start", "true", "starter.in", url, "StarterQCF", "admin" }));
        try {
            // sender is called directly so its exception can be inspected. The failed factory
            // lookup arrives as a RuntimeException whose cause is the NameNotFoundException.
            BaseAbstractStarter.sender("start", false, "starter.in", url, "NoSuchQCF", "admin", "");
            fail("sender returned for an unbound factory name");
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof NameNotFoundException);
        }
        // This check runs after both failed attempts, so null shows that neither the six-argument
        // main nor the unbound sender put anything on starter.in.
        assertNull(receive("starter.in"));
    }

    private Message receive(String queue) throws Exception {
        // Each call opens its own connection, and finally closes it even when receive throws.
        QueueConnection c = new TibjmsQueueConnectionFactory(url).createQueueConnection("admin", "");
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // A JMS connection delivers nothing to its receivers until it is started, so start
            // must come before receive.
            c.start();
            return s.createReceiver(s.createQueue(queue)).receive(2000);
        } finally {
            c.close();
        }
    }

    private static String stdout(String[] args) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream autoflushes, and finally restores the saved System.out so a throwing main
        // cannot leave output redirected.
        System.setOut(new PrintStream(out, true));
        try {
            BaseAbstractStarter.main(args);
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }
}
