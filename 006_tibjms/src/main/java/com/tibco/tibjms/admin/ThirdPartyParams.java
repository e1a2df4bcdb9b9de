/*
 * Keeps a filtered map of protocol parameters and offers helpers that write them into a JMS
 * MapMessage. setParams copies only the entries whose key starts with the prefix, or with "n" plus
 * the prefix, into a new HashMap held in params. Subclasses read and change that map, setObject
 * and setList encode single values and lists, and toString prints the map.
 */
package com.tibco.tibjms.admin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * This implementation class provides access to third party
 * protocol parameter configurations for administrative use.
 */
public class ThirdPartyParams {
  protected Map params;

  protected ThirdPartyParams(Map params, String prefix) {
    setParams(params, prefix);
  }

  protected Map getParams() { return params; }

  /**
   * A null map gives an empty map, not null, so later params.get calls do not throw; any key that
   * is not a String fails the cast.
   */
  protected void setParams(Map params, String prefix) {
    HashMap newP = new HashMap();
    if (params != null)
      for (Iterator i = params.keySet().iterator(); i.hasNext(); ) {
        String key = (String) i.next();
        Object value = params.get(key);
        if (key.startsWith(prefix) || key.startsWith("n"+prefix)) {
          newP.put(key, value);
        }
      }
    this.params = newP;
  }

  /**
   * A list goes out as a count under "n"+key plus one string per index: [x, y] under key k gives
   * nk=2, k0=x, k1=y. Each element must be a String.
   */
  protected void setList(MapMessage mm, String key) throws JMSException {
    List values = (List) params.get(key);
    if (values == null || values.size()==0) {
      mm.setInt("n"+key, 0);
    }
    else {
      int nValues = values.size();
      mm.setInt("n"+key, nValues);
      for (int i=0; i<nValues; i++) {
        String value = (String) values.get(i);
        mm.setString(key+i, value);
      }
    }
  }

  protected void setObject(MapMessage mm, String key) throws JMSException {
    Object obj = params.get(key);
    if (obj != null) mm.setObject(key, obj);
  }

  /**
   * Joins the elements with commas and no trailing comma; an empty list gives "".
   */
  protected static String listToString(List l) {
    int len = l.size();
    String ret = "";
    for (int i=0; i<len; i++) {
      ret += l.get(i);
      if (i<len-1) ret += ",";
    }
    return ret;
  }

  /**
   * The order follows HashMap iteration, so it is not fixed from one map to another.
   */
  public String toString() {
    String ret="";
    String sep = "";
    for (Iterator i = params.keySet().iterator(); i.hasNext(); ) {
      Object param = i.next();
      Object val = params.get(param);
      if (val instanceof List) val = listToString((List) val);
      ret += sep + param + "=" + val;
      sep = ",";
    }
    return ret;
  }

}
