// Stand-in for the vSphere SDK managed object base class (answers from the in-memory inventory).
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import java.lang.reflect.Array;

public class ManagedObject {
    private final ServerConnection serverConnection;
    private final ManagedObjectReference mor;

    public ManagedObject(ServerConnection serverConnection, ManagedObjectReference mor) {
        this.serverConnection = serverConnection;
        this.mor = mor;
    }

    public ServerConnection getServerConnection() {
        return this.serverConnection;
    }

    public ManagedObjectReference getMOR() {
        return this.mor;
    }

    protected InMemoryInventory inventory() {
        return this.serverConnection.getInventory();
    }

    public Object getCurrentProperty(String propertyName) {
        return inventory().get(this.mor, propertyName);
    }

    protected void setCurrentProperty(String propertyName, Object value) {
        inventory().set(this.mor, propertyName, value);
    }

    protected ManagedObject getManagedObject(String propertyName) {
        Object value = getCurrentProperty(propertyName);
        return value instanceof ManagedObjectReference ? MorUtil.createExactManagedObject(this.serverConnection, (ManagedObjectReference) value) : null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends ManagedObject> T[] getManagedObjects(String propertyName, Class<T> type) {
        Object value = getCurrentProperty(propertyName);
        ManagedObjectReference[] mors = value instanceof ManagedObjectReference[] ? (ManagedObjectReference[]) value : new ManagedObjectReference[0];
        T[] objects = (T[]) Array.newInstance(type, mors.length);
        for (int i = 0; i < mors.length; i++) {
            objects[i] = (T) MorUtil.createExactManagedObject(this.serverConnection, mors[i]);
        }
        return objects;
    }

    /**
     * Runs an operation on the inventory as a task that is complete when this returns.
     */
    protected Task runTask(String name, TaskBody body) {
        return Task.run(this.serverConnection, this.mor, name, body);
    }

    protected interface TaskBody {
        Object run() throws Exception;
    }
}
