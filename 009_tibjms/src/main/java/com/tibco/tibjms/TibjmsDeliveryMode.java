/*
 * Adds a RELIABLE delivery mode, value 22, to the standard JMS modes.
 */
package com.tibco.tibjms;

import javax.jms.DeliveryMode;

public interface TibjmsDeliveryMode extends DeliveryMode {
    public static final int RELIABLE = 22;
}
