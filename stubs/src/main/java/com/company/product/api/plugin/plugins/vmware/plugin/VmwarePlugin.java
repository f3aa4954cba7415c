// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vmware.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.vmware.management.EsxManagementService;

/** The VMware plug-in: the services that the director asks it for. */
public interface VmwarePlugin extends Plugin {

    JobService getJobService();

    EsxManagementService getEsxManagementService();

    RealtimeReplicationService getRealtimeReplicationService(GetRealtimeReplicationServiceRequest request);

    TransporterService getTransporterService();

    RepositoryService getBackupRepositoryService();

    ExportBackupService getExportBackupService();

    TapeService getTapeService();
}
