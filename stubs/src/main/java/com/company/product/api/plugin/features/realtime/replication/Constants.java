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
        CONNECTION_ERROR, CONNECTION_REFUSED, CONNECTION_TIMEOUT, NO_RESPONSE, INVALID_REQUEST,
        REPLICATION_SESSION_RUNNING, API_ERRCODE_SCSI_CONTROLLER_LIMIT_REACHED
    }
}
