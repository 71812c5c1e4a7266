/*
 * Echo server for the test client that binds a UDP endpoint on port 4901. It registers a "/test"
 * action that sends back the request's headers a and time and its payload unchanged. The manager
 * holding the action reaches the endpoint through the config on bind.
 */
package com.brasavo.framework.communication.udp;

import com.brasavo.framework.TimeoutObjectPool;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.ServiceAction;
import com.brasavo.framework.communication.protocol.hmp.HMPServiceActionManager;
import com.brasavo.framework.impl.HashTimeoutObjectPool;

public class UDPTestServer {

    public static void main(String[] args) throws Exception {
        HMPServiceActionManager manager = new HMPServiceActionManager();

        TimeoutObjectPool pool = new HashTimeoutObjectPool(Runtime.getRuntime().availableProcessors());


        GrizzlyUDPEndpoint endpoint = new GrizzlyUDPEndpoint(pool);

        // Registered before start(), so the first "/test" request already finds its action.
        manager.register("/test", new ServiceAction() {
            @Override
            public void service(Receiver request) throws Exception {
                ResponseSender sender = request.createResponse();
                sender.setHeader("a", request.getHeaderValue("a"));
                sender.setHeader("time", request.getHeaderValue("time"));
                // The payload is echoed with the request's own offset and length, so the client's
                // byte comparison sees the same bytes.
                sender.setSendData(request.getData(), request.getDataOffset(), request.getDataLength());
                // Both callbacks are null, so the outcome of sending the response is not observed
                // here.
                sender.doResponse(null, null);
            }
        });
        endpoint.bind(new DefaultUDPConfig(4901, manager));
        endpoint.start();
    }

}
