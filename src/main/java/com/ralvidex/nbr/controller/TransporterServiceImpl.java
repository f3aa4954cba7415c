/*
 * Runs transporter operations for the plugin: probing hosts and transporters, fetching logs,
 * running commands and scripts, uploading files, querying file shares, gathering host and
 * file-level details, and copying recovered files to an agent. Each public method builds a
 * PrimaryProtocol request with a random UUID id and a command code, creates a session handler with
 * that same id, and sends the request through a RemoteConnection to a Transporter built from the
 * host info. Results are read from the handler after send returns, and ActionException reasons
 * become response codes or a GenericException. The Windows helpers upload a script, run it, and
 * delete it in a finally block.
 */
package com.ralvidex.nbr.controller;

import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest.COMMAND;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.indexing.FileIndexingHandler;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.CollectFileShareSessionHandler;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.job.ProbeHostsResponseImpl;
import com.ralvidex.nbr.controller.remote.DownloadSessionHandler;
import com.ralvidex.nbr.controller.remote.ExecutionSessionHandler;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.PingSessionHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.SignatureStyle;
import com.ralvidex.nbr.controller.utils.AixHostUtils;
import com.ralvidex.nbr.controller.utils.HostUtils;
import com.ralvidex.nbr.controller.utils.LinuxHostUtils;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;
import com.ralvidex.nbr.controller.utils.WindowsHostUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.blockDeviceEndpoint;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.forceFullSyncOperationMode;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.listFolderOnlyFlag;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.localFileFlag;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.localFileSystemFlag;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.recoverByOverrideBehaviorFlag;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.recoverByRenameBehaviorFlag;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.recoverBySkipBehaviorFlag;
import static com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.recoverFileFlag;

/**
 * Uses tenantUuid, SetupPlugin and CleanupPlugin from PluginBase. Every RemoteConnection here
 * receives tenantUuid, except the one in runPendingTransporterRequest, which receives null.
 */
public class TransporterServiceImpl extends PluginBase implements TransporterService {
    /**
     * Timeouts are in seconds, because probeTransporter divides its millisecond values by 1000
     * before passing them to the same setters. CONNECT_TIMEOUT is the write timeout of every send
     * except probeTransporter, the file transfer and the pending-request replay.
     */
    private static final int CONNECT_TIMEOUT      = 30;
    /**
     * Idle timeout of the ping in probeHosts, and both the write and the idle timeout of
     * runPendingTransporterRequest.
     */
    private static final int PROBE_TIMEOUT        = 60;
    /**
     * Idle timeout while the zipped logs stream back to the caller's output stream.
     */
    private static final int LOGS_TIMEOUT         = 300;
    /**
     * 15 * 60 = 900 seconds of idle time for a file-share listing or endpoint initialisation.
     */
    private static final int COLLECT_NAS_INFO_TIMEOUT = 15 * 60;
    /**
     * Idle timeout of the helper scripts, the script deletions and the file transfer to a VM
     * agent.
     */
    private static final int EXECUTE_TIMEOUT      = 300;
    /**
     * Idle timeout of file indexing. It is also the max execution timeout of executeCommand when
     * the request gives no timeout of its own.
     */
    private static final int SCRIPT_EXECUTE_TIMEOUT = 4*60*60;  //4 hours
    /**
     * Idle timeout between upload chunk exchanges.
     */
    private static final int UPLOAD_TIMEOUT       = 300;
    /**
     * Reasons that isConnectionLost treats as a lost connection; INTERNAL_ERROR counts only when a
     * transport IO failure is also seen.
     */
    private static final EnumSet<FailureReason> CONNECTION_FAILURE_REASONS = EnumSet.of(
            FailureReason.TRANSPORTER_CONNECTION,
            FailureReason.TRANSPORTER_CONNECTION_REFUSED,
            FailureReason.TRANSPORTER_CONNECTION_CLOSED,
            FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT
    );

    /**
     * Returns a per-host reachability map. Hosts that cannot be routed are settled before any
     * network call, and the rest are pinged through the transporter in a single PING request. If
     * that request fails, the whole answer becomes a failed response.
     */
    public ProbeHostsResponse probeHosts(TransporterHostInfo transporterHostInfo, List<HostInfo> hostInfoList) throws GenericException {
        // Set only when this call ran SetupPlugin, so the finally block undoes only its own setup
        // and leaves a caller's setup in place.
        boolean cleanupPlugin = false;
        try {
            // The plugin counts as not set up when the service is missing or its product name is
            // null or empty; the || order keeps a null service from being dereferenced.
            if (null == PluginInfoService.getService()
                    || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }
            // Starts as a successful response; entries are added below and at the end.
            ProbeHostsResponseImpl response = new ProbeHostsResponseImpl(true);

            // Proxy transporters are reported as reachable without probing; for non-proxy transporters,
            // hosts behind a proxy are reported as unreachable immediately
            List<HostInfo> preparedHostList = new ArrayList<>();
            // An empty list skips classification, so a PING with no hosts is still sent to the
            // transporter and an empty successful response comes back.
            if (hostInfoList.isEmpty()) {
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Probe transporter \"{0}:{1}\", ...", transporterHostInfo.getHost(),
                        transporterHostInfo.getPort());
            } else {
                // Local DNS lookup used only for the address reported with hosts that are marked
                // reachable without probing. The address stays null if the lookup fails or finds
                // no IPv4 address.
                for (HostInfo hostInfo : hostInfoList) {
                    String resolvedAddress = null;
                    try {
                        InetAddress[] inetAddresses = InetAddress.getAllByName(hostInfo.getHost());
                        for (InetAddress inetAddress : inetAddresses) {
                            // When several IPv4 addresses are found, the last one in the
                            // resolver's order is kept.
                            if (inetAddress instanceof Inet4Address) {
                                resolvedAddress = inetAddress.getHostAddress();
                            }
                        }
                    } catch (UnknownHostException e) {
                        // The host is not dropped here; it goes on through classification with a
                        // null resolved address.
                        PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to resolve host name \"{0}\"", hostInfo.getHost());
                    } catch (SecurityException e) {
                        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "SecurityException", e);
                    }

                    // Every branch under a proxy transporter adds the host to the ping list,
                    // except a host that is itself a proxy transporter; that host is reported
                    // reachable with a fixed RTT and no address lookup.
                    if (transporterHostInfo.isProxyTransporter()) {
                        if (!hostInfo.isProxyTransporter()) {
                            if (hostInfo.getProxyHostInfo() != null) {
                                if (transporterHostInfo.getHost().equalsIgnoreCase(hostInfo.getProxyHostInfo().getHost())) {
                                    preparedHostList.add(hostInfo);
                                } else {
                                    //A host behind a different proxy is probed as well
                                    preparedHostList.add(hostInfo);
                                }
                            } else {
                                //Use the proxy transporter to ping a host that is not using any proxy
                                preparedHostList.add(hostInfo);
                            }
                        } else {
                            //proxy transporters are reported as reachable
                            response.AddReachable(hostInfo.getHost(), resolvedAddress, 2147483646L);
                        }
                    } else {
                        // A non-proxy transporter cannot reach hosts behind a proxy, so they are
                        // marked unreachable without a ping. Direct hosts are pinged, and proxy
                        // transporters are marked reachable with a fixed RTT.
                        if (!hostInfo.isProxyTransporter()) {
                            if (hostInfo.getProxyHostInfo() != null) {
                                // Proxy not supported!
                                response.AddUnreachable(hostInfo.getHost());
                            } else {
                                // No proxy
                                preparedHostList.add(hostInfo);
                            }
                        } else {
                            // proxy transporters are not probed here, mark them as reachable
                            response.AddReachable(hostInfo.getHost(), resolvedAddress, 2147483646L);
                        }
                    }
                }

                // get(0) cannot fail here, because this branch runs only for a non-empty list.
                // Only the first host is named in the log.
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Probe hosts: \"{2}\"... from transporter {0}:{1}",
                    transporterHostInfo.getHost(), transporterHostInfo.getPort(), hostInfoList.get(0));
            }
            // The same id goes into the request and into PingSessionHandler, so that the handler
            // can match the transporter's replies to this request.
            String id = UUID.randomUUID().toString();
            // A set, so that an address shared by several hosts is pinged once while each host is
            // still registered against it.
            final HashSet<String> pingHostsList = new HashSet<>();
            PingSessionHandler pingHandler = new PingSessionHandler(id);
            for (HostInfo hostInfo : preparedHostList) {
                // Remote resolution sends the host name as is, so the transporter resolves it; the
                // handler maps that name to itself.
                if (hostInfo.isRemoteResolution()) {
                    pingHostsList.add(hostInfo.getHost());
                    pingHandler.registerHost(hostInfo.getHost(), hostInfo.getHost());
                } else {
                    try {
                        // Stays true when DNS returns only non-IPv4 addresses. The host is then
                        // registered by name alone and nothing is added to the ping set for it.
                        boolean resolutionFailed = true;
                        InetAddress[] inetAddresses = InetAddress.getAllByName(hostInfo.getHost());
                        for (InetAddress inetAddress : inetAddresses) {
                            if (inetAddress instanceof Inet4Address) {
                                // Unlike the first loop, every IPv4 address is pinged and
                                // registered, not just the last one.
                                pingHostsList.add(inetAddress.getHostAddress());
                                pingHandler.registerHost(hostInfo.getHost(), inetAddress.getHostAddress());
                                resolutionFailed = false;
                            }
                        }
                        if (resolutionFailed) {
                            pingHandler.registerHost(hostInfo.getHost());
                        }
                    } catch (UnknownHostException e) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to resolve host name \"{0}\"", hostInfo.getHost());
                        // Lookup failures still register the host, so the final pass asks the
                        // handler for a record of every prepared host.
                        pingHandler.registerHost(hostInfo.getHost());
                    } catch (SecurityException e) {
                        PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "SecurityException", e);
                        pingHandler.registerHost(hostInfo.getHost());
                    }
                }
            }
            // One request carries every address, whatever the number of hosts.
            PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                    .setId(id)
                    .setCommand(Command.PING.getCode())
                    .addAllPingHosts(pingHostsList);
            try {
                // A single connect try with a 30 s write timeout and a 60 s idle timeout. Results
                // arrive in pingHandler while send runs.
                new RemoteConnection(tenantUuid, pingHandler)
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(PROBE_TIMEOUT)
                        .send(new Transporter(transporterHostInfo), requestBuilder, null);
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // A connection failure replaces the response, so the reachable and unreachable
                // entries added during classification are dropped too.
                return new ProbeHostsResponseImpl(false);
            }
            // Each prepared host is looked up by its original name, which matches the first
            // argument given to registerHost above.
            for (HostInfo hostInfo : preparedHostList) {
                PingSessionHandler.HostRecord record = pingHandler.getHostMetric(hostInfo.getHost());
                // A missing record or an RTT at or above Integer.MAX_VALUE counts as no reply. For
                // example, a record with an RTT of 12 is reported reachable with its recorded
                // address.
                if (null == record || record.getRtt() >= Integer.MAX_VALUE) {
                    response.AddUnreachable(hostInfo.getHost());
                } else {
                    response.AddReachable(hostInfo.getHost(), record.getAddress(), record.getRtt());
                }
            }
            return response;
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    /**
     * Pings a single transporter, taking its retry and timeout settings from the request. A
     * connection failure becomes a ProbeTransporterResponse that carries a
     * TRANSPORTER_CONNECTION_ERROR code; on success the response carries the identity, version and
     * capability details gathered by the ping handler.
     */
    @Override
    public ProbeTransporterResponse probeTransporter(ProbeTransporterRequest probeTransporterRequest) throws GenericException {
        boolean cleanupPlugin = false;
        // Read before the try, so a null request fails before any plugin setup happens.
        TransporterHostInfo hostInfo = probeTransporterRequest.getTransporter();
        try {
            if (null == PluginInfoService.getService()
                    || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }
            PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setCommand(Command.PING.getCode());
            // The proxy info is used only for logging. The port logged is the internal port when
            // direct connect is active, and the proxy port otherwise.
            TransporterHostProxyInfo proxyInfo = hostInfo.getTransporterHostProxyInfo();
            if (proxyInfo == null) {
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "[{0}] Probe transporter ({1}:{2}) {3}, requestId({4}).",
                    hostInfo.getUuid(), hostInfo.getHost(), hostInfo.getPort(), hostInfo.getKey() == null ? "without key" : "with key", requestBuilder.getId());
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "[{0}] Probe transporter ({1}:{2}) {3}, proxy ({4}:{5}) {6}, requestId({7}).",
                    hostInfo.getUuid(), hostInfo.getHost(), hostInfo.getPort(), hostInfo.getKey() == null ? "without key" : "with key", proxyInfo.getProxyHost(),
                        proxyInfo.isActiveDirectConnect() ? proxyInfo.getInternalPort() : proxyInfo.getProxyPort(), proxyInfo.getKey() == null ? "without key" : "with key", requestBuilder.getId());
            }
            // The handler keeps the transporter's answer fields (UUID, BIOS UUID, version,
            // fingerprint, capabilities, certificate), which both the success and the
            // certificate-error responses read.
            PingSessionHandler pingHandler = new PingSessionHandler(requestBuilder.getId());
            RemoteConnection remoteConnection = new RemoteConnection(tenantUuid, pingHandler);
            try {
                // Millisecond settings become whole seconds by integer division. For example,
                // 45500 ms gives 45 s and 999 ms gives 0. The retry interval is passed on in
                // milliseconds.
                remoteConnection.setConnectRetries(probeTransporterRequest.getRetries())
                    .setWriteTimeout(probeTransporterRequest.getWriteTimeoutInMilliseconds() / 1000)
                    .setConnectRetryInterval(probeTransporterRequest.getRetryIntervalInMilliseconds())
                    .setIdleTimeout(probeTransporterRequest.getTimeoutInMilliseconds() / 1000)
                    .send(new Transporter(hostInfo), requestBuilder, null);
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Probe transporter request: {0}", probeTransporterRequest);
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                ProbeTransporterResponse response;
                // Each failure reason is mapped to one response code. Only a few cases also carry
                // the exception message, a certificate or the full transporter details.
                switch (ex.getReason()) {
                    case CERTIFICATE_CHANGED:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_CHANGED);
                        break;
                    case CA_CERTIFICATE_ABSENT:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CA_CERTIFICATE_ABSENT);
                        break;
                    case CERTIFICATE_EXPIRED:
                        // An expired certificate response also carries the certificate the handler
                        // received, so the caller can inspect it.
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_EXPIRED, pingHandler.getCertificate());
                        break;
                    case CERTIFICATE_NOT_YET_VALID:
                        // Carries the full transporter details along with the error
                        response = new ProbeTransporterResponse(
                                pingHandler.getUuid(),
                                false,
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID,
                                pingHandler.getBiosUuid(),
                                pingHandler.getVersion(),
                                pingHandler.getFingerprint(),
                                pingHandler.getCapabilities(),
                                pingHandler.getCertificate(),
                                pingHandler.getResponseDetails(),
                                pingHandler.getJavaTransporterVersion()
                        );
                        break;
                    case CERTIFICATE_FORGED:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_FORGED);
                        break;
                    case CERTIFICATE_CHAIN_FORGED:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_CHAIN_FORGED);
                        break;
                    case TRANSPORTER_CONNECTION:
                    case TRANSPORTER_CONNECTION_REFUSED:
                        // A missing route to the host is reported separately from a refused connection
                        response = new ProbeTransporterResponse(
                                isNoRouteToHost(ex) ? TransporterConstants.TRANSPORTER_CONNECTION_ERROR.HOST_NO_ROUTE
                                        : TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CONNECTION_REFUSED);
                        response.setResponseDetails(ex.getMessage());
                        break;
                    // Authentication failures against the source, target or proxy host are all
                    // reported as HOST_UNREACHABLE, with the exception message as the details.
                    case TRANSPORTER_SOURCE_HOST_AUTHENTICATION:
                    case TRANSPORTER_TARGET_HOST_AUTHENTICATION:
                    case TRANSPORTER_PROXY_HOST_AUTHENTICATION:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE);
                        response.setResponseDetails(ex.getMessage());
                        break;
                    case CONNECTION_NOT_SECURE:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CONNECTION_NOT_SECURE);
                        break;
                    // A timeout means the connection was made but no answer came, so it maps to
                    // RESPONSE_ABSENT rather than to a refusal.
                    case TRANSPORTER_CONNECTION_TIMEDOUT:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.RESPONSE_ABSENT);
                        response.setResponseDetails(ex.getMessage());
                        break;
                    // Any reason not listed above, including a null-free but unmapped reason,
                    // falls back to HOST_UNREACHABLE without details.
                    default:
                        response = new ProbeTransporterResponse(
                                TransporterConstants.TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE);
                        break;
                }
                return response;
            }
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, pingHandler.getFingerprint());
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, pingHandler.getVersion());

            // The success response has availability true and a null error code, and carries the
            // same handler fields as the not-yet-valid error case.
            return new ProbeTransporterResponse(pingHandler.getUuid(), true,
                    null, pingHandler.getBiosUuid(), pingHandler.getVersion(), pingHandler.getFingerprint(), pingHandler.getCapabilities(), pingHandler.getCertificate(), pingHandler.getResponseDetails(), pingHandler.getJavaTransporterVersion());
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    /**
     * Streams the transporter's zipped logs into the request's output stream, optionally limited
     * by start and end times. A send failure is logged and not thrown, so the caller cannot tell a
     * failed download from an empty one.
     */
    @Override
    public void collectTransporterLogs(CollectTransporterFilesRequest collectTransporterFilesRequest) throws GenericException {
        try {
            // Unlike most methods here, setup always runs and cleanup always runs in the finally
            // block, whatever the service state was before.
            SetupPlugin();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Collect transporter logs \"{0}:{1}\", ...",
                    collectTransporterFilesRequest.getTransporterHost().getHost(), collectTransporterFilesRequest.getTransporterHost().getPort());
            PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setCommand(Command.FETCH_ZIP_LOGS.getCode());
            // The two hints are placed at fixed positions: index 0 is the start time and index 1
            // the end time. If only an end time is given, index 0 is an empty hint. If only a
            // start time is given, index 1 is an empty hint.
            if (collectTransporterFilesRequest.getStartDateUnixTime() != null) {
                // With both times null no hints are added, and the transporter gets a request with
                // no time range.
                requestBuilder.addFiles(0, PrimaryProtocol.FileHint.newBuilder().setTimestamp(collectTransporterFilesRequest.getStartDateUnixTime()));
                PrimaryProtocol.FileHint.Builder endHint = PrimaryProtocol.FileHint.newBuilder();
                if (collectTransporterFilesRequest.getEndDateUnixTime() != null) {
                    endHint.setTimestamp(collectTransporterFilesRequest.getEndDateUnixTime());
                }
                requestBuilder.addFiles(1, endHint);
            } else if (collectTransporterFilesRequest.getEndDateUnixTime() != null) {
                // No start date: the first hint stays without a timestamp
                requestBuilder.addFiles(0, PrimaryProtocol.FileHint.newBuilder());
                requestBuilder.addFiles(1, PrimaryProtocol.FileHint.newBuilder().setTimestamp(collectTransporterFilesRequest.getEndDateUnixTime()));
            }
            try {
                // The handler writes the downloaded bytes straight into the caller's stream. The
                // lambda polls the caller's stop callback, so a stop request can end the download.
                new RemoteConnection(tenantUuid, new DownloadSessionHandler(requestBuilder.getId(),
                        collectTransporterFilesRequest.getStream(), null))
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(LOGS_TIMEOUT)
                        .send(new Transporter(collectTransporterFilesRequest.getTransporterHost()), requestBuilder, () -> collectTransporterFilesRequest.getStopCheckCallback().isStopped());
            } catch (ActionException ex) {
                // Only logged, so the method returns normally after a failed fetch.
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            }
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * Sends one INDEX_OBJECTS request that carries every indexing task as a folder pair, and
     * passes progress to the request's listener through FileIndexingHandler. The outcome is always
     * returned as an ExecuteCommandResponse and never thrown.
     */
    @Override
    public ExecuteCommandResponse executeFileIndexing(IndexFilesRequest executeCommandRequest) {
        boolean cleanupPlugin = false;
        try {
            if (null == PluginInfoService.getService()
                    || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Execute command \"{0}:{1}\", ...",
                    executeCommandRequest.getHostInfo().getHost(), executeCommandRequest.getHostInfo().getPort());
            List<PrimaryProtocol.Request.FoldersPair> foldersPair = new ArrayList<>();
            // Tags follow the task order. For example, three tasks get tags 0, 1 and 2, which lets
            // replies be matched back to their tasks.
            int tagCounter = 0;
            for (FileIndexingTask task: executeCommandRequest.getFileIndexingTasks()) {
                PrimaryProtocol.Request.FoldersPair diskPair
                        = PrimaryProtocol.Request.FoldersPair.newBuilder()
                        .setTag(tagCounter++)
                        .setId(task.getUuid())
                        .setSrcPath(task.getSrcPath())
                        .addAllExclude(task.getExcludedPaths())
                        .build();
                foldersPair.add(diskPair);
            }

            // The source endpoint is a raw endpoint flagged as a block device.
            PrimaryProtocol.Request.Endpoint.Builder sourceBuilder
                    = PrimaryProtocol.Request.Endpoint.newBuilder()
                        .setRaw(
                                PrimaryProtocol.Request.RawEndpoint.newBuilder()
                                        .setFlags(blockDeviceEndpoint())
                        );
            PrimaryProtocol.Request.Builder requestBuilder
                    = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setCommand(Command.INDEX_OBJECTS.getCode())
                    .setFlags(forceFullSyncOperationMode())
                    .setSource(sourceBuilder)
                    .addAllFolders(foldersPair);

            // The handler records the exit code that is read back if the send fails.
            FileIndexingHandler fileIndexingHandler = new FileIndexingHandler(requestBuilder.getId(), executeCommandRequest.getListener());
            try {
                new RemoteConnection(tenantUuid, fileIndexingHandler)
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(SCRIPT_EXECUTE_TIMEOUT)
                        .send(new Transporter(executeCommandRequest.getHostInfo()), requestBuilder, new IStopToken() {
                            @Override
                            public Boolean getStopFlag() {
                                // Read each time the connection polls the stop token. The stop
                                // listener is dereferenced without a null check here, unlike in
                                // executeCommand.
                                return executeCommandRequest.getStopListener().isStopped();
                            }
                        });
            } catch (StoppedActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // A stop is reported as stopped(-1) instead of as a failure.
                return ExecuteCommandResponse.stopped(-1);
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // accepted is passed as false, so delivery can only come out as NOT_DELIVERED or
                // UNKNOWN, never ACCEPTED.
                return failedResponse(fileIndexingHandler.getExitCode(), ex, false);
            }
            // Success always reports exit code 0, whatever code the handler holds.
            return ExecuteCommandResponse.success(0);
        } catch (Exception e) {
            // Any other exception, including one from plugin setup, becomes failed(-3).
            return ExecuteCommandResponse.failed(-3);
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    /**
     * Runs a script path with arguments on an agent or transporter, streaming its output to the
     * request's stream. The response records the exit code, whether a result was reported, how far
     * the request got, and whether the connection was lost.
     */
    @Override
    public ExecuteCommandResponse executeCommand(ExecuteCommandRequest executeCommandRequest) throws GenericException {
        boolean cleanupPlugin = false;
        try {
            if (null == PluginInfoService.getService()
                    || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Execute command \"{0}:{1}\", ...",
                    executeCommandRequest.getHostInfo().getHost(), executeCommandRequest.getHostInfo().getPort());
            PrimaryProtocol.Request.ExecuteRequest.Builder cmd = PrimaryProtocol.Request.ExecuteRequest.newBuilder();
            cmd.setPath(executeCommandRequest.getScriptPath());
            // Arguments, user and password are optional and are copied only when they are
            // non-null.
            if (null != executeCommandRequest.getScriptArguments()) {
                for (String arg : executeCommandRequest.getScriptArguments()) {
                    cmd.addArgs(arg);
                }
            }
            if (null != executeCommandRequest.getUsername()) {
                cmd.setUser(executeCommandRequest.getUsername());
            }
            if (null != executeCommandRequest.getPassword()) {
                cmd.setPassword(executeCommandRequest.getPassword());
            }
            PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setCommand(Command.EXECUTE.getCode())
                    .setExecute(cmd);
            // The handler pipes the remote output into the caller's stream and tracks the exit
            // code, acceptance, result reporting and transport IO failure, all of which are used
            // in the failure response.
            ExecutionSessionHandler executionSessionHandler = new ExecutionSessionHandler(requestBuilder.getId(),
                    executeCommandRequest.getStream(), null);
            try {
                // Without a timeout in the request the max execution time is 4 * 60 * 60 = 14400
                // seconds; a given timeout is passed through as an int, unchanged.
                new RemoteConnection(tenantUuid, executionSessionHandler)
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setMaxExecTimeout(executeCommandRequest.getExecuteTimeout() == null ? SCRIPT_EXECUTE_TIMEOUT : executeCommandRequest.getExecuteTimeout().intValue())
                        .send(new Transporter(executeCommandRequest.getHostInfo()) {
                            @Override
                            public void sign(PrimaryProtocol.Request.Builder builder) throws ActionException {
                                // An AGENT target is signed in agent style with the key from the
                                // Transporter's info; any other target uses the Transporter's
                                // default signing.
                                if (executeCommandRequest.getTarget().equals(ExecuteCommandRequest.TARGET.AGENT)) {
                                    ProtobufRequestUtils.signRequest(SignatureStyle.AGENT_SIGNATURE, builder, info.getKey());
                                } else {
                                    super.sign(builder);
                                }
                            }
                        }, requestBuilder, new IStopToken() {
                            @Override
                            public Boolean getStopFlag() {
                                // Without a stop listener the command can never be stopped from
                                // this side.
                                if (null == executeCommandRequest.getStopListener()) {
                                    return false;
                                }
                                return executeCommandRequest.getStopListener().isStopped();
                            }
                        });
            } catch (StoppedActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                return ExecuteCommandResponse.stopped(-1);
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // The response combines exit code, delivery and wait timeout from failedResponse
                // with the handler's result-reported flag, and with the connection-lost verdict
                // worked out from the same flags.
                return failedResponse(executionSessionHandler.getExitCode(), ex, executionSessionHandler.isAccepted())
                        .setResultReported(executionSessionHandler.isResultReported())
                        .setConnectionLost(isConnectionLost(ex, executionSessionHandler.isResultReported(),
                                executionSessionHandler.isTransportIoFailure()));
            }
            // Success also marks the result as reported, which isConnectionLost relies on to rule
            // out a lost connection.
            return ExecuteCommandResponse.success(0).setResultReported(true);
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    /**
     * Wrap a launch failure preserving the dispatch classification: whether the request reached
     * the agent (delivery) and whether the client gave up waiting (wait-timed-out).
     */
    static ExecuteCommandResponse failedResponse(int exitCode, ActionException ex, boolean accepted) {
        // Example: reason TRANSPORTER_COMMAND_TIMEOUT on a request that was sent and accepted
        // gives delivery ACCEPTED with waitTimedOut true; any other reason gives waitTimedOut
        // false.
        return ExecuteCommandResponse.failed(exitCode)
                .setDelivery(delivery(ex, accepted))
                .setWaitTimedOut(FailureReason.TRANSPORTER_COMMAND_TIMEOUT == ex.getReason());
    }

    /**
     * Derives the delivery state of a launch failure. A failure before anything was sent is
     * not delivered; otherwise an accepted request is ACCEPTED and everything else is UNKNOWN.
     */
    private static ExecuteCommandResponse.DELIVERY delivery(ActionException ex, boolean accepted) {
        // NOT_SENT takes precedence over accepted, so even an accepted flag of true yields
        // NOT_DELIVERED.
        if (ActionException.Disposition.NOT_SENT == ex.getDisposition()) {
            return ExecuteCommandResponse.DELIVERY.NOT_DELIVERED;
        }
        return accepted ? ExecuteCommandResponse.DELIVERY.ACCEPTED : ExecuteCommandResponse.DELIVERY.UNKNOWN;
    }

    /**
     * True when no result was reported and the failure is either a connection failure or an
     * internal error caused by a transport IO failure.
     */
    static boolean isConnectionLost(ActionException ex, boolean resultReported,
                                    boolean transportIoFailure) {
        // A reported result means the command finished from the caller's point of view, whatever
        // the exception reason.
        if (resultReported) {
            return false;
        }
        // && binds tighter than ||. For example, TRANSPORTER_CONNECTION_CLOSED gives true,
        // INTERNAL_ERROR with transportIoFailure true gives true, and INTERNAL_ERROR with false
        // gives false.
        return CONNECTION_FAILURE_REASONS.contains(ex.getReason())
                || FailureReason.INTERNAL_ERROR == ex.getReason() && transportIoFailure;
    }

    /**
     * Streams the request's input stream to a file path on the agent or transporter as WRITE_FILE
     * chunks. A stop or failure is thrown as GenericException. The Windows helpers below call it
     * to place their scripts.
     */
    @Override
    public void uploadFile(UploadFileRequest uploadFileRequest) throws GenericException {
        boolean cleanupPlugin = false;
        try {
            if (null == PluginInfoService.getService()
                    || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Upload file \"{0}:{1}\", ...",
                    uploadFileRequest.getHostInfo().getHost(), uploadFileRequest.getHostInfo().getPort());
            // The file hint's id is the destination path, and the local-file flag applies to the
            // whole request.
            PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setCommand(Command.WRITE_FILE.getCode())
                    .setFlags(localFileFlag())
                    .addFiles(PrimaryProtocol.FileHint.newBuilder().setId(uploadFileRequest.getPath()));
            // The handler produces the request chunks itself. The first chunk moves the file hint
            // out of the request, each later chunk carries only data bytes, and a final chunk
            // restores the hint together with the total size.
            ExtendedIoHandler handler = new ExtendedIoHandler(requestBuilder.getId()) {
                // Running byte count; -1 marks that the final chunk has been produced.
                private long size = 0;
                private PrimaryProtocol.FileHint.Builder outputFile = null;
                // Each chunk carries at most 16000 bytes, and a read may return fewer bytes than
                // that.
                private final byte[] buffer = new byte[16000];

                @Override
                public boolean nextRequestChunk(PrimaryProtocol.Request.Builder requestBuilder)
                        throws ActionException {
                    // Returning false after the final chunk ends the chunk sequence.
                    if (size < 0) {
                        return false;
                    }
                    // On the first call the hint is copied from files[0] and removed, so data
                    // chunks go out without a file entry.
                    if (null == outputFile) {
                        outputFile = PrimaryProtocol.FileHint.newBuilder(requestBuilder.getFiles(0));
                        requestBuilder.clearFiles();
                    }
                    int avail = -1;
                    try {
                        avail = uploadFileRequest.getStream().read(buffer);
                    } catch (IOException ex) {
                        // A read failure on the caller's stream becomes an INTERNAL_ERROR
                        // ActionException, which uploadFile rethrows as a GenericException with
                        // its message.
                        throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
                    }
                    // End of stream. For example, a 40000-byte stream read in full 16000-byte
                    // blocks sends 16000, 16000 and 8000 bytes, and then a block-less chunk whose
                    // hint has size 40000.
                    if (avail <= 0) {
                        requestBuilder.addFiles(outputFile.setSize(size));
                        requestBuilder.clearBlock();
                        size = -1;
                    } else {
                        // The buffer is copied, because it is reused by the next read.
                        requestBuilder.setBlock(ByteString.copyFrom(buffer, 0, avail));
                        size += avail;
                    }
                    return true;
                }
            };
            try {
                new RemoteConnection(tenantUuid, handler)
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(UPLOAD_TIMEOUT)
                        .send(new Transporter(uploadFileRequest.getHostInfo()) {
                            @Override
                            public void sign(PrimaryProtocol.Request.Builder builder) throws ActionException {
                                // Signing follows the same rule as executeCommand: an AGENT target
                                // uses agent-style signing with the info key, and anything else
                                // uses the default.
                                if (uploadFileRequest.getTarget().equals(UploadFileRequest.TARGET.AGENT)) {
                                    ProtobufRequestUtils.signRequest(SignatureStyle.AGENT_SIGNATURE, builder, info.getKey());
                                } else {
                                    super.sign(builder);
                                }
                            }
                        }, requestBuilder, new IStopToken() {
                            @Override
                            public Boolean getStopFlag() {
                                // A missing stop listener means the upload cannot be stopped.
                                if (null == uploadFileRequest.getStopListener()) {
                                    return false;
                                }
                                return uploadFileRequest.getStopListener().isStopped();
                            }
                        });
            } catch (StoppedActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // A stop surfaces as a GenericException with the message "Stopped", so callers can
                // only tell it apart by its message.
                throw new GenericException("Stopped");
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // Only the message is kept, so the failure reason and the cause are not passed on
                // to the caller.
                throw new GenericException(ex.getMessage());
            }
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    @Override
    public void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest collectTransporterFilesRequest) throws GenericException {
        throw new GenericException("Not implemented");
    }

    /**
     * Probes the transporter, then runs an OS-specific script on it and returns the script's raw
     * text output. Every failure, including an unreachable transporter, is logged and thrown as a
     * GenericException.
     */
    @Override
    public String collectHostInfo(TransporterHostInfo transporterHostInfo) throws GenericException {
        boolean cleanupPlugin = false;
        try {
            if (null == PluginInfoService.getService()
                    || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }

            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Collect host info \"{0}:{1}\", ...",
                    transporterHostInfo.getHost(), transporterHostInfo.getPort());
            // The nested probe uses the request builder's defaults for retries and timeouts and
            // runs its own plugin setup check.
            ProbeTransporterResponse existingTransporterResponse = probeTransporter(ProbeTransporterRequest.builder().transporter(transporterHostInfo).build());
            if (!existingTransporterResponse.isAvailable()) {
                // Thrown inside the outer try, so the Throwable handler below wraps it in a
                // GenericException.
                throw new ActionException(FailureReason.TRANSPORTER_CONNECTION);
            }

            // The OS string comes from the capability info reported by the probe.
            String transporterOS = existingTransporterResponse.getCapabilityInfo().getOs();
            try {
                if (HostUtils.isWindows(transporterOS)) {
                    return collectHostInfoForWindows(transporterHostInfo);
                } else {
                    // Every non-Windows OS takes the Linux path; AIX only changes how the script
                    // is generated.
                    boolean isAIXTransporter = HostUtils.isAix(transporterOS);
                    return collectHostInfoForLinux(transporterHostInfo, isAIXTransporter);
                }
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // The helper's reason is logged and then replaced by a bare INTERNAL_ERROR, which
                // the outer handler wraps.
                throw new ActionException(FailureReason.INTERNAL_ERROR);
            }
        } catch (Throwable t) {
            // Checked exceptions and errors alike are logged and wrapped, so callers only ever see
            // GenericException.
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
            throw new GenericException(t);
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    /**
     * Executes the generated host-info script on the transporter with the given credentials,
     * collects its output in memory, and returns it as a string.
     */
    private String collectHostInfoForLinux(TransporterHostInfo transporterHostInfo, boolean isAIXTransporter)
            throws GenericException, ActionException {
        ByteArrayOutputStream executionOutput = new ByteArrayOutputStream();
        // The password and the skip indicators go into script generation as well as into the
        // execute request.
        PrimaryProtocol.Request.ExecuteRequest.Builder collectHostInfoCmd = PrimaryProtocol.Request.ExecuteRequest
                .newBuilder().setScript(LinuxHostUtils.getCollectHostInfoScript(
                        transporterHostInfo.getPassword(), isAIXTransporter,
                        transporterHostInfo.getWorkstationDetectionSkipIndicators()));

        // Credentials are optional and are set only when present.
        if (transporterHostInfo.getUsername() != null) {
            collectHostInfoCmd.setUser(transporterHostInfo.getUsername());
        }
        if (transporterHostInfo.getPassword() != null) {
            collectHostInfoCmd.setPassword(transporterHostInfo.getPassword());
        }
        PrimaryProtocol.Request.Builder collectHostInfoRequestBuilder = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString())
                .setCommand(Command.EXECUTE.getCode())
                .setExecute(collectHostInfoCmd);

        ExecutionSessionHandler collectHostInfoHandler = new ExecutionSessionHandler(
                collectHostInfoRequestBuilder.getId(), executionOutput, null);
        try {
            // A single connect try with the 300 s execute idle timeout; the output fills
            // executionOutput while send runs.
            new RemoteConnection(tenantUuid, collectHostInfoHandler)
                    .setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT)
                    .setIdleTimeout(EXECUTE_TIMEOUT)
                    .send(new Transporter(transporterHostInfo), collectHostInfoRequestBuilder, null);

            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Collect host info raw output:\n{0}", executionOutput.toString());

            // toString decodes the bytes with the platform default charset.
            return executionOutput.toString();
        } catch (ActionException ex) {
            // An exit code other than -1 becomes TransporterExecuteCommandException carrying that
            // code. With -1 the output is logged and the original exception is rethrown.
            if(collectHostInfoHandler.getExitCode() != -1) {
                throw new TransporterExecuteCommandException(collectHostInfoHandler.getExitCode(), false);
            }
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Collect host info exit code: " + collectHostInfoHandler.getExitCode());
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Collect host info output:\n{0}", executionOutput.toString());
            throw ex;
        }
    }

    /**
     * Runs the AIX or Linux file-level script on the transporter and returns its raw output with
     * isExist set. A failure is rethrown with a trimmed part of the output in the message.
     */
    private CollectFileLevelInfoResponse collectFileLevelInfoForUnixLike(TransporterHostInfo transporterHostInfo, CollectFileLevelInfoRequest request)
            throws ActionException {
        ByteArrayOutputStream executionOutput = new ByteArrayOutputStream();
        String linuxPassword = transporterHostInfo.getPassword();
        ByteString collectInfoScript;
        // The AIX variant is chosen by the request's own flag, not by the probed OS, and is built
        // without the username and password.
        if (request.isAix()) {
            collectInfoScript = AixHostUtils.getCollectFileLevelInfoScript(request);
        } else {
            collectInfoScript = LinuxHostUtils.getCollectFileLevelInfoScript(transporterHostInfo.getUsername(), linuxPassword,
                    request);
        }
        PrimaryProtocol.Request.ExecuteRequest.Builder executeRequestBuilder = PrimaryProtocol.Request
                .ExecuteRequest.newBuilder().setScript(collectInfoScript);

        if (transporterHostInfo.getUsername() != null) {
            executeRequestBuilder.setUser(transporterHostInfo.getUsername());
        }
        if (transporterHostInfo.getPassword() != null) {
            executeRequestBuilder.setPassword(transporterHostInfo.getPassword());
        }

        PrimaryProtocol.Request.Builder executeCommandRequest = PrimaryProtocol.Request.newBuilder()
                .setId(UUID.randomUUID().toString()).setCommand(Command.EXECUTE.getCode())
                .setExecute(executeRequestBuilder);

        ExecutionSessionHandler executionSessionHandler = new ExecutionSessionHandler(
                executeCommandRequest.getId(), executionOutput, null);
        try {
            new RemoteConnection(tenantUuid, executionSessionHandler).setConnectRetries(1)
                    .setWriteTimeout(CONNECT_TIMEOUT).setIdleTimeout(EXECUTE_TIMEOUT).send(
                            new Transporter(transporterHostInfo), executeCommandRequest, null);
            PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                    "Collect host info raw output:\n{0}", executionOutput.toString());
            // isExist is always true on success, and the raw output is left for the caller to
            // parse.
            return new CollectFileLevelInfoResponse().setIsExist(true).setRawDataResult(executionOutput.toString());
        } catch (ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Collect host info exit code: " + executionSessionHandler.getExitCode());
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                    "Collect host info output:\n{0}", executionOutput.toString());
            // The message keeps up to 200 characters of output when there is any output; otherwise
            // the original exception is thrown.
            throw fileLevelInfoError(ex, executionOutput.toString());
        }

    }

    /**
     * Uploads the host-info script to the transporter's working directory, runs it with
     * PowerShell, and returns its output. The script is removed afterwards whether or not the run
     * succeeded.
     */
    private String collectHostInfoForWindows(TransporterHostInfo transporterHostInfo) throws GenericException,
            ActionException {
        // The relative path ".\" + name points at the same file that uploadFile wrote under the
        // bare name.
        String targetScriptFileName = WindowsHostUtils.generateCollectHostInfoScriptName();
        String filePath = ".\\" + targetScriptFileName;
        // Set only after a successful upload, so the finally block never tries to delete a file
        // that was not written.
        boolean uploaded = false;
        try {
            UploadFileRequest uploadFileRequest = new UploadFileRequest(transporterHostInfo, targetScriptFileName,
                    new ByteArrayInputStream(WindowsHostUtils.getCollectHostInfoScript().getBytes(StandardCharsets.UTF_8)),
                    null, UploadFileRequest.TARGET.TRANSPORTER);
            // A nested call to the public method, which performs its own plugin setup check and
            // throws GenericException on failure.
            uploadFile(uploadFileRequest);
            uploaded = true;
            // The execution policy is bypassed so that the uploaded unsigned script can run with
            // -File.
            PrimaryProtocol.Request.ExecuteRequest.Builder collectHostInfoCmd = PrimaryProtocol.Request
                    .ExecuteRequest.newBuilder().setPath("powershell.exe").addArgs("-ExecutionPolicy")
                    .addArgs("ByPass").addArgs("-File").addArgs(filePath);
            if (transporterHostInfo.getUsername() != null) {
                collectHostInfoCmd.setUser(transporterHostInfo.getUsername());
            }
            if (transporterHostInfo.getPassword() != null) {
                collectHostInfoCmd.setPassword(transporterHostInfo.getPassword());
            }
            PrimaryProtocol.Request.Builder collectHostInfoRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString()).setCommand(Command.EXECUTE.getCode())
                    .setExecute(collectHostInfoCmd);
            ByteArrayOutputStream collectHostInfoOutput = new ByteArrayOutputStream();
            ExecutionSessionHandler collectHostInfoHandler = new ExecutionSessionHandler(
                    collectHostInfoRequest.getId(), collectHostInfoOutput, null);
            try {
                new RemoteConnection(tenantUuid, collectHostInfoHandler).setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT).setIdleTimeout(EXECUTE_TIMEOUT)
                        .send(new Transporter(transporterHostInfo), collectHostInfoRequest, null);
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL,
                        "Collect host info raw output:\n{0}", collectHostInfoOutput.toString());
                return collectHostInfoOutput.toString();
            } catch (ActionException ex) {
                if(collectHostInfoHandler.getExitCode() != -1) {
                    // The second argument is true here and false on the Linux path; otherwise the
                    // handling matches collectHostInfoForLinux.
                    throw new TransporterExecuteCommandException(collectHostInfoHandler.getExitCode(), true);
                }
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Collect host info exit code: " + collectHostInfoHandler.getExitCode());
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Collect host info output:\n{0}", collectHostInfoOutput.toString());
                throw ex;
            }
        } finally {
            if (uploaded) {
                // The deletion is sent as its own execute request running "del" on the relative
                // path, with the same credentials.
                PrimaryProtocol.Request.ExecuteRequest.Builder deleteFileCmd = PrimaryProtocol.Request
                        .ExecuteRequest.newBuilder().setScript(ByteString.copyFromUtf8("del " + filePath));
                if (transporterHostInfo.getUsername() != null) {
                    deleteFileCmd.setUser(transporterHostInfo.getUsername());
                }
                if (transporterHostInfo.getPassword() != null) {
                    deleteFileCmd.setPassword(transporterHostInfo.getPassword());
                }
                PrimaryProtocol.Request.Builder deleteFileRequest = PrimaryProtocol.Request.newBuilder()
                        .setId(UUID.randomUUID().toString()).setCommand(Command.EXECUTE.getCode())
                        .setExecute(deleteFileCmd);
                ByteArrayOutputStream deleteFileOutput = new ByteArrayOutputStream();
                ExecutionSessionHandler deleteFileHandler = new ExecutionSessionHandler(
                        deleteFileRequest.getId(), deleteFileOutput, null);
                try {
                    new RemoteConnection(tenantUuid, deleteFileHandler).setConnectRetries(1)
                            .setWriteTimeout(CONNECT_TIMEOUT).setIdleTimeout(EXECUTE_TIMEOUT)
                            .send(new Transporter(transporterHostInfo), deleteFileRequest, null);
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Delete collect host info script output:\n{0}", deleteFileOutput.toString());
                } catch (Throwable t) {
                    // Deletion failures are logged and swallowed, so they never replace the result
                    // or the exception of the main run.
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                            "Failed to delete the collect host info script. Command: del " + filePath, t);
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                            "Delete collect host info script exit code: " + deleteFileHandler.getExitCode());
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                            "Delete collect host info script output:\n{0}", deleteFileOutput.toString());

                }
            }
        }
    }

    /**
     * Queries a file share through the transporter, either listing a folder, checking access to an
     * item, or initialising the endpoint to read capacity. Every failure becomes a response RESULT
     * and is never thrown.
     */
    @Override
    public CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest collectNasInfoRequest) {
        boolean cleanupPlugin = false;
        try {
            if (null == PluginInfoService.getService()
                    || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }
            String targetFolder = collectNasInfoRequest.getTargetFolder();
            // A null target folder means ".", and the pair always has tag 0.
            PrimaryProtocol.Request.FoldersPair folder = PrimaryProtocol.Request.FoldersPair.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setTag(0)
                    .setSrcPath(targetFolder == null ? "." : targetFolder)
                    .build();
            // The share is described by the repository endpoint that BackupProtocolUtils builds
            // from the request.
            PrimaryProtocol.Request.Builder requestBuilder= PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString())
                    .setSource(PrimaryProtocol.Request.Endpoint.newBuilder()
                            .setRepository(BackupProtocolUtils.buildFolder(collectNasInfoRequest)));
            // CHECK_FOLDER and LIST_FOLDER both list the folder with the folder-only flag.
            if (collectNasInfoRequest.getCommand().equals(COMMAND.CHECK_FOLDER)
                    || collectNasInfoRequest.getCommand().equals(COMMAND.LIST_FOLDER)) {
                requestBuilder.setCommand(Command.LIST_REPOSITORY.getCode());
                requestBuilder.addFolders(folder);
                requestBuilder.setFlags(listFolderOnlyFlag());
            } else if (collectNasInfoRequest.getCommand().equals(COMMAND.CHECK_ITEM_ACCESS)) {
                // An item access check sends the same LIST_REPOSITORY request, and differs only in
                // the handler flag and in how results are reported.
                requestBuilder.setCommand(Command.LIST_REPOSITORY.getCode());
                requestBuilder.setFlags(listFolderOnlyFlag());
                requestBuilder.addFolders(folder);
            } else {
                // Any other command initialises the endpoint with no folder; the handler then
                // supplies capacity.
                requestBuilder.setCommand(Command.INIT_ENDPOINT.getCode());
            }
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Collect file share info \"{0}\", ...", collectNasInfoRequest.toString());
            // The handler flag is true for every command except CHECK_ITEM_ACCESS.
            CollectFileShareSessionHandler collectFileShareSessionHandler = new CollectFileShareSessionHandler(
                    requestBuilder.getId(), !collectNasInfoRequest.getCommand().equals(COMMAND.CHECK_ITEM_ACCESS));
            try {
                new RemoteConnection(tenantUuid, collectFileShareSessionHandler)
                        .setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT)
                        .setIdleTimeout(COLLECT_NAS_INFO_TIMEOUT)
                        .send(new Transporter(collectNasInfoRequest.getTransporterHostInfo()),
                                requestBuilder, null);
            } catch (ActionException ex) {
                // The reason is translated first, so the log level can depend on the translated
                // result.
                CollectNasInfoResponse.RESULT result = translateException(ex);
                // For CHECK_ITEM_ACCESS only a permission failure is logged at error level,
                // other failures are logged as debug.
                if (collectNasInfoRequest.getCommand().equals(COMMAND.CHECK_ITEM_ACCESS)
                        && CollectNasInfoResponse.RESULT.PATH_INSUFFICIENT_PERMISSION != result) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Access check of \"{0}\" ended with {1}", targetFolder, ex.getReason());
                } else {
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                }
                return new CollectNasInfoResponse(result);
            }
            // Each command reads a different part of the handler: folders for the check and list
            // commands, nothing for the access check, and capacity for the rest.
            if (collectNasInfoRequest.getCommand().equals(COMMAND.CHECK_FOLDER)
                    || collectNasInfoRequest.getCommand().equals(COMMAND.LIST_FOLDER)) {
                return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OK)
                        .setFolders(collectFileShareSessionHandler.getFolders());
            } else if (collectNasInfoRequest.getCommand().equals(COMMAND.CHECK_ITEM_ACCESS)) {
                return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OK);
            } else {
                return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OK)
                        .setCapacity(collectFileShareSessionHandler.getCapacity());
            }
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
            // Unexpected throwables, including setup failures, yield RESULT.OTHER.
            return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OTHER);
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    /**
     * Asks the source transporter to COPY the listed paths to the recovery path on a VM agent,
     * which is attached as a proxy endpoint. On failure a cleanup request is sent before the error
     * is thrown as GenericException.
     */
    @Override
    public void transferFileFromTransporterToVmAgent(FlrCopyFileFromTransporterToVmAgentRequest flrRequest)
            throws GenericException {
        try {
            // Setup and cleanup always run, as in collectTransporterLogs.
            SetupPlugin();
            TransporterHostInfo transporterHostInfo = flrRequest.getSourceTransporter();
            TransporterHostInfo vmAgentHostInfo = flrRequest.getTargetVmAgent();
            List<String> systemFilePaths = flrRequest.getSystemFilePaths();
            List<Integer> systemFilePathTypes = flrRequest.getSystemFilePathTypes();
            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                    "Copy file from transporter \"{0}:{1}\" to vm agent \"{2}:{3}\" ...", transporterHostInfo.getHost(),
                    transporterHostInfo.getPort(), vmAgentHostInfo.getHost(), vmAgentHostInfo.getPort());

            // Source and target are both raw local-file-system endpoints; the agent side is
            // reached through the proxy entry added below.
            PrimaryProtocol.Request.Endpoint.Builder sourceBuilder = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                            .setFlags(localFileSystemFlag()));
            PrimaryProtocol.Request.Endpoint.Builder targetBuilder = PrimaryProtocol.Request.Endpoint.newBuilder()
                    .setRaw(PrimaryProtocol.Request.RawEndpoint.newBuilder()
                            .setFlags(localFileSystemFlag()));

            // The command code and id are created before the proxy is built, because signedProxy
            // needs both.
            int commandCopy = Command.COPY.getCode();
            String id = UUID.randomUUID().toString();
            PrimaryProtocol.Request.ProxyEndpoint.Builder vmAgentProxyBuilder;
            // Without a usable key the proxy entry is left unsigned.
            if (ProtobufRequestUtils.hasUsableKey(vmAgentHostInfo.getKey())) {
                vmAgentProxyBuilder = ProtobufRequestUtils.signedProxy(id, commandCopy, vmAgentHostInfo.getKey());
            } else {
                vmAgentProxyBuilder = PrimaryProtocol.Request.ProxyEndpoint.newBuilder();
            }

            // The thumbprint bytes come from the agent's fingerprint when one is known.
            if (null != vmAgentHostInfo.getFingerprint()) {
                vmAgentProxyBuilder.setThumbprint(ByteString.copyFrom(vmAgentHostInfo.getFingerprint()));
            }
            // The agent's own data port range is set on the proxy, while the transporter's range
            // is set on the request.
            vmAgentProxyBuilder
                    .setHost(vmAgentHostInfo.getHost())
                    .setPort(vmAgentHostInfo.getPort())
                    .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                            .setRangeStart(vmAgentHostInfo.getDataPortRangeStart())
                            .setRangeEnd(vmAgentHostInfo.getDataPortRangeEnd()));
            List<PrimaryProtocol.Request.FoldersPair> foldersPair = new ArrayList<>();

            // Every folder pair shares this one id and is told apart by its tag.
            String uuid = UUID.randomUUID().toString();
            int recoverFileFlagFlag = recoverFileFlag();
            int overwriteBehaviourFlag;
            // Any overwrite choice other than SKIP or OVERWRITE falls back to the rename
            // behaviour.
            switch (flrRequest.getOverwriteBehaviour()) {
                case SKIP:
                    overwriteBehaviourFlag = recoverBySkipBehaviorFlag();
                    break;
                case OVERWRITE:
                    overwriteBehaviourFlag = recoverByOverrideBehaviorFlag();
                    break;
                default:
                    overwriteBehaviourFlag = recoverByRenameBehaviorFlag();
                    break;
            }
            // systemFilePathTypes must hold a non-null entry at every index of systemFilePaths,
            // because get(i) is unboxed for the comparison.
            for (int i = 0; i < systemFilePaths.size(); i++) {
                PrimaryProtocol.Request.FoldersPair.Builder folderPair = PrimaryProtocol.Request.FoldersPair.newBuilder()
                        .setId(uuid)
                        .setTag(i)
                        .setSrcPath(systemFilePaths.get(i))
                        .setDstPath(flrRequest.getRecoveryPath());

                // 4 == file
                int filePathFlag = (systemFilePathTypes.get(i) == 4) ?
                        (recoverFileFlagFlag | overwriteBehaviourFlag) :
                        overwriteBehaviourFlag;
                // For example, type 4 with SKIP gives recoverFileFlag() |
                // recoverBySkipBehaviorFlag(), while any other type gets the skip flag alone.
                folderPair.setFlagsPort(filePathFlag);
                foldersPair.add(folderPair.build());
            }

            // The force-full-sync mode is the flag value on the first attempt; the cleanup attempt
            // replaces it.
            PrimaryProtocol.Request.Builder requestBuilder = PrimaryProtocol.Request.newBuilder()
                    .setId(id)
                    .setCommand(commandCopy)
                    .setFlags(forceFullSyncOperationMode())
                    .setDataPorts(PrimaryProtocol.Request.DataTrasnferPorts.newBuilder()
                            .setRangeStart(transporterHostInfo.getDataPortRangeStart())
                            .setRangeEnd(transporterHostInfo.getDataPortRangeEnd()))
                    .addProxy(vmAgentProxyBuilder)
                    .addAllFolders(foldersPair)
                    .setSource(sourceBuilder)
                    .setTarget(targetBuilder);
            try {
                sendTransferFileFromTransporterToVmAgentRequest(transporterHostInfo, requestBuilder);
            } catch (ActionException ex) {
                // The same builder is sent again with cleanup operation mode. If this second send
                // also throws, its exception reaches the outer catch and the first failure is not
                // reported.
                requestBuilder.setFlags(PrimaryProtocolExtender.cleanupOperationMode());
                sendTransferFileFromTransporterToVmAgentRequest(transporterHostInfo, requestBuilder);
                ex.printStackTrace();
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // The GenericException wraps the first failure, after the cleanup request has gone
                // through.
                throw new GenericException(ex);
            }
        } catch (ActionException ex) {
            ex.printStackTrace();
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
            throw new GenericException(ex);
        } finally {
            // Runs after success, after failure, and after the cleanup attempt.
            CleanupPlugin();
        }
    }

    /**
     * Used for both the copy and the cleanup attempt. Each call gets a fresh handler bound to the
     * request id, and sendCancel is set on the connection.
     */
    private void sendTransferFileFromTransporterToVmAgentRequest(TransporterHostInfo transporterHostInfo,
                                                                 PrimaryProtocol.Request.Builder requestBuilder) throws ActionException {
        // Up to 3 connect tries, configured with retry intervals of 60000 and 300000 ms, and the
        // 300 s idle timeout; no write timeout is set here.
        new RemoteConnection(tenantUuid, new ExtendedIoHandler(requestBuilder.getId()))
                .setConnectRetries(3).setConnectRetryInterval(60 * 1000L, 300 * 1000L).setIdleTimeout(EXECUTE_TIMEOUT)
                .setSendCancel(true)
                .send(new Transporter(transporterHostInfo), requestBuilder, null);
    }

    /**
     * Maps a failure reason to a file-share result; any reason not listed, or a null reason via
     * the switch, does not reach OTHER safely only if ex.getReason() is non-null.
     */
    static CollectNasInfoResponse.RESULT translateException(ActionException ex) {
         switch (ex.getReason()) {
            // A failure to reach the transporter itself, or a bad address, means the transporter
            // is unavailable rather than the share.
            case TRANSPORTER_CONNECTION:
            case TRANSPORTER_CONNECTION_REFUSED:
            case TRANSPORTER_CONNECTION_TIMEDOUT:
            case INVALID_ADDRESS:
                return CollectNasInfoResponse.RESULT.TRANSPORTER_UNAVAILABLE;
            // Network and IO failures on the share side mean the share could not be reached.
            case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
            case TRANSPORTER_BACKUP_REPOSITORY_IO:
                return CollectNasInfoResponse.RESULT.SHARE_UNREACHABLE;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
                return CollectNasInfoResponse.RESULT.SHARE_INCORRECT_CREDENTIALS;
            case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
                return CollectNasInfoResponse.RESULT.SHARE_CREDENTIALS_CONFLICT;
            // A read-only share is reported the same way as missing permissions.
            case TRANSPORTER_BACKUP_REPOSITORY_PERM:
            case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
                return CollectNasInfoResponse.RESULT.PATH_INSUFFICIENT_PERMISSION;
            case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
                return CollectNasInfoResponse.RESULT.FOLDER_NOT_EXIST;
            // Everything else, including INTERNAL_ERROR, becomes OTHER.
            default:
                return CollectNasInfoResponse.RESULT.OTHER;
        }
    }

    /**
     * Replays a previously encoded request against a transporter. Only BACKUP, COPY and REPLICATE
     * commands are accepted, and every failure is thrown as a GenericException.
     */
    @Override
    public void runPendingTransporterRequest(TransporterHostInfo transporterHostInfo, String encodedTransporterRequest)
            throws GenericException {
        try {
            SetupPlugin();
            // The request is decoded as is, and its own id ties it to the handler below.
            PrimaryProtocol.Request.Builder request = ProtobufRequestUtils.decodeRequest(encodedTransporterRequest);
            // Any other command is refused before anything is sent.
            if (request.getCommand() == Command.BACKUP.getCode()
                    || request.getCommand() == Command.COPY.getCode()
                    || request.getCommand() == Command.REPLICATE.getCode()) {
                ExtendedIoHandler handler = new ExtendedIoHandler(request.getId());
                // The connection gets a null tenant and uses the 60 s probe timeout for both write
                // and idle.
                new RemoteConnection(null, handler)
                        .setConnectRetries(1)
                        .setWriteTimeout(PROBE_TIMEOUT)
                        .setIdleTimeout(PROBE_TIMEOUT)
                        .send(new Transporter(transporterHostInfo), request, null);
            } else {
                // Caught at once by the Throwable handler, so the caller sees a GenericException
                // wrapping INVALID_ARGUMENT.
                throw new ActionException(FailureReason.INVALID_ARGUMENT);
            }
        } catch (Throwable t) {
            // Setup errors, decode errors and send failures are all wrapped the same way.
            throw new GenericException(t);
        } finally {
            CleanupPlugin();
        }
    }

    /**
     * True when a NoRouteToHostException is found at any cause level (up to 32 levels deep).
     */
    static boolean isNoRouteToHost(Throwable throwable) {
        Throwable current = throwable;
        // Levels 0 through 31 are checked, so a cyclic cause chain still stops; a
        // NoRouteToHostException at depth 32 or deeper is not found.
        for (int level = 0; current != null && level < 32; level++, current = current.getCause()) {
            if (current instanceof NoRouteToHostException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Translate an agent-side collect-file/folder-info failure into an error whose message carries
     * a trimmed part of the agent output. Without any output the original exception is returned.
     */
    static ActionException fileLevelInfoError(ActionException original, String agentOutput) {
        // Runs of CR, LF and tab become one space. For example, "a\r\n\tb" becomes "a b", and null
        // output becomes "".
        String stderr = agentOutput == null ? "" : agentOutput.replaceAll("[\\r\\n\\t]+", " ").trim();
        if (stderr.isEmpty()) {
            return original;
        }
        // Longer output is cut to 200 characters plus "...", so 250 characters of output give 203.
        final int maxLen = 200;
        if (stderr.length() > maxLen) {
            stderr = stderr.substring(0, maxLen) + "...";
        }
        // A null reason is replaced with INTERNAL_ERROR; the original exception is not attached as
        // a cause.
        return new ActionException(
                original.getReason() == null ? FailureReason.INTERNAL_ERROR : original.getReason(),
                "Failed to read file/folder list from the machine: " + stderr);
    }

    /**
     * Probes the transporter and collects a file or folder listing with the Windows or Unix-like
     * helper. Helper failures are rethrown with their message, and every exception finally reaches
     * the caller as a GenericException.
     */
    @Override
    public CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHostInfo transporterHostInfo,
                                                             CollectFileLevelInfoRequest request) throws GenericException {
        boolean cleanupPlugin = false;
        try {
            if (null == PluginInfoService.getService() || null == PluginInfoService.getService().getProductName()
                    || PluginInfoService.getService().getProductName().isEmpty()) {
                SetupPlugin();
                cleanupPlugin = true;
            }

            PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Collect file level info \"{0}:{1}\", ...",
                    transporterHostInfo.getHost(), transporterHostInfo.getPort());
            // As in collectHostInfo, the probe uses the request builder's defaults.
            ProbeTransporterResponse existingTransporterResponse = probeTransporter(ProbeTransporterRequest.builder().transporter(transporterHostInfo).build());
            if (!existingTransporterResponse.isAvailable()) {
                throw new ActionException(FailureReason.TRANSPORTER_CONNECTION);
            }

            String transporterOS = existingTransporterResponse.getCapabilityInfo().getOs();
            try {
                if (HostUtils.isWindows(transporterOS)) {
                    return collectFileLevelInfoForWindows(transporterHostInfo, request);
                } else {
                    // Non-Windows hosts all take this path, and the AIX choice is left to the
                    // request's flag.
                    return collectFileLevelInfoForUnixLike(transporterHostInfo, request);
                }
            } catch (ActionException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                // Unlike collectHostInfo, the message and cause are kept, so the agent output
                // trimmed by fileLevelInfoError reaches the caller.
                throw new ActionException(FailureReason.INTERNAL_ERROR, ex.getMessage(), ex);
            }
        } catch (Throwable t) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, t);
            throw new GenericException(t);
        } finally {
            if (cleanupPlugin) {
                CleanupPlugin();
            }
        }
    }

    /**
     * Uploads a PowerShell script and, when a folder is given, a request file naming it. It runs
     * the script, which writes response.txt, then reads that file back as Base64 in a second
     * command. Both runs use the transporter's working directory, and the files are deleted
     * afterwards.
     */
    private CollectFileLevelInfoResponse collectFileLevelInfoForWindows(TransporterHostInfo transporterHostInfo,
                                                                        CollectFileLevelInfoRequest request) throws Exception {
        String targetScriptFileName = WindowsHostUtils.generateCollectFileLevelInfoScriptName();
        String filePath = ".\\" + targetScriptFileName;
        // Fixed names, so concurrent calls against the same transporter share the same request and
        // response files.
        String requestFileName = "request.txt";

        String responseFileName = "response.txt";

        String requestFilePath = ".\\" + requestFileName;
        String responseFilePath = ".\\" + responseFileName;

        // The default is "1". LIST_FOLDER counts as "2" only when a target folder is given, so
        // LIST_FOLDER with a null folder falls back to "1".
        String command = "1";
        if (request.getCommand().equals(CollectFileLevelInfoRequest.COMMAND.LIST_FOLDER)
                && request.getTargetFolder() != null) {
            command = "2";  // list folder
        } else if (request.getCommand().equals(CollectFileLevelInfoRequest.COMMAND.CHECK_FOLDER)) {
            command = "3";  // check folder
        }
        // Guards the finally block, as in collectHostInfoForWindows.
        boolean uploaded = false;
        try {
            UploadFileRequest uploadFileRequest = new UploadFileRequest(transporterHostInfo, targetScriptFileName,
                    new ByteArrayInputStream(WindowsHostUtils.getCollectFileLevelInfoScript().getBytes(StandardCharsets.UTF_8)), null,
                    UploadFileRequest.TARGET.TRANSPORTER);
            // The request file upload comes after this flag is set, so a failed request upload
            // still triggers deletion of the script.
            uploadFile(uploadFileRequest);
            uploaded = true;

            // Upload request.txt holding the target folder path
            if (request.getTargetFolder() != null) {
                // A trailing separator is added before slashes are converted. For example,
                // "C:/data" becomes "C:/data\" and then "C:\data\".
                String path = request.getTargetFolder();
                path += "\\";
                path = path.replace("/", "\\");

                UploadFileRequest uploadRequestFile = new UploadFileRequest(transporterHostInfo, requestFileName,
                        new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)), null,
                        UploadFileRequest.TARGET.TRANSPORTER);
                uploadFile(uploadRequestFile);
            }

            // The script receives the command code and both file paths; when no request file was
            // uploaded, it still gets that path.
            PrimaryProtocol.Request.ExecuteRequest.Builder collectFileLevelInfoCmd = PrimaryProtocol.Request
                    .ExecuteRequest.newBuilder().setPath("powershell.exe").addArgs("-ExecutionPolicy")
                    .addArgs("ByPass").addArgs("-File").addArgs(filePath)
                    .addArgs("-Command").addArgs(command)
                    .addArgs("-RequestFilePath").addArgs(requestFilePath)
                    .addArgs("-ResponseFilePath").addArgs(responseFilePath);
            if (transporterHostInfo.getUsername() != null) {
                collectFileLevelInfoCmd.setUser(transporterHostInfo.getUsername());
            }
            if (transporterHostInfo.getPassword() != null) {
                collectFileLevelInfoCmd.setPassword(transporterHostInfo.getPassword());
            }
            PrimaryProtocol.Request.Builder collectFileLevelInfoRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString()).setCommand(Command.EXECUTE.getCode())
                    .setExecute(collectFileLevelInfoCmd);
            ByteArrayOutputStream collectFileLevelInfoCmdOutput = new ByteArrayOutputStream();
            ExecutionSessionHandler collectFileLevelInfoHandler = new ExecutionSessionHandler(
                    collectFileLevelInfoRequest.getId(), collectFileLevelInfoCmdOutput, null);
            try {
                new RemoteConnection(tenantUuid, collectFileLevelInfoHandler).setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT).setIdleTimeout(EXECUTE_TIMEOUT)
                        .send(new Transporter(transporterHostInfo), collectFileLevelInfoRequest, null);
                // The script output is only logged on success; the result is read from
                // response.txt below.
                String rawOutput = collectFileLevelInfoCmdOutput.toString();
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Collect file level info raw output:\n{0}", rawOutput);
            } catch (ActionException ex) {
                String rawOutput = collectFileLevelInfoCmdOutput.toString();
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Collect file level info exit code: " + collectFileLevelInfoHandler.getExitCode());
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Collect file level info output:\n{0}", rawOutput);
                // CRLF followed by a space is removed first, then every remaining line break, so a
                // marker split across lines still matches.
                String normalizedOutput = rawOutput.replaceAll("\r\n ", "").replaceAll("\n", "").replaceAll("\r", "");
                // Access-denied and not-found errors from the script are returned as a normal
                // result with isExist true and the normalised output, not as a failure.
                if (normalizedOutput.contains("UnauthorizedAccess") || normalizedOutput.contains("ItemNotFound") || normalizedOutput.contains("ObjectNotFound")) {
                    return new CollectFileLevelInfoResponse().setIsExist(true).setRawDataResult(normalizedOutput);
                }
                // Other failures throw with the raw output, not the normalised one, trimmed by
                // fileLevelInfoError.
                throw fileLevelInfoError(ex, rawOutput);
            }

            // read response.txt as base64
            String cmd = "powershell.exe -command \" $byteArray = (Get-Content -Path '" + responseFilePath
                    + "' -Encoding Byte); if ($byteArray -and $byteArray.Length -gt 0) { [Convert]::ToBase64String($byteArray) } \"";

            // The file is printed as Base64, so any bytes it holds travel through the text output
            // channel; an empty or missing file prints nothing.
            PrimaryProtocol.Request.ExecuteRequest.Builder downloadResponseCmd = PrimaryProtocol.Request
                    .ExecuteRequest.newBuilder().setScript(ByteString.copyFromUtf8(cmd));
            if (transporterHostInfo.getUsername() != null) {
                downloadResponseCmd.setUser(transporterHostInfo.getUsername());
            }
            if (transporterHostInfo.getPassword() != null) {
                downloadResponseCmd.setPassword(transporterHostInfo.getPassword());
            }
            PrimaryProtocol.Request.Builder downloadFileLevelInfoRequest = PrimaryProtocol.Request.newBuilder()
                    .setId(UUID.randomUUID().toString()).setCommand(Command.EXECUTE.getCode())
                    .setExecute(downloadResponseCmd);
            ByteArrayOutputStream downloadResponseOutput = new ByteArrayOutputStream();
            ExecutionSessionHandler downloadResponseHandler = new ExecutionSessionHandler(
                    downloadFileLevelInfoRequest.getId(), downloadResponseOutput, null);
            try {
                new RemoteConnection(tenantUuid, downloadResponseHandler).setConnectRetries(1)
                        .setWriteTimeout(CONNECT_TIMEOUT).setIdleTimeout(EXECUTE_TIMEOUT)
                        .send(new Transporter(transporterHostInfo), downloadFileLevelInfoRequest, null);
                String rawDataResult = downloadResponseOutput.toString();
                PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, "Download response raw output:\n{0}", rawDataResult);

                // Surrounding whitespace from the command output is trimmed. Empty output decodes
                // to an empty string; text that is not Base64 throws IllegalArgumentException,
                // which reaches collectFileLevelInfo's Throwable handler.
                final byte[] decodedBytes = Base64.getDecoder().decode(rawDataResult.trim());
                // The decoded bytes are turned into text with the platform default charset.
                rawDataResult = new String(decodedBytes);
                PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Download response raw output after Base64 decoding:\n{0}", rawDataResult);

                return new CollectFileLevelInfoResponse().setIsExist(true).setRawDataResult(rawDataResult);
            } catch (ActionException ex) {
                String rawDataResult = downloadResponseOutput.toString();
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Download response exit code: " + downloadResponseHandler.getExitCode());
                PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                        "Download response output:\n{0}", rawDataResult);
                // Failures of the read-back step also carry up to 200 characters of its output.
                throw fileLevelInfoError(ex, rawDataResult);
            }
        } finally {
            if (uploaded) {
                // One "del" removes the script and the response file, and the request file too
                // except for the list folder command.
                String cmd = "del " + filePath;
                cmd += " " + responseFilePath;
                // request.txt is kept for the list folder command
                if (!command.equals("2")) {
                    cmd += " " + requestFilePath;
                }
                PrimaryProtocol.Request.ExecuteRequest.Builder deleteFileCmd = PrimaryProtocol.Request
                        .ExecuteRequest.newBuilder().setScript(ByteString.copyFromUtf8(cmd));
                if (transporterHostInfo.getUsername() != null) {
                    deleteFileCmd.setUser(transporterHostInfo.getUsername());
                }
                if (transporterHostInfo.getPassword() != null) {
                    deleteFileCmd.setPassword(transporterHostInfo.getPassword());
                }
                PrimaryProtocol.Request.Builder deleteFileRequest = PrimaryProtocol.Request.newBuilder()
                        .setId(UUID.randomUUID().toString()).setCommand(Command.EXECUTE.getCode())
                        .setExecute(deleteFileCmd);
                ByteArrayOutputStream deleteFileOutput = new ByteArrayOutputStream();
                ExecutionSessionHandler deleteFileHandler = new ExecutionSessionHandler(
                        deleteFileRequest.getId(), deleteFileOutput, null);
                try {
                    new RemoteConnection(tenantUuid, deleteFileHandler).setConnectRetries(1)
                            .setWriteTimeout(CONNECT_TIMEOUT).setIdleTimeout(EXECUTE_TIMEOUT)
                            .send(new Transporter(transporterHostInfo), deleteFileRequest, null);
                    PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL,
                            "Delete collect file level info script output:\n{0}", deleteFileOutput.toString());
                } catch (Throwable t) {
                    // Logged and swallowed, so a failed deletion never hides the collected result
                    // or the main error.
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                            "Failed to delete the collect file level info script. Command: del " + filePath, t);
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                            "Delete collect file level info script exit code: " + deleteFileHandler.getExitCode());
                    PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,
                            "Delete collect file level info script output:\n{0}", deleteFileOutput.toString());

                }
            }
        }
    }
}
