package com.ralvidex.nbr.controller.hyperv.backup.flash;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.hyperv.state.DiskState;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.exception.LookupDeadlineExpiredException;
import intel.management.wsman.core.services.IScsiService;
import intel.management.wsman.core.system.WsmanConnection;
import intel.management.wsman.core.system.WsmanException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.LongSupplier;

/**
 * Disconnects the iSCSI targets of the flash boot disks of a backup,
 * retrying within a deadline, and logs per target what could not be
 * disconnected or verified.
 */
final class FlashBootTargetDisconnector {

  /** Attempts per target. */
  static final int MAX_ATTEMPTS = 6;

  /** Pause between two rounds of attempts. */
  static final long RETRY_SPACING_MS = 5_000;

  /** Time that must be left before the deadline to start an attempt. */
  static final long MIN_DISCONNECT_WINDOW_MS = 5_000;

  /** Length cap of a failure summary. */
  static final int MAX_FAILURE_SUMMARY_CHARS = 500;

  /** How deep the cause chain is searched for a host fault. */
  private static final int MAX_CAUSE_DEPTH = 10;

  interface Sleeper {
    void sleep(long millis) throws InterruptedException;
    }

  private final IScsiService iscsi;
  private final LongSupplier clock;
  private final Sleeper sleeper;

  /** Production configuration. */
  FlashBootTargetDisconnector(IScsiService iscsi) {
    this(iscsi, System::currentTimeMillis, Thread::sleep);
  }

  FlashBootTargetDisconnector(IScsiService iscsi, LongSupplier clock, Sleeper sleeper) {
    this.iscsi = iscsi;
    this.clock = clock;
    this.sleeper = sleeper;
  }

  /**
   * Disconnects the targets of the passed flash boot disks and verifies
   * the result target by target.
   *
   * @param disks  the flash boot disks of the backup; disks without a
   *               target are skipped
   * @param timeoutMs the time left for the cleanup
   */
  void disconnect(Collection<DiskState> disks, long timeoutMs) {
    long deadline = clock.getAsLong() + timeoutMs;
    List<Target> targets = new ArrayList<>();
    for (DiskState disk : disks) {
      if (null != disk.getTargetBase()) {
        targets.add(new Target(disk));
      }
    }

    // WSMan calls of the cleanup run under a lookup budget and the deadline
    WsmanConnection.setLookupBudget(30_000, 0);
    try {
      // The deadline is cleared before finish() runs, so the refresh calls there are bound only by
      // the lookup budget.
      WsmanConnection.applyLookupDeadline(deadline);
      try {
        this.disconnectAll(targets, deadline);
      } finally {
        WsmanConnection.clearLookupDeadline();
      }

      for (Target target : targets) {
        this.finish(target);
      }
    } finally {
      // The budget is cleared even if disconnectAll or finish throws, so it does not outlive this
      // cleanup.
      WsmanConnection.clearLookupBudget();
    }
  }

  /**
   * Attempts every target once, then retries the still connected ones in
   * rounds until none is left, the attempts are spent or the deadline is
   * near.
   */
  private void disconnectAll(List<Target> targets, long deadline) {
    for (Target target : targets) {
      // A false result means too little time is left or the deadline expired, so later targets are
      // skipped. Their attempts stay at 0 and finish() reports them.
      if (false == this.attempt(target, deadline)) {
        return;
      }
    }

    while (true) {
      List<Target> pending = new ArrayList<>();
      for (Target target : targets) {
        // Targets whose status probe said disconnected, or whose attempts are spent, drop out of
        // the next round.
        if (target.connected && target.attempts < MAX_ATTEMPTS) {
          pending.add(target);
        }
      }
      if (pending.isEmpty()) {
        return;
      }

      long leftover = deadline - this.clock.getAsLong();
      // A round only starts when the pause and one full attempt window both fit before the
      // deadline.
      if (leftover < RETRY_SPACING_MS + MIN_DISCONNECT_WINDOW_MS) {
        return;
      }

      try {
        this.sleeper.sleep(RETRY_SPACING_MS);
      } catch (InterruptedException ie) {
        // the next round starts early
      }

      for (Target target : pending) {
        if (false == this.attempt(target, deadline)) {
          return;
        }
      }
    }
  }

  /**
   * Disconnects a target and checks whether it is still connected.
   *
   * @return {@code false} when too little time is left or the deadline
   *         expired during a call
   */
  private boolean attempt(Target target, long deadline) {
    // The same check guards every attempt, including the first pass. Returning false stops all
    // remaining targets, not just this one.
    if ((deadline - this.clock.getAsLong()) < MIN_DISCONNECT_WINDOW_MS) {
      return false;
    }

    target.attempts++;
    String iqn = target.disk.getTargetBase();

    try {
      this.iscsi.disconnectTarget(iqn, null);
    } catch (HypervException whe) {
      this.reportFailure(target, "disconnect", whe);
      // After expiry the status probe would also be aborted. The target is marked unverified and
      // stays counted as connected.
      if (LookupDeadlineExpiredException.isExpiry(whe)) {
        // any further call would be aborted by the deadline
        target.verified = false;
        return false;
      }
    }

    try {
      target.connected = this.iscsi.isTargetConnected(iqn);
      target.verified = true;
    } catch (HypervException whe) {
      target.verified = false;
      this.reportFailure(target, "status probe", whe);
      // A failed probe leaves connected at its previous value. Only an expiry stops the whole
      // cleanup; other probe failures let the next target proceed.
      return false == LookupDeadlineExpiredException.isExpiry(whe);
    }

    return true;
  }

  private void reportFailure(Target target, String phase, HypervException whe) {
    target.lastFailure = describeFailure(whe);
    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
      "iSCSI target {0} failed (attempt {1} of {2}): {3}: {4}",
      new Object[]{phase, Integer.toString(target.attempts),
      Integer.toString(MAX_ATTEMPTS),
      target.disk.getTargetBase(), target.lastFailure});
    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, whe);
  }

  /**
   * A one-line summary of the failure: its message, followed by the fault
   * text of the first {@link WsmanException} in the cause chain, if that
   * text is not already part of it.
   */
  static String describeFailure(Throwable whe) {
    if (null == whe) {
      return "(no failure)";
    }
    StringBuilder cause = new StringBuilder(safeMessage(whe));

    int depth = 0;
    // The search stops at the first WsmanException or after MAX_CAUSE_DEPTH links. This also ends
    // a cyclic cause chain.
    for (Throwable t = whe; t != null && depth < MAX_CAUSE_DEPTH; t = t.getCause(), depth++) {
      if (t instanceof WsmanException) {
        String fault;
        try {
          fault = ((WsmanException) t).getFaultText();
        } catch (RuntimeException ignore) {
          fault = null;
        }
        // The fault text is skipped when the message already contains it, so the summary does not
        // repeat it.
        if (null != fault && cause.indexOf(fault) < 0) {
          cause.append(" | host fault: ").append(fault);
        }
        break;
      }
    }

    // Whitespace runs, including newlines, collapse to single spaces, which keeps the summary on
    // one line.
    String summary = cause.toString()
      .replaceAll("\\s+", " ")
      .trim();
    return summary.length() <= MAX_FAILURE_SUMMARY_CHARS
      ? summary
      : summary.substring(0, MAX_FAILURE_SUMMARY_CHARS - 3) + "...";
  }

  private static String safeMessage(Throwable whe) {
    try {
      String message = whe.getMessage();
      return null == message ? whe.getClass().getSimpleName() : message;
    } catch (RuntimeException ignore) {
      return whe.getClass().getSimpleName();
    }
  }

  private void finish(Target target) {
    String iqn = target.disk.getTargetBase();
    // Zero attempts means the deadline left no window even for the first attempt of this target.
    if (0 == target.attempts) {
      PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
        "iSCSI target was not disconnected, too little cleanup time was left for an attempt: {0}",
        new Object[]{iqn});
    } else if (target.connected) {
      String history = target.attempts + " attempt(s)"
        + (null == target.lastFailure ? "" : "; last failure: " + target.lastFailure);
      PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
        target.verified
          ? "iSCSI target is still connected after disconnect: {0} ({1})"
          : "iSCSI target could not be verified as disconnected: {0} ({1})",
        new Object[]{iqn, history});
    }

    // The attach path is cleared for every target, whether or not it was disconnected or verified.
    target.disk.setTargetAttachPath(null);
    try {
      this.iscsi.RefreshIscsiTarget(iqn);
    } catch (HypervException whe) {
      PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, whe);
    }
  }

  private static final class Target {

    private final DiskState disk;

    private int attempts;
    /**
     * Starting as connected makes a target with no successful probe count as still connected and
     * eligible for retry.
     */
    private boolean connected = true; // assumed until a status probe says otherwise
    private boolean verified;
    private String lastFailure;

    Target(DiskState disk) {
      this.disk = disk;
    }
  }
}
