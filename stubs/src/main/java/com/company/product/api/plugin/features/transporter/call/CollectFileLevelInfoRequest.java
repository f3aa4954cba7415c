// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.transporter.call;

public class CollectFileLevelInfoRequest {
    public enum COMMAND {
        CHECK_FOLDER, LIST_FOLDER, GET_MOUNTED_ON
    }

    private COMMAND command;
    private String targetFolder;
    private String volumeName;
    private boolean aix;

    public COMMAND getCommand() {
        return command;
    }

    public CollectFileLevelInfoRequest setCommand(COMMAND command) {
        this.command = command;
        return this;
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public CollectFileLevelInfoRequest setTargetFolder(String targetFolder) {
        this.targetFolder = targetFolder;
        return this;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public CollectFileLevelInfoRequest setVolumeName(String volumeName) {
        this.volumeName = volumeName;
        return this;
    }

    public boolean isAix() {
        return aix;
    }

    public CollectFileLevelInfoRequest setAix(boolean aix) {
        this.aix = aix;
        return this;
    }
}
