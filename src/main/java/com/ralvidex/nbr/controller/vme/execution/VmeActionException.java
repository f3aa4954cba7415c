package com.ralvidex.nbr.controller.vme.execution;

import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.VmeFailures;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;

/**
 * An {@link ActionException} that carries the {@link VmeFailureReason} of a
 * HPE Morpheus (VME) manager failure.
 * <p>
 * The reason lets later handling tell the situations apart:
 * <ul>
 *   <li>{@link VmeFailureReason#CBT_UNAVAILABLE} – changed block tracking
 *   is not available.</li>
 *   <li>{@link VmeFailureReason#ALREADY_EXISTS} – an object with the given
 *   name already exists.</li>
 *   <li>{@link VmeFailureReason#RECOVERED_VM_CLEANUP_FAILED} – a VM left by an
 *   interrupted recovery run cannot be removed from the target manager.</li>
 *   <li>{@link VmeFailureReason#TARGET_CATALOG_UNAVAILABLE} – the target
 *   manager's catalog cannot be read.</li>
 *   <li>{@link VmeFailureReason#MEMBER_CONFIG_AMBIGUOUS} – the VM's own
 *   configuration cannot be told apart from the other guest servers of its
 *   instance.</li>
 *   <li>{@link VmeFailureReason#MANAGER_UNAVAILABLE} – the HPE Morpheus manager is not available</li>
 *   <li>{@link VmeFailureReason#MANAGER_CONNECTION_LOST} – the connection to the HPE Morpheus manager was lost</li>
 *   <li>{@link VmeFailureReason#TARGET_DATASTORE_UNAVAILABLE} – the target datastore is offline or inactive</li>
 *   <li>{@link VmeFailureReason#IOTHREAD_DISK_NOT_SUPPORTED} – the VM has a disk served by a QEMU I/O thread</li>
 * </ul>
 */
public class VmeActionException extends ActionException {
	private static final long serialVersionUID = 1L;

	/**
	 * Each reason's flag is copied into the exception's inherited critical field by every
	 * constructor; only the manager-availability, catalog and leftover-VM cleanup reasons are
	 * non-critical.
	 */
	public enum VmeFailureReason {
		GENERIC(true,
				"Generic VME failure"),
		ALREADY_EXISTS(true,
				"Object with given name already exists"),
		CBT_UNAVAILABLE(true,
				"Changed block tracking is not available"),
		RECOVERED_VM_CLEANUP_FAILED(false,
				"A VM left by an interrupted recovery run cannot be removed from the target manager"),
		TARGET_CATALOG_UNAVAILABLE(false,
				"The target manager's catalog cannot be read"),
		MEMBER_CONFIG_AMBIGUOUS(true,
				"The VM's own configuration cannot be told apart from the other guest servers of its instance"),
		MANAGER_UNAVAILABLE(false,
				"The HPE Morpheus manager is not available"),
		MANAGER_CONNECTION_LOST(false,
				"The connection to the HPE Morpheus manager was lost"),
		TARGET_DATASTORE_UNAVAILABLE(true,
				"The target datastore is offline or inactive"),
		IOTHREAD_DISK_NOT_SUPPORTED(true,
				"The VM has a disk served by a QEMU I/O thread");

		/**
		 * Read directly by the outer class constructors, so it takes effect only when the
		 * exception is built from this reason.
		 */
		private final boolean critical;
		private final String message;

		VmeFailureReason(final boolean aCritical, final String aMessage) {
			this.critical = aCritical;
			this.message = aMessage;
		}

		public String getMessage() {
			return message;
		}
	}

	private final VmeFailureReason vmeReason;

	public VmeActionException(final VmeFailureReason aReason) {
		// The action-level reason is always NESTED; callers that need the VME-specific cause must
		// read getVmeReason().
		super(FailureReason.NESTED, aReason.getMessage());
		this.vmeReason = aReason;
		this.critical = aReason.critical;
	}

	/**
	 * The given message replaces the reason's default text, while the critical flag still comes
	 * from the reason.
	 */
	public VmeActionException(final VmeFailureReason aReason, final String aMessage) {
		super(FailureReason.NESTED, aMessage);
		this.vmeReason = aReason;
		this.critical = aReason.critical;
	}

	public VmeActionException(final VmeFailureReason aReason, final Throwable aThrowable) {
		super(FailureReason.NESTED, aReason.getMessage(), aThrowable);
		this.vmeReason = aReason;
		this.critical = aReason.critical;
	}

	public VmeActionException(final VmeFailureReason aReason, final String aMessage, final Throwable aThrowable) {
		super(FailureReason.NESTED, aMessage, aThrowable);
		this.vmeReason = aReason;
		this.critical = aReason.critical;
	}

	/**
	 * Classifies a failure returned by a VME manager call and returns the
	 * action exception to propagate.
	 *
	 * @param aException the caught manager-call failure
	 * @param aVmCreated whether the VM has already been created by the
	 *                   current operation (decides whether a manager-connection
	 *                   loss is reported as lost or unreachable)
	 * @return an {@link ActionException} describing the failure
	 */
	public static ActionException fromManagerCall(final Exception aException,
												  final boolean aVmCreated) {
		// An ActionException is passed through unchanged, so a reason classified deeper down is
		// not overwritten.
		if (aException instanceof ActionException) {
			return (ActionException) aException;
		}
		// The aVmCreated flag only matters here: once a VM exists, losing the manager is reported
		// as a lost connection rather than as an unreachable manager.
		if (VmeFailures.isManagerUnavailable(aException)) {
			final VmeFailureReason reason = aVmCreated ? VmeFailureReason.MANAGER_CONNECTION_LOST
					: VmeFailureReason.MANAGER_UNAVAILABLE;
			// The original exception is kept only in this warning, because the returned exception
			// is built without a cause.
			PluginInfoService.getService().warn(PluginInfoService.Component.VME, reason.getMessage(), aException);
			return new VmeActionException(reason);
		}
		// For HTTP failures the manager's own message becomes the action message, and the
		// exception stays attached as the cause.
		if (aException instanceof HttpException) {
			return new ActionException(FailureReason.INTERNAL_ERROR, ((HttpException) aException).getManagerMessage(), aException);
		}
		return new ActionException(FailureReason.INTERNAL_ERROR, aException);
	}

	/**
	 * Builds the exception to propagate when removing the VM left by a
	 * previously interrupted recovery run fails.
	 *
	 * <p>A manager connection problem is reported as
	 * {@link VmeFailureReason#MANAGER_CONNECTION_LOST}. Anything else is
	 * reported as {@link VmeFailureReason#RECOVERED_VM_CLEANUP_FAILED}.</p>
	 *
	 * @param aCleanupException the exception thrown while removing the VM
	 * @param aRecoveredVmName  the name of the leftover VM, for the message
	 * @return the exception to propagate
	 */
	public static ActionException fromLeftoverVmRemoval(final Exception aCleanupException,
													   final String aRecoveredVmName) {
		// A lost connection during cleanup is reported through the same reason as in
		// fromManagerCall, so it is mapped to a retryable result.
		if (VmeFailures.isManagerUnavailable(aCleanupException)) {
			PluginInfoService.getService()
					.warn(PluginInfoService.Component.VME, VmeFailureReason.MANAGER_CONNECTION_LOST.getMessage(), aCleanupException);
			return new VmeActionException(VmeFailureReason.MANAGER_CONNECTION_LOST);
		}
		// The cause is not attached; only the VM name reaches the message. A null name appears as
		// "null".
		return new VmeActionException(VmeFailureReason.RECOVERED_VM_CLEANUP_FAILED,
				"The VM \"" + aRecoveredVmName + "\" left by an interrupted recovery run cannot be removed from the" +
						" target manager; its removal is retried when the job runs again");
	}

	public VmeFailureReason getVmeReason() {
		return vmeReason;
	}
}
