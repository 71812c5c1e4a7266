/*
 * Serves as the entry action for a P2P connection and forwards each request to the service action
 * stored on its P2P session. If the session has no such action, it closes the session.
 */
package com.brasavo.framework.p2p.action;

import com.brasavo.framework.communication.protocol.ActionMapping;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.ServiceActionManager;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.p2p.P2pConnSession;
import com.brasavo.framework.p2p.P2pTransferTool;

/**
 * <p>服务动作管理</p>
 * <p>接入服务，作为绑定服务作为访问该P2P地址的入口，用以派发业务</p>
 */
@ActionMapping(value = "/P2pConnectionAction")
public class P2pConnectionAction implements SyncRunAction {

    public static ServiceActionManager serviceActionManager;

    public static ServiceActionManager getServiceActionManager() {
        // The first call creates an HMPServiceActionManager holding one new instance of this
        // action. Later calls return that same manager unless the public field is reassigned.
        if (serviceActionManager == null) {
            ServiceActionManager manager = new HMPServiceActionManager();
            manager.register(new P2pConnectionAction());
            serviceActionManager = manager;
        }
        return serviceActionManager;
    }

    /**
     * Action 标识
     */
    public static final String DISPATCH_SERVICE_ACTION = "DISPATCH_SERVICE_ACTION";

    @Override
    public void service(Receiver request)
            throws Exception {
        // A request with no P2P session is ignored without closing anything.
        P2pConnSession session = P2pTransferTool.getP2pConnSession(request);
        if (session == null) {
            return;
        }
        Object obj = session.getAttribute(DISPATCH_SERVICE_ACTION);
        // Excluding this instance stops the action from forwarding to itself, which would recurse.
        if (obj != null && obj instanceof ServiceAction && obj != this) {
            ServiceAction action = (ServiceAction) obj;
            action.service(request);
            return;
        }
        // 无效的操作，则需要断开
        session.close();
    }
}
