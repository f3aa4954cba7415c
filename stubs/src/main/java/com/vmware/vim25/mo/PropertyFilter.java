// Stand-in for the vSphere SDK managed object PropertyFilter: the properties that a collector watches.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PropertyFilter extends ManagedObject {
    private final PropertyCollector collector;
    private final PropertyFilterSpec spec;
    private final Map<String, Object> reported = new HashMap<>();

    PropertyFilter(ServerConnection serverConnection, ManagedObjectReference mor, PropertyCollector collector, PropertyFilterSpec spec) {
        super(serverConnection, mor);
        this.collector = collector;
        this.spec = spec;
    }

    public void destroyPropertyFilter() throws RemoteException {
        this.collector.remove(this);
    }

    PropertyFilterUpdate collectChanges() {
        List<ObjectUpdate> objectUpdates = new ArrayList<>();
        for (ObjectSpec objectSpec : this.spec.getObjectSet()) {
            ManagedObjectReference obj = objectSpec.getObj();
            List<PropertyChange> changes = new ArrayList<>();
            boolean first = !this.reported.containsKey(obj.getValue());
            for (PropertySpec propertySpec : this.spec.getPropSet()) {
                for (String path : propertySpec.getPathSet()) {
                    Object value = valueOf(obj, path);
                    String key = obj.getValue() + "/" + path;
                    if (!this.reported.containsKey(key) || !Objects.equals(this.reported.get(key), value)) {
                        this.reported.put(key, value);
                        PropertyChange change = new PropertyChange();
                        change.setName(path);
                        change.setVal(value);
                        changes.add(change);
                    }
                }
            }
            this.reported.put(obj.getValue(), Boolean.TRUE);
            if (!changes.isEmpty()) {
                ObjectUpdate update = new ObjectUpdate();
                update.setObj(obj);
                update.setKind(first ? ObjectUpdateKind.ENTER : ObjectUpdateKind.MODIFY);
                update.setChangeSet(changes.toArray(new PropertyChange[0]));
                objectUpdates.add(update);
            }
        }
        if (objectUpdates.isEmpty()) {
            return null;
        }
        PropertyFilterUpdate update = new PropertyFilterUpdate();
        update.setFilter(getMOR());
        update.setObjectSet(objectUpdates.toArray(new ObjectUpdate[0]));
        return update;
    }

    /** Follows a dotted property path ("info.state") through the getters of the data objects. */
    private Object valueOf(ManagedObjectReference obj, String path) {
        String[] parts = path.split("\\.");
        Object value = getServerConnection().getInventory().get(obj, parts[0]);
        for (int i = 1; i < parts.length && null != value; i++) {
            String name = Character.toUpperCase(parts[i].charAt(0)) + parts[i].substring(1);
            try {
                Method getter;
                try {
                    getter = value.getClass().getMethod("get" + name);
                } catch (NoSuchMethodException ex) {
                    getter = value.getClass().getMethod("is" + name);
                }
                value = getter.invoke(value);
            } catch (ReflectiveOperationException ex) {
                return null;
            }
        }
        return value;
    }
}
