// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.misc.call;

import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;

public interface ExtendedCallResult extends CallResult {
    public enum RESULT {
        OK, FAILED, STOPPED
    }

    public enum REASON {
        NONE, GENERIC_ERROR, GENERIC_TRANSPORTER_ERROR, CALL_STOPPED, ACCESS_DENIED, INVALID_CREDENTIAL, INCORRECT_ARGUMENT, FULL_ACTIVE_REQUIRED, HYPERVISOR_CONNECTION_ERROR, HYPERVISOR_CONNECTION_LOST, HYPERVISOR_DIFFERENTIAL_ERROR, LAST_SAVEPOINT_MISSING, LAST_SAVEPOINT_CORRUPTED, SOURCE_DISK_MISSING, SOURCE_IOTHREAD_DISK_NOT_SUPPORTED, SOURCE_MEMBER_CONFIG_AMBIGUOUS, NO_DATA_DETECTED, TRANSPORTER_UNAVAILABLE, TRANSPORTER_UNTRUSTED, UNSUPPORTED_BLOCKSIZE, UNSUPPORTED_COMPRESSION, INCOMPLETE_BACKUP, INCOMPLETE_BACKUP_WITH_FULL, INCOMPLETE_BACKUP_WITH_DEVICE_BUSY, INCOMPLETE_BACKUP_WITH_WRITE_PROTECTED
    }

    class ReasonInfo {
        private final REASON reason;
        private final Exception exception;

        public ReasonInfo(REASON reason, Exception exception) {
            this.reason = reason;
            this.exception = exception;
        }

        public REASON getReason() {
            return reason;
        }

        public Exception getException() {
            return exception;
        }
    }

    boolean canRetry();

    PluginEventHolder getEvent();

    ReasonInfo getReasonInfo();

    RESULT getResult();
}
