// Stand-in for the vSphere server side: the in-memory inventory of one endpoint that the managed objects answer from.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the managed objects (hosts, datastores, VMs, snapshots, tasks, ...) of one endpoint by
 * reference value, each with its properties by name, and the datastore files by path. The start or
 * a test fills it through {@link #of(String)} and {@link #put}.
 */
public class InMemoryInventory {
    private static final Map<String, InMemoryInventory> ENDPOINTS = new ConcurrentHashMap<>();

    private final Map<String, String> types = new HashMap<>();
    private final Map<String, Map<String, Object>> properties = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long sequence = 0;

    public static InMemoryInventory of(String host) {
        return ENDPOINTS.computeIfAbsent(host, key -> new InMemoryInventory());
    }

    public synchronized ManagedObjectReference put(String type, String value, Map<String, Object> props) {
        this.types.put(value, type);
        this.properties.computeIfAbsent(value, key -> new HashMap<>()).putAll(props);
        return reference(type, value);
    }

    public synchronized ManagedObjectReference create(String type, Map<String, Object> props) {
        return put(type, type.toLowerCase() + "-" + (++this.sequence), props);
    }

    public synchronized boolean contains(ManagedObjectReference mor) {
        return null != mor && this.properties.containsKey(mor.getValue());
    }

    public synchronized String typeOf(String value) {
        return this.types.get(value);
    }

    public synchronized Object get(ManagedObjectReference mor, String property) {
        Map<String, Object> props = this.properties.get(mor.getValue());
        if (null == props) {
            throw new RuntimeException(new com.vmware.vim25.ManagedObjectNotFound(mor.getType() + ":" + mor.getValue()));
        }
        return props.get(property);
    }

    public synchronized void set(ManagedObjectReference mor, String property, Object value) {
        this.properties.computeIfAbsent(mor.getValue(), key -> new HashMap<>()).put(property, value);
    }

    public synchronized void remove(ManagedObjectReference mor) {
        this.properties.remove(mor.getValue());
        this.types.remove(mor.getValue());
    }

    public synchronized List<ManagedObjectReference> find(String type) {
        List<ManagedObjectReference> found = new ArrayList<>();
        for (Map.Entry<String, String> entry : this.types.entrySet()) {
            if (entry.getValue().equals(type)) {
                found.add(reference(type, entry.getKey()));
            }
        }
        return found;
    }

    public synchronized byte[] getFile(String path) {
        return this.files.get(path);
    }

    public synchronized List<String> listFiles(String prefix) {
        List<String> found = new ArrayList<>();
        for (String path : this.files.keySet()) {
            if (path.startsWith(prefix)) {
                found.add(path);
            }
        }
        return found;
    }

    public synchronized void putFile(String path, byte[] content) {
        this.files.put(path, content);
    }

    public static ManagedObjectReference reference(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }
}
