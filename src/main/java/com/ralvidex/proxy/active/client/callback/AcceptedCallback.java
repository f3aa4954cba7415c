/*
 * Single-method hook that receives an ActiveProxyClient and an accepted flag.
 */
package com.ralvidex.proxy.active.client.callback;

import com.ralvidex.proxy.active.client.ActiveProxyClient;

public interface AcceptedCallback {
	void onAccepted(ActiveProxyClient client, boolean accepted);
}
