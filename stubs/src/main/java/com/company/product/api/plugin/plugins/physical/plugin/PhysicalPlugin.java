// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;

/** The physical machine plug-in: the services that the director asks it for. */
public interface PhysicalPlugin extends Plugin {
    JobService getJobService();

    TransporterService getTransporterService();

    RepositoryService getBackupRepositoryService();

    ExportBackupService getExportBackupService();

    TapeService getTapeService();
}
