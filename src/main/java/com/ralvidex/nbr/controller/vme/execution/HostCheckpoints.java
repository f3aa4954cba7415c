package com.ralvidex.nbr.controller.vme.execution;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * {@code virsh} checkpoint lifecycle on a host, written once.
 * <br/><br/>
 * All the libvirt knowledge lives here; the host operations only deliver the commands.
 */
public final class HostCheckpoints {
    /**
     * The checkpoints to delete: the parent checkpoint followed by the pending ones,
     * without empty names and deduplicated in that order.
     */
    public static List<String> checkpointsToDelete(String parentCheckpoint, Collection<String> referencedCheckpoints) {
        // Insertion order is kept, so the parent is deleted first; for parent "a" and pending
        // ["b", "a", ""] the result is ["a", "b"].
        LinkedHashSet<String> checkpoints = new LinkedHashSet<>();

        if (null != parentCheckpoint && !parentCheckpoint.isEmpty()) {
            checkpoints.add(parentCheckpoint);
        }

        if (null != referencedCheckpoints) {
            for (String checkpoint : referencedCheckpoints) {
                if (null != checkpoint && !checkpoint.isEmpty()) {
                    checkpoints.add(checkpoint);
                }
            }
        }

        return new ArrayList<>(checkpoints);
    }

    public static void deleteCorrecting(Transporter transporter, String domain, String checkpoint) throws ActionException {
        deleteCorrecting(onHost(transporter, domain), domain, checkpoint);
    }

    /**
     * Deletes every checkpoint, starting a powered off domain paused for the duration
     * and powering it off again afterwards.
     *
     * @return the checkpoints that could not be deleted
     */
    public static List<String> deleteAll(Transporter transporter, String domain, List<String> checkpoints)
            throws ActionException {
        return deleteAll(onHost(transporter, domain), domain, checkpoints);
    }

    static List<String> deleteAll(Host host, String domain, List<String> checkpoints) throws ActionException {
        // Set before the start command, so a start that fails halfway is still followed by the
        // power-off attempt.
        boolean started = false;
        try {
            if (DOMAIN_STATE_SHUT_OFF.equals(host.virsh("domstate", domain))) {
                PluginInfoService.getService().info(
                        PluginInfoService.Component.VME,
                        "Domain \"{0}\" is powered off; starting it paused to delete checkpoint(s) {1}, it is powered off again afterwards",
                        new Object[]{domain, checkpoints});

                started = true;
                host.virsh("start", "--paused", domain);
            }

            // Listed once after the start, because a powered-off domain may need to be running
            // before its checkpoints can be listed; all deletions reuse this listing.
            Set<String> listed = listCheckpoints(host, domain);

            List<String> left = new ArrayList<>();
            for (String checkpoint : checkpoints) {
                try {
                    delete(host, domain, checkpoint, listed);

                } catch (ActionException refused) {
                    PluginInfoService.getService().warn(
                            PluginInfoService.Component.VME,
                            "Checkpoint \"" + checkpoint + "\" of domain \"" + domain + "\" was not deleted", refused);

                    left.add(checkpoint);
                }
            }

            return left;

        } finally {
            // Runs also when a deletion throws something other than ActionException, so a domain
            // started here is not left running.
            if (started) {
                powerOffAgain(host, domain);
            }
        }
    }

    public static void deleteListedOrUnknown(Transporter transporter, String domain, String checkpoint)
            throws ActionException {
        deleteListedOrUnknown(onHost(transporter, domain), domain, checkpoint);
    }

    static void deleteListedOrUnknown(Host host, String domain, String checkpoint) throws ActionException {
        delete(host, domain, checkpoint, listCheckpoints(host, domain));
    }

    /**
     * Deletes a checkpoint that the listing does not contain as one unknown to libvirt, and any other one
     * by deleting it and correcting its definition when the deletion is refused.
     *
     * @param listed the checkpoints of the domain as libvirt listed them, or {@code null} when they could not be listed
     */
    private static void delete(Host host, String domain, String checkpoint, Set<String> listed)
            throws ActionException {
        // A null listing sends every checkpoint through the ordinary deletion, since it cannot be
        // told which ones libvirt lacks.
        if (null != listed && !listed.contains(checkpoint)) {
            deleteUnknown(host, domain, checkpoint);
        } else {
            deleteCorrecting(host, domain, checkpoint);
        }
    }

    /** Null when the checkpoints cannot be listed. */
    private static Set<String> listCheckpoints(Host host, String domain) {
        try {
            String listing = host.virsh("checkpoint-list", "--name", domain);

            Set<String> names = new HashSet<>();
            // Null output is treated as an empty listing, giving an empty set rather than null,
            // which then routes every checkpoint to deleteUnknown.
            for (String name : (null == listing ? "" : listing).split("\n")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }

            return names;

        } catch (ActionException ex) {
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Could not list the checkpoints of domain \"" + domain + "\"; deleting each one as listed", ex);

            return null;
        }
    }

    private static void powerOffAgain(Host host, String domain) throws ActionException {
        String state = host.virsh("domstate", domain);
        if (DOMAIN_STATE_PAUSED.equals(state)) {
            // The domain is only destroyed while it is still paused, meaning nobody resumed it in
            // between.
            host.virsh("destroy", domain);

        } else if (!DOMAIN_STATE_SHUT_OFF.equals(state)) {
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Domain \"{0}\" was started paused to delete checkpoints and is now \"{1}\"; it is left as it is",
                    new Object[]{domain, state});
        }
    }

    //VisibleForTesting
    static void deleteCorrecting(Host host, String domain, String checkpoint) throws ActionException {
        try {
            host.deleteCheckpoint(checkpoint);
            return;

        } catch (ActionException refused) {
            /*
             * A checkpoint that lists a bitmap some disk no longer carries cannot be deleted:
             * redefine it without those bitmaps and delete it again. Without such bitmaps,
             * or when the correction fails, the original refusal stands.
             */
            Set<String> stale;
            try {
                // The --size dump reflects what the disks currently carry, from which the stale
                // devices are found; the plain dump below is the definition that gets rewritten.
                String actual = host.virsh("checkpoint-dumpxml", "--size", "--no-domain", domain, checkpoint);
                stale = Virsh.checkpointStaleBitmapDevices(actual);
                if (stale.isEmpty()) {
                    // The original refusal is rethrown when there is nothing to correct; the
                    // identity check below keeps it from being suppressed into itself.
                    throw refused;
                }

                host.redefineCheckpoint(Virsh.checkpointXmlWithoutBitmaps(
                        host.virsh("checkpoint-dumpxml", domain, checkpoint), stale));

            } catch (ActionException ex) {
                if (ex != refused) {
                    refused.addSuppressed(ex);
                }
                throw refused;

            } catch (Exception ex) {
                refused.addSuppressed(ex);
                throw refused;
            }

            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Checkpoint \"{0}\" of domain \"{1}\" listed a bitmap that disk(s) {2} no longer carry"
                            + " (the disk image was replaced, e.g. moved to another datastore while the VM was off);"
                            + " dropped them from the checkpoint so it can be deleted",
                    new Object[]{checkpoint, domain, stale});
        }

        // Reached after a successful correction; a failure of this second attempt propagates as
        // is.
        host.deleteCheckpoint(checkpoint);
    }

    /**
     * Deletes a checkpoint that libvirt on this host does not know: redefines it for the disks whose images
     * still carry its bitmap and deletes it. When no image reports the bitmap and the domain is running,
     * the checkpoint is removed disk by disk instead.
     */
    public static void deleteUnknown(Transporter transporter, String domain, String checkpoint)
            throws ActionException {
        deleteUnknown(onHost(transporter, domain), domain, checkpoint);
    }

    //VisibleForTesting
    static void deleteUnknown(Host host, String domain, String checkpoint) throws ActionException {
        String domainXml = host.virsh("dumpxml", domain);

        // The qcow2 images of the domain by device, which can carry the bitmap, and the domain's raw disk devices
        Map<String, String> images;
        Set<String> devices;

        try {
            images = Virsh.qcow2ImagesByDevice(domainXml);
            // Raw disks cannot carry a bitmap but are still passed along, so the rebuilt
            // checkpoint can name every disk of the domain.
            devices = new LinkedHashSet<>(Virsh.rawDisksByDevice(domainXml).keySet());

        } catch (Exception ex) {
            throw new ActionException(
                    ActionException.FailureReason.INTERNAL_ERROR,
                    "Could not read the disks of domain \"" + domain + "\"", ex);
        }

        Set<String> carrying = new LinkedHashSet<>();
        for (Map.Entry<String, String> image : images.entrySet()) {
            // Each qcow2 image is queried on the host, so a domain with many disks costs one image
            // query per disk.
            if (Virsh.imageHasBitmap(host.imageInfo(image.getValue()), checkpoint)) {
                carrying.add(image.getKey());
            }
        }

        if (carrying.isEmpty()) {
            /*
             * No image reports the bitmap. Without qcow2 disks, or on a shut off domain, there is nothing
             * to remove; a running domain may still hold the bitmap, so each qcow2 disk is tried in turn.
             */
            if (!images.isEmpty() && !DOMAIN_STATE_SHUT_OFF.equals(host.virsh("domstate", domain))) {
                Set<String> others = new LinkedHashSet<>(images.keySet());
                others.addAll(devices);
                deleteFromRunningDomain(host, domain, checkpoint, images.keySet(), others, domainXml);
            }

            return;
        }

        String checkpointXml;
        try {
            // The creation time is given in seconds since the epoch.
            Set<String> allDevices = new LinkedHashSet<>(images.keySet());
            allDevices.addAll(devices);
            checkpointXml = Virsh.checkpointXmlForBitmaps(checkpoint, carrying, allDevices, domainXml,
                    System.currentTimeMillis() / 1000);

        } catch (Exception ex) {
            throw new ActionException(
                    ActionException.FailureReason.INTERNAL_ERROR,
                    "Could not build the definition of checkpoint \"" + checkpoint + "\"", ex);
        }
        host.redefineCheckpoint(checkpointXml);

        PluginInfoService.getService().warn(
                PluginInfoService.Component.VME,
                "Checkpoint \"{0}\" of domain \"{1}\" is not known to libvirt on this host"
                        + " while disk(s) {2} still carry its bitmap"
                        + " (the domain was moved here from another host with its disk images, e.g. by a live migration);"
                        + " redefined it here so it can be deleted",
                new Object[]{checkpoint, domain, carrying});

        host.deleteCheckpoint(checkpoint);
    }

    /**
     * Removes a checkpoint unknown to libvirt from a running domain: for each qcow2 disk in turn, redefines
     * the checkpoint with only that disk's bitmap, validated, and deletes it. Disks reported as missing
     * the bitmap are skipped.
     */
    private static void deleteFromRunningDomain(Host host, String domain, String checkpoint,
            Set<String> qcow2Devices, Set<String> allDevices, String domainXml) throws ActionException {
        List<String> removed = new ArrayList<>();
        for (String device : qcow2Devices) {
            String checkpointXml;
            try {
                checkpointXml = Virsh.checkpointXmlForBitmaps(checkpoint, Set.of(device), allDevices, domainXml,
                        System.currentTimeMillis() / 1000);

            } catch (Exception ex) {
                throw new ActionException(
                        ActionException.FailureReason.INTERNAL_ERROR,
                        "Could not build the definition of checkpoint \"" + checkpoint + "\"", ex);
            }

            try {
                // The validated redefinition makes libvirt reject a disk that does not hold the
                // bitmap, which is how the carrying disk of a running domain is found.
                host.redefineCheckpointValidated(checkpointXml);

            } catch (ActionException ex) {
                // This disk does not carry the bitmap
                if (Virsh.isMissingBitmap(ex)) {
                    continue;
                }
                throw ex;
            }

            // Deleted once per disk that held the bitmap, because each redefinition names only one
            // disk.
            host.deleteCheckpoint(checkpoint);
            removed.add(device);
        }

        if (!removed.isEmpty()) {
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.VME,
                    "Checkpoint \"{0}\" of domain \"{1}\" is not known to libvirt on this host"
                            + " while the running domain still carried its bitmap on disk(s) {2}"
                            + " (libvirt keeps the bitmap of a checkpoint whose metadata it could not save);"
                            + " removed it", new Object[]{checkpoint, domain, removed});
        }
    }

    private static Host onHost(Transporter transporter, String domain) {
        return new Host() {
            @Override
            public void deleteCheckpoint(String checkpoint) throws ActionException {
                PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
                        .setId(UUID.randomUUID().toString())
                        .setCommand(PrimaryProtocolExtender.Command.KVM_DELETE_CHECKPOINT.getCode())
                        .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                                .setKvm(PrimaryProtocol.Request.KvmEndpoint.newBuilder()
                                        .setUri("qemu:///system").setVm(domain).setCheckpoint(checkpoint)));

                ExtendedIoHandler handler = new ExtendedIoHandler(request.getId());
                // A single connection attempt is made; a failed send surfaces as an
                // ActionException to the deletion strategy.
                new RemoteConnection(request.getId(), handler)
                        .setConnectRetries(1).send(transporter, request, null);
            }

            @Override
            public String virsh(String... args) throws ActionException {
                return Virsh.runOnHost(transporter, args);
            }

            @Override
            public void redefineCheckpoint(String checkpointXml) throws ActionException {
                Virsh.redefineCheckpoint(transporter, domain, checkpointXml);
            }

            @Override
            public void redefineCheckpointValidated(String checkpointXml) throws ActionException {
                Virsh.redefineCheckpointValidated(transporter, domain, checkpointXml);
            }

            @Override
            public String imageInfo(String image) throws ActionException {
                return Virsh.imageInfoOnHost(transporter, image);
            }
        };
    }

    /**
     * The host operations the deletion strategies need.
     */
    interface Host {
        void deleteCheckpoint(String checkpoint) throws ActionException;
        String virsh(String... args) throws ActionException;
        void redefineCheckpoint(String checkpointXml) throws ActionException;
        void redefineCheckpointValidated(String checkpointXml) throws ActionException;
        String imageInfo(String image) throws ActionException;
    }

    private HostCheckpoints() {
    }

    private static final String DOMAIN_STATE_SHUT_OFF = "shut off";
    private static final String DOMAIN_STATE_PAUSED   = "paused";
}
