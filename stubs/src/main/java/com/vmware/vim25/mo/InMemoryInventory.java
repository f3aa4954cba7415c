// Stand-in for the vSphere server side: the in-memory inventory of one endpoint that the managed objects answer from.
package com.vmware.vim25.mo;

import com.vmware.vim25.ManagedObjectReference;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Holds the managed objects (hosts, datastores, VMs, snapshots, tasks, ...) of one endpoint by
 * reference value, each with its properties by name, and the datastore files by path. The start or
 * a test fills it through {@link #of(String)} and {@link #put}. With a datastores folder set
 * ({@link #setDatastores(String)}) the files are kept there: "[DS] FOLDER/NAME" is the file
 * DATASTORES/DS/FOLDER/NAME (the Transporter stand-in reads and writes VM disks at the same place);
 * else they are kept in memory.
 */
public class InMemoryInventory {
    private static final Map<String, InMemoryInventory> ENDPOINTS = new ConcurrentHashMap<>();

    private final Map<String, String> types = new HashMap<>();
    private final Map<String, Map<String, Object>> properties = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private long sequence = 0;
    private File datastores;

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

    /** Keeps the datastore files in the given folder from now on. */
    public synchronized InMemoryInventory setDatastores(String folder) {
        this.datastores = new File(folder);
        return this;
    }

    /** The file of a datastore path "[DS] PATH" in the datastores folder, or null when the files are kept in memory. */
    public synchronized File file(String path) {
        int close = path.indexOf(']');
        if (null == this.datastores || !path.startsWith("[") || close < 0) {
            return null;
        }
        return new File(new File(this.datastores, path.substring(1, close)), path.substring(close + 1).trim());
    }

    /** The first object of the type with that name, or null. */
    public synchronized ManagedObjectReference findByName(String type, String name) {
        for (ManagedObjectReference mor : find(type)) {
            if (name.equals(get(mor, "name"))) {
                return mor;
            }
        }
        return null;
    }

    /** The names of a VM's snapshots, parents before their children. */
    public synchronized List<String> snapshotNames(ManagedObjectReference vm) {
        List<String> names = new ArrayList<>();
        Object info = get(vm, "snapshot");
        if (info instanceof com.vmware.vim25.VirtualMachineSnapshotInfo snapshots) {
            addNames(snapshots.getRootSnapshotList(), names);
        }
        return names;
    }

    private static void addNames(com.vmware.vim25.VirtualMachineSnapshotTree[] trees, List<String> names) {
        for (com.vmware.vim25.VirtualMachineSnapshotTree tree : null == trees ? new com.vmware.vim25.VirtualMachineSnapshotTree[0] : trees) {
            names.add(tree.getName());
            addNames(tree.getChildSnapshotList(), names);
        }
    }

    public synchronized byte[] getFile(String path) {
        File file = file(path);
        if (null == file) {
            return this.files.get(path);
        }
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public synchronized List<String> listFiles(String prefix) {
        List<String> found = new ArrayList<>();
        if (null == this.datastores) {
            for (String path : this.files.keySet()) {
                if (path.startsWith(prefix)) {
                    found.add(path);
                }
            }
            return found;
        }
        File[] stores = this.datastores.listFiles(File::isDirectory);
        for (File store : null == stores ? new File[0] : stores) {
            try (Stream<Path> paths = Files.walk(store.toPath())) {
                paths.filter(Files::isRegularFile)
                        .map(file -> "[" + store.getName() + "] " + store.toPath().relativize(file).toString().replace(File.separatorChar, '/'))
                        .filter(path -> path.startsWith(prefix))
                        .forEach(found::add);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return found;
    }

    public synchronized void putFile(String path, byte[] content) {
        File file = file(path);
        if (null == file) {
            this.files.put(path, content);
            return;
        }
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), content);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Removes a datastore file (a disk that a reconfiguration destroys). */
    public synchronized void removeFile(String path) {
        File file = file(path);
        if (null == file) {
            this.files.remove(path);
        } else {
            file.delete();
        }
    }

    public static ManagedObjectReference reference(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }
}
