/*
 * Stand-in for the rv messaging API (com.tibco.tibrv), which is not available to this build:
 * a message as TibrvImplTPortJMS uses it -- an ordered store of named, typed fields plus the
 * send and reply subjects. A field's type is taken from the class of the value added, with
 * the type numbers TibrvImplTPortJMS converts.
 */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

public class TibrvMsg {

    private final List<TibrvMsgField> fields = new ArrayList<TibrvMsgField>();
    private String sendSubject;
    private String replySubject;

    public TibrvMsg() {}

    public void add(String name, Object data) throws TibrvException {
        if (data == null)
            throw new TibrvException("null data for field " + name);
        fields.add(new TibrvMsgField(name, data, typeOf(data)));
    }

    public void add(String name, String data) throws TibrvException {
        add(name, (Object)data);
    }

    public void add(String name, TibrvMsg data) throws TibrvException {
        add(name, (Object)data);
    }

    /** The value of the first field of that name, or null if the message has none. */
    public Object get(String name) throws TibrvException {
        for (TibrvMsgField f : fields)
            if (f.name == null ? name == null : f.name.equals(name))
                return f.data;
        return null;
    }

    public int getNumFields() {
        return fields.size();
    }

    public TibrvMsgField getFieldByIndex(int index) throws TibrvException {
        if (index < 0 || index >= fields.size())
            throw new TibrvException("no field at index " + index);
        return fields.get(index);
    }

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) throws TibrvException {
        // Any subject is stored unchecked, null included; rv's own message throws TibrvException
        // for a subject that is not valid.
        sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    public void setReplySubject(String subject) throws TibrvException {
        replySubject = subject;
    }

    private static short typeOf(Object o) throws TibrvException {
        if (o instanceof TibrvMsg) return 1;
        if (o instanceof byte[])   return 7;
        if (o instanceof String)   return 8;
        if (o instanceof Boolean)  return 9;
        if (o instanceof Byte)     return 14;
        if (o instanceof Short)    return 16;
        if (o instanceof Integer)  return 18;
        if (o instanceof Long)     return 20;
        if (o instanceof Float)    return 24;
        if (o instanceof Double)   return 25;
        if (o instanceof short[])  return 36;
        if (o instanceof int[])    return 38;
        if (o instanceof long[])   return 40;
        if (o instanceof float[])  return 44;
        if (o instanceof double[]) return 45;
        if (o instanceof TibrvXml) return 47;
        throw new TibrvException("no field type for class " + o.getClass().getName());
    }
}
