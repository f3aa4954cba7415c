// Stand-in for the vSphere SDK managed object ManagedEntity (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;

public class ManagedEntity extends ExtensibleManagedObject {
    public ManagedEntity(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public String getName() {
        return (String) getCurrentProperty("name");
    }

    public ManagedEntity getParent() {
        return (ManagedEntity) getManagedObject("parent");
    }

    public Object getOverallStatus() {
        return getCurrentProperty("overallStatus");
    }

    public Task[] getRecentTasks() {
        return getManagedObjects("recentTask", Task.class);
    }

    public Task destroy_Task() {
        return runTask("Destroy_Task", () -> {
            inventory().remove(getMOR());
            return null;
        });
    }
}
