package com.ralvidex.nbr.controller.vme.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.ExecutionSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.ExecutionState;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class Virsh {

    private static final String VIRSH_PATH = "/usr/bin/virsh";
    private static final String SETPRIV_PATH = "/usr/bin/setpriv";
    private static final String SHELL_PATH = "/bin/sh";
    private static final String QEMU_IMG_PATH = "/usr/bin/qemu-img";
    private static final int EXECUTE_TIMEOUT_SECONDS = 300;

    // Writes the checkpoint XML ($2) to a temporary file and redefines it on domain $1 with
    // 'virsh checkpoint-create --redefine'. The temporary file is removed in all cases and the
    // exit code of virsh is returned.
    static final String REDEFINE_CHECKPOINT_SCRIPT =
            String.join("\n",
                    "f=$(mktemp /tmp/ralvidex-checkpoint.XXXXXXXX) || exit 1",
                    "printf '%s' \"$2\" > \"$f\"",
                    "/usr/bin/virsh checkpoint-create \"$1\" \"$f\" --redefine",
                    "rc=$?",
                    "rm -f -- \"$f\"",
                    "exit $rc");

    // Variant of the script above with --redefine-validate, so a bitmap without the matching on-disk
    // persistent dirty bitmap fails with a "missing or broken bitmap" diagnostic. Its stderr is merged
    // into the captured output, so the diagnostic ends up in the action error.
    static final String REDEFINE_VALIDATE_CHECKPOINT_SCRIPT =
            String.join("\n",
                    "f=$(mktemp /tmp/ralvidex-checkpoint.XXXXXXXX) || exit 1",
                    "printf '%s' \"$2\" > \"$f\"",
                    "/usr/bin/virsh checkpoint-create \"$1\" \"$f\" --redefine --redefine-validate 2>&1",
                    "rc=$?",
                    "rm -f -- \"$f\"",
                    "exit $rc");

    // Marker of the diagnostic 'virsh checkpoint-create --redefine --redefine-validate' reports when a
    // disk has no matching on-disk persistent dirty bitmap.
    static final String MISSING_BITMAP = "missing or broken bitmap";

    public static final String RBD_IMAGE_URI_PREFIX = "rbd:";
    private static final String RBD_PROTOCOL = "rbd";

    // Format assumed for a Ceph RBD image whose format the recovered domain does not record.
    static final String RBD_IMAGE_FORMAT = "raw";

    // The marker 'virsh dumpxml' reports when the domain is not (or not yet) defined on the host.
    static final String DOMAIN_NOT_FOUND = "failed to get domain";

    // Runs 'virsh dumpxml' on domain $1 with its stderr merged into the captured output, so the
    // DOMAIN_NOT_FOUND diagnostic ends up in the action error.
    static final String DUMPXML_SCRIPT = "/usr/bin/virsh dumpxml \"$1\" 2>&1";

    // A recovered domain may not be defined on the target host yet, so 'virsh dumpxml' is retried
    // for up to one minute.
    static final long RECOVERED_DOMAIN_WAIT_MS = 60000;
    static final long RECOVERED_DOMAIN_POLL_MS = 3000;

    private Virsh() {
    }

    // All virsh invocations run as root through setpriv.
    public static String run(VmeJobTicket ticket, ExecutionState state, String... args)
            throws ActionException {
        return run(ticket, state, ticket.getSourceTransporter(), args);
    }

    public static String run(VmeJobTicket ticket, ExecutionState state, Transporter transporter, String... args)
            throws ActionException {
        return runAsRoot(ticket, state, transporter, "virsh " + String.join(" ", args), VIRSH_PATH, args);
    }

    // Like run(), but without the job's stop token, so the command still reaches the source host
    // after the job was stopped.
    public static String runIgnoringStop(VmeJobTicket ticket, ExecutionState state, String... args)
            throws ActionException {
        return runAsRoot(ticket, state, ticket.getSourceTransporter(), (IStopToken) null,
                "virsh " + String.join(" ", args), VIRSH_PATH, args);
    }

    // Runs virsh on the given host, without a job ticket or stop token.
    public static String runOnHost(Transporter transporter, String... args)
            throws ActionException {
        return runAsRootOnHost(transporter, "virsh " + String.join(" ", args), VIRSH_PATH, args);
    }

    public static void redefineCheckpoint(Transporter transporter, String domain, String checkpointXml)
            throws ActionException {
        // "sh" becomes $0, the domain $1 and the XML $2. They are passed as separate arguments,
        // not spliced into the script text, so quotes or shell characters in the domain name or
        // XML are never parsed by the shell.
        runAsRootOnHost(transporter, "redefining a checkpoint of \"" + domain + "\"",
                SHELL_PATH, "-c", REDEFINE_CHECKPOINT_SCRIPT, "sh", domain, checkpointXml);
    }

    // Redefines a checkpoint with bitmap validation, failing when the defined domain has a disk
    // without the matching persistent bitmap.
    public static void redefineCheckpointValidated(Transporter transporter, String domain, String checkpointXml)
            throws ActionException {
        runAsRootOnHost(transporter, "redefining a checkpoint of \"" + domain + "\" with its bitmaps validated",
                SHELL_PATH, "-c", REDEFINE_VALIDATE_CHECKPOINT_SCRIPT, "sh", domain, checkpointXml);
    }

    // 'virsh checkpoint-create --redefine' fails with a specific diagnostic when a disk has no
    // matching on-disk persistent dirty bitmap.
    public static boolean isMissingBitmap(ActionException ex) {
        // An exception without a message never counts as a missing bitmap.
        return null != ex.getMessage() && ex.getMessage().contains(MISSING_BITMAP);
    }

    // Runs 'qemu-img info -U' on the host the disk image is located on and returns its output, which
    // lists the bitmaps the image's header defines. -U lets it read an image that is in use.
    public static String imageInfoOnHost(Transporter transporter, String image)
            throws ActionException {
        return runAsRootOnHost(transporter, "reading the header of \"" + image + "\"",
                QEMU_IMG_PATH, "info", "-U", image);
    }

    private static String runAsRootOnHost(Transporter transporter, String description, String executable, String... args) throws ActionException {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(PrimaryProtocolExtender.Command.EXECUTE.getCode())
                .setExecute(asRoot(executable, args));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExecutionSessionHandler handler = new ExecutionSessionHandler(request.getId(), output, null);
        try {
            // One connect retry, a 60 s write timeout, and at most EXECUTE_TIMEOUT_SECONDS (300 s)
            // for the command itself.
            new RemoteConnection(request.getId(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(60)
                    .setMaxExecTimeout(EXECUTE_TIMEOUT_SECONDS)
                    .send(transporter, request, null);
        } catch (ActionException ex) {
            // The message carries the exit code and the captured output. For the validating script
            // that output includes virsh's stderr, which isMissingBitmap searches.
            throw new ActionException(ex.getReason(), description + " failed on the source host (exit " + handler.getExitCode() + "): " + new String(output.toByteArray(), StandardCharsets.UTF_8).trim(), ex);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    public static String runAsRoot(VmeJobTicket ticket, ExecutionState state, Transporter transporter, String description, String executable, String... args) throws ActionException {
        return runAsRoot(ticket, state, transporter, ticket.getStopToken(), description, executable, args);
    }

    private static String runAsRoot(VmeJobTicket ticket, ExecutionState state, Transporter transporter, IStopToken stopToken, String description, String executable, String... args) throws ActionException {
        PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                .setCommand(PrimaryProtocolExtender.Command.EXECUTE.getCode())
                .setExecute(asRoot(executable, args));

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExecutionSessionHandler handler = new ExecutionSessionHandler(request.getId(), output, null);
        try {
            new RemoteConnection(ticket.getUuid(), handler)
                    .setConnectRetries(1)
                    .setWriteTimeout(60)
                    .setMaxExecTimeout(EXECUTE_TIMEOUT_SECONDS)
                    .send(transporter, request, stopToken);
        } catch (StoppedActionException ex) {
            throw ex;
        } catch (ActionException ex) {
            // The message carries the exit code and the captured output. For the validating
            // redefine script, stderr is merged into that output, which lets isMissingBitmap find
            // its marker in the message.
            throw new ActionException(ex.getReason(), description + " failed on the source host (exit " + handler.getExitCode() + "): " + new String(output.toByteArray(), StandardCharsets.UTF_8).trim(), ex);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    public static String backupNbdSocketPath(String backupXml) throws Exception {
        if (null == backupXml || backupXml.isEmpty()) {
            return null;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Any document with a DOCTYPE makes the parse throw, rather than having its DTD processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(backupXml)));
        // The first <server> with a non-empty socket attribute wins. Null is returned when there
        // is none, or when the input is null or empty.
        NodeList servers = doc.getElementsByTagName("server");
        for (int i = 0; i < servers.getLength(); i++) {
            if (!(servers.item(i) instanceof Element)) {
                continue;
            }
            Element server = (Element) servers.item(i);
            if (server.hasAttribute("socket") && !server.getAttribute("socket").isEmpty()) {
                return server.getAttribute("socket");
            }
        }
        return null;
    }

    private static PrimaryProtocol.Request.ExecuteRequest.Builder asRoot(String executable, String... args) {
        // The command becomes setpriv --reuid 0 --regid 0 --clear-groups <executable> <args...>.
        // Each argument stays a separate argv entry, with no shell in between unless the
        // executable is /bin/sh itself.
        PrimaryProtocol.Request.ExecuteRequest.Builder cmd = PrimaryProtocol.Request.ExecuteRequest.newBuilder()
                .setPath(SETPRIV_PATH)
                .addArgs("--reuid").addArgs("0")
                .addArgs("--regid").addArgs("0")
                .addArgs("--clear-groups")
                .addArgs(executable);
        for (String arg : args) {
            cmd.addArgs(arg);
        }
        return cmd;
    }

    // The disk formats of the recovered domain on the target host, read once the domain is defined there.
    public static Map<String, String> recoveredDiskFormats(VmeJobTicket ticket, ExecutionState state, String domain) throws Exception {
        String domainXml = awaitDomainXml(domain,
                () -> runAsRoot(ticket, state, ticket.getTargetTransporter(), "virsh dumpxml " + domain,
                        SHELL_PATH, "-c", DUMPXML_SCRIPT, "sh", domain),
                ticket.getStopToken(), RECOVERED_DOMAIN_WAIT_MS, RECOVERED_DOMAIN_POLL_MS);
        return diskFormatsByPath(domainXml);
    }

    @FunctionalInterface
    interface DomainXmlReader {
        String read() throws ActionException;
    }

    static String awaitDomainXml(String domain, DomainXmlReader reader, IStopToken stopToken, long waitMs, long pollMs) throws ActionException {
        long started = System.currentTimeMillis();
        long deadline = started + waitMs;
        for (int attempt = 1;; attempt++) {
            // The stop flag is checked before every attempt, so a stopped job ends within one poll
            // interval instead of waiting out the whole timeout.
            if (null != stopToken && Boolean.TRUE.equals(stopToken.getStopFlag())) {
                throw new StoppedActionException();
            }
            try {
                String xml = reader.read();
                // Logged only when at least one retry happened, so a domain found on the first
                // read adds nothing to the log.
                if (attempt > 1) {
                    PluginInfoService.getService().info(PluginInfoService.Component.VME, "The recovered domain \"" + domain + "\" is defined on the target host after " + (System.currentTimeMillis() - started) / 1000 + " s (" + attempt + " attempts)");
                }
                return xml;
            } catch (StoppedActionException ex) {
                throw ex;
            } catch (ActionException ex) {
                // Retries only on the "domain not found" diagnostic, and only while one more poll
                // still ends before the deadline. With 60000 ms to wait and 3000 ms between polls,
                // a failure at 58 s is rethrown because 58 + 3 s passes the 60 s deadline, so
                // there are at most about 20 attempts. Any other failure is rethrown at once.
                if (!isDomainNotFound(ex) || System.currentTimeMillis() + pollMs > deadline) {
                    throw ex;
                }
                PluginInfoService.getService().info(PluginInfoService.Component.VME, "The recovered domain \"" + domain + "\" is not defined on the target host yet; waiting for the manager to define it (attempt " + attempt + ", up to " + waitMs / 1000 + " s)");
                try {
                    Thread.sleep(pollMs);
                } catch (InterruptedException interrupt) {
                    Thread.currentThread().interrupt();
                    throw new StoppedActionException();
                }
            }
        }
    }

    private static boolean isDomainNotFound(ActionException ex) {
        // An exception without a message never counts as a missing domain, so it ends the wait at
        // once.
        return null != ex.getMessage() && ex.getMessage().contains(DOMAIN_NOT_FOUND);
    }

    // A Ceph RBD image whose format is not known from the recovered domain is opened as raw;
    // other images get no default format.
    public static String defaultRecoveryFormat(String imageLocator) {
        // A null locator gives null, like any non-RBD image.
        if (null != imageLocator && imageLocator.startsWith(RBD_IMAGE_URI_PREFIX)) {
            PluginInfoService.getService().info(PluginInfoService.Component.VME, "The format of \"" + imageLocator + "\" is not known from the recovered domain; opening the Ceph RBD image as " + RBD_IMAGE_FORMAT);
            return RBD_IMAGE_FORMAT;
        }
        return null;
    }

    // Maps each disk path of a libvirt domain to its driver type, covering both file-backed disks
    // (source attribute 'file') and Ceph RBD disks (source attributes 'protocol'/'name'). For the
    // latter the path is built in its "rbd:<image-name>" form.
    public static Map<String, String> diskFormatsByPath(String domainXml) throws Exception {
        Map<String, String> result = new HashMap<>();
        if (null == domainXml || domainXml.isEmpty()) {
            return result;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(domainXml)));

        NodeList disks = doc.getElementsByTagName("disk");
        for (int i = 0; i < disks.getLength(); i++) {
            if (!(disks.item(i) instanceof Element)) {
                continue;
            }
            Element disk = (Element) disks.item(i);

            String file = null;
            String driverType = null;
            NodeList children = disk.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                if (!(child instanceof Element)) {
                    continue;
                }
                Element el = (Element) child;
                if ("source".equals(el.getTagName())) {
                    // A file source takes precedence over an RBD source. For example, <source
                    // protocol="rbd" name="pool/img"> yields the key "rbd:pool/img". If a disk has
                    // several sources or drivers, the last one read wins.
                    if (el.hasAttribute("file")) {
                        file = el.getAttribute("file");
                    } else if (RBD_PROTOCOL.equals(el.getAttribute("protocol")) && el.hasAttribute("name")) {
                        file = RBD_IMAGE_URI_PREFIX + el.getAttribute("name");
                    }
                } else if ("driver".equals(el.getTagName()) && el.hasAttribute("type")) {
                    driverType = el.getAttribute("type");
                }
            }
            // A disk is left out unless both its path and its driver type are known.
            if (null != file && null != driverType) {
                result.put(file, driverType);
            }
        }
        return result;
    }

    // Maps each disk target device (vda, sdb, ...) of a libvirt domain to whether its driver is raw.
    public static Map<String, Boolean> rawDisksByDevice(String domainXml) throws Exception {
        Map<String, Boolean> result = new HashMap<>();
        if (null == domainXml || domainXml.isEmpty()) {
            return result;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(domainXml)));

        NodeList disks = doc.getElementsByTagName("disk");
        for (int i = 0; i < disks.getLength(); i++) {
            if (!(disks.item(i) instanceof Element)) {
                continue;
            }
            Element disk = (Element) disks.item(i);

            String dev = null;
            String driverType = null;
            NodeList children = disk.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                if (!(child instanceof Element)) {
                    continue;
                }
                Element el = (Element) child;
                if ("target".equals(el.getTagName()) && el.hasAttribute("dev")) {
                    dev = el.getAttribute("dev");
                } else if ("driver".equals(el.getTagName()) && el.hasAttribute("type")) {
                    driverType = el.getAttribute("type");
                }
            }
            // Disks without a target dev are left out. A repeated dev keeps the later disk.
            if (null != dev) {
                // A disk without a driver type maps to false. The "raw" comparison ignores case.
                result.put(dev, "raw".equalsIgnoreCase(driverType));
            }
        }
        return result;
    }

    // Maps each disk target device (vda, sdb, ...) of a running domain to its capacity in bytes,
    // parsed from the 'domstats' block section. A device without a usable capacity is left out.
    public static Map<String, Long> blockCapacitiesByDevice(String domstats) {
        Map<String, String> nameByIndex = new HashMap<>();
        Map<String, Long> capacityByIndex = new HashMap<>();
        if (null != domstats) {
            // \R splits on any line break. Only keys of exactly three parts count, e.g.
            // "block.0.name=vda" and "block.0.capacity=10737418240" give vda -> 10737418240.
            for (String line : domstats.split("\\R")) {
                String entry = line.trim();
                int eq = entry.indexOf('=');
                if (entry.startsWith("block.") && eq >= 0) {
                    String[] key = entry.substring(0, eq).split("\\.");
                    if (3 == key.length) {
                        String value = entry.substring(eq + 1);
                        if ("name".equals(key[2])) {
                            nameByIndex.put(key[1], value);
                        } else if ("capacity".equals(key[2])) {
                            try {
                                // A capacity that is not a valid long is skipped, so its device
                                // drops out of the result.
                                capacityByIndex.put(key[1], Long.parseLong(value));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                }
            }
        }
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, String> name : nameByIndex.entrySet()) {
            Long capacity = capacityByIndex.get(name.getKey());
            // A name without a capacity, or with a zero or negative capacity, is dropped. If two
            // indexes report the same name, the one iterated last wins; HashMap order is
            // unspecified.
            if (null != capacity && capacity > 0) {
                result.put(name.getValue(), capacity);
            }
        }
        return result;
    }

    // Disks attached to an IOThread (directly or through a SCSI controller with one), returned by
    // their target device (vda, ...). 'cdrom'/'floppy' devices are skipped.
    public static List<String> iothreadDisks(String domainXml) throws Exception {
        List<String> result = new ArrayList<>();
        if (null == domainXml || domainXml.isEmpty()) {
            return result;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(domainXml)));

        Set<String> iothreadScsiControllers = new HashSet<>();
        for (Element controller : deviceElements(doc, "controller")) {
            if ("scsi".equals(controller.getAttribute("type")) && usesIothread(controller)) {
                // A controller without an index counts as index 0.
                iothreadScsiControllers.add(attributeOr(controller, "index", "0"));
            }
        }
        List<Element> disks = deviceElements(doc, "disk");
        for (int i = 0; i < disks.size(); i++) {
            Element disk = disks.get(i);
            String device = disk.getAttribute("device");
            if ("cdrom".equals(device) || "floppy".equals(device)) {
                continue;
            }
            Element target = childElement(disk, "target");
            Element address = childElement(disk, "address");
            boolean onScsiIothread = null != target && "scsi".equals(target.getAttribute("bus"))
                    && iothreadScsiControllers.contains(null != address ? attributeOr(address, "controller", "0") : "0");
            if (usesIothread(disk) || onScsiIothread) {
                // A disk without a target device is named by its position.
                result.add(null != target && target.hasAttribute("dev") ? target.getAttribute("dev") : "disk " + (i + 1));
            }
        }
        return result;
    }

    // The device elements of a libvirt domain sit directly under <devices>; a recursive by-name search
    // would also match a same-named element nested deeper, so only <devices> children are searched.
    private static List<Element> deviceElements(Document doc, String tag) {
        List<Element> result = new ArrayList<>();
        // Only <devices> elements that are direct children of the root are searched.
        for (Element devices : childElements(doc.getDocumentElement(), "devices")) {
            result.addAll(childElements(devices, tag));
        }
        return result;
    }

    private static List<Element> childElements(Node parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element && tag.equals(((Element) children.item(i)).getTagName())) {
                result.add((Element) children.item(i));
            }
        }
        return result;
    }

    private static Element childElement(Element parent, String tag) {
        List<Element> found = childElements(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean usesIothread(Element device) {
        Element driver = childElement(device, "driver");
        // Either an iothread attribute or a nested <iothreads> element on the disk's first
        // <driver> counts.
        return null != driver && (driver.hasAttribute("iothread") || null != childElement(driver, "iothreads"));
    }

    private static String attributeOr(Element element, String name, String fallback) {
        return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
    }

    // The devices that carry a checkpoint bitmap, and the subset that also record the bitmap size.
    public static Set<String> checkpointBitmapDevices(String checkpointXml) throws Exception {
        return checkpointBitmapDevices(checkpointXml, false);
    }

    public static Set<String> checkpointSizedBitmapDevices(String checkpointXml) throws Exception {
        return checkpointBitmapDevices(checkpointXml, true);
    }

    // The disks whose checkpoint entry carries a bitmap but no recorded 'size'.
    public static Set<String> checkpointStaleBitmapDevices(String sizedCheckpointXml) throws Exception {
        Set<String> stale = checkpointBitmapDevices(sizedCheckpointXml, false);
        // The sized bitmap disks are subtracted from all bitmap disks, so only disks with a bitmap
        // but no 'size' remain.
        stale.removeAll(checkpointBitmapDevices(sizedCheckpointXml, true));
        return stale;
    }

    // The checkpoint XML with every given disk rewritten to checkpoint="no" and its 'bitmap' and
    // 'size' attributes removed.
    public static String checkpointXmlWithoutBitmaps(String checkpointXml, Set<String> devices) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(checkpointXml)));
        Element root = doc.getDocumentElement();
        // Only <disk> children of top-level <disks> sections are touched. Disks not named in the
        // set are left unchanged.
        for (Node section = root.getFirstChild(); null != section; section = section.getNextSibling()) {
            if (!(section instanceof Element) || !"disks".equals(((Element) section).getTagName())) {
                continue;
            }
            for (Node child = section.getFirstChild(); null != child; child = child.getNextSibling()) {
                if (!(child instanceof Element) || !devices.contains(((Element) child).getAttribute("name"))) {
                    continue;
                }
                Element disk = (Element) child;
                disk.setAttribute("checkpoint", "no");
                disk.removeAttribute("bitmap");
                disk.removeAttribute("size");
            }
        }
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        // The declaration is left out, so the result can be passed straight to the redefine script
        // as a checkpoint definition.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    // Redefines the checkpoint (without bitmap validation) on the source host under the job's stop token.
    public static void redefineCheckpoint(VmeJobTicket ticket, ExecutionState state, String domain, String checkpointXml) throws ActionException {
        runAsRoot(ticket, state, ticket.getSourceTransporter(), "redefining a checkpoint of \"" + domain + "\"",
                SHELL_PATH, "-c", REDEFINE_CHECKPOINT_SCRIPT, "sh", domain, checkpointXml);
    }

    // The image (source file or block device) of each qcow2 disk, by its target device (vda, ...).
    // A non-qcow2 disk is left out.
    public static Map<String, String> qcow2ImagesByDevice(String domainXml) throws Exception {
        // LinkedHashMap keeps the disks in document order.
        Map<String, String> result = new LinkedHashMap<>();
        if (null == domainXml || domainXml.isEmpty()) {
            return result;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(domainXml)));

        NodeList disks = doc.getElementsByTagName("disk");
        for (int i = 0; i < disks.getLength(); i++) {
            if (!(disks.item(i) instanceof Element)) {
                continue;
            }
            Element disk = (Element) disks.item(i);
            // Only real disks.
            if (disk.hasAttribute("device") && !"disk".equals(disk.getAttribute("device"))) {
                continue;
            }
            String dev = null;
            String driverType = null;
            String image = null;
            for (Node child = disk.getFirstChild(); null != child; child = child.getNextSibling()) {
                if (!(child instanceof Element)) {
                    continue;
                }
                Element el = (Element) child;
                if ("target".equals(el.getTagName()) && el.hasAttribute("dev")) {
                    dev = el.getAttribute("dev");
                } else if ("driver".equals(el.getTagName()) && el.hasAttribute("type")) {
                    driverType = el.getAttribute("type");
                } else if ("source".equals(el.getTagName())) {
                    // A file source is preferred over a dev source. A disk with an empty or absent
                    // image is left out.
                    if (el.hasAttribute("file")) {
                        image = el.getAttribute("file");
                    } else if (el.hasAttribute("dev")) {
                        image = el.getAttribute("dev");
                    }
                }
            }
            // The qcow2 driver type is compared ignoring case.
            if (null != dev && null != image && !image.isEmpty() && "qcow2".equalsIgnoreCase(driverType)) {
                result.put(dev, image);
            }
        }
        return result;
    }

    // Whether a qcow2 image's header defines the named dirty bitmap, read from its qemu-img info output.
    public static boolean imageHasBitmap(String imageInfo, String bitmap) {
        // A null info, or a null or empty bitmap name, always gives false.
        if (null == imageInfo || null == bitmap || bitmap.isEmpty()) {
            return false;
        }
        String line = "name: " + bitmap;
        // Each line is trimmed, so indentation and a trailing \r do not matter. The comparison is
        // exact, so "name: b1" does not match a bitmap named "b10".
        for (String reported : imageInfo.split("\n")) {
            if (line.equals(reported.trim())) {
                return true;
            }
        }
        return false;
    }

    // Builds a checkpoint definition with a bitmap named after the checkpoint on each bitmap device,
    // checkpoint="no" on every other device, and the domain XML embedded as its <domain> element.
    public static String checkpointXmlForBitmaps(String checkpoint, Collection<String> bitmapDevices, Collection<String> otherDevices, String domainXml, long creationTime) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document domain = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(domainXml)));

        Document doc = dbf.newDocumentBuilder().newDocument();
        Element root = doc.createElement("domaincheckpoint");
        doc.appendChild(root);
        root.appendChild(doc.createElement("name")).setTextContent(checkpoint);
        // The creation time is written as a plain decimal number.
        root.appendChild(doc.createElement("creationTime")).setTextContent(Long.toString(creationTime));

        Element disks = (Element) root.appendChild(doc.createElement("disks"));
        for (String device : bitmapDevices) {
            Element disk = (Element) disks.appendChild(doc.createElement("disk"));
            disk.setAttribute("name", device);
            disk.setAttribute("checkpoint", "bitmap");
            disk.setAttribute("bitmap", checkpoint);
        }
        for (String device : otherDevices) {
            // A device listed in both collections gets only its bitmap entry, so no disk appears
            // twice.
            if (!bitmapDevices.contains(device)) {
                Element disk = (Element) disks.appendChild(doc.createElement("disk"));
                disk.setAttribute("name", device);
                disk.setAttribute("checkpoint", "no");
            }
        }

        // A node from another document must be imported before it can be appended. The deep import
        // copies the whole domain definition under the checkpoint root.
        root.appendChild(doc.importNode(domain.getDocumentElement(), true));

        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    // The names of the checkpoint disks with checkpoint="bitmap"; with sizedOnly, only those that
    // also record a 'size'.
    private static Set<String> checkpointBitmapDevices(String checkpointXml, boolean sizedOnly) throws Exception {
        Set<String> result = new HashSet<>();
        for (Element disk : checkpointDisks(checkpointXml)) {
            // The checkpoint value "bitmap" is matched ignoring case. Disks without a name are
            // skipped.
            if (disk.hasAttribute("name") && "bitmap".equalsIgnoreCase(disk.getAttribute("checkpoint"))
                    && (!sizedOnly || disk.hasAttribute("size"))) {
                result.add(disk.getAttribute("name"));
            }
        }
        return result;
    }

    // Maps each checkpoint disk name to whether its checkpoint carries a bitmap. A disk with
    // checkpoint="no" maps to false, unlike checkpointBitmapDevices, which lists only the
    // bitmap-carrying disks.
    public static Map<String, Boolean> checkpointBitmapsByDevice(String checkpointXml) throws Exception {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Element disk : checkpointDisks(checkpointXml)) {
            // Disks without a name are skipped. A repeated name keeps its first position but takes
            // the later value.
            if (disk.hasAttribute("name")) {
                String name = disk.getAttribute("name");
                result.put(name, "bitmap".equalsIgnoreCase(disk.getAttribute("checkpoint")));
            }
        }
        return result;
    }

    private static List<Element> checkpointDisks(String checkpointXml) throws Exception {
        List<Element> result = new ArrayList<>();
        // Null or empty XML gives no disks, so every caller returns an empty set or map.
        if (null == checkpointXml || checkpointXml.isEmpty()) {
            return result;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(checkpointXml)));
        NodeList disks = doc.getElementsByTagName("disk");
        for (int i = 0; i < disks.getLength(); i++) {
            if (disks.item(i) instanceof Element) {
                result.add((Element) disks.item(i));
            }
        }
        return result;
    }
}
