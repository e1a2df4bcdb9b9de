/*
 * Parses a JMS message selector string into a checked expression tree, folds what it can ahead of
 * time, and serializes the tree to a byte stream. The constructor trims the text and tokenizes it
 * into a flat Vector of TibjmsxSelectorToken held under root. buildTree then groups parenthesized
 * runs and turns LIKE, IN and IS patterns into Operation nodes. It splits the rest by OR, AND,
 * NOT, comparisons, BETWEEN and arithmetic, checks operand kinds, expands BETWEEN and folds
 * constant sub-expressions into expressionTree. getSelectorExpressionType and getWire read only
 * expressionTree, so both see nothing until buildTree has run.
 */
package com.tibco.tibjms;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

/**
 * Each instance holds mutable scanner state and token vectors that tokenize and buildTree change
 * in place, so one instance serves one selector string: construct it, call buildTree, then read
 * the result.
 */
public class TibjmsxSelector implements TibjmsxConst {

  /**
   * Operand kinds returned by getOperandType and stored in a name token's operandType; a name
   * whose operandType is still OPERAND_UNKNOWN is reported as OPERAND_IDENTIFIER.
   */
  public static final int OPERAND_UNKNOWN = 0;
  public static final int OPERAND_IDENTIFIER = 1;
  public static final int OPERAND_STRING = 2;
  public static final int OPERAND_ARITHMETIC = 3;
  public static final int OPERAND_LOGICAL = 4;
  public static final int OPERAND_NUMBER = 5;
  public static final int OPERAND_NULL = 6;


  /**
   * Token types. These values, like the OPERATION flags, are written as single bytes by getWire,
   * so renumbering them changes the serialized form.
   */
  public static final int TOK_ZERO = 0;
  public static final int TOK_NAME = 1;
  public static final int TOK_STRING = 2;
  public static final int TOK_NUMBER_INTEGER = 3;
  public static final int TOK_NUMBER_FLOAT = 4;
  public static final int TOK_COMMA = 5;
  public static final int TOK_EQUAL = 6;
  public static final int TOK_NOT_EQUAL = 7;
  public static final int TOK_BEGIN = 8;
  public static final int TOK_END = 9;
  /**
   * TOK_LESS is '<' and TOK_LESS_THAN is '<=', and likewise TOK_GREATER is '>' and
   * TOK_GREATER_THAN is '>=', as nextToken and compare show.
   */
  public static final int TOK_LESS = 10;
  public static final int TOK_LESS_THAN = 11;
  public static final int TOK_GREATER = 12;
  public static final int TOK_GREATER_THAN = 13;
  public static final int TOK_PLUS = 14;
  public static final int TOK_MINUS = 15;
  public static final int TOK_MULTIPLY = 16;
  public static final int TOK_DIVIDE = 17;
  /**
   * A TOK_EXPRESSION token holds a Vector of tokens as its value: the root holder and each
   * parenthesized group. TOK_IN_ARRAY only tags a string list in the wire form.
   */
  public static final int TOK_EXPRESSION = 22;
  public static final int TOK_IN_ARRAY = 23;

  /**
   * Keyword types that tokenize assigns through getNameType; TOK_KEY_UNKNOWN has no entry in the
   * keyword table.
   */
  public static final int TOK_KEY_NULL = 30;
  public static final int TOK_KEY_TRUE = 31;
  public static final int TOK_KEY_FALSE = 32;
  public static final int TOK_KEY_UNKNOWN = 33;

  public static final int TOK_KEY_AND = 40;
  public static final int TOK_KEY_OR = 41;
  public static final int TOK_KEY_NOT = 42;
  public static final int TOK_KEY_IS = 43;
  public static final int TOK_KEY_IN = 44;
  public static final int TOK_KEY_BETWEEN = 45;
  public static final int TOK_KEY_LIKE = 46;
  public static final int TOK_KEY_ESCAPE = 47;

  /**
   * Bit flags in the second header byte of each serialized operation. NOT is set for negated LIKE,
   * IN and IS nodes. WAS_BETWEEN is set for the comparisons and join built when BETWEEN is
   * expanded.
   */
  static final int OPERATION_NOT = 0x01;
  static final int OPERATION_WAS_BETWEEN = 0x02;

  /**
   * Tokenizer error codes that errorText turns into messages.
   */
  public static final int TOKEN_OK = 0;
  public static final int TOKEN_STRING_NOT_TERMINATED = 1;
  public static final int TOKEN_NOT_TERMINATED = 2;
  public static final int TOKEN_INVALID_SYNTAX = 3;

  /**
   * nextToken and readStringLiteral give a name or string either ASCII or UNICODE by assignment,
   * not by OR. HAS_ESCAPE is OR-ed in later for a LIKE pattern that contains its escape character.
   */
  public static final int TOKEN_STRING_ASCII = 0x01;
  public static final int TOKEN_STRING_UNICODE = 0x02;
  public static final int TOKEN_STRING_HAS_ESCAPE = 0x04;

  /**
   * Maps a token type to a label padded to eight characters so token dumps line up. Types with no
   * case, such as TOK_ZERO or TOK_IN_ARRAY, get the question-mark label.
   */
  public static String getTypeName (int type) {
    switch (type) {
      case TOK_NAME:         return "NAME    ";
      case TOK_NUMBER_INTEGER:      return "NUM-INT ";
      case TOK_NUMBER_FLOAT:      return "NUM-REAL";
      case TOK_COMMA:         return "COMMA   ";
      case TOK_NOT_EQUAL:         return "NOT_EQ  ";
      case TOK_EQUAL:         return "EQUAL   ";
      case TOK_STRING:        return "STRING  ";
      case TOK_LESS:          return "LESS    ";
      case TOK_GREATER:          return "GREATER ";
      case TOK_LESS_THAN:        return "LESS_TH ";
      case TOK_GREATER_THAN:        return "GREAT-TH";
      case TOK_BEGIN:         return "BEGIN   ";
      case TOK_END:           return "END     ";
      case TOK_PLUS:         return "PLUS    ";
      case TOK_MINUS:         return "MINUS   ";
      case TOK_MULTIPLY:         return "MULTIPLY";
      case TOK_DIVIDE:         return "DIVIDE  ";
      case TOK_EXPRESSION:         return "EXPRESSN";

      case TOK_KEY_NULL:  return "Key-NULL";
      case TOK_KEY_TRUE:  return "Key-TRUE";
      case TOK_KEY_FALSE:  return "Key-FALS";

      case TOK_KEY_AND:  return "Key-AND ";
      case TOK_KEY_OR:  return "Key-OR  ";
      case TOK_KEY_NOT:  return "Key-NOT ";

      case TOK_KEY_IS:  return "Key-IS  ";
      case TOK_KEY_IN:  return "Key-IN  ";
      case TOK_KEY_BETWEEN:  return "Key-BETW";
      case TOK_KEY_LIKE:  return "Key-LIKE";
      case TOK_KEY_ESCAPE:  return "Key-ESC ";

      default:
        return "????    ";
    } // switch
  }

  /**
   * Readable operator name for messages; an unknown code keeps its number in the text, so 99 gives
   * '???(99)'.
   */
  static String getOperationName (int op) {
    switch (op) {
      case TOK_EQUAL:
        return "EQUAL";

      case TOK_NOT_EQUAL:
        return "NOT EQUAL";

      case TOK_LESS:
        return "LESS";

      case TOK_LESS_THAN:
        return "LESS-THAN";

      case TOK_GREATER:
        return "GREATER";

      case TOK_GREATER_THAN:
        return "GREATER-THAN";

      case TOK_PLUS:
        return "PLUS";

      case TOK_MINUS:
        return "MINUS";

      case TOK_MULTIPLY:
        return "MULTIPLY";

      case TOK_DIVIDE:
        return "DIVIDE";

      case TOK_KEY_AND:
        return "AND";

      case TOK_KEY_OR:
        return "OR";

      case TOK_KEY_NOT:
        return "NOT";

      case TOK_KEY_BETWEEN:
        return "BETWEEN";

      case TOK_KEY_IS:
        return "IS";

      case TOK_KEY_IN: 
        return "IN";

      case TOK_KEY_LIKE: 
        return "LIKE";

      default:
        return "???(" + op + ")";
    }
  }

  /**
   * Only codes 1 to 3 have their own text; TOKEN_OK and any other value give the generic text.
   */
  static String errorText (int code) {
    switch (code) {
      case TOKEN_STRING_NOT_TERMINATED:
        return "String not terminated";

      case TOKEN_NOT_TERMINATED:
        return "Unexpected end";

      case TOKEN_INVALID_SYNTAX:
        return "Syntax error";

      default:
        return "Unknown error";
    }
  }

  /**
   * Keyword table entry. length repeats text.length() so getNameType can skip entries of the wrong
   * size without comparing strings.
   */
  static class Keyword {  
    String text;
    int length;
    int type;
    public Keyword (String txt, int len, int typ) {
      text = txt;
      length = len;
      type = typ;
    }
  }
  /**
   * Reserved words. A new entry shorter than KEYWORD_MIN_LEN or longer than KEYWORD_MAX_LEN also
   * needs those bounds changed, or getNameType will reject it before the table is searched.
   */
  static Keyword [] keywords = {
    new Keyword ("AND", 3, TOK_KEY_AND),
    new Keyword ("OR", 2, TOK_KEY_OR),
    new Keyword ("NOT", 3, TOK_KEY_NOT),
    new Keyword ("NULL", 4, TOK_KEY_NULL),
    new Keyword ("TRUE", 4, TOK_KEY_TRUE),
    new Keyword ("FALSE", 5, TOK_KEY_FALSE),
    new Keyword ("IS", 2, TOK_KEY_IS),
    new Keyword ("IN", 2, TOK_KEY_IN),
    new Keyword ("BETWEEN", 7, TOK_KEY_BETWEEN),
    new Keyword ("LIKE", 4, TOK_KEY_LIKE),
    new Keyword ("ESCAPE", 6, TOK_KEY_ESCAPE)
  };
  /**
   * Shortest and longest words in the table above: IS, OR and IN have 2 letters, BETWEEN has 7.
   */
  static final int KEYWORD_MIN_LEN = 2;
  static final int KEYWORD_MAX_LEN = 7;

  /**
   * Looks into the keyword table and returns keyword constant or NAME constant
   * if string is not a keyword.
   */
  static int getNameType (String txt) {
    // Only names of keyword length can be keywords
    int len = txt.length();
    // E.g. 'x' (1 character) and 'priority' (8 characters) are plain names without any table
    // lookup.
    if (len < KEYWORD_MIN_LEN || len > KEYWORD_MAX_LEN)
      return TOK_NAME;
    for (int i = 0; i < keywords.length; i++) {
      if (keywords [i].length != len)
        continue;
      // The match ignores case, so 'between', 'Between' and 'BETWEEN' all give TOK_KEY_BETWEEN; a
      // name matching no entry falls through to TOK_NAME.
      if (keywords [i].text.equalsIgnoreCase (txt))
        return keywords [i].type;
    } // for

    return TOK_NAME;
  }

  /*
   * Predefined identifiers
   */
  static final int NAME_JMSDeliveryMode = 1;
  static final int NAME_JMSPriority = 2;
  static final int NAME_JMSMessageID = 3;
  static final int NAME_JMSTimestamp = 4;
  static final int NAME_JMSCorrelationID = 5;
  static final int NAME_JMSType = 6;
  /**
   * The JMSX ids start at 20. Each id travels as the propertyId byte of a name token in
   * writeToken, so ids must fit in a byte.
   */
  static final int NAME_JMSXUserID = 20;
  static final int NAME_JMSXAppID = 21;
  static final int NAME_JMSXDeliveryCount = 22;
  static final int NAME_JMSXGroupID = 23;
  static final int NAME_JMSXGroupSeq = 24;
  static final int NAME_JMSXProducerTXID = 25;
  static final int NAME_JMSXConsumerTXID = 26;
  static final int NAME_JMSXRcvTimestamp = 27;
  static final int NAME_JMSXState = 28;

  /**
   * Predefined property entry: text is the exact name, id becomes the token's propertyId and type
   * its operandType.
   */
  static class Property {
    String text;
    int id;
    int type;
    public Property (String txt, int ident, int typ) {
      text = txt;
      id = ident;
      type = typ;
    }
  }

  /**
   * The type column drives later checks. JMSPriority is OPERAND_NUMBER, so JMSPriority = 'x' fails
   * in check_op_equal. JMSType is OPERAND_STRING, so JMSType > 3 fails in check_op_compare.
   */
  static Property [] properties = {
    new Property ("JMSDeliveryMode", NAME_JMSDeliveryMode, OPERAND_STRING),
    new Property ("JMSPriority", NAME_JMSPriority, OPERAND_NUMBER),
    new Property ("JMSMessageID", NAME_JMSMessageID, OPERAND_STRING),
    new Property ("JMSTimestamp", NAME_JMSTimestamp, OPERAND_NUMBER),
    new Property ("JMSCorrelationID", NAME_JMSCorrelationID, OPERAND_STRING),
    new Property ("JMSType", NAME_JMSType, OPERAND_STRING),
    new Property ("JMSXUserID", NAME_JMSXUserID, OPERAND_STRING),
    new Property ("JMSXAppID", NAME_JMSXAppID, OPERAND_STRING),
    new Property ("JMSXDeliveryCount", NAME_JMSXDeliveryCount, OPERAND_NUMBER),
    new Property ("JMSXGroupID", NAME_JMSXGroupID, OPERAND_STRING),
    new Property ("JMSXGroupSeq", NAME_JMSXGroupSeq, OPERAND_NUMBER),
    new Property ("JMSXProducerTXID", NAME_JMSXProducerTXID, OPERAND_STRING),
    new Property ("JMSXConsumerTXID", NAME_JMSXConsumerTXID, OPERAND_STRING),
    new Property ("JMSXRcvTimestamp", NAME_JMSXRcvTimestamp, OPERAND_NUMBER),
    new Property ("JMSXState", NAME_JMSXState, OPERAND_NUMBER)
  };

  /**
   * Name-to-Property index filled once when the class loads. Hashtable lookup is exact, so
   * property names are case-sensitive, unlike keywords: 'JMSpriority' stays a plain identifier.
   */
  static Hashtable propsMap = new Hashtable();
  static {
    for (int i = 0; i < properties.length; i++) {
      propsMap.put (properties [i].text, properties [i]);
    }
  }

  /**
   * Assigns property id and operand type to identifiers naming
   * predefined JMS properties.
   */
  static void setIdentifierType (TibjmsxSelectorToken t) {
    // Anything other than a NAME token with a String value is left untouched.
    if (t.type != TOK_NAME || t.value == null || !(t.value instanceof String))
      return;
    String str = (String)t.value;
    // If identifier does not begin with "JMS", it is not of interest
    if (!str.startsWith("JMS"))
      return;
    // Check map 
    Property prop = (Property)propsMap.get (str);
    if (prop == null)
      return;
    // From here getOperandType reports the table's type instead of OPERAND_IDENTIFIER, and
    // writeToken writes propertyId to the wire.
    t.propertyId = prop.id;
    t.operandType = prop.type;
  }

  /**
   * A node of the expression tree. While parsing, left and right may still be raw token Vectors;
   * split, processOperation and collapseOperation replace them with Operation nodes or single
   * tokens. NOT and a unary plus or minus keep right null.
   */
  class Operation {
    boolean not = false;
    int op = 0; // TOK_PLUS etc
    Object left = null; // Operation, TibjmsxSelectorToken or Vector of tokens
    Object right = null;
    /**
     * Zero-based character index of the operator, used by fail for messages; -1 makes fail omit
     * the position.
     */
    int position = -1;
    /**
     * Set on the nodes that collapseOperation creates when it expands BETWEEN, and written as
     * OPERATION_WAS_BETWEEN.
     */
    boolean between = false;

    Object hasValue() {
      return null;
    }

    /**
     * If the argument is a Vector holding a single EXPRESSION token,
     * returns the contents of that expression; otherwise returns the argument.
     */
    Object normalizeExpr (Object arg) {
      if (arg != null && arg instanceof Vector) {
        Vector v = (Vector)arg;
        if (v.size() == 1 && v.elementAt(0) instanceof TibjmsxSelectorToken) {
          TibjmsxSelectorToken t = (TibjmsxSelectorToken)v.elementAt(0);
          // Only an EXPRESSION wrapper is unwrapped. A Vector holding a single name or number
          // stays a Vector and is dereferenced later by processOperation.
          if (t.type == TOK_EXPRESSION) {
            return t.value;
          }
        }
      }
      return arg;
    }
    /**
     * Repeats until normalizeExpr hands back the very same object, because groups nest. E.g.
     * [EXPR([EXPR([a, =, 1])])] takes two passes to reach [a, =, 1], and a third pass confirms it.
     */
    void normalizeExpr () {
      Object obj;
      obj = normalizeExpr (left);
      while (obj != left) {
        left = obj;
        obj = normalizeExpr (left);
      }
      obj = normalizeExpr (right);
      while (obj != right) {
        right = obj;
        obj = normalizeExpr (right);
      }
    }

    /**
     * Used where both operands already exist, e.g. for LIKE, IN, IS, NOT, unary signs, the BETWEEN
     * expansion and the implicit '= TRUE' test; operands are normalized at once.
     */
    Operation (int op, Object left, Object right, int pos) {
      this.op = op;
      this.left = left;
      this.right = right;
      this.position = pos;
      normalizeExpr ();
    }

    // Splits the token vector at the operator position: tokens before it
    // become the left operand, tokens after it the right operand.
    Operation (Vector v, int opr, int opPos, int pos) throws InvalidSelectorException {
      this.op = opr;
      this.position = pos;

      int nlen = v.size();

      // Each side must keep at least one token. With v = [a, +, b] only opPos 1 passes (1 >= 1 and
      // 1 < 2); an operator that comes first or last is rejected.
      if (opPos < 1 || opPos >= nlen - 1) 
        throw 
          new InvalidSelectorException ("Invalid syntax");

      // New Vectors are built for both sides, so v itself is not changed; they hold the same token
      // objects as v.
      Vector op1 = new Vector();
      for (int i = 0; i < opPos; i++)
        op1.addElement (v.elementAt(i));
      left = op1;

      // Right one
      Vector op2 = new Vector();
      for (int i = opPos + 1; i < nlen; i++)
        op2.addElement (v.elementAt(i));
      right = op2;

      normalizeExpr ();
    }

  /**
   * Create expression from vector of tokens: left operand is range
   * [begin1; end1], right operand is range [begin2; end2].
   */
    Operation (Vector v, boolean not, int op, int begin1, int end1, int begin2, int end2, int pos) throws InvalidSelectorException {

      this.op = op;
      this.not = not;
      this.position = pos;

      int nlen = v.size();

      // Both ranges must be ordered, must not overlap and must lie inside v. For x NOT BETWEEN 1
      // AND 5 the tokens [x, NOT, BETWEEN, 1, AND, 5] give left [0;0] and right [3;5], leaving out
      // NOT and BETWEEN.
      if (begin1 < 0 || begin1 > end1 || end1 >= begin2 || begin2 > end2 || end2 > nlen - 1)
        throw 
          new InvalidSelectorException ("Invalid syntax");

      Vector op1 = new Vector();
      for (int i = begin1; i <= end1; i++)
        op1.addElement (v.elementAt(i));
      left = op1;

      // Right one
      Vector op2 = new Vector();
      for (int i = begin2; i <= end2; i++)
        op2.addElement (v.elementAt(i));
      right = op2;

      normalizeExpr ();
    }
  }

  /**
   * Trimmed selector text; null or empty means an empty selector, with no tokens and no tree.
   */
  private String selector = null;
  private int position = 0;  // Current scanner position
  private int length = 0;  // Current scanner length (of selector)
  /**
   * processParenthesis may move root down to a nested EXPRESSION token when the whole selector is
   * one group.
   */
  private TibjmsxSelectorToken root = null; // Token holding the vector of tokens
  /**
   * readStringLiteral grows it by doubling; the constructor drops it once tokenizing ends.
   */
  private char [] charbuf = null; // Buffer for string literal conversion
  private char [] selchars = null; // Character presentaion of string
  /**
   * Set only by buildTree: null before that or for an empty selector, otherwise an Operation or a
   * TRUE/FALSE token.
   */
  private Object expressionTree = null; 

  /**
   * The number appended to _poserr is a zero-based index plus one, so users see 1-based positions.
   */
  private String _poserr = "Error at or near position ";
  private String _synerr = "Invalid selector syntax";
  private String _numericTerminators = "+-)*/=<>";  // Characters which may follow numeric literal
  /**
   * Comma is only in the string set, so 'a','b' is accepted, while a number followed directly by a
   * comma is a syntax error.
   */
  private String _stringTerminators = "+-)*/=<>,";  // Characters which may follow string literal

  // Operand kinds in the serialized form
  static final int OPERAND_TYPE_NULL = 0;
  static final int OPERAND_TYPE_VALUE = 1;
  /**
   * Every operand written by writeOperand starts with one of these tags.
   */
  static final int OPERAND_TYPE_OPERATION = 2;

  /**
   * Throws exception with message and, if known, the position of the
   * token or operation
   */
  void fail (String msg, Object obj) throws InvalidSelectorException {
    // Always throws, so code after a fail call runs only when the check passed. Only Operation and
    // token objects carry a position; null or anything else gives a message without one. A token
    // at index 4 is reported as position 5.
    int pos = -1;
    if (obj != null) {
      if (obj instanceof Operation) {
        pos = ((Operation)obj).position;
      } else if (obj instanceof TibjmsxSelectorToken) {
        pos = ((TibjmsxSelectorToken)obj).position;
      }
    }
    if (msg == null) msg = _synerr;
    if (pos >= 0)
      throw new InvalidSelectorException (msg, _poserr + (pos + 1));
    else
      throw new InvalidSelectorException (msg);
  }

  /**
   * Constructor tokenizes the selector
   */
  public TibjmsxSelector (String s) throws InvalidSelectorException {
    // Trim the input stuff
    if (s != null)
      s = s.trim();
    // Trimming first makes a selector of only spaces behave as empty: tokenize is skipped, root
    // stays null and isEmpty is true.
    selector = s;

    if (selector != null && selector.length() > 0) {
      length = selector.length();
      // The scanner reads selchars and bounds its loops by length; both must be set before
      // tokenize runs.
      selchars = new char [length];
      selector.getChars (0, length, selchars, 0);
      tokenize();
    }

    // detach charbuf from the class instance. It may sit there forever
    charbuf = null;
  }

  /**
   * Return the vector of tokens in string. 
   */
  public Vector getTokens() {
    // Returns the live vector, not a copy. After buildTree it shows the regrouped tokens, and root
    // may by then point at a nested group.
    if (root == null) return new Vector();
    return (Vector)root.value;
  }

  public boolean isEmpty () {
    // Depends only on tokenizing, so it can be asked before buildTree.
    return root == null || ((Vector) root.value).size() == 0;
  }

  /**
   *  Reads numeric literal at the current position.
   */
  private TibjmsxSelectorToken readNumber () throws InvalidSelectorException {

    TibjmsxSelectorToken token = null;

    // Numeric text start
    int startPos = position;
    // startPos marks where the text handed to the parser begins while p scans ahead. The counters
    // record what was seen: numdigits for integer digits, dot and fdigits for a fraction, exp,
    // expsign and edigits for an exponent. hasDigits is set only by the decimal loop, which is how
    // an 8 or 9 inside an octal literal is caught.
    int p = position;
    int numdigits = 0;
    int dot = 0;
    int fdigits = 0;
    int exp = 0;
    int expsign = 0;
    int edigits = 0;
    int numBase = 10;
    boolean hasDigits = false;
    boolean negative = false;
    boolean lng = false;
    int len = length;


    // A leading '-' stays in the parsed text, so '-42' parses directly. For '+', startPos moves
    // past it, so '+42' parses '42'.
    if (selchars [p] == '+' || selchars [p] == '-') {
      if (selchars [p] == '-')
        negative = true;
      else
        startPos++;
      p++;
    }

    // Figure out base: hexadecimal, octal etc
    if (selchars [p] != '0' || p + 1 >= len) {
      // Do nothing. We have decimal anyway
    } else {
      // A leading 0 with another character after it picks the base: 0x or 0X means hexadecimal, 0
      // followed by 0-7 means octal, and anything else, such as '0.5', stays decimal.
      if (selchars [p + 1] == 'x' || selchars [p + 1] == 'X') {
        numBase = 16;

        // Here we go, hexadecimal stuff...
        p += 2;
        // startPos skips '0x', and also a '-' that was not skipped earlier. So for '-0x1F' the
        // parsed text is '1F', and the minus is added back before Long.parseLong, giving -31.
        startPos += 2;
        if (negative) startPos++;
        while (p < len && 
            (selchars[p] >= '0' && selchars[p] <= '9' ||
              selchars[p] >= 'a' && selchars[p] <= 'f' ||
              selchars[p] >= 'A' && selchars[p] <= 'F')) {
          numdigits++;
          p++;
        }
      } else if (selchars [p + 1] >= '0' && selchars [p + 1] <= '7') {
        // Octal keeps the leading 0 in the text; Long.parseLong("017", 8) gives 15.
        numBase = 8;

        // Here is octal
        p++;
        while (p < len && selchars [p] >= '0' && selchars [p] <= '7') {
          p++;
          numdigits++;
        }
      }
    }

    // Decimal digits
    while (p < len && selchars [p] >= '0' && selchars [p] <= '9') {
      p++;
      numdigits++;
      hasDigits = true;
    }

    // After hex or octal digits, the decimal loop above picks up any decimal digits left. For
    // octal, finding one, as in '019', sets hasDigits and leads to the error below unless a
    // fraction or exponent follows. A trailing L or l is taken only when the base is 10 and rules
    // out a fraction or exponent; '0x1FL' fails at the L in the terminator check.
    if (p < len && numBase == 10 && (selchars [p] == 'L' || selchars [p] == 'l')) {
      lng = true;
      p++;
    } else { // No L char
      if (p < len && selchars [p] == '.') {
        // A fraction in a hex literal is rejected. After a dot the value is parsed as decimal, so
        // '07.5' reads as 7.5.
        if (numBase == 16) 
          throw
            new InvalidSelectorException (_synerr, _poserr + (p + 1));
        dot++;
        numBase = 10;
        p++;
        while (p < len && selchars [p] >= '0' && selchars [p] <= '9') {
          p++;
          fdigits++;
        }
      }

      // Exponent
      if (p < len && (selchars [p] == 'E' || selchars [p] == 'e')) {
        // An exponent needs a digit before it: '.e5' has none and fails here.
        if (numdigits == 0 && fdigits == 0)
          throw
            new InvalidSelectorException (_synerr, _poserr + (p + 1)); 

        exp++;
        numBase = 10;
        p++;
        if (p < len && (selchars [p] == '+' || selchars [p] == '-')) {
          expsign++;
          p++;
        }
        while (p < len && selchars [p] >= '0' && selchars [p] <= '9') {
          p++;
          edigits++;
        }
      } else if (numBase == 8) { // Octal
        if (hasDigits) {
          // Non-octal digit in octal literal
          throw
            new InvalidSelectorException (_synerr, _poserr + (p + 1));
        }
      }
    }

    // If next char is not white space, and not one of terminators...
    if (p < selchars.length) {
      // The character right after the literal must be whitespace or an operator that can follow a
      // number, so '12abc' fails at the 'a' rather than giving 12 and a name.
      char c = selchars [p];
      if (!Character.isWhitespace (c) && 
          _numericTerminators.indexOf (c) < 0) {
        throw 
          new InvalidSelectorException (_synerr, _poserr + (p + 1));
      }
    }
    // Final sanity
    if (expsign != 0 && edigits == 0 || 
        numdigits == 0 && fdigits == 0) 
    {
      // Rejects '1e+', a sign with no exponent digits, and a bare '.' or '-.' with no digits at
      // all. '1e' passes here and is caught as a NumberFormatException below.
      throw 
        new InvalidSelectorException (_synerr, _poserr + (p + 1));
    }

    if (lng) p--; // 12345L or 12345l is read as range [startPos; p + 1)
    String val = selector.substring (startPos, p);
    
    if (numBase == 16 && negative) 
      val = "-" + val;

    try {
      // Any dot or exponent gives a Double token, otherwise a Long token in the detected base, so
      // literals made here are only Long or Double. An integer beyond the long range, such as
      // 9223372036854775808, makes parseLong throw and is reported as a syntax error.
      if (dot != 0 || exp != 0) {
        double d = Double.parseDouble (val);
        Double obj = new Double (d);
        token = new TibjmsxSelectorToken (TOK_NUMBER_FLOAT, obj);
      } else {
        long l = Long.parseLong (val, numBase); 
        Long obj = new Long (l);
        token = new TibjmsxSelectorToken (TOK_NUMBER_INTEGER, obj);
      }
    } catch (NumberFormatException e) {
      throw 
        new InvalidSelectorException (_synerr, _poserr + (p + 1));
    }

    // Moves p back past the L so the scanner resumes after the suffix.
    if (lng) p++;
    position = p;
    return token;
    
  }


  /**
   *  Reads string from selector
   */
  private TibjmsxSelectorToken readStringLiteral () throws InvalidSelectorException {
    // Entered with position just past the opening quote, since nextToken advances position before
    // it switches on the quote. Characters are copied into charbuf, and each doubled quote becomes
    // one.
    String s = "";
    int len = length;
    int startPos = position;
    int p = position;
    int i = 0;
    int flags = TOKEN_STRING_ASCII;

    // Get the buffer
    if (charbuf == null) {
      charbuf = new char [48];
    }

    // Scroll forward
    while (p < len) {
      // Keeps at least one free slot before each write, and each step writes at most one
      // character. E.g. a 48-char buffer grows to 96 once 47 characters are stored.
      if (i >= charbuf.length - 1) {  // Enlarge buffer
        char [] newbuf = new char [charbuf.length * 2];
        System.arraycopy (charbuf, 0, newbuf, 0, i);
        charbuf = newbuf;
      }

      // End quote
      if (selchars [p] == '\'') {
        // Is it escape?
        if (p < len - 1 && selector.charAt (p + 1) == '\'') {
          // Escaped quote
          charbuf [i++] = '\''; 
          // Skips both quote characters, so 'it''s' yields it's.
          p += 2;
        } else {
          // End of string
          s = new String(charbuf, 0, i);
          // Return back the pointer
          position = p + 1;
          // If next char is not white space, and not one of terminators...
          if (p + 1 < selchars.length) {
            // The error position p + 2 is the 1-based index of the character after the closing
            // quote; for 'a'b it reports 4.
            char c = selchars [p + 1];
            if (!Character.isWhitespace (c) && 
                _stringTerminators.indexOf (c) < 0) 
            {
              throw 
                new InvalidSelectorException (_synerr, _poserr + (p + 2));
            }
          }
          return new TibjmsxSelectorToken (TOK_STRING, s, flags);
        }
      } else {
        // One character above 0x7F switches the flag to UNICODE for the whole literal, and it
        // never switches back.
        if (selchars [p] > (char)0x7F)
          flags = TOKEN_STRING_UNICODE;
        charbuf [i++] = selchars [p++];
      }
    }
    // Reached when the text ends before a closing quote, including a final doubled quote as in
    // 'abc''.
    throw 
      new InvalidSelectorException ("String literal not terminated", _poserr + (p + 1));
  }

  /**
   *  Reads next token in the expression returns new token, or null
   *  when no more characters in the expression.
   */
  private TibjmsxSelectorToken nextToken (TibjmsxSelectorToken prevToken) throws InvalidSelectorException {

    // Skip white spaces
    while (position < length && 
        Character.isWhitespace (selchars [position])) {
      position++;
    }

    // No more characters, program is finished
    if (position == length) {
      return null;
    }

    // Cached start of token
    int tokenStart = position;
    int p = position;
    int flags = TOKEN_STRING_ASCII;

    // Check special stuff
    // +dddd or -dddd
    // .dddd or ddddd
    if (selchars [p] == '+' || selchars [p] == '-') {
      // A sign as the last character can start neither a number nor a valid operation, so it is
      // rejected at once.
      if (p >= length - 1) 
        throw 
          new InvalidSelectorException (_synerr, _poserr + (p + 1));

      // Sign belongs to the number unless it follows an operand
      if ((selchars [p + 1] == '.'
           || selchars [p + 1] >= '0' && selchars [p + 1] <= '9') &&
          (prevToken == null || prevToken != null && 
           prevToken.type != TOK_NUMBER_INTEGER &&
           prevToken.type != TOK_NUMBER_FLOAT &&
           prevToken.type != TOK_NAME &&
           prevToken.type != TOK_END))
      {
          // E.g. 'a = -1' reads -1 as one number token because '=' comes before it. 'a -1' and
          // '(x) -1' give a MINUS token and then 1, leaving subtraction to splitArithmetic.
          TibjmsxSelectorToken token = readNumber ();
          token.position = tokenStart;
          return token;
      }
    }
    // A leading digit or dot starts a number, so an unsigned '.5' is read as 0.5.
    if (selchars [p] == '.' || selchars [p] >= '0' && selchars [p] <= '9') {
      TibjmsxSelectorToken token = readNumber ();
      token.position = tokenStart;
      return token;
    }

    // Quickly return single character tokens.
    position++;
    // position already points past this character, so single-character tokens return at once, and
    // two-character operators move it one more step.
    switch (selchars [p]) {
      case '(':
        return new TibjmsxSelectorToken (tokenStart, TOK_BEGIN);

      case ')':
        return new TibjmsxSelectorToken (tokenStart, TOK_END);

      case '-':
        return new TibjmsxSelectorToken (tokenStart, TOK_MINUS);

      case '+':
        return new TibjmsxSelectorToken (tokenStart, TOK_PLUS);

      case '*':
        return new TibjmsxSelectorToken (tokenStart, TOK_MULTIPLY);

      case '/':
        return new TibjmsxSelectorToken (tokenStart, TOK_DIVIDE);

      case ',':
        return new TibjmsxSelectorToken (tokenStart, TOK_COMMA);

      case '=':
        return new TibjmsxSelectorToken (tokenStart, TOK_EQUAL);

      // "<" or "<=" or "<>"
      case '<':
        // A '<' or '>' as the last character is rejected; otherwise one character of lookahead
        // picks <, <=, <> or >, >=.
        if (p >= length - 1) {
          throw 
            new InvalidSelectorException (_synerr, _poserr + (p + 1));
        }
          p++;
          if (selchars [p] == '=') {
            position = p + 1;
            return new TibjmsxSelectorToken (tokenStart, TOK_LESS_THAN);
          } else if (selchars [p] == '>') {
            position = p + 1;
            return new TibjmsxSelectorToken (tokenStart, TOK_NOT_EQUAL);
          } else {
            // For a plain '<', position stays right after it, so the next character is scanned as
            // the next token.
            return new TibjmsxSelectorToken (tokenStart, TOK_LESS);
          }

      // ">" or ">="
      case '>':
          if (p >= length - 1) {
            throw 
              new InvalidSelectorException (_synerr, _poserr + (p + 1));
          }
          p++;
          if (selchars [p] == '=') {
            position = p + 1;
            return new TibjmsxSelectorToken (tokenStart, TOK_GREATER_THAN);
          } else {
            return new TibjmsxSelectorToken (tokenStart, TOK_GREATER);
          }

      case '\'':
        {
          // readStringLiteral consumes up to and including the closing quote; the token's position
          // is set to the opening quote.
          TibjmsxSelectorToken token = readStringLiteral();
        token.position = tokenStart;
        return token;
      }
    }

    // Any other character must be able to start a Java identifier; e.g. '#' or '!' fails here with
    // its 1-based position.
    if (!Character.isJavaIdentifierStart (selchars [p])) {
      throw 
        new InvalidSelectorException (_synerr, _poserr + (p + 1));
    }

    if (selchars [p] > (char)0x7F) 
      flags = TOKEN_STRING_UNICODE;

    // Must be a name
    p++;
    // Names run over Java identifier characters, such as letters, digits, '_' and '$'; any
    // non-ASCII character marks the name as UNICODE, which keeps it from keyword and property
    // lookup.
    while (p < length && Character.isJavaIdentifierPart (selchars [p])) {
      if (selchars [p] > (char)0x7F)
        flags = TOKEN_STRING_UNICODE;
      p++;
    }
    String name = selector.substring (tokenStart, p);

    position = p;

    TibjmsxSelectorToken token = new TibjmsxSelectorToken (tokenStart, TOK_NAME, name, flags);
    // ASCII names may be predefined JMS properties
    if (flags == TOKEN_STRING_ASCII)
      setIdentifierType (token);
    return token;
  }

  /**
   *  Scans the selector expression and breaks it to components.
   *  Adds each scanned component to vector of scanner tokens.
   *  Recognizes the keywords.
   */
  private void tokenize() throws InvalidSelectorException {
    // If nothing to parse, return
    if (selector == null || selector.length() == 0) {
      return;
    }

    TibjmsxSelectorToken token = null;
    TibjmsxSelectorToken prevToken = null;
    int counter = 0;
    // expectArrayFlag is set by an IN token and checked against the very next token only.
    boolean expectArrayFlag = false;


    while ((token = nextToken(prevToken)) != null) {
      // prevToken is the same object that may be turned into a keyword below, so nextToken sees
      // the keyword type. After NOT, for instance, a sign before a digit still joins the number,
      // as in 'NOT -1'.
      prevToken = token;
      // ASCII names may be keywords
      if (token.type == TOK_NAME && (token.flags & TOKEN_STRING_ASCII) != 0) {
        int tokenType = getNameType ((String)token.value);
        if (tokenType != TOK_NAME) {
          // Keyword tokens drop the name text and flags; only their type matters from here on.
          token.type = tokenType;
          token.value = null;
          token.flags = 0;
        }
      }

      // Make sure "in" operator is followed by parenthesis
      if (expectArrayFlag && token.type != TOK_BEGIN) {
        // E.g. "x IN 'a'" fails at the string, while "x IN ('a')" passes.
        throw 
          new InvalidSelectorException ("Invalid selector syntax", "IN must be followed by opening parenthesis. Error at or near position " + (token.position + 1));
      }
      expectArrayFlag = (token.type == TOK_KEY_IN);

      counter++;
      if (root == null) {
        root = new TibjmsxSelectorToken (TOK_EXPRESSION, new Vector());
      }
      // All tokens go flat into root's vector; processParenthesis groups them later.
      Vector v = (Vector)root.value;
      v.addElement (token);
    }
  }

  /**
   * Returns the index, in t's vector, of the ')' that closes the '(' given as from, scanning from
   * start. A nested '(' is collapsed first by processBeginParenthesis, which shrinks the vector in
   * place, so the index fits the vector as it stands afterwards. E.g. [(, a, +, (, b, ), )] from
   * 1: the inner group collapses to b, leaving [(, a, +, b, )], and 4 is returned.
   */
  int findEnd (TibjmsxSelectorToken from, TibjmsxSelectorToken t, int start) throws InvalidSelectorException {
    Vector v = (Vector)t.value;
    for (int i = start; i < v.size(); i++) {
      TibjmsxSelectorToken tmp = (TibjmsxSelectorToken)v.elementAt(i);
      if (tmp.type == TOK_BEGIN) {
        processBeginParenthesis (tmp, t, i);
      } else if (tmp.type == TOK_END) {
        return i;
      }
    }
    throw 
      new InvalidSelectorException ("Missing closing parenthesis", _poserr + (from.position + 1));
  }

  /**
   * Run after all matched pairs are gone, so any ')' left at any depth has no '(' and is reported;
   * 'a = 1)' fails at position 6.
   */
  void checkExtraEnd (Vector v) throws InvalidSelectorException {
    for (int i = 0; i < v.size(); i++) {
      TibjmsxSelectorToken tmp = (TibjmsxSelectorToken)v.elementAt(i);
      if (tmp.type == TOK_END) {
        throw 
          new InvalidSelectorException ("Unbalanced closing parenthesis", _poserr + (tmp.position + 1));
      } else if (tmp.type == TOK_EXPRESSION) {
        // Do sub-vector. 
        checkExtraEnd ((Vector)tmp.value);
      }
    }
  }

  /**
   * Finds parenthesis and generates sub-arrays of token vectors. 
   * Still preserves the hierarchy.
   */
  void processParenthesis () throws InvalidSelectorException {
    Vector v = null;
    
    // root can be null in case of empty selector
    if (root == null) return;


    // Collapses every group in root's vector, innermost first through findEnd.
    processParenthesis (root);

    // Descend while the vector holds a single token with a sub-vector
    v = (Vector)root.value;
    while (v.size() == 1) {
      TibjmsxSelectorToken tmp = (TibjmsxSelectorToken)v.elementAt(0);
      if (tmp.value == null || !(tmp.value instanceof Vector))
        break;
      // For a selector wrapped whole in parentheses, such as '(a = 1)', root moves to the group's
      // EXPRESSION token holding [a, =, 1].
      root = tmp;
      if (root.type != TOK_EXPRESSION) break;
      v = (Vector)root.value;
    }

    // This is final pass
    if (root.value instanceof Vector) {
      // An unmatched '(' was already reported by findEnd; this pass catches an unmatched ')'.
      checkExtraEnd ((Vector)root.value);
    }

  }

  /**
   * Walks one level only; deeper groups are reached through findEnd's calls to
   * processBeginParenthesis.
   */
  void processParenthesis (TibjmsxSelectorToken t) throws InvalidSelectorException {
    int i = 0;
    Vector v = (Vector)t.value;
    while (i < v.size()) {
      TibjmsxSelectorToken tmp = (TibjmsxSelectorToken)v.elementAt(i);
      if (tmp.type == TOK_BEGIN) {
        processBeginParenthesis (tmp, t, i);
      }
      i++;
    }
  }

  // Empty parenthesis are removed; a single element loses its parenthesis;
  // otherwise the enclosed tokens become an EXPRESSION token
  void processBeginParenthesis (TibjmsxSelectorToken begTok, TibjmsxSelectorToken t, int pos) throws InvalidSelectorException {
    Vector v = (Vector)t.value;

    int end = findEnd (begTok, t, pos + 1);

    // Three outcomes, with '(' at pos. '()' leaves nothing. '(x)' leaves just x in place. '(a +
    // b)' in [n, =, (, a, +, b, )] turns the vector into [n, =, EXPR], where EXPR holds [a, +, b].
    if (end == pos + 1) {
      // No arguments between
      v.removeElementAt(pos);
      v.removeElementAt(pos);
      return;
    } else if (end == (pos + 2)) {  // Vector has one element
      // One argument
      v.removeElementAt(pos);
      // Once the '(' is removed, the single argument sits at pos, so the ')' is at pos + 1.
      v.removeElementAt(pos + 1); // Remove the ')'
    } else {
      // gather all args into new vector
      Vector argv = new Vector();
      int curpos = pos + 1;
      while (curpos < end) {
        argv.addElement (v.elementAt(curpos));
        curpos++;
      }

      // Replace positions "pos" to "end"
      for (int pp = pos; pp <= end; pp++)
        v.removeElementAt(pos);

      // The loop above removes end - pos + 1 elements at the same index, deleting the '(', the
      // arguments and the ')'; the new EXPRESSION token takes their place.
      v.insertElementAt (new TibjmsxSelectorToken (TOK_EXPRESSION, argv), pos);
    } 
  }

  /**
   *  Splits the vector by logical operators (OR, then AND, then leading NOT).
   *  Returns null if none is found.
   */
  Operation splitLogical (Vector v) throws InvalidSelectorException {

    TibjmsxSelectorToken curToken = null;
    TibjmsxSelectorToken prevToken = null;

    // OR is searched first and split at its first occurrence, so it binds loosest and chains to
    // the right. 'a OR b OR c' gives OR([a], [b OR c]), and splitOperation later splits the right
    // part again.
    for (int i = 0; i < v.size(); i++) {
      Object obj = v.elementAt (i);
      // Elements that processVector already made into Operations are stepped over.
      if (!(obj instanceof TibjmsxSelectorToken)) continue;
      curToken = (TibjmsxSelectorToken)v.elementAt(i);
      if (curToken.type == TOK_KEY_OR) {
        if (i == 0 || i == v.size() - 1)
          throw 
            new InvalidSelectorException ("Invalid operation syntax", _poserr + (curToken.position + 1));
        return new Operation (v, TOK_KEY_OR, i, curToken.position);
      }
    }

    // AND is split only when this vector has no OR, which gives AND the tighter binding.
    for (int i = 0; i < v.size(); i++) {
      Object obj = v.elementAt (i);
      if (!(obj instanceof TibjmsxSelectorToken)) continue;
      curToken = (TibjmsxSelectorToken)v.elementAt(i);
      if (curToken.type == TOK_KEY_AND) {
        if (i == 0 || i == v.size() - 1)
          throw new InvalidSelectorException ("Invalid operation syntax", _poserr + (curToken.position + 1));
        // An AND belonging to BETWEEN is not a logical split point
        for (int j = i - 1; j >= 0; j--) {
          if (v.elementAt(j) instanceof TibjmsxSelectorToken) {
            prevToken = (TibjmsxSelectorToken)v.elementAt (j);
            if (prevToken.type == TOK_KEY_BETWEEN || 
                prevToken.type == TOK_KEY_AND) break;
          }
        }
        // The backward scan stops at the nearest BETWEEN or AND; if that is BETWEEN, this AND
        // separates the BETWEEN bounds. In [x, BETWEEN, 1, AND, 5, AND, y] the AND at 3 is
        // skipped, and the one at 5 splits the vector into [x BETWEEN 1 AND 5] and [y].
        if (prevToken == null || prevToken.type != TOK_KEY_BETWEEN)
          return new Operation (v, TOK_KEY_AND, i, curToken.position);
      }
    }

    // Check NOT
    if (v.size() > 0 && v.elementAt(0) instanceof TibjmsxSelectorToken) {
      curToken = (TibjmsxSelectorToken)v.elementAt (0);
      // NOT is taken only as the first element and only when no OR or AND split was found, so 'NOT
      // a = 1' becomes NOT over [a = 1].
      if (curToken.type == TOK_KEY_NOT) {
        if (v.size() == 1)
          throw new InvalidSelectorException ("Invalid operation syntax", _poserr + (curToken.position + 1));
        // Removes the NOT from v itself and reuses v as the operand.
        v.removeElementAt(0);
        return new Operation (curToken.type, v, null, curToken.position);
      }
    }

    // All failed...
    return null;
  }

  /**
   * Rewrites each LIKE, IN and IS pattern into one Operation in place, recursing into groups, so
   * later splitting treats them as atoms. After a rewrite the scan resumes just past the new node.
   * E.g. [x, NOT, LIKE, 'a%', AND, y, IS, NULL] becomes [LIKE node, AND, IS node].
   */
  void processVector (Vector v) throws InvalidSelectorException {
    TibjmsxSelectorToken tok = null;
    int i = 0;

    // At this stage we should work off Vectors or Tokens only
    for (; i < v.size(); ) {
      Object obj = v.elementAt (i);
      boolean not = false;

      if (obj instanceof Vector) {
        processVector ((Vector)obj);
        i++;
        continue;
      }
      
      if (!(obj instanceof TibjmsxSelectorToken)) {
        i++;
        continue;
      }

      tok = (TibjmsxSelectorToken)obj;

      switch (tok.type) {
        // Patterns inside parentheses are rewritten within the group's own vector.
        case TOK_EXPRESSION:
          processVector ((Vector)tok.value);
          i++;
          break;

        case TOK_KEY_LIKE:
          if (i == 0)
            fail ("Invalid selector syntax: illegal LIKE operation", tok);
          TibjmsxSelectorToken token1 = (TibjmsxSelectorToken)v.elementAt(i - 1);
          int firstPos = i - 1;
          if (token1.type == TOK_KEY_NOT) {
            not = true;
            if (i - 1 == 0)
              fail ("Invalid selector syntax: illegal LIKE operation", token1);
            token1 = (TibjmsxSelectorToken)v.elementAt(i - 2);
            firstPos = i - 2;
          }
          if (token1.type != TOK_NAME)
            fail ("Invalid selector syntax: illegal LIKE operation", token1);

          // Check right part
          if (i + 1 > v.size() - 1) 
            fail ("Invalid selector syntax: illegal LIKE operation", tok);
          int lastPos = i + 1;
          TibjmsxSelectorToken token2 = (TibjmsxSelectorToken)v.elementAt(i + 1);
          if (token2.type != TOK_STRING) 
            fail ("Invalid selector syntax: illegal LIKE operation", token2);

          // Now check if there is more stuff. We can also account escape string
          if (i + 2 <= v.size() - 1) {
            TibjmsxSelectorToken escTok = (TibjmsxSelectorToken)v.elementAt(i + 2);
            if (escTok.type == TOK_KEY_ESCAPE) {
              lastPos = i + 3;
              if (i + 3 > v.size() - 1) 
                fail ("Invalid selector syntax: missing escape character", escTok);
              TibjmsxSelectorToken token3 = (TibjmsxSelectorToken)v.elementAt(i + 3);
              if (token3.type != TOK_STRING)
                fail ("Invalid selector syntax: missing escape character", escTok);
              if (((String)token3.value).length() != 1)
                fail ("Invalid selector syntax: escape character must be a literal string of length 1", escTok);
              // escapeIndex is where the escape character first appears in the pattern, or -1 if
              // it does not appear. Pattern 'a\_%' with ESCAPE '\' gives 1, and only then is
              // HAS_ESCAPE set, so the index is serialized.
              token2.escapeIndex = ((String)token2.value).indexOf(((String)token3.value).charAt(0));
              if (token2.escapeIndex >= 0)
                token2.flags |= TOKEN_STRING_HAS_ESCAPE;
            }
          }
            
          Operation op = new Operation (TOK_KEY_LIKE, token1, token2, tok.position);
          op.not = not;

          // Removes the name, an optional NOT, LIKE, the pattern and an optional ESCAPE with its
          // string, and puts the node in their place.
          for (int j = firstPos; j <= lastPos; j++)
            v.removeElementAt (firstPos);
          v.insertElementAt (op, firstPos);
          i = firstPos + 1;
          break;


            
        case TOK_KEY_IN:
          if (i == 0)
            fail ("Invalid selector syntax: illegal IN operation", tok);
          token1 = (TibjmsxSelectorToken)v.elementAt(i - 1);
          firstPos = i - 1;

          if (token1.type == TOK_KEY_NOT) {
            not = true;
            firstPos = i - 2;
            if (i - 1 == 0)
              fail ("Invalid selector syntax: illegal IN operation", token1);

            token1 = (TibjmsxSelectorToken)v.elementAt(i - 2);
          }

          if (token1.type != TOK_NAME)
            fail ("Invalid selector syntax: illegal IN operation", token1);
          // There has to be something at (i + 1)
          if (i >= v.size() - 1)
            fail ("Invalid selector syntax: illegal IN operation", tok);

          token2 = (TibjmsxSelectorToken)v.elementAt(i + 1);
          lastPos = i + 1;

          // This has to be array or string
          if (!(token2.type == TOK_EXPRESSION || 
              token2.type == TOK_STRING))
            fail ("Invalid selector syntax: illegal IN operation", token2);

          // A single string comes from a one-item list, because processParenthesis turns ('a')
          // into plain 'a'. It is wrapped back into a Vector, so IN's right side is a Vector
          // either way.
          if (token2.type == TOK_STRING) {
            Vector vv = new Vector();
            vv.addElement (token2);
            op = new Operation (TOK_KEY_IN, token1, vv, tok.position);
          } else {
            op = new Operation (TOK_KEY_IN, token1, token2.value, tok.position);
          }
          op.not = not;

          for (int j = firstPos; j <= lastPos; j++)
            v.removeElementAt (firstPos);
          v.insertElementAt (op, firstPos);
          i = firstPos + 1;
          break;

        // Accepts 'name IS NULL' and 'name IS NOT NULL'; here NOT follows the keyword, whereas for
        // LIKE and IN it comes before it.
        case TOK_KEY_IS:
          // Must be something to the left
          if (i == 0)
            fail ("Invalid selector syntax: illegal IS operation", tok);
          // Something to the left must be identifier
          token1 = (TibjmsxSelectorToken)v.elementAt(i - 1);
          firstPos = i - 1;
          if (token1.type != TOK_NAME)
            fail ("Invalid selector syntax: illegal IS operation", token1);
          // There has to be something at i+1
          if (i >= v.size() - 1)
            fail ("Invalid selector syntax: illegal IS operation", tok);

          // Now we should have NULL or NOT NULL
          lastPos = i + 1;
          token2 = (TibjmsxSelectorToken)v.elementAt(i + 1);
          if (token2.type == TOK_KEY_NOT) {
            not = true;
            lastPos = i + 2;
            if (lastPos > v.size() - 1)
              fail("Invalid selector syntax: illegal IS operation", token1);
            token2 = (TibjmsxSelectorToken)v.elementAt(lastPos);
          }
          if (!(token2.type == TOK_KEY_NULL))
            fail ("Invalid selector syntax: illegal IS operation", token2);
          
          op = new Operation (TOK_KEY_IS, token1, token2, tok.position);
          op.not = not;

          for (int j = firstPos; j <= lastPos; j++)
            v.removeElementAt (firstPos);
          v.insertElementAt (op, firstPos);
          i = firstPos + 1;
          break;

        default:
          i++;
          break;
      } // switch
    } // for
  }


  /**
   * Replaces sub-vectors and expression tokens by their single element
   * or resulting operation where possible.
   */
  Object lift (Vector v) throws InvalidSelectorException {
    Object obj = null;
    TibjmsxSelectorToken tok = null;

    for (int i = 0; i < v.size(); i++) {
      obj = v.elementAt (i);
      if (obj instanceof Vector) {
        Vector vv = ((Vector)obj);
        // Can be still vector or can be optimized
        obj = null;
        // A one-element sub-vector is replaced by its element, otherwise it is lifted recursively;
        // [[a]] becomes a.
        if (vv.size() == 1) 
          obj = vv.elementAt(0);
        else
          obj = lift (vv);
        v.setElementAt (obj, i);
        continue;
      }

      if (!(obj instanceof TibjmsxSelectorToken)) 
        continue;

      tok = (TibjmsxSelectorToken)obj;

      // For a group, the inner vector is lifted in place. The token itself is replaced only when
      // the whole group reduced to one Operation, as for "(x LIKE 'a%')".
      if (tok.type == TOK_EXPRESSION) {
        obj = lift ((Vector)tok.value);
        // If we get vector back, keep token as it is.
        if (obj instanceof Vector) continue;
        if (obj instanceof Operation) {
          v.setElementAt (obj, i);
          continue;
        }
      } // if
    } // for
    // Gives back a single element, an Operation or a token, or else the vector itself for
    // buildTree to split.
    if (v.size() == 1) 
      return v.elementAt(0);
    else
      return v; // We may have vector of vectors here
  }

  /**
   * Splits one run of arithmetic tokens at a single operator and leaves both sides as Vectors,
   * which processOperation splits further on its recursive calls.
   */
  Operation splitArithmetic (Vector v) throws InvalidSelectorException {

    // If the vector has only one element, it can be only operation
    if (v.size() < 2) {
      if (!(v.elementAt(0) instanceof Operation)) {
        TibjmsxSelectorToken t = (TibjmsxSelectorToken)v.elementAt(0);
        throw new InvalidSelectorException ("Invalid syntax", _poserr + (t.position + 1));
      } else  { 
        return (Operation)v.elementAt (0);
      }
    }

    // Solve plus and minus
    for (int i = v.size() - 1; i >= 0; i--) {
      TibjmsxSelectorToken token = null;
      if (v.elementAt(i) instanceof TibjmsxSelectorToken) {
        token = (TibjmsxSelectorToken)v.elementAt(i);
        // Only plus and minus allowed here
        if (!(token.type == TOK_PLUS || token.type == TOK_MINUS)) 
          continue;
        
        // Unary form
        if (i == 0) {  
          // A sign in front is reached only when no binary + or - lies to its right; [-, x]
          // becomes a unary MINUS over [x] with right null.
          v.removeElementAt(0); // Will remove PLUS or MINUS
          return new Operation (token.type, v, null, token.position);
        }
        if (i == v.size() - 1) { 
          throw new InvalidSelectorException ("Invalid syntax", _poserr + (token.position + 1));
        }

        // Check previous. If previous is * or /, then this is not our operation
        TibjmsxSelectorToken token2 = (TibjmsxSelectorToken)v.elementAt(i - 1);
        if (token2.type == TOK_DIVIDE || 
            token2.type == TOK_MULTIPLY) 
          continue;
      } else continue;

      // E.g. in [a, *, -, b] the '-' follows '*' and is skipped, so '*' splits next, and [-, b]
      // later becomes a unary minus.
      Operation o = new Operation (v, token.type, i, token.position);
      return o;
    }

    // Solve mult and divide
    for (int i = v.size() - 1; i >= 0; i--) {
      TibjmsxSelectorToken token = null;
      if (!(v.elementAt(i) instanceof TibjmsxSelectorToken)) continue;
      token = (TibjmsxSelectorToken)v.elementAt(i);

      // Mult and div
      if (token.type == TOK_MULTIPLY || token.type == TOK_DIVIDE) {
        if (i == 0 || i == v.size() - 1) {
          throw new InvalidSelectorException ("Invalid syntax", _poserr + (token.position + 1));
        }

        Operation o = new Operation (v, token.type, i, token.position);
        return o;
      }
    } // for

    // Null means no arithmetic operator was found in a run of several elements.
    return null;
  }

  Operation splitOther (Vector v) throws InvalidSelectorException {
    boolean not = false;
    TibjmsxSelectorToken token = null;

    // Finds the first comparison operator from the left and looks for BETWEEN only when there is
    // none. E.g. [a, +, 1, <, b] splits into [a, +, 1] and [b], leaving the arithmetic on each
    // side to processOperation.
    int opPos = -1;
    boolean between = false; // Set once an operator is found
    // First comparisons: =, <>, <, <=, >, >=
    for (int i = 0; i < v.size(); i++) {
      if (!(v.elementAt(i) instanceof TibjmsxSelectorToken)) 
        continue;
      token = (TibjmsxSelectorToken)v.elementAt(i);
      switch (token.type) {
        case TOK_EQUAL:
        case TOK_NOT_EQUAL:
        case TOK_LESS:
        case TOK_LESS_THAN:
        case TOK_GREATER:
        case TOK_GREATER_THAN:
          if (between)
            throw new InvalidSelectorException ("Invalid syntax", _poserr + (token.position + 1));
          // A comparison first or last in the run lacks an operand and is rejected without a
          // position.
          if (i == 0 || i == v.size() - 1) 
            throw new InvalidSelectorException ("Invalid syntax");

          opPos = i;
          between = true;
          break;
      }
      if (between) break;
    }

    // Check BETWEEN
    if (opPos == -1) {
      for (int i = 0; i < v.size(); i++) {
        if (!(v.elementAt(i) instanceof TibjmsxSelectorToken)) continue;
        token = (TibjmsxSelectorToken)v.elementAt (i);
        switch (token.type) {
          case TOK_KEY_BETWEEN:
            // The BETWEEN loop does not stop at the first match, so a second BETWEEN in the same
            // run is reported.
            if (between)
              throw new InvalidSelectorException ("Invalid syntax", _poserr + (token.position + 1));
            if (i == 0 || i == v.size() - 1) 
              throw new InvalidSelectorException ("Invalid syntax");

            opPos = i;
            between = true;
            break;
        } // switch
      } // for
    }

    TibjmsxSelectorToken operation = null;

    if (opPos == -1) { // Operation not found
      return null;
    
    } else {
      operation = (TibjmsxSelectorToken)v.elementAt(opPos);
      not = false;
      switch (operation.type) {
        case TOK_EQUAL:
        case TOK_NOT_EQUAL:
        case TOK_LESS:
        case TOK_LESS_THAN:
        case TOK_GREATER:
        case TOK_GREATER_THAN:
          return new Operation (v, operation.type, opPos, operation.position);
        case TOK_KEY_BETWEEN:
          // Have I been preceeded by NOT?
          if (((TibjmsxSelectorToken)v.elementAt(opPos - 1)).type == TOK_KEY_NOT) {
            if (opPos - 1 == 0) 
              throw new InvalidSelectorException ("Invalid syntax");
            // The left operand excludes the NOT. The right keeps 'low AND high' as one vector,
            // which split later turns into the AND node that processOperation requires.
            return new Operation (v, true, operation.type, 0, opPos - 2, opPos + 1, v.size() - 1, operation.position);
          } else {
            return new Operation (v, not, operation.type, 0, opPos - 1, opPos + 1, v.size() - 1, operation.position);
          }
        default:
          throw new InvalidSelectorException ("Invalid syntax");
      }
    }
  }

  /**
   * Tries to split an operand that is still a token vector or a group. It returns null for a
   * single token, an Operation, or a run with no logical, comparison or BETWEEN operator, so
   * purely arithmetic runs are left for processOperation.
   */
  Operation splitOperand (Object o) throws InvalidSelectorException {
    Operation op = null;
    if (o instanceof Vector) {
      op = split ((Vector)o);
      if (op != null) return op;
    } else if (o instanceof TibjmsxSelectorToken) {
      TibjmsxSelectorToken t = (TibjmsxSelectorToken)o;
      if (t.type == TOK_EXPRESSION) {
        op = split ((Vector)t.value);
        if (op != null) return op;
      }
    }
    return null;
  }

  /**
   * Replaces each side with its split result when there is one; split calls back here, so the
   * recursion reaches every level.
   */
  void splitOperation (Operation op) throws InvalidSelectorException {
    Operation left = splitOperand (op.left);
    if (left != null) op.left = left;
    Operation right = splitOperand (op.right);
    if (right != null) op.right = right;
  }

  /**
   * Precedence from loosest to tightest: OR, AND, leading NOT, then comparisons and BETWEEN.
   * Arithmetic is not split here, and null means none of these applied.
   */
  Operation split (Vector v) throws InvalidSelectorException {
    Operation o = null;

    // Logical should preceed the arithmetic and other
    o = splitLogical (v);
    if (o != null) {
      splitOperation (o);
      return o;
    }

    o = splitOther (v);
    if (o != null) {
      splitOperation (o);
      return o;
    }

    return null;
  }

  /**
   * Check that right side of "IN" operation is vector having
   * a comma sequence of string literals
   */
  Object processRightSideOfIn (Object o) throws InvalidSelectorException {
    if (!(o instanceof Vector)) 
      throw new InvalidSelectorException ("Invalid selector syntax", "Invalid right part of IN operation");

    Vector v = (Vector)o;
    // A lone string, from ('a'), is returned unchanged; a lone group is opened to reach its list.
    if (v.size() == 1) {
      Object r = v.elementAt(0);
      if (!(r instanceof TibjmsxSelectorToken)) 
        throw new InvalidSelectorException ("Invalid selector syntax", "Invalild right part of IN operation");
      TibjmsxSelectorToken t = (TibjmsxSelectorToken)r;
      if (t.type == TOK_STRING) 
        return v;
      else if (t.type == TOK_EXPRESSION) 
        v = (Vector)t.value; // Descending...
      else
        throw new InvalidSelectorException ("Invalid selector syntax", "Invalild right part of IN operation");
    }

    // Vector contains strings and delimiters
    
    if (v.size() % 2 == 0)
      throw new InvalidSelectorException ("Invalid selector syntax", "Invalid right operand of IN operation");

    // An odd size with strings at even indexes and commas at odd ones is exactly 's, s, ..., s'.
    // ['a', ',', 'b'] passes, ['a', 'b'] fails on size, and ['a', ',', ','] fails on its last
    // element.
    for (int i = 0; i < v.size(); i++) {
      Object r = v.elementAt(i);
      // Neither should be vectors
      if (!(r instanceof TibjmsxSelectorToken)) 
        throw new InvalidSelectorException ("Invalid selector syntax", "Invalid right operand of IN operation");
      TibjmsxSelectorToken t = (TibjmsxSelectorToken)r;

      if (i % 2 == 0) {
        if (t.type != TOK_STRING)
          throw new InvalidSelectorException ("Invalid selector syntax", "Right operand of IN must be comma separated list of string literals");
      } else {
        if (t.type != TOK_COMMA)
          throw new InvalidSelectorException ("Invalid selector syntax", "Right operand of IN must be comma separated list of string literals");
      }
    }

    // Remove comma here...
    for (int i = 1; i < v.size(); i++) {
      // Removing at i and then incrementing i deletes every comma. ['a', ',', 'b', ',', 'c'] loses
      // index 1, the list shifts, then it loses index 2, leaving ['a', 'b', 'c']; the vector is
      // changed in place.
      v.removeElementAt(i);
    }

    return v;
  }

  /**
   * Identifies the type of the operand in the expression tree.
   * Supporting values: boolean, string, number, identifier,
   * arithmetic.
   * Logical operation would produce value type of OPERAND_LOGICAL
   */
  int getOperandType (Object arg) throws InvalidSelectorException {
    // Null stands for a missing right operand, as with NOT or a unary sign, and reads as
    // OPERAND_NULL, the same as the NULL keyword.
    if (arg == null) return OPERAND_NULL;
    // An Operation is typed by its operator: arithmetic ones give OPERAND_ARITHMETIC, and every
    // comparison and logical operator gives OPERAND_LOGICAL.
    if (arg instanceof Operation) {
      Operation op = (Operation)arg;
      switch (op.op) {
        case TOK_PLUS:
        case TOK_MINUS:
        case TOK_MULTIPLY:
        case TOK_DIVIDE:
          return OPERAND_ARITHMETIC;

        case TOK_EQUAL:
        case TOK_NOT_EQUAL:
        case TOK_LESS:
        case TOK_LESS_THAN:
        case TOK_GREATER:
        case TOK_GREATER_THAN:
        case TOK_KEY_AND:
        case TOK_KEY_OR:
        case TOK_KEY_NOT:

        case TOK_KEY_IS:
        case TOK_KEY_IN:
        case TOK_KEY_BETWEEN:
        case TOK_KEY_LIKE:
          return OPERAND_LOGICAL;

        case TOK_KEY_NULL:
          return OPERAND_NULL;

        default:
          throw new InvalidSelectorException ("Invalid selector syntax");
      }
    } else if (arg instanceof TibjmsxSelectorToken) {
      TibjmsxSelectorToken t = (TibjmsxSelectorToken)arg;
      switch (t.type) {
        case TOK_KEY_NULL:
          return OPERAND_NULL;

        case TOK_NUMBER_INTEGER:
        case TOK_NUMBER_FLOAT:
          return OPERAND_NUMBER;

        case TOK_STRING:
          return OPERAND_STRING;

        // A predefined property name gets its table type; any other name is OPERAND_IDENTIFIER, a
        // value of unknown kind.
        case TOK_NAME:
          if (t.operandType != OPERAND_UNKNOWN) 
            return t.operandType;
          else 
            return OPERAND_IDENTIFIER;

        case TOK_KEY_TRUE:
        case TOK_KEY_FALSE:
          return OPERAND_LOGICAL;

        // Other tokens, such as a leftover comma or an EXPRESSION group, are syntax errors
        // reported at their position.
        default:
          throw 
            new InvalidSelectorException ("Invalid selector syntax", _poserr + (t.position + 1));
      }
    } else {
      throw 
        new InvalidSelectorException ("Invalid selector syntax");
    }
  }

  /**
   * True if argument is an integer or float literal token
   */
  boolean isNumberLiteral (Object arg) {
    // Only literal tokens count. Names typed OPERAND_NUMBER, such as JMSPriority, do not, so they
    // are never folded.
    if (arg != null && arg instanceof TibjmsxSelectorToken) {
      switch (((TibjmsxSelectorToken)arg).type) {
        case TOK_NUMBER_INTEGER:
        case TOK_NUMBER_FLOAT:
          return true;
      }
    }
    return false;
  }

  /**
   *  Checks for obvious semantical and syntactical problems
   *  and raises exception
   */
  void processOperation (Operation op) throws InvalidSelectorException {

    // If expression is vector, we have it broken apart...
    if (op.left instanceof Vector) {
      // Runs that split could not break further are handed to splitArithmetic, and a one-element
      // run is simply unwrapped.
      Vector v = (Vector)op.left;
      if (v.size() == 1)
        op.left = v.elementAt(0);
      else
        op.left = splitArithmetic (v);
    }

    // IN keeps its string list as a Vector instead of splitting it.
    if (op.op == TOK_KEY_IN) {
      op.right = processRightSideOfIn (op.right);
    } else {
      if (op.right instanceof Vector) {
        Vector v = (Vector)op.right;
        if (v.size() == 1) {  // First I have dereference the vector
          op.right = v.elementAt (0);
        } else {
          op.right = splitArithmetic (v);
        }
      }
    }

    // Now propagate
    if (op.left != null && op.left instanceof Operation) {
      // Children are handled after this node's operands are built, so any split made here is
      // checked in turn; the recursion ends at tokens.
      processOperation ((Operation)op.left);
    }
    if (op.right != null && op.right instanceof Operation) {
      processOperation ((Operation)op.right);
    }

    // Right part of BETWEEN must be an AND operation
    if (op.op == TOK_KEY_BETWEEN) {
      // BETWEEN's right side must have become an AND node, that is 'low AND high'; 'x BETWEEN 1'
      // fails here because its right side is the single token 1.
      if (op.right == null || !(op.right instanceof Operation)) 
        throw 
          new InvalidSelectorException ("Invalid selector syntax", "Invalid right part of BETWEEN operation");

      if (((Operation)op.right).op != TOK_KEY_AND)
        throw 
          new InvalidSelectorException ("Invalid selector syntax", "Invalid right part of BETWEEN operation");
    }


  }

  // Returns -1 when object is not BOOLEAN, otherwise
  // returns 0 for FALSE
  // returns 1 for TRUE
  int getLogicalValue (Object obj) {
    // Only TRUE and FALSE literal tokens count; an Operation that was not folded gives -1.
    if (!(obj instanceof TibjmsxSelectorToken)) 
      return -1;

    TibjmsxSelectorToken tok = (TibjmsxSelectorToken)obj;
    if (tok.type == TOK_KEY_FALSE)
      return 0;
    if (tok.type == TOK_KEY_TRUE)
      return 1;

    return -1;
  }

  /**
   * Returns 1 if string literals are equal, 0 if not; -1 returned if cannot compare
   */
  int compareStrings (Object left, Object right) {
    // Exact, case-sensitive String.equals on two string literals. Anything else, such as a name
    // typed as a string, gives -1, so the comparison stays in the tree.
    if (left == null || right == null) return -1;
    if (left instanceof TibjmsxSelectorToken && right instanceof TibjmsxSelectorToken) {
      if (((TibjmsxSelectorToken)left).type == TOK_STRING &&
          ((TibjmsxSelectorToken)right).type == TOK_STRING)
      {
        return ((String)((TibjmsxSelectorToken)left).value).equals ((String)((TibjmsxSelectorToken)right).value) ? 1 : 0;
      }
    }
    return -1;
  }


  /**
   * Converts "left" to the class of "right". If classes are equal,
   * or either is null, or "right" is of an unknown class, or "left" is a
   * decimal and "right" is not, "left" is returned.
   */
  Number promote (Number left, Number right) {
    if (left == null || right == null)
      return left;
    // promote(Long 3, Double 2.5) gives Double 3.0. promote(Double 2.5, Long 3) returns 2.5
    // unchanged, because a floating value is never narrowed.
    if ((left instanceof Double || left instanceof Float) &&
        !(right instanceof Double || right instanceof Float))
      return left;
    if (left.getClass().equals (right.getClass())) 
      return left;

    if (right instanceof Double) {
      return new Double (left.doubleValue());
    } else if (right instanceof Float) {
      return new Float (left.floatValue());
    } else if (right instanceof Long) {
      return new Long (left.longValue());
    } else if (right instanceof Integer) {
      return new Integer (left.intValue());
    }
    
    // A right value of any other class leaves left unchanged.
    return left;
  }

  /**
   * Return 1 for TRUE, 0 for FALSE and -1 for uncomparable
   */
  int is_equal (Object left, Object right) {
    if (isNumberLiteral (left) && isNumberLiteral (right)) {
      Number nleft = (Number)((TibjmsxSelectorToken)left).value;
      Number nright = (Number)((TibjmsxSelectorToken)right).value;
      // Promotes both ways so mixed pairs meet at the wider type. For 1 = 1.0, the Long 1 becomes
      // Double 1.0, the two are equal, and 1 is returned.
      nright = promote (nright, nleft);
      return promote (nleft, nright).equals (nright) ? 1 : 0;
    }
    return -1;
  }

  /**
   * First tries to promote, choose between Double, Float, Long, and Int.
   * Then compares and returns 1 for TRUE, 0 for FALSE or -1 if not comparable.
   */
  int compare (int operation, Object left, Object right) {
    // Same promotion as is_equal, then the comparison runs in long, float or double according to
    // the promoted left value. Only the four ordering operators are valid; any other code raises
    // InternalError.
    if (isNumberLiteral (left) && isNumberLiteral (right)) {
      Number nleft = (Number)((TibjmsxSelectorToken)left).value;
      Number nright = (Number)((TibjmsxSelectorToken)right).value;
      nright = promote (nright, nleft);
      nleft = promote (nleft, nright);

      boolean rslt = false;
      if (nleft instanceof Integer || nleft instanceof Long) {
        long nleftl = nleft.longValue();
        long nrightl = nright.longValue();
        switch (operation) {
          case TOK_LESS:
            rslt = nleftl < nrightl; break;
          case TOK_LESS_THAN:
            rslt = nleftl <= nrightl; break;
          case TOK_GREATER:
            rslt = nleftl > nrightl; break;
          case TOK_GREATER_THAN:
            rslt = nleftl >= nrightl; break;
          default:
            throw new InternalError ("Invalid operation in compare");
        }
      } else if (nleft instanceof Float) {
        float nleftl = nleft.floatValue();
        float nrightl = nright.floatValue();
        switch (operation) {
          case TOK_LESS:
            rslt = nleftl < nrightl; break;
          case TOK_LESS_THAN:
            rslt = nleftl <= nrightl; break;
          case TOK_GREATER:
            rslt = nleftl > nrightl; break;
          case TOK_GREATER_THAN:
            rslt = nleftl >= nrightl; break;
          default:
            throw new InternalError ("Invalid operation in compare");
        }
      } else {
        double nleftl = nleft.doubleValue();
        double nrightl = nright.doubleValue();
        switch (operation) {
          case TOK_LESS:
            rslt = nleftl < nrightl; break;
          case TOK_LESS_THAN:
            rslt = nleftl <= nrightl; break;
          case TOK_GREATER:
            rslt = nleftl > nrightl; break;
          case TOK_GREATER_THAN:
            rslt = nleftl >= nrightl; break;
          default:
            throw new InternalError ("Invalid operation in compare");
        }
      }
      return rslt ? 1 : 0;
    } // if both
    return -1;
  }

  /**
   * Folds arithmetic on two numeric literals into a new literal token at the operation's position,
   * and returns null, keeping the node, when a side is not a literal. For 3 + 2.5, 3 becomes
   * Double 3.0 and the result is a TOK_NUMBER_FLOAT token holding 5.5.
   */
  TibjmsxSelectorToken perform (Operation op, int operation, Object left, Object right) throws InvalidSelectorException {
    if (isNumberLiteral (left) && isNumberLiteral (right)) {
      Number nleft = (Number)((TibjmsxSelectorToken)left).value;
      Number nright = (Number)((TibjmsxSelectorToken)right).value;
      nright = promote (nright, nleft);
      nleft = promote (nleft, nright);

      Number rslt = null;
      // Single operand: unary plus or minus
      if (nright == null) {
        if (operation == TOK_PLUS) {
          return null;
        }
        if (nleft instanceof Double) {
          rslt = new Double (-nleft.doubleValue());
        } else if (nleft instanceof Float) {
          rslt = new Float (-nleft.floatValue());
        } else if (nleft instanceof Long) {
          rslt = new Long (-nleft.longValue());
        } else if (nleft instanceof Integer) {
          rslt = new Integer (-nleft.intValue());
        } else {
          throw new InternalError ("Invalid number object");
        }
      } else {
      switch (operation) {
        case TOK_PLUS:
          if (nleft instanceof Double) {
            rslt = new Double (nleft.doubleValue() + nright.doubleValue());
          } else if (nleft instanceof Float) {
            rslt = new Float (nleft.floatValue() + nright.floatValue());
          } else if (nleft instanceof Long) {
            rslt = new Long (nleft.longValue() + nright.longValue());
          } else if (nleft instanceof Integer) {
            rslt = new Integer (nleft.intValue() + nright.intValue());
          }
          break;

        case TOK_MINUS:
          if (nleft instanceof Double) {
            rslt = new Double (nleft.doubleValue() - nright.doubleValue());
          } else if (nleft instanceof Float) {
            rslt = new Float (nleft.floatValue() - nright.floatValue());
          } else if (nleft instanceof Long) {
            rslt = new Long (nleft.longValue() - nright.longValue());
          } else if (nleft instanceof Integer) {
            rslt = new Integer (nleft.intValue() - nright.intValue());
          }
          break;

        case TOK_MULTIPLY:
          if (nleft instanceof Double) {
            rslt = new Double (nleft.doubleValue() * nright.doubleValue());
          } else if (nleft instanceof Float) {
            rslt = new Float (nleft.floatValue() * nright.floatValue());
          } else if (nleft instanceof Long) {
            rslt = new Long (nleft.longValue() * nright.longValue());
          } else if (nleft instanceof Integer) {
            rslt = new Integer (nleft.intValue() * nright.intValue());
          }
          break;

        case TOK_DIVIDE:
          // A zero divisor is rejected before dividing, whether integer or floating, e.g. 1 / 0.0.
          if (nright.doubleValue() == 0d) {
            throw 
              new InvalidSelectorException ("Division by zero", _poserr + (op.position + 1));
          }
          if (nleft instanceof Double) {
            rslt = new Double (nleft.doubleValue() / nright.doubleValue());
          } else if (nleft instanceof Float) {
            rslt = new Float (nleft.floatValue() / nright.floatValue());
          } else if (nleft instanceof Long) {
            // Long division truncates toward zero, so 7 / 2 folds to 3; long results wrap on
            // overflow as in Java arithmetic.
            rslt = new Long (nleft.longValue() / nright.longValue());
          } else if (nleft instanceof Integer) {
            rslt = new Integer (nleft.intValue() / nright.intValue());
          }
          break;

      } // SWITCH
      }

      if (rslt instanceof Double) {
        return new TibjmsxSelectorToken (op.position, TOK_NUMBER_FLOAT, rslt);
      } else if (rslt instanceof Float) {
        return new TibjmsxSelectorToken (op.position, TOK_NUMBER_FLOAT, rslt);
      } else if (rslt instanceof Long) {
        return new TibjmsxSelectorToken (op.position, TOK_NUMBER_INTEGER, rslt);
      } else if (rslt instanceof Integer) {
        return new TibjmsxSelectorToken (op.position, TOK_NUMBER_INTEGER, rslt);
      }

      throw new InternalError ("Invalid operation in perform arithmetic");
    } // if both

    return null;
  }

  /**
   * Handles = and <>, with not true for <>. It returns a TRUE/FALSE token when both sides are
   * literals of the same kind, fails on kinds that can never be equal, and otherwise returns null
   * to keep the node. 'a' <> 'b' folds to TRUE, 2 = 2.0 folds to TRUE, and x = NULL fails.
   */
  Object check_op_equal (boolean not, Operation op) throws InvalidSelectorException {
    int rslt;
    Object left = op.left;
    Object right = op.right;
    int lType = getOperandType (left);
    int rType = getOperandType (right);

    switch (lType) {
      case OPERAND_IDENTIFIER:
        switch (rType) {
          case OPERAND_NULL:
            fail ("Invalid comparison operation", op);
        }
        break;

      case OPERAND_STRING:
        switch (rType) {
          case OPERAND_STRING:
            rslt = compareStrings (left, right);
            // compareStrings gives -1 when a side is a name typed as a string, such as JMSType;
            // then the node is kept.
            if (rslt < 0) break;
            if (not) rslt = rslt == 0 ? 1 : 0;
            return rslt == 1 ? new TibjmsxSelectorToken (TOK_KEY_TRUE) : new TibjmsxSelectorToken (TOK_KEY_FALSE);

          case OPERAND_ARITHMETIC:
          case OPERAND_LOGICAL:
          case OPERAND_NUMBER:
          case OPERAND_NULL:
            fail ("Invalid comparison operation", op);
        }
        break;

      case OPERAND_ARITHMETIC:
        switch (rType) {
          case OPERAND_STRING:
          case OPERAND_LOGICAL:
          case OPERAND_NULL:
            fail ("Invalid comparison operation", op);
        }
        break;

      case OPERAND_NUMBER:
        switch (rType) {
          case OPERAND_NUMBER:
            rslt = is_equal (left, right);
            // A name typed OPERAND_NUMBER is not a literal, so is_equal gives -1 and the
            // comparison stays.
            if (rslt < 0) break;
            if (not) rslt = rslt == 0 ? 1 : 0;
            return rslt == 1 ? new TibjmsxSelectorToken (TOK_KEY_TRUE) : new TibjmsxSelectorToken (TOK_KEY_FALSE);

          case OPERAND_NULL:
          case OPERAND_STRING:
          case OPERAND_LOGICAL:
            fail ("Invalid comparison operation", op);
        }
        break;


      case OPERAND_LOGICAL:
        switch (rType) {
          case OPERAND_LOGICAL:
            // Get to values
            int lVal = getLogicalValue (left);
            int rVal = getLogicalValue (right);
            // Only two boolean literals fold; an unfolded comparison on either side keeps the
            // node, as in (a > 1) = TRUE.
            if (lVal < 0 || rVal < 0) break;
            rslt = lVal == rVal ? 1 : 0;
            if (not) rslt = rslt == 0 ? 1 : 0;
            return 
              rslt == 1 ? new TibjmsxSelectorToken (TOK_KEY_TRUE) : 
                          new TibjmsxSelectorToken (TOK_KEY_FALSE);

          case OPERAND_STRING:
          case OPERAND_ARITHMETIC:
          case OPERAND_NUMBER:
          case OPERAND_NULL:
            fail ("Invalid comparison operation", op);
        }
        break;

      // A NULL keyword on the left is a syntax error for equality.
      case OPERAND_NULL:
            throw 
              new InvalidSelectorException ("Invalid selector syntax", _poserr + (op.position + 1));

    }

    return null;
  }

  Object check_op_compare (Operation op) throws InvalidSelectorException {
    int rslt;
    Object left = op.left;
    Object right = op.right;
    int lType = getOperandType (left);
    int rType = getOperandType (right);

    switch (lType) {
      // Strings support only equality, so any ordering with a string on the left fails, e.g. 'a' <
      // 'b'.
      case OPERAND_STRING:
        fail ("Invalid comparison operation", op);
        break;

      case OPERAND_IDENTIFIER:
        switch (rType) {
          case OPERAND_NULL:
          case OPERAND_STRING:
          case OPERAND_LOGICAL: // Yup! WHERE (1 > 2) > 3L
            fail ("Invalid comparison operation", op);
        }
        break;

      case OPERAND_ARITHMETIC:
        switch (rType) {
          case OPERAND_NULL:
          case OPERAND_STRING:
          case OPERAND_LOGICAL:
            fail ("Invalid comparison operation", op);
        }
        break;

      case OPERAND_NUMBER:
        switch (rType) {
          case OPERAND_NUMBER:
            rslt = compare (op.op, left, right);
            if (rslt < 0) break;
            return rslt == 1 ? new TibjmsxSelectorToken (TOK_KEY_TRUE) : new TibjmsxSelectorToken (TOK_KEY_FALSE);

          case OPERAND_NULL:
          case OPERAND_STRING:
          case OPERAND_LOGICAL:
            fail ("Invalid comparison operation", op);
        }
        break;


      // A boolean on the left cannot be ordered either, e.g. (a = 1) < 2.
      case OPERAND_LOGICAL:
        fail ("Invalid comparison operation", op);
        break;

      case OPERAND_NULL:
            throw 
              new InvalidSelectorException ("Invalid selector syntax", _poserr + (op.position + 1));

    }

    return null;
  }

  /**
   * Final simplification of the arithmetical operation. Object is already
   * verified by splitter and does not contain vectors or any other direct
   * violations of syntax or semantics.
   */
  Object check_op_arithmetic (Operation op) throws InvalidSelectorException {
    Object rslt = null;
    Object left = op.left;
    Object right = op.right;
    int lType = getOperandType (left);
    int rType = getOperandType (right);

    // A NULL right side is allowed only for + and -, where it is the missing operand of a unary
    // sign; NULL on the left, as in NULL + 1, fails.
    if (lType == OPERAND_NULL 
          || rType == OPERAND_NULL && op.op != TOK_PLUS && op.op != TOK_MINUS) 
    {
      fail ("Arithmetic with NULL detected, selector is always false", op);
    }

    // Strings and logical values cannot participate in any arithmetics
    if (lType == OPERAND_STRING || lType == OPERAND_LOGICAL
        || rType == OPERAND_STRING || rType == OPERAND_LOGICAL)
    {
      fail ("Invalid arithmetic operation, selector is always false", op);
    }

    // A literal zero divisor is rejected even when the left side is a name: x / 0 fails here with
    // the position of the 0.
    if (rType == OPERAND_NUMBER &&
        isNumberLiteral (right) && 
        op.op == TOK_DIVIDE && 
        ((Number)(((TibjmsxSelectorToken)right).value)).doubleValue() == 0d) 
    {
      throw new InvalidSelectorException ("Division by zero", _poserr + (((TibjmsxSelectorToken)right).position + 1));
    }

    switch (lType) {
      case OPERAND_NUMBER:
        switch (rType) {
          case OPERAND_NUMBER:
          // With a unary sign the right side is null, so perform returns null and the node is
          // kept; two literals fold into one token.
          case OPERAND_NULL: // for - or +
            rslt = perform (op, op.op, left, right);
            if (rslt == null) return null;
            return rslt;
        }
        break;
    }

    return null;
  }


  /**
   * Folds NOT, AND and OR over boolean literals left by folding the children. It then checks the
   * kinds of the operands that remain and drops an operand that cannot change the result.
   */
  Object check_op_logical (Operation op) throws InvalidSelectorException {
    Object left = op.left;
    Object right = null;
    int rlType = 0;
    int lValue = 0;
    int rValue = 0;

    int lType = getOperandType (left);
    lValue = getLogicalValue (left);

    // NOT folds only a literal operand, and its operand kind is not checked.
    if (op.op == TOK_KEY_NOT) {
      if (lValue == 1) 
        return new TibjmsxSelectorToken (TOK_KEY_FALSE);
      else if (lValue == 0)
        return new TibjmsxSelectorToken (TOK_KEY_TRUE);
      else
        return null;
    } else {
      right = op.right;
      rlType = getOperandType (right);
      rValue = getLogicalValue (right);
    }

    if (op.op == TOK_KEY_AND) {
      // One FALSE decides AND and one TRUE decides OR, whatever the other side is; 1 = 2 AND x > 1
      // folds to FALSE.
      if (lValue == 0 || rValue == 0) {
        return new TibjmsxSelectorToken (TOK_KEY_FALSE);
      } else if (lValue == 1 && rValue == 1) {
        return new TibjmsxSelectorToken (TOK_KEY_TRUE);
      }
    } else {
      if (lValue == 1 || rValue == 1)
        return new TibjmsxSelectorToken (TOK_KEY_TRUE);
      else if (lValue == 0 && rValue == 0)
        return new TibjmsxSelectorToken (TOK_KEY_FALSE);
    }

    // At most one side is a boolean literal here. A string, number, arithmetic result or NULL can
    // never be a condition, so x AND 5 fails.
    switch (lType) {
      case OPERAND_IDENTIFIER:
        switch (rlType) {
          case OPERAND_STRING:
          case OPERAND_ARITHMETIC:
          case OPERAND_NUMBER:
          case OPERAND_NULL:
            fail ("Invalid logical operation", op);
        }
        break;

      case OPERAND_LOGICAL:
        switch (rlType) {
          case OPERAND_STRING:
          case OPERAND_ARITHMETIC:
          case OPERAND_NUMBER:
          case OPERAND_NULL:
            fail ("Invalid logical operation", op);
        }
        break;

      case OPERAND_STRING:
      case OPERAND_ARITHMETIC:
      case OPERAND_NUMBER:
      case OPERAND_NULL:
        fail ("Invalid logical operation", op);
      }


      // A constant TRUE (AND) or FALSE (OR) operand reduces to the other operand
      if (op.op == TOK_KEY_AND) {
        // E.g. TRUE AND x > 1 reduces to the x > 1 node.
        if (lValue == 1)
          return right;
        else if (rValue == 1) 
          return left;
      } else {
        if (lValue == 0)
          return right;
        else if (rValue == 0)
          return left;
      }

    return null;
  }

  /**
   * Checks only the shape; IN is never folded, so the node stays.
   */
  Object check_op_in (Operation op) throws InvalidSelectorException {
    Object left = op.left;
    Object right = op.right;
    int lType = getOperandType (left);
    if (!(lType == OPERAND_IDENTIFIER || lType == OPERAND_STRING)) 
      fail ("Invalid left side of IN operator", op);

    // Right side should be vector of string literals
    if (!(right instanceof Vector))
      fail ("Invalid right side of IN operator", op);
    return null;
  }

  /**
   * LIKE is never folded; only the kind of the left operand is checked.
   */
  Object check_op_like (Operation o) throws InvalidSelectorException {
    Object left = o.left;
    Object right = o.right;
    int lType = getOperandType (left);
    if (!(lType == OPERAND_IDENTIFIER || lType == OPERAND_STRING)) 
      fail ("Invalid left side of LIKE operator", o);
    return null;
  }

  /**
   * E.g. JMSType IS NULL passes, because its kind is OPERAND_STRING from the property table and it
   * is a NAME token. processVector already forced the right side to NULL, and it is checked again
   * here. IS is never folded.
   */
  Object check_op_is (Operation o) throws InvalidSelectorException {
    Object left = o.left;
    Object right = o.right;
    int lType = getOperandType (left);
    int rType = getOperandType (right);
    int lSubtype = 0;

    if (left instanceof TibjmsxSelectorToken) 
      lSubtype = ((TibjmsxSelectorToken)left).type;

    if (!(lType == OPERAND_IDENTIFIER || lType == OPERAND_STRING)) 
      fail ("Invalid left side of IS operator", o);

    if (!(lSubtype == TOK_NAME || lType == OPERAND_IDENTIFIER)) 
      fail ("Invalid left side of IS operator", o);

    if (!(right instanceof TibjmsxSelectorToken))
      fail ("Invalid right side of IS operator", o);
    if (!(((TibjmsxSelectorToken)right).type == TOK_KEY_NULL))
      fail ("Invalid right side of IS operator", o);
      
    return null;
  }

  /**
   * Expands BETWEEN into comparisons and simplifies the operation tree,
   * folding constant sub-expressions where possible.
   */
  Object collapseOperation (Operation op) throws InvalidSelectorException {
    // Handle BETWEEN creating "and" expression for two operands
    if (op.op == TOK_KEY_BETWEEN) {

      // x BETWEEN a AND b becomes (x >= a) AND (x <= b); x NOT BETWEEN a AND b becomes (x < a) OR
      // (x > b).
      int opLower = op.not ? TOK_LESS : TOK_GREATER_THAN;
      int opUpper = op.not ? TOK_GREATER : TOK_LESS_THAN;
      int opJoin = op.not ? TOK_KEY_OR : TOK_KEY_AND;

      // First make sure that left and right can be processed
      switch (getOperandType (op.left)) {
        case OPERAND_STRING:
        case OPERAND_LOGICAL:
        case OPERAND_NULL:
          fail ("Invalid logical operation", op);
          break;
        default:
          break;
      }
      if (!(op.right instanceof Operation)) 
        fail ("Invalid syntax of BETWEEN operation", op);
      Operation subop = (Operation)op.right;
      if (subop.op != TOK_KEY_AND) 
        fail ("Invalid syntax of BETWEEN operation", op);

      switch (getOperandType (subop.left)) {
        case OPERAND_ARITHMETIC:
        case OPERAND_NUMBER:
        case OPERAND_NULL:
        case OPERAND_IDENTIFIER:
          break;
        default:
          fail ("Invalid operand of BETWEEN operation", subop.left);
      }
      switch (getOperandType (subop.right)) {
        case OPERAND_ARITHMETIC:
        case OPERAND_NUMBER:
        case OPERAND_NULL:
        case OPERAND_IDENTIFIER:
          break;
        default:
          fail ("Invalid operand of BETWEEN operation", subop.right);
      }
      // A NULL bound folds the whole BETWEEN to FALSE, or to TRUE under NOT, before any comparison
      // is built.
      if (getOperandType (subop.left) == OPERAND_NULL ||
          getOperandType (subop.right) == OPERAND_NULL)
      {
        if (op.not) 
          return new TibjmsxSelectorToken (TOK_KEY_TRUE);
        else
          return new TibjmsxSelectorToken (TOK_KEY_FALSE);
      }
        
      // Both comparisons refer to the same left operand object. The expanded node replaces op for
      // the rest of this call, so the caller receives the expanded tree.
      Operation op1 = new Operation (opLower, op.left, subop.left, subop.position);
      Operation op2 = new Operation (opUpper, op.left, subop.right, subop.position);
      Operation op3 = new Operation (opJoin, op1, op2, op.position);
      op3.between = true;
      op2.between = true;
      op1.between = true;

      op = op3;
    }


    // Children are collapsed first, so the checks below see literals already folded lower down;
    // this is how 1 + 2 > 2 becomes TRUE in one pass.
    if (op.left instanceof Operation) {
      op.left = collapseOperation ((Operation)op.left);
    }
    if (op.right instanceof Operation) {
      op.right = collapseOperation ((Operation)op.right);
    }

    Object rslt = null;

    // Split operations by type, then simplify...
    switch (op.op) {
      // Conditions
      case TOK_EQUAL:
      case TOK_NOT_EQUAL:
        rslt = check_op_equal (op.op == TOK_NOT_EQUAL, op);
        break;

      case TOK_GREATER:
      case TOK_GREATER_THAN:
      case TOK_LESS:
      case TOK_LESS_THAN:
        rslt = check_op_compare (op);
        break;

      case TOK_PLUS:
      case TOK_MINUS:
      case TOK_MULTIPLY:
      case TOK_DIVIDE:
        rslt = check_op_arithmetic (op);
        break;

      case TOK_KEY_AND:
      case TOK_KEY_OR:
      case TOK_KEY_NOT:
        rslt = check_op_logical (op);
        break;

      case TOK_KEY_IS:
        rslt = check_op_is (op);
        break;

      case TOK_KEY_IN:
        rslt = check_op_in (op);
        break;

      case TOK_KEY_BETWEEN:
        throw new InvalidSelectorException ("Invalid selector syntax");

      case TOK_KEY_LIKE:
        rslt = check_op_like (op);
        break;

      default:
        throw new InvalidSelectorException ("Invalid selector syntax");
    }
    // Null from a check means keep this node with its collapsed children; otherwise the folded
    // token or surviving operand replaces it.
    return rslt == null ? op : rslt;
    
  }

  /**
   * Evaluate expression, ensure semantics is solid
   */
  public void buildTree () throws InvalidSelectorException {

    // Other exceptions raised inside are wrapped into InvalidSelectorException with the original
    // as the linked exception; Errors are not caught.
    try {

    if (selector == null || selector.length() == 0) {
      return;
    }

    // Process parens. If we have hit the failure we'll have exception thrown
    processParenthesis ();

    if (root == null) {
      expressionTree = null;
      return;
    }

    if (!(root.value instanceof Vector))
      throw new InvalidSelectorException ("Invalid selector", "Selector can not be evaluated");

    // The stages depend on each other's output. Patterns become nodes first so splitting treats
    // them as atoms, and lift removes wrappers. split handles logical and comparison operators,
    // processOperation handles arithmetic, and collapseOperation folds.
    Vector v = (Vector)root.value;

    // A selector such as '()' leaves an empty vector and no tree, just as an empty selector does.
    if (v.size() == 0) return;

    // Collapse IS, IN and LIKE into operations
    processVector (v);

    Operation op = null;
    Object obj = lift (v);

    if (obj instanceof Vector) {
      op = split ((Vector)obj);
    } else if (obj instanceof TibjmsxSelectorToken) {
      TibjmsxSelectorToken t = (TibjmsxSelectorToken)obj;
      // A lone operand, such as the selector 'flag' or 'TRUE', is read as a test against TRUE;
      // 'TRUE' then folds to the constant.
      op = new Operation (TOK_EQUAL, t, new TibjmsxSelectorToken (TOK_KEY_TRUE), t.position);
    } else {
      op = (Operation)obj;
    }

    // Null here means split found no operator in a run of several elements, as in 'a b'.
    if (op == null)
      throw 
        new InvalidSelectorException ("Invalid syntax", "Selector can not be evaluated: no operations");

    processOperation (op);

    obj = collapseOperation (op);
    // A folded result that is not an Operation must be a boolean literal, or a name left after
    // dropping a TRUE/FALSE operand, which is turned into name = TRUE again; 'TRUE AND flag' ends
    // as flag = TRUE.
    if (obj != null && obj != op && !(obj instanceof Operation)) {
      if (!(obj instanceof TibjmsxSelectorToken))
        throw new InvalidSelectorException ("Invalid selector syntax");
      TibjmsxSelectorToken t = (TibjmsxSelectorToken)obj;
      if (t.type == TOK_KEY_TRUE || t.type == TOK_KEY_FALSE) {
        // Expression reduced to boolean constant
      } else if (t.type == TOK_NAME) {
        obj = new Operation (TOK_EQUAL, t, new TibjmsxSelectorToken (TOK_KEY_TRUE), t.position);
      } else {
        throw new InvalidSelectorException ("Invalid selector syntax");
      }
    }

 
    expressionTree = obj;

    } catch (Exception e) {
      if (e instanceof InvalidSelectorException) throw (InvalidSelectorException)e;
      InvalidSelectorException e2 = new InvalidSelectorException ("Invalid selector syntax");
      e2.setLinkedException (e);
      throw e2;
    }
  }

  /**
   * Returns TOK_ZERO if there is no expression, TOK_EXPRESSION for an
   * operation tree, or TOK_KEY_TRUE / TOK_KEY_FALSE if the selector
   * reduced to a constant.
   */
  public int getSelectorExpressionType () {
    // Gives TOK_ZERO before buildTree runs and for an empty selector.
    if (expressionTree == null) return TOK_ZERO;
    else if (expressionTree instanceof Operation) return TOK_EXPRESSION;
    else if (expressionTree instanceof TibjmsxSelectorToken) {
      TibjmsxSelectorToken tok = ((TibjmsxSelectorToken)expressionTree);
      if (tok.type == TOK_KEY_FALSE || tok.type == TOK_KEY_TRUE)
        return tok.type;
    }
    return TOK_ZERO;
  }

  /**
   * Serializes the expression tree: an int size of the body followed
   * by the body.
   */
  public TibjmsxStream getWire () throws InvalidSelectorException, JMSException 
  {
    // Returns null when there is no tree, that is before buildTree or for an empty selector; a
    // constant TRUE/FALSE result is still written.
    if (expressionTree == null) return null;
    TibjmsxStream ss = new TibjmsxStream();

    int start = ss.curpos; // Start of the stream
    // The size slot is written first and patched once the body length is known. curpos is moved
    // back to start and then set to end, so the stream ends positioned after the body.
    ss.writeInt (0); // Size, fill later
    int frombody = ss.curpos; // Start of body
    writeOperand (ss, this.expressionTree);
    if (ss.curpos == 0)
      throw 
        new InvalidSelectorException ("Failed to serialize selector expression tree");
    int end = ss.curpos; // End of body
    ss.curpos = start;
    // The size counts only the body written after the size field.
    ss.writeInt (end - frombody);
    ss.curpos = end;
    return ss;
  }

  void writeOperation (TibjmsxStream str, Operation o) throws JMSException 
  {
    // Writes in prefix order: header, left, right. A null right side of a unary node is still
    // written, as a single NULL tag.
    writeOperationOperation (str, o);
    writeOperand (str, o.left);
    writeOperand (str, o.right);
  }

  /**
   * Writes header of expression
   */
  void writeOperationOperation (TibjmsxStream ss, Operation o) throws JMSException 
  {
    // Operator codes are TOK_ values, all below 128, so the byte cast keeps them.
    ss.writeByte ((byte)o.op);
    int flag = 0;
    if (o.not) flag |= OPERATION_NOT;
    if (o.between) flag |= OPERATION_WAS_BETWEEN;
    ss.writeByte ((byte)flag);
  }

  /**
   * Arguments are different: operand can be operation, value or be NULL
   */
  void writeOperand (TibjmsxStream str, Object value) throws JMSException {
    // Every operand starts with one tag byte: NULL has no payload, OPERATION is followed by a
    // node, and VALUE by a token or a string list.
    if (value == null) {
      str.writeByte ((byte)OPERAND_TYPE_NULL);
      return;
    }
    if (value instanceof Operation) {
      str.writeByte ((byte)OPERAND_TYPE_OPERATION);
      writeOperation (str, (Operation)value);
      return;
    }
    str.writeByte ((byte)OPERAND_TYPE_VALUE);
    writeValue (str, value);
  }


  /**
   * This routine assumes head byte is there
   */
  void writeValue (TibjmsxStream str, Object v) throws JMSException {
    // A Vector here is expected to be IN's string list; writeVector rejects anything else.
    if (v == null) {
      str.writeByte ((byte)TOK_ZERO);
      return;
    }
    if (v instanceof TibjmsxSelectorToken) {
      writeToken (str, (TibjmsxSelectorToken)v);
      return;
    }
    if (v instanceof Vector) {
      writeVector (str, (Vector)v); 
      return;
    }
    throw new InvalidSelectorException ("Invalid value detected while serializing selector");
  }

  void writeVector (TibjmsxStream str, Vector v) throws InvalidSelectorException, JMSException {
    // Written as TOK_IN_ARRAY, then the count through writeVarLong, then each string;
    // processRightSideOfIn has already removed the commas.
    str.writeByte ((byte)TOK_IN_ARRAY);
    str.writeVarLong (v.size());
    for (int i = 0; i < v.size(); i++) {
      if (!(v.elementAt (i) instanceof TibjmsxSelectorToken)) {
        throw new InvalidSelectorException ("Invalid object detected while serializing selector");
      }
      TibjmsxSelectorToken tok = (TibjmsxSelectorToken)v.elementAt(i);
      if (tok.type != TOK_STRING) {
        throw new InvalidSelectorException ("Invalid vector token detected while serializing selector");
      }
      str.writeString ((String)tok.value);
    }
  }

  /**
   * Type byte first, then a payload that depends on the type. Names carry flags, kind and property
   * id bytes plus the text; strings carry flags and the text. Numbers carry a long or double, and
   * NULL, TRUE and FALSE carry nothing.
   */
  void writeToken (TibjmsxStream ss, TibjmsxSelectorToken v) throws JMSException {
    ss.writeByte ((byte)v.type);
    switch (v.type) {
      case TOK_NAME:
        ss.writeByte ((byte)v.flags);
        ss.writeByte ((byte)v.operandType);
        ss.writeByte ((byte)v.propertyId);
        ss.writeString ((String)v.value);
        break;

      case TOK_STRING:
        ss.writeByte ((byte)v.flags);
        ss.writeString ((String)v.value);
        // A reader must test the same flag bit to know whether this short follows the string.
        if ((v.flags & TOKEN_STRING_HAS_ESCAPE) != 0)
          ss.writeShort (v.escapeIndex);
        break;

      case TOK_NUMBER_INTEGER:
        // Integer literals are widened to long and floats to double, so Integer or Float values
        // are written the same as Long or Double.
        ss.writeLong (((Number)v.value).longValue());
        break;

      case TOK_NUMBER_FLOAT:
        ss.writeDouble (((Number)v.value).doubleValue());
        break;

      case TOK_KEY_NULL:
      case TOK_KEY_TRUE:
      case TOK_KEY_FALSE:
        break;

      default:
        throw 
          new InvalidSelectorException ("Invalid token type detected while serializing selector");
    }
  }
}
