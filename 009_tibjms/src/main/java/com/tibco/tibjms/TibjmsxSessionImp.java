/*
 * Runs one JMS session over its connection's link. It sends control requests to the server for
 * consumers, producers, browsers, temporary destinations, acknowledgements, commit, rollback,
 * recover and close, and either waits for the reply or registers a callback for it. Inbound
 * messages enter through _postMessage into each consumer's buffer; _receive and _getSyncMessage
 * drain them synchronously, and a Dispatcher thread drains them through _asyncQueue into
 * listeners. Every delivered message is recorded as a TibjmsxMsgId, in _deliveredList or in
 * _deliveredMap keyed by cmid, and acknowledgement, commit, rollback and close serialize those
 * records onto the wire. State is split across _sessionLock, _dispatchLock, _localLock,
 * _deliveredLock and _ackwireLock; where the code nests them, _sessionLock or _dispatchLock is
 * taken before _localLock, and _localLock before _deliveredLock.
 */
package com.tibco.tibjms;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import java.io.EOFException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import javax.transaction.xa.Xid;

class TibjmsxSessionImp implements TibjmsSession, TibjmsxConst {

    /**
     * Reply handler for the single-message recover request built in _recoverOneMsg. On a reply of
     * type 10 it drops the matching delivered record from _deliveredMap, so that a later
     * acknowledgement no longer covers the recovered message.
     */
    class RecoverOneMsgCB implements TibjmsxResponseCallback {

        public void onResponse(TibjmsMessage resp) {
            long seqno = 0;
            long consid = 0;

            // A missing reply or one of another type leaves the delivered record in place.
            if ((resp == null) || (resp._type != 10))
                return;

            try {
                seqno = resp.getLongProperty("seqno");
                // consid is optional in the reply; when it is absent it stays 0 and the match
                // falls back to the sequence number alone, taking the first record found.
                if (resp.propertyExists("consid"))
                    consid = resp.getLongProperty("consid");
            } catch (Exception e) {
                // Without a readable seqno there is nothing to match, so no record is removed.
                return;
            }

            Iterator ii = null;
            // Takes _localLock before _deliveredLock, the same nesting used by RecoverCB and
            // _onFTSwitch.
            synchronized (_localLock) {
                synchronized (_deliveredLock) {
                    // Only the map is searched. When this session records deliveries in
                    // _deliveredList, ii stays null and the reply has no effect.
                    if (_deliveredMap != null)
                        ii = _deliveredMap.values().iterator();
                    if (ii != null) {
                        while (ii.hasNext()) {
                            TibjmsxMsgId mid = (TibjmsxMsgId) ii.next();
                            // The loop breaks right after each removal, so removing through the
                            // map while its values iterator is open does no harm; the iterator is
                            // never advanced again.
                            if ((consid != 0) && (seqno == mid.sequenceID) && (consid == mid.consumerID)) {
                                _deliveredMap.remove(new Integer(mid.cmid));
                                break;
                            } else if ((consid == 0) && (seqno == mid.sequenceID)) {
                                _deliveredMap.remove(new Integer(mid.cmid));
                                break;
                            }
                        }
                    } // ii != null
                } // synchronized(_deliveredLock)
            } // synchronized(_localLock)
        }
    }

    /**
     * Reply handler for the create-consumer request. _createConsumer reads object after
     * sendRequestMsg returns and treats null as "Failed to create consumer", so every failure
     * inside onResponse shows up there as a null object.
     */
    class ConsumerCB implements TibjmsxResponseCallback {

        TibjmsxSessionImp session = null;
        Destination dest = null;
        String subscriptionName = null;
        boolean isDurable = false;
        boolean isShared = false;
        String messageSelector = null;
        boolean noLocal = false;

        /**
         * Results handed back to _createConsumer: object holds the new consumer and long_val holds
         * the server-assigned consumer id.
         */
        Object object = null;
        long long_val = 0;

        ConsumerCB(TibjmsxSessionImp session, Destination dest, String subscriptionName, boolean isDurable,
                boolean isShared, String messageSelector, boolean noLocal) {
            this.session = session;
            this.dest = dest;
            this.subscriptionName = subscriptionName;
            this.isDurable = isDurable;
            this.isShared = isShared;
            this.messageSelector = messageSelector;
            this.noLocal = noLocal;
        }

        public void onResponse(TibjmsMessage resp) {
            if (resp == null || resp._type != 10)
                return;

            try {
                boolean isRouted = false;

                // consid and nopre are required. If either cannot be read, the JMSException is
                // swallowed at the end, object stays null and creation fails. newnopre and
                // consstop count as true just when present.
                long consid = resp.getLongProperty("consid");
                boolean nopre = resp.getBooleanProperty("nopre");
                boolean newnopre = (resp.getObjectProperty("newnopre") != null);
                boolean consstop = (resp.getObjectProperty("consstop") != null);
                // isrouted is optional; when it cannot be read the consumer is treated as not
                // routed.
                try {
                    isRouted = resp.getBooleanProperty("isrouted");
                } catch (JMSException e) {
                }
                // Uses the variant that takes no _sessionLock; _addConsumer is the wrapper that
                // takes it.
                TibjmsMessageConsumer consumer = _addConsumerLocally(consid, session, dest, subscriptionName,
                        isDurable, isShared, messageSelector, noLocal);
                consumer._routed = isRouted;
                consumer._newNoPrefetch = newnopre;
                consumer._noPrefetch = nopre;
                consumer._consumerStop = consstop;
                // Registers the consumer with the connection, where _getConsumer(consid) later
                // finds it, for example in StopConsumerCB and _clearConsumerMessages(HashMap).
                TibjmsxSessionImp.this._connection._addConsumer(consumer);
                object = (Object) consumer;
                long_val = consid;

                // durable sub -> update list of delivered messages
                if (consumer._durableName != null) {
                    // For a durable subscriber, the connection fills durableIds with the message
                    // ids it still holds for that durable name. Each one is re-added as delivered
                    // so that the next acknowledgement, commit or close reports it.
                    Vector durableIds = new Vector();
                    TibjmsxSessionImp.this._connection._loadDurable(consumer, consumer._durableName, durableIds);
                    // _activeDurables holds each name once; commit, close and recover walk it to
                    // update or clear the connection's per-durable lists.
                    if (!_activeDurables.contains(consumer._durableName))
                        _activeDurables.add(consumer._durableName);
                    for (Iterator i = durableIds.iterator(); i.hasNext(); ) {
                        TibjmsxMsgId midp = (TibjmsxMsgId) i.next();
                        session._addDelivered(consumer, midp);
                    }
                }
            } catch (JMSException e) {
            }
        }
    }

    /**
     * Reply handler shared by _rollback and _recover. It clears _recover before checking the
     * reply, so a failed reply also lets _postMessage and dispatch run again. On success it
     * discards delivered records and buffered messages, because the server redelivers them.
     */
    class RecoverCB implements TibjmsxResponseCallback {

        public void onResponse(TibjmsMessage resp) {

            _recover = false;

            if ((resp == null) || (resp._type != 10))
                return;

            synchronized (_localLock) {
                // Durable lists kept by the connection are cleared first, while the delivered
                // records they are matched against still exist.
                if (!_activeDurables.isEmpty())
                    _clearDeliveredDurables();
                _clearDelivered();
                // A session that serves a connection consumer keeps its buffered messages; only a
                // plain session empties its consumers' buffers.
                if (_connectionConsumerSession == null)
                    _clearConsumerMessages();
            }
        }
    }

    /**
     * Reply handler for the commit request built in _confirmTransacted. On success it updates each
     * active durable's sent list and drops the delivered records the commit covered. On an error
     * reply with err 107 it discards delivered state and buffered messages as RecoverCB does;
     * other errors leave them.
     */
    class CommitCB implements TibjmsxResponseCallback {

        public void onResponse(TibjmsMessage resp) {

            if ((resp != null) && (resp._type != 10)) {
                // -1 stands for an error reply without an err property, which takes no cleanup
                // branch.
                int eCode = -1;
                try {
                    eCode = resp.getIntProperty("err");
                } catch (JMSException e) {
                }
                if (eCode == 107) {
                    synchronized (_localLock) {
                        if (!_activeDurables.isEmpty())
                            _clearDeliveredDurables();
                        _clearDelivered();
                        _clearConsumerMessages();
                    }
                }
            } else if ((resp != null) && (resp._type == 10)) {
                // Iterates _activeDurables without _localLock, unlike the error branch.
                Iterator ii = _activeDurables.iterator();
                while (ii.hasNext()) {
                    _connection._updateAllSentLists((String) ii.next());
                }
                _clearDelivered();
            }
        }
    }

    /**
     * Reply handler for an asynchronous close-consumer request registered in _closeConsumerMap
     * under responseKey. On error it resends under a new key; on success it drops the pending
     * entry.
     */
    class CloseConsumerCB implements TibjmsxResponseCallback {

        TibjmsxIntKey responseKey = null;

        CloseConsumerCB(TibjmsxIntKey responseKey) {
            this.responseKey = responseKey;
        }

        public void onResponse(TibjmsMessage resp) {
            // After session close the map and its lock are nulled in _close, so late replies are
            // ignored here and no resend follows.
            if (_closed || _closeConsumerMap == null || _closeConsumerMapLock == null)
                return;

            // received no response or a response with some error.
            if ((resp == null) || (resp._type != 10)) {
                resendCloseConsumerRequest(responseKey);
                return;
            }

            synchronized (_closeConsumerMapLock) {
                _closeConsumerMap.remove(responseKey);
            }
        }
    }

    /**
     * Reply handler for a stop-receive request sent by _stopConsumerReceive. On success it finds
     * the consumer named in the stored request and releases the latch that _receive waits on
     * before it starts the next receive.
     */
    class StopConsumerCB implements TibjmsxResponseCallback {

        TibjmsxIntKey responseKey = null;

        StopConsumerCB(TibjmsxIntKey responseKey) {
            this.responseKey = responseKey;
        }

        public void onResponse(TibjmsMessage resp) {
            // After session close late replies are ignored, so nothing is resent.
            if (_closed || _stopConsumerMap == null || _stopConsumerMapLock == null)
                return;

            // received no response or a response with some error
            if ((resp == null) || (resp._type != 10)) {
                resendStopConsumerRequest(responseKey);
                return;
            }

            long consid = -1;
            TibjmsMessage requestMsg;

            synchronized (_stopConsumerMapLock) {
                // The reply carries no consumer id, so the id is read from the request stored
                // under the same key.
                requestMsg = (TibjmsMessage) _stopConsumerMap.get(responseKey);
            }

            if (requestMsg == null) {
                TibjmsxTrace.write((short) 2,
                        "Consumer Stop CB error conn={0,number,###0.##} sess={1,number,###0.##} {2}",
                        new Object[] { new Long(_connection._connid), new Long(_sessid),
                                "Stop consumer map missing response " + responseKey.toString() });
                return;
            }
            try {
                consid = requestMsg.getLongProperty("consid");
            } catch (JMSException jmse) {
            }

            // consid stays -1 when the property cannot be read, and a non-positive id is treated
            // as absent.
            if (consid <= 0) {
                TibjmsxTrace.write((short) 2,
                        "Consumer Stop CB error conn={0,number,###0.##} sess={1,number,###0.##} {2}",
                        new Object[] { new Long(_connection._connid), new Long(_sessid),
                                "No consumer ID found " + responseKey.toString() });
                return;
            }

            TibjmsMessageConsumer cons = _connection._getConsumer(consid);

            // The pending entry is removed in both branches, so a reply for a consumer that is
            // already gone still clears its slot.
            synchronized (_stopConsumerMapLock) {
                if (cons == null) {
                    TibjmsxTrace.write((short) 2,
                            "Consumer Stop CB error conn={0,number,###0.##} sess={1,number,###0.##} {2}",
                            new Object[] { new Long(_connection._connid), new Long(_sessid),
                                    "No consumer found " + responseKey.toString() });
                } else {
                    // The flag is cleared before countDown so that a receiver woken by the latch
                    // sees no stop pending and does not wait again.
                    cons._isWaitingForStopResponse = false;
                    cons._stopResponseSemaphore.countDown();
                }
                _stopConsumerMap.remove(responseKey);
            }
        }
    }

    /**
     * Creates and registers a consumer object under _sessionLock; the creation itself is done by
     * _addConsumerLocally.
     */
    TibjmsMessageConsumer _addConsumer(long consid, TibjmsxSessionImp sess, Destination dest, String name,
            boolean durable, boolean shared, String msgsel, boolean noLocal) {
        TibjmsMessageConsumer cons;
        synchronized (_sessionLock) {
            cons = _addConsumerLocally(consid, sess, dest, name, durable, shared, msgsel, noLocal);
        }
        return cons;
    }

    /**
     * A session driven as a ServerSession client holds at most one consumer: more than one raises
     * InternalError, none returns null.
     */
    TibjmsMessageConsumer _getTempConsumer() {
        synchronized (_localLock) {
            if (_consumers.size() > 1)
                throw new InternalError("More than one consumer for ServerSession client");
            if (_consumers.size() == 0)
                return null;
            return (TibjmsMessageConsumer) _consumers.elementAt(0);
        }
    }

    /**
     * Marks an XA branch active; while set, _shouldWait skips synchronous sends and _onFTSwitch
     * sets _xafailedover.
     */
    void _startXATransaction() {
        synchronized (_localLock) {
            _xaActive = true;
        }
    }

    /**
     * Also clears _xafailedover, so a fault-tolerant switch during the finished branch no longer
     * makes _publish refuse sends.
     */
    void _endXATransaction() {
        synchronized (_localLock) {
            _xafailedover = false;
            _xaActive = false;
        }
    }

    /**
     * Builds the consumer object: a Topic destination gives a TibjmsTopicSubscriber, anything
     * else, null included, a TibjmsQueueReceiver. It adds the consumer to _consumers and, when a
     * session listener is dispatching, to _asyncQueue.
     */
    private TibjmsMessageConsumer _addConsumerLocally(long consid, TibjmsxSessionImp sess, Destination dest,
            String name, boolean durable, boolean shared, String msgsel, boolean noLocal) {
        TibjmsMessageConsumer cons;
        if (dest instanceof Topic)
            cons = new TibjmsTopicSubscriber(sess, (TibjmsTopic) dest, msgsel, name, durable, shared, noLocal);
        else
            cons = new TibjmsQueueReceiver(sess, (TibjmsQueue) dest, msgsel);

        cons._consid = consid;

        // Consumers on "$sys.undelivered" are flagged; _getSyncMessage and _nextAsyncMessage then
        // hand them expired messages instead of discarding them.
        if (dest != null && dest instanceof TibjmsQueue && ((TibjmsQueue) dest)._address != null
                && ((TibjmsQueue) dest)._address.equals("$sys.undelivered")) {
            cons._forUndelivered = true;
        }

        synchronized (_localLock) {
            _consumers.addElement(cons);
            // With a session listener already set, a new consumer joins the async queue at once,
            // and _processAsyncQueueChange starts the dispatcher if none runs.
            if (_asyncQueue != null && _listener != null) {
                _asyncQueue.add(cons);
                _processAsyncQueueChange();
            }
        }

        // Each consumer holds one reference on a temporary destination; _closeConsumer and _close
        // give it back with _subtractRefCount.
        if (dest != null && dest instanceof TibjmsTemporaryDestination)
            ((TibjmsTemporaryDestination) dest)._addRefCount();

        return cons;
    }

    /**
     * Decides whether a send waits for the server's reply. Transacted non-XA sends and sends
     * inside an active XA branch never wait. Delivery mode 2 always waits and 22 never does.
     * Otherwise the producer's _npsend_mode decides, and 0 there means the connection's mode is
     * used.
     */
    private boolean _shouldWait(TibjmsMessageProducer prod, TibjmsMessage msg) {
        if (_transacted && !_xa)
            return false;
        if (_xa && _xaActive)
            return false;

        int msgMode = msg._JMSDeliveryMode;

        if (msgMode == 2)
            return true;
        if (msgMode == 22)
            return false;

        int mode = prod._npsend_mode;

        if (mode == 0)
            mode = _connection._npsend_mode;

        // Example: producer mode 0 and connection mode 3; a message to "$TMP$.abc.7" waits for the
        // reply, while one to "orders" does not. Mode 5 also waits whenever the connection is
        // secure, and any unlisted mode waits just when the connection is secure.
        switch (mode) {
            case 1:
                return true;

            case 2:
                return false;

            case 3:
                // The "$TMP$." prefix is the one _createTempDest gives to temporary destinations.
                if (((TibjmsDestination) msg._JMSDestination)._address.startsWith("$TMP$."))
                    return true;
                else
                    return false;

            case 5:
                if (_connection._secure)
                    return true;
                if (((TibjmsDestination) msg._JMSDestination)._address.startsWith("$TMP$."))
                    return true;
                else
                    return false;
            default:
                return _connection._secure;
        }
    }

    /**
     * Sends a message that has a CompletionListener. With responseID 0 nothing comes back, so the
     * listener is queued for immediate invocation right after the send. Otherwise the message and
     * listener are stored on the producer, and sendRequest gets the producer as the target for the
     * reply.
     */
    private void _publishAsync(TibjmsMessageProducer prod, TibjmsMessage msg, int responseID,
            CompletionListener completionListener) throws JMSException {
        if (responseID == 0) {
            _connection._link.send(_sendStream, (_xa) ? 3 : 2);
            prod._clEventProcessor.registerImmediate(completionListener, msg);
        } else {
            prod._setAsyncSendData(msg, completionListener);
            _connection._link.sendRequest(_sendStream, responseID, _connection._requestTimeout, null,
                    !_xa, !msg._nbAsyncSendRequest, prod);
        }
    }

    /**
     * Serializes and sends one message. All of it runs under _sessionLock because _sendStream is a
     * single reused buffer. Fields of the caller's message are overwritten for serialization and
     * restored afterwards, so the caller's object looks unchanged after the call.
     */
    void _publish(TibjmsMessageProducer prod, TibjmsMessage msg, long cur, CompletionListener completionListener)
            throws JMSException {
        TibjmsxMRD mrd = null;
        int responseID = 0;
        boolean rateControlSend = false;

        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            // Set by _onFTSwitch when a fault-tolerant switch happens inside an active XA branch;
            // sends fail until _endXATransaction clears it.
            if (_xafailedover) {
                throw new JMSException("Send failed due to fault-tolerant switch");
            }

            Destination dest = msg.getJMSDestination();
            if (dest == null)
                throw new JMSException("Message has no destination");

            // Marks that this session has done work, as shown by toString.
            _tx_started = true;

            long savedSequenceID = msg._sequenceID;
            int savedResponseID = msg._responseID;
            TibjmsxSessionImp savedSession = msg._session;
            long savedSessid = msg._sessid;
            boolean savedRedelivered = msg._JMSRedelivered;
            boolean savedInXA = msg._inXA;

            // Serialized with the message and restored afterwards; true only when this XA session
            // has a branch open.
            msg._inXA = _xa && _xaActive;

            msg._nbAsyncSendRequest = false;
            // A non-zero responseID makes the send a request that waits for the server. With a
            // CompletionListener the request is marked non-blocking, and the reply goes to the
            // producer instead.
            if (_shouldWait(prod, msg)) {
                responseID = Tibjmsx.getResponseID();
                if (completionListener != null) {
                    msg._nbAsyncSendRequest = true;
                }
            }

            msg._session = this;
            msg._sessid = _sessid;
            msg._JMSRedelivered = false;

            // reuse the send buffer when possible
            if (_sendStream == null) {
                _sendStream = new TibjmsxStream(256);
            } else {
                _sendStream.startWriting();
            }

            // encoding is reset before each message is written, so a value left by the previous
            // send does not carry over.
            _sendStream.encoding = null;

            // flow control: after too many unconfirmed sends, force a
            // synchronous send
            if (_connection._flowControl) {

                // A send that already waits synchronously confirms everything before it, so the
                // producer's flow counters are reset. The false argument means no counter record
                // is created if none exists yet.
                if ((responseID != 0) && (completionListener == null)) {
                    TibjmsxMRD syncMrd = prod._getMRD(msg, false);
                    if (syncMrd != null) {
                        syncMrd.fc_msgs = 0;
                        syncMrd.fc_bytes = 0;
                        syncMrd.fc_time = 0;
                    }
                } else {
                    // Once 1024 sends or 65536 encoded bytes have gone out unconfirmed, this send
                    // is turned into a synchronous request. Example: the 1025th fire-and-forget
                    // send gets a responseID and rateControlSend, and the counters restart at 0.
                    mrd = prod._getMRD(msg, true);
                    if (mrd.fc_msgs >= 1024 || mrd.fc_bytes >= 65536) {
                        if (responseID == 0) {
                            responseID = Tibjmsx.getResponseID();
                            rateControlSend = true;
                        }
                        // A forced flow-control request blocks even when a CompletionListener is
                        // given.
                        msg._nbAsyncSendRequest = false;
                        mrd.fc_msgs = 0;
                        mrd.fc_bytes = 0;
                        mrd.fc_time = 0;
                    }
                }

                // A producer without a fixed destination keeps counters per destination; the
                // cleanup is run with the caller's cur value.
                if (prod._destination == null) {
                    prod._cleanupMRD(cur);
                }
            } // if (_connection._flowControl)

            // The temporary responseID goes into the wire form; the saved fields are put back
            // right after write.
            msg._responseID = responseID;
            msg.write(_sendStream, false);
            msg._sequenceID = savedSequenceID;
            msg._responseID = savedResponseID;
            msg._session = savedSession;
            msg._sessid = savedSessid;
            msg._JMSRedelivered = savedRedelivered;
            msg._inXA = savedInXA;

            int tempBytes = _sendStream.getPosition();

            // The size check runs after serialization and before sending, so an oversized message
            // is not sent and does not count toward the flow counters.
            if (_connection._maxMsgSize > 0 && tempBytes > _connection._maxMsgSize) {
                throw new JMSException("Message exceeded maximum size");
            }

            // Counts this send toward the flow-control threshold checked above.
            if (mrd != null) {
                mrd.fc_msgs++;
                mrd.fc_bytes += tempBytes;
            }

            if (completionListener != null) {
                _publishAsync(prod, msg, responseID, completionListener);

                // A buffer that grew to 65536 bytes or more is dropped so that one large message
                // does not keep a large buffer; the next publish allocates a 256-byte stream
                // again.
                if (_sendStream.curpos >= 65536) {
                    _sendStream = null;
                }
            } else {
                if (responseID == 0) {
                    // Fire-and-forget send; the second argument is 3 for XA sessions and 2
                    // otherwise.
                    _connection._link.send(_sendStream, (_xa) ? 3 : 2);

                    if (_sendStream.curpos >= 65536) {
                        _sendStream = null;
                    }
                } else {
                    TibjmsMessage rsp = _connection._link.sendRequest(_sendStream, responseID,
                            _connection._requestTimeout, null, !_xa);

                    if (_sendStream.curpos >= 65536) {
                        _sendStream = null;
                    }

                    // An error reply to a request forced by flow control is not thrown; the send
                    // only served to wait for the server.
                    if ((!rateControlSend) && ((rsp == null) || (rsp._type != 10)))
                        throw Tibjmsx.buildException(rsp);
                }
            }
        } // synchronized(_sessionLock)
    }

    /**
     * Serialization buffer reused by _publish under _sessionLock; it is null at first and after an
     * oversized send.
     */
    private TibjmsxStream _sendStream = null;

    /**
     * Builds _redeliveredMap, an index of delivered records by sequence id that _isRedelivered
     * uses after a failover or XA rollback. A key maps to one TibjmsxMsgId or, when several
     * consumers share that sequence id, to an ArrayList of them.
     */
    private void _buildRedeliveredMap() {
        Object obj;
        TibjmsxMsgId midp;
        Iterator mvi;
        int count;

        synchronized (_deliveredLock) {
            count = 0;
            _redeliveredMap = null;
            if (_deliveredList != null) {
                count = _deliveredList.size();
            } else if (_deliveredMap != null) {
                count = _deliveredMap.size();
            }

            // don't bother building the map if there are fewer than ten
            // items
            if (count < 10)
                return;

            _redeliveredMap = new HashMap();

            mvi = null;
            // The list is preferred when both exist, matching the order used in _isRedelivered and
            // insertDeliveredSet.
            if (_deliveredList != null)
                mvi = _deliveredList.listIterator();
            else if (_deliveredMap != null)
                mvi = _deliveredMap.values().iterator();

            if (mvi != null) {
                while (mvi.hasNext()) {
                    midp = (TibjmsxMsgId) mvi.next();

                    Long longKey = new Long(midp.sequenceID);
                    obj = _redeliveredMap.get(longKey);

                    // Example: records (consumer 1, seq 5) then (consumer 2, seq 5); the first put
                    // stores the record alone, the second turns key 5 into a list holding both.
                    if (obj == null) {
                        _redeliveredMap.put(longKey, midp);
                    } else if (obj instanceof ArrayList) {
                        ArrayList al = (ArrayList) obj;
                        al.add(midp);
                    } else {
                        ArrayList al = new ArrayList();
                        al.add(obj);
                        al.add(midp);
                        _redeliveredMap.put(longKey, al);
                    }
                }
            }
        }
    }

    /**
     * Reports whether msg was already delivered to cons before a failover or rollback, meaning a
     * delivered record with the same sequence id and consumer id exists. It uses _redeliveredMap
     * when built, otherwise it scans the delivered list or map.
     */
    boolean _isRedelivered(TibjmsMessage msg, TibjmsMessageConsumer cons) {
        TibjmsxMsgId midp;
        Iterator mvi;

        if (cons == null || msg == null)
            return false;

        synchronized (_deliveredLock) {
            if (_redeliveredMap != null) {
                Object obj = _redeliveredMap.get(new Long(msg._sequenceID));
                // No record with this sequence id, so the message is new.
                if (obj == null)
                    return false;

                if (obj instanceof TibjmsxMsgId) {
                    TibjmsxMsgId hmid = (TibjmsxMsgId) obj;
                    if ((msg._sequenceID == hmid.sequenceID) && (cons._consid == hmid.consumerID))
                        return true;
                } else if (obj instanceof ArrayList) {
                    ArrayList al = (ArrayList) obj;
                    for (int ii = 0; ii < al.size(); ii++) {
                        TibjmsxMsgId hmid = (TibjmsxMsgId) al.get(ii);
                        if (cons._consid == hmid.consumerID)
                            return true;
                    }
                    return false;
                }
            } else {
                mvi = null;
                if (_deliveredList != null)
                    mvi = _deliveredList.listIterator();
                else if (_deliveredMap != null)
                    mvi = _deliveredMap.values().iterator();
                if (mvi != null) {
                    while (mvi.hasNext()) {
                        midp = (TibjmsxMsgId) mvi.next();
                        if (msg._sequenceID == midp.sequenceID) {
                            if (cons._consid == midp.consumerID)
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Handles a fault-tolerant switch once; _alreadyProcessedForFT makes repeated calls return at
     * once. It drops buffered messages, and it sets _maxSequence from _deliveredMax so that
     * _postMessage checks every message up to that sequence for redelivery. It then builds the
     * redelivered index and, for each open real queue consumer, writes its receive state to str.
     */
    void _onFTSwitch(TibjmsxStream str) {
        synchronized (_localLock) {
            if (_alreadyProcessedForFT)
                return;

            _clearConsumerMessages();

            _maxSequence = _deliveredMax;

            // An XA branch open at switch time is marked, so _publish refuses sends in it until
            // _endXATransaction.
            if (_xa && _xaActive)
                _xafailedover = true;

            _buildRedeliveredMap();

            // write the receive state of the open queue consumers
            if (_consumers != null && str != null) {
                for (int ii = 0; ii < this._consumers.size(); ii++) {
                    TibjmsMessageConsumer cons = (TibjmsMessageConsumer) _consumers.get(ii);
                    synchronized (cons._lock) {
                        // Fake, closed and topic consumers are skipped; only queue consumers have
                        // their receive state written.
                        if (cons._isFake)
                            continue;
                        else if (cons._isClosed())
                            continue;
                        if (!cons._isQueue)
                            continue;

                        // Written per consumer in this order: id, activated flag, receiving flag,
                        // receive id.
                        str.writeVarLong(cons._consid);
                        str.writeBoolean(cons._activated);
                        str.writeBoolean(cons._receiving);
                        str.writeInt(cons._receiveId);
                    }
                }
            }

            _alreadyProcessedForFT = true;
            return;
        }
    }

    /**
     * Entry point for each inbound message of a consumer in this session. It marks duplicates of
     * already-delivered messages, applies the no-prefetch rules, adds the message to the
     * consumer's buffer and wakes the thread waiting for it when notify is true.
     */
    void _postMessage(TibjmsMessageConsumer consumer, TibjmsMessage msg, boolean notify) {
        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "post msg conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
                    new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(consumer._consid),
                            new Long(msg._sequenceID),
                            (msg._JMSMessageID != null) ? msg._JMSMessageID : "{not set}" });
        }

        // Once a sequence id beyond _maxSequence arrives, or when neither fault-tolerant mode nor
        // an XA rollback is in effect, the redelivered index is dropped.
        if ((msg._sequenceID > _maxSequence) || (!(_ftmode || _xarollback))) {
            _redeliveredMap = null;
        } else {
            if (_isRedelivered(msg, consumer)) {
                // A duplicate gets expiration 1, which _isMsgExpired treats as past, so dispatch
                // discards it like an expired message. Example: with _maxSequence 100, seq 90 for
                // consumer 3 found among the delivered records is discarded.
                msg._JMSExpiration = 1;
            }
        }

        boolean noprefetch = false;
        synchronized (_dispatchLock) {
            // While recover is pending, incoming messages are dropped; the server redelivers them
            // after the recover.
            if (_recover)
                return;

            if (_closed || consumer._isClosed())
                return;

            synchronized (_localLock) {
                // A false result means the message belongs to a stale no-prefetch cycle; the
                // consumer's buffer is then cleared below and nothing is added.
                noprefetch = _processNoPrefetch(consumer, msg);
                if (noprefetch) {
                    _tx_started = true;
                    if (!consumer._addMessage(msg))
                        return;
                    // Repositions the consumer in the async queue so that the dispatcher sees it
                    // now has a message.
                    if (_asyncQueue != null && consumer.list != null) {
                        _asyncQueue.positionMember(consumer, true);
                    }
                }
            }
        }

        if (!noprefetch) {
            synchronized (_localLock) {
                _clearConsumerMessagesInternal(consumer);
            }
            return;
        }

        synchronized (_dispatchLock) {
            // notify, not notifyAll: the one waiter is either the synchronous receiver of this
            // consumer or the dispatcher, which sets _dispatchOwner to the session while it waits,
            // when this consumer is in the async queue.
            if (notify &&
                    (_dispatchOwner == consumer ||
                            (_dispatchOwner == this && consumer.list != null))) {
                _dispatchLock.notify();
            }
        }
    }

    /**
     * Decides whether a queue message is kept, and updates the consumer's no-prefetch state. A
     * responseID of 0 or more means a normal prefetched delivery and switches the consumer to
     * prefetch mode. A negative responseID is a no-prefetch delivery: the first one switches the
     * consumer into that mode and records the id. Later ones are kept only while a receive is
     * outstanding and, for new-style no-prefetch, only when the id matches _receiveId.
     */
    private boolean _processNoPrefetch(TibjmsMessageConsumer cons, TibjmsMessage msg) {
        if (cons == null || !cons._isQueue || msg == null)
            return true;

        if (msg._responseID >= 0) {
            synchronized (cons._lock) {
                cons._noPrefetch = false;
                cons._receiving = true;
                cons._receiveId = -1;
            }
            return true;
        }

        if (cons._noPrefetch) {
            synchronized (cons._lock) {
                // message was received already
                if (!cons._receiving)
                    return false;

                if (cons._newNoPrefetch) {
                    // Example: _receiveId -4 and a message with responseID -3 is rejected as
                    // belonging to an older receive cycle.
                    if (msg._responseID != cons._receiveId)
                        return false;
                    cons._changeReceiveId(msg._responseID);
                }
                cons._receiving = false;
            }
            return true;
        } else {
            synchronized (cons._lock) {
                cons._noPrefetch = true;
                cons._receiving = false;
                cons._receiveId = msg._responseID;
            }
            return true;
        }
    }

    /**
     * Synchronous receive for one consumer. timeout 0 waits without limit, a positive value waits
     * that many milliseconds, and -1 is receiveNoWait. It returns null on timeout, interrupt of
     * the stop wait, or close, and throws on misuse from several threads or when a session
     * listener is set.
     */
    Message _receive(TibjmsMessageConsumer consumer, long timeout, Class<?> c) throws JMSException {
        if (consumer == null)
            return null;

        if (_listener != null) {
            throw new IllegalStateException("Illegal to call receive when session listener is set");
        }

        TibjmsMessage msg = null;
        // The closed check runs only on the first pass; later passes rely on the closed checks
        // inside _getSyncMessage and just after it, which return null.
        boolean close = true;
        boolean acked = true;
        long tim = 0;
        int receiveId = 0;

        while (true) {
            // While a stop request for this consumer is still unanswered, wait for its reply, at
            // most the receive timeout or, without one, the request timeout, and give up with null
            // on timeout or interrupt.
            if (consumer._consumerStop && consumer._isWaitingForStopResponse) {
                tim = System.currentTimeMillis();

                try {
                    if (!consumer._stopResponseSemaphore.await(timeout > 0 ? timeout : _connection._requestTimeout,
                            TimeUnit.MILLISECONDS)) {
                        return null;
                    }
                } catch (InterruptedException ie) {
                    return null;
                }
            }

            if (!consumer._receiving) {
                // Tells the server this consumer wants messages; a no-prefetch consumer needs this
                // before every receive.
                _startConsumerReceive(consumer);
            }

            // Saved before waiting so that a later stop request names the same receive cycle.
            receiveId = consumer._receiveId;

            synchronized (_dispatchLock) {
                if (close && _closed)
                    throw new IllegalStateException("Session is closed");
                // A receive is refused while another thread waits in the session or while a
                // dispatcher thread other than the caller owns delivery.
                if ((_dispatchOwner != null) || ((_dispatcher != null) && (Thread.currentThread() != _dispatcher)))
                    throw new IllegalStateException("Illegal use of receive() from multiple threads");

                close = false;
                acked = true;

                if (tim == 0) {
                    tim = System.currentTimeMillis();
                }

                msg = _getSyncMessage(consumer, timeout, c);

                if (_closed || consumer._isClosed())
                    return null;

                if (msg != null) {
                    _addDelivered(consumer, msg);
                    // A negative responseID marks a no-prefetch delivery for _processNoPrefetch;
                    // it is reset to 0 once handed to the application.
                    if (msg._responseID < 0)
                        msg._responseID = 0;
                }
            }

            if (msg != null) {
                synchronized (_sessionLock) {
                    try {
                        // An IllegalStateException from the auto-acknowledge is not passed on; the
                        // receive loops to fetch another message instead.
                        _doAutoAcknowledge(msg);
                    } catch (IllegalStateException jmsx) {
                        acked = false;
                    }
                }
                if (acked)
                    return msg;
            } else if (consumer._newNoPrefetch) {
                // no message with no prefetch: stop receiving on the server
                _stopConsumerReceive(consumer, receiveId, false);
            }

            // receiveNoWait: ask the server for pending messages
            if (timeout == -1) {
                // For receiveNoWait, a true result means the server answered the pending-messages
                // query, so the buffer is checked once more.
                if (_processNoWait(consumer))
                    continue;
            } else if (!acked) {
                // acknowledge failed, try again with the remaining time
                if (timeout > 0) {
                    // Example: timeout 5000 and an acknowledge failure 1200 ms after the first
                    // pass leaves 3800 ms; a negative remainder returns null. With timeout 0 the
                    // loop retries without limit.
                    timeout -= (System.currentTimeMillis() - tim);
                    if (timeout < 0)
                        return null;
                }
                continue;
            }

            return null;
        }
    }

    /**
     * Waits on _dispatchLock, so it must be called with that lock held, as _receive does. The
     * inner loop takes messages while the session is started and skips expired ones, unless the
     * consumer reads undelivered messages or the message has a negative responseID. When no
     * message arrives it sets _dispatchOwner to the consumer so _postMessage notifies it, then
     * waits.
     */
    TibjmsMessage _getSyncMessage(TibjmsMessageConsumer consumer, long timeout, Class<?> c) throws JMSException {

        TibjmsMessage msg = null;
        long endTime = 0;
        long timDif = 0;

        if (timeout > 0)
            endTime = System.currentTimeMillis() + timeout;

        while (msg == null) {
            while (_started) {
                synchronized (_localLock) {
                    if ((msg = consumer._getNextMessage(c)) != null) {
                        // _deliveredMax tracks the highest sequence handed out; _onFTSwitch and XA
                        // rollback copy it into _maxSequence.
                        if (_deliveredMax < msg._sequenceID) {
                            _deliveredMax = msg._sequenceID;
                        }
                    }
                }
                if (msg == null || !_isMsgExpired(msg) || consumer._forUndelivered || msg._responseID < 0) {
                    break;
                }
                // msg expired
                _replyToRid(msg);
                if (_connection._traceTarget != 0) {
                    TibjmsxTrace.write(_connection._traceTarget,
                            "Msg Expired conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}",
                            new Object[] { new Long(_connection._connid), new Long(_sessid),
                                    new Long(msg._sequenceID),
                                    (msg._JMSMessageID != null) ? msg._JMSMessageID : "{not set}" });
                }
            }

            // receiveNoWait (negative timeout) returns after one pass, with or without a message.
            if (timeout < 0 || msg != null)
                return msg;

            if (timeout > 0) {
                timDif = endTime - System.currentTimeMillis();
                // Less than 1 ms left counts as a timeout.
                if (timDif < 1)
                    return null;
            }

            if (_closed || consumer._isClosed()) {
                // A session closed by disconnect reports the connection's termination text instead
                // of returning null.
                if (_disconnected)
                    throw new JMSException(_connection._getTerminatedText());
                return null;
            }

            try {
                // While _dispatchOwner is set, _getAsyncMessage and _receive in other threads
                // refuse to run.
                _dispatchOwner = consumer;
                if (timeout == 0) {
                    _dispatchLock.wait();
                } else {
                    _dispatchLock.wait(timDif);
                }
                _dispatchOwner = null;
            } catch (InterruptedException e) {
                _dispatchOwner = null;
                throw new JMSException("Thread has been interrupted");
            }

            if (_closed || consumer._isClosed()) {
                if (_disconnected)
                    throw new JMSException(_connection._getTerminatedText());
                return null;
            }
        }

        return null;
    }

    /**
     * Delivers one message from the async queue to its listener; the session listener wins over a
     * consumer's own. It returns false when there is nothing to deliver and true when a message
     * was taken. The listener runs outside _dispatchLock, while _inConsumerSubmit names its
     * consumer so that _stop, _close and _closeConsumer can wait for it.
     */
    boolean _dispatchAsyncMessage(Dispatcher dispatcher, boolean nowait) throws JMSException {
        TibjmsMessage msg = null;
        TibjmsMessageConsumer cons = null;
        MessageListener listener = null;

        synchronized (_dispatchLock) {
            if (_closed || _recover)
                return false;

            msg = _getAsyncMessage(dispatcher, nowait);
            if (msg == null)
                return false;

            if (msg._responseID < 0)
                msg._responseID = 0;

            if (msg._consumer == null || !(msg._consumer instanceof TibjmsMessageConsumer))
                return false;

            cons = (TibjmsMessageConsumer) msg._consumer;

            if (_listener != null) {
                listener = _listener;
            } else {
                listener = cons._listener;
            }

            if (listener == null)
                return false;

            if (cons._isClosed()) {
                _inConsumerSubmit = null;
                // A message for a consumer closed in the meantime is dropped; true keeps the
                // dispatch loop going.
                return true; // message should not be delivered
            }

            _inConsumerSubmit = cons;

            // Recorded as delivered before the listener runs, so an acknowledge called from inside
            // onMessage finds the record.
            _addDelivered(cons, msg);
        }

        try {
            synchronized (_sessionLock) {
                // Flow-control credit is returned before the listener runs; failures are ignored.
                _replyToRid(msg);
            }
        } catch (JMSException e) {
        }

        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "before onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
                    new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(cons._consid),
                            new Long(msg._sequenceID),
                            (msg._JMSMessageID != null) ? msg._JMSMessageID : "{not set}" });
        }

        _submit(listener, msg);

        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "after onMessage conn={0,number,###0.##} sess={1,number,###0.##} cons={2,number,###0.##} seqid={3,number,###0.##} msgid={4}",
                    new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(cons._consid),
                            new Long(msg._sequenceID),
                            (msg._JMSMessageID != null) ? msg._JMSMessageID : "{not set}" });
        }

        try {
            synchronized (_sessionLock) {
                if (!_closed) {
                    // Auto-acknowledge is skipped when the listener closed the session.
                    _doAutoAcknowledge(msg);
                }
            }
        } catch (JMSException e) {
            throw e;
        } finally {
            synchronized (_dispatchLock) {
                _inConsumerSubmit = null;
                // Wakes every thread waiting for the callback to end: _stop, _close and
                // _closeConsumer loop on _inConsumerSubmit.
                _dispatchLock.notifyAll();
            }
            // A no-prefetch consumer asks the server for its next message after each delivery, as
            // long as a listener is still set.
            if (cons._noPrefetch) {
                if (_listener != null) {
                    listener = _listener;
                } else {
                    listener = cons._listener;
                }

                if (listener != null) {
                    try {
                        _startConsumerReceive(cons);
                    } catch (Exception e) {
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the next async message, waiting on _dispatchLock (held by the caller) when none is
     * ready. It returns null when the dispatcher was invalidated, the session closed or
     * disconnected, nothing is ready and fetchOnly is set, or the wait was interrupted. Setting
     * _dispatchOwner to the session lets _postMessage and _processAsyncQueueChange wake it.
     */
    TibjmsMessage _getAsyncMessage(Dispatcher dispatcher, boolean fetchOnly) throws IllegalStateException {
        TibjmsMessage msg = null;

        while (true) {
            if ((dispatcher != null) && (dispatcher.valid == false))
                return null;
            // A synchronous receiver already waiting means two threads use the session at once.
            if (_dispatchOwner != null)
                throw new IllegalStateException("Detected illegal concurrent use of session from multiple threads");
            if (_closed || _disconnected)
                return null;

            if ((msg = _nextAsyncMessage()) != null)
                return msg;

            if (fetchOnly) {
                return null;
            }

            try {
                _dispatchOwner = this;
                _dispatchLock.wait();
                _dispatchOwner = null;
            } catch (InterruptedException e) {
                _dispatchOwner = null;
                // An interrupt ends the current dispatcher's loop as well as this call.
                Dispatcher d = _dispatcher;
                if (d != null)
                    d.valid = false;
                return null;
            }
        }
    }

    private void _setSessionListener(MessageListener sl) throws JMSException {
        synchronized (_dispatchLock) {
            if (_closed) {
                throw new IllegalStateException("Session is closed");
            }
            // A null consumer sets the session-wide listener.
            _setMessageListener(null, sl);
        }
    }

    void _setListener(TibjmsMessageConsumer cons, MessageListener sl) throws JMSException {
        synchronized (_dispatchLock) {
            if (_closed) {
                throw new IllegalStateException("Session is closed");
            }
            _setMessageListener(cons, sl);
        }

        // Setting a consumer listener starts its receive at once, so messages flow without any
        // receive call.
        if ((cons != null) && (cons._receiving == false)) {
            _startConsumerReceive(cons);
        }
    }

    /**
     * Sets or clears a session or consumer listener and keeps _asyncQueue in step. Swapping one
     * non-null listener for another only replaces the reference, and null over null changes
     * nothing. Otherwise the consumer, or all consumers for a session listener, enter or leave the
     * async queue, and _processAsyncQueueChange starts or stops the dispatcher. Callers hold
     * _dispatchLock.
     */
    void _setMessageListener(TibjmsMessageConsumer cons, MessageListener sl) throws JMSException {

        // Consumer listeners and a session listener are mutually exclusive.
        if ((cons != null) && (_listener != null)) {
            throw new IllegalStateException("Can not set consumer listener when session has a listener");
        }

        if (cons != null) {
            synchronized (cons._lock) {
                if (cons._isClosed())
                    throw new IllegalStateException("Consumer is closed");

                if ((cons._listener != null) && (sl != null)) {
                    cons._listener = sl;
                    return;
                }

                if ((cons._listener == null) && (sl == null))
                    return;

                cons._listener = sl;
            }
        } else {
            synchronized (_localLock) {
                if ((_listener != null) && (sl != null)) {
                    _listener = sl;
                    return;
                }

                if ((_listener == null) && (sl == null))
                    return;

                _listener = sl;
            }
        }

        synchronized (_localLock) {
            if (sl == null) {
                if (_asyncQueue != null) {
                    if (cons != null)
                        _asyncQueue.remove(cons);
                    else
                        _asyncQueue.clear();
                }
            } else {
                // An existing async queue means at least one consumer listener was set, which a
                // session listener may not join.
                if ((cons == null) && (_asyncQueue != null))
                    throw new IllegalStateException("Can not set session listener when consumers have listeners");

                if (_asyncQueue == null) {
                    _asyncQueue = new TibjmsxDPQueue(10);
                }

                if (cons != null) {
                    _asyncQueue.add(cons);
                } else {
                    // A session listener covers every existing consumer; consumers created later
                    // are added by _addConsumerLocally.
                    for (int ii = 0; ii < _consumers.size(); ii++) {
                        TibjmsMessageConsumer acons;
                        acons = (TibjmsMessageConsumer) _consumers.elementAt(ii);
                        _asyncQueue.add(acons);
                    }
                }
            }

            _processAsyncQueueChange();
        }
    }

    /**
     * notifyAll wakes both synchronous receivers and the dispatcher, whose loops only take
     * messages while _started is true.
     */
    void _start() {
        synchronized (_dispatchLock) {
            if (_started)
                return;

            _started = true;

            _dispatchLock.notifyAll();
        }
    }

    /**
     * Stops delivery, then waits until any listener callback in progress returns. The dispatcher
     * thread itself skips the wait when Tibjmsx.allowCallbackClose is set, since it would wait for
     * its own callback. Interrupts are ignored and the wait resumes.
     */
    void _stop() throws IllegalStateException {
        synchronized (_dispatchLock) {
            if (!_started) {
                return;
            }

            _started = false;

            while (_inConsumerSubmit != null) {
                if ((Thread.currentThread() == _dispatcher) && Tibjmsx.allowCallbackClose) {
                    break;
                }
                try {
                    _dispatchLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Applies an XA rollback reply: drops the delivered records whose sequence ids are listed and
     * turns on redelivery checks up to _deliveredMax in _postMessage.
     */
    void _onXARollbackReply(Vector pidList) {
        synchronized (_dispatchLock) {
            synchronized (_localLock) {
                if (pidList.size() > 0)
                    _clearDelivered(pidList);
                _maxSequence = _deliveredMax;
                _xarollback = true;
            }
        }
    }

    /**
     * Rolls back local state for one Xid. It removes that branch's delivered records, empties the
     * buffers of the consumers in cons unless this session serves a connection consumer, and
     * returns the removed sequence ids for the rollback request.
     */
    Vector _onXARollbackReply(Xid xid, HashMap cons) {
        Vector pidList;

        synchronized (_dispatchLock) {
            synchronized (_localLock) {
                pidList = _clearDeliveredForXid(xid);
                if (_connectionConsumerSession == null)
                    _clearConsumerMessages(cons);
                _maxSequence = _deliveredMax;
                _xarollback = true;
            }
        }
        return pidList;
    }

    /**
     * Closes the session in a fixed order. It waits for completion listeners and stops the
     * dispatcher, waits for a running listener callback, marks the session closed, then, unless
     * disconnected, flushes dups-ok acks, detaches from the connection and clears consumers. It
     * then discards pending close-consumer replies, sends the close request with the delivered and
     * requeue lists, and finally releases the durable lists kept by the connection.
     */
    void _close(boolean disconnected, boolean from_wire) throws JMSException {
        _waitForCompletionListeners(disconnected, true, true);

        synchronized (_dispatchLock) {
            Dispatcher d = _dispatcher;
            if (d != null) {
                // The dispatcher is invalidated even when the session is already closed.
                d.valid = false;
            }
            if (_closed)
                return;
            _disconnected = disconnected;

            if (_dispatcher != null) {
                while (_inConsumerSubmit != null) {
                    // On disconnect, the dispatcher thread may close its own session from inside a
                    // callback without waiting.
                    if ((Thread.currentThread() == _dispatcher) && (Tibjmsx.allowCallbackClose || disconnected)) {
                        break;
                    }
                    try {
                        _dispatchLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        synchronized (_sessionLock) {
            // Checked again under _sessionLock so that only one of two concurrent closes proceeds.
            if (_closed)
                return;

            _closed = true;

            if (_deflater != null) {
                _deflater.end();
                _deflater = null;
            }
        }

        // Built after _closed is set; the properties are filled in below under _dispatchLock and
        // _localLock.
        TibjmsMessage req = new TibjmsMessage(17, Tibjmsx.getResponseID(), 9);
        req.setLongProperty("sessid", _sessid);

        synchronized (_dispatchLock) {
            _dispatchLock.notifyAll();
            if (!disconnected) {
                // Batched dups-ok acknowledgements go out before the close request so the server
                // sees them first.
                _processDupsOkAcks();

                _connection._closeSession(this);

                TibjmsMessageConsumer mci;
                synchronized (_localLock) {
                    // The close request carries the delivered sequence ids ("ds") and the requeue
                    // list ("rql") before the local records are cleared.
                    insertDeliveredSet(req);
                    this.insertRequeueList(req);
                    _clearDelivered();
                    // clear all messages... close consumers...
                    for (int ii = 0; ii < _consumers.size(); ii++) {
                        mci = (TibjmsMessageConsumer) _consumers.elementAt(ii);
                        mci._clearMessages();
                        if ((mci._destination != null) && (mci._destination instanceof TibjmsTemporaryDestination))
                            ((TibjmsTemporaryDestination) mci._destination)._subtractRefCount();
                        // Each multicast consumer held one reference on the multicast daemon
                        // connection.
                        if (mci._isMulticast)
                            _connection._releaseMulticastDaemonConnection();
                    }
                    _consumers.removeAllElements();
                }
            }

            _dispatcher = null;
            _dispatchOwner = null;
        }
        // Pending asynchronous close-consumer requests are unregistered from the link, and the map
        // is nulled so that CloseConsumerCB returns early for any late reply.
        if (_closeConsumerMap != null) {
            synchronized (_closeConsumerMapLock) {
                for (Iterator it = _closeConsumerMap.entrySet().iterator(); it.hasNext(); ) {

                    Map.Entry pairs = (Map.Entry) it.next();
                    TibjmsxIntKey ckey = (TibjmsxIntKey) pairs.getKey();
                    this._connection._link.removeResponse(ckey);
                }
                _closeConsumerMap.clear();
            }
        }
        _closeConsumerMapLock = null;
        _closeConsumerMap = null;

        TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, null);

        // A failed close reply is thrown except when the link is in state 3.
        if (_connection._link._state != 3 && (rsp == null || rsp._type != 10)) {
            throw Tibjmsx.buildException(rsp);
        }
        if (!_activeDurables.isEmpty()) {
            Iterator ii = _activeDurables.iterator();
            while (ii.hasNext()) {
                String dname = (String) ii.next();
                // Updates each active durable's sent list, then empties the connection's copy,
                // since this session no longer holds those messages.
                _connection._updateAllSentLists(dname);
                _connection._emptyDurable(dname);
            }
        }
    }

    /**
     * Waits for outstanding completion listeners first, so async sends are settled before the
     * commit; _confirm(null) then runs _confirmTransacted.
     */
    void _commit() throws JMSException {
        _waitForCompletionListeners(false, false, true);
        _confirm(null);
    }

    /**
     * Removes a durable subscription on the server, then forgets it in the connection and in this
     * session.
     */
    void _unsubscribe(String dname) throws JMSException {
        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            TibjmsMessage req = new TibjmsMessage(25, Tibjmsx.getResponseID(), 9);
            req.setStringProperty("dname", dname);
            req.setLongProperty("sessid", _sessid);

            TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, null);

            if (rsp == null || rsp._type != 10) {
                throw Tibjmsx.buildException(rsp);
            }

            _connection._removeDurable(dname);
            _activeDurables.remove(dname);
        }
    }

    /**
     * Restores the dups-ok batch after a failed send. The failed stream str becomes the pending
     * buffer again, with the acknowledgements queued since its snapshot copied onto its end.
     * Example: a failed batch of 5 with 2 queued meanwhile leaves _ackCount 7 and one buffer
     * holding all 7 pairs.
     */
    void _handleFailureOfDupsOkAcks(TibjmsxStream str, int count) {
        synchronized (_ackwireLock) {
            try {
                int copied = 0;
                int pending = _ackCount;
                if (_ackwire != null) {
                    // carry over acks queued since the failed send
                    _ackwire.curpos = _ackwireSeqLenStart;
                    _ackCount = pending + count;
                    while (copied < pending && _ackwire.available() > 0) {
                        long consid = _ackwire.readVarLong();
                        long seqid = _ackwire.readVarLong();
                        str.writeVarLong(consid);
                        str.writeVarLong(seqid);
                        copied++;
                    }
                }
            } catch (EOFException e) {
            }
            _ackwire = str;
        }
    }

    /**
     * Sends the batched acknowledgements of a DUPS_OK_ACKNOWLEDGE (3) or
     * EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE (24) session, as one message. It closes the batch in
     * _ackwire under _ackwireLock, sends a clone outside the lock and restores the batch on
     * failure. It returns whether anything was queued for sending.
     */
    boolean _processDupsOkAcks() {
        if (_transacted || !(_ackMode == 3 || _ackMode == 24))
            return false;

        boolean sent = false;
        TibjmsxStream str = null;
        int count;

        synchronized (_ackwireLock) {
            count = _ackCount;
            if (_ackCount > 0) {
                if (_ackwire == null) {
                    _ackwire = new TibjmsxStream(256);
                }
                sent = true;

                int cp = _ackwire.curpos;
                // The batch reserved four bytes for the array length when it was started, so the
                // four-byte form with the 0xC0000000 marker is used; the writers below choose one,
                // two or four bytes instead.
                _ackwire.curpos = _ackwireSeqLenPos;

                // sequence length
                int slen = cp - _ackwireSeqLenStart;
                _ackwire.writeInt(slen | (0xC0000000));
                _ackwire.curpos = cp;

                TibjmsMessage.endControlWire(_ackwire, _ackwireStart);

                // The clone goes on the wire while the reset buffer collects new acknowledgements,
                // so acking threads do not wait on the send.
                str = (TibjmsxStream) _ackwire.clone();
                _ackwire.reset();
                _ackCount = 0;

                // A buffer that grew past 1024 bytes is replaced by a 256-byte one.
                if (_ackwire.buffer.length > 1024) {
                    _ackwire = new TibjmsxStream(256);
                }
            }
        }

        if (sent) {
            try {
                _connection._link.send(str, 2);
            } catch (Exception e) {
                // On failure the clone becomes the pending batch again together with its count, so
                // those acknowledgements are retried with the next flush.
                _handleFailureOfDupsOkAcks(str, count);
            }
        }
        return sent;
    }

    /**
     * Flushes dups-ok acknowledgements only while the session is open, holding _sessionLock so the
     * flush does not overlap the session's own sends.
     */
    boolean _processSessionDupsOkAcks() {
        synchronized (_sessionLock) {
            if (_closed)
                return false;
            return _processDupsOkAcks();
        }
    }

    /**
     * Sends the commit: a control message with the session id and, when records exist, a "seqs"
     * array of (consumer id, sequence id) pairs taken from _deliveredList. It blocks for the
     * reply, with _commitCB handling it, and throws on failure. The records themselves are cleared
     * by CommitCB on success.
     */
    void _confirmTransacted() throws JMSException {
        int responseID;
        int dl = 0;
        LinkedList removelist = null;

        // Synchronous Commit
        synchronized (_deliveredLock) {
            if (_deliveredList != null) {
                dl = _deliveredList.size();
            }

            responseID = Tibjmsx.getResponseID();

            if (_ackwire == null) {
                _ackwire = new TibjmsxStream(256);
            }

            _ackwire.reset();

            _ackwireStart = TibjmsMessage.startControlWire(_ackwire, 19, responseID);
            _ackwire.writeString("sessid", false);
            _ackwire.writeObject(new Long(_sessid), 6, true);

            if (dl > 0) {
                if (_connectionConsumerSession != null) {
                    removelist = new LinkedList();
                }

                _ackwire.writeString("seqs", false);
                _ackwire.writeByte(10);
                _ackwireSeqLenPos = _ackwire.curpos;

                // The length prefix size is chosen from an estimate of 18 bytes per pair. Example:
                // 5 pairs give 90, a one-byte length; 100 pairs give 1800, a two-byte length
                // marked 0x8000; 1000 pairs give 18000, at least 16383, so a four-byte length
                // marked 0xC0000000.
                int memlen = 18 * dl;
                if (memlen < 127) {
                    _ackwire.skipWrite(1);
                } else if (memlen < (1 << 14) - 1) {
                    _ackwire.skipWrite(2);
                } else {
                    _ackwire.skipWrite(4);
                }

                // The pairs start here; the real length is the distance from this position to the
                // end of the last pair.
                _ackwireSeqLenStart = _ackwire.curpos;

                TibjmsxMsgId midp = null;

                for (Iterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {

                    midp = (TibjmsxMsgId) mvi.next();

                    // For a connection-consumer session the committed ids are collected so they
                    // can also be removed from that session's records.
                    if (_connectionConsumerSession != null) {
                        removelist.add(midp);
                    }

                    _ackwire.writeVarLong(midp.consumerID);
                    _ackwire.writeVarLong(midp.sequenceID);
                }

                int cp = _ackwire.curpos;

                // Jumps back to the reserved slot, writes the length, then returns to the end of
                // the data.
                _ackwire.curpos = _ackwireSeqLenPos;

                // sequence length
                int slen = cp - _ackwireSeqLenStart;

                if (memlen < 127) {
                    _ackwire.writeByte(slen);
                } else if (memlen < (1 << 14) - 1) {
                    _ackwire.writeShort(slen | (0x8000));
                } else {
                    _ackwire.writeInt(slen | (0xC0000000));
                }
                _ackwire.curpos = cp;
            }

            TibjmsMessage.endControlWire(_ackwire, _ackwireStart);
        }

        // Waits for the reply; _commitCB handles it.
        TibjmsMessage msg = _connection._link.sendRequest(_ackwire, responseID, _connection._requestTimeout, _commitCB, true);

        if (msg == null || (msg._type != 10)) {
            throw Tibjmsx.buildException(msg);
        }

        if (_connectionConsumerSession != null) {
            if (removelist != null) {
                _connectionConsumerSession._removeConfirmed(removelist);
            }
        }
        // A buffer that grew past 1024 bytes is replaced by a 256-byte one.
        if (_ackwire.buffer.length > 1024) {
            _ackwire = new TibjmsxStream(256);
        }
    }

    /**
     * Acknowledges for a non-transacted session. With _deliveredList every record is acknowledged;
     * with _deliveredMap only the record of msg, found by cmid. In the dups-ok modes the pairs are
     * appended to the batch and the method returns; otherwise one ack message is built, sent and,
     * on success, the acknowledged records are removed.
     */
    void _confirmNonTransacted(TibjmsMessage msg, TibjmsMessageConsumer cons) throws JMSException {
        int sendCount = 0;
        boolean fcChange = false;
        TibjmsxMsgId mid = null;
        int respid = 0;
        JMSException jmsx = null;
        TibjmsMessage rsp = null;
        int ii = 0;
        boolean needAckSet = false;
        LinkedList removelist = null;
        int request = 0;
        int consumed = 0;
        // NO_ACKNOWLEDGE (22) sends nothing.
        if (_ackMode == 22)
            return;

        TibjmsMessageConsumer.FlowCounter fc = null;

        if ((_deliveredList == null && _deliveredMap == null)
                || (_deliveredList != null && _deliveredList.isEmpty())
                || (_deliveredMap != null && _deliveredMap.isEmpty())) {
            // The explicit modes (23, 24) report an acknowledge with nothing delivered as an
            // error; the others ignore it.
            if (_ackMode == 23 || _ackMode == 24)
                throw new IllegalStateException("Message not delivered");
            else
                return;
        }

        // fetch consumer
        if (msg != null) {
            cons = null;
            if (msg._consumer != null && (msg._consumer instanceof TibjmsMessageConsumer)) {
                cons = (TibjmsMessageConsumer) msg._consumer;
            }
            // The flow counter is chosen by the link the message came on; a _linkType of -1 leaves
            // fc null.
            if (msg._linkType != -1) {
                fc = cons._fc[msg._linkType];
            }
        } else if (cons != null) {
            fc = cons._fc[0];
        }

        synchronized (_deliveredLock) {
            mid = null;

            if (_deliveredList != null) {
                for (ListIterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {
                    mid = (TibjmsxMsgId) mvi.next();
                    // sendCount is the list length at snapshot time; records appended afterwards
                    // are kept and acknowledged later.
                    sendCount++;
                    needAckSet |= mid.needAck;
                }
            } else {
                mid = (TibjmsxMsgId) _deliveredMap.get(new Integer(msg._cmid));
                if (mid != null) {
                    sendCount = 1;
                    needAckSet |= mid.needAck;
                }
            }

            if (mid == null) {
                throw new IllegalStateException("Message not delivered");
            }

            if (_connectionConsumerSession != null) {
                removelist = new LinkedList();
            }

            // AUTO (1), CLIENT (2) and EXPLICIT_CLIENT (23) acknowledgements wait for a reply in
            // fault-tolerant mode or when any record needs an ack, that is queue or durable
            // deliveries.
            if (((_ackMode == 1) || (_ackMode == 2) || (_ackMode == 23)) && (_ftmode || needAckSet)) {
                respid = Tibjmsx.getResponseID();
            }

            if ((_ackMode == 3) || (_ackMode == 24)) {
                boolean limit = false;
                synchronized (_ackwireLock) {

                    if (_ackwire == null) {
                        _ackwire = new TibjmsxStream(256);
                    }

                    // An empty buffer starts a new batch: header, session id and a four-byte
                    // length slot, which _processDupsOkAcks fills in.
                    if (_ackwire.curpos == 0) {
                        _ackwireStart = TibjmsMessage.startControlWire(_ackwire, 9, 0);
                        _ackwire.writeString("sessid", false);
                        _ackwire.writeObject(new Long(_sessid), 6, true);
                        _ackwire.writeString("seqs", false);
                        _ackwire.writeByte(10);
                        _ackwireSeqLenPos = _ackwire.curpos;
                        _ackwire.skipWrite(4); // reserve array length
                        _ackwireSeqLenStart = _ackwire.curpos;
                    }

                    TibjmsxMsgId midp = null;

                    // APPEND NEW ENTRIES
                    if (_deliveredList != null) {
                        for (ListIterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {
                            midp = (TibjmsxMsgId) mvi.next();

                            _ackwire.writeVarLong(midp.consumerID);
                            _ackwire.writeVarLong(midp.sequenceID);

                            // In the dups-ok path records leave the delivered list at once, before
                            // the batch is sent.
                            mvi.remove();

                            if (_connectionConsumerSession != null)
                                removelist.add(midp);
                            _ackCount++;
                        }
                    } else {
                        _ackwire.writeVarLong(mid.consumerID);
                        _ackwire.writeVarLong(mid.sequenceID);
                        _deliveredMap.remove(new Integer(mid.cmid));

                        if (_connectionConsumerSession != null)
                            removelist.add(mid);
                        _ackCount++;
                    }

                    // Automatic DUPS Ok processing
                    if (Tibjmsx.dupsLimit > 0 && _ackCount >= Tibjmsx.dupsLimit) {
                        _processDupsOkAcks();
                        _ackCount = 0;
                    } else {
                        limit = true;
                    }
                }
                // The notifier is signalled after _ackwireLock is released.
                if (limit) {
                    synchronized (TibjmsConnection._dupsNotifier) {
                        TibjmsConnection._haveDups = true;
                        TibjmsConnection._dupsNotifier.notify();
                    }
                }

                if (_connectionConsumerSession != null) {
                    _connectionConsumerSession._removeConfirmed(removelist);
                    removelist = null;
                }

                return;
            }

            if (_ackwire == null) {
                _ackwire = new TibjmsxStream(256);
            }

            // The same buffer serves the dups-ok batch, so the reset here discards any partial
            // batch.
            _ackwire.reset();

            // Construct Message
            _ackwireStart = TibjmsMessage.startControlWire(_ackwire, 9, respid);
            _ackwire.writeString("sessid", false);
            _ackwire.writeObject(new Long(_sessid), 6, true);
            if (cons != null) {
                synchronized (cons._lock) {
                    // Piggybacks flow-control credit when the consumer consumed at least what it
                    // requested. The counters are reset now and restored below if the send fails
                    // without a reply.
                    if (!(_explicit) && (_connectionConsumerSession == null) &&
                            ((!cons._isClosed()) &&
                                    (fc != null && fc.request > 0) && (fc.consumed >= fc.request))) {

                        _ackwire.writeString("consid", false);
                        _ackwire.writeObject(new Long(cons._consid), 6, true);
                        _ackwire.writeString("fcc", false);
                        _ackwire.writeObject(new Integer(fc.consumed), 5, true);
                        request = fc.request;
                        consumed = fc.consumed;

                        fc.consumed = 0;
                        fc.request = 0;
                        fcChange = true;
                    }
                }
            }

            _ackwire.writeString("seqs", false);
            _ackwire.writeByte(10);
            _ackwireSeqLenPos = _ackwire.curpos;

            // Same length-prefix sizing as in _confirmTransacted, from the count snapshotted
            // above.
            int memlen = 18 * sendCount;
            if (memlen < 127) {
                _ackwire.skipWrite(1);
            } else if (memlen < (1 << 14) - 1) {
                _ackwire.skipWrite(2);
            } else {
                _ackwire.skipWrite(4);
            }

            _ackwireSeqLenStart = _ackwire.curpos;

            if (_deliveredList != null) {
                for (ListIterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {
                    TibjmsxMsgId midp = (TibjmsxMsgId) mvi.next();

                    _ackwire.writeVarLong(midp.consumerID);
                    _ackwire.writeVarLong(midp.sequenceID);
                }
            } else {
                _ackwire.writeVarLong(mid.consumerID);
                _ackwire.writeVarLong(mid.sequenceID);
            }

            int psave = _ackwire.curpos;

            _ackwire.curpos = _ackwireSeqLenPos;

            int slen = psave - _ackwireSeqLenStart;

            if (memlen < 127) {
                _ackwire.writeByte(slen);
            } else if (memlen < (1 << 14) - 1) {
                _ackwire.writeShort(slen | (0x8000));
            } else {
                _ackwire.writeInt(slen | (0xC0000000));
            }
            _ackwire.curpos = psave;

            // turn the stream into a message
            TibjmsMessage.endControlWire(_ackwire, _ackwireStart);

            rsp = null;
            jmsx = null;
        } // synchronized(_deliveredLock)

        try {

            if (respid == 0) {
                _connection._link.send(_ackwire, 2);
            } else {

                rsp = _connection._link.sendRequest(_ackwire, respid,
                        _connection._requestTimeout, null, true);
                if (rsp == null || (rsp._type != 10))
                    jmsx = Tibjmsx.buildException(rsp);

            }
        } catch (JMSException jmsxx) {
            jmsx = jmsxx;
        }

        if (jmsx != null) {
            // A failure without any reply returns the credit, so it is sent again with the next
            // acknowledgement.
            if (fcChange && rsp == null && fc != null) {
                fc.request = request;
                fc.consumed = consumed;
            }

            // Failures are thrown at once, leaving the records for a retry, except an
            // IllegalStateException built from a real reply; in that case the records are still
            // removed below before it is thrown.
            if (rsp == null || !(jmsx instanceof IllegalStateException)) {
                throw jmsx;
            }
        }

        synchronized (_deliveredLock) {
            if (_deliveredList != null) {
                // sendCount is the real list length
                for (ii = 0; ii < sendCount; ii++) {
                    if (_deliveredList.size() > 0) {
                        Object o = _deliveredList.removeFirst();
                        if (_connectionConsumerSession != null) {
                            removelist.add(o);
                        }
                    }
                }
                // The connection drops this durable's ids that remain in the delivered list.
                _connection._clearDurable(cons._durableName, _deliveredList);
            } else {
                _deliveredMap.remove(new Integer(mid.cmid));
                if (_connectionConsumerSession != null)
                    removelist.add(mid);
                _connection._clearDurable(cons._durableName, _deliveredMap);
            }
        }

        if (_connectionConsumerSession != null) {
            if (removelist != null) {
                _connectionConsumerSession._removeConfirmed(removelist);
                removelist = null;
            }
        }

        // A buffer that grew past 1024 bytes is replaced by a 256-byte one.
        if (_ackwire.buffer.length > 1024) {
            _ackwire = new TibjmsxStream(256);
        }

        if (jmsx != null) {
            throw jmsx;
        }
    }

    /**
     * Acknowledges without a message, using the consumer's first flow counter; rejects a closed
     * session.
     */
    protected void _confirmJMSContext(TibjmsMessageConsumer consumer) throws JMSException {
        synchronized (_sessionLock) {
            if (_closed) {
                throw new IllegalStateException("Session is closed");
            }
            _confirmNonTransacted(null, consumer);
        }
    }

    /**
     * Delivers every ready message to the session listener without waiting, for use as a Runnable.
     * An IllegalStateException keeps the loop going, and a false return ends it.
     */
    void _run() {
        try {
            if (_listener == null) {
                Tibjmsx.print("***Error*** Session's run method is called when no session listener is set");
                return;
            }

            boolean more = true;
            while (more) {
                try {
                    more = _dispatchAsyncMessage(null, true);
                } catch (IllegalStateException e) {
                    more = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every delivered record of one consumer, from whichever structure is in use.
     */
    void _removeConsumerMessages(TibjmsMessageConsumer cons) {
        synchronized (_deliveredLock) {
            if (_deliveredList != null) {
                TibjmsxMsgId mid = null;
                for (ListIterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {
                    mid = (TibjmsxMsgId) mvi.next();
                    if (cons._consid == mid.consumerID) {
                        mvi.remove();
                    }
                }
            } else if (_deliveredMap != null) {
                TibjmsxMsgId mid = null;
                for (Iterator mit = _deliveredMap.values().iterator(); mit.hasNext(); ) {
                    mid = (TibjmsxMsgId) mit.next();
                    if (cons._consid == mid.consumerID) {
                        mit.remove();
                    }
                }
            }
        }
    }

    /**
     * Collects the delivered records of one consumer; returns null, not an empty Vector, when
     * there are none.
     */
    Vector _getDeliveredMessages(TibjmsMessageConsumer cons) {
        Vector v = null;
        synchronized (_deliveredLock) {
            if (_deliveredList != null) {
                TibjmsxMsgId mid = null;
                for (ListIterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {
                    mid = (TibjmsxMsgId) mvi.next();
                    if (cons._consid == mid.consumerID) {
                        if (v == null)
                            v = new Vector();
                        v.add(mid);
                    }
                }
            } else if (_deliveredMap != null) {
                TibjmsxMsgId mid = null;
                for (Iterator mit = _deliveredMap.values().iterator(); mit.hasNext(); ) {
                    mid = (TibjmsxMsgId) mit.next();
                    if (cons._consid == mid.consumerID) {
                        if (v == null)
                            v = new Vector();
                        v.add(mid);
                    }
                }
            }
        }
        return v;
    }

    /**
     * Returns the ids of consumers with delivered records in the given XA branch as keys of a map
     * whose values are null. Only _deliveredList is searched.
     */
    HashMap _getConsumersForXid(Xid xid) {
        HashMap cons = new HashMap();

        synchronized (_deliveredLock) {
            Iterator ii = null;
            if (_deliveredList != null)
                ii = _deliveredList.listIterator();

            if (ii != null) {
                while (ii.hasNext()) {
                    TibjmsxMsgId mid = (TibjmsxMsgId) ii.next();
                    if (TibjmsXid.isSame(xid, (Xid) mid.xid)) {
                        Long consKey = new Long(mid.consumerID);
                        if (!cons.containsKey(consKey))
                            cons.put(consKey, null);
                    }
                }
            }
        }
        return cons;
    }

    /**
     * For each consumer id in cons, writes that consumer's records in the branch as (consumer id,
     * sequence id) pairs to str and each sequence id to seqStr, and returns the pair count. The
     * list is scanned once per consumer.
     */
    int _writeXARollbackMessages(Xid xid, HashMap cons, TibjmsxStream str, TibjmsxStream seqStr) {
        int count = 0;

        if (cons == null || str == null)
            return 0;

        synchronized (_deliveredLock) {
            for (Iterator kis = cons.keySet().iterator(); kis.hasNext(); ) {
                long consid = ((Long) kis.next()).longValue();
                Iterator ii = null;
                if (_deliveredList != null)
                    ii = _deliveredList.listIterator();

                if (ii != null) {
                    while (ii.hasNext()) {
                        TibjmsxMsgId mid = (TibjmsxMsgId) ii.next();
                        if (mid.consumerID == consid && TibjmsXid.isSame(xid, (Xid) mid.xid)) {
                            str.writeVarLong(mid.consumerID);
                            str.writeVarLong(mid.sequenceID);
                            seqStr.writeLong(mid.sequenceID);
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Binds untagged delivered records to xid. When write is true it also writes the untagged
     * records and those already in xid as (consumer id, sequence id) pairs to str; records of
     * other branches are neither written nor retagged.
     */
    void _setXidAndWriteDelivered(TibjmsxStream str, Xid xid, boolean write) {
        synchronized (_deliveredLock) {
            if (_deliveredList != null && _deliveredList.size() > 0) {
                for (ListIterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {
                    TibjmsxMsgId mid = (TibjmsxMsgId) mvi.next();
                    if (write && (mid.xid == null || TibjmsXid.isSame(xid, (Xid) mid.xid))) {
                        str.writeVarLong(mid.consumerID);
                        str.writeVarLong(mid.sequenceID);
                    }
                    if (mid.xid == null)
                        mid.xid = xid;
                }
            }
        }
    }

    /**
     * Sends the rollback request with the set of delivered sequence ids; RecoverCB then clears
     * local delivered state and buffers. It first waits for completion listeners so async sends
     * are settled.
     */
    void _rollback() throws JMSException {
        _waitForCompletionListeners(false, false, true);

        synchronized (_sessionLock) {
            if (_closed) {
                throw new IllegalStateException("Session is closed");
            }

            TibjmsMessage req = new TibjmsMessage(20, Tibjmsx.getResponseID(), 9);

            synchronized (_deliveredLock) {
                int evenlen = 0;
                if (_deliveredList != null) {
                    evenlen = _deliveredList.size();
                }

                req.setLongProperty("sessid", _sessid);

                insertDeliveredSet(req);

                // For a session serving a connection consumer, "ccseqs" tells the server which
                // messages came through that consumer. It holds the server session's id followed
                // by (its single consumer's id, sequence id) pairs.
                if (_connectionConsumerSession != null && evenlen > 0 &&
                        _connectionConsumerSession._consumers.size() > 0) {
                    if (_connectionConsumerSession._consumers.size() > 1) {
                        throw new JMSException(
                                "Internal error: _connectionConsumerSession should have only one consumer");
                    }

                    TibjmsMessageConsumer ccons = ((TibjmsMessageConsumer) _connectionConsumerSession._consumers.firstElement());
                    // Sized at 18 bytes per pair plus two extra slots, the same estimate used for
                    // ack arrays.
                    TibjmsxStream rstream = new TibjmsxStream((evenlen + 2) * 18);

                    rstream.writeVarLong(_connectionConsumerSession._sessid);

                    TibjmsxMsgId midp = null;

                    for (ListIterator mvi = _deliveredList.listIterator(); mvi.hasNext(); ) {
                        midp = (TibjmsxMsgId) mvi.next();

                        rstream.writeVarLong(ccons._consid);
                        rstream.writeVarLong(midp.sequenceID);
                    }
                    req._setBytesProperty("ccseqs", rstream.getBuffer(), 0, rstream.getPosition());
                }
            }

            TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, new RecoverCB());

            if (rsp == null || (rsp._type != 10)) {
                throw Tibjmsx.buildException(rsp);
            }
        } // synchronized(_sessionLock)
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        // Rejects a topic on a QueueSession and a queue on a TopicSession before any request is
        // made.
        _checkAndThrowIllegalStateException(destination);
        return _createConsumer(destination, null, null, false, "Consumer");
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        _checkAndThrowIllegalStateException(destination);
        return _createConsumer(destination, null, messageSelector, false, "Consumer");
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
        _checkAndThrowIllegalStateException(destination);
        return _createConsumer(destination, null, messageSelector, noLocal, "Consumer");
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        if (this instanceof QueueSession)
            throw new IllegalStateException("queue session");
        // 2 is the topic type in _createTempDest; 1 is the queue type.
        return (TemporaryTopic) _createTempDest(2);
    }

    public TemporaryQueue createTemporaryQueue() throws JMSException {
        if (this instanceof TopicSession)
            throw new IllegalStateException("topic session");
        return (TemporaryQueue) _createTempDest(1);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return createDurableSubscriber(topic, name, null, false);
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
            boolean noLocal) throws JMSException {
        if (this instanceof QueueSession)
            throw new IllegalStateException("queue session");
        // A null or empty name is rejected before the topic is checked.
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("Durable name must be specified");
        if (topic == null || !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
        // A non-null name makes _createConsumer create a durable consumer.
        return (TopicSubscriber) _createConsumer((TibjmsTopic) topic, name, messageSelector, noLocal, "Durable");
    }

    public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector,
            boolean noLocal) throws JMSException {
        if (this instanceof QueueSession)
            throw new IllegalStateException("queue session");
        if (name == null || name.length() == 0)
            throw new JMSException("Durable name must be specified");
        if (topic == null || !(topic instanceof TibjmsTopic))
            throw new InvalidDestinationException("Invalid topic");
        return _createConsumer((TibjmsTopic) topic, name, messageSelector, noLocal, "Durable");
    }

    public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
        return createDurableConsumer(topic, name, null, false);
    }

    /**
     * Creates a non-durable shared consumer; the name goes to the server as "shsubname".
     */
    public MessageConsumer createSharedConsumer(Topic topic, String name, String messageSelector) throws JMSException {
        _checkAndThrowIllegalStateException(topic);
        return _createSharedConsumer(topic, name, false, messageSelector, "Consumer");
    }

    public MessageConsumer createSharedConsumer(Topic topic, String name) throws JMSException {
        _checkAndThrowIllegalStateException(topic);
        return _createSharedConsumer(topic, name, false, null, "Consumer");
    }

    /**
     * Creates a durable shared consumer; the name goes as "dname" with "shsubisdur".
     */
    public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector) throws JMSException {
        _checkAndThrowIllegalStateException(topic);
        return _createSharedConsumer(topic, name, true, messageSelector, "Durable");
    }

    public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
        _checkAndThrowIllegalStateException(topic);
        return _createSharedConsumer(topic, name, true, null, "Durable");
    }

    public MessageProducer createProducer(Destination destination) throws JMSException {
        // A null destination is allowed and gives a producer without a fixed destination.
        if ((destination != null) && !(destination instanceof TibjmsTopic) && !(destination instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid or foreigndestination");
        _checkAndThrowIllegalStateException(destination);
        return _createProducer((TibjmsDestination) destination);
    }

    /**
     * Prefix used in trace lines, for example "XAQueue" for an XA queue session and "" for a plain
     * generic session.
     */
    protected String _getTypeStr() {
        String typeStr = "";
        if (this instanceof QueueSession) {
            if (_xa)
                typeStr = "XAQueue";
            else
                typeStr = "Queue";
        } else if (this instanceof TopicSession) {
            if (_xa)
                typeStr = "XATopic";
            else
                typeStr = "Topic";
        } else if (this instanceof Session) {
            if (_xa)
                typeStr = "XA";
            else
                typeStr = "";
        }
        return typeStr;
    }

    /**
     * Cross-domain check: topics are refused in QueueSession and queues in TopicSession.
     */
    void _checkAndThrowIllegalStateException(Destination destination) throws IllegalStateException {
        if ((destination instanceof TibjmsTopic) && (this instanceof QueueSession)) {
            throw new IllegalStateException("Instance of QueueSession");
        }

        if ((destination instanceof TibjmsQueue) && (this instanceof TopicSession)) {
            throw new IllegalStateException("Instance of TopicSession");
        }
    }

    TibjmsMessageConsumer _createConsumer(Destination destination, String subscriptionName, String messageSelector,
            boolean noLocal, String mode) throws JMSException {

        // The consumer is durable exactly when a subscription name is given.
        return _createConsumer(destination, subscriptionName, (subscriptionName != null), false, messageSelector,
                noLocal, false, mode);
    }

    TibjmsMessageConsumer _createSharedConsumer(Topic destination, String subscriptionName, boolean isDurable,
            String messageSelector, String mode) throws JMSException {

        return _createConsumer(destination, subscriptionName, isDurable, true, messageSelector, false, false, mode);
    }

    /**
     * Builds the create-consumer request, sends it under _sessionLock and collects the consumer
     * that ConsumerCB built from the reply. It then marks wildcard destinations and sets up
     * multicast when the reply carries "mc".
     */
    TibjmsMessageConsumer _createConsumer(Destination destination, String name, boolean durable, boolean shared,
            String msgsel, boolean noLocal, boolean connectionConsumer, String mode) throws JMSException {

        TibjmsConnection connection = _connection;
        TibjmsMessageConsumer tibmc;

        if (destination == null) {
            throw new InvalidDestinationException("Destination is null");
        }

        if (!(destination instanceof TibjmsDestination)) {
            throw new InvalidDestinationException("Can not send into foreign destinations");
        }

        // Durable or shared consumer without name.
        if ((durable || shared) && (name == null || name.length() == 0)) {
            if (durable) {
                throw new JMSException("Durable name must be specified");
            } else {
                throw new JMSException("Shared subscription name must be specified");
            }
        }

        TibjmsDestination dest = (TibjmsDestination) destination;

        TibjmsMessage req = new TibjmsMessage(21, Tibjmsx.getResponseID(), 9);
        req.setStringProperty("dest", dest.getAddress());
        req.setByteProperty("dtype", (dest instanceof TibjmsQueue) ? (byte) 1 : (byte) 2);
        req.setLongProperty("sessid", _sessid);

        // Above protocol version 2, "delay" is true when no session listener is set.
        if ((connection != null) && (connection._link.getPrococolVersion() > 2)) {
            boolean delay = (_listener == null) ? true : false;
            req.setBooleanProperty("delay", delay);
        }

        if (durable) {
            req.setStringProperty("dname", name);
            if (shared) {
                req.setBooleanProperty("shsubisdur", durable);
            }
        } else {
            if (shared) {
                req.setStringProperty("shsubname", name);
            }
        }

        if (noLocal) {
            req.setBooleanProperty("nolocal", noLocal);
        }

        if (connectionConsumer) {
            req.setBooleanProperty("cc", connectionConsumer);
        }

        // The selector is parsed here, so an invalid selector fails before the server is
        // contacted.
        _processSelector(req, msgsel);

        // synchronized block
        synchronized (_sessionLock) {
            if (_closed) {
                throw new IllegalStateException("Session is closed");
            }

            if (dest instanceof TibjmsTemporaryDestination) {

                if (((TibjmsTemporaryDestination) dest)._isClosed()) {
                    throw new IllegalStateException("Deleted temporary destination");
                }

                // With new-style temporary destinations, only destinations known to this
                // connection are accepted.
                if (_connection._newTempDests && !_connection._isValidTempDest(dest)) {
                    throw new InvalidDestinationException("Not a valid temporary destination");
                }
            }

            ConsumerCB ccb = new ConsumerCB(this, dest, name, durable, shared, msgsel, noLocal);

            TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, ccb);

            if (rsp == null || rsp._type != 10) {
                throw Tibjmsx.buildException(rsp);
            }

            tibmc = (TibjmsMessageConsumer) ccb.object;

            if (tibmc == null) {
                throw new JMSException("Failed to create consumer");
            }

            // Example: "orders.>" or "orders.*" marks the consumer as wildcard.
            if (dest._address.indexOf('>') != -1 || dest._address.indexOf('*') != -1) {
                tibmc._isWildcard = true;
            }

            if (rsp.propertyExists("mc")) {
                try {
                    _initializeMulticastConsumer(tibmc, dest, rsp);
                    tibmc._createdAsMulticast = true; // succeeded
                } catch (JMSException jmse) {
                    try {
                        // A failed multicast setup closes the half-built consumer before the error
                        // is thrown.
                        tibmc.close();
                    } catch (JMSException e) {
                    }
                    throw jmse;
                }

            }
        }

        // trace
        if (_connection._traceTarget != 0) {
            String typeStr = "";
            if (dest instanceof TibjmsQueue)
                typeStr = "Queue";
            else
                typeStr = "Topic";

            if (shared) {
                TibjmsxTrace.write(_connection._traceTarget,
                        "{0}Session Create Shared {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} name={7} msgsel=[{8}]",
                        new Object[] { _getTypeStr(), mode, new Long(_connection._connid), new Long(_sessid),
                                new Long(tibmc._consid), dest.toString(), typeStr, name,
                                (msgsel != null) ? msgsel : "{not set}" });
            } else if (!durable) {
                TibjmsxTrace.write(_connection._traceTarget,
                        "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} cons={4,number,###0.##} dest={5} type={6} msgsel=[{7}] nolocal={8}",
                        new Object[] { _getTypeStr(), mode, new Long(_connection._connid), new Long(_sessid),
                                new Long(tibmc._consid), dest.toString(),
                                typeStr, (msgsel != null) ? msgsel : "{not set}",
                                (noLocal) ? "true" : "false" });
            } else {
                TibjmsxTrace.write(_connection._traceTarget,
                        "{0}Session Create DurableSubscriber conn={1,number,###0.##} sess={2,number,###0.##} cons={3,number,###0.##} dest={4} type={5} durname={6} msgsel=[{7}] nolocal={8}",
                        new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid),
                                new Long(tibmc._consid), dest.toString(),
                                typeStr, name,
                                (msgsel != null) ? msgsel : "{not set}",
                                (noLocal) ? "true" : "false" });
            }
        }

        return tibmc;
    }

    /**
     * Cancels the outstanding receive of a new-style no-prefetch consumer and clears its buffer.
     * With _consumerStop the cancel is a request tracked in _stopConsumerMap, and _receive waits
     * on its latch before starting the next receive; otherwise it is a one-way send.
     */
    void _stopConsumerReceive(TibjmsMessageConsumer consumer, int id, boolean noPre) throws JMSException {
        if (consumer == null)
            return;

        if (consumer._newNoPrefetch && consumer._noPrefetch) {

            if (noPre || consumer._receiving) {

                TibjmsConnection connection = _connection;
                TibjmsMessage msg;

                synchronized (_sessionLock) {
                    if (connection == null || _closed || consumer._isClosed())
                        return;

                    // Checked again under _sessionLock because another thread may have ended the
                    // receive since the first check.
                    if (consumer._receiving && consumer._newNoPrefetch && consumer._noPrefetch) {
                        consumer._receiving = false;

                        msg = new TibjmsMessage(28);

                        if (consumer._consumerStop) {
                            // set reply id
                            msg._responseID = Tibjmsx.getResponseID();
                        }

                        msg.setLongProperty("sessid", _sessid);
                        msg.setLongProperty("consid", consumer._consid);
                        msg.setIntProperty("cactid", id);

                        try {
                            if (consumer._consumerStop) {
                                // put message in a outstanding request table.
                                TibjmsxIntKey intKey = new TibjmsxIntKey(msg._responseID);
                                synchronized (_stopConsumerMapLock) {
                                    // The flag and a fresh latch are set before the request goes
                                    // out, so a reply cannot arrive before the latch exists.
                                    consumer._isWaitingForStopResponse = true;
                                    consumer._stopResponseSemaphore = new CountDownLatch(1);
                                    _stopConsumerMap.put(intKey, msg);
                                }
                                connection._link.sendRequest(msg, // request
                                        msg._responseID, // id
                                        _connection._requestTimeout, // timeout
                                        new StopConsumerCB(intKey), true, false, null);
                            } else {
                                connection._link.send(msg, 2);
                            }

                        } catch (Exception e) {
                        }
                        //
                        // Multicast
                        //
                        if (consumer._isMulticast) {
                            synchronized (_connection._md_lock) {
                                if (_connection._isConnectedToMulticastDaemon()) {
                                    // The same request, retyped 115, is mirrored to the multicast
                                    // daemon.
                                    msg._type = 115;
                                    try {
                                        _connection._md_link.send(msg, 2);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        // clear this consumer's queue of messages
                        synchronized (_localLock) {
                            _clearConsumerMessagesInternal(consumer);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Mirrors a receive start to the multicast daemon for a multicast consumer. It reuses msg
     * retyped 114, or builds a new message with the current receive id when msg is null, as on
     * failover.
     */
    void _startConsumerReceiveMd(TibjmsMessageConsumer consumer, TibjmsMessage msg) throws JMSException {
        if (consumer._isMulticast) {

            synchronized (_connection._md_lock) {
                if (_connection._isConnectedToMulticastDaemon()) {
                    TibjmsMessage tmsg;
                    if (msg != null) {
                        msg._type = 114;
                        tmsg = msg;
                    } else {
                        tmsg = new TibjmsMessage(114);
                        tmsg.setLongProperty("sessid", _sessid);
                        tmsg.setLongProperty("consid", consumer._consid);
                        tmsg.setIntProperty("cactid", consumer._receiveId);
                    }

                    try {
                        _connection._md_link.send(tmsg, 2);
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * For receiveNoWait, asks the server whether messages are pending. It applies only to a
     * started, non-routed consumer that needs the query, outside connection-consumer sessions,
     * above protocol version 2. True means a reply came and the caller should look at the buffer
     * again.
     */
    private boolean _processNoWait(TibjmsMessageConsumer consumer) throws JMSException {
        if (!_started) {
            return false;
        }

        if (consumer._routed || !consumer._needQuery) {
            return false;
        }

        if (_connectionConsumerSession != null) {
            return false;
        }

        if (_connection._link.getPrococolVersion() <= 2) {
            return false;
        }

        TibjmsMessage msg = new TibjmsMessage(29, Tibjmsx.getResponseID(), 9);

        // send synchronous message
        msg = _connection._link.sendRequestMsg(msg, -60000L, null);

        if (msg != null) {
            return true;
        }
        return false;
    }

    // start consumer receive at protocol version 3 and above.
    void _startConsumerReceive(TibjmsMessageConsumer consumer) throws JMSException {
        TibjmsMessage msg;
        TibjmsConnection connection = _connection;

        if (!(consumer._receiving)) {
            if (connection == null || connection._link.getPrococolVersion() >= 3) {

                synchronized (_sessionLock) {

                    // _activated records that the consumer has started receiving; _onFTSwitch and
                    // _reinitializeMulticastConsumers read it.
                    consumer._activated = true;

                    if (_closed)
                        throw new IllegalStateException("Session is closed");
                    if (consumer._isClosed())
                        throw new IllegalStateException("Consumer is closed");

                    // Another thread may have started the receive since the unlocked check.
                    if (consumer._receiving)
                        return;

                    synchronized (consumer._lock) {
                        consumer._receiving = true;
                        // The send below carries the receive id set here as "cactid";
                        // _processNoPrefetch matches deliveries against it.
                        consumer._changeReceiveId(consumer._receiveId);
                    }

                    msg = new TibjmsMessage(27);
                    msg.setLongProperty("sessid", _sessid);
                    msg.setLongProperty("consid", consumer._consid);
                    msg.setIntProperty("cactid", consumer._receiveId);

                    try {
                        _connection._link.send(msg, 2);
                    } catch (Exception e) {
                    }

                    // multicast implementation
                    _startConsumerReceiveMd(consumer, msg);
                }
            }
        }
    }

    /**
     * Removes the consumer from the session's list and the async queue only; no server request is
     * sent.
     */
    void _removeConsumer(TibjmsMessageConsumer consumer) {
        if (consumer == null)
            return;

        synchronized (_localLock) {
            _consumers.removeElement(consumer);
            if (_asyncQueue != null)
                _asyncQueue.remove(consumer);
        }
    }

    /**
     * Closes one consumer in two phases. Under _dispatchLock it waits until the consumer's
     * listener is not running, unless the caller is the dispatcher or a link is in state 3, then
     * detaches it from dispatch and the connection. Under _sessionLock it flushes dups-ok acks,
     * settles delivered records and sends the close request, synchronously or tracked in
     * _closeConsumerMap.
     */
    void _closeConsumer(TibjmsMessageConsumer cons) throws JMSException {
        synchronized (_dispatchLock) {
            if (_closed)
                return;

            // if this consumer is in a callback
            while (_inConsumerSubmit == cons && Thread.currentThread() != _dispatcher) {
                TibjmsConnection connection = _connection;
                if (connection != null) {
                    TibjmsxLink link = connection._link;
                    if (link != null && link._state == 3) {
                        break;
                    }

                    synchronized (connection._md_lock) {
                        TibjmsxLink mdLink = connection._md_link;
                        if (mdLink != null && mdLink._state == 3) {
                            break;
                        }
                    }
                }
                try {
                    _dispatchLock.wait();
                } catch (InterruptedException e) {
                }
            }

            if (_dispatchOwner == cons) {
                // Wakes a synchronous receiver blocked on this consumer so it sees the close.
                _dispatchLock.notify();
            }

            synchronized (_localLock) {
                if (_asyncQueue != null) {
                    _asyncQueue.remove(cons);
                    _processAsyncQueueChange();
                }
            }

            if (this._connection != null)
                _connection._removeConsumer(cons);
        }

        // already closed.
        synchronized (_sessionLock) {
            if (_closed) {
                return;
            }

            boolean inc_sync = false;

            // Batched acknowledgements go out before the close request.
            _processDupsOkAcks();

            synchronized (_localLock) {
                _consumers.removeElement((Object) cons);
            }

            TibjmsxStream stream = null;
            TibjmsMessage msg = null;
            byte[] emptyBytes = new byte[0];
            boolean complianceRequired = _connection._compliantConsumers;

            TibjmsxIntKey intKey = null;

            // no delivered list to report in NO_ACKNOWLEDGE mode
            if (!_transacted && _ackMode == 22)
                complianceRequired = false;

            // update durable consumer.
            if ((this._connection != null) && (cons._durableName != null)) {
                // The connection's durable record is updated with this consumer's delivered ids
                // before they are sent or dropped.
                _connection._updateDurable(cons._durableName, _getDeliveredMessages(cons));
            }

            if (complianceRequired) {
                // getting delivered messages
                Vector midpList = _getDeliveredMessages(cons);

                if (midpList != null && midpList.size() > 0) {
                    // Each sequence id is written as an eight-byte long into "dlist", and a
                    // non-empty list makes the close synchronous.
                    stream = new TibjmsxStream(9 * midpList.size());

                    for (int ii = 0; ii < midpList.size(); ii++) {
                        TibjmsxMsgId midp = (TibjmsxMsgId) midpList.get(ii);
                        stream.writeLong(midp.sequenceID);
                    }

                    // sync
                    inc_sync = true;
                }
            } else {
                // only removing messages if non compliant
                // since the compliant has its own parameter
                // list being sent out.
                _removeConsumerMessages(cons);
            }

            // durable topic subscribers always close synchronously
            if (cons._destination instanceof Topic && cons._durableName != null) {
                inc_sync = true;
            }

            // temporary destination reference count
            if (cons._destination != null && cons._destination instanceof TibjmsTemporaryDestination)
                ((TibjmsTemporaryDestination) cons._destination)._subtractRefCount();

            // Construct Message
            msg = new TibjmsMessage(22, Tibjmsx.getResponseID(), 9);

            msg.setLongProperty("sessid", _sessid);
            msg.setLongProperty("consid", cons._consid);

            if (stream != null) {
                msg._setBytesProperty("dlist", stream.getBuffer(), 0, stream.getPosition());
            }

            // "ds" is always sent, here as an empty property.
            msg._setBytesProperty("ds", emptyBytes, 0, 0);

            try {
                if (inc_sync) {
                    _connection._link.sendRequestMsg(msg, _connection._requestTimeout, null);
                } else {
                    // An asynchronous close is kept in the map so that CloseConsumerCB can resend
                    // it on error.
                    intKey = new TibjmsxIntKey(msg._responseID);
                    synchronized (_closeConsumerMapLock) {
                        _closeConsumerMap.put(intKey, msg);
                    }
                    _connection._link.sendRequest(msg, msg._responseID, _connection._requestTimeout, new CloseConsumerCB(intKey), true, false, null);
                }
            } catch (Exception e) {
                // A send failure is traced and the pending entry unregistered, and the close is
                // not retried.
                handleCloseConsumerRequestLost(msg, intKey);
            }

            if (cons._isMulticast) {
                synchronized (_connection._md_lock) {
                    if (_connection._isConnectedToMulticastDaemon()) {
                        // The close, retyped 117, goes to the multicast daemon, and this
                        // consumer's reference on the daemon connection is released.
                        msg._type = 117;
                        try {
                            if (inc_sync)
                                _connection._md_link.sendRequestMsg(msg,
                                        _connection._requestTimeout, null);
                            else
                                _connection._md_link.send(msg, 2);
                        } catch (Exception e) {
                        }
                        _connection._releaseMulticastDaemonConnection();
                    }
                }
            }
        } // synchronized(_sessionLock)
    }

    /**
     * Creates a producer on the server. type is 2 for a topic or TopicSession, 1 for a queue or
     * QueueSession, and 0 when neither fixes it. Example: a generic session with a null
     * destination gives type 0 and a plain TibjmsMessageProducer, while a QueueSession with a null
     * destination gives a TibjmsQueueSender.
     */
    TibjmsMessageProducer _createProducer(TibjmsDestination dest) throws JMSException {
        TibjmsMessageProducer tibmp;
        TibjmsMessage req = new TibjmsMessage(23, Tibjmsx.getResponseID(), 9);
        int type = 0;

        if ((dest != null) && !(dest instanceof TibjmsTopic) && !(dest instanceof TibjmsQueue)) {
            throw new InvalidDestinationException("Invalid or foreign destination");
        }

        if ((dest != null && dest instanceof Topic) || this instanceof TopicSession) {
            type = 2;
        } else if ((dest != null && dest instanceof Queue) || this instanceof QueueSession) {
            type = 1;
        }

        if (dest != null)
            req.setStringProperty("dest", dest.getAddress());

        req.setByteProperty("dtype", (byte) type);
        req.setLongProperty("sessid", _sessid);
        req.setBooleanProperty("prodnew", true);

        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            if (dest != null) {
                if (dest instanceof TibjmsTemporaryDestination) {
                    if (((TibjmsTemporaryDestination) dest)._isClosed()) {
                        throw new IllegalStateException("Deleted temporary destination");
                    }
                }
            }

            TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout);

            if (rsp == null || rsp._type != 10) {
                throw Tibjmsx.buildException(rsp);
            }

            long prodid;

            // A reply without "prodid" leaves the id at 0, and _closeProducer then sends no close
            // for it.
            if (rsp.propertyExists("prodid")) {
                prodid = rsp.getLongProperty("prodid");
            } else {
                prodid = 0;
            }

            if (type == 0)
                tibmp = new TibjmsMessageProducer(this, prodid, dest);
            else if (type == 2)
                tibmp = new TibjmsTopicPublisher(this, prodid, (TibjmsTopic) dest);
            else
                tibmp = new TibjmsQueueSender(this, prodid, (TibjmsQueue) dest);
        } // synchronized(_sessionLock)

        // trace
        if (_connection._traceTarget != 0) {
            String typeStr = "{not set}";

            if (dest != null) {
                if (type == 1)
                    typeStr = "Queue";
                else
                    typeStr = "Topic";
            }
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} prod={4,number,###0.##} dest={5} type={6}",
                    new Object[] { _getTypeStr(), tibmp._getTypeStr(), new Long(_connection._connid),
                            new Long(_sessid), new Long(tibmp._prodid),
                            (dest != null) ? dest.toString() : "{not set}",
                            typeStr });
        }

        return tibmp;
    }

    /**
     * Opens a queue browser on the server. The reply's "consid" becomes the browser id, or 0 when
     * absent. A browser with id 0 is not closed on the server by _closeBrowser.
     */
    TibjmsQueueBrowser _createBrowser(TibjmsQueue queue, String msgsel) throws JMSException {
        if (this instanceof TibjmsTopicSession)
            throw new IllegalStateException("Invalid session");

        TibjmsMessage req = new TibjmsMessage(32, Tibjmsx.getResponseID(), 9);
        req.setStringProperty("dest", queue.getAddress());
        // The selector is parsed locally, so a malformed one fails before the request is sent.
        _processSelector(req, msgsel);
        req.setLongProperty("sessid", _sessid);

        long browserId;
        TibjmsQueueBrowser browser;

        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            if (queue instanceof TibjmsTemporaryDestination && ((TibjmsTemporaryDestination) queue)._isClosed())
                throw new IllegalStateException("Deleted TemporaryQueue");

            TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, null);

            if (rsp == null || rsp._type != 10) {
                throw Tibjmsx.buildException(rsp);
            }

            try {
                browserId = rsp.getLongProperty("consid");
            } catch (Exception e) {
                browserId = 0;
            }

            browser = new TibjmsQueueBrowser(this, queue, msgsel, browserId);

            if (queue != null && queue._address != null && queue._address.equals("$sys.undelivered"))
                browser._forUndelivered = true;

            // The browser holds a reference on a temporary queue until _closeBrowser.
            if (queue instanceof TibjmsTemporaryDestination)
                ((TibjmsTemporaryDestination) queue)._addRefCount();
        }

        // trace
        if (_connection._traceTarget != 0) {
            if (browserId == 0) {
                TibjmsxTrace.write(_connection._traceTarget,
                        "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} dest={2} msgsel=[{3}]",
                        new Object[] { new Long(_connection._connid), new Long(_sessid), queue.toString(),
                                (msgsel != null) ? msgsel : "{not set}" });
            } else {
                TibjmsxTrace.write(_connection._traceTarget,
                        "QueueSession Create QueueBrowser conn={0,number,###0.##} sess={1,number,###0.##} browser={2,number,###0.##} dest={3} msgsel=[{4}]",
                        new Object[] { new Long(_connection._connid), new Long(_sessid), Long.valueOf(browserId),
                                queue.toString(), (msgsel != null) ? msgsel : "{not set}" });
            }
        }

        return browser;
    }

    /**
     * Closes the server side of a browser with the same request type used to open it, flagged
     * "close". The temporary queue reference is released even when the id is 0.
     */
    void _closeBrowser(TibjmsQueueBrowser browser, long browserId) throws JMSException {
        synchronized (_sessionLock) {
            if (browserId != 0) {
                if (_closed)
                    throw new IllegalStateException("Session is closed");

                TibjmsMessage req = new TibjmsMessage(32, Tibjmsx.getResponseID(), 9);
                req.setStringProperty("dest", ((TibjmsQueue) browser.getQueue()).getAddress());
                req.setLongProperty("sessid", _sessid);
                req.setLongProperty("consid", browserId);
                req.setBooleanProperty("close", true);

                TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, null);

                if (rsp == null || rsp._type != 10) {
                    throw Tibjmsx.buildException(rsp);
                }
            }

            if (browser._queue != null && browser._queue instanceof TibjmsTemporaryDestination)
                ((TibjmsTemporaryDestination) browser._queue)._subtractRefCount();
        }
    }

    /**
     * Asks the server for browse results. Browser id, seqno and last are sent only when non-zero;
     * the selector goes along with its precompiled bytes when both are given.
     */
    TibjmsMessage _queryBrowser(TibjmsQueue queue, long seqno, long last, String msgsel, TibjmsxStream selWire,
            long browserId) throws JMSException {
        TibjmsMessage req = new TibjmsMessage(34, Tibjmsx.getResponseID(), 9);
        req.setStringProperty("dest", queue.getAddress());
        req.setLongProperty("sessid", _sessid);

        if (browserId != 0)
            req.setLongProperty("consid", browserId);
        if (seqno != 0)
            req.setLongProperty("msgseq", seqno);
        if (last != 0)
            req.setLongProperty("last", last);

        if (msgsel != null && selWire != null) {
            req.setStringProperty("selector", msgsel);
            req._setBytesProperty("selbytes", selWire.buffer, 0, selWire.curpos);
        }

        TibjmsMessage rsp;
        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, null);

            if (rsp == null || rsp._type != 10) {
                throw Tibjmsx.buildException(rsp);
            }
        }
        return rsp;
    }

    /**
     * Creates a temporary destination named "$TMP$." + _uniqueid + "." + sequence; for example,
     * uniqueid "abc" and sequence 7 give "$TMP$.abc.7". The server is told only in compliant or
     * new-style temporary destination modes, and new-style ones are also registered with the
     * connection.
     */
    TibjmsDestination _createTempDest(int type) throws JMSException {
        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            String name;
            TibjmsDestination dest;

            if (type == 2) {
                name = "$TMP$." + _uniqueid + "." + Tibjmsx.getTempIDSeq();
                dest = new TibjmsTemporaryTopic(_connection, _sessid, name);
            } else {
                // Only types 1 and 2 are accepted.
                if (type != 1)
                    throw new JMSException("Invalid session");
                name = "$TMP$." + _uniqueid + "." + Tibjmsx.getTempIDSeq();
                dest = new TibjmsTemporaryQueue(_connection, _sessid, name);
            }

            if (_connection._compliantTempDests || _connection._newTempDests) {
                TibjmsMessage req = new TibjmsMessage(45);
                req.setStringProperty("dest", name);
                req.setIntProperty("dtype", type);
                req.setLongProperty("sessid", _sessid);
                req.setLongProperty("conid", _connection._connid);
                _connection._link.send(req, 2);
            }

            if (_connection._newTempDests)
                _connection._addTempDest(dest);

            if (_connection._traceTarget != 0) {
                TibjmsxTrace.write(_connection._traceTarget,
                        "Create Temporary{0} conn={1,number,###0.##} dest={2}",
                        new Object[] { (type == 2) ? "Topic" : "Queue", new Long(_connection._connid), name });
            }

            return dest;
        }
    }

    /**
     * AUTO (1) and DUPS_OK (3) acknowledgements are done by _doAutoAcknowledge after delivery, so
     * this confirms only for the other modes.
     */
    public void _confirmNonAuto(TibjmsMessage msg) throws JMSException {
        if (_ackMode != 1 && _ackMode != 3)
            _confirm(msg);
    }

    public void _confirm(TibjmsMessage msg) throws JMSException {
        // transacted sessions only confirm on commit
        if ((_transacted != false) && msg != null) {
            return;
        }

        synchronized (_sessionLock) {
            if (_closed) {
                throw new IllegalStateException("Session is closed");
            }

            if (_transacted) {
                _confirmTransacted();
            } else {
                _confirmNonTransacted(msg, null);
            }
        } // synchronized(_sessionLock)
    }

    /**
     * Tells the server to drop the producer with a one-way send, ignoring send errors; producers
     * with id 0 have nothing to drop.
     */
    void _closeProducer(TibjmsMessageProducer tibmp) throws JMSException {
        synchronized (_sessionLock) {
            if (_closed)
                return;

            if (tibmp._prodid != 0) {
                TibjmsMessage req = new TibjmsMessage(24);
                req.setLongProperty("sessid", _sessid);
                req.setLongProperty("prodid", tibmp._prodid);
                try {
                    _connection._link.send(req, 2);
                } catch (Exception e) {
                } // could fail due to connection
            }
        } // syncronized(_sessionLock)
    }

    public void close() throws JMSException {
        // Refused from a completion listener of this session, and from its message listener unless
        // Tibjmsx.allowCallbackClose is set.
        _checkLegalAPIUse(2);
        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Close conn={1,number,###0.##} sess={2,number,###0.##}",
                    new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
        }
        _close(false, false);
    }

    /**
     * Asks the server to redeliver everything unacknowledged. _recover stays true while the
     * request is pending, so _postMessage drops arrivals and _dispatchAsyncMessage delivers
     * nothing. RecoverCB clears local state when the reply comes.
     */
    private void _recover() throws JMSException {
        if (_ackMode == 22)
            return;

        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            // A recover already in progress makes a second call return at once.
            if (_recover)
                return;
            _recover = true;

            // Batched dups-ok acknowledgements are sent first, so messages already acknowledged
            // are not redelivered.
            _processDupsOkAcks();

            TibjmsMessage msg = new TibjmsMessage(18, Tibjmsx.getResponseID(), 9);
            msg.setLongProperty("sessid", _sessid);

            insertDeliveredSet(msg);

            TibjmsMessage rsp = _connection._link.sendRequestMsg(msg, _connection._requestTimeout, new RecoverCB());

            if (rsp == null || (rsp._type != 10)) {
                throw Tibjmsx.buildException(rsp);
            }
            _recover = false;
        }
    }

    public void recover() throws JMSException {

        if (_transacted)
            throw new IllegalStateException("Illegal to call recover on transacted session");

        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Recover conn={1,number,###0.##} sess={2,number,###0.##}",
                    new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
        }

        _recover();
    }

    /**
     * Returns a single delivered message to the server in an explicit acknowledge mode (23 or 24).
     * The record is found in _deliveredMap by the message's cmid, and RecoverOneMsgCB removes it
     * on success. Servers with major version below 6 refuse it for topics.
     */
    public void _recoverOneMsg(TibjmsMessage msg) throws JMSException, javax.jms.IllegalStateException {
        if ((_connection._server_version_major < 6) &&
                (msg._JMSDestination instanceof javax.jms.Topic)) {
            throw new javax.jms.IllegalStateException("Server version does not support message recover on topic");
        }

        if (this._ackMode != 23 && this._ackMode != 24)
            throw new IllegalStateException("Illegal acknowledge mode");

        synchronized (_sessionLock) {
            if (_closed)
                throw new IllegalStateException("Session is closed");

            // Returns silently while a session-wide recover is pending.
            if (_recover)
                return;

            _processDupsOkAcks();

            TibjmsxMsgId mid;
            synchronized (_deliveredLock) {
                mid = (TibjmsxMsgId) _deliveredMap.get(new Integer(msg._cmid));
            }

            if (mid == null) {
                throw new JMSException("Message not delivered");
            }

            TibjmsMessage req = new TibjmsMessage(105, Tibjmsx.getResponseID(), 9);
            req.setLongProperty("sessid", _sessid);
            req.setLongProperty("consid", mid.consumerID);
            req.setLongProperty("seqno", mid.sequenceID);

            TibjmsMessage rsp = _connection._link.sendRequestMsg(req, _connection._requestTimeout, new RecoverOneMsgCB());

            if (rsp == null || (rsp._type != 10)) {
                throw Tibjmsx.buildException(rsp);
            }
        } // synchronized(_sessionLock)
    }

    public MessageListener getMessageListener() throws JMSException {
        if (_closed) {
            throw new IllegalStateException("Session is closed");
        }
        return _listener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session SetMessageListener conn={1,number,###0.##} sess={2,number,###0.##} lsnr={3}",
                    new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid),
                            (listener != null) ? "{set}" : "{not set}" });
        }

        _setSessionListener(listener);
    }

    public void run() {
        _run();
    }

    /**
     * Calls the listener. For a non-transacted AUTO or DUPS_OK session outside a connection
     * consumer, a throwing listener gets the message once more, with JMSRedelivered set. Example:
     * the first onMessage throws, the second call sees getJMSRedelivered() true, and a second
     * throw ends the loop with count 2.
     */
    void _submit(MessageListener ml, TibjmsMessage msg) {
        int count = 0;

        while (true) {
            try {
                count++;
                ml.onMessage((Message) msg);
                break;
            } catch (Exception e) {
                Tibjmsx.print("**Exception in MessageListener**:");
                e.printStackTrace(System.err);
                if ((e instanceof JMSException) && ((JMSException) e).getLinkedException() != null) {
                    Tibjmsx.print("Linked Exception:");
                    ((JMSException) e).getLinkedException().printStackTrace(System.err);
                }

                if (_transacted || !(_ackMode == Session.AUTO_ACKNOWLEDGE || _ackMode == Session.DUPS_OK_ACKNOWLEDGE)) {
                    break;
                }

                if (_connectionConsumerSession != null || count >= 2) {
                    break;
                }
                // try redelivery.
                msg._JMSRedelivered = true;

                // Bytes and stream messages have their read position reset so the second call
                // reads the body from the start.
                if (msg instanceof BytesMessage) {
                    ((TibjmsBytesMessage) msg).resetMessageAfterOnMessageException();
                } else {
                    if (msg instanceof StreamMessage) {
                        ((TibjmsStreamMessage) msg).resetMessageAfterOnMessageException();
                    }
                }
            }
        }
    }

    /**
     * For non-transacted AUTO and DUPS_OK sessions, acknowledges msg through _confirm. In every
     * case it then returns flow-control credit via _replyToRid, even after a failed acknowledge,
     * and only then rethrows that failure.
     */
    void _doAutoAcknowledge(TibjmsMessage msg) throws JMSException {
        JMSException jmsx = null;

        if (_transacted || !(_ackMode == Session.AUTO_ACKNOWLEDGE || _ackMode == Session.DUPS_OK_ACKNOWLEDGE)) {
        } else {
            try {
                _confirm(msg);
            } catch (JMSException jmsxx) {
                jmsx = jmsxx;
            }
            if (_connection._traceTarget != 0) {
                TibjmsxTrace.write(_connection._traceTarget,
                        "{0} acknowledge conn={1,number,###0.##} sess={2,number,###0.##} seqid={3,number,###0.##} msgid={4} exception={5}",
                        new Object[] { "auto", new Long(_connection._connid), new Long(_sessid),
                                new Long(msg._sequenceID),
                                (msg._JMSMessageID != null) ? msg._JMSMessageID : "{not set}",
                                (jmsx != null) ? jmsx.getMessage() : "none" });
            }
        }

        _replyToRid(msg);

        if (jmsx != null)
            throw jmsx;

        return;
    }

    /**
     * Returns flow-control credit. When the consumer has consumed at least what it requested on
     * the message's link, it sends a message of type 10 with "fcc" set to the consumed count and
     * resets both counters. Example: request 100 and consumed 100 send fcc 100 and leave both
     * counters at 0. Link 0 uses the main link, any other uses the multicast daemon link if
     * connected.
     */
    void _replyToRid(TibjmsMessage msg) throws JMSException {
        if (msg._consumer != null && msg._linkType != -1 &&
                (msg._consumer instanceof TibjmsMessageConsumer)) {
            TibjmsMessageConsumer cons = (TibjmsMessageConsumer) msg._consumer;
            TibjmsMessage smsg = null;
            TibjmsMessageConsumer.FlowCounter fc = null;

            fc = cons._fc[msg._linkType];
            synchronized (cons._lock) {
                // Sessions serving a connection consumer send no credit here.
                if ((_connectionConsumerSession == null) &&
                        (fc.request > 0) && (fc.consumed >= fc.request)) {

                    smsg = new TibjmsMessage(10);
                    smsg.setLongProperty("consid", cons._consid);
                    smsg.setLongProperty("sessid", _sessid);
                    smsg.setIntProperty("fcc", fc.consumed);

                    fc.consumed = 0;
                    fc.request = 0;
                }
            }

            if (smsg != null) {
                if (msg._linkType == 0) {
                    _connection._link.send(smsg, 1);
                } else {
                    synchronized (_connection._md_lock) {
                        if (_connection._isConnectedToMulticastDaemon()) {
                            _connection._md_link.send(smsg, 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Records a delivery. NO_ACKNOWLEDGE (22) outside a transaction keeps no record. needAck is
     * true for queue and durable consumers, which makes acknowledgements wait for a reply in
     * _confirmNonTransacted.
     */
    void _addDelivered(TibjmsMessageConsumer consumer, TibjmsMessage msg) {

        if (_transacted || _ackMode != 22) {
        } else {
            return;
        }

        TibjmsxMsgId midp = new TibjmsxMsgId(consumer._consid,
                msg._sequenceID,
                msg._cmid,
                (consumer._destination instanceof Queue)
                        || (consumer._durableName != null));

        _addDelivered(consumer, midp);
    }

    /**
     * Transacted or non-explicit sessions append to the ordered _deliveredList; explicit sessions
     * use _deliveredMap keyed by cmid, where a repeated cmid replaces the older record.
     */
    void _addDelivered(TibjmsMessageConsumer consumer, TibjmsxMsgId midp) {

        if (_transacted || _ackMode != 22) {
        } else {
            return;
        }

        synchronized (_deliveredLock) {
            if (_transacted || !_explicit) {
                if (_deliveredList == null) {
                    _deliveredList = new LinkedList();
                }
                _deliveredList.add(midp);
            } else {
                if (_deliveredMap == null) {
                    _deliveredMap = new HashMap();
                }
                _deliveredMap.put(new Integer(midp.cmid), midp);
            }
        }
    }

    /**
     * Moves every record in _deliveredList into the request's "seqs" property as (consumer id,
     * sequence id) pairs, emptying the list and the matching entries of the redelivered index.
     * Records in _deliveredMap are not included. An empty list still sets "seqs", with zero
     * length.
     */
    void transferDeliveredListIntoXARequest(TibjmsMessage req) throws JMSException {
        TibjmsxStream str = new TibjmsxStream(256);
        LinkedList removeList = null;

        synchronized (_deliveredLock) {
            if (_deliveredList != null && _deliveredList.size() > 0) {
                if (_connectionConsumerSession != null)
                    removeList = new LinkedList();

                while (!_deliveredList.isEmpty()) {
                    TibjmsxMsgId mid = (TibjmsxMsgId) _deliveredList.getFirst();

                    str.writeVarLong(mid.consumerID);
                    str.writeVarLong(mid.sequenceID);

                    if (_redeliveredMap != null) {
                        Long longKey = new Long(mid.sequenceID);
                        removeFromRedeliveredMap(longKey, mid.consumerID);
                    }

                    if (removeList != null)
                        removeList.add(mid);
                    _deliveredList.removeFirst();
                }
            }
        }

        // The connection-consumer session is told outside _deliveredLock.
        if (removeList != null && removeList.size() > 0) {
            _connectionConsumerSession._removeConfirmed(removeList);
            removeList.clear();
        }
        req._setBytesProperty("seqs", str.buffer, 0, str.curpos);
    }

    /**
     * Compression is offered from protocol version 2 on.
     */
    public boolean _allowsCompression() {
        return _connection != null && _connection._link._protocolVersion >= 2;
    }

    /**
     * Created on first use and released in _close.
     */
    public Deflater _getDeflater() {
        if (_deflater == null) {
            _deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        }
        return _deflater;
    }

    public long _getSessid() {
        return _sessid;
    }

    /**
     * Returns the connection's UTC offset, or 0 without a connection; _isMsgExpired adds it to
     * local time.
     */
    public long _getUTCoffset() {
        if (_connection == null)
            return 0;
        return _connection._getUTCoffset();
    }

    /**
     * Asks the connection to drop, for each active durable, the ids that are in this session's
     * delivered structure.
     */
    void _clearDeliveredDurables() {
        Iterator ii = _activeDurables.iterator();
        synchronized (_deliveredLock) {
            while (ii.hasNext()) {
                String dname = (String) ii.next();
                if (_deliveredList != null)
                    _connection._clearDurable(dname, _deliveredList);
                else if (_deliveredMap != null)
                    _connection._clearDurable(dname, _deliveredMap);
            }
        }
    }

    void _clearDelivered() {
        synchronized (_deliveredLock) {

            if (_deliveredList != null) {
                _deliveredList.clear();
            } else if (_deliveredMap != null) {
                _deliveredMap.clear();
            }
            // The redelivered index describes the delivered records, so it is dropped with them.
            _redeliveredMap = null;
        }
    }

    /**
     * Removes one consumer's entry for a sequence id from the redelivered index. A single record
     * is removed when its consumer matches; in a list only the first match is removed, and the key
     * goes once the list is empty.
     */
    private void removeFromRedeliveredMap(Long longKey, long consid) {
        if (_redeliveredMap == null)
            return;

        Object obj = _redeliveredMap.get(longKey);

        if (obj == null)
            return;

        if (obj instanceof TibjmsxMsgId) {
            TibjmsxMsgId hmid = (TibjmsxMsgId) obj;
            if (hmid.consumerID == consid) {
                _redeliveredMap.remove(longKey);
                return;
            }
        } else if (obj instanceof ArrayList) {
            ArrayList al = (ArrayList) obj;
            for (int ii = 0; ii < al.size(); ii++) {
                TibjmsxMsgId hmid = (TibjmsxMsgId) al.get(ii);
                if (hmid.consumerID == consid) {
                    al.remove(ii);
                    if (al.size() == 0) {
                        _redeliveredMap.remove(longKey);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Removes the records of one XA branch from _deliveredList and from the redelivered index,
     * clearing each record's xid. Returns the removed sequence ids as Longs.
     */
    Vector _clearDeliveredForXid(Xid xid) {
        Vector pidList = new Vector();

        synchronized (_deliveredLock) {
            Iterator ii = null;
            if (_deliveredList != null)
                ii = _deliveredList.listIterator();

            if (ii != null) {
                while (ii.hasNext()) {
                    TibjmsxMsgId mid = (TibjmsxMsgId) ii.next();
                    if (TibjmsXid.isSame(xid, (Xid) mid.xid)) {
                        Long longKey = new Long(mid.sequenceID);
                        pidList.addElement(longKey);
                        if (_redeliveredMap != null)
                            removeFromRedeliveredMap(longKey, mid.consumerID);
                        mid.xid = null;
                        ii.remove();
                    }
                }
            }
        }

        return pidList;
    }

    /**
     * Removes list records whose sequence id is in pidList; Vector.contains makes this a scan of
     * pidList per record.
     */
    void _clearDelivered(Vector pidList) {
        synchronized (_deliveredLock) {
            Iterator ii = null;
            if (_deliveredList != null)
                ii = _deliveredList.listIterator();

            if (ii != null) {
                while (ii.hasNext()) {
                    TibjmsxMsgId mid = (TibjmsxMsgId) ii.next();
                    Long rkey = new Long(mid.sequenceID);
                    if (pidList.contains(rkey))
                        ii.remove();
                }
            }
        }
    }

    /**
     * Empties the buffers of all consumers and repositions them in the async queue.
     */
    void _clearConsumerMessages() {
        synchronized (_localLock) {
            for (int ii = 0; ii < _consumers.size(); ii++) {
                TibjmsMessageConsumer cons = (TibjmsMessageConsumer) _consumers.elementAt(ii);
                _clearConsumerMessagesInternal(cons);
            }
        }
    }

    /**
     * Consumers are looked up by id on the connection; an id with no consumer is skipped.
     */
    void _clearConsumerMessages(HashMap cons) {
        synchronized (_localLock) {
            for (Iterator kis = cons.keySet().iterator(); kis.hasNext(); ) {
                long consid = ((Long) kis.next()).longValue();
                TibjmsMessageConsumer scons = _connection._getConsumer(consid);
                _clearConsumerMessagesInternal(scons);
            }
        }
    }

    /**
     * Empties one consumer's buffer, then repositions it in the async queue as _nextAsyncMessage
     * does after taking a message. That method treats a consumer handed out without a message as
     * an internal error.
     */
    private void _clearConsumerMessagesInternal(TibjmsMessageConsumer cons) {
        if (cons == null) {
            return;
        }

        cons._clearMessages();
        if (_asyncQueue != null)
            _asyncQueue.positionMember(cons, false);

        return;
    }

    /**
     * Thread that delivers async messages for this session; it starts itself in the constructor.
     * It loops while valid, and each _dispatchAsyncMessage call blocks until a message, a close or
     * an invalidation. _processAsyncQueueChange, _close and _getAsyncMessage end it by setting
     * valid to false.
     */
    class Dispatcher extends Thread {

        boolean valid = true;
        TibjmsxSessionImp session = null;

        Dispatcher(TibjmsxSessionImp session) {
            this.session = session;

            this.setName("TIBCO EMS Session Dispatcher (" + _sessid + ")");

            try {
                // Made a daemon only when Tibjmsx.daemonDispatcher is set; a failure here is
                // ignored and the thread starts anyway.
                if (Tibjmsx.daemonDispatcher) {
                    setDaemon(true);
                }
            } catch (Exception e) {
            }
            this.start();
        }

        public void run() {
            // Marks this thread as a message-listener callback of this session, which
            // _checkLegalAPIUse reads to refuse some calls.
            Tibjmsx.ListenerCallbackArgs.set(null, this.session, this.session._connection, 2);

            while (valid) {
                try {
                    _dispatchAsyncMessage(this, false);
                } catch (JMSException e) {
                } // a close has been done
                catch (Exception e) {
                    Tibjmsx.print("Exception has been thrown while dispatching messages:");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the dispatcher in step with the async queue. An empty queue without a session listener
     * is dropped; a non-empty queue starts a dispatcher unless this session serves a connection
     * consumer; no queue stops the dispatcher and wakes it if it is waiting.
     */
    void _processAsyncQueueChange() {
        synchronized (_localLock) {
            // A session listener keeps the queue even with zero consumers, so consumers created
            // later can join it.
            if ((_asyncQueue != null) && (_asyncQueue.size() == 0) && (_listener == null)) {
                _asyncQueue = null;
            }

            if (_asyncQueue != null) {
                if ((_asyncQueue.size() > 0) && (_connectionConsumerSession == null)) {
                    if (_dispatcher == null) {
                        _dispatcher = new Dispatcher(this);
                    }
                }
            } else {
                if (_dispatcher != null) {
                    _dispatcher.valid = false;

                    if (_dispatchOwner == this) {
                        _dispatchLock.notify();
                    }
                    _dispatcher = null;
                }
            }
        }
    }

    /**
     * Takes the next deliverable message from the consumers in the async queue while the session
     * is started, skipping expired ones. It returns null when no consumer has a message.
     */
    TibjmsMessage _nextAsyncMessage() {
        if ((_asyncQueue == null) || (!_started)) {
            return null;
        }

        TibjmsMessage msg = null;
        TibjmsMessageConsumer cons = null;

        while (msg == null) {
            synchronized (_localLock) {
                cons = (TibjmsMessageConsumer) _asyncQueue.get();

                if (cons == null) {
                    return null;
                }

                msg = cons._getNextMessage(null);

                if (msg == null) {
                    // The queue hands out only consumers that have messages, so an empty result is
                    // an internal error.
                    throw new InternalError("DPQueue error: no messages");
                }

                if (_deliveredMax < msg._sequenceID) {
                    _deliveredMax = msg._sequenceID;
                }
                // renew position
                _asyncQueue.positionMember(cons, false);
            }
            // message expired: skip it
            if (_isMsgExpired(msg) && !cons._forUndelivered && msg._responseID >= 0) {
                try {
                    _replyToRid(msg);
                    if (_connection._traceTarget != 0) {
                        TibjmsxTrace.write(_connection._traceTarget,
                                "Msg Expired conn={0,number,###0.##} sess={1,number,###0.##} seqid={2,number,###0.##} msgid={3}",
                                new Object[] { new Long(_connection._connid), new Long(_sessid),
                                        new Long(msg._sequenceID),
                                        (msg._JMSMessageID != null) ? msg._JMSMessageID : "{not set}" });
                    }
                } catch (JMSException e) {
                }
                msg = null;
            }
        }

        return msg;
    }

    /**
     * An expiration of 0 means the message never expires. Otherwise it is expired once local time
     * plus the connection's UTC offset reaches it. Example: expiration 1000 and adjusted time 2000
     * mean expired; the value 1 set by _postMessage always counts as expired.
     */
    boolean _isMsgExpired(TibjmsMessage msg) {
        if ((msg._JMSExpiration == 0) || (msg._JMSExpiration > (System.currentTimeMillis() + this._getUTCoffset())))
            return false;
        else
            return true;
    }

    /**
     * Compiles the selector locally; parse errors from buildTree propagate to the caller. When
     * compilation yields a wire form, the text and its bytes are added to the request; null or
     * empty selectors add nothing.
     */
    private void _processSelector(TibjmsMessage req, String msgsel) throws JMSException {
        if (msgsel == null || msgsel.length() <= 0)
            return;

        TibjmsxSelector tsel = new TibjmsxSelector(msgsel);
        tsel.buildTree();

        TibjmsxStream wire = tsel.getWire();
        if (wire != null) {
            req.setStringProperty("selector", msgsel);
            req._setBytesProperty("selbytes", wire.buffer, 0, wire.curpos);
        }
    }

    // public methods
    public QueueBrowser createBrowser(Queue queue, String msgsel) throws JMSException {
        // Only TibjmsQueue instances are accepted; a null queue is reported as invalid.
        if (queue == null || !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
        return _createBrowser((TibjmsQueue) queue, msgsel);
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        if (queue == null || !(queue instanceof TibjmsQueue))
            throw new InvalidDestinationException("Invalid queue");
        return _createBrowser((TibjmsQueue) queue, null);
    }

    /**
     * Builds a local queue object; no request is sent to the server.
     */
    public Queue createQueue(String queue) throws JMSException {
        if (this instanceof TopicSession)
            throw new IllegalStateException("topic session");
        if (queue == null)
            throw new IllegalArgumentException("null parameter");
        if (_closed)
            throw new IllegalStateException("Session is closed");
        TibjmsQueue q = new TibjmsQueue(queue);

        // trace
        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}",
                    new Object[] { _getTypeStr(), "Queue", new Long(_connection._connid), new Long(_sessid), queue });
        }

        return q;
    }

    /**
     * Builds a local topic object; no request is sent to the server.
     */
    public Topic createTopic(String topic) throws JMSException {
        if (this instanceof QueueSession)
            throw new IllegalStateException("queue session");
        if (topic == null)
            throw new IllegalArgumentException("null parameter");
        if (_closed)
            throw new IllegalStateException("Session is closed");
        TibjmsTopic q = new TibjmsTopic(topic);

        // Trace
        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Create {1} conn={2,number,###0.##} sess={3,number,###0.##} dest={4}",
                    new Object[] { _getTypeStr(), "Topic", new Long(_connection._connid), new Long(_sessid), topic });
        }

        return q;
    }

    /**
     * A null name is refused here, before any request; the server call is in _unsubscribe.
     */
    public void unsubscribe(String name) throws JMSException {
        if (this instanceof QueueSession)
            throw new IllegalStateException("queue session");
        if (name == null)
            throw new InvalidDestinationException("null name");

        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Unsubscribe conn={1,number,###0.##} sess={2,number,###0.##} durname={3}",
                    new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid), name });
        }

        _unsubscribe(name);
    }

    public BytesMessage createBytesMessage() throws JMSException {
        // Each factory refuses to create messages once the session is closed.
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsBytesMessage(this);
    }

    public MapMessage createMapMessage() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsMapMessage(this);
    }

    public Message createMessage() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsMessage(this);
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsObjectMessage(this);
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsObjectMessage(this, object);
    }

    public StreamMessage createStreamMessage() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsStreamMessage(this);
    }

    public TextMessage createTextMessage() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsTextMessage(this);
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return new TibjmsTextMessage(this, text);
    }

    public boolean getTransacted() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return _transacted;
    }

    boolean getXa() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return _xa;
    }

    public int getAcknowledgeMode() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");

        // A transacted session reports 0, which toString names SESSION_TRANSACTED.
        if (_transacted)
            return 0;
        return _ackMode;
    }

    public void commit() throws JMSException {
        if (!_transacted)
            throw new IllegalStateException("Session not transacted");

        // Code 3 is one of the two actions a message listener may perform without
        // Tibjmsx.allowCallbackClose.
        _checkLegalAPIUse(3);

        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Commit conn={1,number,###0.##} sess={2,number,###0.##}",
                    new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
        }

        // Waits for completion listeners, then sends the commit.
        _commit();
    }

    public void rollback() throws JMSException {
        if (!_transacted)
            throw new IllegalStateException("Session not transacted");

        // Code 4 is the other action allowed from a message listener.
        _checkLegalAPIUse(4);

        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "{0}Session Rollback conn={1,number,###0.##} sess={2,number,###0.##}",
                    new Object[] { _getTypeStr(), new Long(_connection._connid), new Long(_sessid) });
        }

        _rollback();
    }

    public Session getSession() throws JMSException {
        if (_closed)
            throw new IllegalStateException("Session is closed");
        return (Session) this;
    }

    /**
     * Producers with outstanding completion listeners; close, commit and rollback wait on each of
     * them.
     */
    void _addAsyncProducer(TibjmsMessageProducer prod) {
        synchronized (_sessionLock) {
            _asyncProducers.add(prod);
        }
    }

    void _removeAsyncProducer(TibjmsMessageProducer prod) {
        synchronized (_sessionLock) {
            _asyncProducers.remove(prod);
        }
    }

    /**
     * Copies the producer list under _sessionLock and waits on each producer after releasing the
     * lock, so the lock is not held during the wait.
     */
    void _waitForCompletionListeners(boolean closing, boolean skip, boolean calledFromSession) throws JMSException {
        Iterator ii;
        LinkedList al;

        synchronized (_sessionLock) {
            if (_asyncProducers.size() == 0)
                return;

            al = (LinkedList) _asyncProducers.clone();
            ii = al.iterator();
        }
        while (ii.hasNext()) {
            ((TibjmsMessageProducer) ii.next())._waitForCompletionListeners(
                    calledFromSession, skip);
        }
    }

    /**
     * Refuses session calls from a callback of this same session. Completion listeners may not
     * perform any checked action. Message listeners may commit (3) and rollback (4), and may
     * perform the others only when Tibjmsx.allowCallbackClose is set. Threads without callback
     * info, or with another session's, pass.
     */
    void _checkLegalAPIUse(int code) throws javax.jms.IllegalStateException {
        TibjmsxCallbackThreadInfo cbInfo = Tibjmsx.ListenerCallbackArgs.get();
        if (cbInfo == null)
            return;

        if (cbInfo.getSession() != this)
            return;

        switch (cbInfo.getCallbackType()) {
            case 1: // completion listener
                throw new IllegalStateException("Illegal to " + TibjmsxCallbackThreadInfo.actions[code] + " in a completion listener.");
            case 2: // message listener
                if (!Tibjmsx.allowCallbackClose && code != 3 && code != 4) {
                    throw new IllegalStateException("Illegal to " + TibjmsxCallbackThreadInfo.actions[code] + " from a consumer's callback");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called on a session that serves a connection consumer, with the records another session just
     * acknowledged. It removes them from its own delivered map by cmid and from its list by
     * equality. The map branch empties removelist, so when both structures exist the list pass
     * finds nothing to remove.
     */
    void _removeConfirmed(LinkedList removelist) {
        Object o;
        TibjmsxMsgId mid;

        synchronized (_deliveredLock) {
            if (_deliveredMap != null) {
                while (!removelist.isEmpty()) {
                    mid = (TibjmsxMsgId) removelist.removeFirst();
                    _deliveredMap.remove(new Integer(mid.cmid));
                }
            }
            if (_deliveredList != null) {
                for (Iterator rvi = _deliveredList.iterator(); rvi.hasNext(); ) {
                    o = rvi.next();
                    if (removelist.contains(o)) {
                        rvi.remove();
                    }
                }
            }
        }
    }

    /**
     * Adds the "ds" property: the distinct sequence ids of all delivered records, eight bytes
     * each, in HashSet order. Example: records (consumer 1, seq 5), (consumer 2, seq 5) and
     * (consumer 1, seq 7) give ids 5 and 7, 16 bytes. With no records the property is empty.
     */
    void insertDeliveredSet(TibjmsMessage req) throws JMSException {
        TibjmsxStream str;
        Set t = null;
        Iterator ii;

        synchronized (_deliveredLock) {
            ii = null;
            if (_deliveredList != null)
                ii = _deliveredList.listIterator();
            else if (_deliveredMap != null)
                ii = _deliveredMap.values().iterator();

            if (ii != null) {
                while (ii.hasNext()) {
                    TibjmsxMsgId mid = (TibjmsxMsgId) ii.next();
                    if (t == null)
                        t = new HashSet();
                    t.add(new Long(mid.sequenceID));
                }
            }
        }

        if (t != null) {
            str = new TibjmsxStream(8 * t.size());
            for (Iterator ti = t.iterator(); ti.hasNext(); ) {
                Long l = (Long) ti.next();
                str.writeLong(l);
            }
        } else {
            str = new TibjmsxStream(0);
        }
        req._setBytesProperty("ds", str.getBuffer(), 0, str.getPosition());
    }

    /**
     * Adds the "rql" property: the connection's message ids for each active durable, merged
     * through TibjmsxMsgId.addDurableMidToList and written as two eight-byte longs each, consumer
     * id then sequence id. With none, the property is empty.
     */
    private void insertRequeueList(TibjmsMessage msg) throws JMSException {
        List mids = new LinkedList();
        for (Iterator dit = _activeDurables.iterator(); dit.hasNext(); ) {
            String dname = (String) dit.next();
            List dids = _connection._getDurableMids(dname);
            if (dids == null)
                continue;
            for (Iterator iit = dids.iterator(); iit.hasNext(); ) {
                TibjmsxMsgId mid = (TibjmsxMsgId) iit.next();
                TibjmsxMsgId.addDurableMidToList(mids, mid);
            }
        }
        TibjmsxStream str;
        if (mids.size() > 0) {
            str = new TibjmsxStream(16 * mids.size());
            for (Iterator mit = mids.iterator(); mit.hasNext(); ) {
                TibjmsxMsgId mid = (TibjmsxMsgId) mit.next();
                str.writeLong(mid.consumerID);
                str.writeLong(mid.sequenceID);
            }
        } else {
            str = new TibjmsxStream(0);
        }

        msg._setBytesProperty("rql", str.getBuffer(), 0, str.getPosition());
    }

    /**
     * Removes every delivered record with the same consumer and sequence ids as picl.
     */
    void removeMidFromDelivered(TibjmsxMsgId picl) {

        synchronized (_deliveredLock) {
            Iterator mit;
            if (_deliveredList != null)
                mit = _deliveredList.listIterator();
            else if (_deliveredMap != null)
                mit = _deliveredMap.values().iterator();
            else
                return;

            while (mit.hasNext()) {
                TibjmsxMsgId mid = (TibjmsxMsgId) mit.next();
                if (mid.consumerID == picl.consumerID &&
                        mid.sequenceID == picl.sequenceID) {
                    mit.remove();
                }
            }
        }
    }

    /**
     * Modes outside the listed values show as "null".
     */
    public String toString() {
        String ackModeStr = null;
        switch (_ackMode) {
            case 1:
                ackModeStr = "AUTO_ACKNOWLEDGE";
                break;
            case 2:
                ackModeStr = "CLIENT_ACKNOWLEDGE";
                break;
            case 3:
                ackModeStr = "DUPS_OK_ACKNOWLEDGE";
                break;
            case 0:
                ackModeStr = "SESSION_TRANSACTED";
                break;
            case 23:
                ackModeStr = "EXPLICIT_CLIENT_ACKNOWLEDGE";
                break;
            case 24:
                ackModeStr = "EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE";
                break;
            case 22:
                ackModeStr = "NO_ACKNOWLEDGE";
                break;
            default:
                break;
        }
        return _getTypeStr() + "Session[transacted=" + _transacted + ", tx_started=" + _tx_started
                + ", ackMode=" + ackModeStr + ", listener=" + _listener + "]";
    }

    /**
     * Only transacted sessions get a CommitCB, which _confirmTransacted passes to the commit
     * request.
     */
    TibjmsxSessionImp(TibjmsConnection connection, long sessid, int ackMode, boolean explicit, boolean transacted,
            boolean xa) {
        _connection = connection;
        _sessid = sessid;
        _ackMode = ackMode;
        _explicit = explicit;
        _transacted = transacted;
        _xa = xa;
        if (_transacted) {
            _commitCB = new CommitCB();
        }
    }

    ///////////////////////////////////////////
    // Class Fields
    ///////////////////////////////////////////

    TibjmsConnection _connection = null;

    // SESSION control fields
    boolean _transacted = false;
    /**
     * Set by sends and no-prefetch deliveries; shown by toString.
     */
    boolean _tx_started = false;

    /**
     * Acknowledge mode; the values handled in this class are the ones listed in toString.
     */
    int _ackMode = 1 /* AUTO_ACKNOWLEDGE */;
    /**
     * Selects _deliveredMap instead of _deliveredList for non-transacted sessions, and suppresses
     * piggybacked flow credit in _confirmNonTransacted.
     */
    boolean _explicit = false;
    /**
     * Middle part of temporary destination names.
     */
    String _uniqueid = null;
    String _msgid = null;

    // _sessid set by the connection object.

    long _sessid = 0;
    /**
     * Fault-tolerant mode: acknowledgements wait for replies, and _postMessage checks for
     * redelivered duplicates.
     */
    boolean _ftmode = false;

    /**
     * Sequence ids up to this value are checked for redelivery in _postMessage.
     */
    long _maxSequence = 0;
    /**
     * Highest sequence id handed to the application so far.
     */
    long _deliveredMax = 0;

    // state variables
    boolean _closed = false;

    /**
     * Set by _close when the close comes from a lost connection; sync receivers then throw the
     * termination text.
     */
    boolean _disconnected = false;

    /**
     * Message delivery runs only while true; _start and _stop toggle it.
     */
    boolean _started = true;

    /**
     * True while a recover request is pending.
     */
    boolean _recover = false;

    MessageListener _listener = null;
    /**
     * All consumers of this session, in creation order.
     */
    Vector _consumers = new Vector();
    /**
     * Consumers served by the dispatcher; null when no listener is set.
     */
    TibjmsxDPQueue _asyncQueue = null;

    // DELIVERED LIST

    private Object _deliveredLock = new Object();
    /**
     * Ordered delivered records for transacted or non-explicit sessions.
     */
    private LinkedList _deliveredList = null;
    /**
     * Delivered records keyed by cmid for explicit sessions.
     */
    private HashMap _deliveredMap = null;
    /**
     * Index of delivered records by sequence id, built by _buildRedeliveredMap.
     */
    private HashMap _redeliveredMap = null;

    /**
     * Current dispatcher thread, or null.
     */
    Dispatcher _dispatcher = null;
    /**
     * Who waits on _dispatchLock: a consumer for a sync receive, the session for the dispatcher,
     * or null.
     */
    Object _dispatchOwner = null;
    private Object _dispatchLock = new Object();
    Object _sessionLock = new Object();

    private Object _localLock = new Object();

    TibjmsxLongKey _longKey = new TibjmsxLongKey();

    // initialized for transacted.
    CommitCB _commitCB = null;

    // DUPS_OK and CONSUMER ack processing
    Object _ackwireLock = new Object();
    /**
     * Shared buffer for ack, commit and batched dups-ok wire messages.
     */
    TibjmsxStream _ackwire = null;
    /**
     * Number of acknowledgements waiting in the dups-ok batch.
     */
    int _ackCount = 0;
    /**
     * Positions in _ackwire: start of the control message, the reserved length slot, and the first
     * id pair.
     */
    int _ackwireStart = 0;
    int _ackwireSeqLenPos = 0;
    int _ackwireSeqLenStart = 0;

    /**
     * The session whose connection consumer feeds this one; when set, confirmed ids are also
     * removed there.
     */
    TibjmsxSessionImp _connectionConsumerSession = null;

    /**
     * Consumer whose listener is running, or null; waited on by _stop, _close and _closeConsumer.
     */
    Object _inConsumerSubmit = null;

    /**
     * Set after an XA rollback; turns on redelivery checks in _postMessage.
     */
    boolean _xarollback = false;
    boolean _xa = false;
    boolean _xafailedover = false;
    boolean _xaActive = false;

    boolean _jms20CompliantDeliveryCount = false;

    Object _ccRollbackLock = new Object();

    /**
     * Set by _onFTSwitch so a switch is handled once.
     */
    boolean _alreadyProcessedForFT = false;

    /**
     * Durable subscription names consumed through this session.
     */
    Vector _activeDurables = new Vector();

    private LinkedList _asyncProducers = new LinkedList();
    /**
     * Pending asynchronous close-consumer requests by response key; _close nulls both this lock
     * and the map.
     */
    Object _closeConsumerMapLock = new Object();
    private HashMap _closeConsumerMap = new HashMap();

    /**
     * Pending stop-receive requests by response key.
     */
    Object _stopConsumerMapLock = new Object();
    private HashMap _stopConsumerMap = new HashMap();

    // stream compression
    private Deflater _deflater = null;

    // tracer availability

    private TibjmsxTrace _tracer;

    /**
     * True when the connection has a trace target.
     */
    public boolean shouldTrace() {
        return (_connection._traceTarget != 0);
    }

    /**
     * Created on first use.
     */
    public TibjmsxTracer getTracer() {
        if (_tracer == null) {
            _tracer = new TibjmsxTrace();
        }
        return (TibjmsxTracer) _tracer;
    }

    public boolean _useJMS20CompliantDeliveryCount() {
        return _jms20CompliantDeliveryCount;
    }

    private static final int _maxCutoff    = 65536;

    /**
     * Attaches a new consumer to the multicast daemon. If the connection has no daemon link, it
     * decodes the "mc" message from the server's reply, picks the daemon URL and connects; it then
     * takes a reference on that link. The server's reply is turned into the daemon init request,
     * and the daemon's reply is reported back to the server by _processMDaemonConsumerInitReply.
     */
    void _initializeMulticastConsumer(TibjmsMessageConsumer tibmc, TibjmsDestination dest, TibjmsMessage rsp) throws JMSException {
        TibjmsMessage mcf_msg = null;
        TibjmsMessage crmsg = null;
        String url = null;

        try {
            if (_connection._isConnectedToMulticastDaemon() == false) {
                mcf_msg = (TibjmsMessage) Tibjms.createFromBytes(rsp._getBytesProperty("mc"));

                // A global daemon setting overrides the connection's, and with neither set the URL
                // comes from the server's "mdurl".
                if (Tibjmsx.multicastDaemon != null) {
                    _connection._multicastDaemon = Tibjmsx.multicastDaemon;
                }

                if (_connection._multicastDaemon == null) {
                    url = mcf_msg.getStringProperty("mdurl");
                } else {
                    url = _connection._multicastDaemon;
                }
                _connection._connectToMulicastDaemon(url);

                if (_connection._traceTarget != 0) {
                    TibjmsxTrace.write(_connection._traceTarget,
                            "Connected to Multicast Daemon.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##} port={3}",
                            new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(tibmc._consid),
                                    url });
                }
            }
            _connection._retainMulticastDaemonConnection();

        } catch (JMSException jmse) {
            String desc = "Could not connect to multicast daemon at " + url;
            // Connection failures are reported to the server with status 11 and handled by the
            // action it returns.
            _processMulticastFailureAction(tibmc, _sendServerMulticastStatus(tibmc, 11, desc), desc);
            return;
        }

        try {
            // The server's reply is made writable and reused as the request to the daemon, with
            // new type, response id, priority and properties.
            rsp._setWriteable();
            rsp._type = 116;
            rsp._responseID = Tibjmsx.getResponseID();
            rsp._JMSPriority = 9;
            rsp.setLongProperty("consid", tibmc._consid);
            rsp.setLongProperty("conid", _connection._connid);
            rsp.setLongProperty("mdconid", _connection._md_connid);
            rsp.setStringProperty("dest", dest.getAddress());
            rsp.setLongProperty("sessid", _sessid);
            rsp.setBooleanProperty("cstarted", _connection._started);
            rsp.setBooleanProperty("nolocal", tibmc._noLocal);
            _processSelector(rsp, tibmc._selector);
            synchronized (_connection._md_lock) {
                if (_connection._isConnectedToMulticastDaemon()) {
                    crmsg = _connection._md_link.sendRequestMsg(rsp, _connection._requestTimeout, null);
                }
            }

        } catch (JMSException jmse) {
            String desc = "Could not send initialization message to the multicast daemon at" + url;
            // The reference taken above is released before the failure is reported.
            _connection._releaseMulticastDaemonConnection();
            _processMulticastFailureAction(tibmc, _sendServerMulticastStatus(tibmc, 11, desc), desc);
            return;
        }
        _processMDaemonConsumerInitReply(tibmc, crmsg);
    }

    /**
     * Builds a status report for the server about a consumer's multicast setup; returns null if a
     * property cannot be set.
     */
    TibjmsMessage _buildMulticastStatusMsg(TibjmsMessageConsumer tibmc, int action, String desc) {
        TibjmsMessage msg;

        try {
            msg = new TibjmsMessage(124, Tibjmsx.getResponseID(), 9);
            msg.setLongProperty("consid", tibmc._consid);
            msg.setLongProperty("sessid", _sessid);
            msg.setIntProperty("err", action);
            msg.setStringProperty("desc", desc);
            msg.setIntProperty("nmc", 0);
        } catch (Exception fsme) {
            msg = null;
        }
        return msg;
    }

    /**
     * Keeps the "action" from the server's reply to a status report; it stays 2 when the reply
     * lacks it, which _processMulticastFailureAction turns into a failure.
     */
    class multicastStatusResponseCB implements TibjmsxResponseCallback {

        int action = 2;

        public void onResponse(TibjmsMessage response) {
            if ((response == null) || (response._type != 10)) {
                return;
            }
            try {
                action = response.getIntProperty("action");
            } catch (JMSException jmse) {
                System.err.println("Error - no action in multicast status response");
            }
        }
    }

    /**
     * Sends a status report and returns the server's chosen action; a failed reply is thrown
     * instead.
     */
    int _sendServerMulticastStatusMsg(TibjmsMessage msg) throws JMSException {
        multicastStatusResponseCB cb = new multicastStatusResponseCB();
        TibjmsMessage response = _connection._link.sendRequestMsg(msg,
                _connection._requestTimeout, cb);

        if ((response == null) || (response._type != 10)) {
            throw Tibjmsx.buildException(response);
        }
        return cb.action;
    }

    int _sendServerMulticastStatus(TibjmsMessageConsumer tibmc, int action, String desc) throws JMSException {
        TibjmsMessage msg = _buildMulticastStatusMsg(tibmc, action, desc);
        _connection._traceMulticastStatus(msg);
        return _sendServerMulticastStatusMsg(msg);
    }

    /**
     * Applies the server's verdict, as the trace lines show: 1 makes the consumer multicast, 2
     * throws "Multicast failure", 3 keeps the consumer on TCP, and anything else is an invalid
     * response.
     */
    void _processMulticastFailureAction(TibjmsMessageConsumer tibmc, int action, String desc) throws JMSException {
        switch (action) {

            case 1:
                if (_connection._traceTarget != 0) {
                    TibjmsxTrace.write(_connection._traceTarget,
                            "Consumer multicast initialization success.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
                            new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(tibmc._consid) });
                }

                tibmc._isMulticast = true;
                break;

            case 2:
                if (_connection._traceTarget != 0) {
                    TibjmsxTrace.write(_connection._traceTarget,
                            "Consumer multicast initializiation failure.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
                            new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(tibmc._consid) });
                }
                throw new JMSException("Multicast failure", desc);

            case 3:
                if (_connection._traceTarget != 0) {
                    TibjmsxTrace.write(_connection._traceTarget,
                            "Consumer multicast initilization failed but continuing with TCP.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
                            new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(tibmc._consid) });
                }
                tibmc._isMulticast = false;
                break;

            default:
                throw new JMSException("Invalid server response");
        }
    }

    /**
     * Reports the daemon's answer to the server and applies the action it returns. A null answer
     * is reported as a terminated daemon connection; otherwise the daemon's reply is retyped and
     * forwarded as the status report, with its own "desc".
     */
    void _processMDaemonConsumerInitReply(TibjmsMessageConsumer tibmc, TibjmsMessage rsp) throws JMSException {
        if (rsp == null) {
            String desc = "Connection has been terminated by the Multicast Daemon.";
            _processMulticastFailureAction(tibmc, _sendServerMulticastStatus(tibmc, 11, desc), desc);

        } else {

            rsp._type = 124;
            rsp._JMSPriority = 9;
            rsp._responseID = Tibjmsx.getResponseID();
            rsp._liftProperties();
            rsp._liftBody();
            _connection._traceMulticastStatus(rsp);
            _processMulticastFailureAction(tibmc, _sendServerMulticastStatusMsg(rsp), rsp.getStringProperty("desc"));
        }
    }

    /**
     * Asks the server again for a multicast consumer's configuration with request 122 and re-runs
     * the daemon setup with the new reply. An err of 3 moves the consumer to TCP instead of
     * failing.
     */
    private void _syncMulticastConfiguration(TibjmsMessageConsumer tibmc) throws JMSException {

        if (_connection._traceTarget != 0) {
            TibjmsxTrace.write(_connection._traceTarget,
                    "Re-initializing consumer with Server.  connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##}",
                    new Object[] { new Long(_connection._connid), new Long(_sessid), new Long(tibmc._consid) });
        }

        TibjmsMessage iniReq = new TibjmsMessage(122, Tibjmsx.getResponseID(), 9);
        iniReq.setLongProperty("consid", tibmc._consid);
        iniReq.setLongProperty("sessid", _sessid);
        TibjmsMessage iniRsp = _connection._link.sendRequestMsg(iniReq,
                _connection._requestTimeout, null);

        if ((iniRsp == null) || (iniRsp._type != 10)) {
            if ((iniRsp != null) && (iniRsp.getIntProperty("err") == 3)) {
                _processMulticastFailureAction(tibmc, 3, "Consumer initialized to an invalid multicast topic.");
            } else {
                throw Tibjmsx.buildException(iniRsp);
            }
        } else {
            _initializeMulticastConsumer(tibmc, tibmc._destination, iniRsp);
        }
    }

    /**
     * Re-establishes every multicast consumer, restarting receive for those already activated. It
     * iterates a copy of _consumers, so a consumer closed after a failure does not disturb the
     * loop. Each failure is traced, reported to the connection's multicast exception listener, and
     * closes that consumer.
     */
    void _reinitializeMulticastConsumers() {
        Vector localCons = (Vector) _consumers.clone();
        TibjmsMessageConsumer tibmc;
        for (int ii = 0; ii < localCons.size(); ii++) {
            tibmc = (TibjmsMessageConsumer) localCons.elementAt(ii);
            if (tibmc._isMulticast) {
                try {
                    _syncMulticastConfiguration(tibmc);
                    if (tibmc._activated) {
                        _startConsumerReceiveMd(tibmc, null); // no msg
                    }
                } catch (JMSException jmse) {
                    if (_connection._traceTarget != 0) {
                        TibjmsxTrace.write(_connection._traceTarget,
                                "Consumer multicast failure occurred during failover. connid={0,number,###0.##} sessid={1,number,###0.##} consid={2,number,###0.##} reason={3}",
                                new Object[] { new Long(_connection._connid), new Long(_sessid),
                                        new Long(tibmc._consid), jmse.getMessage() });
                    }

                    _connection._invokeMulticastExceptionListener(tibmc._consid,
                            "Error re-initializing multicast consumer during failover");
                    try {
                        tibmc.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Resends a failed close-consumer request under a new response id, so a late reply to the old
     * id no longer matches; the entry moves to the new key.
     */
    void resendCloseConsumerRequest(TibjmsxIntKey intKey) {
        TibjmsMessage msg = null;
        TibjmsxIntKey newKey;
        synchronized (_closeConsumerMapLock) {
            msg = (TibjmsMessage) _closeConsumerMap.remove(intKey);
        }

        if (msg == null)
            return;

        msg._responseID = Tibjmsx.getResponseID();
        newKey = new TibjmsxIntKey(msg._responseID);
        synchronized (_closeConsumerMapLock) {
            _closeConsumerMap.put(newKey, msg);
        }
        try {
            this._connection._link.sendRequest(msg, msg._responseID, this._connection._requestTimeout,
                    new CloseConsumerCB(newKey), true, false, null);
        } catch (Exception e) {
            handleCloseConsumerRequestLost(msg, newKey);
        }
    }

    /**
     * Traces that a close may not have reached the server. With a key, it also unregisters the
     * reply slot and the pending entry; callers pass null while iterating the map.
     */
    void handleCloseConsumerRequestLost(TibjmsMessage req, TibjmsxIntKey intKey) {
        long consumerID;
        try {
            consumerID = req.getLongProperty("consid");
        } catch (Exception e) {
            consumerID = -1;
        }
        TibjmsxTrace.write((short) 2,
                "Close call for consumer consID={0,number,###0.##} on session sessID={1,number,###0.##} and connection connID={2,number,###0.##} may not have reached the server. Call consumer close again or close the session to close the consumer",
                new Object[] { new Long(consumerID), new Long(this._sessid),
                        new Long(this._connection._connid) });

        if (intKey != null) {
            this._connection._link.removeResponse(intKey);
            synchronized (_closeConsumerMapLock) {
                _closeConsumerMap.remove(intKey);
            }
        }

    }

    /**
     * Resends into a caller-supplied map. On failure it passes a null key, so _closeConsumerMap,
     * which resendPendingCloseConsumerRequests is iterating, is left untouched.
     */
    void resendCloseConsumerRequest(TibjmsMessage req, HashMap closeConsumerMap) {
        req._responseID = Tibjmsx.getResponseID();
        TibjmsxIntKey newKey = new TibjmsxIntKey(req._responseID);
        closeConsumerMap.put(newKey, req);
        try {
            this._connection._link.sendRequest(req, req._responseID, this._connection._requestTimeout,
                    new CloseConsumerCB(newKey), true, false, null);
        } catch (Exception e) {
            handleCloseConsumerRequestLost(req, null);
            closeConsumerMap.remove(newKey);
        }
    }

    /**
     * Reissues every pending close request under a new response id. Old reply slots are
     * unregistered, entries move into a new map, and that map replaces _closeConsumerMap under its
     * lock.
     */
    void resendPendingCloseConsumerRequests() {
        HashMap newMap = new HashMap();
        synchronized (_closeConsumerMapLock) {
            Iterator it = _closeConsumerMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                TibjmsxIntKey ckey = (TibjmsxIntKey) pairs.getKey();
                TibjmsMessage cmsg = (TibjmsMessage) pairs.getValue();
                this._connection._link.removeResponse(ckey);
                resendCloseConsumerRequest(cmsg, newMap);
                it.remove();
            }
            _closeConsumerMap = newMap;
        }
    }

    /**
     * Resends a failed stop request under a new response id, moving the pending entry to the new
     * key.
     */
    void resendStopConsumerRequest(TibjmsxIntKey intKey) {
        TibjmsMessage msg = null;
        TibjmsxIntKey newKey;
        synchronized (_stopConsumerMapLock) {
            msg = (TibjmsMessage) _stopConsumerMap.remove(intKey);
        }

        if (msg == null)
            return;

        msg._responseID = Tibjmsx.getResponseID();
        newKey = new TibjmsxIntKey(msg._responseID);
        synchronized (_stopConsumerMapLock) {
            _stopConsumerMap.put(newKey, msg);
        }
        try {
            this._connection._link.sendRequest(msg, msg._responseID, this._connection._requestTimeout,
                    new StopConsumerCB(newKey), true, false, null);
        } catch (Exception e) {
            handleStopConsumerRequestLost(msg, newKey);
        }
    }

    /**
     * Resends into a caller-supplied map. On failure it passes a null key, so _stopConsumerMap,
     * being iterated by resendPendingStopConsumerRequests, is left untouched.
     */
    void resendStopConsumerRequest(TibjmsMessage req, HashMap stopConsumerMap) {
        req._responseID = Tibjmsx.getResponseID();
        TibjmsxIntKey newKey = new TibjmsxIntKey(req._responseID);
        stopConsumerMap.put(newKey, req);
        try {
            this._connection._link.sendRequest(req, req._responseID, this._connection._requestTimeout,
                    new StopConsumerCB(newKey), true, false, null);
        } catch (Exception e) {
            handleStopConsumerRequestLost(req, null);
            stopConsumerMap.remove(newKey);
        }
    }

    /**
     * Reissues every pending stop request under a new response id and replaces _stopConsumerMap
     * with the rebuilt map.
     */
    void resendPendingStopConsumerRequests() {
        HashMap newMap = new HashMap();
        synchronized (_stopConsumerMapLock) {
            Iterator it = _stopConsumerMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                TibjmsxIntKey ckey = (TibjmsxIntKey) pairs.getKey();
                TibjmsMessage cmsg = (TibjmsMessage) pairs.getValue();
                this._connection._link.removeResponse(ckey);
                resendStopConsumerRequest(cmsg, newMap);
                it.remove();
            }
            _stopConsumerMap = newMap;
        }
    }

    /**
     * Traces a stop request that could not be sent. With a key, it also unregisters the reply slot
     * and the pending entry; the consumer's latch is not released here.
     */
    void handleStopConsumerRequestLost(TibjmsMessage req, TibjmsxIntKey intKey) {
        long consumerID;
        try {
            consumerID = req.getLongProperty("consid");
        } catch (Exception e) {
            consumerID = -1;
        }
        TibjmsxTrace.write((short) 2,
                "Consumer Stop CB error conn={0,number,###0.##} sess={1,number,###0.##} {2}",
                new Object[] { new Long(_connection._connid), new Long(_sessid),
                        "Lost stop consumer request " + consumerID });

        if (intKey != null) {
            this._connection._link.removeResponse(intKey);
            synchronized (_stopConsumerMapLock) {
                _stopConsumerMap.remove(intKey);
            }
        }
    }

}
