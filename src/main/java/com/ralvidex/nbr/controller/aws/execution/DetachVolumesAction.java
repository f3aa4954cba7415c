/*
 * Detaches the volumes recorded as attached for one role, source or target, and clears their
 * device names in the disk state. The static detach is shared: execute calls it for an explicit
 * detach step, and AttachVolumesAction calls it as its cleanup. Failures are logged and posted as
 * a notification but not rethrown, so detach never fails its caller.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;

import java.util.ArrayList;

public class DetachVolumesAction extends ActionBase {

	private RoleHint origin;
	
	public DetachVolumesAction(final RoleHint origin) { this.origin = origin; }
	
	public static void detach(final RoleHint origin , AwsJobTicket ticket , ExecutionState state) {
		
		boolean toPublishNotification = true; 
		
		boolean isSource = origin.getRole().equals(RoleHint.source().getRole());
		
		ArrayList<Vm.VolumeTicket> hints = new ArrayList<>();
		// Only disks that have a recorded attach name for the chosen role are collected.
		for (DiskState disk : state.getCurrentDisksState().values()) {

			if (isSource) {
				if (null != disk.getSourceCurrent()) {
					hints.add(new Vm.VolumeTicket().setUuid(disk.getUuid()).setVolume(disk.getSourceVolume()).setAttachName(disk.getSourceCurrent()));
				}				
			} else {
				if (null != disk.getTargetCurrent()) {
					hints.add(new Vm.VolumeTicket().setUuid(disk.getUuid()).setVolume(disk.getTargetVolume()).setAttachName(disk.getTargetCurrent()));
				}			
			}			
		}
		
		try {
			
			if (isSource) {
				ticket.getEc2Source().detachVolumes(hints);
			} else {
				ticket.getEc2Target().detachVolumes(hints);				
			}
		} catch (ActionException ex) {
			
			// The error is logged and reported rather than thrown, so the caller continues after a
			// failed detach.
			PluginInfoService.getService().error(PluginInfoService.Component.AWS , ex);
			
			if (toPublishNotification) {
				ticket.getEvent().create(NotificationService.ID.error167, ex, new Hint[] { origin }).post();
				toPublishNotification = false;
			}
		}
		
		// Names are cleared for every disk even when the detach call failed, so a repeated detach
		// or cleanup sends an empty ticket list.
		for (DiskState disk : state.getCurrentDisksState().values()) {
			if (isSource) {
				disk.setSourceCurrent(null);
				disk.setSourceAlternate(null);
			} else {
				disk.setTargetCurrent(null);
				disk.setTargetAlternate(null);
			}
		}
	}
	
	@Override
	public void execute(JobTicket ticket , com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException {
		
		detach(origin, (AwsJobTicket)ticket , (ExecutionState)state);
	}
}
