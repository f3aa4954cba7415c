/*
 * Creates a differencing overlay disk on the source host for each non-skipped disk, and deletes
 * those overlays on commit or cleanup. doExecute records each overlay in the disk's sourceOverlay
 * and reports it to the watchdog under the source snapshot id. It switches sourceCurrent to the
 * overlay only after every disk has succeeded, and on failure it deletes the overlays made so far
 * before rethrowing. commit and cleanup share doCleanup, which deletes each recorded overlay,
 * reports its removal and clears sourceOverlay.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportRemovalRequest;
import com.company.product.api.plugin.plugins.hyperv.common.Constants;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.hyperv.job.HypervJobTicket;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;
import com.ralvidex.nbr.controller.hyperv.state.ExecutionState;
import com.ralvidex.nbr.controller.hyperv.utils.StringUtils;
import com.ralvidex.nbr.controller.job.JobTicket;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualHardDiskSettingData;
import intel.management.wsman.core.model.hyperv.services.Msvm_ImageManagementService;

import java.math.BigInteger;

public class PrepareSourceAction extends ActionBase
{
    private void doExecute(final HypervJobTicket ticket, final ExecutionState state) throws ActionException
    {
    	// Fetched in its own try because nothing has been created yet, so a failure here needs no
    	// cleanup.
    	Msvm_ImageManagementService ims = null;
        try
        {
            ims = ticket.getHypervSource().getImageManagementService();
        }
        catch(HypervException ex) {
        	throw HypervActionException.translateHypervException(ex);
        }

        try {
        	for (DiskState disk : state.getCurrentDisksState().values())
	        {
	            if (disk.shouldSkip())
	            {
	                continue;
	            }
	            
	            final String base           = disk.getSourceBase();
	            final String origin         = disk.getSourceCurrent();
	
	            // The overlay path is built from the current disk path.
	            String overlay                = StringUtils.buildDiskOverlay(origin);
	            // differencing disk (type 4) on top of the base; format 2 is VHD, 3 is VHDX
	            Msvm_VirtualHardDiskSettingData diskOverlay = new Msvm_VirtualHardDiskSettingData();
	            // The element name is the text after the last backslash, or the whole path if
	            // there is none; for a path ending in \disk_x.vhdx it is disk_x.vhdx. The suffix
	            // check is case-sensitive, so only a path ending in lower-case "vhd" gets format
	            // 2.
	            diskOverlay.setElementName(overlay.substring(overlay.lastIndexOf("\\")+1)).setPath(overlay).setParentPath(base)
	            					.setType(4)
	            					.setFormat(overlay.endsWith("vhd") ? 2 : 3)
	            					.setMaxInternalSize(new BigInteger("0"));
	            
	            // When the ticket has a stop token, its getStopFlag is passed so disk creation can
	            // notice a stop request; otherwise null is passed.
	            ims.createVirtualHardDisk(diskOverlay, ticket.getStopToken()==null ? null : ticket.getStopToken()::getStopFlag);
	                       
	            // re-link the overlay to the current disk when it differs from the base
	            if (!base.equals(origin))
	            {
	                ims.setParentVirtualHardDisk(overlay, origin, null);
	            }
	
	            // The watchdog entry is keyed by snapshot id and overlay path, which doCleanup
	            // uses again when reporting removal.
	            ticket.getWatchdog().reportCreation(new ReportCreationRequest(Constants.TYPE.SNAPSHOT, state.getSourceSnapshotId(), Constants.TYPE.VDISK, overlay, RoleHint.source()));
	
	            // Recorded immediately for each disk so that the failure path's doCleanup finds
	            // exactly the overlays created so far.
	            disk.setSourceOverlay(overlay);
	        }
        } catch(HypervException ex) {
        	// Deletion failures inside doCleanup are caught and logged, so the translated original
        	// exception is what gets thrown.
        	doCleanup(ticket, state);
        	throw HypervActionException.translateHypervException(ex);
        }
        
        // NB: only now we commit changes in global state
        state.getCurrentDisksState().values().stream()
            .filter(disk -> (!disk.shouldSkip())
                            &&
                            (null != disk.getSourceOverlay()))
            .forEach(disk -> {
                // This runs only after the loop finished without an exception, so a failure never
                // leaves some disks pointing at overlays and others not.
                disk.setSourceCurrent(disk.getSourceOverlay());
            });
    }

    @Override
    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException
    {
        try
        {
            doExecute((HypervJobTicket) ticket, (ExecutionState) state);
        }
        catch (HypervActionException ex)
        {
            // Only a HypervActionException gets an event attached here; other ActionExceptions,
            // such as INVALID_ARGUMENT or a stop, propagate without one. TIMEOUT and CREDENTIALS
            // share error163 with different texts.
            switch (ex.getHypervReason())
            {
                case CONNECTION:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error15, ex, RoleHint.source()));
                    break;
                }

                case TIMEOUT:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error163,   ex, LocalizedStringHint.of("notification.error163.text.timeout")));
                    break;
                }
                case CREDENTIALS:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error163,   ex, LocalizedStringHint.of("notification.error163.text.permission")));
                    break;
                }
                default:
                {
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error18,   ex, RoleHint.source()));
                    break;
                }
            }
            throw ex;
        }
    }

    private void doCleanup(final HypervJobTicket ticket, final ExecutionState state) throws ActionException
    {
        // Limits each call to a single error166 notification, however many deletions fail; every
        // failure is still logged.
        boolean postNotification = true;

        for (DiskState disk : state.getCurrentDisksState().values())
        {
            if (disk.shouldSkip()) continue;

            if (null != disk.getSourceOverlay())
            {
                try
                {
                	// A static delete that only needs the source connection, so it works even if
                	// the image management service was never obtained.
                	Msvm_ImageManagementService.deleteVirtualHardDisk(ticket.getHypervSource().getConnection(), disk.getSourceOverlay());

                    // Removal is reported only after a successful delete, so a failed delete keeps
                    // its watchdog entry.
                    ticket.getWatchdog().reportRemoval(new ReportRemovalRequest(Constants.TYPE.SNAPSHOT, state.getSourceSnapshotId(), Constants.TYPE.VDISK, disk.getSourceOverlay()));
                }
                catch (HypervException ex)
                {
                	PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, ex);
                    if (postNotification)
                    {
                        ticket.getEvent().create(NotificationService.ID.error166, ex, LocalizedStringHint.of("notification.error166.temp.checkpoint")).post();
                        postNotification = false;
                    }
                }
                // Cleared even when the delete failed, so a later commit or cleanup does not retry
                // that disk.
                disk.setSourceOverlay(null);
            }
        }
    }

    @Override
    public void commit(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException
    {
        // commit and cleanup do the same work: the overlays are removed in both cases.
        doCleanup((HypervJobTicket) ticket, (ExecutionState) state);
    }

    @Override
    public void cleanup(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state) throws ActionException
    {
        doCleanup((HypervJobTicket) ticket, (ExecutionState) state);
    }
}
