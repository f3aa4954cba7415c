/*
 * Single-method hook that receives the ActiveProxyClient it concerns.
 */
package com.ralvidex.proxy.active.client.callback;

import com.ralvidex.proxy.active.client.ActiveProxyClient;

public interface DisconnectedCallback {
	void onDisconnected(ActiveProxyClient client);
}
