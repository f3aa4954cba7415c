// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.universal.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;

/**
 * A plug-in that serves jobs of several kinds through the common services.
 */
public interface UniversalPlugin extends Plugin {
    JobService getJobService();

    TransporterService getTransporterService();

    RepositoryService getBackupRepositoryService();

    ExportBackupService getExportBackupService();

    TapeService getTapeService();
}
