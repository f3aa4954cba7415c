/*
 * Handles transporter status messages for a disk data transfer. It keeps the shared
 * ExecutionState's per-disk resume sectors and change flags current and turns each status into job
 * progress. Before a request is sent, updateRequest sets each disk's start sector from its
 * recorded next sector. Progress, completion, failure and cancel statuses then run through
 * processProgress, which sums per-disk sizes and counters, feeds them to the state info and
 * reports it. Transport modes seen across the session are collected and reported only when a new
 * one appears, and a completed status also marks each reported disk as processed.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.DiskState;
import com.ralvidex.nbr.controller.state.ExecutionState;

import java.util.ArrayList;
import java.util.HashSet;

public class DataTransferSessionHandler extends ExtendedIoHandler {
    
    protected JobProgressListener progress;
    protected ExecutionState<?> state;
    /**
     * Transport modes seen so far in this session; the set persists across status messages so that
     * each mode is reported once.
     */
    protected HashSet<JobConstants.TRANSPORTER_MODE> modes;
    
    public DataTransferSessionHandler(final String identifier, final JobProgressListener progress, final ExecutionState<?> state) {
        super(identifier);
        this.progress = progress;
        this.state = state;
        this.modes = new HashSet<>();
    }
    
    public ExecutionState<?> getState() {
        return this.state;
    }
    
    /**
     * Disks with no matching state, or with a next sector of 0, are kept unchanged; the rebuilt
     * list keeps the request's order and replaces the original disk list.
     */
    @Override
    public void updateRequest(PrimaryProtocol.Request.Builder request) {
        // update requested disks states, setup last known sector for data differential
        ArrayList<PrimaryProtocol.Request.DisksPair> updated = new ArrayList<>(request.getDisksCount());
        for (PrimaryProtocol.Request.DisksPair pair : request.getDisksList()) {
        
            Long sector = this.state.getCurrentDisksState().values().stream().filter(d -> d.getTag() == pair.getTag()).map(DiskState::getNextSector).findFirst().orElse(0L);
            if (sector > 0) {
                updated.add(PrimaryProtocol.Request.DisksPair.newBuilder(pair).setSector(sector).build());
            } else {
                updated.add(pair);
            }            
        
        }
        request.clearDisks().addAllDisks(updated);  
    }
    
    /**
     * Moves a disk's next sector only forward, so an older or repeated status cannot rewind the
     * resume point. The change flag is only ever set here, never cleared. Only the first disk with
     * the tag is updated, and an unknown tag is logged as a warning.
     */
    protected void updatedDiskState(int tag, long sector, boolean updated) {
        for (DiskState disk : this.state.getCurrentDisksState().values()) {
            if (tag == disk.getTag()) {
                if (sector > disk.getNextSector()) {
                    disk.setNextSector(sector);
                }
                if (updated) {
                    disk.setHasChanges(updated);
                }
                return;
            }
        }        
        PluginInfoService.getService().warn(PluginInfoService.Component.TRANSPORTER, "Unknown disk tag \"" + Integer.toString(tag) + "\"");
    }
    
    /**
     * Does nothing when the state has no state info. Disk states are updated even when no listener
     * is set, but progress and modes are then not reported.
     */
    protected void processProgress(PrimaryProtocol.Status status) {        
        if (null != this.state.getStateInfo()) {
            long total = 0;
            long processed = 0;
            long written = 0;
            long transfered = 0;
            boolean modesUpdated = false;
            PrimaryProtocol.Status.ExecutionStats stats = status.getExecution();
            for (int i = 0; i < stats.getDisksCount(); i++) {
                PrimaryProtocol.Status.ExecutionStats.DisksProgress disk = stats.getDisks(i);      
                updatedDiskState(disk.getTag(), disk.getSector(), disk.getUpdated() > 0);
                total += disk.getSize();
                processed += disk.getProcessed();
                written += disk.getUpdated();
                if (disk.hasPerformance()) {
                    transfered += disk.getPerformance().getTransfered();
                }
                JobConstants.TRANSPORTER_MODE mode;
                // NBD modes count as LAN, hot-add and raw modes as HOT_ADD, and SAN as SAN; any
                // other mode maps to AUTO, which is never recorded.
                switch (disk.getMode()) {
                    case VDDK_NBD_SSL:
                    case VDDK_NBD:
                        mode = JobConstants.TRANSPORTER_MODE.LAN;
                        break;
                        
                    case VDDK_HOT_ADD:
                    case HYPERV_RAW:                    
                    case DIRECT_RAW:
                        mode = JobConstants.TRANSPORTER_MODE.HOT_ADD;
                        break;
                    
                    case VDDK_SAN:
                        mode = JobConstants.TRANSPORTER_MODE.SAN;
                        break;
                        
                    default:
                        mode = JobConstants.TRANSPORTER_MODE.AUTO;
                        break;
                }
                if (mode != JobConstants.TRANSPORTER_MODE.AUTO && false == modes.contains(mode)) {
                    modes.add(mode);
                    modesUpdated = true;
                }
            }
            if (null != progress) {
                // Inside the calculated branch a local int named progress shadows the listener
                // field; the report calls below it use the field again.
                if (useCalculatedProgress()) {
                    // take the progress reported by the transporter, without the preparation part
                    int progress = Math.max(status.getProgress() - 1000, 0);
                    this.state.getStateInfo().calculateProgress(progress, written, transfered);
                } else {
                    this.state.getStateInfo().calculateProgress(total, processed, written, transfered);
                }
                progress.report(this.state.getStateInfo());
                    
                if (modesUpdated) {
                    progress.reportTransportModes(modes, true);
                }
            }
        }
    }
    
    /**
     * Subclasses override this to use the transporter's own progress figure instead of sizes and
     * processed counts.
     */
    protected boolean useCalculatedProgress() {
        return false;
    }
    
    @Override
    public void progress(PrimaryProtocol.Status status) throws ActionException {
        super.progress(status);
        processProgress(status);        
    }
    
    /**
     * Only switches the job state to DATA_COPY; the superclass handler is not called here.
     */
    @Override
    public void accepted(PrimaryProtocol.Status status) throws ActionException {
        if (null != this.state.getStateInfo()) {
            this.state.getStateInfo().setState(Job.JobState.DATA_COPY);
        }
    }
    
    /**
     * Progress is processed first so the resume sectors are up to date; then every disk listed in
     * the final status is marked processed through its first matching tag.
     */
    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        super.completed(status);
        processProgress(status); 
        
        PrimaryProtocol.Status.ExecutionStats stats = status.getExecution();
        for (int i = 0; i < stats.getDisksCount(); i++) {
            PrimaryProtocol.Status.ExecutionStats.DisksProgress progress = stats.getDisks(i);            
            for (DiskState disk : this.state.getCurrentDisksState().values()) {
                if (progress.getTag() == disk.getTag()) {
                    disk.setProcessed(true);
                    break;
                }
            }
        }        
    }
    
    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        processProgress(status);        
    }
    
    @Override
    public void canceled(PrimaryProtocol.Status status) throws ActionException {
        super.canceled(status);
        processProgress(status);        
    }
    
}
