/*
 * Turns a JMS message selector string into an operator tree, folds the parts that are constant,
 * and serializes the tree into a TibjmsxStream. The constructor trims the text and tokenizes it
 * into a flat Vector held by root. buildTree then groups parentheses into EXPRESSION tokens and
 * rewrites IS, IN and LIKE in place into Operation nodes. It splits the rest by precedence (OR,
 * AND and a leading NOT, then comparisons and BETWEEN, then + - and * /), type-checks operands and
 * collapses constant subtrees into TRUE, FALSE or number tokens. buildTree must run before
 * getSelectorExpressionType or getWire, which read the expressionTree it stores. Most steps
 * rewrite the token Vectors in place, so the list returned by getTokens changes once buildTree has
 * run.
 */
package com.tibco.tibjms;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

/**
 * This class is used internally to represent and parse selectors
 * and to serialize them into the wire protocol.
 * <p>
 * This class takes care of compiling the string selector, and
 * building the expression tree.
 *
 */

public class TibjmsxSelector implements TibjmsxConst {
    /**
     * Tag bytes that writeOperand puts before every operand on the wire: 0 for an absent operand
     * (such as the missing right side of NOT or of a unary minus), 1 for a value token or IN list,
     * and 2 for a nested operation.
     */
    static final int OPERAND_TYPE_NULL       = 0;
    static final int OPERAND_TYPE_VALUE      = 1;
    static final int OPERAND_TYPE_OPERATION  = 2;

    /**
     * Node of the expression tree. Until the split methods and processOperation finish, left and
     * right may still hold raw token Vectors; afterwards each is a token, another Operation, a
     * Vector of IN strings, or null for unary operators. position is the zero-based selector index
     * used in error messages. not marks a negated IS, IN, LIKE or BETWEEN, and between marks the
     * comparisons and the joining AND/OR produced by expanding BETWEEN.
     */
    class Operation {
        boolean     not      = false;
        int         op       = 0;
        Object      left     = null;
        Object      right    = null;
        int         position = -1;
        boolean     between  = false;

        Object hasValue() {
            return null;
        }
        
        /**
         * Strips one layer of grouping: a Vector whose only element is an EXPRESSION token is
         * replaced by that token's inner Vector. Any other argument comes back as the same
         * reference, which is how the loops below tell that nothing more can be stripped.
         */
        Object normalizeExpr(Object expr) {
            if (expr != null &&
                expr instanceof Vector)
            {
                Vector tokens = (Vector)expr;
                if (tokens.size() == 1) {
                    Object obj = tokens.elementAt(0);
                    if (obj instanceof TibjmsxSelectorToken) {
                        TibjmsxSelectorToken tok = (TibjmsxSelectorToken)obj;
                        if (tok.type == TOK_EXPRESSION) {
                            // This is same vector
                            return tok.value;
                        }
                    }
                }
            }
            return expr;
        }
        
        /**
         * Repeats the stripping on both sides until the reference stops changing, so nested groups
         * peel fully. Example: left [EXPR([EXPR([a, =, 1])])] becomes [EXPR([a, =, 1])] on the
         * first pass and [a, =, 1] on the second; the third pass returns the same three-element
         * Vector and ends the loop.
         */
        void normalizeExpr() {
            Object  x;
            x = normalizeExpr(left);
            while (x != left) {
                left = x;
                x = normalizeExpr(left);
            }
            x = normalizeExpr(right);
            while (x != right) {
                right = x;
                x = normalizeExpr(right);
            }
        }

        // Constructor from ready operands, also used for unary
        // operations like UNARY MINUS
        Operation(int op, Object first, Object second, int pos) {
            // Operands are stored as given; for unary operators such as NOT or a leading minus the
            // caller passes null as second, and writeOperand later emits that as an absent
            // operand.
            this.op         = op;
            this.left       = first;
            this.right      = second;
            this.position   = pos;

            normalizeExpr();
        }

        // Constructor for binary
        Operation(Vector tokens, int op, int offset, int pos) 
            throws InvalidSelectorException
        {
            // offset is the index of the operator token inside tokens, and the operator itself
            // goes into neither side. Example: [a, =, 1] with offset 1 gives left [a] and right
            // [1].
            this.op       = op;
            this.position = pos;

            int size = tokens.size();
            // At least one token must sit on each side of the operator, so an offset of 0 or of
            // the last index is a syntax error.
            if (offset < 1 || offset >= (size - 1))
                throw new InvalidSelectorException("Invalid syntax");

            Vector operand;
            int    i;

            operand = new Vector ();
            for (i = 0; i < offset; i++) {
                operand.addElement(tokens.elementAt(i));
            }
            left = (Object)operand;

            operand = new Vector ();
            for (i = (offset + 1); i < size; i++) {
                operand.addElement(tokens.elementAt(i));
            }
            right = (Object)operand;

            normalizeExpr();
        }

        // Constructor for BETWEEN 
        Operation(Vector tokens, boolean not, int op, int lm, int lx, 
                int rm, int rx, int pos)
            throws InvalidSelectorException
        {
            // Left takes tokens lm..lx and right takes rm..rx, both inclusive; whatever lies
            // between lx and rm (the BETWEEN keyword, plus NOT when present) is dropped. Example:
            // [x, NOT, BETWEEN, 1, AND, 5] with ranges 0..0 and 3..5 gives left [x] and right [1,
            // AND, 5].
            this.op       = op;
            this.not      = not;
            this.position = pos;

            int size = tokens.size();
            // Both ranges must be non-empty, in order, non-overlapping and inside the vector; any
            // other combination is reported as a syntax error.
            if (!(lm >= 0 && lm <= lx && lx < rm && rm <= rx &&
                        rx <= (size - 1))) 
            {
                throw new InvalidSelectorException("Invalid syntax");
            }

            Vector operand;
            int    i;

            operand = new Vector ();
            for (i = lm; i <= lx; i++) {
                operand.addElement(tokens.elementAt(i));
            }
            left = (Object)operand;

            operand = new Vector ();
            for (i = rm; i <= rx; i++) {
                operand.addElement(tokens.elementAt(i));
            }
            right = (Object)operand;

            normalizeExpr();
        }
    }

    //@formatter:off
    private String  selector  = null;
    /**
     * Advanced by nextToken, readNumber and readStringLiteral; each reader leaves it on the first
     * character after the token it consumed.
     */
    private int     position = 0; // Current position in the parser
    private int     length   = 0; // Length of the string now being parsed
    /**
     * EXPRESSION token whose value Vector holds the top-level tokens; null until tokenize adds the
     * first token. processParenthesis may move it down to a nested EXPRESSION when the whole
     * selector is wrapped in parentheses.
     */
    private TibjmsxSelectorToken root         = null; 

    /**
     * Scratch buffer for string literal text, allocated on first use and doubled when full; the
     * constructor drops it once tokenizing ends.
     */
    private char[]  charbuf  = null;
    /**
     * Characters of the trimmed selector. The scanners index this array, while substring
     * extraction uses the selector String; both hold the same text.
     */
    private char[]  selchars = null;
    
    /**
     * Result of buildTree: null when nothing was built, an Operation root when the selector needs
     * run-time evaluation, or a TRUE or FALSE token when it folded to a constant.
     */
    private Object  expressionTree = null;
    
    /**
     * Operand categories returned by getOperandType; the check_op methods use them to reject
     * mismatched operands and to decide which constant folds apply.
     */
    public static final int OPERAND_UNKNOWN    = 0;
    public static final int OPERAND_IDENTIFIER = 1;
    public static final int OPERAND_STRING     = 2;
    public static final int OPERAND_ARITHMETIC = 3;
    public static final int OPERAND_LOGICAL    = 4;
    public static final int OPERAND_NUMBER     = 5;
    public static final int OPERAND_NULL       = 6;

    /**
     * Token and operator codes. They are also the op byte written by writeOperationOperation and
     * the type byte written by writeToken, so every code must fit in a byte and changing one
     * changes the wire format.
     */
    public static final int TOK_ZERO          =  0;
    public static final int TOK_NAME          =  1;
    public static final int TOK_STRING        =  2;
    public static final int TOK_NUMBER_INTEGER  =  3;
    public static final int TOK_NUMBER_FLOAT    =  4;
    public static final int TOK_COMMA         =  5; // Keep separate from EQUAL
    public static final int TOK_EQUAL         =  6;
    public static final int TOK_NOT_EQUAL     =  7;
    public static final int TOK_BEGIN         =  8;
    public static final int TOK_END           =  9;
    public static final int TOK_LESS          = 10; // Keep separate from NOT_EQUAL
    /**
     * LESS_THAN is the two-character <= operator and LESS the plain <, as nextToken and compare
     * show; GREATER_THAN and GREATER likewise mean >= and >.
     */
    public static final int TOK_LESS_THAN     = 11;
    public static final int TOK_GREATER       = 12;
    public static final int TOK_GREATER_THAN  = 13;
    public static final int TOK_PLUS          = 14;
    public static final int TOK_MINUS         = 15;
    public static final int TOK_MULTIPLY      = 16;
    public static final int TOK_DIVIDE        = 17;
    /**
     * EXPRESSION tokens carry a Vector of tokens: the root list and each parenthesized group.
     * IN_ARRAY is written only on the wire, before an IN list.
     */
    public static final int TOK_EXPRESSION    = 22;
    public static final int TOK_IN_ARRAY      = 23;
    
    // Keywords
    public static final int TOK_KEY_NULL      = 30;
    public static final int TOK_KEY_TRUE      = 31;
    public static final int TOK_KEY_FALSE     = 32;
    public static final int TOK_KEY_UNKNOWN   = 33;
    
    public static final int TOK_KEY_AND       = 40;
    public static final int TOK_KEY_OR        = 41;
    public static final int TOK_KEY_NOT       = 42;
    public static final int TOK_KEY_IS        = 43;
    public static final int TOK_KEY_IN        = 44;
    public static final int TOK_KEY_BETWEEN   = 45;
    public static final int TOK_KEY_LIKE      = 46;
    public static final int TOK_KEY_ESCAPE    = 47;
    
    /**
     * Bits of the flags byte that follows each operation code on the wire.
     */
    static final int        OPERATION_NOT         = 0x0001;
    static final int        OPERATION_WAS_BETWEEN = 0x0002;

    /**
     * Codes translated to message text by errorText.
     */
    public static final int TOKEN_OK                    = 0;
    public static final int TOKEN_STRING_NOT_TERMINATED = 1;
    public static final int TOKEN_NOT_TERMINATED        = 2;
    public static final int TOKEN_INVALID_SYNTAX        = 3;

    /**
     * Bits kept in a token's flags: whether a string or name holds only characters up to 127, and
     * whether a LIKE pattern contains its ESCAPE character, in which case writeToken appends
     * escapeIndex.
     */
    public static final int TOKEN_STRING_ASCII          = 1;
    public static final int TOKEN_STRING_UNICODE        = 2;
    public static final int TOKEN_STRING_HAS_ESCAPE     = 4;

    /**
     * Ids written as the propertyId byte of a name token that matches an entry of the properties
     * table.
     */
    static final int        NAME_JMSDeliveryMode    = 1;
    static final int        NAME_JMSPriority        = 2;
    static final int        NAME_JMSMessageID       = 3;
    static final int        NAME_JMSTimestamp       = 4;
    static final int        NAME_JMSCorrelationID   = 5;
    static final int        NAME_JMSType            = 6;
    static final int        NAME_JMSDestination     = 7;
    static final int        NAME_JMSXUserID         = 20;
    static final int        NAME_JMSXAppID          = 21;
    static final int        NAME_JMSXDeliveryCount  = 22;
    static final int        NAME_JMSXGroupID        = 23;
    static final int        NAME_JMSXGroupSeq       = 24;
    static final int        NAME_JMSXProducerTXID   = 25;
    static final int        NAME_JMSXConsumerTXID   = 26;
    static final int        NAME_JMSXRcvTimestamp   = 27;
    static final int        NAME_JMSXState          = 28;

    /**
     * Prefix for error details; positions appended to it are one-based, so callers add 1 to the
     * zero-based index.
     */
    private String  _poserr  = "Error at or near position ";
    private String  _synerr  = "Invalid selector syntax";

    /**
     * Characters that may follow a number or string literal with no whitespace between. Only the
     * string set has a comma, matching IN lists of string literals; a number directly followed by
     * a comma or by a letter, as in 1,2 or 12abc, is rejected.
     */
    private String  _numericTerminators = "+-)*/=<>";
    private String  _stringTerminators  = "+-)*/=<>,";
 
    /**
     * Gives a label padded to eight characters for a token type, so all labels have equal width;
     * codes not listed give ????.
     */
    public static String getTypeName (int type) 
    {
        String  text;
        
        switch (type) {
        case TOK_NAME         : text = "NAME    "; break;
        case TOK_STRING       : text = "STRING  "; break;
        case TOK_NUMBER_INTEGER : text = "NUM-INT "; break;
        case TOK_NUMBER_FLOAT   : text = "NUM-REAL"; break;
        case TOK_COMMA         : text = "COMMA   "; break;
        case TOK_EQUAL        : text = "EQUAL   "; break;
        case TOK_NOT_EQUAL    : text = "NOT_EQ  "; break;
        case TOK_BEGIN        : text = "BEGIN   "; break;
        case TOK_END          : text = "END     "; break;
        case TOK_LESS         : text = "LESS    "; break;
        case TOK_LESS_THAN    : text = "LESS_TH "; break;
        case TOK_GREATER      : text = "GREATER "; break;
        case TOK_GREATER_THAN : text = "GREAT-TH"; break;
        case TOK_PLUS         : text = "PLUS    "; break;
        case TOK_MINUS        : text = "MINUS   "; break;
        case TOK_MULTIPLY     : text = "MULTIPLY"; break;
        case TOK_DIVIDE       : text = "DIVIDE  "; break;
        case TOK_EXPRESSION   : text = "EXPRESSN"; break;
        case TOK_KEY_NULL     : text = "Key-NULL"; break;
        case TOK_KEY_TRUE     : text = "Key-TRUE"; break;
        case TOK_KEY_FALSE    : text = "Key-FALS"; break;
        case TOK_KEY_AND      : text = "Key-AND "; break;
        case TOK_KEY_OR       : text = "Key-OR  "; break;
        case TOK_KEY_NOT      : text = "Key-NOT "; break;
        case TOK_KEY_IS       : text = "Key-IS  "; break;
        case TOK_KEY_IN       : text = "Key-IN  "; break;
        case TOK_KEY_BETWEEN  : text = "Key-BETW"; break;
        case TOK_KEY_LIKE     : text = "Key-LIKE"; break;
        case TOK_KEY_ESCAPE   : text = "Key-ESC "; break;
        default               : text = "????    "; break;
        }
        return text;
    }

    /**
     * Gives a readable operator name; unknown codes come back as ???(code) so the number stays
     * visible.
     */
    static String getOperationName (int type) 
    {
        String  text;
        
        switch (type) {
        case TOK_EQUAL        : text = "EQUAL"; break;
        case TOK_NOT_EQUAL    : text = "NOT EQUAL"; break;
        case TOK_LESS         : text = "LESS"; break;
        case TOK_LESS_THAN    : text = "LESS-THAN"; break;
        case TOK_GREATER      : text = "GREATER"; break;
        case TOK_GREATER_THAN : text = "GREATER-THAN"; break;
        case TOK_KEY_AND      : text = "AND"; break;
        case TOK_KEY_OR       : text = "OR"; break;
        case TOK_KEY_NOT      : text = "NOT"; break;
        case TOK_KEY_IS       : text = "IS"; break;
        case TOK_KEY_IN       : text = "IN"; break;
        case TOK_KEY_BETWEEN  : text = "BETWEEN"; break;
        case TOK_KEY_LIKE     : text = "LIKE"; break;
        case TOK_PLUS         : text = "PLUS"; break;
        case TOK_MINUS        : text = "MINUS"; break;
        case TOK_MULTIPLY     : text = "MULTIPLY"; break;
        case TOK_DIVIDE       : text = "DIVIDE"; break;
        default               : text = "???(" + type + ")"; break;
        }
        return text;
    }

    /**
     * Maps a TOKEN_ code to message text; TOKEN_OK and any unknown code give Unknown error.
     */
    static String errorText(int idx) {
        String  text = "Unknown error";
        switch (idx) {
            case TOKEN_STRING_NOT_TERMINATED : text = "String not terminated";
                                               break;
            case TOKEN_NOT_TERMINATED        : text = "Unexpected end";
                                               break;
            case TOKEN_INVALID_SYNTAX        : text = "Syntax error";
                                               break;
        }
        return text;
    }

    /**
     * Keyword spelling and its token type; length is stored so getNameType can skip the
     * case-insensitive comparison for entries of another length.
     */
    static class Keyword {
        String  text;
        int     length;
        int     type;

        public Keyword(String text, int length, int type) {
            this.text   = text;
            this.length = length;
            this.type   = type;
        }
    }
    static Keyword[] keywords = {
        new Keyword("AND",3,TOK_KEY_AND),
        new Keyword("OR",2,TOK_KEY_OR),
        new Keyword("NOT",3,TOK_KEY_NOT),
        new Keyword("NULL",4,TOK_KEY_NULL),
        new Keyword("TRUE",4,TOK_KEY_TRUE),
        new Keyword("FALSE",5,TOK_KEY_FALSE),
        new Keyword("IS",2,TOK_KEY_IS),
        new Keyword("IN",2,TOK_KEY_IN),
        new Keyword("BETWEEN",7,TOK_KEY_BETWEEN),
        new Keyword("LIKE",4,TOK_KEY_LIKE),
        new Keyword("ESCAPE",6,TOK_KEY_ESCAPE)
    };
    /**
     * Shortest and longest keyword lengths in the table (OR, IS and IN have 2 letters, BETWEEN has
     * 7); names outside this range cannot be keywords.
     */
    static final int    KEYWORD_MIN_LEN         =  2;
    static final int    KEYWORD_MAX_LEN         =  7;

    /**
     * Returns the keyword token type of name, matched without regard to case, or TOK_NAME.
     * Example: between gives TOK_KEY_BETWEEN; Counter, with 7 letters, passes the length filter
     * but matches no 7-letter entry and stays TOK_NAME; a one-letter name like x skips the scan
     * entirely.
     */
    static int getNameType(String name) 
    {
        int length = name.length();

        if (length < KEYWORD_MIN_LEN ||
                length > KEYWORD_MAX_LEN) 
        {
            // All keywords have length between MIN and MAX
            return TOK_NAME;
        }

        for (int i = 0; i < keywords.length; i++) {
            if (keywords[i].length == length &&
                    keywords[i].text.equalsIgnoreCase(name)) {
                return keywords[i].type;
            }
        }
        return TOK_NAME;
    }

    /**
     * Throws in every case, so code after a call to ex is not reached when it fires. The position
     * comes from an Operation or token argument and is reported one-based; any other argument,
     * null, or a negative position gives a message without position, and a null text falls back to
     * the generic syntax message.
     */
    void ex(String text, Object operation) 
        throws InvalidSelectorException
    {
        int position = -1;

        if (operation != null) {
            if (operation instanceof Operation) {
                position = ((Operation)operation).position;
            }
            else if (operation instanceof TibjmsxSelectorToken) {
                position = ((TibjmsxSelectorToken)operation).position;
            }
        }

        if (text == null) {
            text = _synerr;
        }

        if (position >= 0) {
            throw new InvalidSelectorException(text, _poserr + (position + 1));
        }
        else {
            throw new InvalidSelectorException(text);
        }
    }

    /**
     * Header or JMSX property name with its wire id and the operand category used when
     * type-checking comparisons against it.
     */
    static class Property {
        String  text; 
        int     id;
        int     type;

        public Property(String text, int id, int type) {
            this.text = text;
            this.id   = id;
            this.type = type;
        }
    }
    /**
     * Known header names and their categories. Because JMSPriority is listed as a number, a
     * selector such as JMSPriority = 'x' is rejected by check_op_equal as a number compared with a
     * string.
     */
    static Property[]   properties = {
        new Property("JMSDeliveryMode",NAME_JMSDeliveryMode,OPERAND_STRING),
        new Property("JMSPriority",NAME_JMSPriority,OPERAND_NUMBER),
        new Property("JMSMessageID",NAME_JMSMessageID,OPERAND_STRING),
        new Property("JMSTimestamp",NAME_JMSTimestamp,OPERAND_NUMBER),
        new Property("JMSCorrelationID",NAME_JMSCorrelationID,OPERAND_STRING),
        new Property("JMSType",NAME_JMSType,OPERAND_STRING),
        new Property("JMSXUserID",NAME_JMSXUserID,OPERAND_STRING),
        new Property("JMSXAppID",NAME_JMSXAppID,OPERAND_STRING),
        new Property("JMSXDeliveryCount",NAME_JMSXDeliveryCount,OPERAND_NUMBER),
        new Property("JMSXGroupID",NAME_JMSXGroupID,OPERAND_STRING),
        new Property("JMSXGroupSeq",NAME_JMSXGroupSeq,OPERAND_NUMBER),
        new Property("JMSXProducerTXID",NAME_JMSXProducerTXID,OPERAND_STRING),
        new Property("JMSXConsumerTXID",NAME_JMSXConsumerTXID,OPERAND_STRING),
        new Property("JMSXRcvTimestamp",NAME_JMSXRcvTimestamp,OPERAND_NUMBER),
        new Property("JMSXState",NAME_JMSXState,OPERAND_NUMBER),
        new Property("JMSDestination",NAME_JMSDestination,OPERAND_STRING)
    };

    /**
     * Lookup from exact, case-sensitive property name to its Property entry, filled once when the
     * class loads.
     */
    static Hashtable    propsMap = new Hashtable();
    static {
        for (int i = 0; i < properties.length; i++) {
            propsMap.put(properties[i].text, properties[i]);
        }
    }
    /**
     * Gives a name token the id and category of a matching header property. Tokens of other types,
     * names not starting with JMS, and JMS-prefixed names missing from the table are left
     * unchanged; the prefix test avoids a table lookup for all other names.
     */
    static void setIdentifierType(TibjmsxSelectorToken token) 
    {
        if (token.type != TOK_NAME || 
                token.value == null || 
                !(token.value instanceof String)) 
                return;

        String  name = (String)token.value;

        if (!name.startsWith("JMS")) return;

        Property    prop = (Property)propsMap.get(name);

        if (prop == null) return;

        token.propertyId   = prop.id;
        token.operandType  = prop.type;
    }
    //@formatter:on
    
    /*
     * Parsing
     */
    
    /**
     * Construct the object for the given selector. This object
     * can be used repeatedly to return a wire-representation of
     * the selector (by calling {@link #getWire()}).
     * 
     * @param selector The selector to construct this object for
     * @throws InvalidSelectorException in case the selector sytxax is
     *                                  incorrect.
     */
    public TibjmsxSelector(String selector)
            throws InvalidSelectorException
    {
        // Trimming first means a blank selector is treated like null: no tokens are produced, root
        // stays null and isEmpty returns true. Errors in single tokens, and an IN not followed by
        // an opening parenthesis, are thrown from here; the remaining structure is checked only by
        // buildTree.
        if (selector != null)
            selector = selector.trim();
        
        this.selector = selector;
        
        if (selector != null && selector.length() > 0) {
            length = selector.length();
            selchars = new char[length];
            selector.getChars(0, length, selchars, 0);
            
            tokenize();
        }

        charbuf  = null;
    }

    /**
     * Get the list of tokens for the compiled selector expression.
     * 
     * @return the list of tokens.
     * 
     * @see TibjmsxSelectorToken
     */
    public Vector getTokens() {
	// Returns the Vector held by root itself, not a copy. After buildTree this list may have been
	// regrouped or narrowed to a parenthesized group, and may contain Operation objects in place
	// of IS, IN and LIKE tokens.
	if (root == null) return new Vector();
	return (Vector)root.value;
    }
 
    /**
     * Check if the selector is null/empty.
     * 
     * @return true if the selector is empty, false otherwise.
     */
    public boolean isEmpty() {
	// True for a null or blank selector, and also when root's list is empty, as after buildTree
	// removed an empty pair of parentheses.
	return root == null || ((Vector)root.value).size() == 0;
    }
 
    /**
     * Parse a numeric literal and generate the corresponding token.
     *
     * @return the token
     * 
     * @exception InvalidSelectorException if error occured while parsing
     */

    private TibjmsxSelectorToken readNumber()
            throws InvalidSelectorException 
    {
        // Reads a literal starting at position, which nextToken has left on a sign, digit or dot.
        // The text from start to p is copied and parsed, with start moved past any prefix the
        // parser must not see. Integers become Long tokens in radix 10, 8 or 16, anything with a
        // dot or exponent becomes a Double token, and position ends just after the literal, after
        // an L suffix too.
        boolean                 isLong               = false;
        boolean                 isNegative           = false;
        String                  result               = null;
        
        int p, len;
        int start            = position;
        int radix;
        int digits;
        boolean hasDecimalDigit   = false;
        p = position;
        digits = 0;
        boolean hasDot       = false;
        int afterDot         = 0;
        boolean hasE         = false;
        boolean hasExpSign   = false;
        int digitsAfterE     = 0;
        
        // Loop through valid chars, then check the terminator
        radix = 10;
        len = length;

        // A minus stays inside the copied text so the parse sees a negative value; a plus is
        // dropped from the copy by moving start past it.
        if (selchars[p] == '+' || selchars[p] == '-') {
            if (selchars[p] == '-') {
                isNegative = true;
            }
            else {
                ++start;
            }
            p++;
        }

        // A leading 0 followed by x picks hexadecimal and followed by 0-7 picks octal; a lone 0,
        // or 0 followed by anything else, stays decimal. Example: 017 is parsed in radix 8 and
        // gives 15.
        if (selchars[p] == '0' && (p + 1) < len) {
            if (selchars[p + 1] == 'x' || selchars[p + 1] == 'X') {
                // Hex, start from p + 2
                radix  = 16;
                // The 0x prefix is dropped from the copy. Trace for -0x1F at index 0: start 0 and
                // p 1 after the sign; p becomes 3, start becomes 2 and then 3 because of the
                // minus, so the copy is 1F, the sign is put back later, and the value is -31.
                p += 2;
                start += 2;
                if (isNegative) {
                    // the sign is added back before parsing
                    ++start;
                }
                for (; 
                        p < len && 
                        (('0' <= selchars[p] && selchars[p] <= '9') ||
                         ('a' <= selchars[p] && selchars[p] <= 'f') ||
                         ('A' <= selchars[p] && selchars[p] <= 'F'));
                        p++) 
                {
                    digits++;
                }
            }
            else if ('0' <= selchars[p + 1] && selchars[p + 1] <= '7') {
                radix = 8;
                p++;
                for (; 
                        p < len && '0' <= selchars[p] && selchars[p] <= '7';
                        p++) 
                {
                    digits++;
                }
            }
        }

        // For decimals this reads the integer part; after an octal prefix it picks up 8s and 9s,
        // which hasDecimalDigit records so the literal is rejected below unless it turns out to be
        // a float. Example: 018 fails, while 07.5 parses as 7.5.
        for (; p < len && '0' <= selchars[p] && selchars[p] <= '9'; p++) {
            hasDecimalDigit = true;
            digits++;
        }

        // An L suffix is accepted only in radix 10 and only marks the literal; the value is a Long
        // either way. Example: 10L is copied as 10 because p is stepped back over the L before the
        // copy and forward again afterwards.
        if (p < len && radix == 10 && (selchars[p] == 'L' || selchars[p] == 'l')) {
            ++p;
            isLong = true;
        }
        else {


            // A fraction is refused after 0x; after an octal prefix it switches the literal to
            // decimal floating point.
            if (p < len && selchars[p] == '.') {
                if (radix == 16) {
                    // We cannot have a dot in the middle of HEX
                    throw new InvalidSelectorException(
                            _synerr, _poserr + (p + 1));
                }
                hasDot = true;
                radix = 10;
                ++p;

                for (; p < len && '0' <= selchars[p] && selchars[p] <= '9'; p++) {
                    afterDot++;
                }
            }
            // An exponent needs at least one mantissa digit, so .e5 is rejected here; a sign after
            // the e must be followed by digits, which is checked further down.
            if (p < len && (selchars[p] == 'E' || selchars[p] == 'e')) {
                if (digits == 0 && afterDot == 0) {
                    // e without number is wrong
                    throw new InvalidSelectorException(
                            _synerr, _poserr + (p + 1));
                }

                // Exponent
                hasE = true;
                radix = 10;
                p++;
                if (p < len && (selchars[p] == '+' || selchars[p] == '-')) {
                    hasExpSign = true;
                    p++;
                }
                for (; p < len && ('0' <= selchars[p] && selchars[p] <= '9'); p++) {
                    digitsAfterE++;
                }
            }
            else {
                // Octal digits followed by 8 or 9 without a fraction or exponent make the literal
                // invalid.
                if (radix == 8 && hasDecimalDigit) {
                    throw new InvalidSelectorException(
                            _synerr, _poserr + (p + 1));
                }
            }
        }

        // The character after the literal must be whitespace or an operator from
        // _numericTerminators.
        if (p < selchars.length) {
            char ch = selchars[p];
            if (!Character.isWhitespace(ch)) {
                if (_numericTerminators.indexOf(ch) < 0) {
                    // Illegal terminator
                    throw new InvalidSelectorException(
                            _synerr, _poserr + (p + 1));
                }
            }
        }

        // Rejects an exponent sign with no digits, as in 1e+, and literals with no digits at all,
        // such as a bare dot or 0x. An e with no sign and no digits, as in 1e, passes here and
        // fails in Double.parseDouble below.
        if ((hasExpSign && digitsAfterE == 0) ||
                (digits == 0 && afterDot == 0))
        {
            // Missing digits after the exponent sign, or no digits at all
            throw new InvalidSelectorException(_synerr, _poserr + (p + 1));
        }

        if (isLong) {
            --p;   // skip one back
        }
        result = selector.substring(start, p);
        
        // The sign of HEX constants was skipped above, add it back
        if (radix == 16 && isNegative) {
            result = "-" + result;
        }

        Object  valueobj = null;
        TibjmsxSelectorToken ret;

        try {
            if (!hasDot && !hasE) {
                // Integer constant
                long ivalue;
                // Long.parseLong does the radix conversion and range check; a value outside the
                // long range, such as 9223372036854775808, throws NumberFormatException and is
                // reported as a syntax error at the end of the literal.
                ivalue = Long.parseLong(result, radix);
                valueobj = new Long(ivalue);
                ret = new TibjmsxSelectorToken(TOK_NUMBER_INTEGER, valueobj);
            }
            else {
                // Double.parseDouble takes no radix, so the text is read as decimal whatever radix
                // was chosen above.
                double dvalue = Double.parseDouble(result);
                valueobj = new Double(dvalue);
                ret = new TibjmsxSelectorToken(TOK_NUMBER_FLOAT, valueobj);
            }
        }
        catch (NumberFormatException e) {
            throw new InvalidSelectorException(_synerr, _poserr + (p + 1));
        }
        if (isLong) {
            p++;
        }

        this.position = p;

        return ret;
    }

    /**
     * Parse string literal and generate the corresponding token.
     *
     * @return the token
     * 
     * @exception InvalidSelectorException if error occured while parsing
     */
    private TibjmsxSelectorToken readStringLiteral() 
            throws InvalidSelectorException 
    {
        // Reads the body of a quoted literal. On entry position is already past the opening quote,
        // because nextToken advances it before dispatching on the quote. Characters are copied
        // into charbuf up to a lone quote; a doubled quote stands for one quote character, so
        // 'it''s' yields it's.
        TibjmsxSelectorToken    ret = null;
        String result = null;

        int p = position;
        int len = length;
        int count = 0;
        boolean isASCII = true;

        if (charbuf == null) {
            charbuf = new char[48];
        }

        while (p < len) {
            // Grows the buffer before a write could overflow it: when count reaches length - 1 the
            // buffer doubles and the count characters written so far are copied, so 47 characters
            // in the initial 48-slot buffer trigger growth to 96.
            if (count >= charbuf.length - 1) {
                char[] tempbuf = new char[charbuf.length * 2];
                System.arraycopy(charbuf, 0, tempbuf, 0, count);
                charbuf = tempbuf;
            }
            if (selchars[p] == '\'') {
                if (p < (len - 1) && 
                        selector.charAt(p + 1) == '\'')
                {
                    // Add single quote to buffer
                    charbuf[count++] = '\'';
                    p += 2;
                }
                else {
                    // String termination
                    result = new String(charbuf, 0, count);
                    // position moves past the closing quote, while p still points at the quote, so
                    // the error index p + 2 below is the one-based position of the character after
                    // it.
                    position = p + 1;
                    // Check the terminator. It should be whitespace
                    // or operator. Note, that p points to the string now.
                    if ((p + 1) < selchars.length) {
                        char ch = selchars[p + 1];
                        if (!Character.isWhitespace(ch)) {
                            // A literal must be followed by whitespace, an operator, a comma or a
                            // closing parenthesis, so 'a'b is rejected.
                            if (_stringTerminators.indexOf(ch) < 0) {
                                throw new InvalidSelectorException(
                                        _synerr, _poserr + (p + 2));
                            }
                        }
                    }
                    break;
                }
            }
            else {
                // Any character above 127 marks the literal as Unicode in its flags, which
                // writeToken sends on the wire.
                if (selchars[p] > 127) isASCII = false;
                charbuf[count++] = selchars[p++];
            }
        }

        // Without a closing quote the loop ran off the end, and the reported position is one past
        // the last character.
        if (result != null) {
            ret = new TibjmsxSelectorToken(TOK_STRING,
                    result,
                    (isASCII ? TOKEN_STRING_ASCII : TOKEN_STRING_UNICODE));
        }
        else {
            // Now, it can only happen when p >= len
            throw new InvalidSelectorException(
                    "String literal not terminated", _poserr + (p + 1));
        }

        return ret;
    }

    /**
     * Parse new token out of the selector string.
     *
     * @param  token descriptor of the previous token
     *
     * @return the token
     * 
     * @exception InvalidSelectorException if error occured while parsing
     */
    private TibjmsxSelectorToken nextToken(TibjmsxSelectorToken token) 
        throws InvalidSelectorException
    {
        // Returns the next token, or null once only whitespace remains. token is the previous
        // token, used only to decide whether a sign begins a number literal or is an operator.
        // Every token returned records startpos, the zero-based index of its first character, for
        // error messages.
        while (position < length && Character.isWhitespace(selchars[position])) {
            ++position;
        }
        if (position == length) {
            return null;
        }

        int     p   = position;
        int     startpos = p;
        boolean isASCII = true;

        // A + or - as the last character is rejected before any lookahead, whether it would be a
        // sign or an operator.
        if (selchars[p] == '+' || selchars[p] == '-') {
            if ((p + 1) >= length) {
                // Sign at the end of the selector
                throw new InvalidSelectorException(
                        _synerr, _poserr + (p + 1));
            }
            if (selchars[p + 1] == '.' ||
                    ('0' <= selchars[p + 1] && selchars[p + 1] <= '9'))
            {
                //
                // The '+' or '-' here starts the numeric literal
                // and not the additive operator if
                // 1. The following character is a digit or a decimal
                // point (i.e.,. valid start of the numeric literal)
                // AND
                // 2. (a) this is the beginning of the expression, or
                // (b) the previous token is not an identifier, a number
                // literal or a closing parenthesis.
                //
                if (token == null ||
                        (token != null && 
                         token.type != TOK_NUMBER_FLOAT &&
                         token.type != TOK_NUMBER_INTEGER &&
                         token.type != TOK_NAME &&
                         token.type != TOK_END))
                {
                    // Example: in a = -1 the previous token is EQUAL, so -1 is read as one
                    // negative literal; in a -1 the previous token is a NAME, so the minus becomes
                    // TOK_MINUS and 1 is read next as its own literal.
                    token = readNumber();
                    token.position = startpos;
                    return token;
                }
            }
        }
        if (selchars[p] == '.' || ('0' <= selchars[p] && selchars[p] <= '9')) {
            token = readNumber();
            token.position = startpos;
            return token;
        }

        // Advancing here consumes a one-character token before the switch; the two-character
        // operators below advance once more, and the string reader starts after the quote.
        position = p + 1;
        switch (selchars[p]) {
            case '(':
                token = new TibjmsxSelectorToken(startpos, TOK_BEGIN);
                return token;
            case ')':
                token = new TibjmsxSelectorToken(startpos, TOK_END);
                return token;
            case ',':
                token = new TibjmsxSelectorToken(startpos, TOK_COMMA);
                return token;
            case '*':
                token = new TibjmsxSelectorToken(startpos, TOK_MULTIPLY);
                return token;
            case '+':
                token = new TibjmsxSelectorToken(startpos, TOK_PLUS);
                return token;
            case '-':
                token = new TibjmsxSelectorToken(startpos, TOK_MINUS);
                return token;
            case '/':
                token = new TibjmsxSelectorToken(startpos, TOK_DIVIDE);
                return token;
            case '<':
                // A < or > as the last character cannot begin a valid comparison, and the check
                // keeps the lookahead read inside the array.
                if (p >= (length - 1)) {
                    throw new InvalidSelectorException(
                            _synerr, _poserr + (p + 1));
                }
                // Two-character forms are tried first: <= gives LESS_THAN and <> gives NOT_EQUAL;
                // otherwise position stays one past the < and the token is plain LESS.
                if (selchars[++p] == '=') {
                    position = p + 1;
                    token = new TibjmsxSelectorToken(startpos, TOK_LESS_THAN);
                    return token;
                }
                if (selchars[p] == '>') {
                    position = p + 1;
                    token = new TibjmsxSelectorToken(startpos, TOK_NOT_EQUAL);
                    return token;
                }
                token = new TibjmsxSelectorToken(startpos, TOK_LESS);
                return token;
            case '=':
                token = new TibjmsxSelectorToken(startpos, TOK_EQUAL);
                return token;
            case '>':
                if (p >= (length - 1)) {
                    throw new InvalidSelectorException(
                            _synerr, _poserr + (p + 1));
                }
                // Only >= is a two-character form; > followed by anything else is plain GREATER.
                if (selchars[++p] == '=') {
                    position = p + 1;
                    token = new TibjmsxSelectorToken(startpos, TOK_GREATER_THAN);
                    return token;
                }
                token = new TibjmsxSelectorToken(startpos, TOK_GREATER);
                return token;
            case '\'':
                token = readStringLiteral();
                token.position = startpos;
                return token;
            default:
                // Check if this is symbolic name
                if (!Character.isJavaIdentifierStart(selchars[p])) {
                    throw new InvalidSelectorException(
                            _synerr, _poserr + (p + 1));
                }
                if (selchars[p] > 127) isASCII = false;
                while (++p < length && 
                        Character.isJavaIdentifierPart(selchars[p])) {
                    if (selchars[p] > 127) isASCII = false;
                }

                String  symname = selector.substring(startpos, p);
                position        = p;

                token = new TibjmsxSelectorToken(startpos,
                        TOK_NAME, symname,
                        isASCII ? TOKEN_STRING_ASCII : TOKEN_STRING_UNICODE);

                // Only all-ASCII names are looked up as header properties; tokenize likewise turns
                // only ASCII names into keywords.
                if (isASCII) {
                    setIdentifierType(token);
                }
                return token;
        }
    }

    /**
     * Convert a selector string into the sequence of tokens.
     * It will also set the root node.
     *
     * @exception InvalidSelectorException if error occured while parsing
     */
    private void tokenize() 
            throws InvalidSelectorException 
    {
        // Fills root's Vector by calling nextToken until the input is exhausted, passing each
        // token back as the previous one. Along the way it converts ASCII names to keywords and
        // enforces two IN rules: IN must be directly followed by an opening parenthesis, and one
        // IN list may hold at most Short.MAX_VALUE (32767) string literals.
        int             fieldCount= 0;
        boolean     inPredicate= false;
        boolean     inInClause = false;

        if (selector == null ||
                selector.length() == 0) 
        {
            return;
        }

        TibjmsxSelectorToken    previousToken = null;
        TibjmsxSelectorToken    token;

        for (token = nextToken(previousToken);
                token != null;
                previousToken = token, token = nextToken(previousToken)) 
        {
            if (token.type == TOK_NAME &&
                    (token.flags & TOKEN_STRING_ASCII) != 0) 
            {
                // Keyword tokens lose their text and flags; only the type identifies them from
                // here on.
                int type = getNameType((String)token.value);
                if (type != TOK_NAME) {
                    token.type  = type;
                    token.value = null;
                    token.flags = 0;
                }
            }

            // inInClause is true only for the token right after IN, because it is set from the
            // current token at the end of each pass.
            if (inInClause) {
                if (token.type != TOK_BEGIN) {
                    throw new InvalidSelectorException("Invalid selector syntax",
                            "IN must be followed by opening parenthesis. " +
                            _poserr + (token.position + 1));
                }
                // Counting starts after the opening parenthesis of the IN list and stops at the
                // first closing parenthesis.
                inPredicate = true;
                fieldCount  = 0;
            }
            else if (inPredicate) {
                if (token.type == TOK_STRING && ++fieldCount > Short.MAX_VALUE) {
                    throw new InvalidSelectorException("Invalid selector syntax",
                            "IN cannot have more than " + 
                            Short.MAX_VALUE + 
                            " string literals. " +
                            _poserr + (token.position + 1));
                }
                if (token.type == TOK_END) {
                    inPredicate = false;
                    fieldCount  = 0;
                }
            }

            inInClause = token.type == TOK_KEY_IN;

            // root is created with the first token, so it stays null only for a selector with no
            // tokens.
            if (root == null) {
                root = new TibjmsxSelectorToken(TOK_EXPRESSION, 
                        new Vector());
            }

            ((Vector)root.value).addElement((Object)token);
        }
    }

    // This function does not seek through TOK_EXPRESSION, since such
    // expressions should be handled by callers (recursively)
    int findEnd(TibjmsxSelectorToken token, TibjmsxSelectorToken root, int pos) 
        throws InvalidSelectorException
    {
        // Returns the index of the closing parenthesis matching the group opened just before pos.
        // Nested opening parentheses are collapsed in place as they are met, which shrinks the
        // Vector, so the first END reached at this level is the match. Without one, the error
        // points at the opening parenthesis.
        Vector tokens = (Vector)root.value;
        for (int i = pos; i < tokens.size(); i++) {
            TibjmsxSelectorToken t = (TibjmsxSelectorToken)tokens.elementAt(i);
            if (t.type == TOK_BEGIN) {
                processBeginParenthesis(t, root, i);
            }
            else if (t.type == TOK_END) {
                return i;
            }
        }

        throw new InvalidSelectorException(
                "Missing closing parenthesis",
                _poserr + (token.position + 1));
    }

    /**
     * Any END token left after grouping had no opening partner; the search descends into every
     * EXPRESSION group.
     */
    void checkExtraEnd(Vector tokens) throws InvalidSelectorException {
        for (int i = 0; i < tokens.size(); i++) {
            TibjmsxSelectorToken t = (TibjmsxSelectorToken)tokens.elementAt(i);
            if (t.type == TOK_END) {
                throw new InvalidSelectorException(
                        "Unbalanced closing parenthesis",
                        _poserr + (t.position + 1));
            }
            else if (t.type == TOK_EXPRESSION) {
                checkExtraEnd((Vector)t.value);
            } 
        }
    }

    /**
     * Groups parentheses, then moves root down while the whole list is a single EXPRESSION token,
     * so ((a = 1)) ends with root holding [a, =, 1]. The unmatched-parenthesis check runs last, on
     * the final root.
     */
    void processParenthesis()
        throws InvalidSelectorException
    {
        if (root == null) {
            return;
        }
        processParenthesis(root);
        Vector  tokens = (Vector)root.value;
        while (tokens.size() == 1) {
            TibjmsxSelectorToken obj = (TibjmsxSelectorToken)tokens.elementAt(0);
            if (obj.value == null ||
                !(obj.value instanceof Vector))
            {
                break;
            }
            root = (TibjmsxSelectorToken)tokens.elementAt(0);
            if (root.type != TOK_EXPRESSION) {
                break;
            }
            tokens = (Vector)root.value;
        }
        if (root.value instanceof Vector) {
            checkExtraEnd((Vector)root.value);
        }
    }

    // Seek through the tree to convert each parenthesis into TOK_EXPRESSION,
    // including recursive calls
    void processParenthesis(TibjmsxSelectorToken root) 
        throws InvalidSelectorException
    {
        // Walks the top-level list and replaces every parenthesized group by an EXPRESSION token;
        // inner groups are handled through findEnd. A stray closing parenthesis is left in place
        // for checkExtraEnd.
        Vector tokens = (Vector)root.value;

        for (int i = 0; i < tokens.size(); i++) {
            TibjmsxSelectorToken t;
            t = (TibjmsxSelectorToken)tokens.elementAt(i);
            if (t.type == TOK_BEGIN) {
                processBeginParenthesis(t, root, i);
            }
        }
    }

    /**
     * Replaces the group opened at pos according to its size: () disappears completely, a group
     * with one element is reduced to that element, and longer groups become one EXPRESSION token
     * holding the inner elements. Example: [(, a, =, 1, ), AND, b] with pos 0 becomes [EXPR([a, =,
     * 1]), AND, b].
     */
    void processBeginParenthesis(
            TibjmsxSelectorToken token, 
            TibjmsxSelectorToken root, 
            int pos) 
        throws InvalidSelectorException
    {
        Vector tokens = (Vector)root.value;
        int end;

        end = findEnd(token, root, pos + 1);

        if (end == pos + 1) {
            // that means--empty parentheses
            tokens.removeElementAt(pos);
            tokens.removeElementAt(pos);
            return;
        }
        if (end == pos + 2) {
            // That means that expression has just one operand,
            // which may be an expression itself. Later we can remove
            // it, but for now, just move the parentheses out
            tokens.removeElementAt(pos);
            // After the first removal the closing parenthesis has shifted from pos + 2 to pos + 1.
            tokens.removeElementAt(pos + 1);
            return;
        }

        // Here, we remove the parentheses by replacing them
        // with the EXPRESSION token
        Vector operand = new Vector ();

        for (int i = pos + 1; i < end; i++) {
            operand.addElement(tokens.elementAt(i));
        }
        // Removing at pos end - pos + 1 times deletes both parentheses and everything between
        // them, since each removal shifts the next element down.
        for (int i = pos; i <= end; i++) {
            tokens.removeElementAt(pos);
        }
        // Now, put EXPRESSION
        tokens.insertElementAt((Object)(new TibjmsxSelectorToken( 
                        TOK_EXPRESSION, operand)),
                pos);
    }

    /**
     * Finds the operator with lowest precedence among OR, AND and a leading NOT and splits the
     * list there, or returns null when none applies. The first OR from the left wins, so a OR b OR
     * c becomes OR([a], [b, OR, c]) and the right side is split again later. Elements that are not
     * tokens, such as Operations built by processVector, are skipped.
     */
    Operation splitLogical(Vector tokens) 
        throws InvalidSelectorException 
    {
        TibjmsxSelectorToken   token = null;

        for (int i = 0; i < tokens.size(); i++) {
            if (!(tokens.elementAt(i) instanceof TibjmsxSelectorToken)) {
                continue;
            }
            token = (TibjmsxSelectorToken)tokens.elementAt(i);

            if (token.type == TOK_KEY_OR) {
                if (i == 0 || i == tokens.size() - 1) {
                    throw new InvalidSelectorException(
                            "Invalid operation syntax", 
                            _poserr + (token.position + 1));
                }
                return new Operation(tokens, TOK_KEY_OR, i, token.position);
            }
        }

        for (int i = 0; i < tokens.size(); i++) {
            if (!(tokens.elementAt(i) instanceof TibjmsxSelectorToken)) {
                continue;
            }
            TibjmsxSelectorToken tok = 
                (TibjmsxSelectorToken)tokens.elementAt(i);

            if (tok.type == TOK_KEY_AND) {
                if (i == 0 || i == tokens.size() - 1) {
                    throw new InvalidSelectorException(
                            "Invalid operation syntax", 
                            _poserr + (tok.position + 1));
                }
                // We need to check if this AND is not part of the BETWEEN
                TibjmsxSelectorToken   tt = null;

                //
                // Do a reverse scan for the preceeding operator
                //
                int k;
                // Example: in [x, BETWEEN, 1, AND, 5, AND, y] the first AND finds BETWEEN and is
                // skipped as its separator, while the second finds that AND first and splits into
                // [x, BETWEEN, 1, AND, 5] and [y].
                for (k = i - 1; k >= 0; --k) {
                    if (tokens.elementAt(k) instanceof TibjmsxSelectorToken) {
                        tt = (TibjmsxSelectorToken)tokens.elementAt(k);
                        if (tt.type == TOK_KEY_BETWEEN ||
                                tt.type == TOK_KEY_AND) {
                            break;
                        }
                    }
                }

                if (tt != null && tt.type == TOK_KEY_BETWEEN) {
                    // we found the BETWEEN preceeding AND
                    // this AND is part of BETWEEN
                    continue;
                }
                // An AND that is not a BETWEEN separator splits the list at its index.
                return new Operation(tokens, TOK_KEY_AND, i, tok.position);
            }
        }

        // 
        // NOT is a unary operator.
        //
        if (tokens.size() > 0 && tokens.elementAt(0) instanceof TibjmsxSelectorToken) {
            TibjmsxSelectorToken    tk = (TibjmsxSelectorToken)tokens.elementAt(0);
            if (tk.type == TOK_KEY_NOT) {
                //
                // Skip the first token
                //
                if (tokens.size() == 1) {
                    throw new InvalidSelectorException(
                            "Invalid operation syntax",
                            _poserr + (tk.position + 1));
                }

                // The NOT token is removed from the Vector itself, and the shortened Vector
                // becomes the operand, so NOT a = 1 negates the whole comparison [a, =, 1].
                tokens.removeElementAt(0);
                Operation   o= new Operation(tk.type, tokens, null, tk.position);
                return o;
            }
        }

        return null;
    }

    /**
     * Rewrites IS, IN and LIKE predicates in place before any splitting: each consumed token run
     * is replaced by one Operation, which the split methods then skip as a single operand. It
     * recurses into EXPRESSION groups and nested Vectors, and after a rewrite resumes just after
     * the new Operation.
     */
    void processVector(Vector tokens) 
        throws InvalidSelectorException
    {
        int                 index;
        Object              obj;
        boolean             not;

        for (index = 0; index < tokens.size(); /* nothing */) {
            obj = tokens.elementAt(index);
            not = false;

            if (obj instanceof Vector) {
                processVector((Vector)obj);
                ++index;
                continue;
            }
            if (!(obj instanceof TibjmsxSelectorToken)) {
                ++index;
                continue;
            }

            TibjmsxSelectorToken token = (TibjmsxSelectorToken)obj;
            switch (token.type) {
                case TOK_EXPRESSION:
                    processVector((Vector)token.value);
                    ++index;
                    break;
                case TOK_KEY_IS:
                    TibjmsxSelectorToken    tk, ops;
                    int         rangeFrom, rangeTo;

                    if (index == 0) {
                        // Bad syntax
                        ex("Invalid selector syntax: illegal IS operation", 
                                token);
                    }

                    // The element before IS must be a name token, and IS must have something after
                    // it.
                    tk   = (TibjmsxSelectorToken)tokens.elementAt(index - 1);
                    rangeFrom =  index - 1;
                    rangeTo   =  index;

                    if (tk.type != TOK_NAME) {
                        ex("Invalid selector syntax: illegal IS operation",tk);
                    }
                    if (index >= tokens.size() - 1) {
                        ex("Invalid selector syntax: illegal IS operation", 
                                token);
                    }
                    tk   = (TibjmsxSelectorToken)tokens.elementAt(index+1);
                    rangeTo++;

                    // An optional NOT between IS and NULL widens the consumed range by one and
                    // sets the negation flag. Example: [a, IS, NOT, NULL, AND, b] becomes [IS(a,
                    // NULL, not), AND, b] and scanning continues at AND.
                    if (tk.type == TOK_KEY_NOT) {
                        not = true;
                        rangeTo++;
                        if (rangeTo > (tokens.size() - 1)) {
                            ex("Invalid selector syntax: illegal IS operation",
                                    tokens.elementAt(index - 1));
                        }
                        tk = (TibjmsxSelectorToken)tokens.elementAt(index+2);
                    }

                    if (tk.type != TOK_KEY_NULL) {
                        ex("Invalid selector syntax: illegal IS operation", tk);
                    }
                    Operation   operation;
                    operation = new Operation(TOK_KEY_IS, 
                            tokens.elementAt(index - 1), 
                            tk,
                            token.position);
                    operation.not = not;
                    // Removing at rangeFrom repeatedly deletes the whole run, as each removal
                    // shifts the next element into that index.
                    for (int i = rangeFrom; i <= rangeTo; i++) {
                        tokens.removeElementAt(rangeFrom);
                    }
                    tokens.insertElementAt(operation, rangeFrom);
                    index = rangeFrom + 1;
                    break;

                case TOK_KEY_IN:
                    if (index == 0) {
                        // Bad syntax
                        ex("Invalid selector syntax: illegal IN operation", token);
                    }

                    tk   = (TibjmsxSelectorToken)tokens.elementAt(index - 1);
                    rangeFrom =  index - 1;
                    rangeTo   =  index;

                    // A NOT before IN belongs to the predicate, as in a NOT IN ('x'), so the range
                    // starts one element earlier and the name is looked for before the NOT.
                    if (tk.type == TOK_KEY_NOT) {
                        not = true;
                        if ((index - 1) == 0) {
                            ex("Invalid selector syntax: illegal IN operation", tk);
                        }
                        --rangeFrom;
                        tk   = (TibjmsxSelectorToken)tokens.elementAt(index-2);
                    }

                    if (tk.type != TOK_NAME) {
                        ex("Invalid selector syntax: illegal IN operation", tk);
                    }
                    if (index >= tokens.size() - 1) {
                        ex("Invalid selector syntax: illegal IN operation", token);
                    }
                    ops  = (TibjmsxSelectorToken)tokens.elementAt(index + 1);
                    rangeTo++;

                    if (ops.type != TOK_EXPRESSION && 
                            ops.type != TOK_STRING) 
                    {
                        ex("Invalid selector syntax: illegal IN operation", ops);
                    }
                    // A one-element list like ('x') arrives as a bare string, because
                    // processBeginParenthesis drops the parentheses of a one-element group;
                    // wrapping it in a Vector lets both forms reach processRightSideOfIn as a
                    // list.
                    if (ops.type == TOK_STRING) {
                        Vector      operand;
                        operand = new Vector ();
                        operand.addElement(ops);
                        operation = new Operation(TOK_KEY_IN, 
                                tokens.elementAt(rangeFrom), 
                                operand,
                                token.position);
                    }
                    else {
                        // For a longer list the group's inner Vector, commas included, becomes the
                        // right operand; processRightSideOfIn later checks and drops the commas.
                        operation = new Operation(TOK_KEY_IN, 
                                tokens.elementAt(rangeFrom), 
                                ops.value,
                                token.position);
                    }
                    operation.not = not;
                    for (int i = rangeFrom; i <= rangeTo; i++) {
                        tokens.removeElementAt(rangeFrom);
                    }
                    tokens.insertElementAt(operation, rangeFrom);
                    index = rangeFrom + 1;
                    break;

                case TOK_KEY_LIKE:
                    if (index == 0) {
                        // Bad syntax
                        ex("Invalid selector syntax: illegal LIKE operation", token);
                    }

                    tk   = (TibjmsxSelectorToken)tokens.elementAt(index - 1);
                    rangeFrom =  index - 1;
                    rangeTo   =  index;

                    // As with IN, a NOT before LIKE is absorbed into the predicate.
                    if (tk.type == TOK_KEY_NOT) {
                        not = true;
                        if ((index - 1) == 0) {
                            ex("Invalid selector syntax: illegal LIKE operation", tk);
                        }
                        --rangeFrom;
                        tk   = (TibjmsxSelectorToken)tokens.elementAt(index-2);
                    }

                    if (tk.type != TOK_NAME) {
                        ex("Invalid selector syntax: illegal LIKE operation", tk);
                    }
                    if (index + 1 > tokens.size() - 1) {
                        ex("Invalid selector syntax: illegal LIKE operation", token);
                    }
                    ops  = (TibjmsxSelectorToken)tokens.elementAt(index + 1);
                    rangeTo++;

                    if (ops.type != TOK_STRING) 
                    {
                        ex("Invalid selector syntax: illegal LIKE operation", ops);
                    }

                    // check if the next token is the ESCAPE keyword
                    // followed by the escape character
                    if (index + 2 <= tokens.size() - 1) 
                    {
                        tk = (TibjmsxSelectorToken)tokens.elementAt(index + 2);
                        // ESCAPE must be followed by a one-character string literal. escapeIndex
                        // records the first position of that character in the pattern, e.g. 2 for
                        // pattern 'ab!_%' with ESCAPE '!', and HAS_ESCAPE is set only when the
                        // character occurs, so writeToken appends the index only then.
                        if (tk.type == TOK_KEY_ESCAPE) {
                            rangeTo += 2;
                            if ((index + 3) > (tokens.size() - 1)) {
                                ex("Invalid selector syntax: missing escape character", tk);
                            }
                            TibjmsxSelectorToken esctk = (TibjmsxSelectorToken)tokens.elementAt(index + 3);
                            if (esctk.type != TOK_STRING) {
                                ex("Invalid selector syntax: missing escape character", tk);
                            }
                            if (((String)esctk.value).length() != 1) {
                                ex("Invalid selector syntax: escape character must be a literal string of length 1", tk);
                            }
                            // Position of the escape character in the pattern
                            ops.escapeIndex = 
                                ((String)ops.value).indexOf(
                                        ((String)esctk.value).charAt(0));
                            if (ops.escapeIndex >= 0) {
                                ops.flags |= TOKEN_STRING_HAS_ESCAPE;
                            }
                        }
                    }

                    operation = new Operation(TOK_KEY_LIKE, 
                            tokens.elementAt(rangeFrom), 
                            ops,
                            token.position);
                    operation.not = not;
                    // replace the consumed tokens with the operation
                    for (int i = rangeFrom; i <= rangeTo; i++) {
                        tokens.removeElementAt(rangeFrom);
                    }
                    tokens.insertElementAt(operation, rangeFrom);
                    index = rangeFrom + 1;
                    break;

                default:
                    ++index;
                    break;
            }
        }
    }

    /**
     * Flattens the structure after processVector: one-element Vectors are replaced by their
     * element, longer ones are flattened recursively, and an EXPRESSION group that reduces to a
     * single Operation is replaced by that Operation. Example: [EXPR([IS(a, NULL)]), OR, b]
     * becomes [IS(a, NULL), OR, b]. Returns the single remaining element, or the Vector when more
     * than one remains.
     */
    Object lift(Vector tokens) 
        throws InvalidSelectorException
    {
        int                 index;
        Object              ret;
        Object              obj;

        for (index = 0; index < tokens.size(); /* nothing */) {
            obj = tokens.elementAt(index);
            if (obj instanceof Vector) {
                Vector vec =  (Vector)obj;
                Object x;
                if (vec.size() == 1) {
                    x = vec.elementAt(0);
                }
                else {
                    x = lift(vec);
                }
                tokens.setElementAt(x, index);
                index++;
                continue;
            }
            if (!(obj instanceof TibjmsxSelectorToken)) {
                index++;
                continue;
            }

            TibjmsxSelectorToken token = (TibjmsxSelectorToken)obj;
            switch (token.type) {
                case TOK_EXPRESSION:
                    ret = lift((Vector)token.value);
                    if (!(ret instanceof Vector)) {
                        if (ret instanceof Operation) {
                            // Now, this is the case:
                            // Supposedly we have EXPRESSION with operation
                            // in it, like ( AND-OP ), we want to lift
                            // operation as a token, and remove the pareentheses
                            tokens.setElementAt(ret, index);
                        }
                    }
                    break;
            }

            ++index;
        }

        if (tokens.size() == 1) {
            return tokens.elementAt(0);
        }
        return (Object)tokens;
    }

    // Just split the full EXPRESSION into operations
    Operation splitArithmetic(Vector tokens) 
        throws InvalidSelectorException
    {
        // Splits an arithmetic token list at the operator applied last. A single element must
        // already be an Operation. The rightmost + or - is taken first, giving left-to-right
        // evaluation, then the rightmost * or /; returns null when the list has no arithmetic
        // operator. Example: [a, -, b, -, c] splits at the second minus into MINUS([a, -, b],
        // [c]).
        int                 index;
        Object              obj;
        
        if (tokens.size() < 2) {
            if (tokens.elementAt(0) instanceof Operation) {
                return (Operation)tokens.elementAt(0);
            }
            else {
                TibjmsxSelectorToken token = (TibjmsxSelectorToken)tokens.elementAt(0);
                throw new InvalidSelectorException(
                        "Invalid syntax", 
                        _poserr + (token.position + 1));
            }
        }

        for (index = tokens.size() - 1; index >= 0; index--) {
            obj = tokens.elementAt(index);

            if (!(obj instanceof TibjmsxSelectorToken)) {
                continue;
            }

            TibjmsxSelectorToken token = (TibjmsxSelectorToken)obj;
            switch (token.type) {
                case TOK_PLUS:
                case TOK_MINUS:
                    // A sign at the front is unary: it is removed and the rest of the same Vector
                    // becomes the only operand, with right left null.
                    if (index == 0) {
                        // Unary operation, like UNARY MINUS
                        tokens.removeElementAt(0);
                        return new Operation(token.type, tokens, null, token.position);
                    }
                    if (index == tokens.size() - 1) {
                        throw new InvalidSelectorException(
                                "Invalid syntax", 
                                _poserr + (token.position + 1));
                    }
                    TibjmsxSelectorToken ot;
                    ot = (TibjmsxSelectorToken)tokens.elementAt(index - 1);
                    // A sign right after * or / belongs to the following operand, so it is skipped
                    // here. Example: [a, *, -, b] finds no usable + or -, splits at * into
                    // MULTIPLY([a], [-, b]), and the right side later becomes a unary minus.
                    if (ot.type == TOK_DIVIDE || ot.type == TOK_MULTIPLY) 
                    {
                        break;
                    }
                    return new Operation(tokens, token.type, index, token.position);
            }
        }

        // Next order: multiply and divide
        for (index = tokens.size() - 1; index >= 0; index--) {
            obj = tokens.elementAt(index);

            if (!(obj instanceof TibjmsxSelectorToken)) {
                continue;
            }

            TibjmsxSelectorToken token = (TibjmsxSelectorToken)obj;
            switch (token.type) {
                case TOK_MULTIPLY:
                case TOK_DIVIDE:
                    if (index == 0 || index == tokens.size() - 1) {
                        throw new InvalidSelectorException(
                                "Invalid syntax", 
                                _poserr + (token.position + 1));
                    }
                    return new Operation(tokens, token.type, index, token.position);
            }
        }

        return null;
    }

    /**
     * Splits at a comparison operator, or failing that at BETWEEN, and returns null when neither
     * occurs. Only the first comparison from the left is used, and a second BETWEEN in the same
     * list is an error.
     */
    Operation splitOther(Vector tokens)
        throws InvalidSelectorException 
    {
        int                 index;
        Object              obj;
        int                 type      = 0; 
        int                 tokidx    = -1;
        boolean             had       = false;
        boolean             not       = false;
        Operation           operation = null;

        for (index = 0; index < tokens.size(); index++) {
            obj = tokens.elementAt(index);

            if (!(obj instanceof TibjmsxSelectorToken)) {
                continue;
            }

            TibjmsxSelectorToken token = (TibjmsxSelectorToken)obj;
            switch (token.type) {
                case TOK_EQUAL:
                case TOK_NOT_EQUAL:
                case TOK_LESS_THAN:
                case TOK_LESS:
                case TOK_GREATER_THAN:
                case TOK_GREATER:
                    type = token.type;
                    if (had) {
                        throw new InvalidSelectorException(
                                "Invalid syntax", 
                                _poserr + (token.position + 1));
                    }
                    had = true;
                    tokidx = index;

                    // An operator at either end has a missing operand; this error carries no
                    // position.
                    if (index == 0 || index == tokens.size() - 1) {
                        throw new InvalidSelectorException(
                                "Invalid syntax");
                    }
                    break;
            }
            if (had) {
                break;
            }
        }

        if (type == 0) {
            for (index = 0; index < tokens.size(); index++) {
                obj = tokens.elementAt(index);
                if (!(obj instanceof TibjmsxSelectorToken)) {
                    continue;
                }
                TibjmsxSelectorToken token = (TibjmsxSelectorToken)obj;
                switch (token.type) {
                    case TOK_KEY_BETWEEN:
                        type = token.type;
                        if (had) {
                            throw new InvalidSelectorException(
                                    "Invalid syntax", 
                                    _poserr + (token.position + 1));
                        }
                        had = true;
                        tokidx = index;

                        if (index == 0 || index == tokens.size() - 1) {
                            throw new InvalidSelectorException(
                                    "Invalid syntax");
                        }
                        break;
                }
            }

        }

        // OK, here we have the op and index.
        if (type == 0) {
            return null; 
        }

        switch (type) {
            case TOK_EQUAL:
            case TOK_NOT_EQUAL:
            case TOK_GREATER:   
            case TOK_GREATER_THAN: 
            case TOK_LESS:       
            case TOK_LESS_THAN:  
                operation = new Operation(tokens, type, tokidx, 
                        ((TibjmsxSelectorToken)tokens.elementAt(tokidx)).position);
                break;

            case TOK_KEY_BETWEEN: {
                // x [NOT] BETWEEN y AND z
                // note, we need to recognize NOT
                if (((TibjmsxSelectorToken)tokens.elementAt(tokidx - 1)).type == TOK_KEY_NOT) {
                    // NOT directly before BETWEEN is dropped with the keyword: [x, NOT, BETWEEN,
                    // 1, AND, 5] gives left [x], right [1, AND, 5] and the negation flag. NOT at
                    // the very front leaves no left operand and is rejected.
                    if ((tokidx - 1) == 0) {
                        throw new InvalidSelectorException("Invalid syntax");
                    }

                    operation = 
                        new Operation(tokens, true,                  type,
                                0,     tokidx - 2, 
                                tokidx + 1, tokens.size() - 1, 
                                ((TibjmsxSelectorToken)tokens.elementAt(tokidx)).position);
                }
                else {
                    // Without NOT the flag stays false; [x, BETWEEN, 1, AND, 5] gives left [x] and
                    // right [1, AND, 5], which split later turns into the AND node that BETWEEN
                    // requires.
                    operation = 
                        new Operation(tokens, not,                      type,
                                0,         tokidx - 1, 
                                tokidx + 1, tokens.size() - 1, 
                                ((TibjmsxSelectorToken)tokens.elementAt(tokidx)).position);
                }
                break;
            }

            default:
                throw new InvalidSelectorException("Invalid syntax");
        }

        return operation;
    }

    /**
     * Splits an operand that is a Vector or an EXPRESSION token; returns null for plain tokens and
     * for lists with no logical or comparison operator, which processOperation later treats as
     * arithmetic or single values.
     */
    Operation splitOperand(Object operand) 
        throws InvalidSelectorException
    {
        Operation   operation = null;

        if (operand instanceof Vector) {
            operation = split((Vector)operand);
            if (operation != null) {
                return operation;
            }
        }
        else if (operand instanceof TibjmsxSelectorToken) {
            TibjmsxSelectorToken tk;
            tk = (TibjmsxSelectorToken)operand;
            if (tk.type == TOK_EXPRESSION) {
                operation = split((Vector)tk.value);
                if (operation != null) {
                    return operation;
                }
            }
        }

        return null;
    }

    /**
     * Replaces each side of operation with its split form when one exists, keeping the original
     * otherwise.
     */
    void splitOperation(Operation operation) 
        throws InvalidSelectorException
    {
        Operation   x;

        x = splitOperand(operation.left);
        if (x != null) {
            operation.left = (Object)x;
        }

        x = splitOperand(operation.right);
        if (x != null) {
            operation.right = (Object)x;
        }
    }

    /**
     * Entry of the recursive descent: logical operators first, then comparisons and BETWEEN, then
     * both operands are split the same way through splitOperation. Returns null when the list has
     * none of these operators.
     */
    Operation split(Vector tokens) 
        throws InvalidSelectorException 
    {
        Operation   operation = splitLogical(tokens);

        if (operation == null) {
            operation = splitOther(tokens);
        }
        if (operation == null) {
            return null;
        }

        //
        // check for operation's operands
        //
        splitOperation(operation);

        return operation;
    }

    //
    // This method processes right operand of the IN, and returns
    // a vector of string tokens, separated by commas, or an error
    // if the syntax is incorrect
    //
    Object processRightSideOfIn(Object right)
        throws InvalidSelectorException
    {
        // Turns the right side of IN into a Vector of string tokens. A one-element list holding a
        // string is returned as is, and a lone EXPRESSION element is replaced by its contents. The
        // list must then alternate string, comma, string, so its size is odd, and the commas are
        // removed from the same Vector.
        if (!(right instanceof Vector)) {
            throw new InvalidSelectorException (
                    "Invalid selector syntax",
                    "Invalid right part of IN operation");
        }

        Vector vector = (Vector)right;

        for (int i = 0; i < vector.size(); i++) {
            // skip expression if possible
            if (vector.size() == 1) {
                Object x = vector.elementAt(0);
                if (!(x instanceof TibjmsxSelectorToken)) {
                    throw new InvalidSelectorException (
                            "Invalid selector syntax",
                            "Invalild right part of IN operation");
                }
                TibjmsxSelectorToken token = (TibjmsxSelectorToken)x;
                if (token.type == TOK_STRING) {
                    return vector;
                }
                else if (token.type == TOK_EXPRESSION) {
                    vector = (Vector)token.value;
                }
                else {
                    throw new InvalidSelectorException (
                            "Invalid selector syntax",
                            "Invalild right part of IN operation");
                }
            }
        }
        // Example: 'a', 'b' is [STR, COMMA, STR] with size 3 and passes, while a list of size 2
        // such as 'a', is rejected.
        if ((vector.size() % 2) == 0) {
            // must be odd in size--token,comma,token,comma,....
            throw new InvalidSelectorException (
                    "Invalid selector syntax",
                    "Invalid right operand of IN operation");
        }

        for (int i = 0; i < vector.size(); i++) {
            Object x = vector.elementAt(i);
            if (!(x instanceof TibjmsxSelectorToken)) {
                throw new InvalidSelectorException("Invalid selector syntax",
                        "Invalid right operand of IN operation");
            }
            TibjmsxSelectorToken token = (TibjmsxSelectorToken)x;
            if ((i % 2) == 0) {
                // String token
                if (token.type != TOK_STRING) {
                    throw new InvalidSelectorException("Invalid selector syntax",
                            "Right operand of IN must be comma separated list of string literals");
                }
            }
            else {
                // comma token
                if (token.type != TOK_COMMA) {
                    throw new InvalidSelectorException ("Invalid selector syntax",
                            "Right operand of IN must be comma separated list of string literals");
                }
            }
        }

        // drop the commas, keeping only the string tokens
        for (int i = 1; i < vector.size(); i++) {
            vector.removeElementAt(i);
        }

        return vector;
    }

    /**
     * Classifies an operand for the type checks: comparison, logical, IN, IS, LIKE and BETWEEN
     * operations are logical, + - * / operations are arithmetic, null is NULL, and a token maps by
     * its type. Any other object or token type, such as a comma left in an operand, is a syntax
     * error.
     */
    int getOperandType(Object operand) 
        throws InvalidSelectorException 
    {
        int                     type = -1;

        if (operand == null) return OPERAND_NULL;

        if (operand instanceof Operation) {
            Operation   operation = (Operation)operand;

            type = operation.op;
            switch (type) {
                case TOK_KEY_IS:
                case TOK_EQUAL:
                case TOK_NOT_EQUAL:
                case TOK_GREATER:   
                case TOK_GREATER_THAN: 
                case TOK_LESS:       
                case TOK_LESS_THAN:  
                case TOK_KEY_AND:
                case TOK_KEY_OR:
                case TOK_KEY_NOT:
                case TOK_KEY_BETWEEN:
                case TOK_KEY_LIKE:
                case TOK_KEY_IN:
                    return OPERAND_LOGICAL;
                case TOK_PLUS:
                case TOK_MINUS:
                case TOK_DIVIDE:
                case TOK_MULTIPLY:
                    return OPERAND_ARITHMETIC;
                case TOK_KEY_NULL:
                    return OPERAND_NULL;
                default:
                    throw new InvalidSelectorException("Invalid selector syntax");
            }
        }

        else if (operand instanceof TibjmsxSelectorToken) {
            TibjmsxSelectorToken   token;

            token = (TibjmsxSelectorToken)operand;
            type  = token.type;

            switch (type) {
                case TOK_NAME:
                    // A header name such as JMSPriority reports its category, here number, so the
                    // checks treat it like a literal of that type; a name whose operandType is
                    // still OPERAND_UNKNOWN counts as an identifier of unknown type.
                    if (token.operandType != OPERAND_UNKNOWN) {
                        return token.operandType;
                    }
                    return OPERAND_IDENTIFIER;
                case TOK_KEY_TRUE:
                case TOK_KEY_FALSE:
                    return OPERAND_LOGICAL;
                case TOK_STRING:
                    return OPERAND_STRING;
                case TOK_NUMBER_INTEGER:
                case TOK_NUMBER_FLOAT:
                    return OPERAND_NUMBER;
                case TOK_KEY_NULL:
                    return OPERAND_NULL;

                default:
                    throw new InvalidSelectorException("Invalid selector syntax", _poserr + (token.position + 1));
            }
        }
        else {
            throw new InvalidSelectorException("Invalid selector syntax");
        }
    }

    /**
     * True only for integer or float literal tokens, the operands that folding and numeric
     * comparison can compute with.
     */
    boolean isNumberLiteral(Object obj) 
    {
        if (obj != null && obj instanceof TibjmsxSelectorToken) {
            switch (((TibjmsxSelectorToken)obj).type) {
                case TOK_NUMBER_FLOAT:
                case TOK_NUMBER_INTEGER:
                    return true;
            }
        }
        return false;
    }

    /**
     * Finishes an operation after split: a one-element operand Vector is unwrapped, a longer one
     * is split as arithmetic, the right side of IN is checked as a string list, and nested
     * operations are processed recursively. BETWEEN must end up with an AND operation on its
     * right, which collapseOperation relies on to expand it.
     */
    void processOperation(Operation operation) 
        throws InvalidSelectorException
    {
        // The operands can be:
        // 1. Operation -- consisting of op and two operands, each
        // 2. EXPRESSION -- list of operands, hopefully more than one
        // 3. TOKEN

        if (operation.left instanceof Vector) {
            Vector vector = (Vector)operation.left;
            if (vector.size() == 1) {
                operation.left = vector.elementAt(0);
            }
            else {
                operation.left  = splitArithmetic(vector);
            }
        }

        if (operation.op == TOK_KEY_IN) {
            // Process right part of the IN operation
            operation.right = processRightSideOfIn(operation.right);
        }
        else {
            if (operation.right instanceof Vector) {
                Vector vector = (Vector)operation.right;
                if (vector.size() == 1) {
                    operation.right = vector.elementAt(0);
                }
                else {
                    operation.right = splitArithmetic(vector);
                }
            }
        }

        if (operation.left != null && operation.left instanceof Operation) {
            processOperation((Operation)operation.left);
        }
        if (operation.right != null && operation.right instanceof Operation) {
            processOperation((Operation)operation.right);
        }

        if (operation.op == TOK_KEY_BETWEEN) {
            // right part must be AND-expression for BETWEEN
            if (operation.right == null ||
                    !(operation.right instanceof Operation)) {
                throw new InvalidSelectorException("Invalid selector syntax", 
                        "Invalid right part of BETWEEN operation");
            }
            if (((Operation)operation.right).op != TOK_KEY_AND) {
                throw new InvalidSelectorException("Invalid selector syntax", 
                        "Invalid right part of BETWEEN operation");
            }
        }
    }

    /**
     * Gives 1 for TRUE, 0 for FALSE and -1 for anything that is not one of these constants,
     * including names and operations.
     */
    int getLogicalValue(Object obj) {
        if (!(obj instanceof TibjmsxSelectorToken)) return -1;

        TibjmsxSelectorToken token = (TibjmsxSelectorToken)obj;
        if (token.type == TOK_KEY_FALSE) return 0;
        if (token.type == TOK_KEY_TRUE) return 1;

        return -1;    // Invalid operand
    }

    /**
     * Gives 1 when both operands are string literal tokens with equal, case-sensitive text, 0 when
     * their text differs, and -1 when the comparison cannot be decided at parse time.
     */
    int compareStrings(Object first, Object second) {
        if (first == null || second == null) {
            return -1;
        }
        if (!(first instanceof TibjmsxSelectorToken) ||
                !(second instanceof TibjmsxSelectorToken))
        {
            return -1;
        }

        if (((TibjmsxSelectorToken)first).type != TOK_STRING ||
                ((TibjmsxSelectorToken)second).type != TOK_STRING)
        {
            return -1;
        }

        return ((String)((TibjmsxSelectorToken)first).value).equals(
                (String)((TibjmsxSelectorToken)second).value) ?
                1 : 0;
    }

    // Convert first to the class of second, if they differ, unless that
    // would drop the fraction of a decimal value
    Number promote(Number first, Number second) {
        // Converts first to the class of second so both numbers can be compared or combined as one
        // type. A null on either side returns first unchanged, as does a floating value paired
        // with an integer one. Example: promote(Long 3, Double 2.5) gives Double 3.0, while
        // promote(Double 2.5, Long 3) returns Double 2.5 unchanged.
        if (first == null || second == null) { 
            return first;
        }
        if ((first instanceof Double || first instanceof Float) &&
                !(second instanceof Double || second instanceof Float)) {
            return first;
        }

        Number ret = null;

        if (first.getClass().equals(second.getClass())) {
            return first; 
        }

        if (second instanceof Double) {
            ret = new Double(first.doubleValue());
        }
        else if (second instanceof Float) {
            ret = new Float(first.floatValue());
        }
        else if (second instanceof Long) {
            ret = new Long(first.longValue());
        }
        else if (second instanceof Integer) {
            ret = new Integer(first.intValue());
        }
        else {
            ret = first;
        }
        return ret;
    }

    /**
     * Decides equality of two number literals, or returns -1 when either side is not a literal.
     * Promoting each side against the other leaves both in the wider type: for Long 2 and Double
     * 2.0, svalue stays Double 2.0 and fvalue becomes Double 2.0, so the result is 1.
     */
    int is_equal(Object left, Object right) 
    {
        if (!(isNumberLiteral(left) && isNumberLiteral(right))) {
            return -1;
        }
        
        Number     fvalue = (Number)((TibjmsxSelectorToken)left).value;
        Number     svalue = (Number)((TibjmsxSelectorToken)right).value;

        svalue = promote(svalue, fvalue);
        fvalue = promote(fvalue, svalue);

        int ret;

        if (fvalue.equals(svalue)) {
            ret = 1;
        }
        else {
            ret = 0;
        }

        return ret;
    }

    /**
     * Orders two number literals for <, <=, > and >=, returning 1 or 0, or -1 when either side is
     * not a literal. After promotion the arithmetic is picked from the left value's class: long
     * for Integer and Long, float for Float, double otherwise. Example: 3 < 2.5 promotes both to
     * Double, compares 3.0 < 2.5 and returns 0.
     */
    int compare(int op, Object left, Object right) 
    {
        if (!(isNumberLiteral(left) && isNumberLiteral(right))) {
            return -1;
        }

        Object     fvalue = ((TibjmsxSelectorToken)left).value;
        Object     svalue = ((TibjmsxSelectorToken)right).value;
        boolean                 ret      = false;

        svalue = promote((Number)svalue, (Number)fvalue);
        fvalue = promote((Number)fvalue, (Number)svalue);

        if (fvalue instanceof Integer || fvalue instanceof Long) {
            long    lfvalue = ((Number)fvalue).longValue();
            long    lsvalue = ((Number)svalue).longValue();
            switch (op) {
                case TOK_LESS:
                    ret = lfvalue < lsvalue;
                    break;
                case TOK_LESS_THAN:
                    ret = lfvalue <= lsvalue;
                    break;
                case TOK_GREATER:
                    ret = lfvalue > lsvalue;
                    break;
                case TOK_GREATER_THAN:
                    ret = lfvalue >= lsvalue;
                    break;
                default:
                    throw new InternalError("Invalid operation in compare");
            }
        }
        else if (fvalue instanceof Float) {
            float   lfvalue = ((Number)fvalue).floatValue();
            float   lsvalue = ((Number)svalue).floatValue();
            switch (op) {
                case TOK_LESS:
                    ret = lfvalue < lsvalue;
                    break;
                case TOK_LESS_THAN:
                    ret = lfvalue <= lsvalue;
                    break;
                case TOK_GREATER:
                    ret = lfvalue > lsvalue;
                    break;
                case TOK_GREATER_THAN:
                    ret = lfvalue >= lsvalue;
                    break;
                default:
                    throw new InternalError("Invalid operation in compare");
            }
        }
        else {
            double  lfvalue = ((Number)fvalue).doubleValue();
            double  lsvalue = ((Number)svalue).doubleValue();
            switch (op) {
                case TOK_LESS:
                    ret = lfvalue < lsvalue;
                    break;
                case TOK_LESS_THAN:
                    ret = lfvalue <= lsvalue;
                    break;
                case TOK_GREATER:
                    ret = lfvalue > lsvalue;
                    break;
                case TOK_GREATER_THAN:
                    ret = lfvalue >= lsvalue;
                    break;
                default:
                    throw new InternalError("Invalid operation in compare");
            }
        }

        return ret ? 1 : 0;
    }

    /**
     * Folds a binary arithmetic operation on two number literals into a new literal token at the
     * operation's position, or returns null when either side is not a literal so the operation
     * stays in the tree. Values are promoted to a common class first, so 7 / 2 gives the integer 3
     * while 7 / 2.0 gives 3.5.
     */
    TibjmsxSelectorToken perform(Operation   operation, 
            int         op, 
            Object      left, 
            Object      right) 
        throws InvalidSelectorException
    {
        if (!(isNumberLiteral(left) && isNumberLiteral(right))) {
            return null;
        }

        Number     fvalue = (Number)((TibjmsxSelectorToken)left).value;
        Number     svalue = (Number)((TibjmsxSelectorToken)right).value;
        Number                  result = null;

        svalue = promote(svalue, fvalue);
        fvalue = promote(fvalue, svalue);

        if (svalue == null) {
            if (op == TOK_PLUS) {
                return null;
            }
            // This is unary case
            if (fvalue instanceof Double) {
                result = new Double(-fvalue.doubleValue());
            }
            else if (fvalue instanceof Float) {
                result = new Float(-fvalue.floatValue());
            }
            else if (fvalue instanceof Long) {
                result = new Long(-fvalue.longValue());
            }
            else if (fvalue instanceof Integer) {
                result = new Integer(-fvalue.intValue());
            }
            else {
                throw new InternalError("Invalid number object");
            }
        }
        else {

        switch (op) {
            case TOK_PLUS:
                if (fvalue instanceof Double) {
                    result = new Double(fvalue.doubleValue() + svalue.doubleValue());
                }
                else if (fvalue instanceof Float) {
                    result = new Float(fvalue.floatValue() + svalue.floatValue());
                }
                else if (fvalue instanceof Long) {
                    result = new Long(fvalue.longValue() + svalue.longValue());
                }
                else if (fvalue instanceof Integer) {
                    result = new Integer(fvalue.intValue() + svalue.intValue());
                }
                break;

            case TOK_MINUS:
                if (fvalue instanceof Double) {
                    result = new Double(fvalue.doubleValue() - svalue.doubleValue());
                }
                else if (fvalue instanceof Float) {
                    result = new Float(fvalue.floatValue() - svalue.floatValue());
                }
                else if (fvalue instanceof Long) {
                    result = new Long(fvalue.longValue() - svalue.longValue());
                }
                else if (fvalue instanceof Integer) {
                    result = new Integer(fvalue.intValue() - svalue.intValue());
                }
                break;
            case TOK_MULTIPLY:
                if (fvalue instanceof Double) {
                    result = new Double(fvalue.doubleValue() * svalue.doubleValue());
                }
                else if (fvalue instanceof Float) {
                    result = new Float(fvalue.floatValue() * svalue.floatValue());
                }
                else if (fvalue instanceof Long) {
                    result = new Long(fvalue.longValue() * svalue.longValue());
                }
                else if (fvalue instanceof Integer) {
                    result = new Integer(fvalue.intValue() * svalue.intValue());
                }
                break;
            case TOK_DIVIDE:
                // Both 0 and 0.0 count as zero because the test uses doubleValue.
                if (svalue.doubleValue() == 0.0) {
                    throw new InvalidSelectorException("Division by zero", 
                            _poserr + (operation.position + 1));
                }
                if (fvalue instanceof Double) {
                    result = new Double(fvalue.doubleValue() / svalue.doubleValue());
                }
                else if (fvalue instanceof Float) {
                    result = new Float(fvalue.floatValue() / svalue.floatValue());
                }
                else if (fvalue instanceof Long) {
                    result = new Long(fvalue.longValue() / svalue.longValue());
                }
                else if (fvalue instanceof Integer) {
                    result = new Integer(fvalue.intValue() / svalue.intValue());
                }
                break;
        }

        }
        // Float and Double results become FLOAT tokens and Long and Integer results INTEGER
        // tokens, matching the two number encodings writeToken supports.
        if (result instanceof Double) {
            return new TibjmsxSelectorToken(operation.position, 
                    TOK_NUMBER_FLOAT, result);
        }
        else if (result instanceof Float) {
            return new TibjmsxSelectorToken(operation.position, 
                    TOK_NUMBER_FLOAT, result);
        }
        else if (result instanceof Long) {
            return new TibjmsxSelectorToken(operation.position, 
                    TOK_NUMBER_INTEGER, result);
        }
        else if (result instanceof Integer) {
            return new TibjmsxSelectorToken(operation.position, 
                    TOK_NUMBER_INTEGER, result);
        }
        else {
            throw new InternalError("Invalid operation in perform arithmetic");
        }
    }

    /**
     * Type-checks = or <> (not is true for <>) and folds it when both sides are constants of one
     * kind: two string literals, two number literals, or two TRUE/FALSE tokens. Returns a TRUE or
     * FALSE token, or null to keep the operation. Example: 'a' <> 'b' gets 0 from compareStrings,
     * which not flips to 1, so TRUE is returned.
     */
    Object check_op_equal(boolean not, Operation operation) 
        throws InvalidSelectorException
    {
        Object  left      = operation.left;
        Object  right     = operation.right;
        int     type1, type2;

        type1 = getOperandType(left);
        type2 = getOperandType(right);
        
        int     ires;
 
        switch (type1) {
            // A name compared with NULL is rejected; any other right side is allowed, because the
            // name's type is not known here.
            case OPERAND_IDENTIFIER:
                switch (type2) {
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                }
                break;
            case OPERAND_STRING:
                switch (type2) {
                    case OPERAND_ARITHMETIC:
                    case OPERAND_NUMBER:
                    case OPERAND_LOGICAL:
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                    case OPERAND_STRING:
                        ires = compareStrings(left, right);
                        if (ires < 0) return null;

                        if (not) {
                            ires = ires == 0 ? 1 : 0;
                        }
                        if (ires == 1) {
                            return new TibjmsxSelectorToken(TOK_KEY_TRUE);
                        }
                        return new TibjmsxSelectorToken(TOK_KEY_FALSE);
                }
                break;
            case OPERAND_NUMBER:
                switch (type2) {
                    case OPERAND_STRING:
                    case OPERAND_LOGICAL:
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                    case OPERAND_NUMBER:
                        // Literal pairs fold here; a number-typed header against a number, as in
                        // JMSPriority = 4, gets -1 from is_equal because the left side is a name,
                        // and the operation is kept.
                        ires = is_equal(left, right);
                        if (ires < 0) return null;

                        if (not) {
                            ires = ires == 0 ? 1 : 0;
                        }
                        if (ires == 1) {
                            return new TibjmsxSelectorToken(TOK_KEY_TRUE);
                        }
                        return new TibjmsxSelectorToken(TOK_KEY_FALSE);
                }
                break;
            case OPERAND_LOGICAL:
                switch (type2) {
                    case OPERAND_STRING:
                    case OPERAND_ARITHMETIC:
                    case OPERAND_NUMBER:
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                    case OPERAND_LOGICAL:
                        // Fast check for TRUE/FALSE
                        int lvalue, rvalue;
                        lvalue = getLogicalValue(left);
                        rvalue = getLogicalValue(right);
                        if (lvalue >= 0 && rvalue >= 0) {
                            ires = lvalue == rvalue ? 1 : 0;
                            if (not) {
                                ires = ires == 0 ? 1 : 0;
                            }
                            if (ires != 0) {
                                return new TibjmsxSelectorToken(TOK_KEY_TRUE);
                            }
                            return new TibjmsxSelectorToken(TOK_KEY_FALSE);
                        }
                        break;
                }
                break;
            case OPERAND_ARITHMETIC:
                switch (type2) {
                    case OPERAND_STRING:
                    case OPERAND_LOGICAL:
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                }
                break;
            // NULL on the left of an equality test is an error in every case.
            case OPERAND_NULL:
                throw new InvalidSelectorException("Invalid selector syntax", 
                        _poserr + (operation.position + 1));
            case OPERAND_UNKNOWN:
                break;
        }
        return null;
    }

    /**
     * Type-checks <, <=, > and >=: a string or TRUE/FALSE on the left is refused, NULL is refused
     * on either side, and two number literals fold to TRUE or FALSE. Returns null to keep the
     * operation.
     */
    Object check_op_compare(Operation operation)
        throws InvalidSelectorException
    {
        Object  left      = operation.left;
        Object  right     = operation.right;
        int     type1, type2;

        type1 = getOperandType(left);
        type2 = getOperandType(right);
        
        int         ires;
 
        switch (type1) {
            case OPERAND_IDENTIFIER:
                switch (type2) {
                    case OPERAND_STRING:
                    case OPERAND_LOGICAL:
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                }
                break;
            case OPERAND_STRING:
                ex("Invalid comparison operation", operation);
                break;
            case OPERAND_NUMBER:
                switch (type2) {
                    case OPERAND_STRING:
                    case OPERAND_LOGICAL:
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                    case OPERAND_NUMBER:
                        ires = compare(operation.op, left, right);
                        if (ires < 0) return null;

                        if (ires == 1) {
                            return new TibjmsxSelectorToken(TOK_KEY_TRUE);
                        }
                        return new TibjmsxSelectorToken(TOK_KEY_FALSE);
                }
                break;
            case OPERAND_LOGICAL:
                ex("Invalid comparison operation", operation);
                break;
            case OPERAND_ARITHMETIC:
                switch (type2) {
                    case OPERAND_STRING:
                    case OPERAND_LOGICAL:
                    case OPERAND_NULL:
                        ex("Invalid comparison operation", operation);
                        break;
                }
                break;
            case OPERAND_NULL:
                throw new InvalidSelectorException("Invalid selector syntax", 
                        _poserr + (operation.position + 1));
            case OPERAND_UNKNOWN:
                break;
        }
        return null;
    }

    /**
     * Type-checks + - * / and folds two number literals through perform. NULL is refused on the
     * left and, except for + and -, on the right; a unary minus has a null right operand and so
     * passes. Strings and TRUE/FALSE are refused on either side, and a literal zero divisor is
     * refused, so a / 0 fails at parse time.
     */
    Object check_op_arithmetic(Operation operation)
        throws InvalidSelectorException
    {
        Object  left    = operation.left;
        Object  right   = operation.right;

        int type1 = getOperandType(left);
        int type2 = getOperandType(right);

        if (type1 == OPERAND_NULL ||
                (type2 == OPERAND_NULL && 
                operation.op != TOK_PLUS &&
                operation.op != TOK_MINUS)
           )
        {
            ex("Arithmetic with NULL detected, selector is always false",
                operation);
        }

        if (type1 == OPERAND_STRING || type1 == OPERAND_LOGICAL ||
                type2 == OPERAND_STRING || type2 == OPERAND_LOGICAL)
        {
            ex("Invalid arithmetic operation, selector is always false", 
                    operation);
        }
        if (type2 == OPERAND_NUMBER && right instanceof TibjmsxSelectorToken && 
            operation.op == TOK_DIVIDE) 
        {
            TibjmsxSelectorToken token;
            token = (TibjmsxSelectorToken)right;
            if (((Number)token.value).doubleValue() == 0.0) {
                throw new InvalidSelectorException("Division by zero", 
                        _poserr + (token.position + 1));
            }
        }
         
        // Only a number-literal left side can fold; perform returns null when the right side is
        // not also a literal.
        switch (type1) {
            case OPERAND_NUMBER:
                switch (type2) {
                    case OPERAND_NUMBER:
                    case OPERAND_NULL:
                        TibjmsxSelectorToken token;
                        token = perform(operation, operation.op, left, right);
                        if (token == null) return null;
                        return token;
                }
                break;
        }
        return null;
    }

    /**
     * Folds NOT, AND and OR over TRUE/FALSE constants and type-checks the rest. NOT looks only at
     * its single operand. AND with any FALSE side is FALSE and OR with any TRUE side is TRUE, even
     * when the other side is unknown; with one neutral constant (TRUE for AND, FALSE for OR) the
     * other operand is returned in place of the operation, so TRUE AND flag reduces to the name
     * token flag.
     */
    Object check_op_logical(Operation operation)
        throws InvalidSelectorException
    {
        Object  left      = operation.left;
        Object  right     = operation.right;
        int     op        = operation.op;
        int     type1, type2;
        int     logval1;
        int     logval2;

        type1 = getOperandType(left);
        logval1 = getLogicalValue(left);
        
        if (op == TOK_KEY_NOT) {
            if (logval1 == 1) {
                return new TibjmsxSelectorToken(TOK_KEY_FALSE);
            }
            if (logval1 == 0) {
                return new TibjmsxSelectorToken(TOK_KEY_TRUE);
            }
            return null;
        }

        type2 = getOperandType(right);
        logval2 = getLogicalValue(right);

        if (op == TOK_KEY_AND) {
            if (logval1 == 0 || logval2 == 0) {
                // False always
                return new TibjmsxSelectorToken(TOK_KEY_FALSE);
            }
            if (logval1 == 1 && logval2 == 1) {
                return new TibjmsxSelectorToken(TOK_KEY_TRUE);
            }
        }
        else {
            // We know that op is TOK_KEY_OR here
            if (logval1 == 1 || logval2 == 1) {
                return new TibjmsxSelectorToken(TOK_KEY_TRUE);
            }
            if (logval1 == 0 && logval2 == 0) {
                return new TibjmsxSelectorToken(TOK_KEY_FALSE);
            }
        }
         
        // Operands that are not constants must be names or logical expressions; numbers, strings,
        // arithmetic and NULL are refused, so a AND 1 fails.
        switch (type1) {
            case OPERAND_IDENTIFIER:
            case OPERAND_LOGICAL:
                switch (type2) {
                    case OPERAND_IDENTIFIER:
                    case OPERAND_LOGICAL:
                        break;
                    case OPERAND_NUMBER:
                    case OPERAND_STRING:
                    case OPERAND_ARITHMETIC:
                    case OPERAND_NULL:
                        ex("Invalid logical operation", operation);
                        break;
                }
                break;

            case OPERAND_NUMBER:
            case OPERAND_STRING:
            case OPERAND_ARITHMETIC:
            case OPERAND_NULL:
                ex("Invalid logical operation", operation);
                break;
            case OPERAND_UNKNOWN:
                break;
        }

        if (op == TOK_KEY_AND) {
            // A AND B: one is TRUE
            if (logval1 == 1) return right;
            if (logval2 == 1) return left;
        }
        else {
            // A OR B: one is FALSE
            if (logval1 == 0) return right;
            if (logval2 == 0) return left;
        }

        // Cannot be reduced: just return null
        return null;
    }

    /**
     * IN needs a name or string on the left and the string list built by processRightSideOfIn on
     * the right; nothing is folded.
     */
    Object check_op_in(Operation operation) 
        throws InvalidSelectorException
    {
        Object  left      = operation.left;
        Object  right     = operation.right;
        int                     type1;

        type1 = getOperandType(left);
        if (type1 != OPERAND_IDENTIFIER &&
            type1 != OPERAND_STRING) 
        {
            ex("Invalid left side of IN operator", operation);
        }
        if (!(right instanceof Vector)) {
            ex("Invalid right side of IN operator", operation);
        }
        return null;
    }

    /**
     * LIKE checks only its left side, which must be a name or string; the pattern was already
     * checked in processVector.
     */
    Object check_op_like(Operation operation) 
        throws InvalidSelectorException
    {
        Object  left      = operation.left;
        int                     type1;

        type1 = getOperandType(left);
        if (type1 != OPERAND_IDENTIFIER &&
            type1 != OPERAND_STRING) 
        {
            ex("Invalid left side of LIKE operator", operation);
        }
        return null;
    }

    /**
     * IS needs a name token on the left and the NULL keyword on the right. A header name typed as
     * string passes both left-side tests, while one typed as number, such as JMSPriority, fails
     * the first.
     */
    Object check_op_is(Operation operation) 
        throws InvalidSelectorException
    {
        Object  left      = operation.left;
        Object  right     = operation.right;
        int                     type1;
        int                     nameType = 0;

        if (left instanceof TibjmsxSelectorToken) {
            nameType = ((TibjmsxSelectorToken)left).type;
        }
        type1 = getOperandType(left);
        if (type1 != OPERAND_IDENTIFIER &&
            type1 != OPERAND_STRING) 
        {
            ex("Invalid left side of IS operator", operation);
        }
        if (nameType != TOK_NAME && type1 != OPERAND_IDENTIFIER) {
            ex("Invalid left side of IS operator", operation);
        }
        if (!(right instanceof TibjmsxSelectorToken)) {
            ex("Invalid right side of IS operator", operation);
        }
        if (((TibjmsxSelectorToken)right).type != TOK_KEY_NULL) {
            ex("Invalid right side of IS operator", operation);
        }
        return null;
    }

    //
    // This method checks if either one, or both operands can be
    // evaluated instantly. For instance, it would return TRUE
    // if result of the expression is known. If it cannot, the
    // operation itself is returned.
    //
    Object collapseOperation(Operation operation) 
        throws InvalidSelectorException
    {
        // Bottom-up simplification. BETWEEN is first rewritten into two comparisons, then both
        // children are collapsed so their constants reach this level, then the operator's check
        // method validates operand types and may fold the node. Returns the folded token or
        // surviving operand, or the operation itself when nothing folds. Example: (1 + 2) = 3
        // folds PLUS into the literal 3 and then EQUAL into TRUE.
        Object                  obj;
        int                     type1, type2;
         

        //
        // Expand BETWEEN into a list of operations
        //
        if (operation.op == TOK_KEY_BETWEEN) {
            // right part of operation is AND-operation, enforced earlier
            int     op2, op3, op4;

            // x BETWEEN y AND z becomes x >= y AND x <= z, and x NOT BETWEEN y AND z becomes x < y
            // OR x > z, since GREATER_THAN means >= and LESS_THAN means <=.
            op2 = operation.not ? TOK_LESS     : TOK_GREATER_THAN;
            op3 = operation.not ? TOK_GREATER  : TOK_LESS_THAN;
            op4 = operation.not ? TOK_KEY_OR   : TOK_KEY_AND;

            type1 = getOperandType(operation.left);
            switch (type1) {
                case OPERAND_LOGICAL:
                case OPERAND_NULL:
                case OPERAND_STRING:
                    ex("Invalid logical operation", operation);
                    break;
            }
            if (!(operation.right instanceof Operation)) {
                ex("Invalid syntax of BETWEEN operation", operation);
            }
            Operation op_and = (Operation)operation.right;
            if (op_and.op != TOK_KEY_AND) {
                ex("Invalid syntax of BETWEEN operation", operation);
            }

            type1 = getOperandType(op_and.left);
            type2 = getOperandType(op_and.right);
            if (!(type1 == OPERAND_NUMBER || type1 == OPERAND_ARITHMETIC ||
                        type1 == OPERAND_NULL || type1 == OPERAND_IDENTIFIER)) {
                ex("Invalid operand of BETWEEN operation", op_and.left);
            }
            if (!(type2 == OPERAND_NUMBER || type2 == OPERAND_ARITHMETIC ||
                        type2 == OPERAND_NULL || type2 == OPERAND_IDENTIFIER)) {
                ex("Invalid operand of BETWEEN operation", op_and.right);
            }

            //
            // A NULL bound makes the result constant
            //
            if (type1 == OPERAND_NULL || type2 == OPERAND_NULL) {
                // BETWEEN with a NULL bound folds to FALSE, and NOT BETWEEN to TRUE.
                if (operation.not) {
                    return new TibjmsxSelectorToken(TOK_KEY_TRUE);
                }
                else {
                    return new TibjmsxSelectorToken(TOK_KEY_FALSE);
                }
            }

            //
            // Now, we just need to add this AND as operation
            // x BETWEEN y AND z := (x >= y AND x <= z)
            //
            Operation op_first;
            Operation op_second;
            // Both new comparisons share the same left operand object, and all three new nodes get
            // the between flag, so writeOperationOperation sets OPERATION_WAS_BETWEEN on each.
            op_first = new Operation(
                    op2, operation.left, op_and.left, op_and.position);
            op_second = new Operation(
                    op3, operation.left, op_and.right, op_and.position);
            op_and = new Operation(
                    op4, op_first, op_second, operation.position);
            op_and.between = true;
            op_second.between = true;
            op_first.between  = true;

            operation = op_and;
        }

        //
        // process operands
        //
        if (operation.left instanceof Operation) {
            // Children are collapsed first, and their result, a folded token, a surviving operand
            // or the operation itself, replaces them.
            obj = collapseOperation((Operation)operation.left);
            operation.left = obj;
        }
        if (operation.right instanceof Operation) {
            obj = collapseOperation((Operation)operation.right);
            operation.right = obj;
        }

        //
        // process operator
        //
        obj = null;
        switch (operation.op) {
            case TOK_PLUS:
            case TOK_MINUS:
            case TOK_MULTIPLY:
            case TOK_DIVIDE: {
                obj = check_op_arithmetic(operation);
                break;
            }
            case TOK_KEY_AND:
            case TOK_KEY_OR:
                obj = check_op_logical(operation);
                break;
            case TOK_KEY_NOT:
                obj = check_op_logical(operation);
                break;
            case TOK_EQUAL:
            case TOK_NOT_EQUAL:
                obj = check_op_equal(operation.op == TOK_NOT_EQUAL, operation);
                break;
            case TOK_LESS:
            case TOK_LESS_THAN:
            case TOK_GREATER:
            case TOK_GREATER_THAN:
                obj = check_op_compare(operation);
                break;
            case TOK_KEY_IN :
                obj = check_op_in(operation);
                break;
            case TOK_KEY_IS :
                obj = check_op_is(operation);
                break;
            case TOK_KEY_LIKE :
                obj = check_op_like(operation);
                break;
            // BETWEEN cannot reach this switch, because the block above replaced it by an AND or
            // OR node.
            case TOK_KEY_BETWEEN :
                throw new InvalidSelectorException("Invalid selector syntax");
            default:
                throw new InvalidSelectorException("Invalid selector syntax");
        }

        // A null from a check means nothing folded, so the operation is kept with its collapsed
        // children.
        if (obj == null) {
            return operation;
        }
        return obj;
    }

    /**
     * Build the expression tree of this selector. Must be called again
     * in case the selector changes, before calling {@link #getWire()}
     * to be able to return the wire representation of this selector.
     * 
     * @throws InvalidSelectorException if the selector has problems.
     */

    public void buildTree() throws InvalidSelectorException {
        // Runs the whole pipeline over root: grouping parentheses, rewriting IS, IN and LIKE,
        // flattening, splitting by precedence, finishing operands and collapsing constants, then
        // stores the outcome in expressionTree. A null or blank selector, or one left with no
        // tokens such as (), returns without touching expressionTree.
        try {
            if (selector == null ||
                    selector.length() == 0)  
            {
                return;
            }
            
            // root is can be either EXPRESSION, or, in the case of new
            // selector (after tokenization), root is null
            processParenthesis();
 
            if (root == null) {
                expressionTree = null;
                return;
            }
    
            Vector  tokens;
            Object  result;
    
            if (!(root.value instanceof Vector)) {
                throw new InvalidSelectorException(
                    "Invalid selector", 
                    "Selector can not be evaluated");
            }
    
            tokens  = (Vector)root.value;
            if (tokens.size() == 0) {
                return;
            }
    
            processVector(tokens);
    
            Operation   operation;
            result  = lift(tokens);
    
            if (result instanceof Vector) {
                operation = split((Vector)result);
            }
            else if (result instanceof TibjmsxSelectorToken) {
                // A lone token, such as the name flag or the keyword TRUE, is treated as token =
                // TRUE; TRUE alone therefore folds to a TRUE constant.
                operation = new Operation(
                        TOK_EQUAL,
                        result,
                        new TibjmsxSelectorToken(TOK_KEY_TRUE),
                        ((TibjmsxSelectorToken)result).position);
            }
            else {
                operation = (Operation)result;
            }
    
            // A list with no logical or comparison operator, such as 1 + 2, splits to null and is
            // rejected.
            if (operation == null) {
                throw new InvalidSelectorException("Invalid syntax", "Selector can not be evaluated: no operations");
            }
    
            processOperation(operation);
    
            // Now, we need to check for operands to decide of something
            // can be optimized right away and remove the computation later
            // on
            Object obj = collapseOperation(operation);

            //
            // If the expression can be computed to a constant, then
            // we should substitute the constant right here; otherwise,
            // collapseOperation returns the operation
            //
            if (obj == null || obj == operation || (obj instanceof Operation)) {
                // normal expression: proceed further
            }
            else if (obj instanceof TibjmsxSelectorToken) {
                // A folded constant must be TRUE or FALSE; a name that survives folding, as in
                // TRUE AND flag, is compared with TRUE, and any other constant is an error.
                TibjmsxSelectorToken    token = (TibjmsxSelectorToken)obj;
                if (token.type != TOK_KEY_FALSE &&
                        token.type != TOK_KEY_TRUE) 
                {
                    // if this is name, compare it with TRUE
                    if (token.type == TOK_NAME) {
                        obj = new Operation (
                            TOK_EQUAL,
                            token,
                            new TibjmsxSelectorToken(TOK_KEY_TRUE),
                            token.position);
                    }
                    else {
                        throw new InvalidSelectorException("Invalid selector syntax");
                    }
                }
            }
            else {
                throw new InvalidSelectorException("Invalid selector syntax");
            }
            
            expressionTree = obj;
        }
        catch (Exception e) {
            // Other failures, such as a ClassCastException when an operand sits where a token is
            // expected, are reported as InvalidSelectorException with the cause linked.
            if (e instanceof InvalidSelectorException) {
                throw (InvalidSelectorException)e;
            }
            InvalidSelectorException ise = new InvalidSelectorException("Invalid selector syntax");
            ise.setLinkedException(e);
            throw ise;
        }
    }
    
    /**
     * Get the evaluation result of this selector. This method must be called
     * <b>after</b> {@link #buildTree()}.
     * <p>This method is intended to help optimized and avoid further processing
     * in case the expression can be evaluated to a constant.
     * 
     * @return as appropriate:
     * <ul>
     * <li><code>TibjmsxSelector.TOK_KEY_FALSE</code> - the expression is
     * evaluated to false
     * <li><code>TibjmsxSelector.TOK_KEY_TRUE</code> - the expression is
     * evaluated to true
     * <li><code>TibjmsxSelector.TOK_EXPRESSION</code> - the expression cannot
     * be evaluated until runtime
     * </ul>
     */
    public int getSelectorExpressionType() {
        // TOK_ZERO when no tree exists, as for an empty selector or before buildTree has run;
        // TOK_EXPRESSION when an operation must be evaluated per message; TOK_KEY_TRUE or
        // TOK_KEY_FALSE when the selector folded to a constant.
        if (expressionTree == null) {
            return TOK_ZERO;
        }
        if (expressionTree instanceof Operation) {
            return TOK_EXPRESSION;
        }
        else if (expressionTree instanceof TibjmsxSelectorToken) {
            TibjmsxSelectorToken tt = (TibjmsxSelectorToken)expressionTree;
            if (tt.type == TOK_KEY_FALSE ||
                tt.type == TOK_KEY_TRUE) 
            {
                return tt.type;
            }
        }
        return TOK_ZERO;
    }
    
    
    /*
     * Serialization
     */
    
    /**
     * Get the wire representation of this selector object. It is expected
     * that {@link #buildTree()} was called after the last selector change.
     * 
     * @return wire representation, or null if there is no expression tree
     * @throws InvalidSelectorException if the expression tree cannot
     *                                  be serialized
     * @throws JMSException if encountered illegal data on the selector
     *                      tree while serializing
     */

    public TibjmsxStream   getWire()
        throws InvalidSelectorException, JMSException
    {
        //
        // If the selector is empty, or represents true or false,
        // then the tree will be empty. Since the processOperation
        // call will throw exception in case the selector is invalid,
        // we know that if the tree is empty, it is valid.
        //
        if ( expressionTree == null ) {
            // Return empty stream
            return null;
        }

        // The stream starts with an int length of the encoded tree: a placeholder is written, the
        // tree follows in pre-order, and the placeholder is then overwritten with endpos -
        // startpos, which excludes the length field itself. A constant TRUE or FALSE tree is
        // written as one value operand.
        TibjmsxStream    s;
        int              patchpos, startpos, endpos;

        s = new TibjmsxStream();

        patchpos = s.curpos;
        s.writeInt(0);

        startpos = s.curpos;

        writeOperand(s, expressionTree);

        if (s.curpos == 0) {
            throw new InvalidSelectorException("Failed to serialize selector expression tree");
        }

        endpos   = s.curpos;
        // Skip end. patchpos reflects that size does not include length
        // of this integer
        s.curpos = patchpos;
        s.writeInt(endpos - startpos);
        // curpos is restored to the end so later writes append after the tree.
        s.curpos = endpos;

        return s;
    }

    /**
     * Encodes an operation as its code and flags, then the left and right operands, each with its
     * own tag byte.
     */
    void writeOperation(TibjmsxStream s, Operation operation) throws JMSException {
        writeOperationOperation(s, operation);
        writeOperand(s, operation.left);
        writeOperand(s, operation.right);
    }

    /**
     * Writes the operator code as one byte, then the flags byte holding OPERATION_NOT and
     * OPERATION_WAS_BETWEEN.
     */
    void writeOperationOperation(TibjmsxStream s, Operation operation) throws JMSException {
        s.writeByte((byte)operation.op);
        int     flags = 0;
        if (operation.not) {
            flags |= OPERATION_NOT;
        }
        if (operation.between) {
            flags |= OPERATION_WAS_BETWEEN;
        }
        // Flags are  here....
        s.writeByte((byte)flags);
    }

    /**
     * Every operand starts with a tag byte: OPERAND_TYPE_NULL with nothing after it,
     * OPERAND_TYPE_OPERATION followed by the operation, or OPERAND_TYPE_VALUE followed by a token
     * or IN list.
     */
    void writeOperand(TibjmsxStream s, Object operand) throws JMSException {
        if (operand == null) {
            // Indicate that doesn't exist
            s.writeByte(OPERAND_TYPE_NULL);
            return;
        }

        if (operand instanceof Operation) {
            s.writeByte(OPERAND_TYPE_OPERATION);
            writeOperation(s, (Operation)operand);
            return;
        }
        s.writeByte(OPERAND_TYPE_VALUE);
        writeValue(s, operand);
    }

    /**
     * Values are tokens or, for the right side of IN, a Vector of string tokens; any other object
     * fails serialization.
     */
    void writeValue(TibjmsxStream s, Object operand) throws JMSException {
        if (operand == null) {
            // In theory it sould not happen
            s.writeByte(OPERAND_TYPE_NULL);
            return;
        }

        if (operand instanceof TibjmsxSelectorToken) {
            writeToken(s, (TibjmsxSelectorToken)operand);
            return;
        }

        if (operand instanceof Vector) {
            writeVector(s, (Vector) operand);
            return;
        }
        
        throw new InvalidSelectorException(
                "Invalid value detected while serializing selector");
    }

    /**
     * Writes the IN_ARRAY marker, the element count as a variable-length long, then each string;
     * anything other than a string token in the list is an error.
     */
    void writeVector(TibjmsxStream s, Vector operand) 
        throws InvalidSelectorException, JMSException
    {
        Vector vector= (Vector) operand;
        // IN list of string literals
        s.writeByte(TOK_IN_ARRAY);
        s.writeVarLong(vector.size());
        for (int i = 0; i < vector.size(); i++) {
            Object obj = vector.elementAt(i);
            if (!(obj instanceof TibjmsxSelectorToken)) {
                throw new InvalidSelectorException(
                        "Invalid object detected while serializing selector");
            }
            TibjmsxSelectorToken    token= 
                (TibjmsxSelectorToken)vector.elementAt(i);
            if (token.type != TOK_STRING) {
                throw new InvalidSelectorException(
                        "Invalid vector token detected while serializing selector");
            }

            s.writeString(((String) token.value));
        }
    }


    /**
     * Writes the token type byte and a payload that depends on it: nothing for NULL, TRUE and
     * FALSE; flags, operand category and property id bytes plus the text for a name; a flags byte
     * and the text for a string, plus a short escape index when HAS_ESCAPE is set; a long for
     * integers; a double for floats. Other types, such as an EXPRESSION left in the tree, are
     * rejected.
     */
    void writeToken(TibjmsxStream s, TibjmsxSelectorToken token) 
        throws JMSException
    {
        s.writeByte((byte)token.type);
        switch (token.type) {
        case TOK_KEY_NULL :
        case TOK_KEY_TRUE :
        case TOK_KEY_FALSE :
            break;

        case TOK_NAME:
            // Writing out the flags, 1 byte
            s.writeByte((byte)token.flags);
            // Writing out the operand type, 1 byte
            s.writeByte((byte)token.operandType);
            // Writing out ID or ZERO, 1 byte
            s.writeByte((byte)token.propertyId);
            s.writeString((String)token.value);
            break;

        case TOK_STRING:
            // Writing out the flags, 1 byte
            s.writeByte((byte)token.flags);
            s.writeString((String)token.value);
            
            // The escape index is present only when the flag is set, so a reader must test the
            // flag before reading it.
            if ((token.flags & TOKEN_STRING_HAS_ESCAPE) != 0) {
                s.writeShort(token.escapeIndex);
            }
 
            break;

        case TOK_NUMBER_INTEGER:
            s.writeLong(((Number)token.value).longValue());
            break;

        case TOK_NUMBER_FLOAT:
            s.writeDouble(((Number)token.value).doubleValue());
            break;

        default:
            throw new InvalidSelectorException(
                    "Invalid token type detected while serializing selector");
        }
    }

}
