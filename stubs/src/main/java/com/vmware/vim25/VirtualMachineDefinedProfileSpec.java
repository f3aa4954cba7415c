// Stand-in for the vSphere SDK data object VirtualMachineDefinedProfileSpec (a plain class).
package com.vmware.vim25;

public class VirtualMachineDefinedProfileSpec extends VirtualMachineProfileSpec {
    public String profileId;

    public String getProfileId() {
        return this.profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public VirtualMachineProfileRawData profileData;

    public VirtualMachineProfileRawData getProfileData() {
        return this.profileData;
    }

    public void setProfileData(VirtualMachineProfileRawData profileData) {
        this.profileData = profileData;
    }
}
