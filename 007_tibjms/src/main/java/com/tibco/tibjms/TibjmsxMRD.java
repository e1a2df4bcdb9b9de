/*
 * Plain mutable holder of three values, fc_msgs, fc_bytes and fc_time, all starting at zero.
 */
package com.tibco.tibjms;

class TibjmsxMRD
{
    int		fc_msgs = 0;
    int		fc_bytes = 0;
    long	fc_time = 0;
}
