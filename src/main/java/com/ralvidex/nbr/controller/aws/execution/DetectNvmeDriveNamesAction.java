/*
 * Finds, for each disk in the job, the NVMe device name under which its volume appears on the
 * source or target transporter instance, and stores it as that disk's source or target alternate
 * name. detect lists NVMe devices, over SSH with the transporter's credential or, when there is
 * none, through a local sudo command, and maps volume IDs to device names. doExecute repeats
 * detect while it fails with CANNOT_DETECT_NVME_DRIVE_NAME. execute attaches a notification event
 * to any AwsActionException before rethrowing it.
 */
package com.ralvidex.nbr.controller.aws.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.misc.Credential;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.job.AwsJobTicket;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.aws.state.ExecutionState;
import com.ralvidex.nbr.controller.aws.utils.Ec2Service;
import com.ralvidex.nbr.controller.aws.utils.Ec2Transporter;
import com.ralvidex.nbr.controller.aws.utils.Vm;
import com.ralvidex.nbr.controller.aws.utils.ssh.CaptureOutputTask;
import com.ralvidex.nbr.controller.aws.utils.ssh.Task;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DetectNvmeDriveNamesAction extends ActionBase {
    /**
     * Each detection attempt that needs NVMe names first waits 60000 ms, one minute, so every
     * retry costs at least that long.
     */
    private static final long NVME_DRIVE_SETUP_WAIT = 60000L;
    /**
     * Caps the number of detect calls: tries starts at 1 and the error is rethrown once it reaches
     * 11, giving at most 10 attempts and about ten minutes of waiting.
     */
    private static final long NVME_DRIVE_DETECT_TRIES = 10L;

    /**
     * Determines which agent role this action will be executed on.
     */
    private RoleHint origin;

    public DetectNvmeDriveNamesAction(RoleHint origin) {
        this.origin = origin;
    }

    private void doExecute(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        long tries = 1;
        while (true) {
            try {
                detect(ticket, state);
                break;
            } catch (AwsActionException ex) {
                // Only a missing drive name is retried; any other AWS reason, and any non-AWS
                // ActionException, ends the loop at once.
                if (ex.getAwsReason().equals(AwsActionException.AwsFailureReason.CANNOT_DETECT_NVME_DRIVE_NAME)) {
                    // The stop flag is checked between attempts, so a stop request ends the
                    // retries with StoppedActionException instead of starting another pass.
                    if (null != ticket.getStopToken() && ticket.getStopToken().getStopFlag()) {
                        throw new StoppedActionException();
                    }
                    ++tries;
                    if (tries > NVME_DRIVE_DETECT_TRIES) {
                        throw ex;
                    }
                    continue;
                } else {
                    throw ex;
                }
            }
        }
    }

    private void detect(AwsJobTicket ticket, ExecutionState state) throws ActionException {
        // Any role other than source is treated as target, both for the Ec2Service chosen and for
        // the volume IDs matched.
        boolean useSource = origin.getRole().equals(RoleHint.source().getRole());
        Ec2Service service;
        if (useSource) {
            service = ticket.getEc2Source();
        } else {
            service = ticket.getEc2Target();
        }
        Ec2Transporter transporter = service.getTransporter();

        // When the instance does not use NVMe names, nothing is changed and no wait happens.
        if (!Vm.shouldUseNvmeDriveNames(transporter.getInstanceId(), service)) {
            return;
        }

        try {
            // An interruption only cuts this wait short; detection carries on.
            Thread.sleep(NVME_DRIVE_SETUP_WAIT);
        } catch (InterruptedException ex) {
        }

        String out;
        Credential creds = transporter.getCredential();
        // With a credential, the listing runs on the transporter over SSH, using the private key
        // when one is set and the password otherwise; without a credential it runs on the local
        // host.
        if (creds != null) {
            CaptureOutputTask task;
            if (null != creds.getPrivateKey()) {
                task = new CaptureOutputTask(
                    "GetNvmeDriveNames",
                    transporter.getHost(),
                    transporter.getSshPort(),
                    creds.getUsername(),
                    creds.getPrivateKey(),
                    creds.getKeyPassword()
                );
            } else {
                task = new CaptureOutputTask(
                    "GetNvmeDriveNames",
                    transporter.getHost(),
                    transporter.getSshPort(),
                    creds.getUsername(), 
                    creds.getPassword()
                );
            }
            ArrayList<String> commands = new ArrayList<String>(1);
            commands.add(Task.privilegedCommand("nvme list | grep nvme", creds.getUsername()));
            out = task.execute(commands, null);
        } else {
            out = executeGetNvmeDriveNamesCommand();
        }
        PluginInfoService.getService().debug(PluginInfoService.Component.AWS, "NVMe out: {0}", new Object[]{out});

        Map<String, String> volumeIdNvmeDriveNameMap = new HashMap<String, String>();
        // Splits on both Unix and Windows line endings; lines without nvme are skipped.
        String[] lines = out.split("\\r?\\n");
        for (String line : lines) {
            if (line.isEmpty() || !line.contains("nvme")) {
                continue;
            }
            // The first column is taken as the device name and the second as the volume ID with a
            // hyphen inserted, so vol0123abc becomes vol-0123abc. A repeated volume ID keeps the
            // device from the last line.
            String[] parts = line.split("\\s+");
            String nvmeDriveName = parts[0];
            String volumeId = parts[1].replace("vol", "vol-");
            volumeIdNvmeDriveNameMap.put(volumeId, nvmeDriveName);
        }

        for (DiskState volume : state.getCurrentDisksState().values()) {
            if (volume.shouldSkip()) {
                continue;
            }
            String volumeId = useSource ? volume.getSourceVolume() : volume.getTargetVolume();
            // One missing volume fails the whole pass. Disks handled earlier keep the names
            // already set, and the retry in doExecute rewrites them.
            if (!volumeIdNvmeDriveNameMap.containsKey(volumeId)) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.CANNOT_DETECT_NVME_DRIVE_NAME);
            } else {
                if (useSource) {
                    volume.setSourceAlternate(volumeIdNvmeDriveNameMap.get(volume.getSourceVolume()));
                } else {
                    volume.setTargetAlternate(volumeIdNvmeDriveNameMap.get(volume.getTargetVolume()));
                }
            }
        }
    }

    /**
     * Reads all of standard output, then standard error, then waits for the exit code. A non-zero
     * exit is logged with the error text and raised as LOCAL_COMMAND_FAILURE, which doExecute does
     * not retry. Because the pipe ends in grep, a listing with no nvme lines also exits non-zero.
     */
    private static String executeGetNvmeDriveNamesCommand() throws ActionException {
        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command("sudo", "bash", "-c", "nvme list | grep nvme");
            Process process = processBuilder.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder errorOutput = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                errorOutput.append(line).append("\n");
            }

            int exitCode = process.waitFor();

            if (exitCode != 0) {
                PluginInfoService.getService().error(
                    PluginInfoService.Component.AWS,
                    "Local command execution exit code {0}, error message: {1}",
                    new Object[]{exitCode, errorOutput.toString()}
                );
                throw new ActionException(ActionException.FailureReason.LOCAL_COMMAND_FAILURE);
            }
            return output.toString();
        } catch (IOException | InterruptedException e) {
            // Both I/O errors and interruption are reported as INTERNAL_ERROR.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    public void execute(JobTicket ticket, com.ralvidex.nbr.controller.state.ExecutionState<?> state)
            throws ActionException {
        try {
            // Casts the ticket and state to their AWS types, so this must be given AWS job
            // objects.
            doExecute((AwsJobTicket) ticket, (ExecutionState) state);
        } catch (AwsActionException ex) {
            // Chooses the notification by reason: timeouts and credential problems get error164
            // with a localized text, and connection problems get error170 with the message. ERROR
            // gets error164 with the message, and every other reason, including
            // CANNOT_DETECT_NVME_DRIVE_NAME, gets error164 with only the role hint.
            switch (ex.getAwsReason()) {
                case TIMEOUT:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex,
                            new Hint[]{ origin, LocalizedStringHint.of("notification.error164.text.timeout") }
                    ));
                    break;
                case CREDENTIALS:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex,
                            new Hint[]{ origin, LocalizedStringHint.of("notification.error164.text.permission") }
                    ));
                    break;
                case CONNECTION:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error170, ex,
                            new Hint[]{ origin, StringHint.of(ex.getMessage()) }
                    ));
                    break;
                case ERROR:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex,
                            new Hint[]{ origin, StringHint.of(ex.getMessage()) }
                    ));
                    break;
                default:
                    ex.setEvent(ticket.getEvent().create(NotificationService.ID.error164, ex, new Hint[]{ origin }));
                    break;
            }
            // The exception is rethrown with its event attached; non-AWS exceptions bypass this
            // block and get no event here.
            throw ex;
        }
    }
}
