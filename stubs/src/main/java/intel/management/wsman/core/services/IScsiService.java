// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.services;

import intel.management.wsman.core.exception.DiskLookupException;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.LookupDeadlineExpiredException;
import intel.management.wsman.core.model.hyperv.Msvm_DiskDrive;
import intel.management.wsman.core.model.storage.MSFT_iSCSISession;
import intel.management.wsman.core.model.storage.MSFT_iSCSITarget;
import intel.management.wsman.core.model.storage.MSFT_iSCSITargetPortal;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanInventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** The iSCSI initiator of a host. */
public class IScsiService {
    private WsmanConnection connection;

    public void setConnection(WsmanConnection connection) {
        this.connection = connection;
    }

    public boolean isServiceRunning() throws HypervException {
        return connection.open().isIscsiServiceRunning();
    }

    public void startService() throws HypervException {
        connection.open().setIscsiServiceRunning(true);
    }

    private WsmanInventory.Host running() throws HypervException {
        final WsmanInventory.Host host = connection.open();
        if (!host.isIscsiServiceRunning()) {
            throw new HypervException(32775, "The iSCSI initiator service is not running");
        }
        return host;
    }

    /** Adds a portal, or returns the one already added; null when nothing listens there. */
    public MSFT_iSCSITargetPortal addTargetPortal(String address, int port) throws HypervException {
        final WsmanInventory.Host host = running();
        for (MSFT_iSCSITargetPortal portal : host.getPortals()) {
            if (portal.getTargetPortalAddress().equalsIgnoreCase(address) && portal.getTargetPortalPortNumber() == port) {
                return portal;
            }
        }
        if (!host.getExportedTargets().containsKey(address.toLowerCase() + ":" + port)) {
            return null;
        }
        final MSFT_iSCSITargetPortal portal = new MSFT_iSCSITargetPortal(address, port);
        host.getPortals().add(portal);
        return portal;
    }

    public void removeTargetPortal(String address, int port) throws HypervException {
        running().getPortals().removeIf(portal -> portal.getTargetPortalAddress().equalsIgnoreCase(address) && portal.getTargetPortalPortNumber() == port);
    }

    public List<MSFT_iSCSITarget> getTargets(MSFT_iSCSITargetPortal portal) throws HypervException {
        final List<MSFT_iSCSITarget> targets = running().getExportedTargets().get(portal.getTargetPortalAddress().toLowerCase() + ":" + portal.getTargetPortalPortNumber());
        return null == targets ? new ArrayList<>() : new ArrayList<>(targets);
    }

    private MSFT_iSCSITarget findTarget(WsmanInventory.Host host, String iqn) {
        for (List<MSFT_iSCSITarget> targets : host.getExportedTargets().values()) {
            for (MSFT_iSCSITarget target : targets) {
                if (target.getNodeAddress().equalsIgnoreCase(iqn)) {
                    return target;
                }
            }
        }
        return null;
    }

    public MSFT_iSCSISession connectTarget(String iqn, String address, int port) throws HypervException {
        final WsmanInventory.Host host = running();
        final List<MSFT_iSCSITarget> targets = host.getExportedTargets().get(address.toLowerCase() + ":" + port);
        final MSFT_iSCSITarget target = null == targets ? null : targets.stream().filter(val -> val.getNodeAddress().equalsIgnoreCase(iqn)).findFirst().orElse(null);
        if (null == target) {
            throw WsmanConnection.notFound("iSCSI target " + iqn);
        }
        target.setIsConnected(true);
        final MSFT_iSCSISession session = new MSFT_iSCSISession("session-" + host.nextSequence(), iqn);
        host.getSessions().add(session);
        return session;
    }

    /** Disconnects the given session of the target, or every session of it when sessionId is null. */
    public void disconnectTarget(String iqn, String sessionId) throws HypervException {
        final WsmanInventory.Host host = running();
        final Iterator<MSFT_iSCSISession> it = host.getSessions().iterator();
        while (it.hasNext()) {
            final MSFT_iSCSISession session = it.next();
            if (session.getTargetNodeAddress().equalsIgnoreCase(iqn) && (null == sessionId || session.getSessionIdentifier().equals(sessionId))) {
                it.remove();
            }
        }
        final MSFT_iSCSITarget target = findTarget(host, iqn);
        if (null != target) {
            target.setIsConnected(host.getSessions().stream().anyMatch(val -> val.getTargetNodeAddress().equalsIgnoreCase(iqn)));
        }
    }

    public boolean isTargetConnected(String iqn) throws HypervException {
        return running().getSessions().stream().anyMatch(val -> val.getTargetNodeAddress().equalsIgnoreCase(iqn));
    }

    /** Updates the connection state of the target from the host's sessions. */
    public void RefreshIscsiTarget(String iqn) throws HypervException {
        final WsmanInventory.Host host = running();
        final MSFT_iSCSITarget target = findTarget(host, iqn);
        if (null == target) {
            throw WsmanConnection.notFound("iSCSI target " + iqn);
        }
        target.setIsConnected(host.getSessions().stream().anyMatch(val -> val.getTargetNodeAddress().equalsIgnoreCase(iqn)));
    }

    /**
     * The host disk of the session whose serial number is serialNumber, or else qualifiedSerial.
     * Drives in claimedDriveNumbers belong to disks already resolved; the lookup gives up at
     * deadline (epoch milliseconds).
     */
    public Msvm_DiskDrive findDisk(MSFT_iSCSISession session, String serialNumber, String qualifiedSerial, Set<Long> claimedDriveNumbers, long deadline) throws HypervException {
        final WsmanInventory.Host host = running();
        if (System.currentTimeMillis() >= deadline) {
            throw new LookupDeadlineExpiredException("Disk lookup deadline expired for " + session.getTargetNodeAddress());
        }
        if (!host.getSessions().contains(session)) {
            throw new DiskLookupException(DiskLookupException.Status.UNAVAILABLE, false, "iSCSI session " + session.getSessionIdentifier() + " is gone");
        }
        final MSFT_iSCSITarget target = findTarget(host, session.getTargetNodeAddress());
        final List<String> matches = new ArrayList<>();
        if (null != target) {
            for (String serial : target.getSerialNumbers()) {
                if (serial.equals(serialNumber) || (null != qualifiedSerial && serial.equals(qualifiedSerial))) {
                    matches.add(serial);
                }
            }
        }
        if (matches.isEmpty()) {
            throw new DiskLookupException(DiskLookupException.Status.ABSENT, false, "No disk with serial number " + serialNumber + " on " + session.getTargetNodeAddress());
        }
        if (1 < matches.size()) {
            throw new DiskLookupException(DiskLookupException.Status.AMBIGUOUS, false, matches.size() + " disks with serial number " + serialNumber + " on " + session.getTargetNodeAddress());
        }
        final String serial = matches.get(0);
        if (!serial.equals(serialNumber)) {
            host.getRemediationNotices().put(session.getSessionIdentifier(), "disk matched by its repository-qualified serial number " + serial);
        }
        final Long driveNumber = host.getDriveNumbers().computeIfAbsent(session.getTargetNodeAddress() + "/" + serial, key -> (long) host.nextSequence());
        if (null != claimedDriveNumbers && claimedDriveNumbers.contains(driveNumber)) {
            throw new DiskLookupException(DiskLookupException.Status.CONFLICT, true, "Drive " + driveNumber + " is already taken by another disk");
        }
        return new Msvm_DiskDrive("\\\\.\\PHYSICALDRIVE" + driveNumber, driveNumber);
    }

    /** The notice of what the host had to repair for the session's disk, once; null when none. */
    public String takeRemediationNotice(String sessionIdentifier) throws HypervException {
        return connection.open().getRemediationNotices().remove(sessionIdentifier);
    }
}
