/*
 * Exception for admin API failures that can carry a server status code and a wrapped cause.
 * getException returns a subclass for certain status codes and otherwise a plain instance that
 * keeps the status. printStackTrace and toString each add the wrapped cause after the exception's
 * own output. The cause is kept in a field of its own and is not passed to the Exception
 * constructor.
 */
package com.tibco.tibjms.admin;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Generic exception thrown by the TibjmsAdmin API.
 */
public class TibjmsAdminException extends Exception {
  /**
   * Set only by the two-argument constructor; null means there is no wrapped cause to print.
   */
  Exception root = null;
  /**
   * Internal status code.
   */
  int status = 0;

  public TibjmsAdminException(String msg) {
    super(msg);
  }
  public TibjmsAdminException(String msg, Exception cause) {
    this(msg);
    this.root = cause;
  }
  
  protected TibjmsAdminException(String msg, int status) {
    this(msg);
    this.status = status;
  }
  
  protected int getStatus() { return status; }

  // maps server status codes to the matching exception subclass
  static TibjmsAdminException getException(String msg, int status) {
    // Any code not listed, 0 included, falls through to a base instance that keeps the code.
    switch (status) {
      case 6: 
      case 27: 
        return new TibjmsAdminSecurityException(msg);
      case 30: 
        return new TibjmsAdminInvalidNameException(msg);
      case 72:
        return new TibjmsAdminJsonFileModifiedException(msg);
      case 91:
        return new TibjmsAdminNameExistsException(msg);
    }
    return new TibjmsAdminException(msg, status);
  }

  public void printStackTrace() {
    super.printStackTrace();
    // Without a cause, the output is exactly what Exception prints.
    if (root != null) {
      System.err.println("Internal exception:");
      root.printStackTrace();
    }
  }
  public void printStackTrace(PrintWriter pw) {
    super.printStackTrace(pw);
    if (root != null) {
      pw.println("Internal exception:");
      root.printStackTrace(pw);
    }
  }
  public void printStackTrace (PrintStream s) {
    super.printStackTrace(s);
    if (root != null) {
      s.println("Internal exception:");
      root.printStackTrace(s);
    }
  }

  public String toString() {
    String ret = super.toString();
    // A status of 0 counts as absent and is left out.
    if (status != 0) ret += " (status="+status+")";
    if (root != null) ret += " Root cause:\n" + root;
    return ret;
  }

}
