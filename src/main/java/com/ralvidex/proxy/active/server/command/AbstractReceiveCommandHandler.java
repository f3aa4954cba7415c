/*
 * Shared base for the command handlers that maps an incoming Request or Status back to its
 * registered ActiveProxyClient through the server's static registry.
 */
package com.ralvidex.proxy.active.server.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

public abstract class AbstractReceiveCommandHandler implements ReceiveCommandHandler {

    /**
     * Returns null when no client is registered under the parsed id, and debug-logs then throws
     * for any other message type.
     */
    protected ActiveProxyClient getClient(Object message) throws Exception {
        if (message instanceof PrimaryProtocol.Request request) {
            return ActiveProxyServerSocket.getClient(parseClientId(request.getId()));
        } else if (message instanceof PrimaryProtocol.Status status) {
            return ActiveProxyServerSocket.getClient(parseClientId(status.getId()));
        } else {
            ActiveProxyServerSocket.logDebug(MessageFormat.format("Can not get client by unsupported message: {0}", ActiveProxyUtils.toJson(message)));
            throw new Exception("Can not get client by unsupported message");
        }
    }

    /**
     * Examples: "abc~7" gives "abc"; "abc" and "a~b~c" stay whole; "abc~" splits to one part
     * because trailing empties drop and stays whole; "~7" gives "", for which getClient returns
     * null.
     */
    private String parseClientId(String id) {
        return id.split("~").length == 2 ? id.split("~")[0] : id;
    }

}
