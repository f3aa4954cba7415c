package com.ralvidex.nbr.controller.aws.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.AbortedException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException.AwsFailureReason;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service.Ec2State;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;

import org.junit.jupiter.api.Test;

/** Rules of the EC2 service that need no call to AWS: state labels and the translation of SDK errors. */
class Ec2ServiceTest {

    private static ActionException translated(String code, String message) {
        AmazonServiceException error = new AmazonServiceException(message);
        error.setErrorCode(code);
        return Ec2Service.translateException(error);
    }

    private static AwsFailureReason service(String code, String message) {
        return ((AwsActionException) translated(code, message)).getAwsReason();
    }

    private static AwsFailureReason client(String message) {
        return ((AwsActionException) Ec2Service.translateException(new AmazonClientException(message))).getAwsReason();
    }

    @Test
    void statesAreReadFromTheirLabels() {
        assertEquals(Ec2State.AVAILABLE_STATE, Ec2State.fromLabel("available"));
        assertEquals(Ec2State.IN_USE_STATE, Ec2State.fromLabel("in-use"));
        assertEquals(Ec2State.COMPLETED_STATE, Ec2State.fromLabel("completed"));
        assertEquals(Ec2State.UNKNOWN_STATE, Ec2State.fromLabel(null));
        Ec2State other = Ec2State.fromLabel("error");
        assertEquals(Ec2State.UNKNOWN_STATE, other);
        assertEquals("error", other.getLabel(), "an unknown state keeps the label that EC2 reported");

        assertTrue(Ec2State.isUnfinishedState("pending"));
        assertTrue(Ec2State.isUnfinishedState("shutting-down"));
        assertFalse(Ec2State.isUnfinishedState("in-use"));
        assertFalse(Ec2State.isUnfinishedState("available"));
    }

    @Test
    void serviceErrorsAreTranslatedByTheirCode() {
        assertEquals(AwsFailureReason.CREDENTIALS, service("UnauthorizedOperation", "not allowed"));
        assertEquals(AwsFailureReason.TIMEOUT, service("RequestTimeout", "slow"));
        assertEquals(AwsFailureReason.ALREADY_EXISTS, service("InvalidGroup.Duplicate", "twice"));
        assertEquals(AwsFailureReason.INVALID_IP_ADDRESS, service("InvalidIPAddress.InUse", "taken"));
        assertEquals(AwsFailureReason.INVALID_OBJECT, service("InvalidSnapshot.NotFound", "gone"));
        assertEquals(AwsFailureReason.TOO_MANY_SNAPSHOT_COPIES, service("ResourceLimitExceeded", "Too many snapshot copies in progress"));
        assertEquals(AwsFailureReason.RESOURCE_LIMIT_EXCEEDED, service("ResourceLimitExceeded", "Too many volumes"));
        assertEquals(AwsFailureReason.ERROR, service("InternalError", "oops"));

        assertFalse(translated("ResourceLimitExceeded", "Too many volumes").isCritical(), "a limit may be retried");
        assertTrue(translated("InternalError", "oops").isCritical());
    }

    @Test
    void clientErrorsAreTranslatedByTheirMessage() {
        assertEquals(AwsFailureReason.CONNECTION, client("Unable to execute HTTP request: Connection refused"));
        assertEquals(AwsFailureReason.CREDENTIALS, client("Unable to load AWS credentials"));
        assertEquals(AwsFailureReason.TIMEOUT, client("Read timeout"));
        assertEquals(AwsFailureReason.INVALID_OBJECT, client("Region is not supported"));
        assertEquals(AwsFailureReason.ERROR, client(null));
        assertInstanceOf(StoppedActionException.class, Ec2Service.translateException(new AbortedException()));
    }
}
