/*
 * Drives XA branches on the fixture's server by hand, playing the transaction manager through an
 * XAResource: start, end, prepare, then commit or rollback. One test checks that a branch's send
 * stays invisible until commit. The other leaves a prepared branch behind, finds it from a new
 * resource with recover and rolls it back. It then checks that the taken message is redelivered,
 * the sent one is dropped, and a later commit reports the branch unknown.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;
import javax.jms.XASession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Test;

import com.tibco.tibjms.TibjmsXAConnectionFactory;

/** XA sessions through TibjmsXAResource. */
public class XaJobTest extends ServerFixture {

    /**
     * Builds a branch id with format 99 and two-byte ids whose second byte is n, so xid(1) and
     * xid(2) differ; the (byte) cast keeps only the low 8 bits, so n and n + 256 would give equal
     * ids.
     */
    private static Xid xid(final int n) {
        return new Xid() {
            public int getFormatId() {
                return 99;
            }

            public byte[] getGlobalTransactionId() {
                return new byte[] { 'g', (byte) n };
            }

            public byte[] getBranchQualifier() {
                return new byte[] { 'b', (byte) n };
            }
        };
    }

    private XASession xaSession() throws Exception {
        XAConnection c = new TibjmsXAConnectionFactory(url).createXAConnection();
        c.start();
        return c.createXASession();
    }

    @Test
    public void commitOfAPreparedBranchMakesItsMessageVisible() throws Exception {
        XAJMSContext ctx = new TibjmsXAConnectionFactory(url).createXAContext();
        XAResource xr = ctx.getXAResource();
        Queue q = ctx.createQueue("xa.commit");
        // The checking consumer sits on a separate non-XA connection from connect, so it sees the
        // message only once the branch commits.
        MessageConsumer r = connect().createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(q);

        Xid x = xid(1);
        xr.start(x, XAResource.TMNOFLAGS);
        ctx.createProducer().send(q, "in branch");
        xr.end(x, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xr.prepare(x));
        // Between prepare and commit the message must stay invisible: receive waits 300 ms and
        // gets null.
        assertNull(r.receive(300));
        xr.commit(x, false);
        assertEquals("in branch", ((TextMessage) r.receive(5000)).getText());
        ctx.close();
    }

    @Test
    public void rollbackOfAPreparedBranchDiscardsWhatItSentAndRedeliversWhatItTook() throws Exception {
        Connection plain = connect();
        Session ps = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue q = ps.createQueue("xa.rollback");
        ps.createProducer(q).send(ps.createTextMessage("taken"));

        XASession xs = xaSession();
        XAResource xr = xs.getXAResource();
        Session s = xs.getSession();
        Xid x = xid(2);
        xr.start(x, XAResource.TMNOFLAGS);
        MessageConsumer xc = s.createConsumer(q);
        assertEquals("taken", ((TextMessage) xc.receive(5000)).getText());
        s.createProducer(q).send(s.createTextMessage("sent"));
        xr.end(x, XAResource.TMSUCCESS);
        xc.close();
        xr.prepare(x);
        xs.close();

        // the prepared branch outlives its session: another resource finds it and rolls it back
        XAResource other = xaSession().getXAResource();
        Xid[] prepared = other.recover(XAResource.TMSTARTRSCAN);
        assertEquals(1, prepared.length);
        assertEquals(99, prepared[0].getFormatId());
        assertArrayEquals(x.getGlobalTransactionId(), prepared[0].getGlobalTransactionId());
        assertArrayEquals(x.getBranchQualifier(), prepared[0].getBranchQualifier());
        other.rollback(prepared[0]);
        // A rescan after rollback finds no prepared branches, so the rollback removed the branch
        // rather than leaving it pending.
        assertEquals(0, other.recover(XAResource.TMSTARTRSCAN).length);

        MessageConsumer r = ps.createConsumer(q);
        Message back = r.receive(5000);
        assertEquals("taken", ((TextMessage) back).getText());
        assertTrue(back.getJMSRedelivered());
        // Only the redelivered message is on the queue; the "sent" message from the rolled-back
        // branch does not arrive within 300 ms.
        assertNull(r.receive(300));
        try {
            other.commit(x, false);
            fail("commit of a rolled back branch");
        } catch (XAException e) {
            // XAER_NOTA is the XA code for an unknown branch, which commit of the already
            // rolled-back xid must report.
            assertEquals(XAException.XAER_NOTA, e.errorCode);
        }
    }
}
