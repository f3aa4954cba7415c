// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.plugin;

import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.transporter.TransporterService;

/** The VME plug-in: the services that the director asks it for. */
public interface VmePlugin extends Plugin {
    JobService getJobService();

    TransporterService getTransporterService();
}
