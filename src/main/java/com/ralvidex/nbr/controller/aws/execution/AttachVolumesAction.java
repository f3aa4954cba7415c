/*
 * Attaches a job's EBS volumes to the EC2 service of one role, source or target, chosen by the
 * role hint given at construction, then records the device names each volume received in the
 * shared disk state. doExecute builds one volume ticket per non-skipped disk, attaches them all in
 * one call, waits for device names to appear, and copies the attach name and alternate back into
 * each DiskState. execute turns AWS failures into notification events before rethrowing. cleanup
 * hands over to DetachVolumesAction.detach, which relies on those recorded names.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;

import java.util.ArrayList;

public class AttachVolumesAction extends ActionBase {

	/**
	 * The shorter wait applies to up to five volumes and the longer one to six or more, so 3
	 * volumes sleep 60 s and 8 sleep 90 s.
	 */
	private static final long DEVICE_NAMES_SETUP_WAIT = 60000/*ms  for EBS device names to appear on system*/;
	private static final long DEVICE_NAMES_SETUP_WAIT_LONG = 90000/*ms  for EBS device names to appear on system*/;

	private RoleHint origin;
	
	public AttachVolumesAction(RoleHint origin) { 
		this.origin = origin;
	}
	
	private void doExecute(AwsJobTicket ticket , ExecutionState state) throws ActionException {
	
		// Any role other than source is treated as target.
		boolean isSource = origin.getRole().equals(RoleHint.source().getRole());
		
		ArrayList<Vm.VolumeTicket> hints = new ArrayList<>(state.getCurrentDisksState().size());
		for (DiskState disk : state.getCurrentDisksState().values()) {
			// Skipped disks get no ticket, so they are neither attached nor given new device
			// names.
			if (disk.shouldSkip()) {
				continue;
			}
			
			Vm.VolumeTicket hint = new Vm.VolumeTicket().setUuid(disk.getUuid());
			
			if (isSource) {
				hint.setVolume(disk.getSourceVolume());				
			} else {
				hint.setVolume(disk.getTargetVolume());				
			}
			
			hints.add(hint);
		}
		
		
		Ec2Service service = null;
		if (isSource) {
			service = ticket.getEc2Source();
		} else {
			service = ticket.getEc2Target();			
		}

		try {
			service.attachVolumes(hints);
			
			try {
				// The sleep runs before the names are copied back; an interrupt only cuts the wait
				// short.
				Thread.sleep((hints.size() <= 5) ? (DEVICE_NAMES_SETUP_WAIT) : (DEVICE_NAMES_SETUP_WAIT_LONG));
			} catch (InterruptedException ex) { }

			for (Vm.VolumeTicket hint : hints) {
				if (isSource) {
					// Attach name and alternate are read back from the ticket after attachVolumes.
					// The disk is looked up by the ticket's uuid, so the disk map must be keyed by
					// the same uuid used to build the ticket.
					state.getCurrentDisksState().get(hint.getUuid()).setSourceAlternate(hint.getAttachAlternate()).setSourceCurrent(hint.getAttachName());
				} else {
					state.getCurrentDisksState().get(hint.getUuid()).setTargetAlternate(hint.getAttachAlternate()).setTargetCurrent(hint.getAttachName());
				}
			}
			
		} catch (ActionException ex) {
			service.detachVolumes(hints);
			throw ex;
		}
	}

	@Override
	public void execute(JobTicket ticket , com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
		
		try {
			doExecute((AwsJobTicket)ticket , (ExecutionState)state);
		} catch (AwsActionException ex) {

			// Only AwsActionException gets an event; other ActionExceptions propagate unchanged.
			// Timeout and credential reasons use localized text, connection and generic errors
			// carry the exception message, and any other reason names only the role.
			switch (ex.getAwsReason()) {

				case TIMEOUT:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex,
							new Hint[] { origin ,	LocalizedStringHint.of("notification.error164.text.timeout")}));
					break;	
					
				case CREDENTIALS:
						ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex,
								new Hint[] { origin , LocalizedStringHint.of("notification.error164.text.permission")} ));
						break;
						
				case CONNECTION:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex,
							new Hint[] { origin ,	StringHint.of(ex.getMessage())}));
					break;	

				case ERROR:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex,
							new Hint[] { origin ,	StringHint.of(ex.getMessage())}));
					break;	

				default:
					ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, 
							new Hint[] { origin } ));
					break;
			}
			
			throw ex;
		};
	}
	
	@Override
	public void cleanup(JobTicket ticket , com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {

		DetachVolumesAction.detach(origin ,(AwsJobTicket)ticket , (ExecutionState)state);
	}
}
