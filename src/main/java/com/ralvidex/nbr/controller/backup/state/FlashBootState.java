/*
 * Interface for a list of iSCSI portal strings, set whole or added one by one.
 */
package com.ralvidex.nbr.controller.backup.state;

import java.util.ArrayList;

public interface FlashBootState {
	ArrayList<String> getIscsiPortals();

	void addIscsiPortal(String portal);

	void setIscsiPortals(ArrayList<String> iscsiPortals);
}
