// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.plugins.vcloud.management.EsxManagementService;

/** The vCloud plug-in: the services that the director asks it for. */
public interface VcloudPlugin extends Plugin {
    JobService getJobService();

    EsxManagementService getEsxManagementService();

    TransporterService getTransporterService();
}
