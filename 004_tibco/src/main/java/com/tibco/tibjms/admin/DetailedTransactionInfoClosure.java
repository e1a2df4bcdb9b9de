/*
 * Declares a memberless class that only code in this package can reference.
 */
package com.tibco.tibjms.admin;

/**
 * It has no fields or methods, only Java's implicit no-argument constructor.
 */
class DetailedTransactionInfoClosure {}
