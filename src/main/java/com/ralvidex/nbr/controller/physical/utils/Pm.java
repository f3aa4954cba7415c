package com.ralvidex.nbr.controller.physical.utils;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.FileLevelBackup;
import com.ralvidex.nbr.controller.physical.backup.remote.protocol.PhysicalBackup;
import com.ralvidex.nbr.controller.physical.job.PhysicalJobTicket;

/**
 * Builds the host configuration that a physical machine backup stores next to its data. The
 * recovery reads it back to shape the recovered machine, so only what the collected host info
 * tells is written; unknown values stay unset.
 */
public class Pm {

    /**
     * The configuration of an image-level backup: the machine's OS and firmware, its disks, the
     * volumes on them (which one boots) and its network cards.
     */
    public static ByteString createHostConfig(CollectHostInfoResponse hostInfo) {
        PhysicalBackup.Host.Config.Builder config = PhysicalBackup.Host.Config.newBuilder();
        if (null != hostInfo.getOsType()) {
            config.setOsType(hostInfo.getOsType().name());
        }
        if (null != hostInfo.getHostName()) {
            config.setHostName(hostInfo.getHostName());
        }
        if (null != hostInfo.getOsName()) {
            config.setOsName(hostInfo.getOsName());
        }
        if (null != hostInfo.getOsVersion()) {
            config.setOsVersion(hostInfo.getOsVersion());
        }
        if (null != hostInfo.getBiosType()) {
            config.setBiosType(hostInfo.getBiosType());
        }
        if (null != hostInfo.getDisks()) {
            for (CollectHostInfoResponse.Disk disk : hostInfo.getDisks()) {
                PhysicalBackup.Host.Config.Disk.Builder hint = PhysicalBackup.Host.Config.Disk.newBuilder()
                    .setSize(disk.getSize());
                if (null != disk.getId()) {
                    hint.setId(disk.getId());
                }
                if (null != disk.getName()) {
                    hint.setName(disk.getName());
                }
                config.addDisks(hint);
            }
        }
        if (null != hostInfo.getVolumes()) {
            for (CollectHostInfoResponse.Volume volume : hostInfo.getVolumes()) {
                PhysicalBackup.Host.Config.Volume.Builder hint = PhysicalBackup.Host.Config.Volume.newBuilder()
                    .setIsBoot(volume.isBoot());
                if (null != volume.getDiskId()) {
                    hint.setDiskId(volume.getDiskId());
                }
                config.addVolumes(hint);
            }
        }
        if (null != hostInfo.getNics()) {
            for (CollectHostInfoResponse.Nic nic : hostInfo.getNics()) {
                PhysicalBackup.Host.Config.Nic.Builder hint = PhysicalBackup.Host.Config.Nic.newBuilder();
                if (null != nic.getMac()) {
                    hint.setMac(nic.getMac());
                }
                config.addNics(hint);
            }
        }
        return config.build().toByteString();
    }

    /**
     * The configuration of a file-level backup: the machine's OS, firmware and memory, and the
     * folders that the job backs up.
     */
    public static ByteString createFileLevelConfig(PhysicalJobTicket ticket) throws ActionException {
        CollectHostInfoResponse hostInfo = ticket.getHostInfo();
        FileLevelBackup.Host.Config.Builder config = FileLevelBackup.Host.Config.newBuilder()
            .setOsType(null != hostInfo.getOsType() ? hostInfo.getOsType().name() : "");
        if (null != ticket.getSourcePm().getName()) {
            config.setHostName(ticket.getSourcePm().getName());
        }
        if (null != hostInfo.getOsName()) {
            config.setOsName(hostInfo.getOsName());
        }
        if (null != hostInfo.getOsVersion()) {
            config.setOsVersion(hostInfo.getOsVersion());
        }
        if (null != hostInfo.getBiosId()) {
            config.setBiosId(hostInfo.getBiosId());
        }
        if (null != hostInfo.getBiosType()) {
            config.setBiosType(hostInfo.getBiosType());
        }
        if (null != hostInfo.getMemorySize()) {
            config.setMemorySize(hostInfo.getMemorySize());
        }
        if (null != ticket.getFileLevelBackupJob().getSourceFolders()) {
            config.addAllFolders(ticket.getFileLevelBackupJob().getSourceFolders());
        }
        return config.build().toByteString();
    }
}
