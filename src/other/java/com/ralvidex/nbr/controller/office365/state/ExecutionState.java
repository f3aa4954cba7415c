/*
 * Base for Office365 execution states, which have no disks, so newDisk always throws. Subclasses
 * supply both byte encodings, and the class carries a force-proprietary-tracking flag that starts
 * as false.
 */
package com.ralvidex.nbr.controller.office365.state;

import com.ralvidex.nbr.controller.state.DiskState;

public abstract class ExecutionState extends com.ralvidex.nbr.controller.state.ExecutionState<DiskState> {
    
    /**
     * Being transient, Java serialization skips this flag. Office365BackupState writes it into its
     * protobuf message instead.
     */
    private transient boolean forceProprietaryTracking = false;

    public DiskState newDisk() {
        throw new UnsupportedOperationException("Unsupported for SaaS repository");
    }
    
    abstract public byte[] toBytesNoIntermediate();
    abstract public byte[] toBytes();

    public boolean isForceProprietaryTracking() {
        return forceProprietaryTracking;
    }

    public void setForceProprietaryTracking(boolean forceProprietaryTracking) {
        this.forceProprietaryTracking = forceProprietaryTracking;
    }
}
