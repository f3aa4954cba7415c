/*
 * Adds the AWS alternate device names recorded in the disk state to the disk pairs built by the
 * generic data action base. Both overrides require the disk to be the AWS DiskState, because the
 * cast fails for any other type.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase {

	protected boolean rescanScsi = true;

	protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(
			final DiskState disk, final int index,	final ExecutionState<?> state) {
		
		com.ralvidex.nbr.controller.aws.state.DiskState set = (com.ralvidex.nbr.controller.aws.state.DiskState) disk;
		
		PrimaryProtocol.Request.DisksPair.Builder pair = super.commonDiskPair(disk , index , state);

		// Each alternate is set only when one is recorded; otherwise the pair stays as the parent
		// built it.
		if (null != set.getSourceAlternate()) {
			pair.setSrcAlternate(set.getSourceAlternate());
		}		
		
		if (null != set.getTargetAlternate()) {
			pair.setDstAlternate(set.getTargetAlternate());
		}		
		return pair;
	}
	
	protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(
			final DiskState disk, final int index,	final ExecutionState<?> state) {
		
		com.ralvidex.nbr.controller.aws.state.DiskState set = (com.ralvidex.nbr.controller.aws.state.DiskState) disk;
		
		PrimaryProtocol.Request.DisksPair.Builder pair = super.rebuildDiskPair(disk , index , state);

		// A rebuild uses only the target's alternate and places it on the source side of the pair;
		// no destination alternate is set.
		if (null != set.getTargetAlternate()) {
			pair.setSrcAlternate(set.getTargetAlternate());
		}
		return pair;
	}
}
