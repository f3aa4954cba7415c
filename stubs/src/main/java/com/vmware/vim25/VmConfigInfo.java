// Stand-in for the vSphere SDK data object VmConfigInfo (a plain class).
package com.vmware.vim25;

public class VmConfigInfo extends DynamicData {
    public VAppProductInfo[] product;

    public VAppProductInfo[] getProduct() {
        return this.product;
    }

    public void setProduct(VAppProductInfo[] product) {
        this.product = product;
    }

    public VAppPropertyInfo[] property;

    public VAppPropertyInfo[] getProperty() {
        return this.property;
    }

    public void setProperty(VAppPropertyInfo[] property) {
        this.property = property;
    }

    public VAppIPAssignmentInfo ipAssignment;

    public VAppIPAssignmentInfo getIpAssignment() {
        return this.ipAssignment;
    }

    public void setIpAssignment(VAppIPAssignmentInfo ipAssignment) {
        this.ipAssignment = ipAssignment;
    }

    public String[] eula;

    public String[] getEula() {
        return this.eula;
    }

    public void setEula(String[] eula) {
        this.eula = eula;
    }

    public VAppOvfSectionInfo[] ovfSection;

    public VAppOvfSectionInfo[] getOvfSection() {
        return this.ovfSection;
    }

    public void setOvfSection(VAppOvfSectionInfo[] ovfSection) {
        this.ovfSection = ovfSection;
    }

    public String[] ovfEnvironmentTransport;

    public String[] getOvfEnvironmentTransport() {
        return this.ovfEnvironmentTransport;
    }

    public void setOvfEnvironmentTransport(String[] ovfEnvironmentTransport) {
        this.ovfEnvironmentTransport = ovfEnvironmentTransport;
    }

    public boolean installBootRequired;

    public boolean isInstallBootRequired() {
        return this.installBootRequired;
    }

    public void setInstallBootRequired(boolean installBootRequired) {
        this.installBootRequired = installBootRequired;
    }

    public int installBootStopDelay;

    public int getInstallBootStopDelay() {
        return this.installBootStopDelay;
    }

    public void setInstallBootStopDelay(int installBootStopDelay) {
        this.installBootStopDelay = installBootStopDelay;
    }
}
