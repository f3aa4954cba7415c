/*
 * Defines the exception for AWS-specific action failures. Each instance carries an
 * AwsFailureReason, reports NESTED as its base ActionException reason, and takes its critical flag
 * from the AWS reason. Callers such as AttachVolumesAction switch on getAwsReason to choose a
 * notification.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

public class AwsActionException extends ActionException {

	private static final long serialVersionUID = 1L;
	
	public static enum AwsFailureReason {
		
		/**
		 * Each reason pairs a critical flag with a default message, and the flag is copied into
		 * every exception built from it; for example, TIMEOUT is non-critical and CREDENTIALS is
		 * critical.
		 */
		CONNECTION(/* critical= */false , "Amazon service/region connection") ,
		TIMEOUT(/* critical= */false , "Timeout reached on Amazon action/operation") ,
		QUIESCING_SCRIPT_MISSING(/* critical= */true , "Quiescing script not installed") ,
		TRANSPORTER_LOCK(/* critical= */false , "Amazon transporter lock") ,
		TRANSPORTER_DEVICES_LIMIT(/* critical= */false , "Amazon transporter device names limit reached") ,
		INVALID_OBJECT(/* critical= */true , "Invalid Amazon object") ,
		ALREADY_EXISTS(/* critical= */true , "Amazon object already exists"),
		INVALID_IP_ADDRESS(/*critical=*/true , "Invalid IP Address"),
		SAVEPOINT_MISSING(/*critical=*/true, "Savepoint is missing"),
		CREDENTIALS(/* critical= */true , "Amazon credentials are invalid/insufficient") ,
		CANNOT_DETECT_NVME_DRIVE_NAME(/*critical=*/false, "Cannot detect NVMe drive name"),
		RESOURCE_LIMIT_EXCEEDED(/*critical=*/false, "Resource limit exceeded"),
		TOO_MANY_SNAPSHOT_COPIES(/*critical=*/false, "Too many snapshot copies in progress"),
		INVALID_PARAMETER_VALUE(/*critical=*/true, "Invalid parameter value"), 
		ERROR(/* critical= */true , "Amazon generic error");

		private final boolean critical;
		private final String message;

		AwsFailureReason(final boolean critical, String message) {
			this.critical = critical;
			this.message = message;
		}

		public String getMessage() {
			return this.message;
		}
	}
	
	private AwsFailureReason awsReason;
	
	public AwsActionException(final AwsFailureReason reason) {
		super(ActionException.FailureReason.NESTED, reason.getMessage());
		this.awsReason = reason;
		this.critical = reason.critical;
	}

	/**
	 * Uses the given message instead of the reason's default text; the critical flag still follows
	 * the reason.
	 */
	public AwsActionException(final AwsFailureReason reason , String message) {
		super(ActionException.FailureReason.NESTED, message);
		this.awsReason = reason;
		this.critical = reason.critical;
	}

	/**
	 * Keeps the cause along with the reason's default message.
	 */
	public AwsActionException(final AwsFailureReason reason , Throwable th) {
		super(ActionException.FailureReason.NESTED, reason.getMessage(), th);
		this.awsReason = reason;
		this.critical = reason.critical;
	}	
	
	public AwsFailureReason getAwsReason() {
		return awsReason;
	}
}
