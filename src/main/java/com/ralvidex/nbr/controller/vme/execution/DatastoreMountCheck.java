package com.ralvidex.nbr.controller.vme.execution;

import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.VolumeDto;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.ExecutionState;

import java.util.Map;

/**
 * Checks that the image of a recovered disk placed on a datastore backed by
 * a mounted share is really on that share on the host, so that an unmounted
 * share does not let the image land on the host's own storage.
 */
public final class DatastoreMountCheck
{
    // Catalogue codes of the datastore kinds backed by a mounted share:
    // netfs pools, matched by prefix, and the gfs2 directory pool
    static final String NETFS_CODE_PREFIX = "libvirt-netfs";
    static final String GFS2_CODE = "libvirt-dir-gfs2";

    // Tool asked on the host for the mount point that holds an image path
    private static final String FINDMNT_PATH = "/usr/bin/findmnt";

    enum Verdict
    {
        /**
         * The image is on the mount of the target datastore
         */
        OK,
        /**
         * The host's answer could not be interpreted
         */
        UNKNOWN,
        /**
         * The image is on a mount other than the datastore's path
         */
        NOT_MOUNTED
    }

    private DatastoreMountCheck()
    {
        // Nothing to initialize
    }

    /**
     * Tells whether the datastore is backed by a mount of its own, i.e. whether
     * the filesystem its images are on is a mount of its path
     * @param datastore is the manager datastore a volume was selected on
     * @return true if images on this datastore need their mounting checked
     */
    static boolean isMountBacked(DataStoreDto datastore)
    {
        String code;
        if (null != datastore && null != datastore.getDatastoreType()) {
            code = datastore.getDatastoreType().getCode();
        } else {
            code = null;
        }
        // Netfs types match by prefix so that every netfs variant is covered, while the gfs2
        // directory pool must match exactly.
        return null != code && (code.startsWith(NETFS_CODE_PREFIX) || GFS2_CODE.equals(code));
    }

    /**
     * Compare the mount point an image was traced to with the path of the
     * datastore it should have been stored on
     * @param datastore is the manager datastore the image was supposed to be on
     * @param mountPoint is the answer of the host about the image's mount point
     * @return The conclusion to draw
     */
    static Verdict verdict(DataStoreDto datastore, String mountPoint)
    {
        Verdict ret;
        if (false == isMountBacked(datastore)) {
            // Nothing to check for datastores not backed by a mount
            ret = Verdict.OK;
        } else {
            String expected = withoutTrailingSlash(datastore.getExternalPath());
            String observed = withoutTrailingSlash(mountPoint);
            // An answer that is not one absolute path, such as an error text, several lines or a
            // value with spaces, is UNKNOWN rather than NOT_MOUNTED, so no wrong mismatch is
            // reported.
            if (expected.isEmpty()
                || false == observed.startsWith("/")
                || observed.contains("\n")
                || observed.contains(" "))
            {
                // No expected path, or an answer that is not a single absolute path
                ret = Verdict.UNKNOWN;
            } else if (expected.equals(observed)) {
                ret = Verdict.OK;
            } else {
                ret = Verdict.NOT_MOUNTED;
            }
        }
        return ret;
    }

    private static String withoutTrailingSlash(String path)
    {
        String ret = null == path ? "" : path.trim();
        // The loop stops at one character so that the root "/" stays "/" and is not reduced to an
        // empty string.
        while (1 < ret.length() && ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * Verify that the image of a recovered disk is held by the mount of its
     * datastore on the host
     * @param ticket is the job ticket the actions run on behalf of
     * @param state is the execution state
     * @param transporter is the host that supposedly provides the datastore's share
     * @param diskLabel is the label the disk is known by in messages
     * @param volume is the volume the datastore selection assigned to the disk
     * @param imagePath is the path of the disk image on this host
     * @param datastoresById is the manager's list of datastores, by their id
     * @throws ActionException If the datastore is mount-backed and the image
     *     cannot be verified to be on its mount, or is on another one
     */
    public static void assertOnDatastore(
        final VmeJobTicket ticket,
        final ExecutionState state,
        final Transporter transporter,
        final String diskLabel,
        final VolumeDto volume,
        final String imagePath,
        final Map<Long, DataStoreDto> datastoresById)
        throws ActionException
    {
        // A null path or an rbd path skips the check, since there is no file on the host to trace.
        if (null == imagePath || imagePath.startsWith("rbd:")) {
            // An rbd image is not a file on this host, so there is no
            // filesystem to check
            return;
        }

        Long datastoreId;
        if (null != volume.getDatastore()) {
            datastoreId = volume.getDatastore().getId();
        } else {
            datastoreId = null;
        }
        DataStoreDto datastore;
        if (null != datastoreId) {
            datastore = datastoresById.get(datastoreId);
        } else {
            datastore = null;
        }
        // A datastore that is not mount-backed is accepted; a warning is logged only when its type
        // is unknown, because then the check could not be decided.
        if (false == isMountBacked(datastore)) {
            if (null == datastore || null == datastore.getDatastoreType()) {
                PluginInfoService.getService().warn(PluginInfoService.Component.VME, "The location of the "
                    + "recovered disk \"" + diskLabel + "\" is not checked: the "
                    + "manager reports no pool type for its datastore"
                    + (null != datastoreId ? " (" + datastoreId + ")" : ""));
            }
            return;
        }

        String expected = withoutTrailingSlash(datastore.getExternalPath());
        if (expected.isEmpty()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.VME, "The location of the recovered disk \""
                + diskLabel + "\" is not checked: the manager reports no pool path "
                + "for the \"" + datastore.getName() + "\" datastore");
            return;
        }

        String where = "The disk \"" + diskLabel + "\" of the recovered VM";
        String observed;
        try {
            // findmnt -T prints the target of the mount holding the path; if the share is
            // unmounted it names a parent mount, such as "/", which then differs from the
            // datastore path.
            observed = Virsh.runAsRoot(ticket, state, transporter,
                "resolving the mount point of the recovered disk \"" + diskLabel + "\"",
                FINDMNT_PATH, "-n", "-o", "TARGET", "-T", imagePath);
        } catch (StoppedActionException ex) {
            // The job is being stopped, pass it on unchanged
            throw ex;
        } catch (ActionException ex) {
            // The location could not be verified, which stops the recovery
            PluginInfoService.getService().warn(PluginInfoService.Component.VME, where
                + " could not be verified on the \"" + transporter.getName() + "\" host", ex);
            String why;
            // A timeout is reported as an unresponsive share, because a hung network mount is a
            // typical reason for findmnt to block.
            if (ActionException.FailureReason.TRANSPORTER_COMMAND_TIMEOUT == ex.getReason()) {
                why = "did not answer in time, the share mounted at \""
                    + datastore.getExternalPath() + "\" is not responding";
            } else if (ActionException.FailureReason.INTERNAL_ERROR == ex.getReason()) {
                why = "could not resolve the mount point of the image \"" + imagePath + "\"";
            } else {
                why = "could not be reached (" + ex.getReason().getMessage() + ")";
            }
            throw new VmeActionException(VmeActionException.VmeFailureReason.TARGET_DATASTORE_UNAVAILABLE, where
                + " could not be verified to be on the \"" + datastore.getName()
                + "\" datastore: the \"" + transporter.getName() + "\" host " + why);
        }

        Verdict verdict = verdict(datastore, observed);
        if (Verdict.NOT_MOUNTED == verdict) {
            // The image is held by another mount than the datastore's
            throw new VmeActionException(VmeActionException.VmeFailureReason.TARGET_DATASTORE_UNAVAILABLE, where
                + " is not on the \"" + datastore.getName() + "\" datastore: its share is not mounted at \""
                + datastore.getExternalPath() + "\" on the \"" + transporter.getName() + "\" host (the image \""
                + imagePath + "\" is on \"" + observed.trim() + "\"). Bring the datastore "
                + "back on the host, or select another target datastore");
        }
        // An unreadable answer stops the recovery like a mismatch, so an unverified image is never
        // accepted.
        if (Verdict.UNKNOWN == verdict) {
            // An unusable answer is treated as a failure
            PluginInfoService.getService().warn(PluginInfoService.Component.VME, where
                + " could not be verified on the \"" + transporter.getName()
                + "\" host: the answer about the image \"" + imagePath + "\" was \""
                + observed + "\"");
            throw new VmeActionException(VmeActionException.VmeFailureReason.TARGET_DATASTORE_UNAVAILABLE, where
                + " could not be verified to be on the \"" + datastore.getName()
                + "\" datastore: the \"" + transporter.getName()
                + "\" host gave no usable answer about the image \"" + imagePath + "\"");
        }
        PluginInfoService.getService().info(PluginInfoService.Component.VME, where + " is on the \""
            + datastore.getName() + "\" datastore: the image \"" + imagePath
            + "\" is held by the mount at \"" + observed.trim()
            + "\" on the \"" + transporter.getName() + "\" host");
    }
}
