// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.plugins.vme.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.EndpointInfo;
import com.company.product.api.plugin.misc.HostInfo;

/** A VME (KVM) host: its manager, the Transporter on the host and the VM's libvirt domain. */
public class VmeHypervisorHostInfo extends HostInfo implements EndpointInfo {
    private VmeManagerInfo managerInfo;
    private TransporterHostInfo transporterHostInfo;
    private String vmDomainName;

    public VmeManagerInfo getManagerInfo() {
        return managerInfo;
    }

    public VmeHypervisorHostInfo setManagerInfo(VmeManagerInfo managerInfo) {
        this.managerInfo = managerInfo;
        return this;
    }

    public TransporterHostInfo getTransporterHostInfo() {
        return transporterHostInfo;
    }

    public VmeHypervisorHostInfo setTransporterHostInfo(TransporterHostInfo transporterHostInfo) {
        this.transporterHostInfo = transporterHostInfo;
        return this;
    }

    public String getVmDomainName() {
        return vmDomainName;
    }

    public VmeHypervisorHostInfo setVmDomainName(String vmDomainName) {
        this.vmDomainName = vmDomainName;
        return this;
    }
}
