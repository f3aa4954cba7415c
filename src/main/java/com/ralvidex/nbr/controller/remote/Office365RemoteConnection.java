/*
 * Rewrites outgoing requests so a Java transporter process, started from a bundled jar, carries
 * them out behind a proxy command. Before each send, and when a cancel request is prepared, it
 * adds pre-signed tokens for a fixed set of commands from the source transporter and, when set,
 * the target transporter. It also describes the Java endpoint on both sides and records the
 * original command and entry type in the request's Java section. The rewrite is skipped when the
 * native transporter is selected, or when a non-SaaS repository is present and the entry type is
 * undefined or repository.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Office365RemoteConnection extends RemoteConnection {

    /**
     * A name-based UUID of the jar file name, so every run and every connection uses the same
     * endpoint id.
     */
    private static final String JAVA_ENDPOINT_UUID =
            UUID.nameUUIDFromBytes("transporter-0.1.0.jar".getBytes(StandardCharsets.UTF_8)).toString();
    /**
     * Each command listed here gets signed tokens added to the rewritten request, one set per
     * transporter.
     */
    private static final List<PrimaryProtocolExtender.Command> SIGNATURE_COMMANDS = Stream.of(
            PrimaryProtocolExtender.Command.READ_OBJECT,
            PrimaryProtocolExtender.Command.CANCEL,
            PrimaryProtocolExtender.Command.BACKUP,
            PrimaryProtocolExtender.Command.PREPARE_BACKUP,
            PrimaryProtocolExtender.Command.RELEASE_BACKUP,
            PrimaryProtocolExtender.Command.LIST_FLR,
            PrimaryProtocolExtender.Command.DOWNLOAD_FLR,
            PrimaryProtocolExtender.Command.DELETE_BASES,
            PrimaryProtocolExtender.Command.PIPE_NAME
    ).collect(Collectors.toList());
   /**
    * When true, requests are sent unchanged.
    */
   private boolean useNativeTransporter = false;
   protected PluginBackupRepository repository;
   private final JvmArgumentsProvider jvmArgumentsProvider;
   /**
    * Optional; when set, its tokens are added alongside the source's under the TARGET label.
    */
   private Transporter targetTransporter;


    public Office365RemoteConnection(String tenantUuid, PluginBackupRepository repository, JvmArgumentsProvider jvmArgumentsProvider, ExtendedIoHandler handler) {
        super(tenantUuid, handler);
        this.repository = repository;
        this.jvmArgumentsProvider = jvmArgumentsProvider;
    }

    public void setTargetTransporter(Transporter targetTransporter) {
        this.targetTransporter = targetTransporter;
    }

    public void setUseNativeTransporter(boolean useNativeTransporter) {
        this.useNativeTransporter = useNativeTransporter;
    }

    /**
     * Requests sent without an explicit entry type are treated as OTHER_MAILBOX.
     */
    @Override
    public void send(Transporter transporter, PrimaryProtocol.Request.Builder request, IStopToken stopToken) throws ActionException {
        send(transporter, request, stopToken, JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId());
    }

    public void send(Transporter transporter, PrimaryProtocol.Request.Builder request, IStopToken stopToken, int entryType) throws ActionException {
        // The rewrite must happen before the base send so the proxied form is what goes out.
        performRequestToJavaEndpoint(request, transporter, entryType);
        super.send(transporter, request, stopToken);
        PluginInfoService.getService().debug(PluginInfoService.Component.TRANSPORTER, "{0}: Request with id \"{1}\" has been sent", this.getClass().getSimpleName(), request.getId());
    }

    @Override
    protected PrimaryProtocol.Request.Builder prepareCancelRequest(PrimaryProtocol.Request.Builder sourceRequest, Transporter transporter) {
        PrimaryProtocol.Request.Builder builder = super.prepareCancelRequest(sourceRequest, transporter);

        // Uses the source request's entry type so the cancel takes the same route as the request
        // it cancels.
        performRequestToJavaEndpoint(builder, transporter, sourceRequest.getJava().getEntryType());

        return builder;
    }

    private void performRequestToJavaEndpoint(PrimaryProtocol.Request.Builder requestBuilder, Transporter transporter, int currentEntryType) {

        if (useNativeTransporter) {
            return;
        }

        // With a null repository this check never returns early.
        if (Objects.nonNull(repository) &&
                !Objects.equals(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY, repository.getDataStorageType()) &&
                (Objects.equals(currentEntryType, JavaProtocolExtender.EntryType.UNDEFINED.getId()) || Objects.equals(currentEntryType, JavaProtocolExtender.EntryType.REPOSITORY.getId()))) {
            return;
        }

        try {
            // A HashMap, so the order of SOURCE and TARGET entries in the request is not fixed.
            Map<String,Transporter> transporters = new HashMap<>();
            transporters.put("SOURCE", transporter);
            if (Objects.nonNull(targetTransporter)) {
                transporters.put("TARGET", targetTransporter);
            }

            for (PrimaryProtocolExtender.Command command: SIGNATURE_COMMANDS) {
                String id = UUID.randomUUID().toString();
                // BACKUP and CANCEL reuse the request's own id when it has one, so their tokens
                // match the request; all other commands get a fresh random id.
                if (requestBuilder.hasId() && ((Objects.equals(PrimaryProtocolExtender.Command.BACKUP, command) || Objects.equals(PrimaryProtocolExtender.Command.CANCEL, command)))) {
                    id = requestBuilder.getId();
                }
                List<String> ids = new ArrayList<>();
                ids.add(id);

                // DOWNLOAD_FLR gets nine more ids, each the base id plus a successive character,
                // with a dash inserted unless the id already ends in a dash and digits.
                if (Objects.equals(PrimaryProtocolExtender.Command.DOWNLOAD_FLR, command)) {
                    int charIndex = 97;
                    for (int i=1; i<10; i++) {
                        String s = id.matches(".*-\\d+$") ? "" : "-";
                        ids.add(id + s + (char) (++charIndex));
                    }
                }

                for (Map.Entry<String,Transporter> entry: transporters.entrySet()) {
                    for (int i=0; i<ids.size(); i++) {
                        PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder().setCommand(command.getCode()).setId(ids.get(i));
                        // sign fills the token on this throwaway builder; only its token and id
                        // are copied into the real request.
                        entry.getValue().sign(builder);
                        // Labels read like SOURCE_BACKUP, with the index appended only for
                        // multi-id commands, e.g. TARGET_DOWNLOAD_FLR_3. With both transporters
                        // this adds 36 folder pairs: eight commands with one id and one with ten,
                        // for each of two transporters.
                        List<CharSequence> sequences = Stream.<CharSequence>of(entry.getKey(), command.name()).collect(Collectors.toList());
                        if (ids.size() > 1) {
                            sequences.add(String.valueOf(i));
                        }
                        requestBuilder.addFolders(PrimaryProtocol.Request.FoldersPair.newBuilder().setSrcPath(String.join("_", sequences)).setToken(builder.getToken()).setId(builder.getId()).setTag(0).build());
                    }
                }
            }

            boolean debugMode = transporter.getInfo().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG;
            PrimaryProtocol.Request.JavaEndpoint.Builder javaEndpoint = PrimaryProtocol.Request.JavaEndpoint.newBuilder()
                    .setId(JAVA_ENDPOINT_UUID)
                    .setJarFile("transporter-0.1.0.jar")
                    .addAllJvmArguments(jvmArgumentsProvider.getJvmArguments(debugMode))
                    .setJvmRamRequirement(jvmArgumentsProvider.getJvmRamRequirement());

            requestBuilder.setSource(requestBuilder.getSource().toBuilder().setJava(javaEndpoint));
            requestBuilder.setTarget(requestBuilder.getTarget().toBuilder().setJava(javaEndpoint));

            int entryType;
            // An entry type already set in the request wins over the one passed in.
            if (requestBuilder.getJava().getEntryType() != 0) {
                entryType = requestBuilder.getJava().getEntryType();
            } else {
                entryType = currentEntryType;
            }

            // The Java section is built before the command is overwritten, so its action keeps the
            // original command.
            requestBuilder.setJava(requestBuilder.getJava().toBuilder()
                    .setAction(requestBuilder.getCommand())
                    .setType(getType(entryType))
                    .setEntryType(entryType)
            );
            requestBuilder.setCommand(PrimaryProtocolExtender.Command.PROXY_JAVA_TRANSPORTER.getCode());

            if (debugMode) {
                requestBuilder.setFlags(requestBuilder.getFlags() | PrimaryProtocolExtender.debugLogFlag());
            }

        } catch (ActionException ex) {
            // Wrapped unchecked because this method declares no exceptions; it propagates out of
            // send and prepareCancelRequest.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only REPOSITORY maps to a specific type; every other entry type becomes UNKNOWN.
     */
    private JavaProtocol.Type getType(int currentEntryType) {
        if (Objects.equals(JavaProtocolExtender.EntryType.REPOSITORY.getId(), currentEntryType)) {
            return JavaProtocol.Type.REPOSITORY;
        }
        return JavaProtocol.Type.UNKNOWN;
    }

}
