// Stand-in for the vSphere SDK data object VirtualMachineForkConfigInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineForkConfigInfo extends DynamicData {
    public Boolean parentEnabled;

    public Boolean isParentEnabled() {
        return this.parentEnabled;
    }

    public void setParentEnabled(Boolean parentEnabled) {
        this.parentEnabled = parentEnabled;
    }

    public String childForkGroupId;

    public String getChildForkGroupId() {
        return this.childForkGroupId;
    }

    public void setChildForkGroupId(String childForkGroupId) {
        this.childForkGroupId = childForkGroupId;
    }

    public String parentForkGroupId;

    public String getParentForkGroupId() {
        return this.parentForkGroupId;
    }

    public void setParentForkGroupId(String parentForkGroupId) {
        this.parentForkGroupId = parentForkGroupId;
    }

    public String childType;

    public String getChildType() {
        return this.childType;
    }

    public void setChildType(String childType) {
        this.childType = childType;
    }
}
