// Stands in for the real-time replication hosts (the I/O filter daemon and the journal service that the VMware plug-in's real-time replication service talks to).
package standin.realtime;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.company.product.api.plugin.features.realtime.replication.model.JournalConfig;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.InMemoryInventory;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;
import com.vmware.vim25.ws.XmlGen;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Listens on 127.0.0.1 at the given port and answers the JSON requests of the real-time replication
 * services, the I/O filter daemon and the journal service, in their framing (five decimal digits of size,
 * then the UTF-8 JSON, both ways), one request a connection. It keeps a journal per replica VM
 * ({@link #addJournal}): its session id, its journal disks (datastore paths whose files the vSphere
 * inventory holds), the base disks it monitors, the writes it captured, the source VM's configs, its
 * extents and reference points. A base disk path is absolute, the datastore's URL then the file's path in
 * it, as the plug-in builds it; the inventory's datastore summaries turn it back into a datastore path.
 * <ul>
 * <li>MONITOR_SNAPSHOT (by the replica's morId): remembers the source and replica base disk pairs, attaches
 * the journal's disks to the replica (through the vCenter that the request names) and opens the journal; a
 * session that captures answers REPLICATION_SESSION_RUNNING;</li>
 * <li>COMPARE_MONITOR_SNAPSHOT (by session): each base disk must be monitored and have its snapshot disk;
 * the snapshot's bytes become what the journal captures from;</li>
 * <li>EXIT_SYNC_PHASE (by session): capture starts. While a journal captures and is open, each request that
 * reaches it first records every source disk whose bytes changed, as a write at its file's modification
 * time, appended to the first journal disk's file, and the source VM's config when it changed;</li>
 * <li>SAVE_REFERENCE_POINT (by session): a new extent from the replica's current snapshot (its name is the
 * reference point) over the monitored pairs; the writes that follow belong to it;</li>
 * <li>GET_JOURNAL_EXTENTS, GET_JOURNAL_EXTENT_DETAILS, DELETE_JOURNAL_EXTENT (by morId), GET_JOURNAL_RECOVERY_POINT
 * and GET_JOURNAL_SIZE (by session): the extents, one extent, its removal, the reference points, the bytes of
 * the journal disks' files;</li>
 * <li>STOP_DATA_CAPTURE (by session): capture stops; without keepJournal the extents (with their points), writes and configs go;</li>
 * <li>CLOSE_JOURNAL, DELETE_JOURNAL (by morId): the journal is closed, or detached from the replica with its
 * disks' files deleted and forgotten;</li>
 * <li>GET_CONFIG (by morId): a page of the configs, oldest first unless sortAscending is 0;</li>
 * <li>RECOVER_VM (by morId): writes onto each replica disk of disksMap the last write of its source disk in the
 * extent up to the time, and answers a recovery session; GET_RECOVERY_STATUS and STOP_RECOVERY (by that
 * session): its state, and its end.</li>
 * </ul>
 * A session, VM or recovery that has no journal is answered UNKNOWN_SESSION_ID, an extent that the journal
 * lacks or another command INVALID_REQUEST.
 */
public class JournalHost implements AutoCloseable {

    private static final int SIZE_DIGITS = 5;
    private static final int INVALID_REQUEST = 5;
    private static final int UNKNOWN_SESSION_ID = 7;
    private static final int REPLICATION_SESSION_RUNNING = 8;
    private static final int CANNOT_OPEN_JOURNAL_DISKS = 14;
    private static final int CLIENT_CLOSE_MILLIS = 30_000;
    private static final Set<String> COMMANDS = Set.of("MONITOR_SNAPSHOT", "COMPARE_MONITOR_SNAPSHOT", "EXIT_SYNC_PHASE",
            "STOP_DATA_CAPTURE", "GET_JOURNAL_RECOVERY_POINT", "GET_JOURNAL_EXTENTS", "GET_JOURNAL_EXTENT_DETAILS",
            "DELETE_JOURNAL_EXTENT", "SAVE_REFERENCE_POINT", "RECOVER_VM", "GET_RECOVERY_STATUS", "STOP_RECOVERY",
            "GET_JOURNAL_SIZE", "DELETE_JOURNAL", "CLOSE_JOURNAL", "GET_CONFIG");

    private final InMemoryInventory inventory;
    private final ServerSocket server;
    private final Map<String, Journal> journals = new LinkedHashMap<>();
    private final Map<String, Journal> recoveries = new HashMap<>();
    private final Gson gson = new Gson();

    /** The journal of one VM's replication session. */
    private static final class Journal {
        final String vm;
        final String sessionId;
        final List<String> disks;
        final List<String> pairs = new ArrayList<>();
        final Map<String, byte[]> captured = new HashMap<>();
        final List<Write> writes = new ArrayList<>();
        final List<JournalConfig> configs = new ArrayList<>();
        final List<Extent> extents = new ArrayList<>();
        ManagedObjectReference sourceVm;
        int extentCount;
        int recoveryCount;
        boolean capturing;
        boolean open;

        Journal(String vm, String sessionId, List<String> disks) {
            this.vm = vm;
            this.sessionId = sessionId;
            this.disks = disks;
        }
    }

    /** A stretch of the journal from a reference point; firstWrite is the index of its first write. */
    private static final class Extent {
        final String id;
        final String refId;
        final List<String> baseDiskList;
        final transient int firstWrite;

        Extent(String id, String refId, List<String> baseDiskList, int firstWrite) {
            this.id = id;
            this.refId = refId;
            this.baseDiskList = baseDiskList;
            this.firstWrite = firstWrite;
        }
    }

    /** The bytes of a source base disk as captured, at the time its file was written. */
    private record Write(long time, String source, byte[] bytes) {
    }

    public JournalHost(int port, InMemoryInventory inventory) throws IOException {
        this.inventory = inventory;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "journal-host-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Starts the journal of a VM's replication session over its journal disks. */
    public synchronized JournalHost addJournal(String vmMorId, String sessionId, List<String> journalDisks) {
        journals.put(vmMorId, new Journal(vmMorId, sessionId, new ArrayList<>(journalDisks)));
        return this;
    }

    /** Whether the session captures data. */
    public synchronized boolean isCapturing(String sessionId) {
        Journal journal = bySession(sessionId);
        return null != journal && journal.capturing;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] size = new byte[SIZE_DIGITS];
                in.readFully(size);
                byte[] payload = new byte[Integer.parseInt(new String(size, StandardCharsets.US_ASCII))];
                in.readFully(payload);
                byte[] answer = answer(JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject())
                        .toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(String.format("%05d", answer.length).getBytes(StandardCharsets.US_ASCII));
                out.write(answer);
                out.flush();
                // the client closes once it has the answer; closing first could beat its own note that the request went out
                socket.setSoTimeout(CLIENT_CLOSE_MILLIS);
                while (-1 != in.read()) {
                    continue;
                }
            } catch (IOException | RuntimeException e) {
                if (!server.isClosed()) {
                    System.out.println("journal host: " + e);
                }
            }
        }
    }

    synchronized JsonObject answer(JsonObject request) {
        String command = request.has("command") ? request.get("command").getAsString() : "";
        JsonObject response = new JsonObject();
        if ("PING".equals(command)) {
            return succeeded(response, null);
        }
        if (!COMMANDS.contains(command)) {
            return failed(response, INVALID_REQUEST, "Unknown command " + command);
        }
        Journal journal = switch (command) {
            case "GET_JOURNAL_EXTENTS", "GET_JOURNAL_EXTENT_DETAILS" -> journals.get(string(request, "morId"));
            case "MONITOR_SNAPSHOT", "DELETE_JOURNAL_EXTENT", "CLOSE_JOURNAL", "DELETE_JOURNAL", "GET_CONFIG", "RECOVER_VM" -> journals.get(string(request, "vmMorId"));
            case "GET_RECOVERY_STATUS", "STOP_RECOVERY" -> recoveries.get(string(request, "recoverySessionId"));
            default -> bySession(string(request, "sessionId"));
        };
        if (null == journal) {
            return failed(response, UNKNOWN_SESSION_ID, "No journal for " + request);
        }
        capture(journal);
        switch (command) {
            case "MONITOR_SNAPSHOT" -> {
                if (journal.capturing) {
                    failed(response, REPLICATION_SESSION_RUNNING, "The session " + journal.sessionId + " captures data").addProperty("sessionId", journal.sessionId);
                    return response;
                }
                journal.pairs.clear();
                journal.pairs.addAll(strings(request, "baseDiskPairs"));
                journal.sourceVm = sourceVm(journal);
                String attached = attachJournalDisks(journal, request);
                if (null != attached) {
                    return failed(response, CANNOT_OPEN_JOURNAL_DISKS, attached);
                }
                journal.open = true;
                return succeeded(response, journal.sessionId);
            }
            case "COMPARE_MONITOR_SNAPSHOT" -> {
                List<String> bases = strings(request, "baseDiskPaths");
                List<String> snapshots = strings(request, "snapshotDiskPaths");
                for (int i = 0; i < bases.size(); i++) {
                    // a monitored source disk stands first in its pair
                    if (journal.pairs.indexOf(bases.get(i)) % 2 != 0 || i >= snapshots.size() || null == file(snapshots.get(i))) {
                        return failed(response, INVALID_REQUEST, "Not monitored or no snapshot disk: " + bases.get(i));
                    }
                }
                // the replica is synchronized from the snapshot, so the journal carries the writes made after it
                for (int i = 0; i < bases.size(); i++) {
                    journal.captured.put(bases.get(i), file(snapshots.get(i)));
                }
            }
            case "EXIT_SYNC_PHASE" -> {
                journal.capturing = true;
                capture(journal);
                return succeeded(response, journal.sessionId);
            }
            case "GET_JOURNAL_EXTENTS" -> response.add("journalExtentList", gson.toJsonTree(journal.extents));
            case "GET_JOURNAL_EXTENT_DETAILS", "DELETE_JOURNAL_EXTENT" -> {
                Extent extent = extent(journal, string(request, "journalExtentId"));
                if (null == extent) {
                    return failed(response, INVALID_REQUEST, "No journal extent " + string(request, "journalExtentId"));
                }
                if ("DELETE_JOURNAL_EXTENT".equals(command)) {
                    journal.extents.remove(extent);
                } else {
                    response.add("journalExtent", gson.toJsonTree(extent));
                }
            }
            case "SAVE_REFERENCE_POINT" -> {
                String snapshot = currentSnapshot(journal.vm);
                Extent extent = new Extent(journal.sessionId + "-extent-" + (++journal.extentCount),
                        null == snapshot ? journal.sessionId + "-rp-" + journal.extentCount : snapshot, new ArrayList<>(journal.pairs), journal.writes.size());
                journal.extents.add(extent);
                response.addProperty("refId", extent.refId);
            }
            case "GET_JOURNAL_RECOVERY_POINT" -> response.add("recoveryPointList", gson.toJsonTree(journal.extents.stream().map(extent -> extent.refId).toList()));
            case "GET_JOURNAL_SIZE" -> {
                long bytes = 0;
                for (String disk : journal.disks) {
                    byte[] content = inventory.getFile(disk);
                    bytes += null == content ? 0 : content.length;
                }
                response.addProperty("journalSize", bytes);
            }
            case "STOP_DATA_CAPTURE" -> {
                journal.capturing = false;
                if (!request.has("keepJournal") || !request.get("keepJournal").getAsBoolean()) {
                    journal.extents.clear();
                    journal.writes.clear();
                    journal.configs.clear();
                }
            }
            case "CLOSE_JOURNAL" -> journal.open = false;
            case "DELETE_JOURNAL" -> {
                String detached = detachJournalDisks(journal, request);
                if (null != detached) {
                    return failed(response, CANNOT_OPEN_JOURNAL_DISKS, detached);
                }
                for (String disk : journal.disks) {
                    inventory.removeFile(disk);
                }
                journals.remove(journal.vm);
            }
            case "GET_CONFIG" -> {
                List<JournalConfig> configs = new ArrayList<>(journal.configs);
                if (request.has("sortAscending") && 0 == request.get("sortAscending").getAsInt()) {
                    Collections.reverse(configs);
                }
                int from = Math.min(configs.size(), request.get("startCount").getAsInt());
                List<JournalConfig> page = configs.subList(from, (int) Math.min(configs.size(), (long) from + request.get("itemCount").getAsInt()));
                response.addProperty("totalCount", configs.size());
                response.add("configList", gson.toJsonTree(page));
                if (!page.isEmpty()) {
                    response.add("config", gson.toJsonTree(page.get(0)));
                }
            }
            case "RECOVER_VM" -> {
                Extent extent = extent(journal, string(request, "journalExtentId"));
                if (null == extent) {
                    return failed(response, INVALID_REQUEST, "No journal extent " + string(request, "journalExtentId"));
                }
                Long time = request.has("time") ? request.get("time").getAsLong() : null;
                for (Map.Entry<String, JsonElement> disk : request.getAsJsonObject("disksMap").entrySet()) {
                    Write last = null;
                    for (Write write : journal.writes.subList(extent.firstWrite, journal.writes.size())) {
                        if (write.source.equals(disk.getKey()) && (null == time || write.time <= time)) {
                            last = write;
                        }
                    }
                    if (null != last) {
                        inventory.putFile(disk.getValue().getAsString(), last.bytes);
                    }
                }
                String recovery = journal.sessionId + "-recovery-" + (++journal.recoveryCount);
                recoveries.put(recovery, journal);
                return succeeded(response, recovery);
            }
            case "GET_RECOVERY_STATUS" -> response.addProperty("state", "completed");
            case "STOP_RECOVERY" -> recoveries.remove(string(request, "recoverySessionId"));
        }
        // only MONITOR_SNAPSHOT, EXIT_SYNC_PHASE and RECOVER_VM answer a session id: the code reads no other
        return succeeded(response, null);
    }

    /** Records the writes on the monitored source disks and the source VM's config since the last capture. */
    private void capture(Journal journal) {
        if (!journal.capturing || !journal.open) {
            return;
        }
        for (int i = 0; i < journal.pairs.size(); i += 2) {
            String source = journal.pairs.get(i);
            byte[] bytes = file(source);
            if (null != bytes && !Arrays.equals(bytes, journal.captured.get(source))) {
                File written = inventory.file(datastorePath(source));
                journal.writes.add(new Write(null == written ? System.currentTimeMillis() : written.lastModified(), source, bytes));
                journal.captured.put(source, bytes);
                if (!journal.disks.isEmpty()) {
                    byte[] blocks = inventory.getFile(journal.disks.get(0));
                    inventory.putFile(journal.disks.get(0), concat(null == blocks ? new byte[0] : blocks, bytes));
                }
            }
        }
        if (null != journal.sourceVm && inventory.contains(journal.sourceVm)
                && inventory.get(journal.sourceVm, "config") instanceof VirtualMachineConfigInfo vmConfig) {
            String config = Base64.getEncoder().encodeToString(XmlGen.toXML(vmConfig).getBytes(StandardCharsets.UTF_8));
            if (journal.configs.isEmpty() || !config.equals(journal.configs.get(journal.configs.size() - 1).getConfig())) {
                journal.configs.add(new JournalConfig().setTime(System.currentTimeMillis()).setConfig(config));
            }
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }

    /** "[DS] PATH" of an absolute base disk path: the datastore whose URL it starts with, then the rest. */
    private String datastorePath(String path) {
        for (ManagedObjectReference datastore : inventory.find("Datastore")) {
            if (inventory.get(datastore, "summary") instanceof DatastoreSummary summary && null != summary.getUrl()) {
                String url = summary.getUrl().startsWith("ds://") ? summary.getUrl().substring("ds://".length()) : summary.getUrl();
                url = url.endsWith("/") ? url : url + "/";
                if (path.startsWith(url)) {
                    return "[" + inventory.get(datastore, "name") + "] " + path.substring(url.length());
                }
            }
        }
        return path;
    }

    private byte[] file(String path) {
        return inventory.getFile(datastorePath(path));
    }

    /** The VM other than the replica that has the first monitored source disk. */
    private ManagedObjectReference sourceVm(Journal journal) {
        String source = journal.pairs.isEmpty() ? null : datastorePath(journal.pairs.get(0));
        for (ManagedObjectReference vm : inventory.find("VirtualMachine")) {
            if (!vm.getValue().equals(journal.vm) && inventory.get(vm, "config") instanceof VirtualMachineConfigInfo config
                    && null != config.getHardware() && null != config.getHardware().getDevice()) {
                for (VirtualDevice device : config.getHardware().getDevice()) {
                    if (device instanceof VirtualDisk disk && disk.getBacking() instanceof VirtualDeviceFileBackingInfo backing
                            && null != source && source.equals(backing.getFileName())) {
                        return vm;
                    }
                }
            }
        }
        return null;
    }

    /** The name of the VM's current snapshot, null when it has none or is not there. */
    private String currentSnapshot(String vm) {
        ManagedObjectReference mor = InMemoryInventory.reference("VirtualMachine", vm);
        if (!inventory.contains(mor) || !(inventory.get(mor, "snapshot") instanceof VirtualMachineSnapshotInfo info)) {
            return null;
        }
        List<VirtualMachineSnapshotTree> trees = new ArrayList<>(List.of(null == info.getRootSnapshotList() ? new VirtualMachineSnapshotTree[0] : info.getRootSnapshotList()));
        for (int i = 0; i < trees.size(); i++) {
            VirtualMachineSnapshotTree tree = trees.get(i);
            if (null != info.getCurrentSnapshot() && tree.getSnapshot().getValue().equals(info.getCurrentSnapshot().getValue())) {
                return tree.getName();
            }
            trees.addAll(List.of(null == tree.getChildSnapshotList() ? new VirtualMachineSnapshotTree[0] : tree.getChildSnapshotList()));
        }
        return null;
    }

    /** The replica VM as the vCenter that the request names shows it. */
    private VirtualMachine replica(Journal journal, JsonObject request) throws IOException {
        ServiceInstance vcenter = new ServiceInstance(string(request, "host"), request.get("port").getAsInt(), string(request, "username"),
                string(request, "password"), true, null, 0, 0);
        return new VirtualMachine(vcenter.getServerConnection(), InMemoryInventory.reference("VirtualMachine", journal.vm));
    }

    /** Attaches the journal disks that the replica lacks, made empty when their files are not there; the failure's text, or null. */
    private String attachJournalDisks(Journal journal, JsonObject request) {
        try {
            VirtualMachine replica = replica(journal, request);
            List<String> attached = new ArrayList<>();
            for (VirtualDevice device : replica.getConfig().getHardware().getDevice()) {
                if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDeviceFileBackingInfo backing) {
                    attached.add(backing.getFileName());
                }
            }
            for (String disk : journal.disks) {
                if (null == inventory.getFile(disk)) {
                    inventory.putFile(disk, new byte[0]);
                }
                if (!attached.contains(disk)) {
                    new VirtualMachineDeviceManager(replica).addHardDisk(disk, VirtualDiskMode.PERSISTENT);
                }
            }
            return null;
        } catch (IOException | RuntimeException e) {
            return "Cannot attach the journal disks: " + e;
        }
    }

    /** Removes the journal disks from the replica; the failure's text, or null. */
    private String detachJournalDisks(Journal journal, JsonObject request) {
        try {
            VirtualMachine replica = replica(journal, request);
            List<VirtualDevice> disks = new ArrayList<>();
            for (VirtualDevice device : replica.getConfig().getHardware().getDevice()) {
                if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDeviceFileBackingInfo backing
                        && journal.disks.contains(backing.getFileName())) {
                    disks.add(device);
                }
            }
            return disks.isEmpty() || Task.SUCCESS.equals(new VirtualMachineDeviceManager(replica).removeDevices(disks, false).waitForTask())
                    ? null : "Cannot detach the journal disks";
        } catch (IOException | RuntimeException e) {
            return "Cannot detach the journal disks: " + e;
        }
    }

    private static Extent extent(Journal journal, String id) {
        for (Extent extent : journal.extents) {
            if (extent.id.equals(id)) {
                return extent;
            }
        }
        return null;
    }

    private static List<String> strings(JsonObject request, String name) {
        List<String> values = new ArrayList<>();
        if (request.get(name) instanceof JsonArray array) {
            for (JsonElement value : array) {
                values.add(value.getAsString());
            }
        }
        return values;
    }

    private Journal bySession(String sessionId) {
        for (Journal journal : journals.values()) {
            if (journal.sessionId.equals(sessionId)) {
                return journal;
            }
        }
        return null;
    }

    private static String string(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return null == value || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject succeeded(JsonObject response, String sessionId) {
        response.addProperty("successful", true);
        if (null != sessionId) {
            response.addProperty("sessionId", sessionId);
        }
        return response;
    }

    private static JsonObject failed(JsonObject response, int code, String message) {
        response.addProperty("successful", false);
        response.addProperty("errorCode", code);
        response.addProperty("errorMessage", message);
        return response;
    }
}
