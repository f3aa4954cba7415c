/*
 * Extends the generic data action so that disk-pair requests also carry the alternate device names
 * kept in AWS disk state, such as the NVMe names that DetectNvmeDriveNamesAction sets.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

public abstract class DataActionBase extends com.ralvidex.nbr.controller.execution.DataActionBase {

    /**
     * Property to indicate whether a SCSI disk rescan should be performed, or not.
     */
    protected boolean rescanScsi = true;

    /**
     * Casts disk to the AWS DiskState, so callers must pass that subtype; each alternate name is
     * added only when it is set.
     */
    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder commonDiskPair(
        DiskState disk,
        int tag,
        byte[] preShareKey,
        ExecutionState<?> state
    ) {
        PrimaryProtocol.Request.DisksPair.Builder pair = super.commonDiskPair(disk, tag, preShareKey, state);
        if (null != ((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getSourceAlternate()) {
            pair.setSrcAlternate(((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getSourceAlternate());
        }
        if (null != ((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getTargetAlternate()) {
            pair.setDstAlternate(((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getTargetAlternate());
        }
        return pair;
    }

    @Override
    protected PrimaryProtocol.Request.DisksPair.Builder rebuildDiskPair(
        DiskState disk,
        int tag,
        byte[] preShareKey,
        ExecutionState<?> state
    ) {
        // For a rebuild, only the target's alternate name is sent, and it goes into the
        // source-alternate field; no destination alternate is set.
        PrimaryProtocol.Request.DisksPair.Builder pair = super.rebuildDiskPair(disk, tag, preShareKey, state);
        if (null != ((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getTargetAlternate()) {
            pair.setSrcAlternate(((com.ralvidex.nbr.controller.aws.state.DiskState) disk).getTargetAlternate());
        }
        return pair;
    }
}
