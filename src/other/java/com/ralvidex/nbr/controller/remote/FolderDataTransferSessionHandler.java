/*
 * Reports progress for folder-based transfers, replacing the disk handler's progress step. It
 * updates disk states and sums sizes, processed counts, transferred bytes and ignored counts, but
 * records no transport modes and always uses size-based progress. Written sectors are derived from
 * the transferred bytes rather than taken from the status.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class FolderDataTransferSessionHandler extends DataTransferSessionHandler {
    
    public FolderDataTransferSessionHandler(final String identifier, final JobProgressListener progress, final ExecutionState<?> state) {
        super(identifier, progress, state);
    }
    
    @Override
    protected void processProgress(PrimaryProtocol.Status status) {        
        if (null != this.state.getStateInfo()) {
            long total = 0;
            long processed = 0;
            long written = 0;
            long transfered = 0;
            long ignored = 0;
            PrimaryProtocol.Status.ExecutionStats stats = status.getExecution();
            for (int i = 0; i < stats.getDisksCount(); i++) {
                PrimaryProtocol.Status.ExecutionStats.DisksProgress disk = stats.getDisks(i);            
                updatedDiskState(disk.getTag(), disk.getSector(), disk.getUpdated() > 0);
                total += disk.getSize();
                processed += disk.getProcessed();
                if (disk.hasPerformance()) {
                    transfered += disk.getPerformance().getTransfered();
                }
                if (disk.hasIgnored()) {
                    ignored += disk.getIgnored();
                }
            }
            // written is counted in 512-byte sectors
            written = transfered / 512;     
            // A total below processed would push the fraction past one cycle's share, so total is
            // raised to processed and a warning is logged. Example: total 900 with processed 1000
            // becomes 1000 of 1000, a full cycle. For the sector count above, 1,000,000
            // transferred bytes give 1953 sectors, with the remainder dropped.
            if (total < processed) {
                PluginInfoService.getService().warn(PluginInfoService.Component.NAS, "Total is less than processed, total = {0}, processed = {1}", total, processed);
                total = processed;
            }
            if (null != this.progress) {
                // The ignored count is set as the current cycle's value, which reaches
                // getTotalIgnored only when the cycle is folded into the totals.
                this.state.getStateInfo().calculateProgress(total, processed, written, transfered).setIgnored(ignored);
                this.progress.report(this.state.getStateInfo());
            }
        }
    }
    
}
