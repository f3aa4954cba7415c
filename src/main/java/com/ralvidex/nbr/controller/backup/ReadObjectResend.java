package com.ralvidex.nbr.controller.backup;

import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;

import java.util.EnumSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Package-private retry helper for the object read request. A failed attempt
 * is resent only when its write was left unconfirmed.
 */
final class ReadObjectResend {

	static final long FIRST_DELAY_MIN_MILLIS = TimeUnit.SECONDS.toMillis(5);
	static final long FIRST_DELAY_MAX_MILLIS = TimeUnit.SECONDS.toMillis(15);
	static final long LATER_DELAY_MIN_MILLIS = TimeUnit.SECONDS.toMillis(15);
	static final long LATER_DELAY_MAX_MILLIS = TimeUnit.SECONDS.toMillis(30);
	static final long STOP_POLL_MILLIS = 1_000L;

	/**
	 * Connection security and certificate failures; resending cannot fix them.
	 */
	private static final Set<ActionException.FailureReason> NOT_RESENDABLE_REASONS =
			EnumSet.of(ActionException.FailureReason.CONNECTION_NOT_SECURE,
					ActionException.FailureReason.CERTIFICATE_EXPIRED,
					ActionException.FailureReason.CERTIFICATE_NOT_YET_VALID,
					ActionException.FailureReason.CERTIFICATE_CHANGED,
					ActionException.FailureReason.CA_CERTIFICATE_ABSENT,
					ActionException.FailureReason.CERTIFICATE_FORGED,
					ActionException.FailureReason.CERTIFICATE_CHAIN_FORGED);

	@FunctionalInterface
	interface Attempt<T> {
		T run(int attemptNumber, AttemptState writeObserver) throws ActionException;
	}

	@FunctionalInterface
	interface Sleeper {
		void sleep(long millis) throws InterruptedException;
	}

	/**
	 * Write observer passed to each attempt; reports whether the attempt's
	 * write was left unconfirmed. Until an attempt installs a tracker, the
	 * write counts as confirmed.
	 */
	static final class AttemptState {

		private BooleanSupplier writeUnconfirmed = () -> false;

		void track(BooleanSupplier writeUnconfirmed) {
			this.writeUnconfirmed = writeUnconfirmed;
		}

		boolean isWriteUnconfirmed() {
			return this.writeUnconfirmed.getAsBoolean();
		}
	}

	private final Sleeper sleeper;
	private final Random random;

	ReadObjectResend() {
		this(Thread::sleep, new Random());
	}

	ReadObjectResend(Sleeper sleeper, Random random) {
		this.sleeper = sleeper;
		this.random = random;
	}

	/**
	 * Runs the attempt, resending it with a short randomized delay while the
	 * failure is resendable.
	 */
	<T> T run(int maxResends, StopCheckCallback stop, String subject, Attempt<T> attempt)
		throws ActionException {

		// Counts attempts already made; the first attempt is number 0, so with maxResends 3 there
		// are at most 4 attempts.
		int resend = 0;
		while (true) {
			// A fresh observer per attempt, so a tracker installed by an earlier attempt never
			// decides whether a later one is resent.
			AttemptState state = new AttemptState();

			try {
				return attempt.run(resend, state);
			} catch (ActionException ex) {
				// Once the budget is used up, or the failure may not be repeated, the original
				// exception is thrown unchanged.
				if (resend >= maxResends || !isResendable(ex, state.isWriteUnconfirmed(), stop)) {
					throw ex;
				}

				// The first resend gets 5 to 15 seconds; later ones get 15 to 30.
				long delay = delayMillis(resend + 1, this.random);
				PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL,
						"The request to read {0} was not written ({1}: {2}). Resend {3} of {4} in {5} s.",
						subject, ex.getReason(), ex.getMessage(), resend + 1, maxResends, delay / 1_000L);

				// Throws StoppedActionException if the job is stopped while waiting, so a stop
				// cuts the wait short instead of letting it run out.
				sleepUnlessStopped(delay, stop);
				resend++;
			}
		}
	}

	/**
	 * Only an unconfirmed write that was not rejected, not stopped and not a
	 * security failure may be repeated.
	 */
	static boolean isResendable(ActionException ex, boolean writeUnconfirmed, StopCheckCallback stop) {
		// A null stop callback counts as not stopped.
		return writeUnconfirmed
				&& ex.getDisposition() != ActionException.Disposition.REJECTED
				&& !(ex instanceof StoppedActionException)
				&& !NOT_RESENDABLE_REASONS.contains(ex.getReason())
				&& !isStopped(stop);
	}

	/** Randomized delay: the first resend 5-15 seconds, later resends 15-30 seconds. */
	static long delayMillis(int resend, Random random) {
		long min = resend <= 1 ? FIRST_DELAY_MIN_MILLIS : LATER_DELAY_MIN_MILLIS;
		long max = resend <= 1 ? FIRST_DELAY_MAX_MILLIS : LATER_DELAY_MAX_MILLIS;
		// nextDouble is in [0, 1), so max itself is never returned. For example, 0.5 on the first
		// resend gives 5000 + 5000 = 10000 ms.
		return min + (long)(random.nextDouble() * (max - min));
	}

	private void sleepUnlessStopped(long delayMillis, StopCheckCallback stop)
		throws StoppedActionException {

		// Sleeps in slices of at most one second so a stop is seen within about a second. For
		// example, 2500 ms sleeps as 1000, 1000 and 500.
		long remaining = delayMillis;
		while (remaining > 0L) {
			if (isStopped(stop)) {
				throw new StoppedActionException();
			}

			long step = Math.min(remaining, STOP_POLL_MILLIS);
			try {
				this.sleeper.sleep(step);
				remaining -= step;
			} catch (InterruptedException e) {
				// Restores the interrupt flag before the interrupt is turned into a stop, so
				// callers further up still see it.
				Thread.currentThread().interrupt();
				throw new StoppedActionException();
			}
		}

		// Checks once more after the last slice so a stop that came during it is not lost.
		if (isStopped(stop)) {
			throw new StoppedActionException();
		}
	}

	private static boolean isStopped(StopCheckCallback stop) {
		return stop != null && stop.isStopped();
	}
}
