// Stands in for the real-time replication host (the journal service that the VMware plug-in's real-time replication service talks to).
package standin.realtime;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.vim25.mo.InMemoryInventory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens on 127.0.0.1 at the given port and answers the JSON requests of the real-time replication
 * service in its framing (five decimal digits of size, then the UTF-8 JSON, both ways), one request a
 * connection. It keeps a journal per replicated VM ({@link #addJournal}): its session id, its journal disks
 * (datastore paths whose files the vSphere inventory holds), its extents and reference points.
 * <ul>
 * <li>PING: answered;</li>
 * <li>GET_JOURNAL_EXTENTS (by the VM's morId): the extents, each with its reference point and base disks;</li>
 * <li>SAVE_REFERENCE_POINT (by session): a new reference point that starts a new extent over the journal disks;</li>
 * <li>GET_JOURNAL_RECOVERY_POINT (by session): the reference points, oldest first;</li>
 * <li>GET_JOURNAL_SIZE (by session): the bytes of the journal disks' files;</li>
 * <li>STOP_DATA_CAPTURE (by session): capture stops; without keepJournal the extents and points go.</li>
 * </ul>
 * A session or VM that has no journal is answered UNKNOWN_SESSION_ID, another command INVALID_REQUEST.
 */
public class JournalHost implements AutoCloseable {

    private static final int SIZE_DIGITS = 5;
    private static final int INVALID_REQUEST = 5;
    private static final int UNKNOWN_SESSION_ID = 7;
    private static final int CLIENT_CLOSE_MILLIS = 30_000;

    private final InMemoryInventory inventory;
    private final ServerSocket server;
    private final Map<String, Journal> journals = new LinkedHashMap<>();
    private final Gson gson = new Gson();

    /** The journal of one VM's replication session. */
    private static final class Journal {
        final String vm;
        final String sessionId;
        final List<String> disks;
        final List<Map<String, Object>> extents = new ArrayList<>();
        final List<String> points = new ArrayList<>();
        boolean capturing = true;

        Journal(String vm, String sessionId, List<String> disks) {
            this.vm = vm;
            this.sessionId = sessionId;
            this.disks = disks;
        }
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

    /** Whether the session still captures data. */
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
        Journal journal = "GET_JOURNAL_EXTENTS".equals(command) ? journals.get(string(request, "morId")) : bySession(string(request, "sessionId"));
        switch (command) {
            case "GET_JOURNAL_EXTENTS", "SAVE_REFERENCE_POINT", "GET_JOURNAL_RECOVERY_POINT", "GET_JOURNAL_SIZE", "STOP_DATA_CAPTURE":
                if (null == journal) {
                    return failed(response, UNKNOWN_SESSION_ID, "No journal for " + request);
                }
                break;
            default:
                return failed(response, INVALID_REQUEST, "Unknown command " + command);
        }
        switch (command) {
            case "GET_JOURNAL_EXTENTS" -> response.add("journalExtentList", gson.toJsonTree(journal.extents));
            case "SAVE_REFERENCE_POINT" -> {
                String refId = journal.sessionId + "-rp-" + (journal.points.size() + 1);
                Map<String, Object> extent = new LinkedHashMap<>();
                extent.put("id", journal.sessionId + "-extent-" + (journal.extents.size() + 1));
                extent.put("refId", refId);
                extent.put("baseDiskList", journal.disks);
                journal.extents.add(extent);
                journal.points.add(refId);
                response.addProperty("refId", refId);
            }
            case "GET_JOURNAL_RECOVERY_POINT" -> response.add("recoveryPointList", gson.toJsonTree(journal.points));
            case "GET_JOURNAL_SIZE" -> {
                long bytes = 0;
                for (String disk : journal.disks) {
                    byte[] content = inventory.getFile(disk);
                    bytes += null == content ? 0 : content.length;
                }
                response.addProperty("journalSize", bytes);
            }
            default -> {
                journal.capturing = false;
                if (!request.has("keepJournal") || !request.get("keepJournal").getAsBoolean()) {
                    journal.extents.clear();
                    journal.points.clear();
                }
            }
        }
        return succeeded(response, journal.sessionId);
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
