/*
 * Wraps Hyper-V failures in an ActionException subtype that carries a HypervFailureReason and
 * copies that reason's critical flag onto the inherited critical field. translateHypervException
 * turns any throwable from the management layer into an ActionException. It looks first at the
 * numeric result of a HypervException, then at that exception's cause when there is no result, and
 * finally at the exception type. Callers such as PrepareSourceAction.execute switch on
 * getHypervReason to choose a notification. Some inputs come back as a plain ActionException or a
 * StoppedActionException instead, so callers cannot assume the returned type.
 */
package com.ralvidex.nbr.controller.hyperv.execution;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.InstanceConstructionException;
import intel.management.wsman.core.exception.NotAuthorizedException;
import intel.management.wsman.core.exception.StoppedException;
import intel.management.wsman.core.exception.TimeoutException;
import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.system.WsmanFault;

import java.rmi.RemoteException;

public class HypervActionException extends ActionException
{
private static final long serialVersionUID = 1L;

    /**
     * Each constant pairs a critical flag with a default message. RESOURCE_BUSY, VM_STATE,
     * TIMEOUT, CONNECTION and the two transporter reasons are non-critical; every other constant
     * is critical.
     */
    public static enum HypervFailureReason
    {
        RESOURCE_BUSY               (false, "Resource is busy"),
        VM_STATE                    (false, "Invalid VM state"),
        TIMEOUT                     (false, "Operation timeout"),
        CONNECTION                  (false, "Connection error"),
        GENERIC                     (true,  "Generic Hyper-V failure"),
        QUIESCING_SCRIPT_MISSING    (true,  "Quiescing script not installed"),
        ALREADY_EXISTS              (true,  "Object with given attribute(s) already exists"),
        TRANSPORTER_LOCK            (false, "Hyper-v transporter lock"),
        TRANSPORTER_DEVICES_LIMIT   (false, "Transporter hot-add limit reached"),
        CREDENTIALS                 (true,  "Access denied"),
        FILE_NOT_FOUND              (true,  "File not found"),
        API                         (true,  "Hyper-V API failure"),
        CBT_FAILED                  (true,  "Hyper-V CBT failure"),
        CBT_REQUIRES_RESET          (true,  "Hyper-V CBT requires reset"),
        CBT_RESET_FAILED            (true,  "Hyper-V CBT reset failed"),
        NAME_TOO_LONG               (true,  "File, name or extension is too long"),
        NO_DISK_SPACE               (true,  "Insufficient space on storage"),
        TOO_MANY_SNAPHOTS           (true,  "Too many snapshot levels"),
        SNAPSHOT_MISSING            (true,  "Snapshot is missing"),
        ISCSI_SERVICE_NOT_RUNNING   (true,  "MS iSCSI service not running"),
        VERSION_UPGRADE             (true,  "VM hardware version upgrade not supported"),
        INVALID_VERSION_SUPPORTED_GEN2(true,  "VM with EFI firmware to Windows Server prior to 2012 is not supported."),
        RESOURCE_NOT_FOUND          (true,  "The specified resource is not found."),
        CHECKPOINT_OPERATION_FAILED(true,    "Checkpoint operation failed")
        ;

        /**
         * Read directly by the enclosing class's constructors, which copy it onto the exception's
         * critical field.
         */
        private final boolean critical;
        private final String  message;

        HypervFailureReason(final boolean critical, final String message)
        {
            this.critical   = critical;
            this.message    = message;
        }

        public String getMessage()
        {
            return message;
        }
    }

    /**
     * Set by every constructor and not reassigned here; it holds the specific cause, because the
     * superclass reason is always NESTED.
     */
    private HypervFailureReason hypervReason;

    public HypervActionException(HypervFailureReason reason)
    {
        // The superclass only sees NESTED, so code that needs the actual Hyper-V cause must read
        // getHypervReason.
        super(FailureReason.NESTED, reason.getMessage());
        this.hypervReason   = reason;
        this.critical       = reason.critical;
    }

    /**
     * The given message replaces the reason's default text, but criticality still comes from the
     * reason.
     */
    public HypervActionException(HypervFailureReason reason, String message)
    {
        super(FailureReason.NESTED, message);
        this.hypervReason   = reason;
        this.critical       = reason.critical;
    }

    /**
     * Keeps the original throwable as the cause and uses the reason's default message as the text.
     */
    public HypervActionException(HypervFailureReason reason, Throwable th)
    {
        super(FailureReason.NESTED, reason.getMessage(), th);
        this.hypervReason   = reason;
        this.critical       = reason.critical;
    }

    public HypervFailureReason getHypervReason()
    {
        return hypervReason;
    }

    /**
     * An existing HypervActionException is returned unchanged, so translating an already
     * translated exception gives back the same object.
     */
    public static ActionException translateHypervException(Throwable ex)
    {
        if (ex instanceof HypervActionException)
        {
            return (HypervActionException)ex;
        }
        if (ex instanceof HypervException)
        {
            final HypervException hv = (HypervException)ex;
            // A result of -1 means the exception carries no code; translation then moves on to the
            // cause, e.g. a HypervException with result -1 wrapping a TimeoutException ends up as
            // TIMEOUT.
            if (-1 != hv.getResult())
            {
                // Several cases map a large code and a small code to the same reason; any code not
                // listed, such as 0 or 32771, falls to GENERIC.
                switch (hv.getResult())
                {
                    case 32772:
                    case 3:
                    {
                        return new HypervActionException(HypervFailureReason.TIMEOUT, ex);
                    }

                    case 32775:
                    case 5:
                    {
                        return new HypervActionException(HypervFailureReason.VM_STATE, ex);
                    }

                    case 32774:
                    {
                        return new HypervActionException(HypervFailureReason.RESOURCE_BUSY, ex);
                    }

                    case 32776:
                    case 6:
                    case 4:
                    {
                        return new HypervActionException(HypervFailureReason.API, ex);
                    }

                    case 32773:
                    {
                        // This code yields a plain ActionException with INVALID_ARGUMENT, so
                        // callers that catch only HypervActionException will not see it.
                        return new ActionException(FailureReason.INVALID_ARGUMENT, ex);
                    }

                    case 32779:
                    {
                        return new HypervActionException(HypervFailureReason.FILE_NOT_FOUND, ex);
                    }

                    case 32770:
                    case 1:
                    {
                        // Production checkpoints that the host cannot create are reported as missing OS quiescing support
                        if (ex.getMessage().contains("Production checkpoints cannot be created"))
                        {
                            return new ActionException(FailureReason.OS_QUIESCING_NOT_SUPPORTED, ex);
                        }
                        return new ActionException(FailureReason.NOT_SUPPORTED, ex);
                    }
                    // The message checks below run in order, are case-sensitive, and the first
                    // match wins; a message containing both "exists" and "too long" yields
                    // ALREADY_EXISTS.
                    case 32768:
                    {
                        // check for specific messages to translate to a specific App-level messages
                        if (ex.getMessage().contains("exists"))
                        {
                            return new HypervActionException(HypervFailureReason.ALREADY_EXISTS, ex);
                        }
                        else if (ex.getMessage().contains("too long"))
                        {
                            return new HypervActionException(HypervFailureReason.NAME_TOO_LONG, ex);
                        }
                        else if (ex.getMessage().contains("not enough space"))
                        {
                            return new HypervActionException(HypervFailureReason.NO_DISK_SPACE, ex);
                        }
                        else if (ex.getMessage().contains("maximum limit") && (ex.getMessage().contains("checkpoints") || ex.getMessage().contains("snapshots")))
                        {
                            return new HypervActionException(HypervFailureReason.TOO_MANY_SNAPHOTS, ex);
                        }
                        else if (ex.getMessage().contains("Checkpoint operation") && ex.getMessage().contains("failed"))
                        {
                            return new HypervActionException(HypervFailureReason.CHECKPOINT_OPERATION_FAILED, ex);
                        }
                        return new HypervActionException(HypervFailureReason.GENERIC, ex);
                    }
                    case 32769:
                    {
                        return new HypervActionException(HypervFailureReason.CREDENTIALS, ex);
                    }
                    default:
                    {
                        return new HypervActionException(HypervFailureReason.GENERIC, ex);
                    }
                }
            }
            else if (null != hv.getCause())
            {
                // The cause replaces ex, so the type checks below classify it; a HypervException
                // with result -1 and no cause reaches those checks as itself.
                ex = hv.getCause();
            }
        }
        if (ex instanceof TimeoutException)
        {
            return new HypervActionException(HypervFailureReason.TIMEOUT, ex);
        }
        else if (ex instanceof InterruptedException || ex instanceof StoppedException)
        {
            // The original exception is not attached, so interruption and a stop request both
            // surface as a plain stop.
            return new StoppedActionException();
        }
        else if (ex instanceof WsmanException)
        {
            final WsmanException wsmanException = (WsmanException) ex;
            final WsmanFault fault = wsmanException.getFault();
            // A missing fault or an empty code skips the code comparison and goes straight to the
            // cause check.
            String codeStr = fault == null ? null : fault.getCode();
            if(codeStr != null && !codeStr.isEmpty())
            {
                // The code string is parsed as a decimal long; only the single value below gets a
                // distinct reason.
                Long code = Long.valueOf(codeStr);
                if(code.equals(2150858752L)) //0x80338000
                {
                    return new HypervActionException(HypervFailureReason.RESOURCE_NOT_FOUND, ex);
                }
            }
            if (null != ex.getCause())
            {
                // Only the direct cause is examined. When a cause exists it also becomes the
                // throwable wrapped by the API exception below, in place of the WsmanException.
                ex = ex.getCause();
                if (ex instanceof RemoteException)
                {
                    return new HypervActionException(HypervFailureReason.CONNECTION, ex);
                }
            }
            return new HypervActionException(HypervFailureReason.API, ex);
        }
        else if (ex instanceof NotAuthorizedException)
        {
            return new HypervActionException(HypervFailureReason.CREDENTIALS, ex);
        }
        else if (ex instanceof InstanceConstructionException || ex instanceof IllegalAccessException)
        {
            // Failures to build or reflectively access model instances are reported as API
            // failures.
            return new HypervActionException(HypervFailureReason.API, ex);
        }
        // A null argument fails every instanceof test and also lands here, as GENERIC with no
        // cause.
        return new HypervActionException(HypervFailureReason.GENERIC, ex);
    }
}
