// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication;

/** The commands of the real-time replication services (I/O filter daemon, journal service) and the errors they answer. */
public class Constants {

    public enum COMMAND {
        PING, MONITOR_SNAPSHOT, COMPARE_MONITOR_SNAPSHOT, EXIT_SYNC_PHASE, STOP_DATA_CAPTURE, GET_JOURNAL_RECOVERY_POINT,
        GET_JOURNAL_EXTENTS, GET_JOURNAL_EXTENT_DETAILS, DELETE_JOURNAL_EXTENT, SAVE_REFERENCE_POINT, RECOVER_VM,
        GET_RECOVERY_STATUS, STOP_RECOVERY, GET_JOURNAL_SIZE, DELETE_JOURNAL, CLOSE_JOURNAL, GET_SESSION_STATUS,
        GET_CURRENT_RPO, GET_CONFIG, SET_CONFIG, GET_LOG
    }

    public enum ERROR {
        CONNECTION_ERROR(1), CONNECTION_REFUSED(2), CONNECTION_TIMEOUT(3), NO_RESPONSE(4), INVALID_REQUEST(5), LOST_CONNECTION(6),
        UNKNOWN_SESSION_ID(7), REPLICATION_SESSION_RUNNING(8), COMMAND_BUSY_RETRY_LATER(9), API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED(10),
        SOURCE_CACHE_EXCEEDS_LIMIT(11), JOURNAL_SIZE_LIMIT_REACHED(12), DISK_LIMIT_REACHED(13), CANNOT_OPEN_JOURNAL_DISKS(14),
        DETACHED_IOFILTER_POLICY(15), DATASTORE_REPLICA_VM_EXCEEDS_LIMIT(16), DATA_STORED_EXCEEDS_LIMIT(17),
        TIME_SOURCE_BEHINDS_TARGET(18), MOVING_DATA_TO_REPLICA_DISK(19);
    
        private final int code;
    
        ERROR(int code) {
            this.code = code;
        }
    
        public int getCode() {
            return code;
        }
    
        /** The error of a code, null for 0 (no error) or an unknown code. */
        public static ERROR ofCode(int code) {
            for (ERROR error : values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return null;
        }
    }
}
