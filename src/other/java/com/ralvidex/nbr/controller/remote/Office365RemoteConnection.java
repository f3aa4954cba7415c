/*
 * Makes every request sent over this connection carry a Java endpoint section before the base
 * connection sends it. Each send path first passes the request builder to
 * ProtobufRequestUtils.addJavaEndpointIfNeeded together with the stored repository, the JVM
 * arguments provider and an entry type id. It then delegates to RemoteConnection and logs the
 * request id at debug level. Cancel requests get the same treatment and reuse the entry type of
 * the request they cancel. The repository and provider are only ever forwarded to that helper, and
 * the three-argument constructor leaves the repository null.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

public class Office365RemoteConnection extends RemoteConnection
{
    /**
     * Positional placeholders: {0} is filled with the runtime class's simple name and {1} with the
     * request id.
     */
    private static final String MSG_REQUEST_WITH_ID_HAS_BEEN_SENT = "{0}: Request with id \"{1}\" has been sent";
    
    /**
     * Null when the connection is built with the three-argument constructor; it is forwarded to
     * the endpoint helper unchanged either way.
     */
    protected PluginBackupRepository repository;
    private JvmArgumentsProvider jvmArgumentsProvider;
    
    public Office365RemoteConnection(String tenantUuid, PluginBackupRepository repository, JvmArgumentsProvider jvmArgumentsProvider,
            ExtendedIoHandler handler)
    {
        super(tenantUuid, handler);
        this.repository = repository;
        this.jvmArgumentsProvider = jvmArgumentsProvider;
    }
    
    public Office365RemoteConnection(String tenantUuid, JvmArgumentsProvider jvmArgumentsProvider, ExtendedIoHandler handler)
    {
        this(tenantUuid, null, jvmArgumentsProvider, handler);
    }

    @Override
    public void send(Transporter transporter, PrimaryProtocol.Request.Builder request, IStopToken stopToken)
            throws ActionException
    {
        // Callers that do not choose an entry type get the OTHER_MAILBOX id.
        send(transporter, request, stopToken, JavaProtocolExtender.EntryType.OTHER_MAILBOX.getId());
    }
    
    public void send(Transporter transporter, PrimaryProtocol.Request.Builder request, IStopToken stopToken, int entryTypeId)
            throws ActionException
    {
        // The endpoint is added to the builder before the base class sends it, so the sent request
        // includes it.
        addJavaEndpoint(request, transporter, entryTypeId);
        super.send(transporter, request, stopToken);
        // Reached only when super.send returns without throwing, so failed sends are not logged as
        // sent.
        logRequestHasBeenSent(request);
    }
    
    private void logRequestHasBeenSent(PrimaryProtocol.Request.Builder request) {
        logTransporterInfo(MSG_REQUEST_WITH_ID_HAS_BEEN_SENT, getClass().getSimpleName(), request.getId());
    }
    
    private void logTransporterInfo(String format, Object... arguments) {
        logInfo(PluginInfoService.Component.TRANSPORTER, format, arguments);
    }
    
    private void logInfo(PluginInfoService.Component component, String format, Object... arguments) {
        // Although the method is named logInfo, messages are written at debug level.
        PluginInfoService.getService(). debug(component, format, arguments);
    }

    @Override
    protected PrimaryProtocol.Request.Builder prepareCancelRequest(PrimaryProtocol.Request.Builder sourceRequest, Transporter transporter)
    {
        PrimaryProtocol.Request.Builder requestBuilder = super.prepareCancelRequest(sourceRequest, transporter);
        // Reads the entry type from the original request's Java section so that the cancel request
        // gets the same endpoint type as the request it cancels.
        addJavaEndpoint(requestBuilder, transporter, sourceRequest.getJava().getEntryType());
        return requestBuilder;
    }

    private void addJavaEndpoint(PrimaryProtocol.Request.Builder requestBuilder, Transporter transporter, int entryTypeId)
    {
        ProtobufRequestUtils.addJavaEndpointIfNeeded(repository, requestBuilder, jvmArgumentsProvider, transporter, entryTypeId);
    }
}
