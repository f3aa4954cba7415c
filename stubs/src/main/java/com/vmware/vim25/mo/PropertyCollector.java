// Stand-in for the vSphere SDK managed object PropertyCollector: reports property changes of inventory objects.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class PropertyCollector extends ManagedObject {
    private final List<PropertyFilter> filters = new ArrayList<>();
    private long version = 0;

    public PropertyCollector(ServerConnection serverConnection, ManagedObjectReference mor) {
        super(serverConnection, mor);
    }

    public PropertyFilter createFilter(PropertyFilterSpec spec, boolean partialUpdates) throws RemoteException {
        PropertyFilter filter = new PropertyFilter(getServerConnection(), InMemoryInventory.reference("PropertyFilter", "filter-" + this.filters.size()), this, spec);
        this.filters.add(filter);
        return filter;
    }

    void remove(PropertyFilter filter) {
        this.filters.remove(filter);
    }

    /**
     * Returns the changes since the last call, or null when nothing changed (the operations of the
     * inventory are complete when they return, so there is nothing to wait for).
     */
    public UpdateSet waitForUpdatesEx(String version, WaitOptions options) throws RemoteException {
        List<PropertyFilterUpdate> updates = new ArrayList<>();
        for (PropertyFilter filter : this.filters) {
            PropertyFilterUpdate update = filter.collectChanges();
            if (null != update) {
                updates.add(update);
            }
        }
        if (updates.isEmpty()) {
            return null;
        }
        UpdateSet set = new UpdateSet();
        set.setVersion(String.valueOf(++this.version));
        set.setFilterSet(updates.toArray(new PropertyFilterUpdate[0]));
        return set;
    }
}
