/*
 * Builds the serialized host configuration for a NAS backup from a job ticket. It combines the
 * share's host name, path and connection type with the job's source folders, plus advanced mount
 * options when set. The result is returned as a protobuf ByteString.
 */
package com.ralvidex.nbr.controller.nas.utils;

import com.company.product.api.plugin.plugins.nas.common.FileShareHostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nas.backup.remote.protocol.NasBackup;
import com.ralvidex.nbr.controller.nas.job.NasJobTicket;

import java.util.List;

public class FileShare {

    public static ByteString createFileShareConfig(NasJobTicket ticket) throws ActionException{

        FileShareHostInfo shareInfo = ticket.getFileShareHostInfo();
        List<String> folders = ticket.getBackupJob().getSourceFolders();

        NasBackup.Host.Config.Builder config = NasBackup.Host.Config.newBuilder();

        config.setHostName(shareInfo.getName())
        		.setPath(shareInfo.getPath())
        		.addAllFolders(folders)
        		.setType(shareInfo.getConnectionType().toString());

        // Mount options are set only when present, because protobuf setters reject null.
        if(shareInfo.getAdvancedMountOptions()!=null) {
            config.setAdvancedMountOption(shareInfo.getAdvancedMountOptions());
        }

        return config.build().toByteString();

    }

}
