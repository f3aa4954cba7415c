// Stand-in for the director's plug-in API (AWS plug-in).
package com.company.product.api.plugin.plugins.aws;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.aws.management.AwsManagementService;

/** The AWS plug-in: the services that the director asks it for. */
public interface AwsPlugin extends Plugin {

    JobService getJobService();

    AwsManagementService getAwsManagementService();

    TransporterService getTransporterService();

    RepositoryService getBackupRepositoryService();

    ExportBackupService getExportBackupService();

    TapeService getTapeService();
}
