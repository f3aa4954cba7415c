/*
 * Recovers a replica VM in place on the source host at a chosen point in time. It takes the
 * selected time, or the journal extent time when none is selected. It then lists the journal's
 * stored configurations through the journal service and fetches the newest one taken strictly
 * before that time. Next it detaches the journal disks, reconfigures the source VM with the target
 * name, NIC mapping, MAC option and that configuration, reattaches the disks and records the
 * recovered VM in the recovery state. VMware failures get a user notification before being
 * rethrown, and cleanup reverts the source VM to its savepoint.
 */
package com.ralvidex.nbr.controller.vmware.realtime.replication.recover;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.realtime.replication.call.GetConfigRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetConfigResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalConfig;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJobImpl;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
import com.ralvidex.nbr.controller.vmware.realtime.replication.execution.RealtimeReplicationActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.utils.Vm;
import com.ralvidex.nbr.controller.vmware.utils.VmwareService;

import java.util.List;

public class RealtimeRecoverReplicaAction extends ActionBase {
    /**
     * Declared to throw Throwable so that execute can handle VmwareActionException separately from
     * every other failure.
     */
    private void doExecute(VmwareJobTicket ticket, RecoveryState state) throws Throwable {
        VmRecoveryJob recover = ticket.getReplicaRecoveryJob();
        String config = null;
        try {
            Long timeRecover = recover.getSelectedTime();
            if (timeRecover == null) {
                timeRecover = recover.getJournalExtentTime();
            }
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION,
                    "Time recover: {0}", timeRecover);
            // Asks for every entry from index 0 in ascending order, so a position in this list
            // matches the startCount used by the single-item request below.
            GetConfigRequest request = createRequestGetConfigList(ticket, state, 0, Integer.MAX_VALUE);
            GetConfigResponse response = ticket.getJournalService().sendRequest(request);
            if (!response.isSuccessful()) {
                PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION,
                        "Get_config with error: {0}", response.getErrorMessage());
                // A failed listing aborts the recovery before any disk is touched.
                throw new RealtimeReplicationActionException(response, true);
            }
            if (response.getTotalCount() > 0) {
                long minValue = Long.MAX_VALUE;
                List<JournalConfig> configList = response.getConfigList();
                Integer indexStart = null;
                // Keeps the smallest positive gap between the recovery time and a config time,
                // which is the latest config strictly before it. Example: times [100, 200, 300]
                // with recovery time 250 give gaps 150, 50 and -50, so index 1 wins. At exactly
                // 200 the zero gap is excluded and index 0 wins. Walking backwards with a strict
                // comparison makes the highest index win a tie.
                for (int i = configList.size() - 1; i >= 0; --i) {
                    long minValueTemp = timeRecover - configList.get(i).getTime();
                    if ((minValueTemp > 0) && minValueTemp < minValue) {
                        minValue = minValueTemp;
                        indexStart = i;
                    }
                }
                // If no config is earlier or the second request fails, config stays null and
                // reconfig still runs with it.
                if (indexStart != null) {
                    request = createRequestGetConfigList(ticket, state, indexStart, 1);
                    response = ticket.getJournalService().sendRequest(request);
                    if (response.isSuccessful()) {
                        config = response.getConfig() != null ? response.getConfig().getConfig() : null;
                    }
                }
            }
        } catch (Exception e) {
            PluginInfoService.getService().error(PluginInfoService.Component.REALTIME_REPLICATION, e);
            // Logged here and rethrown unchanged, so execute still sees the original exception
            // type.
            throw e;
        }
        String vmMor = recover.getSourceVm().getIdentifier();
        // Detach returns the disk paths that attachJournalDisks needs afterwards. If reconfig
        // throws, the disks are not reattached here and hasDetach stays unset.
        List<String> attachDisksPath = RealtimeReplicationUtils.detachJournalDisks(vmMor, recover.getSourceHostInfo());
        Vm.reconfig(
                recover.getSourceVm().getIdentifier(),
                recover.getTargetVmName(),
                recover.getMappingInfo().getVnicMapping(),
                recover.isGenerateMac(),
                ticket.getVmwareSource(),
                ticket.getStopToken(),
                config,
                state, ticket);
        RealtimeReplicationUtils.attachJournalDisks(vmMor, recover.getSourceHostInfo(), attachDisksPath);
        // Set only once the whole detach, reconfig and attach sequence has completed.
        state.setHasDetach(true);
        state.setRecoveredVmMor(recover.getSourceVm().getIdentifier());
    }

    /**
     * Builds a config-list request for the source VM from the source host credentials and the
     * source service thumbprint. The cast assumes the job is a VmRecoveryJobImpl.
     */
    private GetConfigRequest createRequestGetConfigList(VmwareJobTicket ticket, RecoveryState state, int startCount,
                                                        int itemCount) throws ActionException {
        final VmRecoveryJobImpl recoveryJob = (VmRecoveryJobImpl) ticket.getReplicaRecoveryJob();
        final VmwareHypervisorHostInfo sourceHostInfo = recoveryJob.getSourceHostInfo();
        final VmwareService vmwareSource = ticket.getVmwareSource();
        final String thumbprint = vmwareSource.getThumbprint();
        GetConfigRequest getConfigList = new GetConfigRequest()
                .setHost(sourceHostInfo.getHost())
                .setUsername(sourceHostInfo.getUsername())
                .setPassword(sourceHostInfo.getPassword())
                .setPort(sourceHostInfo.getPort())
                .setVmMorId(recoveryJob.getSourceVm().getIdentifier())
                .setThumbprint(thumbprint)
                .setStartCount(startCount)
                .setItemCount(itemCount)
                .setSortAscending(1);
        return getConfigList;
    }

    @Override
    public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        try {
            doExecute((VmwareJobTicket) ticket, (RecoveryState) state);
        }
        catch (VmwareActionException ex) {
            // Attaches a notification event chosen by the VMware reason: timeout or connection, an
            // existing object, a bad or overlong name, or a management restriction. The same
            // exception is then rethrown; other reasons carry no event.
            switch (ex.getVmwareReason()) {
                case TIMEOUT:
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                    break;

                case ALREADY_EXISTS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error29, ex));
                    break;

                case FILE_NAME_TOO_LONG:
                case INVALID_NAME:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error35, ex));
                    break;

                case RESTRICTED_TO_MANAGEMENT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error36, ex, RoleHint.source()));
                    break;

                default:
                    break;
            }

            throw ex;
        } catch (Throwable t) {
            throw RealtimeReplicationUtils.handleException((VmwareJobTicket) ticket, t);
        }
    }

    @Override
    public void cleanup(JobTicket ticket, ExecutionState<?> state) throws ActionException {
        // Reverts the source VM to the recovery job's savepoint through the source service; the
        // execution state is not consulted.
        VmRecoveryJob recover = ((VmwareJobTicket) ticket).getReplicaRecoveryJob();
        Vm.revert(recover.getSourceVm().getIdentifier(),
                recover.getSourceSavepointIdentifier(),
                ((VmwareJobTicket) ticket).getVmwareSource(),
                null);
    }
}
