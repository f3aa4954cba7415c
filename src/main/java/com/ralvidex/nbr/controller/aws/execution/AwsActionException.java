package com.ralvidex.nbr.controller.aws.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

public class AwsActionException extends ActionException {

    private static final long serialVersionUID = 1L;

    private AwsFailureReason awsReason;

    /**
     * Every AWS failure is reported as a NESTED ActionException. Criticality always comes from the
     * reason, which decides whether the failure is fatal.
     */
    public AwsActionException(AwsFailureReason reason) {
        super(ActionException.FailureReason.NESTED, reason.getMessage());
        awsReason = reason;
        critical = awsReason.critical;
    }
    
    /**
     * Uses the given message instead of the reason's default text.
     */
    public AwsActionException(AwsFailureReason reason, String message) {
        super(ActionException.FailureReason.NESTED, message);
        awsReason = reason;
        critical = awsReason.critical;
    }

    public AwsActionException(AwsFailureReason reason, Throwable th) {
        super(ActionException.FailureReason.NESTED, reason.getMessage(), th);
        awsReason = reason;
        critical = awsReason.critical;
    }
    
    public AwsFailureReason getAwsReason() {
        return awsReason;
    }
    
    /**
     * The first flag marks a critical reason. Retryable or transient conditions such as timeouts,
     * locks and limits are non-critical.
     */
    public static enum AwsFailureReason {
        
        /* Amazon service/region connection issues */
        CONNECTION(false, "Amazon service/region connection"),
        
        /* Generic timeout */
        TIMEOUT(false, "Timeout reached on Amazon action/operation"),
        
        /* Quiescing script missing */
        QUIESCING_SCRIPT_MISSING(true, "Quiescing script not installed"),
        
        /* Some other Transporter instance already in action */
        TRANSPORTER_LOCK(false, "Amazon transporter lock"),
        
        /* No available transporter device names to use */
        TRANSPORTER_DEVICES_LIMIT(false, "Amazon transporter device names limit reached"),
        
        /* Object not found, e.g. snapshot deleted, not available any more */
        INVALID_OBJECT(true, "Invalid Amazon object"),
        
        /* Operation cannot continue on an already existing object */
        ALREADY_EXISTS(true, "Amazon object already exists"),
        
        /* Invalid IP address */
        INVALID_IP_ADDRESS(true, "Invalid IP Address"),
        
        /* Savepoint missing */
        SAVEPOINT_MISSING(true, "Savepoint is missing"),
        
        /* Amazon credentials are invalid or affected by some permission issue */
        CREDENTIALS(true, "Amazon credentials are invalid/insufficient"),
        
        /* NVMe drive names cannot be detected */
        CANNOT_DETECT_NVME_DRIVE_NAME(false, "Cannot detect NVMe drive name"),
        
        /* Resource limit affecting the Amazon operation */
        RESOURCE_LIMIT_EXCEEDED(false, "Resource limit exceeded"),
        
        /* Too many snapshot copies in progress */
        TOO_MANY_SNAPSHOT_COPIES(false, "Too many snapshot copies in progress"),
        
        /* Generic error, no further reasons specified */
        ERROR(true, "Amazon generic error");

        private AwsFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }
        
        public String getMessage() {
            return message;
        }
        
        private final boolean critical;
        private final String message;
    }
}
