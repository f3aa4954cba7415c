package com.ralvidex.nbr.controller.hyperv.backup.flash;

import intel.management.wsman.core.exception.DiskLookupException;
import intel.management.wsman.core.exception.HypervException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the failed lookup attempts of one flash boot disk and settles on
 * the status and the details that are reported for it.
 */
final class DiskLookupRecord {

  /**
   * Hard cap of the message built here.
   */
  static final int MAX_MESSAGE_CHARS = 1_800;

  private static final String NO_DETAIL = "(no detail)";

  private static final int MIN_LAST_DETAIL_CHARS = 300;
  private static final int MAX_LABEL_CHARS = 200;
  private static final int KEPT_HEAD_CHARS = 120;

  private static final class Observation {
    private final int attempt;
    private final DiskLookupException.Status status;
    private final String detail;
    private final HypervException failure;

    Observation(int attempt, DiskLookupException.Status status,
                HypervException failure) {
      this.attempt = attempt;
      this.status = status;
      // A null message is replaced by NO_DETAIL, so shorten() and the length arithmetic in
      // describe() never see null.
      this.detail = null == failure.getMessage() ? NO_DETAIL : failure.getMessage();
      this.failure = failure;
    }
  }

  private Observation last;          // the most recent lookup attempt
  private Observation retained;      // the attempt behind the established status
  private Observation unmapped;      // the newest attempt that answered UNMAPPED
  private Observation establishing;  // the attempt that speaks for the disk after settle()
  private DiskLookupException.Status established; // the status the disk is reported with
  private boolean driveWasFound;     // some attempt resolved the drive

  static boolean isIdentityFailure(DiskLookupException.Status status) {
    return DiskLookupException.Status.ABSENT == status
      || DiskLookupException.Status.AMBIGUOUS == status
      || DiskLookupException.Status.CONFLICT == status;
  }

  /**
   * Whether the status is a decision about the disk that replaces an
   * earlier classification.
   */
  static boolean isConclusive(DiskLookupException.Status status) {
    return DiskLookupException.Status.ABSENT == status
      || DiskLookupException.Status.UNMAPPED == status
      || DiskLookupException.Status.CONFLICT == status
      || DiskLookupException.Status.AMBIGUOUS == status;
  }

  /**
   * The part of the message that tells what happened to the disk.
   */
  static String sentence(DiskLookupException.Status established) {
    if (DiskLookupException.Status.ABSENT == established) {
      return "did not appear on the host";
    }
    if (DiskLookupException.Status.UNMAPPED == established) {
      return "is present on the host but was not offered by Hyper-V";
    }
    if (DiskLookupException.Status.CONFLICT == established) {
      return "matched a host disk already used by another disk of this job";
    }
    if (DiskLookupException.Status.AMBIGUOUS == established) {
      return "matched more than one host disk";
    }
    return "could not be checked on the host";
  }

  /**
   * Records one failed lookup attempt with its classification.
   */
  void record(int attempt, HypervException failure) {
    DiskLookupException.Status status = failure instanceof DiskLookupException
      ? ((DiskLookupException) failure).getStatus() : null;

    Observation observed = new Observation(attempt, status, failure);
    last = observed;

    if (failure instanceof DiskLookupException) {
      if (((DiskLookupException) failure).isDriveResolved()) {
        driveWasFound = true;
        // once the drive was resolved, the disk exists on the host - an
        // earlier identity failure is no longer a verdict
        if (this.isIdentityFailure(established)) {
          established = null;
          retained = null;
        }
      }

      if (DiskLookupException.Status.UNMAPPED == status) {
        unmapped = observed;
      }

      // the first classification is kept until a conclusive one replaces it
      if (null == established || isConclusive(status)) {
        established = status;
        retained = observed;
      }
    }
  }

  /**
   * Settles the status to report once all attempts are spent.
   *
   * <p>If the drive was resolved but no decision other than ABSENT was
   * made, the disk is reported as UNMAPPED when an attempt answered so,
   * otherwise as UNAVAILABLE.</p>
   */
  DiskLookupException.Status settle() {
    // This runs before describe() and failures(), which read establishing. It is set to retained
    // unless the branch below overrides it.
    establishing = retained;
    // A resolved drive with only ABSENT or nothing established is reported as UNMAPPED when an
    // attempt answered so. Otherwise it is reported as UNAVAILABLE with no attempt behind it, so
    // describe() falls back to the last detail.
    if (driveWasFound
      && (null == established
      || DiskLookupException.Status.ABSENT == established)) {
      if (null != unmapped) {
        established = DiskLookupException.Status.UNMAPPED;
        establishing = unmapped;
      } else {
        established = DiskLookupException.Status.UNAVAILABLE;
        establishing = null;
      }
    }
    return established;
  }

  /**
   * The last detail message, full and uncut.
   */
  String lastDetail() {
    return null == last ? null : last.detail;
  }

  /**
   * The recorded failures: the last attempt first, then the one that
   * speaks for the disk, if it is a different one.
   */
  List<HypervException> failures() {
    List<HypervException> failures = new ArrayList<>();
    if (null != last) {
      failures.add(last.failure);
    }
    // Identity comparison is used, so one failure is never listed twice.
    if (null != establishing && establishing != last) {
      failures.add(establishing.failure);
    }
    return failures;
  }

  /**
   * The failure message of the disk, built from the detail messages and
   * kept within about {@link #MAX_MESSAGE_CHARS} characters.
   */
  String describe(String diskName, int attempts) {
    String prefix = "Disk \"" + cut(diskName, MAX_LABEL_CHARS) + "\" "
      + sentence(established) + ": ";
    // The budget can be small or negative for a long prefix, and shorten() then returns at most a
    // head cut. The total is therefore only about MAX_MESSAGE_CHARS, not a strict bound.
    int budget = MAX_MESSAGE_CHARS - prefix.length();

    if (null == establishing) {
      // no attempt speaks for the status: report the last one, if any
      if (null == last) {
        return prefix + (0 == attempts
          ? "no lookup attempt started before the deadline"
          : "no attempt reported a reason (" + attempts + " attempt(s))");
      }
      String note = attemptNote(last.attempt, attempts);
      return prefix + shorten(last.detail, budget - note.length()) + note;
    }

    String note = attemptNote(establishing.attempt, attempts);

    // The last attempt is appended only when it differs from the one that speaks for the status.
    // Otherwise its detail would appear twice.
    if (null != last && last.attempt != establishing.attempt) {
      String lastPrefix = "; last attempt " + last.attempt + ": ";
      int bothBudget = budget - note.length() - lastPrefix.length();
      // when both details do not fit, the last one keeps at least
      // MIN_LAST_DETAIL_CHARS characters (or its full length if shorter)
      int lastBudget = last.detail.length();
      // Both details exceed the shared budget, so the last one keeps at least
      // MIN_LAST_DETAIL_CHARS, or its own length if shorter, and takes more if the establishing
      // detail leaves room. With bothBudget 1000, an establishing detail of 900 and a last detail
      // of 500, the last one gets max(300, 100) = 300.
      if (establishing.detail.length() + lastBudget > bothBudget) {
        lastBudget = Math.max(Math.min(lastBudget, MIN_LAST_DETAIL_CHARS),
          bothBudget - establishing.detail.length());
      }
      String establishingPart = shorten(establishing.detail, bothBudget - lastBudget);
      // The last detail is given whatever the establishing part left over, so a short establishing
      // detail hands its unused room to the last one.
      String lastPart = shorten(last.detail, bothBudget - establishingPart.length());
      return prefix + establishingPart + note + lastPrefix + lastPart;
    }
    return prefix + shorten(establishing.detail, budget - note.length()) + note;
  }

  private static String attemptNote(int attempt, int attempts) {
    return " (attempt " + attempt + " of " + attempts + ")";
  }

  private static String cut(String text, int max) {
    // String.valueOf also renders a null label
    String value = String.valueOf(text);
    // The three dots are added beyond max, so a cut label is max + 3 characters long.
    return value.length() <= max ? value : value.substring(0, max) + "...";
  }

  /**
   * Cuts the detail to the allowance, keeping its head and tail around a
   * marker that tells how many characters were cut.
   *
   * @param maxChars the number of characters the result may take
   */
  static String shorten(String detail, int maxChars) {
    if (detail.length() <= Math.max(0, maxChars)) {
      return detail;
    }
    String marker = " [... " + detail.length() + " chars cut ...] ";
    // When the marker alone fills the allowance, a plain head cut is returned instead. A negative
    // allowance yields an empty string.
    if (maxChars <= marker.length()) {
      return detail.substring(0, Math.max(0, maxChars));
    }
    // The head is a quarter of the room beside the marker, at most KEPT_HEAD_CHARS, and the tail
    // gets the rest. With maxChars 500 and a 30 character marker, the head is min(120, 117) = 117
    // and the tail is 353.
    int head = Math.min(KEPT_HEAD_CHARS, (maxChars - marker.length()) / 4);
    int tail = maxChars - marker.length() - head;
    int cut = detail.length() - head - tail;
    return detail.substring(0, head) + " [... " + cut + " chars cut ...] "
      + detail.substring(detail.length() - tail);
  }
}
