/*
 * Deletes replication snapshots from the target VM: first every snapshot whose name contains
 * "Recovery point", then every one whose name contains "Rollback point". Both searches build a
 * VirtualMachine from the target VM reference held in the replication state and walk its whole
 * snapshot tree through the recursive find. That method collects matches into one shared list,
 * with each level's matches placed ahead of their descendants. A failed removal is logged and
 * turned into a user notification instead of being thrown, so the action carries on. After a
 * recovery point removal, the stored recovery point name is reported to the watchdog once and then
 * cleared from the state.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.replication.state.ReplicationState;
import com.ralvidex.nbr.controller.vmware.utils.Snapshot;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RealtimeReplicationDeleteRecoveryPointAction extends ActionBase {

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // The casts are unchecked, so the action must run with a VMware job ticket and a
        // replication state, or a ClassCastException escapes.
        doExecute((VmwareJobTicket)ticket, (ReplicationState)state);
    }

    private void doExecute(VmwareJobTicket ticket, ReplicationState state) throws ActionException {

        VmwareService service = ticket.getVmwareTarget();
        final String vm = state.getTargetVmMor();
        // Holds the name of the state's point, which is used both in the watchdog report and as
        // the hint in failure notifications.
        String point = null;
        List<VirtualMachineSnapshotTree> foundRecoveryPointList = findRecoveryPoint(vm, service);
        for (VirtualMachineSnapshotTree foundRecoveryPoint : foundRecoveryPointList) {
            ManagedObjectReference recoveryPoint = null;
            // Read again on each pass because a successful report clears it. Only the first
            // successful removal while a name is stored sends the report; later passes see null
            // and skip it.
            point = state.getRecoveryPoint();
            // Entries without an id or a snapshot reference are skipped instead of being passed to
            // Snapshot.remove.
            if (null != foundRecoveryPoint
                    && null != foundRecoveryPoint.getId()
                    && null != foundRecoveryPoint.getSnapshot()) {
                recoveryPoint = foundRecoveryPoint.getSnapshot();
            }

            if (null != recoveryPoint) {
                try {
                    Snapshot.remove(recoveryPoint, service, null);
                    if (null !=point) {
                        // Reports the removal under the VM reference and the stored point name,
                        // then clears that name so it is not reported twice.
                        ticket.getWatchdog().reportRemoval(
                                new ReportRemovalRequest(Constants.TYPE.VM,
                                        vm,
                                        Constants.TYPE.SNAPSHOT,
                                        point)
                        );
                        state.setRecoveryPoint(null);
                    }
                    // Called after every successful removal, whether or not a report was sent.
                    state.setFirstRun();
                } catch (ActionException ex) {
                    // Failures are not rethrown. A timeout posts error20 and any other
                    // ActionException posts error34, both carrying the point name, and the loop
                    // moves on to the next recovery point.
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                    // It isn't CRITICAL error. Process the report.
                    if (ex instanceof VmwareActionException &&
                            ((VmwareActionException)ex).getVmwareReason().equals(VmwareActionException.VmwareFailureReason.TIMEOUT)) {
                        // If vCenter server has no response, inform user and press the job on
                        ticket.getEvent()
                                .create(NotificationService.ID.error20, StringHint.of(point))
                                .post();
                    } else {
                        // If there is error on vmware side
                        // in any other case inform user and press the job on
                        ticket.getEvent()
                                .create(NotificationService.ID.error34, StringHint.of(point))
                                .post();
                    }
                }
            }
        }

        // The rollback search runs only after every recovery point removal has been tried, and it
        // looks up the VM's snapshot tree again.
        List<VirtualMachineSnapshotTree> FoundRollbackPointList = findRollbackPoint(vm, service);
        // Read once, before the loop. It serves only as the notification hint; nothing here
        // reports or clears the rollback point in the state.
        point = state.getRollbackPoint();
        for (VirtualMachineSnapshotTree foundRollbackPoint : FoundRollbackPointList) {
            ManagedObjectReference rollBackPoint = null;
            if (null != foundRollbackPoint
                    && null != foundRollbackPoint.getId()
                    && null != foundRollbackPoint.getSnapshot()) {
                rollBackPoint = foundRollbackPoint.getSnapshot();
            }

            if (null == rollBackPoint) {
                continue;
            }

            try {
                // On success, continue skips the break below, so each rollback point is tried in
                // turn until the first failure.
                Snapshot.remove(rollBackPoint, service, null);
                continue;
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // It isn't CRITICAL error. Process the report.
                if (ex instanceof VmwareActionException &&
                        ((VmwareActionException)ex).getVmwareReason().equals(VmwareActionException.VmwareFailureReason.TIMEOUT)) {
                    // If vCenter server has no response, inform user and press the job on
                    ticket.getEvent()
                            .create(NotificationService.ID.error20, StringHint.of(point))
                            .post();
                } else {
                    // If there is error on vmware side
                    // in any other case inform user and press the job on
                    ticket.getEvent()
                            .create(NotificationService.ID.error34, StringHint.of(point))
                            .post();
                }
            }

            // Reached only after a failed removal. Unlike the recovery point loop, this one leaves
            // the remaining rollback points in place.
            break;
        }
    }

    /**
     * Returns an empty list when the VM has no snapshot info or no root list, or when building the
     * VM object throws ActionException. That exception is only logged at debug level.
     */
    private List<VirtualMachineSnapshotTree> findRecoveryPoint(String vmMor, VmwareService service) {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);

            if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Snapshot is null or snapshots list is empty");
                return new ArrayList<>();
            }
            final List<VirtualMachineSnapshotTree> result = new ArrayList<>();
            // The unchecked cast holds because find returns the same result list that is passed
            // in.
            return (List<VirtualMachineSnapshotTree>) find(vm.getSnapshot().getRootSnapshotList(), true, result);

        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Unable to delete point with exception: \"{0}\"", ignore.getReason());
            return new ArrayList<>();
        }
    }

    /**
     * Performs the same lookup as findRecoveryPoint but with the rollback name filter; failures
     * again yield an empty list.
     */
    private List<VirtualMachineSnapshotTree> findRollbackPoint(String vmMor, VmwareService service) {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);

            if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Snapshot is null or snapshots list is empty");
                return new ArrayList<>();
            }
            final List<VirtualMachineSnapshotTree> result = new ArrayList<>();
            return (List<VirtualMachineSnapshotTree>) find(vm.getSnapshot().getRootSnapshotList(), false, result);

        } catch (ActionException ignore) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Unable to delete rollback point with exception: \"{0}\"", ignore.getReason());
            return new ArrayList<>();
        }
    }

    /**
     * Matching is a case-sensitive substring test on each snapshot name. Example: roots [A
     * "Recovery point 1"], where A has children [B "Recovery point 2", C "Base"], give [A, B] for
     * recovery points. A matching parent is added before its matching children, so the callers'
     * loops remove outer snapshots first.
     */
    private static Collection<? extends VirtualMachineSnapshotTree> find(VirtualMachineSnapshotTree[] snapshotsTree,
                                                                         boolean findRecoveryPoint,
                                                                         List<VirtualMachineSnapshotTree> result) {
        // Matches at this level are gathered first and appended together, so siblings keep their
        // tree order.
        List<VirtualMachineSnapshotTree> branches = new ArrayList<>();
        for (VirtualMachineSnapshotTree branch : snapshotsTree) {
            if (findRecoveryPoint) {
                if (branch.getName().contains("Recovery point") && !result.contains(branch)) {
                    branches.add(branch);
                }
            } else {
                if (branch.getName().contains("Rollback point") && !result.contains(branch)) {
                    branches.add(branch);
                }
            }
        }
        if (!branches.isEmpty()) {
            result.addAll(branches);
        }

        // The second pass descends into each branch's children. The recursive call appends to the
        // same result list, and the contains checks stop an entry from being added twice.
        for (VirtualMachineSnapshotTree branch : snapshotsTree) {
            VirtualMachineSnapshotTree[] childTree = branch.getChildSnapshotList();
            if (null != childTree && childTree.length > 0) {
                Collection<? extends VirtualMachineSnapshotTree> data = find(childTree, findRecoveryPoint, result);
                for (VirtualMachineSnapshotTree item : data) {
                    if (!result.contains(item)) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }
}
