// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc;

/**
 * Connection details of a managed endpoint (hypervisor host, cluster, cloud account).
 */
public interface EndpointInfo {
}
