// Stand-in for the maker's Proxmox client library.
package com.company.product.libs.proxmox.model;

public class GetVirtualMachineResponse {
}
