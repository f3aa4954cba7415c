// Stand-in for the vSphere SDK data object VirtualMachineSnapshotTree (a plain class).
package com.vmware.vim25;

public class VirtualMachineSnapshotTree extends DynamicData {
    public ManagedObjectReference snapshot;

    public ManagedObjectReference getSnapshot() {
        return this.snapshot;
    }

    public void setSnapshot(ManagedObjectReference snapshot) {
        this.snapshot = snapshot;
    }

    public ManagedObjectReference vm;

    public ManagedObjectReference getVm() {
        return this.vm;
    }

    public void setVm(ManagedObjectReference vm) {
        this.vm = vm;
    }

    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String description;

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer id;

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public java.util.Calendar createTime;

    public java.util.Calendar getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(java.util.Calendar createTime) {
        this.createTime = createTime;
    }

    public VirtualMachinePowerState state;

    public VirtualMachinePowerState getState() {
        return this.state;
    }

    public void setState(VirtualMachinePowerState state) {
        this.state = state;
    }

    public boolean quiesced;

    public boolean isQuiesced() {
        return this.quiesced;
    }

    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }

    public VirtualMachineSnapshotTree[] childSnapshotList;

    public VirtualMachineSnapshotTree[] getChildSnapshotList() {
        return this.childSnapshotList;
    }

    public void setChildSnapshotList(VirtualMachineSnapshotTree[] childSnapshotList) {
        this.childSnapshotList = childSnapshotList;
    }
}
