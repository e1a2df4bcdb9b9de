package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Client-side XA resource manager: each transaction step becomes a message over the connection
 * link, and server error replies are mapped to XAException codes.
 */
public class TibjmsXAResourceManager implements TibjmsxConst
  {
  TibjmsConnection connection;

  private static final int   _DEFAULT_TRANSACTION_TIMEOUT = 0;     // client transaction timeout

  private static final int _TMONEPHASE		= 0x40000000;

  /**
   * Sent with every startTx as "xatmout"; it starts at zero and changes only through setTimeout.
   */
  private int timeout = _DEFAULT_TRANSACTION_TIMEOUT;

  // constructor
  public TibjmsXAResourceManager(TibjmsConnection connection)
    {
    this.connection = connection;
    }

  void setTimeout(int timeout)
    {
    this.timeout = timeout;
    }

  int getTimeout()
    {
    return this.timeout;
    }

  //
  // Associate the specified transaction with a Session
  //
  void startTx(Xid t, int flag, long sessid)
    throws XAException, JMSException
    {
    // Fire-and-forget: no reply is awaited, so a server-side rejection of the start is not seen
    // here and only a link failure surfaces, as XAER_RMFAIL.
    TibjmsMessage msg;
    msg = new TibjmsMessage(81);
    msg.setLongProperty("sessid", sessid);
    msg.setIntProperty("xaflgs", flag);
    setXid(msg, t);
    msg.setIntProperty("xatmout", timeout);
    try
      {
      connection._link.send(msg, 3);
      }
    catch (Exception e)
      {
      // link is down!
      throw new XAException(XAException.XAER_RMFAIL);
      }
    }

  //
  // disassociate the specified transaction with a Session
  //
  void endTx(Xid t, int flg, TibjmsxSessionImp session)
    throws XAException, JMSException
    {
    TibjmsMessage msg;
    TibjmsxStream   seqStrm = new TibjmsxStream(256);
    msg = new TibjmsMessage(82);
    msg.setLongProperty("sessid", session._sessid);
    msg.setIntProperty("xaflgs", flg);
    setXid(msg, t);
    // On TMSUSPEND the delivered sequences are not written and no "seqs" property is sent, so a
    // suspended branch carries no delivery record with its end message.
    boolean write = true;
    if (flg == XAResource.TMSUSPEND)
      write = false;
    // This call gets the Xid as well as the stream, so it runs for every flag, including
    // TMSUSPEND.
    session._setXidAndWriteDelivered(seqStrm, t, write);
    if (flg != XAResource.TMSUSPEND)
      {
      msg._setBytesProperty("seqs", seqStrm.buffer, 0, seqStrm.curpos);
      }
    try
      {
      connection._link.send(msg, 3);
      }
    catch (Exception e)
      {
      // link is down!
      throw new XAException(XAException.XAER_RMFAIL);
      }
    }

  //
  // Ask the Resource Manager to prepare for a transaction commit
  // of the transaction specified in t
  //
  int prepareTx(Xid t)
    throws XAException, JMSException
    {
    TibjmsMessage    resp;
    TibjmsMessage msg;
    msg = new TibjmsMessage(83, Tibjmsx.getResponseID(), 9);
    setXid(msg, t);
    // Prepare uses the connection's request timeout, like commit, rollback and recover.
    resp = connection._link.sendRequestMsg(msg,connection._requestTimeout);
    if ( (resp == null) || (resp._type != 10) )
      {
      throw buildXAException(resp);
      }
    // A successful prepare always reports XA_OK, never XA_RDONLY.
    return XAResource.XA_OK;
    }

  //
  // Instruct the Resource Manager to commit the specified transaction
  //
  void commitTx(Xid t, boolean onephase)
    throws XAException, JMSException
    {
    TibjmsMessage  resp;
    TibjmsMessage msg;
    msg = new TibjmsMessage(84, Tibjmsx.getResponseID(), 9);
    // Two-phase commit sends no "xaflgs" property at all; only one-phase commit carries the flag.
    if (onephase)
      msg.setIntProperty("xaflgs", _TMONEPHASE);
    setXid(msg, t);
    resp = connection._link.sendRequestMsg(msg,connection._requestTimeout);
    if ( (resp == null) || (resp._type != 10) )
      {
      throw buildXAException(resp);
      }
    }

  //
  // Inform the Resource Manager to roll back the work done so far with the specified transaction
  //
  void rollback(Xid t, TibjmsxResponseCallback respcb, boolean synchronous)
    throws XAException, JMSException
    {
    TibjmsMessage  resp;
    TibjmsMessage msg;
    msg = new TibjmsMessage(85, Tibjmsx.getResponseID(), 9);
    setXid(msg, t);
    if (synchronous)
      msg.setBooleanProperty("no_flush", true);
    // The callback goes to the link with the request, and the reply is checked for type 10 the
    // same way as a synchronous request.
    resp = connection._link.sendRequestMsg(msg,connection._requestTimeout,respcb);
    if ( (resp == null) || (resp._type != 10) )
      {
      throw buildXAException(resp);
      }
    }

  //
  // Obtain a list of prepared transaction branches from a Resource Manager
  //
  Xid[] recover(int flag)
    throws XAException, JMSException
    {
    // Only a call carrying TMSTARTRSCAN queries the server; every other flag, including TMENDRSCAN
    // alone, returns an empty array, so the whole list comes back on the first call of a scan.
    if ((flag & XAResource.TMSTARTRSCAN) == 0)
      return new Xid[0];

    TibjmsMessage  resp;
    TibjmsMessage msg;
    msg = new TibjmsMessage(80, Tibjmsx.getResponseID(), 9);
    resp = connection._link.sendRequestMsg(msg,connection._requestTimeout);
    if ( (resp == null) || (resp._type != 10) )
      {
      throw buildXAException(resp);
      }
    Xid[] xids = getXids(resp);
    return xids;
    }

  //
  // Tell a transaction Resource Manager to forget about a heuristically
  // completed transaction branch; nothing is done here
  //
  void forgetTx(Xid t)
    throws XAException, JMSException
    {
    return;
    }

  //
  // Wrap an XID in a tibjmsMessage
  //
  private void setXid(TibjmsMessage msg, Xid xid)
    throws JMSException
    {
    // Layout is format id, global id length, branch length, then both byte arrays. For example, a
    // 4-byte global id and a 2-byte branch give 12 header bytes plus 6 data bytes.
    TibjmsxStream  xmlstrm = new TibjmsxStream();
    int formatId = xid.getFormatId();
    byte[] globalTxId = xid.getGlobalTransactionId();
    byte[] branchId = xid.getBranchQualifier();
    xmlstrm.writeInt(formatId);
    xmlstrm.writeInt(globalTxId.length);
    xmlstrm.writeInt(branchId.length);
    xmlstrm.write(globalTxId);
    xmlstrm.write(branchId);

    // Requests always carry a single Xid under "xid0"; recover replies number theirs from "xid0"
    // upward.
    msg._setBytesProperty("xid0", xmlstrm.buffer, 0, xmlstrm.curpos);

    return;
    }

  //
  // Get an array of Xids from message reply
  //
  private Xid[] getXids(TibjmsMessage msg)
    throws XAException, JMSException
    {
    Xid xids[];
    byte[] xidbuf = null;
    int cnt = getXidCount(msg);
    xids = new Xid[cnt];

    for (int i = 0; i < cnt; i++)
      {
      xidbuf = msg._getBytesProperty("xid" + i);
      xids[i] = new TibjmsXid(xidbuf);
      // A format id of -1 from the parsed bytes fails the whole recover with XAER_RMERR instead of
      // returning the other Xids.
      if (xids[i].getFormatId() == -1)
        throw new XAException(XAException.XAER_RMERR);
      }

    return xids;
    }

    private int getXidCount(TibjmsMessage msg) throws JMSException
      {
      byte[] xidbuf;
      int i;
      i = 0;
      // Counts until the first missing index, so a gap in the numbering ends the list early.
      while (true)
        {
        xidbuf =  msg._getBytesProperty("xid" + i);
        if(xidbuf == null)
          break;
        i++;
        }
      return i;
      }
  //
  // Transform the error code in EMS message to proper XAException
  // The caller should throw the one returned!
  //
  private XAException buildXAException(TibjmsMessage msg)
    throws JMSException
    {
    // A null reply means no response arrived, reported as a resource manager failure.
    if (msg == null)
      return new XAException(XAException.XAER_RMFAIL);

    int errCode = msg.getIntProperty("err");
    int xaErrCode = XAException.XAER_RMERR;
    switch (errCode)
      {
      case 15:
        xaErrCode = XAException.XAER_PROTO;
        break;
      case 20:
        xaErrCode = XAException.XAER_INVAL;
        break;
      case 35:
        xaErrCode = XAException.XAER_NOTA;
        break;
      case 91:
        xaErrCode = XAException.XAER_DUPID;
        break;
      case 108:
        xaErrCode = XAException.XA_RETRY;
        break;
      // Any server error code not listed here becomes the generic XAER_RMERR.
      default:
        xaErrCode = XAException.XAER_RMERR;
        break;
      }
    XAException xae = new XAException(xaErrCode);
    return xae;
  }
}
