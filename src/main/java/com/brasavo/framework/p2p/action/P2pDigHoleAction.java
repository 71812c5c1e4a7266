/*
 * Handles the P2P hole-punching message by only logging the local and remote addresses at debug
 * level, sending no reply and changing no state.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.LogUtil;
import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;

/**
 * 数据协商动作，这时会话建立之前的动作
 */
@ActionMapping(value = "/P2pDigHole")
public class P2pDigHoleAction implements SyncRunAction {

    @Override
    public void service(Receiver request)
            throws Exception {
        // The check skips building the log string when debug is off.
        if (LogUtil.getLog().isDebugEnabled()) {
            LogUtil.getLog().debug(new StringBuilder()
                    .append(request.getLocalAddress())
                    .append("--> 收到p2p打洞消息! sessionId: ")
                    .append(", 远程主机: ").append(request.getRemoteAddress()).toString());
        }
    }
}
