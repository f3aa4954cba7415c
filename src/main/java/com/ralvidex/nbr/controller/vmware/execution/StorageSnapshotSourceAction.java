/*
 * Records a source snapshot already created on the storage side, taking its reference and name
 * from the backup job's storage snapshot info, and stores a creation time and recovery point name
 * when the ticket has a timestamp format. Unlike SnapshotSourceAction, it neither creates nor
 * removes a snapshot.
 */
package com.ralvidex.nbr.controller.vmware.execution;

import com.company.product.api.plugin.plugins.vmware.job.backup.StorageSnapshotInfo;
import com.company.product.api.plugin.plugins.vmware.job.backup.VmBackupJob;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.utils.StringUtils;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.state.ExecutionState;

import org.joda.time.DateTime;

public class StorageSnapshotSourceAction extends ActionBase {
	private void doExecute(final VmwareJobTicket ticket, ExecutionState state) throws ActionException {
		try {
			VmBackupJob backupJob = ticket.getBackupJob();
			StorageSnapshotInfo snapshotInfo = backupJob.getStorageSnapshotInfo();

			// The storage snapshot's identifier fills the same state fields the VMware snapshot
			// action fills, so later steps read either one the same way.
			state.setSourceSnapshotMor(snapshotInfo.getSnapshotMorId());
			state.setSourceSnapshotName(snapshotInfo.getSnapshotName());

			if (null != ticket.getTimestampFormat()) {
				DateTime snapshotCreationTime = DateTime.now();
				// save the recovery creation time
				state.setCreatedSnapshotTime( snapshotCreationTime );
	
				// save the recovery point name
				state.setRecoveryPoint( StringUtils.generateRecoveryPointName( snapshotCreationTime, ticket.getTimestampFormat() ) );
			}
		} catch(Exception ex) {
			// Any failure, including missing snapshot info, becomes INTERNAL_ERROR and the
			// original exception is not kept.
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	/* (non-Javadoc)
	 * @see com.ralvidex.nbr.controller.execution.Action#execute(com.ralvidex.nbr.controller.job.JobTicket, com.ralvidex.nbr.controller.state.ExecutionState)
	 */
	@Override
	public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
        try {
            // The casts run inside the try but a ClassCastException is not caught; ActionException
            // is rethrown with no event attached.
            doExecute( (VmwareJobTicket)ticket, (ExecutionState)state);
        } catch( ActionException ex ) {
            throw ex;
        }
	}

}
