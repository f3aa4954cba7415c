/*
 * Holds the resources of one connection to a remote node. This is either a connector and session
 * pair, or a proxy and target socket pair. The setters return the holder so they can be chained.
 * Each dispose method releases only its own pair, so callers pick the one matching how the
 * connection was made. A field is nulled only after its release succeeds, so a failure is logged
 * and leaves that field set, and the second release is still attempted.
 */
package com.ralvidex.nbr.controller.remote;

import com.ralvidex.nbr.controller.PluginInfoService;

import java.net.Socket;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class RemoteNodeHolder {
	private NioSocketConnector connector;
	private IoSession session;
	private Socket proxySocket = null;
	private Socket targetSocket = null;

	/**
	 * @return the connector
	 */
	public NioSocketConnector getConnector() {
		return connector;
	}

	/**
	 * @param connector the connector to set
	 */
	public RemoteNodeHolder setConnector(NioSocketConnector connector) {
		this.connector = connector;
		return this;
	}

	/**
	 * @return the session
	 */
	public IoSession getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public RemoteNodeHolder setSession(IoSession session) {
		this.session = session;
		return this;
	}

	/**
	 * @return the proxySocket
	 */
	public Socket getProxySocket() {
		return proxySocket;
	}

	/**
	 * @param proxySocket the proxySocket to set
	 */
	public RemoteNodeHolder setProxySocket(Socket proxySocket) {
		this.proxySocket = proxySocket;
		return this;
	}

	/**
	 * @return the targetSocket
	 */
	public Socket getTargetSocket() {
		return targetSocket;
	}

	/**
	 * @param targetSocket the targetSocket to set
	 */
	public RemoteNodeHolder setTargetSocket(Socket targetSocket) {
		this.targetSocket = targetSocket;
		return this;
	}

	/**
	 * The connector is disposed before the session is closed; sockets are left untouched.
	 */
	public void dispose() {
		if (null != connector) {
			try {
				connector.dispose();
				connector = null;
			} catch (Throwable t) {
				PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Failed to dispose the connector", t);
			}
		}
		if (null != session) {
			try {
				session.closeNow();
				session = null;
			} catch (Throwable t) {
				PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Failed to dispose the session", t);
			}
		}
	}

	/**
	 * The target socket is closed before the proxy socket; the connector and session are left
	 * untouched.
	 */
	public void disposeForProxy() {
		if (null != targetSocket) {
			try {
				targetSocket.close();
				targetSocket = null;
			} catch (Throwable t) {
				PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Failed to dispose the connector", t);
			}
		}
		if (null != proxySocket) {
			try {
				proxySocket.close();
				proxySocket = null;
			} catch (Throwable t) {
				PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Failed to dispose the session", t);
			}
		}
	}
}
