package com.tibco.tibjms.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class TibjmsNameParser implements NameParser, TibjmsNamingConstants
{
  /**
   * Names read left to right, split on ':', are case-sensitive, and use "'" for quoting and '\'
   * for escaping.
   */
  static Properties syntax = new Properties();
  static
  {
    syntax.put("jndi.syntax.direction", "left_to_right");
    syntax.put("jndi.syntax.separator", ":");
    syntax.put("jndi.syntax.ignorecase", "false");
    syntax.put("jndi.syntax.beginquote", "'");
    syntax.put("jndi.syntax.escape", "\\");
  }

  TibjmsNameParser()
  {
  }

  /**
   * Puts escapeChar before each charToFind at or after startPos; text before startPos is copied
   * unchanged, e.g. "a:b" with ":" and "\" from 0 gives "a\:b".
   */
  static String escapeString(String nameIn, String charToFind, String escapeChar, int startPos)
  {
    boolean repeat = true;
    int charLen = charToFind.length();
    String nameOut = nameIn;

    int i = nameIn.substring(startPos).indexOf(charToFind);
    if (i == -1) repeat = false;

    while (repeat)
    {
      StringBuffer parsedName = new StringBuffer(
          nameOut.substring(0, startPos));
      String   remname = nameOut.substring(startPos);
      do
      {
        parsedName.append(remname.substring(0, i));
        parsedName.append(escapeChar+charToFind);
        remname = remname.substring(i + charLen);
        i = remname.indexOf(charToFind);
      }
      while (i != -1);

      parsedName.append(remname);

      nameOut = parsedName.toString();
      repeat = false;
    }
    return nameOut;
  }

private
  String escapeCompoundNameChars(String nameIn)
  {
    String nameOut = nameIn;
    int startPosToIgnore = 0;

    // attempt double parsing, since compound name parser can not parse a
    // string the way we expect - we must make sure we do not escape any
    // of the ':' or '\<something>'

    // we always take the first found
    if (nameOut.startsWith("$topics:"))
      startPosToIgnore = "$topics".length() + 1;
    else if (nameOut.startsWith("$queues:"))
      startPosToIgnore = "$queues".length() + 1;
    else if (nameOut.startsWith("$factories:"))
      startPosToIgnore = "$factories".length() + 1;

    // first - escape '\' (\ with \\)
    nameOut = escapeString(nameOut, "\\", "\\", startPosToIgnore);

    // second - escape ':' ( : with \:)
    nameOut = escapeString(nameOut, ":", "\\", startPosToIgnore);

    return nameOut;
  }


  /**
   * Parses a string representation of a name and returns
   * it as a CompoundName using the parser's syntax.
   */
  public Name parse(String name) throws NamingException
  {
    String parsestr;

    if (name == null)
      parsestr = "";
    else
    {
      String name2 = name;

      // The dot at index 7, after "$topics" or "$queues", becomes the separator, so "$queues.q"
      // parses like "$queues:q".
      if (name2.startsWith("$topics.") ||
          name2.startsWith("$queues."))
      {
        StringBuffer newname = new StringBuffer(name2);
        newname.replace(7,8,":");
        name2 = newname.toString();
      }

      // we must escape all ':' and '\' that are NOT in a ommit set
      parsestr = escapeCompoundNameChars(name2);
    }

    return new CompoundName(parsestr, syntax);
  }

  /**
   * Parsers hold no state, so any two are equal.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof TibjmsNameParser)
      return true;
    else
      return false;
  }

  // all parsers are equal, so they share one hash code
  public int hashCode()
  {
    return 1;
  }
}
