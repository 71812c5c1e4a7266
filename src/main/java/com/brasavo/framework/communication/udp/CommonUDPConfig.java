/*
 * Declares UDP configuration that also supplies a group address to join.
 */
package com.brasavo.framework.communication.udp;

public interface CommonUDPConfig extends UDPConfig {
    String getJoinGroupAddress();
}
