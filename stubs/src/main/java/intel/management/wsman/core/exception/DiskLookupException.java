// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.exception;

/** A disk of an iSCSI session could not be resolved to one host disk. */
public class DiskLookupException extends HypervException {
    public enum Status {
        ABSENT, UNMAPPED, CONFLICT, AMBIGUOUS, UNAVAILABLE
    }

    private final Status status;
    private final boolean driveResolved;

    public DiskLookupException(Status status, boolean driveResolved, String message) {
        super(-1, message);
        this.status = status;
        this.driveResolved = driveResolved;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isDriveResolved() {
        return driveResolved;
    }
}
