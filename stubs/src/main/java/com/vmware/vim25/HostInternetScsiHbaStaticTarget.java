// Stand-in for the vSphere SDK data object HostInternetScsiHbaStaticTarget (a plain class).
package com.vmware.vim25;

public class HostInternetScsiHbaStaticTarget extends DynamicData {
    public String address;

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer port;

    public Integer getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String iScsiName;

    public String getIScsiName() {
        return this.iScsiName;
    }

    public void setIScsiName(String iScsiName) {
        this.iScsiName = iScsiName;
    }

    public HostInternetScsiHbaAuthenticationProperties authenticationProperties;

    public HostInternetScsiHbaAuthenticationProperties getAuthenticationProperties() {
        return this.authenticationProperties;
    }

    public void setAuthenticationProperties(HostInternetScsiHbaAuthenticationProperties authenticationProperties) {
        this.authenticationProperties = authenticationProperties;
    }

    public HostInternetScsiHbaDigestProperties digestProperties;

    public HostInternetScsiHbaDigestProperties getDigestProperties() {
        return this.digestProperties;
    }

    public void setDigestProperties(HostInternetScsiHbaDigestProperties digestProperties) {
        this.digestProperties = digestProperties;
    }

    public HostInternetScsiHbaParamValue[] advancedOptions;

    public HostInternetScsiHbaParamValue[] getAdvancedOptions() {
        return this.advancedOptions;
    }

    public void setAdvancedOptions(HostInternetScsiHbaParamValue[] advancedOptions) {
        this.advancedOptions = advancedOptions;
    }
}
