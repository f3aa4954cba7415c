// Stand-in for the director's plug-in API (Proxmox plug-in).
package com.company.product.api.plugin.plugins.proxmox.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;

/** The services that the director asks of the Proxmox plug-in. */
public interface ProxmoxPlugin extends Plugin {
    TransporterService getTransporterService();

    RepositoryService getBackupRepositoryService();

    ExportBackupService getExportBackupService();

    TapeService getTapeService();

    JobService getJobService();
}
