package com.ralvidex.nbr.controller.vme.execution;

import com.company.product.libs.vme.model.ContainerDetailDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.ServerDto;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.vme.backup.remote.protocol.VmeBackup;
import com.ralvidex.nbr.controller.vme.job.VmeJobTicket;
import com.ralvidex.nbr.controller.vme.state.ExecutionState;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The firmware state of a libvirt/QEMU VM: the UEFI variable store and the emulated vTPM state.
 *
 * <p>The bytes travel in the backup: the source host reads them from the source domain, the
 * destination host writes them into the recovered domain. Everything goes through fixed shell
 * scripts run as root: a base64 return channel, a base64 staging upload and a strict parser.
 * The nvram path always comes from the live domain XML.
 */
public final class FirmwareStateFiles {
   private static final String SHELL = "/bin/sh";

   /** Root of the emulated (swtpm) vTPM states on a libvirt/QEMU host. */
   static final String SWTPM_STATE_ROOT = "/var/lib/libvirt/swtpm";

   /** Upload chunk size in base64 characters. */
   static final int UPLOAD_CHUNK_CHARS = 65536;

   /** Sanity caps on the decoded sizes. */
   static final int MAX_NVRAM_BYTES = 16 * 1024 * 1024;
   static final int MAX_TPM_STATE_BYTES = 4 * 1024 * 1024;

   /** The domain uuid goes into a host path, so check it. */
   private static final Pattern DOMAIN_UUID =
      Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

   /** Prefix of the staging directories the restore creates on the host. */
   private static final String STAGING_PREFIX = "/tmp/ralvidex-fw.";

   /** How long the restore waits for the host to know the recovered domain. */
   static final long DOMAIN_WAIT_MS = 300_000L;
   private static final long DOMAIN_POLL_MS = 5_000L;

   /**
    * Source host: prints the UEFI variable store and the tpm2 directory (as a tar archive) in named
    * base64 lines; the trailing END line tells a complete reply from a cut one.
    */
   static final String CAPTURE_SCRIPT = String.join("\n",
      "nvram=\"$1\"; tpmdir=\"$2\"",
      "if [ -n \"$nvram\" ] && [ -f \"$nvram\" ]; then printf 'NVRAM '; base64 -w 0 \"$nvram\"; printf '\\n'; fi",
      "if [ -n \"$tpmdir\" ] && [ -d \"$tpmdir/tpm2\" ]; then",
      "  t=$(mktemp) && tar -C \"$tpmdir\" -cf \"$t\" tpm2 && { printf 'TPM '; base64 -w 0 \"$t\"; printf '\\n'; }",
      "  rm -f \"$t\"",
      "fi",
      "printf 'END\\n'");

   /** Recovery server: a unique staging directory for this restore. */
   static final String STAGING_SCRIPT = "umask 077; mktemp -d /tmp/ralvidex-fw.XXXXXXXX";

   /** Appends one staged chunk. The written path is always <staging>/nvram.b64 or <staging>/tpm.b64. */
   static final String APPEND_SCRIPT = "printf '%s' \"$2\" >> \"$1\"";

   /**
    * Installs the UEFI variable store under the path of the recovered domain. Writes a sibling temp
    * file, takes the ownership of the existing store over and moves it into place, so the store never
    * exists half-written. Prints the final size, which the recovery compares with the backed-up one.
    */
   static final String INSTALL_NVRAM_SCRIPT = String.join("\n",
      "set -e",
      "d=\"$1\"; dst=\"$2\"",
      "base64 -d \"$d/nvram.b64\" > \"$d/nvram.bin\"",
      "mkdir -p \"$(dirname \"$dst\")\"",
      "cp \"$d/nvram.bin\" \"$dst.ralvidex-new\"",
      "chmod 0600 \"$dst.ralvidex-new\"",
      "if [ -e \"$dst\" ]; then chown --reference=\"$dst\" \"$dst.ralvidex-new\"; fi",
      "mv -f \"$dst.ralvidex-new\" \"$dst\"",
      "stat -c %s \"$dst\"");

   /**
    * Installs the captured vTPM state. The captured archive carries no owner: it is taken from the
    * user libvirt runs swtpm as (from this host's qemu.conf), else from an existing swtpm state, else
    * from the conventional system users; without any, the state is left unowned. An archive with
    * entries other than files and directories, or without tpm2-00.permall, stops the installation.
    */
   static final String INSTALL_TPM_SCRIPT = String.join("\n",
      "set -e",
      "d=\"$1\"; base=\"" + SWTPM_STATE_ROOT + "/$2\"",
      "base64 -d \"$d/tpm.b64\" > \"$d/tpm.tar\"",
      "mkdir -p \"$d/tpm\"",
      "tar -C \"$d/tpm\" --no-same-owner -xf \"$d/tpm.tar\"",
      "if find \"$d/tpm\" -mindepth 1 ! -type f ! -type d | grep -q .; then echo 'unexpected entry in the TPM state archive' >&2; exit 4; fi",
      "[ -f \"$d/tpm/tpm2/tpm2-00.permall\" ] || { echo 'no tpm2-00.permall in the TPM state archive' >&2; exit 3; }",
      "u=$(sed -n 's/^[[:space:]]*swtpm_user[[:space:]]*=[[:space:]]*\"\\([^\"]*\\)\".*/\\1/p' /etc/libvirt/qemu.conf 2>/dev/null | tail -n 1)",
      "g=$(sed -n 's/^[[:space:]]*swtpm_group[[:space:]]*=[[:space:]]*\"\\([^\"]*\\)\".*/\\1/p' /etc/libvirt/qemu.conf 2>/dev/null | tail -n 1)",
      "owner=''",
      "if [ -n \"$u\" ]; then owner=\"$u:${g:-$u}\"; fi",
      "if [ -z \"$owner\" ]; then for s in " + SWTPM_STATE_ROOT + "/*/tpm2; do",
      "  if [ -d \"$s\" ] && [ \"$s\" != \"$base/tpm2\" ]; then owner=$(stat -c %U:%G \"$s\"); break; fi",
      "done; fi",
      "if [ -z \"$owner\" ]; then for c in tss swtpm; do if id \"$c\" >/dev/null 2>&1; then owner=\"$c:$c\"; break; fi; done; fi",
      "mkdir -p \"$base\"",
      "chmod 0711 \"$base\"",
      "rm -rf \"$base/tpm2\"",
      "mv \"$d/tpm/tpm2\" \"$base/tpm2\"",
      "chmod 0700 \"$base/tpm2\"",
      "find \"$base/tpm2\" -type f -exec chmod 0600 {} +",
      "if [ -n \"$owner\" ]; then chown -R \"$owner\" \"$base/tpm2\"; fi",
      "echo OK");

   /** Recovery server: removes only what STAGING_SCRIPT created. */
   static final String CLEANUP_SCRIPT = "case \"$1\" in /tmp/ralvidex-fw.*) rm -rf -- \"$1\" ;; esac";

   /** What capture and restore read from a domain XML. */
   static final class Domain {
      String uuid;
      String loader;
      String nvramPath;
      String nvramTemplate;
      boolean emulatedTpm;
      String tpmVersion;
   }

   /**
    * The result of a restore decision: which parts can be written and, for the others, why not.
    * A skipped part leaves the recovered VM with default firmware state or a new TPM.
    */
   static final class RestorePlan {
      boolean nvram;
      boolean tpm;
      final List<String> skipped = new ArrayList<>();
   }

   private FirmwareStateFiles() {
   }

   /**
    * Reads the UEFI variable store and the emulated vTPM state of a source domain. Returns
    * {@code Optional.empty()} when there is nothing to capture; any failure other than a stop is
    * logged and also gives an empty result instead of failing the backup.
    */
   public static Optional<VmeBackup.Vm.FirmwareState> capture(VmeJobTicket ticket, ExecutionState executionState,
      String domain) throws StoppedActionException {
      // A null or empty domain name means there is no source domain to read, so nothing is
      // captured and no host command runs.
      if (null == domain || domain.isEmpty()) {
         return Optional.empty();
      }
      try {
         Domain source = parseDomain(Virsh.run(ticket, executionState, "dumpxml", domain));
         String tpmDir = source.emulatedTpm ? swtpmDirectory(source.uuid) : null;
         if (null == source.nvramPath && null == tpmDir) {
            return Optional.empty();
         }
         // Both paths go as positional shell arguments, never spliced into the script text; an
         // empty string makes the script skip that part, since it tests with -n.
         String output = Virsh.runAsRoot(ticket, executionState, ticket.getSourceTransporter(),
            "reading the firmware state of \"" + domain + "\"",
            SHELL, "-c", CAPTURE_SCRIPT, "sh",
            null != source.nvramPath ? source.nvramPath : "",
            null != tpmDir ? tpmDir : "");
         Optional<VmeBackup.Vm.FirmwareState> captured = parseCaptureOutput(source, output);
         captured.ifPresent(fw -> PluginInfoService.getService().info(PluginInfoService.Component.VME,
            "VME backup: captured the firmware state of \"{0}\": UEFI variable store {1} bytes, vTPM state {2} bytes",
            new Object[]{domain, String.valueOf(fw.getNvram().size()), String.valueOf(fw.getTpmState().size())}));
         return captured;
      } catch (StoppedActionException e) {
         throw e;
      } catch (Throwable e) {
         PluginInfoService.getService().warn(PluginInfoService.Component.VME,
            "VME backup: could not read the firmware state (UEFI variables, vTPM) of \"" + domain + "\"; "
               + "the recovery point is created without it and a recovered VM starts with default UEFI variables and a new TPM",
            e);
         return Optional.empty();
      }
   }

   /** Whether a stored point carries anything worth the restore work. */
   public static boolean hasState(VmeBackup.Vm point) {
      return null != point && point.hasFirmware()
         && (!point.getFirmware().getNvram().isEmpty() || !point.getFirmware().getTpmState().isEmpty());
   }

   /**
    * Writes the backed-up firmware state into the recovered domain. Waits for the domain, checks that
    * it is the recovered VM and shut off, and writes the parts the host supports; every part that is
    * not written is reported in one warning, and the recovery goes on.
    */
   public static void restore(VmeJobTicket ticket, ExecutionState executionState, Transporter targetTransporter,
      String domain, String expectedUuid, VmeBackup.Vm point) throws StoppedActionException {
      if (!hasState(point)) {
         return;
      }
      VmeBackup.Vm.FirmwareState source = point.getFirmware();
      List<String> notRestored = new ArrayList<>();
      String staging = null;
      try {
         // The domain may not exist yet on the host right after recovery, so the state returned
         // here comes from polling, and a timeout ends the whole restore through the outer catch.
         String state = awaitDomain(ticket, executionState, targetTransporter, domain);
         // The inactive XML is read because it describes the domain's next start, which is the
         // configuration the state must match.
         Domain target = parseDomain(Virsh.run(ticket, executionState, targetTransporter,
            "dumpxml", "--inactive", domain));
         // A refusal is thrown so that the outer catch reports every non-empty part as not
         // restored and the staging cleanup still runs.
         String refusal = refusal(target, expectedUuid, state);
         if (null != refusal) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, refusal);
         }
         RestorePlan plan = plan(source, target);
         notRestored.addAll(plan.skipped);
         if (plan.nvram || plan.tpm) {
            // The staging directory is created only when at least one part will be written, so
            // staging stays null otherwise and the finally block has nothing to remove.
            staging = Virsh.runAsRoot(ticket, executionState, targetTransporter, "creating a staging directory",
               SHELL, "-c", STAGING_SCRIPT);
            // The reply becomes a path argument to later root scripts and to rm -rf, so only a
            // single line under the fixed prefix is accepted; the prefix is the same one
            // CLEANUP_SCRIPT insists on.
            if (!staging.startsWith(STAGING_PREFIX) || staging.contains("\n")) {
               throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                  "Unexpected staging directory \"" + staging + "\"");
            }
         }
         // Each part has its own try, so a failed UEFI store still lets the vTPM state be written,
         // and the reverse.
         if (plan.nvram) {
            try {
               upload(ticket, executionState, targetTransporter, staging + "/nvram.b64", source.getNvram());
               String size = Virsh.runAsRoot(ticket, executionState, targetTransporter,
                  "installing the UEFI variable store of \"" + domain + "\"",
                  SHELL, "-c", INSTALL_NVRAM_SCRIPT, "sh", staging, target.nvramPath);
               // The size printed by the install script is compared as text with the backed-up
               // byte count; for example a 540672 byte store must print exactly "540672".
               if (!String.valueOf(source.getNvram().size()).equals(size)) {
                  throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                     "The installed UEFI variable store has " + size + " bytes instead of " + source.getNvram().size());
               }
            } catch (StoppedActionException e) {
               throw e;
            } catch (Throwable e) {
               PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                  "VME recovery: could not write the UEFI variable store of \"" + domain + "\"", e);
               notRestored.add("UEFI variables");
            }
         }
         if (plan.tpm) {
            try {
               upload(ticket, executionState, targetTransporter, staging + "/tpm.b64", source.getTpmState());
               String result = Virsh.runAsRoot(ticket, executionState, targetTransporter,
                  "installing the vTPM state of \"" + domain + "\"",
                  SHELL, "-c", INSTALL_TPM_SCRIPT, "sh", staging, target.uuid);
               // Only the exact reply OK counts, since the script prints it as its last step under
               // set -e.
               if (!"OK".equals(result)) {
                  throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
                     "Unexpected reply while installing the vTPM state: " + result);
               }
            } catch (StoppedActionException e) {
               throw e;
            } catch (Throwable e) {
               PluginInfoService.getService().warn(PluginInfoService.Component.VME,
                  "VME recovery: could not write the vTPM state of \"" + domain + "\"", e);
               notRestored.add("vTPM state");
            }
         }
         // The labels checked here must match the ones added to notRestored above, or a failed
         // part would be logged as restored.
         if (plan.nvram || plan.tpm) {
            PluginInfoService.getService().info(PluginInfoService.Component.VME,
               "VME recovery: firmware state of \"{0}\" written: UEFI variables {1}, vTPM state {2}",
               new Object[]{domain,
                  outcome(source.getNvram(), plan.nvram, notRestored.contains("UEFI variables")),
                  outcome(source.getTpmState(), plan.tpm, notRestored.contains("vTPM state"))});
         }
      } catch (StoppedActionException e) {
         throw e;
      } catch (Throwable e) {
         PluginInfoService.getService().warn(PluginInfoService.Component.VME,
            "VME recovery: the firmware state of \"" + domain + "\" is not restored", e);
         // Any failure before or around the per-part work lands here, so every part present in the
         // backup is reported; this can repeat a label already added by the plan or a part catch.
         if (!source.getNvram().isEmpty()) {
            notRestored.add("UEFI variables");
         }
         if (!source.getTpmState().isEmpty()) {
            notRestored.add("vTPM state");
         }
      } finally {
         // Cleanup runs whatever happened, including a stop; its own failure is ignored so that it
         // never hides the original exception.
         if (null != staging) {
            try {
               Virsh.runAsRoot(ticket, executionState, targetTransporter, "removing the staging directory",
                  SHELL, "-c", CLEANUP_SCRIPT, "sh", staging);
            } catch (Throwable ignored) {
               // a leftover staging directory under /tmp does not affect the recovered VM
            }
         }
      }
      // All missing parts are collected into one warning so that the consequence for sealed data
      // is stated once.
      if (!notRestored.isEmpty()) {
         PluginInfoService.getService().warn(PluginInfoService.Component.VME,
            "Recovered VM \"" + domain + "\" does not carry these parts of the source VM firmware state: "
               + String.join(", ", notRestored)
               + ". It starts with default UEFI variables and/or a new TPM: data sealed to the source "
               + "TPM (for example BitLocker keys) needs its recovery key. The recovered disk data is unaffected.",
            new Object[0]);
      }
   }

   private static String outcome(com.google.protobuf.ByteString sourcePart, boolean planned, boolean failed) {
      // An empty part in the backup is reported as absent, not as failed, even when the plan did
      // not include it.
      if (sourcePart.isEmpty()) {
         return "none in the backup";
      }
      return planned && !failed ? "restored" : "not restored";
   }

   /**
    * Polls the host until libvirt knows the recovered domain, for at most {@link #DOMAIN_WAIT_MS},
    * and returns its state.
    */
   private static String awaitDomain(VmeJobTicket ticket, ExecutionState executionState,
      Transporter targetTransporter, String domain) throws ActionException {
      // The deadline is wall-clock time; with a 300 s wait and a 5 s poll that gives about 60
      // attempts.
      long deadline = System.currentTimeMillis() + DOMAIN_WAIT_MS;
      while (true) {
         try {
            return Virsh.run(ticket, executionState, targetTransporter, "domstate", domain);
         } catch (StoppedActionException e) {
            throw e;
         } catch (ActionException e) {
            if (System.currentTimeMillis() >= deadline) {
               throw e;
            }
            // The stop flag is checked between attempts, so a stopped job waits at most one poll
            // interval.
            if (null != ticket.getStopToken() && Boolean.TRUE.equals(ticket.getStopToken().getStopFlag())) {
               throw new StoppedActionException();
            }
            try {
               Thread.sleep(DOMAIN_POLL_MS);
            } catch (InterruptedException interrupted) {
               // The interrupt flag is restored before the stop exception, so callers further up
               // can still see it.
               Thread.currentThread().interrupt();
               throw new StoppedActionException();
            }
         }
      }
   }

   /**
    * Why the firmware state must not be written into this domain, or {@code null} when it may: the
    * domain on the host must be the recovered VM and must be shut off.
    */
   static String refusal(Domain target, String expectedUuid, String domainState) {
      // Without an expected uuid the domain cannot be matched, so writing is refused rather than
      // risking another VM.
      if (null == expectedUuid) {
         return "the manager did not report the recovered VM's server, so its domain cannot be identified";
      }
      // The comparison ignores case because the uuid is hex and either side may print it in upper
      // or lower case.
      if (null == target.uuid || !expectedUuid.equalsIgnoreCase(target.uuid)) {
         return "the domain on the host (uuid " + target.uuid + ") is not the recovered VM (uuid " + expectedUuid + ")";
      }
      // The state from domstate may end with a newline, so it is trimmed; a running VM would
      // overwrite the files or keep stale state in memory.
      if (!"shut off".equals(null == domainState ? null : domainState.trim())) {
         return "the recovered VM is " + domainState + " instead of shut off";
      }
      return null;
   }

   /** Decides which parts of the backed-up firmware state can be written into the target domain. */
   static RestorePlan plan(VmeBackup.Vm.FirmwareState source, Domain target) {
      RestorePlan plan = new RestorePlan();
      if (!source.getNvram().isEmpty()) {
         if (null == target.nvramPath) {
            plan.skipped.add("UEFI variables (the recovered VM has no UEFI variable store)");
         } else if (!sameFirmware(source, target)) {
            plan.skipped.add("UEFI variables (the recovered VM uses a different UEFI firmware)");
         } else {
            plan.nvram = true;
         }
      }
      if (!source.getTpmState().isEmpty()) {
         // A uuid that is not in the domain uuid form gives no swtpm directory and is treated as
         // having no emulated TPM, so it never becomes a host path.
         if (!target.emulatedTpm || null == swtpmDirectory(target.uuid)) {
            plan.skipped.add("vTPM state (the recovered VM has no emulated TPM)");
         } else if (source.hasTpmVersion() && null != target.tpmVersion
               && !source.getTpmVersion().equals(target.tpmVersion)) {
            plan.skipped.add("vTPM state (TPM " + source.getTpmVersion() + " on the source, "
               + target.tpmVersion + " on the recovered VM)");
         } else {
            plan.tpm = true;
         }
      }
      return plan;
   }

   /**
    * Compares the UEFI firmware by file name: the loaders when both are known, otherwise the nvram
    * templates.
    */
   private static boolean sameFirmware(VmeBackup.Vm.FirmwareState source, Domain target) {
      // The loaders win whenever both are known, even if the templates would differ; only the file
      // names are compared, so the same firmware in different directories still matches.
      if (source.hasLoader() && null != target.loader) {
         return fileName(source.getLoader()).equals(fileName(target.loader));
      }
      // With neither loader comparable and a template missing on either side, the firmware counts
      // as different and the UEFI variables are skipped.
      return source.hasNvramTemplate() && null != target.nvramTemplate
         && fileName(source.getNvramTemplate()).equals(fileName(target.nvramTemplate));
   }

   private static String fileName(String path) {
      int slash = path.lastIndexOf('/');
      return slash >= 0 ? path.substring(slash + 1) : path;
   }

   /** The uuid of the first server the instance's container details report, or {@code null}. */
   public static String serverUuid(InstanceDto instance) {
      if (null == instance || null == instance.getContainerDetails()) {
         return null;
      }
      for (ContainerDetailDto detail : instance.getContainerDetails()) {
         ServerDto server = detail.getServer();
         if (null != server && null != server.getUuid() && !server.getUuid().isEmpty()) {
            return server.getUuid();
         }
      }
      return null;
   }

   /**
    * The swtpm state directory of a domain, only when the uuid is a domain uuid, so no dumpxml content
    * can turn it into another path.
    */
   static String swtpmDirectory(String uuid) {
      return null != uuid && DOMAIN_UUID.matcher(uuid).matches()
         ? SWTPM_STATE_ROOT + "/" + uuid : null;
   }

   /**
    * Parses the capture reply: prefixed base64 lines only, a required END line, every payload capped
    * and decoded.
    */
   static Optional<VmeBackup.Vm.FirmwareState> parseCaptureOutput(Domain source, String output)
         throws ActionException {
      byte[] nvram = null;
      byte[] tpm = null;
      boolean complete = false;
      // Lines are trimmed, so a trailing carriage return or stray space does not break a prefix or
      // the END check; lines without a known prefix are ignored, and a repeated prefix keeps the
      // last payload.
      for (String line : output.split("\n")) {
         String trimmed = line.trim();
         if (trimmed.startsWith("NVRAM ")) {
            nvram = decode(trimmed.substring("NVRAM ".length()), MAX_NVRAM_BYTES, "UEFI variable store");
         } else if (trimmed.startsWith("TPM ")) {
            tpm = decode(trimmed.substring("TPM ".length()), MAX_TPM_STATE_BYTES, "vTPM state");
         } else if ("END".equals(trimmed)) {
            complete = true;
         }
      }
      if (!complete) {
         // a cut reply is rejected rather than taken as a reply without firmware state
         throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
            "The firmware state reply from the source host is incomplete");
      }
      // A complete reply with no non-empty payload means the source has nothing to keep, so the
      // point is stored without firmware state.
      if ((null == nvram || 0 == nvram.length) && (null == tpm || 0 == tpm.length)) {
         return Optional.empty();
      }
      VmeBackup.Vm.FirmwareState.Builder state = VmeBackup.Vm.FirmwareState.newBuilder();
      if (null != source.loader) {
         state.setLoader(source.loader);
      }
      if (null != source.nvramTemplate) {
         state.setNvramTemplate(source.nvramTemplate);
      }
      // The loader and template are recorded whenever at least one part is captured, since restore
      // needs them for the firmware check; nvramPath and tpmVersion only travel with their own
      // payload.
      if (null != nvram && 0 != nvram.length) {
         state.setNvram(com.google.protobuf.ByteString.copyFrom(nvram));
         if (null != source.nvramPath) {
            state.setNvramPath(source.nvramPath);
         }
      }
      if (null != tpm && 0 != tpm.length) {
         state.setTpmState(com.google.protobuf.ByteString.copyFrom(tpm));
         if (null != source.tpmVersion) {
            state.setTpmVersion(source.tpmVersion);
         }
      }
      return Optional.of(state.build());
   }

   private static byte[] decode(String base64, int limit, String what) throws ActionException {
      byte[] data;
      try {
         data = Base64.getDecoder().decode(base64);
      } catch (IllegalArgumentException e) {
         throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
            "The " + what + " read from the source host is not valid base64", e);
      }
      // The cap is checked after decoding, so an oversized payload is fully decoded before it is
      // rejected; the caps are 16 MiB for the store and 4 MiB for the TPM archive.
      if (data.length > limit) {
         throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR,
            "The " + what + " read from the source host has " + data.length + " bytes, more than " + limit);
      }
      return data;
   }

   private static void upload(VmeJobTicket ticket, ExecutionState executionState, Transporter targetTransporter,
      String file, com.google.protobuf.ByteString data) throws ActionException {
      // Chunks are cut from the base64 text rather than from the raw bytes, so every chunk is
      // plain ASCII for printf; the host decodes only the joined file.
      String encoded = Base64.getEncoder().encodeToString(data.toByteArray());
      // appends the base64 text in chunks; the staged file is decoded as a whole on the host
      for (int from = 0; from < encoded.length(); from += UPLOAD_CHUNK_CHARS) {
         Virsh.runAsRoot(ticket, executionState, targetTransporter, "staging firmware state",
            SHELL, "-c", APPEND_SCRIPT, "sh", file,
            encoded.substring(from, Math.min(from + UPLOAD_CHUNK_CHARS, encoded.length())));
      }
   }

   /**
    * Picks the uuid, the firmware files and the TPM backend out of a domain XML. Hardened parser: no
    * DTD, no external entities, since the XML comes from a remote host.
    */
   static Domain parseDomain(String domainXml) throws Exception {
      Domain domain = new Domain();
      // A missing or empty XML gives a Domain with every field null and no TPM, which capture
      // treats as nothing to read and plan as nothing to write.
      if (null == domainXml || domainXml.isEmpty()) {
         return domain;
      }
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Refusing any DOCTYPE blocks entity definitions entirely, which rules out external entity
      // and entity-expansion tricks in XML read from a remote host.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dbf.setXIncludeAware(false);
      dbf.setExpandEntityReferences(false);
      Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(domainXml)));
      Element root = doc.getDocumentElement();
      Element uuid = firstChild(root, "uuid");
      domain.uuid = null != uuid ? emptyToNull(uuid.getTextContent()) : null;
      Element os = firstChild(root, "os");
      if (null != os) {
         Element loader = firstChild(os, "loader");
         domain.loader = null != loader ? emptyToNull(loader.getTextContent()) : null;
         Element nvram = firstChild(os, "nvram");
         if (null != nvram) {
            domain.nvramPath = emptyToNull(nvram.getTextContent());
            domain.nvramTemplate = emptyToNull(nvram.getAttribute("template"));
         }
      }
      Element devices = firstChild(root, "devices");
      Element tpm = null != devices ? firstChild(devices, "tpm") : null;
      Element backend = null != tpm ? firstChild(tpm, "backend") : null;
      if (null != backend && "emulator".equals(backend.getAttribute("type"))) {
         domain.emulatedTpm = true;
         domain.tpmVersion = emptyToNull(backend.getAttribute("version"));
      }
      return domain;
   }

   /**
    * Only direct children are searched, so an element with the same tag deeper in the tree is
    * never taken; the first match wins.
    */
   private static Element firstChild(Element parent, String tag) {
      NodeList children = parent.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         if (child instanceof Element && tag.equals(((Element) child).getTagName())) {
            return (Element) child;
         }
      }
      return null;
   }

   /**
    * Blank text and absent attributes, which DOM returns as empty strings, both turn into null, so
    * later checks need only a null test.
    */
   private static String emptyToNull(String value) {
      if (null == value) {
         return null;
      }
      String trimmed = value.trim();
      return trimmed.isEmpty() ? null : trimmed;
   }
}
