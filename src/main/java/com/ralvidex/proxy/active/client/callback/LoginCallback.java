/*
 * Single-method hook whose login method receives an ActiveProxyClient.
 */
package com.ralvidex.proxy.active.client.callback;

import com.ralvidex.proxy.active.client.ActiveProxyClient;

public interface LoginCallback {
	void login(ActiveProxyClient client);
}
