/*
 * Wraps Nutanix failures in ActionException with a Nutanix-specific reason. Every instance is
 * built with base reason NESTED, and each constructor copies the chosen reason's critical flag
 * into the inherited critical field. The static translators build an instance from one of four
 * inputs: a v2 or v3 API client exception, a socket error, a raw HTTP status, or an error response
 * DTO. They pick the reason from the status code, the exception type or the error text.
 */
package com.ralvidex.nbr.controller.nutanix.execution;

import com.ralvidex.nbr.controller.execution.ActionException;

import io.swagger.client.model.GetDtoErgonMetaResponseDTO;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import nutanix.v2.ApiException;

public class NutanixActionException extends ActionException {
    /**
     * Each constant pairs a critical flag with the default message used when a constructor gets no
     * explicit message; only TIMEOUT, CONNECTION, TRANSPORTER_LOCK and CBT_FAILED are
     * non-critical.
     */
    public enum NutanixFailureReason {
        NGT_NOT_ENABLED(true, "Nutanix Guest Tools are not enabled"),
        NGT_NOT_ACTIVE(true, "Nutanix Guest Tools are not active"),
        NGT_NO_VSS_SNAPSHOT(true, "Nutanix Guest Tools do not have VSS snapshot capability"),
        NGT_NOT_WORKING(true, "Nutanix Guest Tools are not installed or not working"),

        TIMEOUT(false, "Operation timeout"),
        CONNECTION(false, "Connection error"),
        GENERIC(true, "Nutanix generic error"),

        // Errors which occur only for specific reasons.
        UNAUTHORIZED(true, "Insufficient permissions"),
        CREATE_SNAPSHOT_FAILED(true, "Snapshot creation failed"),
        DELETE_SNAPSHOT_FAILED(true, "Snapshot deletion failed"),
        GET_SNAPSHOT_FAILED(true, "Get Snapshot failed"),
        ATTACH_DISK_FAILED(true, "Attach disk failed"),
        DETACH_DISK_FAILED(true, "Detach disk failed"),
        TRANSPORTER_LOCK(false, "Nutanix transporter lock"),
        CBT_FAILED(false,  "Nutanix CBT failure"),
        CBT_REQUIRES_RESET(true, "Nutanix CBT requires reset"),
        CBT_RESET_FAILED(true, "Nutanix CBT reset failed"),
        CREATE_UUID_FAILED(true, "Create UUID failed"),
        CREATE_VM_FAILED(true, "Create VM failed"),
        UPDATE_VM_FAILED(true, "Update VM failed"),
        CHANGE_VM_POWER_STATE(true, "Change VM Power state failed"),
        MAC_ADDRESS_ALREADY_EXISTS(true, "Object with given attribute(s) already exists"),
        GUEST_TOOLS_MOUNT_FAILED(true, "Nutanix Guest Tools mount failed"),
        GUEST_TOOLS_INSTALL_FAILED(true, "Nutanix Guest Tools install failed");

        private final boolean critical;
        private final String message;

        NutanixFailureReason(boolean critical, String message) {
            this.critical = critical;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Every constructor dereferences its reason, so a null reason throws NullPointerException and
     * a built instance always has a non-null reason.
     */
    private NutanixFailureReason nutanixReason;

    private static final int HTTP401 = 401, HTTP403 = 403, HTTP408 = 408, HTTP502 = 502, HTTP503 = 503, HTTP504 = 504;
    /**
     * Returned by getApiExceptionCode for a throwable that is neither API exception type;
     * translateNutanixException only calls it for those two types.
     */
    private static final int UNKNOWN_CODE = -1;

    public NutanixActionException(NutanixFailureReason reason) {
        super(FailureReason.NESTED, reason.getMessage());

        nutanixReason = reason;
        this.critical = reason.critical;
    }

    /**
     * The given text replaces the reason's default message, while criticality still comes from the
     * reason.
     */
    public NutanixActionException(NutanixFailureReason reason, String message) {
        super(FailureReason.NESTED, message);

        nutanixReason = reason;
        this.critical = reason.critical;
    }

    public NutanixActionException(NutanixFailureReason reason, Throwable cause) {
        super(FailureReason.NESTED, reason.getMessage(), cause);

        nutanixReason = reason;
        this.critical = reason.critical;
    }

    public NutanixFailureReason getNutanixReason() {
        return nutanixReason;
    }

    /**
     * Returns an existing NutanixActionException unchanged. For an API exception with a nonzero
     * code, the status picks the reason: for example, 503 gives CONNECTION (non-critical) and 404
     * falls to GENERIC.
     */
    public static ActionException translateNutanixException(Throwable ex) {
        if (ex instanceof NutanixActionException) {
            return (NutanixActionException) ex;
        }

        if (ex instanceof ApiException || ex instanceof nutanix.v3.ApiException) {
            int apiExceptionCode = getApiExceptionCode(ex);
            if (apiExceptionCode != 0) {
                switch (apiExceptionCode) {
                    case HTTP401:
                    case HTTP403:
                        return new NutanixActionException(NutanixFailureReason.UNAUTHORIZED, ex);
                    case HTTP408:
                        return new NutanixActionException(NutanixFailureReason.TIMEOUT, ex);
                    case HTTP502:
                    case HTTP503:
                    case HTTP504:
                        return new NutanixActionException(NutanixFailureReason.CONNECTION, ex);
                    default:
                        return new NutanixActionException(NutanixFailureReason.GENERIC, ex);
                }
            } else {
                // A code of 0 skips the status mapping and the exception is swapped for its cause,
                // if it has one. A wrapped SocketException or SocketTimeoutException is then
                // classified by the checks below and becomes the stored cause.
                if (null != ex.getCause())
                    ex = ex.getCause();
            }
        }

        if (ex instanceof SocketException) {
            return new NutanixActionException(NutanixFailureReason.CONNECTION, ex);
        }

        // SocketTimeoutException is not a SocketException subtype, so this check is still reached
        // after the one above.
        if (ex instanceof SocketTimeoutException) {
            return new NutanixActionException(NutanixFailureReason.TIMEOUT, ex);
        }

        // Anything else, such as an API exception with code 0 and no cause, becomes GENERIC.
        return new NutanixActionException(NutanixFailureReason.GENERIC, ex);
    }

    /**
     * The same mapping of HTTP status codes as for the API exceptions, for a call made without the
     * API clients; the response body becomes the message.
     */
    public static ActionException translateNutanixHttpStatus(int statusCode, String body) {
        // No success check is made: any status outside the listed ones, even 200, maps to GENERIC.
        switch (statusCode) {
            case HTTP401:
            case HTTP403:
                return new NutanixActionException(NutanixFailureReason.UNAUTHORIZED, body);
            case HTTP408:
                return new NutanixActionException(NutanixFailureReason.TIMEOUT, body);
            case HTTP502:
            case HTTP503:
            case HTTP504:
                return new NutanixActionException(NutanixFailureReason.CONNECTION, body);
            default:
                return new NutanixActionException(NutanixFailureReason.GENERIC, body);
        }
    }

    /**
     * A MAC-address conflict in the error detail overrides any given default reason; otherwise a
     * null default becomes GENERIC. The error detail, possibly null, becomes the message, and
     * responseDTO must not be null since it is read directly.
     */
    public static ActionException translateNutanixException(GetDtoErgonMetaResponseDTO responseDTO, NutanixFailureReason defaultReason) {
        if (isMacAddressAlreadyExist(responseDTO)) {
            defaultReason = NutanixFailureReason.MAC_ADDRESS_ALREADY_EXISTS;
        } else if(defaultReason == null) {
            defaultReason = NutanixFailureReason.GENERIC;
        }
        return new NutanixActionException(defaultReason, responseDTO.getErrorDetail());
    }

    private static int getApiExceptionCode(Throwable throwable){
        if (throwable instanceof ApiException) {
           return ((ApiException) throwable).getCode();
        } else if (throwable instanceof nutanix.v3.ApiException){
            return ((nutanix.v3.ApiException) throwable).getCode();
        }
        return UNKNOWN_CODE;
    }

    /**
     * Matching is case-insensitive because the detail is lowercased first, so a detail such as
     * "InUse: MAC address ..." matches the second phrase. A null detail yields false.
     */
    private static boolean isMacAddressAlreadyExist(GetDtoErgonMetaResponseDTO responseDTO) {
        if (responseDTO.getErrorDetail() == null) {
            return false;
        }
        String errorMessage = responseDTO.getErrorDetail().toLowerCase();
        return errorMessage.contains("exists: nic with address") || errorMessage.contains("inuse: mac address");
    }
}
