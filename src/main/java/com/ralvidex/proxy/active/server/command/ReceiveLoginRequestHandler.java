/*
 * Handles a login request by building a client from the session, id and request details, and
 * registers it only if it passes validation.
 */
package com.ralvidex.proxy.active.server.command;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.client.ActiveProxyClient;
import com.ralvidex.proxy.active.client.callback.LoginCallback;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import java.text.MessageFormat;

import org.apache.mina.core.session.IoSession;

public class ReceiveLoginRequestHandler extends AbstractReceiveCommandHandler implements ReceiveCommandHandler {

    private LoginCallback loginCallback;

    public ReceiveLoginRequestHandler(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void process(IoSession session, Object message) throws Exception {
        PrimaryProtocol.Request request = (PrimaryProtocol.Request) message;
        String clientId = request.getId();
        ActiveProxyClient newClient = new ActiveProxyClient(session, clientId, request.getRequestDetails());
        // getClient throws while the server is not running, so no login is accepted then; the id
        // is used as sent, without "~" parsing.
        ActiveProxyClient existedClient = ActiveProxyServerSocket.getClient(clientId);
        boolean existed = existedClient != null;
        boolean existedAndTheSame = existed && existedClient.equals(newClient);
        boolean isValid = newClient.isValid();
        // When a client with this id already exists, the login counts as valid only if equals
        // reports it as the same client, and newClient.isValid is not consulted.
        if(existed) {
            isValid = existedAndTheSame;
        }
        ActiveProxyServerSocket.logInfo(MessageFormat.format("[{0}] Session-{1} received {2} login request. Existed({3}, same: {4}). Info: {5}", ActiveProxyUtils.getCustomSessionId(session), session.getId(), isValid ? "valid" : "INVALID", existed, existedAndTheSame, newClient.toString()));
        // An invalid login is logged above and ignored; the session is left open here.
        if (!isValid) {
            return;
        }
        ActiveProxyUtils.addClientId(session, clientId);
        ActiveProxyUtils.setMainConnectionId(session, clientId);
        // Replaces the earlier registry entry on a repeated valid login, before the login callback
        // runs.
        ActiveProxyServerSocket.addClient(newClient);
        loginCallback.login(newClient);
    }
}
