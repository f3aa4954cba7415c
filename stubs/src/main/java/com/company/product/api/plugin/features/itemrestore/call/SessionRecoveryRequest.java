// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest.OVERWRITE_BEHAVIOUR;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;

import java.util.List;

public class SessionRecoveryRequest extends Request {
    /** Where restored items go: back to the place each came from, or to the request's target location. */
    public enum RECOVERY_TYPE {
        ORIGINAL_LOCATION, OTHER_LOCATION
    }

    private List<String> items;
    private String path;
    private String username;
    private String password;
    private String resultingFilename;
    private boolean rawMode;
    private String sessionUuid;
    private ItemProgressListener progressListener;
    private RECOVERY_TYPE recoveryType;
    private OVERWRITE_BEHAVIOUR overwriteBehaviour;
    private String targetLocation;
    private String requestUuid;

    public List<String> getItems() {
        return items;
    }

    public SessionRecoveryRequest setItems(List<String> items) {
        this.items = items;
        return this;
    }

    public String getPath() {
        return path;
    }

    public SessionRecoveryRequest setPath(String path) {
        this.path = path;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public SessionRecoveryRequest setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public SessionRecoveryRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getResultingFilename() {
        return resultingFilename;
    }

    public SessionRecoveryRequest setResultingFilename(String resultingFilename) {
        this.resultingFilename = resultingFilename;
        return this;
    }

    public boolean isRawMode() {
        return rawMode;
    }

    public SessionRecoveryRequest setRawMode(boolean rawMode) {
        this.rawMode = rawMode;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public SessionRecoveryRequest setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public ItemProgressListener getProgressListener() {
        return progressListener;
    }

    public SessionRecoveryRequest setProgressListener(ItemProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public RECOVERY_TYPE getRecoveryType() {
        return recoveryType;
    }

    public SessionRecoveryRequest setRecoveryType(RECOVERY_TYPE recoveryType) {
        this.recoveryType = recoveryType;
        return this;
    }

    public OVERWRITE_BEHAVIOUR getOverwriteBehaviour() {
        return overwriteBehaviour;
    }

    public SessionRecoveryRequest setOverwriteBehaviour(OVERWRITE_BEHAVIOUR overwriteBehaviour) {
        this.overwriteBehaviour = overwriteBehaviour;
        return this;
    }

    public String getTargetLocation() {
        return targetLocation;
    }

    public SessionRecoveryRequest setTargetLocation(String targetLocation) {
        this.targetLocation = targetLocation;
        return this;
    }

    public String getRequestUuid() {
        return requestUuid;
    }

    public SessionRecoveryRequest setRequestUuid(String requestUuid) {
        this.requestUuid = requestUuid;
        return this;
    }
}
