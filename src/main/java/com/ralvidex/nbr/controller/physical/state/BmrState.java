/*
 * Execution state that adds no fields of its own; it reuses the base serialization and restores
 * into an instance the caller supplies.
 */
package com.ralvidex.nbr.controller.physical.state;

import com.company.product.api.plugin.misc.GenericException;

public class BmrState extends ExecutionState {
	
	@Override
	public StoredStateProtocol.ExecutionState.Builder toStorage() {
		return super.toStorage();
	}

	public static BmrState fromStorage(BmrState state, StoredStateProtocol.ExecutionState storage) {
		ExecutionState.fromStorage(state, storage);
		return state;
	}

	/**
	 * Null bytes mean there is no saved state and mark the first run. Otherwise the bytes are
	 * parsed, and any failure in parsing or restoring is wrapped in GenericException.
	 */
	public static BmrState fromBytes(BmrState state, byte[] bytes) throws GenericException {
		if(null == bytes) {
			state.setFirstRun();
			return state;
		} else {
			try {
				return fromStorage(state, StoredStateProtocol.ExecutionState.parseFrom(bytes));
			} catch (Exception ex) {
				throw new GenericException(ex);
			}
		}
	}
}
