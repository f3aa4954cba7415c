// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vcloud.management.call;

public class PowerOnVmResponse extends ManagementResponse {
}
