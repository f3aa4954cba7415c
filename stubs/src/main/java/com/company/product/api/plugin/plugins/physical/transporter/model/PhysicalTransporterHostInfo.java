// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.physical.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

/** A Transporter installed on a physical machine: the machine that it backs up. */
public class PhysicalTransporterHostInfo extends TransporterHostInfo {
}
