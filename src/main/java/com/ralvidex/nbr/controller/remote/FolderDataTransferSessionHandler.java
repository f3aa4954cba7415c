/*
 * Turns a status's per-disk execution statistics into one aggregate progress report for a folder
 * transfer. It updates each disk's state, sums size, processed, transferred and ignored amounts
 * over all disks, and hands the totals to the shared state info and the listener.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.state.ExecutionState;

public class FolderDataTransferSessionHandler extends DataTransferSessionHandler {


    public FolderDataTransferSessionHandler(String id, JobProgressListener progress, ExecutionState<?> state) {
        super(id, progress, state);
    }


    @Override
    protected void processProgress(PrimaryProtocol.Status status) {

        // Without state info there is nothing to update, so the status is dropped.
        if (null == state.getStateInfo()) {
            return;
        }

        long total = 0L;
        long processed = 0L;
        long written = 0L;
        long transfered = 0L;
        long ignored = 0L;
        PrimaryProtocol.Status.ExecutionStats stats = status.getExecution();
        for (int i = 0; i < stats.getDisksCount(); i++) {
            PrimaryProtocol.Status.ExecutionStats.DisksProgress disk = stats.getDisks(i);
            updatedDiskState(disk.getTag(), disk.getSector(), ((0 < disk.getUpdated()) ? true : false));
            total += disk.getSize();
            processed += disk.getProcessed();
            if (disk.hasPerformance()) {
                transfered += disk.getPerformance().getTransfered();
            }
            if (disk.hasIgnored()) {
                ignored += disk.getIgnored();
            }
        }
        // Integer division, e.g. 1,048,576 transferred gives 2,048 written.
        written = transfered / 512;
        // Total is raised to processed when it falls short, e.g. 300 against 330 becomes 330; a
        // zero total is left alone.
        if (0 < total && total < processed) {
            PluginInfoService.getService().warn(PluginInfoService.Component.NAS, "Total is less than processed, total = {0}, processed = {1}", total, processed);
            total = processed;
        }
        // Disk states above are updated even when no listener is attached.
        if (null != progress) {
            state.getStateInfo().calculateProgress(total, processed, written, transfered).setIgnored(ignored);
            progress.report(state.getStateInfo());
            reportLiveBottleneck(stats);
        }
    }

}
