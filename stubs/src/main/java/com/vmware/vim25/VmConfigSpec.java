// Stand-in for the vSphere SDK data object VmConfigSpec (a plain class).
package com.vmware.vim25;

public class VmConfigSpec extends DynamicData {
    public VAppProductSpec[] product;

    public VAppProductSpec[] getProduct() {
        return this.product;
    }

    public void setProduct(VAppProductSpec[] product) {
        this.product = product;
    }

    public VAppPropertySpec[] property;

    public VAppPropertySpec[] getProperty() {
        return this.property;
    }

    public void setProperty(VAppPropertySpec[] property) {
        this.property = property;
    }

    public VAppIPAssignmentInfo ipAssignment;

    public VAppIPAssignmentInfo getIpAssignment() {
        return this.ipAssignment;
    }

    public void setIpAssignment(VAppIPAssignmentInfo ipAssignment) {
        this.ipAssignment = ipAssignment;
    }

    public VAppOvfSectionSpec[] ovfSection;

    public VAppOvfSectionSpec[] getOvfSection() {
        return this.ovfSection;
    }

    public void setOvfSection(VAppOvfSectionSpec[] ovfSection) {
        this.ovfSection = ovfSection;
    }

    public String[] eula;

    public String[] getEula() {
        return this.eula;
    }

    public void setEula(String[] eula) {
        this.eula = eula;
    }

    public String[] ovfEnvironmentTransport;

    public String[] getOvfEnvironmentTransport() {
        return this.ovfEnvironmentTransport;
    }

    public void setOvfEnvironmentTransport(String[] ovfEnvironmentTransport) {
        this.ovfEnvironmentTransport = ovfEnvironmentTransport;
    }

    public Boolean installBootRequired;

    public Boolean isInstallBootRequired() {
        return this.installBootRequired;
    }

    public void setInstallBootRequired(Boolean installBootRequired) {
        this.installBootRequired = installBootRequired;
    }

    public Integer installBootStopDelay;

    public Integer getInstallBootStopDelay() {
        return this.installBootStopDelay;
    }

    public void setInstallBootStopDelay(Integer installBootStopDelay) {
        this.installBootStopDelay = installBootStopDelay;
    }
}
