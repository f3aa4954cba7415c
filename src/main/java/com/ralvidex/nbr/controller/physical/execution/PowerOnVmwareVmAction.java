/*
 * Powers on the VM produced by a recovery to VMware, and powers it off again in cleanup. Both
 * paths take the VMware connection from the ticket, rebuild a VM handle from the recovered VM
 * reference kept in the execution state, and call the shared VM helpers. Only the three recovery
 * and boot job types are accepted, and any other job fails as not supported. A failed power-on
 * becomes an error event rather than a failed action.
 */
package com.ralvidex.nbr.controller.physical.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.PhysicalToVmwareTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.physical.job.recovery.flash.PhysicalToVmwareBootJob;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;
import com.ralvidex.nbr.controller.physical.state.RecoveryToVmwareState;
import com.ralvidex.nbr.controller.physical.utils.VmwareService;
import com.ralvidex.nbr.controller.physical.utils.VmwareVm;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.VirtualMachine;

public class PowerOnVmwareVmAction extends ActionBase {
	
	/**
	 * Reads the power-on choice from whichever of the three job types the ticket carries. Any
	 * other type throws NOT_SUPPORTED, which makes execute fail before any VMware call.
	 */
	public static boolean shouldPowerOn(PhysicalJobTicket ticket) throws ActionException {
		if(ticket.getJob() instanceof PhysicalToVmwareBootJob) {
			return ticket.getPhysicalToVmwareBootJob().isPowerVmOn();
		} else if(ticket.getJob() instanceof PhysicalToVmwareBackupRecoveryJob) {
			return ticket.getPhysicalToVmwareBackupRecoveryJob().isPowerVmOn();
		} else if(ticket.getJob() instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
			return ticket.getPhysicalToVmwareTapeBackupRecoveryJob().isPowerVmOn();
		} else {
			throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
		}
	}
	
	private static VmwareService getTarget(PhysicalJobTicket ticket) throws ActionException {
		if(ticket.getJob() instanceof PhysicalToVmwareBootJob || ticket.getJob() instanceof PhysicalToVmwareBackupRecoveryJob || ticket.getJob() instanceof PhysicalToVmwareTapeBackupRecoveryJob) {
			return ticket.getVmwareTarget();
		} else {
			throw new ActionException(ActionException.FailureReason.NOT_SUPPORTED, "Invalid job type");
		}
	}

	private void doExecute(PhysicalJobTicket ticket, ExecutionState<?> state) throws ActionException {
		if(false == shouldPowerOn(ticket)) {
			return;
		}
		VmwareService service = getTarget(ticket);
		// The state must be a RecoveryToVmwareState holding the recovered VM reference; any other
		// state type fails the cast with ClassCastException.
		VirtualMachine vm = VmwareVm.newObject(((RecoveryToVmwareState) state).getRecoveredVmMor(), service);
		boolean success = false;
		try {
			success = VmwareVm.powerOn(vm, service, ticket.getStopToken());
		} catch (StoppedActionException ex) {
			throw ex;
		} catch (ActionException ex) {
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to power on recovered VM", ex);
		}
		// A false result and a caught exception both end here: an error event is posted, and
		// execute still returns normally.
		if(false == success) {
			ticket.getEvent()
					.create(NotificationService.ID.error33, new Hint[0])
					.post();
		}
	}

	@Override
	public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		doExecute((PhysicalJobTicket) ticket, state);
	}

	@Override
	public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
		// Runs whether or not execute powered the VM on, so any recovered VM found powered on is
		// switched off. Failures from resolving the target or powering off are logged and not
		// rethrown.
		try {
			VmwareService service = getTarget((PhysicalJobTicket) ticket);
			VirtualMachine vm = VmwareVm.newObject(((RecoveryToVmwareState) state).getRecoveredVmMor(), service);
			if(vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.POWERED_ON)) {
				VmwareVm.powerOff(vm.getMOR(), true, service, null);
			}
		} catch (ActionException ex) {
			PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Failed to power off recovered VM", ex);
		}
	}
}
