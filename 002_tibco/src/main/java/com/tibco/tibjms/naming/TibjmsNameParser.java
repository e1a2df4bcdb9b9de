/*
 * Parses JMS-style names into JNDI compound names whose atoms are separated by ':', escaped with
 * backslash, quoted with a single quote, case-sensitive and read left to right. parse first turns
 * a leading "$topics." or "$queues." into the colon form. It then escapes backslashes and colons
 * after any "$topics:", "$queues:" or "$factories:" prefix, so the prefix stays one atom and the
 * rest of the name becomes a single atom. The static syntax Properties is filled once in the
 * static block and read by the escaping helpers and by parse.
 */
package com.tibco.tibjms.naming;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

public class TibjmsNameParser implements NameParser, TibjmsNamingConstants {

	static Properties syntax = new Properties();
	
	
	// compound names use ":" as the atomic name separator
	// and backslash as the escape character
	static {
		syntax.put("jndi.syntax.direction", "left_to_right");
		syntax.put("jndi.syntax.separator", ":");
		syntax.put("jndi.syntax.ignorecase", "false");
		syntax.put("jndi.syntax.beginquote", "'");
		syntax.put("jndi.syntax.escape", "\\");

	}

	TibjmsNameParser() {
		super();
	}
	
	/**
	 * Inserts escapeChar before every occurrence of targetString at or after start, leaving the
	 * first start characters as they are; for example "a:b:c" with target ":", escape "\" and
	 * start 2 gives "a:b\:c".
	 */
	static String escapeString(String origString, String targetString, String escapeChar, int start) {
		
		// foundIndex is relative to start, which is why the loop below works on the remaining
		// substring rather than the whole string.
		int foundIndex = origString.substring(start).indexOf(targetString);
		if(foundIndex == -1)
			return origString;
	
		int increment = targetString.length();
		int repStringLen = escapeChar.length() + increment;
		
		StringBuffer sb = new StringBuffer(origString.substring(0, start));
		String workingString = origString.substring(start);
		
		do {
			sb.append(workingString.substring(0, foundIndex));
			sb.append(escapeChar + targetString);
			// Scanning resumes after the matched target, so an inserted escape is never rescanned,
			// and escaping the escape character itself cannot loop.
			workingString = workingString.substring(foundIndex + increment);
			foundIndex = workingString.indexOf(targetString);
		} while (foundIndex != -1);
		
		sb.append(workingString);
		
		return sb.toString();
		
		
	}
	/**
	 * Escape the reserved characters, leaving a leading
	 * "$topics:", "$queues:" or "$factories:" prefix untouched.
	 * @param nameString
	 * 
	 */
	private String escapeCompoundNameChars(String nameString) {

		String embeddedString = nameString;
		int startIndex = 0;
		// startIndex is the prefix length plus one for its colon, e.g. 8 for "$topics:", so that
		// this colon stays an unescaped separator.
		if (embeddedString.startsWith("$topics:")) {
			startIndex = ("$topics").length() + 1;
		} else if (embeddedString.startsWith("$queues:")) {
			startIndex = ("$queues").length() + 1;
		} else if (embeddedString.startsWith("$factories:")) {
			startIndex = ("$factories").length() + 1;
		}
					
		// Backslashes must be escaped before colons, because the reverse order would double the
		// escapes just added in front of the colons.
		embeddedString = escapeString(embeddedString, (String)TibjmsNameParser.syntax.get("jndi.syntax.escape"), (String)TibjmsNameParser.syntax.get("jndi.syntax.escape"), startIndex);
		embeddedString = escapeString(embeddedString, (String)TibjmsNameParser.syntax.get("jndi.syntax.separator"), (String)TibjmsNameParser.syntax.get("jndi.syntax.escape"), startIndex);
		
		return embeddedString;
	}
	
	/**
	 * Remove the escape characters.
	 */
	private String deEscapeCompositeNameChars(String nameString) {

		String embeddedString = nameString;

		if(embeddedString.indexOf((String)TibjmsNameParser.syntax.get("jndi.syntax.escape")) == -1)
			return embeddedString;
	
		StringBuffer sb = new StringBuffer();
		int foundIndex = embeddedString.indexOf((String)TibjmsNameParser.syntax.get("jndi.syntax.escape"), ((embeddedString.charAt(0) == ((String)TibjmsNameParser.syntax.get("jndi.syntax.escape")).charAt(0)) ? 1 : 0));
		
		do {
			sb.append(embeddedString.substring(0, foundIndex));
			embeddedString = embeddedString.substring(foundIndex + 1);
			foundIndex = embeddedString.indexOf((String)TibjmsNameParser.syntax.get("jndi.syntax.escape"), ((embeddedString.charAt(0) == ((String)TibjmsNameParser.syntax.get("jndi.syntax.escape")).charAt(0)) ? 1 : 0));
		} while (foundIndex != -1);
		
		sb.append(embeddedString);

		embeddedString = sb.toString();

		return embeddedString;
	}
	
	 /* (non-Javadoc)
	 * @see javax.naming.NameParser#parse(java.lang.String)
	 */
	public Name parse(String name) throws NamingException {
		String nameStringToParse;
		
		// A null name is parsed from the empty string instead of failing.
		if(name == null) {
			nameStringToParse = "";
		}
		else {
			String workName = name;
			// "$topics." / "$queues." prefixes become "$topics:" / "$queues:"
			if(workName.startsWith("$topics.") ||
			   workName.startsWith("$queues.")) {
				StringBuffer sb = new StringBuffer(workName);
				// Index 7 is the dot after "$topics" or "$queues", both of which are seven
				// characters long.
				sb.replace(7, 8, ":");
				workName = sb.toString();
			}
			// escape the reserved characters
			nameStringToParse = escapeCompoundNameChars(workName);
		}
		// CompoundName splits on the colons left unescaped, using the shared static syntax.
		CompoundName result = new CompoundName(nameStringToParse, TibjmsNameParser.syntax);
		
		return result;
	}

    
	
	//override
	public boolean equals(Object anObject) {
		// Any two parsers compare equal, since they all share the one static syntax.
		if (anObject instanceof TibjmsNameParser) {
			return true;
		}
		return false;
	}

	
}
