package com.tibco.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * DN represents a X.509 Distinguished Name
 * (DN):  a name that uniquely identifies an entity in a digital certificate.
 * DN can be represented by any number of RDNs. For example in 
 * <code>cn=administrator,O=Example</code>, there are two RDNs, one called 
 * <code>cn</code> and another <code>O</code>.   An RDN is made up of an 
 * identification field and an associated value; for example, for <code>cn</code>, 
 * the identification field is <code>cn</code> and the value associated with it
 * is <code>administrator</code>.
 *
 * <p>
 * DN contains a value for tags that should be included in the generated
 * X.500 distinguished names, and for the purposes of forming alternate 
 * Subject Names. 
 */

public class DN implements Serializable {
  private static final long serialVersionUID = 8949730129575659144L;
  final Map<String,String> data;
  
  /**
   * Common Name, CN
   */
  public static final String CN = "CN";
  
  /**
   * Country Name, C
   */
  public static final String C = "C";
  
  /**
   * State, ST
   */
  public static final String ST = "ST";
  
  /**
   * Location, L
   */
  public static final String L = "L";
  
  /**
   * Organization Name, O
   */
  public static final String O = "O";
  
  /**
   * Organizational Unit, OU
   */
  public static final String OU = "OU";
  
  /**
   * Email Address, EMAILADDRESS
   */
  public static final String EMAIL = "EMAILADDRESS";
  
  /**
   * Creates a new DN backed by the given map.
   */
  public DN(Map<String,String> data) {
    // The map is kept by reference, not copied, so later changes made through the caller's map
    // show up here and in equals and hashCode.
    this.data = data;
  }
  
  /**
   * Creates a new DN by copying an existing DN.
   */
  public DN(DN dn) {
    // Unlike the map constructor, this makes its own HashMap, so changing the copy leaves the
    // source DN untouched.
    this.data = new HashMap<String, String>(dn.data);
  }
  
  /**
   * Gets the DN value associated with DN field name.
   */
  public String getAttributeValue(String name) {
    return (String)data.get(name);
  }
  
  /**
   * Sets the DN value associated with DN field name.
   */
  public void setAttributeValue(String name, String value) {
    data.put(name, value);
  }
  
  /**
   * Return true if <code>obj</code> is a valid DN 
   * whose DN value's field names and their corresponding values 
   * match exactly with those of this DN.
   */
  public boolean equals(Object o) { 
    // Equality and hashCode both come only from the map, so two DNs holding the same name/value
    // pairs are equal whatever map class or insertion order backs them.
    if (o instanceof DN)
      return ((DN)o).data.equals(data);
    else
      return false;
  }
    
  /**
   * Returns the hashcode value for this DN.
   */
  public int hashCode() { 
    return data.hashCode(); 
  }
  
  /**
   * Returns a string representation of this DN.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    boolean startLoop = true;
    // RDNs come out in the map's iteration order, which a HashMap does not fix, so the output
    // order need not match the order the fields were set in.
    for(Map.Entry<String, String> e : data.entrySet()) {
      if (startLoop==true) {
        startLoop=false;
      }
      else {
        sb.append(",");
      }
      sb.append(e.getKey());
      sb.append("=\"");
      // Each value is quoted and its commas escaped, e.g. CN -> a,b gives CN="a\,b"; a null value
      // fails inside escapeCommas.
      sb.append(escapeCommas(e.getValue()));
      sb.append('\"');
    }
    return sb.toString();
  }

  /**
   * Returns the input itself when it has no comma, so nothing is copied; "a,b,c" becomes
   * "a\,b\,c".
   */
  private static CharSequence escapeCommas(String s) {
    int pos = s.indexOf(',');
    if (pos < 0)
      return s;

    StringBuilder sb = new StringBuilder();
    int oldPos = 0;
    do {
      sb.append(s, oldPos, pos);
      sb.append("\\,");
      oldPos = pos + 1;
      pos = s.indexOf(',', oldPos);
    }
    while(pos > -1);
    // Appends whatever follows the last comma, which is empty when the value ends in a comma.
    sb.append(s, oldPos, s.length());
    return sb.toString();
  }
}
