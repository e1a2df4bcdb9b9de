/*
 * Stand-in for the message server: evaluates a message selector against a message. The selector is
 * parsed by the library's own TibjmsxSelector; this class reads the expression tree that
 * TibjmsxSelector.getWire() writes (operation byte, flags, operands; tokens for names and literals)
 * and evaluates it with SQL's three-valued logic, as a server must before it hands a message over.
 */
package stubserver;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;

import com.tibco.tibjms.TibjmsxSelector;
import com.tibco.tibjms.TibjmsxStream;

final class SelectorFilter
{
    // operand kinds and flags, as TibjmsxSelector writes them
    private static final int OPERAND_NULL = 0, OPERAND_OPERATION = 2;
    private static final int FLAG_NOT = 1, FLAG_HAS_ESCAPE = 4;

    private static final Object ABSENT = new Object();

    private final String text;
    private final Object root;

    private static final class Op
    {
        int op, flags;
        Object left, right;
    }

    private static final class Name
    {
        String name;
    }

    private static final class Like
    {
        Pattern pattern;
    }

    private SelectorFilter(String text, Object root)
    {
        this.text = text;
        this.root = root;
    }

    /** null when the selector is empty (everything matches). */
    static SelectorFilter parse(String selector) throws JMSException
    {
        if (selector == null || selector.trim().length() == 0)
            return null;
        TibjmsxSelector sel = new TibjmsxSelector(selector);
        sel.buildTree();
        TibjmsxStream wire = sel.getWire();
        if (wire == null)
            return null;
        TibjmsxStream in = new TibjmsxStream(wire.getBuffer(), 0, wire.getPosition());
        try {
            in.readInt();                   // length of the tree
            return new SelectorFilter(selector, readOperand(in));
        } catch (EOFException e) {
            throw new InvalidSelectorException("Invalid selector: " + selector);
        }
    }

    String text() { return text; }

    boolean matches(Message m)
    {
        try {
            return Boolean.TRUE.equals(eval(root, m));
        } catch (JMSException e) {
            return false;
        }
    }

    // ---- reading the wire form ----

    private static Object readOperand(TibjmsxStream in) throws JMSException, EOFException
    {
        int kind = in.readUnsignedByte();
        if (kind == OPERAND_NULL)
            return ABSENT;
        if (kind == OPERAND_OPERATION) {
            Op op = new Op();
            op.op = in.readUnsignedByte();
            op.flags = in.readUnsignedByte();
            op.left = readOperand(in);
            op.right = readOperand(in);
            return op;
        }
        return readValue(in);
    }

    private static Object readValue(TibjmsxStream in) throws JMSException, EOFException
    {
        int type = in.readUnsignedByte();
        switch (type) {
        case TibjmsxSelector.TOK_KEY_NULL:
            return null;
        case TibjmsxSelector.TOK_KEY_TRUE:
            return Boolean.TRUE;
        case TibjmsxSelector.TOK_KEY_FALSE:
            return Boolean.FALSE;
        case TibjmsxSelector.TOK_NAME: {
            in.readUnsignedByte();          // flags
            in.readUnsignedByte();          // operand type
            in.readUnsignedByte();          // header property id
            Name n = new Name();
            n.name = in.readString();
            return n;
        }
        case TibjmsxSelector.TOK_STRING: {
            int flags = in.readUnsignedByte();
            String s = in.readString();
            if ((flags & FLAG_HAS_ESCAPE) != 0) {
                int esc = in.readShort();
                return new String[] { s, String.valueOf(s.charAt(esc)) };
            }
            return s;
        }
        case TibjmsxSelector.TOK_NUMBER_INTEGER:
            return Long.valueOf(in.readLong());
        case TibjmsxSelector.TOK_NUMBER_FLOAT:
            return Double.valueOf(in.readDouble());
        case TibjmsxSelector.TOK_IN_ARRAY: {
            long n = in.readVarLong();
            List<String> list = new ArrayList<String>();
            for (long i = 0; i < n; i++)
                list.add(in.readString());
            return list;
        }
        default:
            throw new InvalidSelectorException("Unknown selector token " + type);
        }
    }

    // ---- evaluation (null = unknown) ----

    private Object eval(Object node, Message m) throws JMSException
    {
        if (node instanceof Name)
            return value(((Name) node).name, m);
        if (node instanceof String[])
            return ((String[]) node)[0];
        if (!(node instanceof Op))
            return node == ABSENT ? null : node;
        Op op = (Op) node;
        boolean not = (op.flags & FLAG_NOT) != 0;
        switch (op.op) {
        case TibjmsxSelector.TOK_KEY_AND: {
            Object l = eval(op.left, m), r = eval(op.right, m);
            if (Boolean.FALSE.equals(l) || Boolean.FALSE.equals(r)) return Boolean.FALSE;
            return (Boolean.TRUE.equals(l) && Boolean.TRUE.equals(r)) ? Boolean.TRUE : null;
        }
        case TibjmsxSelector.TOK_KEY_OR: {
            Object l = eval(op.left, m), r = eval(op.right, m);
            if (Boolean.TRUE.equals(l) || Boolean.TRUE.equals(r)) return Boolean.TRUE;
            return (Boolean.FALSE.equals(l) && Boolean.FALSE.equals(r)) ? Boolean.FALSE : null;
        }
        case TibjmsxSelector.TOK_KEY_NOT:
            return negate(eval(op.left, m));
        case TibjmsxSelector.TOK_KEY_IS: {
            Boolean isNull = Boolean.valueOf(eval(op.left, m) == null);
            return not ? negate(isNull) : isNull;
        }
        case TibjmsxSelector.TOK_KEY_IN: {
            Object l = eval(op.left, m);
            if (!(l instanceof String)) return null;
            Boolean in = Boolean.valueOf(((List<?>) op.right).contains(l));
            return not ? negate(in) : in;
        }
        case TibjmsxSelector.TOK_KEY_LIKE: {
            Object l = eval(op.left, m);
            if (!(l instanceof String)) return null;
            Boolean like = Boolean.valueOf(likePattern(op).matcher((String) l).matches());
            return not ? negate(like) : like;
        }
        case TibjmsxSelector.TOK_EQUAL:
        case TibjmsxSelector.TOK_NOT_EQUAL: {
            Object l = eval(op.left, m), r = eval(op.right, m);
            if (l == null || r == null) return null;
            boolean eq;
            if (l instanceof Number && r instanceof Number)
                eq = compare((Number) l, (Number) r) == 0;
            else if (l.getClass() == r.getClass())
                eq = l.equals(r);
            else
                return Boolean.FALSE;
            return Boolean.valueOf(op.op == TibjmsxSelector.TOK_EQUAL ? eq : !eq);
        }
        case TibjmsxSelector.TOK_LESS:
        case TibjmsxSelector.TOK_LESS_THAN:
        case TibjmsxSelector.TOK_GREATER:
        case TibjmsxSelector.TOK_GREATER_THAN: {
            Object l = eval(op.left, m), r = eval(op.right, m);
            if (!(l instanceof Number) || !(r instanceof Number)) return null;
            int c = compare((Number) l, (Number) r);
            switch (op.op) {
            case TibjmsxSelector.TOK_LESS: return Boolean.valueOf(c < 0);
            case TibjmsxSelector.TOK_LESS_THAN: return Boolean.valueOf(c <= 0);
            case TibjmsxSelector.TOK_GREATER: return Boolean.valueOf(c > 0);
            default: return Boolean.valueOf(c >= 0);
            }
        }
        case TibjmsxSelector.TOK_PLUS:
        case TibjmsxSelector.TOK_MINUS:
        case TibjmsxSelector.TOK_MULTIPLY:
        case TibjmsxSelector.TOK_DIVIDE:
            return arithmetic(op, m);
        default:
            throw new InvalidSelectorException("Unknown selector operation " + op.op);
        }
    }

    private Object arithmetic(Op op, Message m) throws JMSException
    {
        Object l = eval(op.left, m);
        if (!(l instanceof Number)) return null;
        Number a = (Number) l;
        if (op.right == ABSENT)             // unary sign
            return op.op == TibjmsxSelector.TOK_MINUS
                ? (a instanceof Long ? (Object) Long.valueOf(-a.longValue()) : Double.valueOf(-a.doubleValue()))
                : a;
        Object r = eval(op.right, m);
        if (!(r instanceof Number)) return null;
        Number b = (Number) r;
        if (a instanceof Long && b instanceof Long) {
            long x = a.longValue(), y = b.longValue();
            switch (op.op) {
            case TibjmsxSelector.TOK_PLUS: return Long.valueOf(x + y);
            case TibjmsxSelector.TOK_MINUS: return Long.valueOf(x - y);
            case TibjmsxSelector.TOK_MULTIPLY: return Long.valueOf(x * y);
            default: return y == 0 ? null : Long.valueOf(x / y);
            }
        }
        double x = a.doubleValue(), y = b.doubleValue();
        switch (op.op) {
        case TibjmsxSelector.TOK_PLUS: return Double.valueOf(x + y);
        case TibjmsxSelector.TOK_MINUS: return Double.valueOf(x - y);
        case TibjmsxSelector.TOK_MULTIPLY: return Double.valueOf(x * y);
        default: return Double.valueOf(x / y);
        }
    }

    private static Pattern likePattern(Op op)
    {
        if (op.right instanceof Like)
            return ((Like) op.right).pattern;
        String pat;
        char esc = 0;
        if (op.right instanceof String[]) {
            pat = ((String[]) op.right)[0];
            esc = ((String[]) op.right)[1].charAt(0);
        } else {
            pat = (String) op.right;
        }
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pat.length(); i++) {
            char c = pat.charAt(i);
            if (esc != 0 && c == esc && i + 1 < pat.length())
                re.append(Pattern.quote(String.valueOf(pat.charAt(++i))));
            else if (c == '%')
                re.append(".*");
            else if (c == '_')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        Like like = new Like();
        like.pattern = Pattern.compile(re.toString(), Pattern.DOTALL);
        op.right = like;
        return like.pattern;
    }

    private static Boolean negate(Object b)
    {
        return b instanceof Boolean ? Boolean.valueOf(!((Boolean) b).booleanValue()) : null;
    }

    private static int compare(Number a, Number b)
    {
        if (a instanceof Long && b instanceof Long)
            return Long.compare(a.longValue(), b.longValue());
        return Double.compare(a.doubleValue(), b.doubleValue());
    }

    /** The value a name stands for: a header field, or a property (numbers widened). */
    private static Object value(String name, Message m) throws JMSException
    {
        Object v;
        if (name.equals("JMSDeliveryMode"))
            v = m.getJMSDeliveryMode() == javax.jms.DeliveryMode.NON_PERSISTENT ? "NON_PERSISTENT" : "PERSISTENT";
        else if (name.equals("JMSPriority"))
            v = Integer.valueOf(m.getJMSPriority());
        else if (name.equals("JMSMessageID"))
            v = m.getJMSMessageID();
        else if (name.equals("JMSTimestamp"))
            v = Long.valueOf(m.getJMSTimestamp());
        else if (name.equals("JMSCorrelationID"))
            v = m.getJMSCorrelationID();
        else if (name.equals("JMSType"))
            v = m.getJMSType();
        else
            v = m.getObjectProperty(name);
        if (v instanceof Byte || v instanceof Short || v instanceof Integer || v instanceof Long)
            return Long.valueOf(((Number) v).longValue());
        if (v instanceof Float || v instanceof Double)
            return Double.valueOf(((Number) v).doubleValue());
        if (v instanceof String || v instanceof Boolean)
            return v;
        return null;
    }
}
