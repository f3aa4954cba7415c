// Stand-in for the vSphere SDK managed object VirtualMachineSnapshot (answers from and works on the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import java.util.ArrayList;
import java.util.List;

public class VirtualMachineSnapshot extends ExtensibleManagedObject {
    public VirtualMachineSnapshot(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public VirtualMachineConfigInfo getConfig() {
        return (VirtualMachineConfigInfo) getCurrentProperty("config");
    }

    private VirtualMachine vm() {
        return new VirtualMachine(getServerConnection(), (ManagedObjectReference) getCurrentProperty("vm"));
    }

    public Task revertToSnapshot_Task(HostSystem host) {
        return runTask("RevertToSnapshot_Task", () -> {
            VirtualMachine vm = vm();
            vm.setCurrentProperty("config", VirtualMachine.copyOf(getConfig()));
            vm.getSnapshot().setCurrentSnapshot(getMOR());
            return null;
        });
    }

    /** Removes this snapshot; its children move up to its parent unless they are removed too. */
    public Task removeSnapshot_Task(boolean removeChildren) {
        return runTask("RemoveSnapshot_Task", () -> {
            VirtualMachineSnapshotInfo info = vm().getSnapshot();
            VirtualMachineSnapshotTree node = find(info.getRootSnapshotList(), getMOR());
            if (null == node) {
                throw new com.vmware.vim25.ManagedObjectNotFound(getMOR().getValue());
            }
            VirtualMachineSnapshotTree parent = findParent(info.getRootSnapshotList(), node);
            List<VirtualMachineSnapshotTree> siblings = new ArrayList<>(List.of(null == parent ? info.getRootSnapshotList() : parent.getChildSnapshotList()));
            siblings.remove(node);
            if (removeChildren) {
                removeAll(node);
            } else if (null != node.getChildSnapshotList()) {
                siblings.addAll(List.of(node.getChildSnapshotList()));
            }
            VirtualMachineSnapshotTree[] rest = siblings.toArray(new VirtualMachineSnapshotTree[0]);
            if (null == parent) {
                info.setRootSnapshotList(rest);
            } else {
                parent.setChildSnapshotList(rest);
            }
            if (null != info.getCurrentSnapshot() && null == find(info.getRootSnapshotList(), info.getCurrentSnapshot())) {
                info.setCurrentSnapshot(null == parent ? null : parent.getSnapshot());
            }
            inventory().remove(getMOR());
            return null;
        });
    }

    private void removeAll(VirtualMachineSnapshotTree node) {
        for (VirtualMachineSnapshotTree child : null == node.getChildSnapshotList() ? new VirtualMachineSnapshotTree[0] : node.getChildSnapshotList()) {
            removeAll(child);
            inventory().remove(child.getSnapshot());
        }
    }

    static VirtualMachineSnapshotTree find(VirtualMachineSnapshotTree[] trees, ManagedObjectReference snapshot) {
        for (VirtualMachineSnapshotTree tree : null == trees || null == snapshot ? new VirtualMachineSnapshotTree[0] : trees) {
            if (tree.getSnapshot().getValue().equals(snapshot.getValue())) {
                return tree;
            }
            VirtualMachineSnapshotTree found = find(tree.getChildSnapshotList(), snapshot);
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    private static VirtualMachineSnapshotTree findParent(VirtualMachineSnapshotTree[] trees, VirtualMachineSnapshotTree node) {
        for (VirtualMachineSnapshotTree tree : null == trees ? new VirtualMachineSnapshotTree[0] : trees) {
            if (null != tree.getChildSnapshotList() && List.of(tree.getChildSnapshotList()).contains(node)) {
                return tree;
            }
            VirtualMachineSnapshotTree found = findParent(tree.getChildSnapshotList(), node);
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    static VirtualMachineSnapshotTree[] append(VirtualMachineSnapshotTree[] trees, VirtualMachineSnapshotTree node) {
        List<VirtualMachineSnapshotTree> list = new ArrayList<>(List.of(null == trees ? new VirtualMachineSnapshotTree[0] : trees));
        list.add(node);
        return list.toArray(new VirtualMachineSnapshotTree[0]);
    }
}
