/*
 * Represents an Exchange item-level restore session over a VM backup. It stores a portal, target
 * name and device, and builds the open-Exchange request from them plus the inherited path. The
 * constructor sets the inherited skipContactsAndCalendars flag to true for every instance.
 */
package com.ralvidex.nbr.controller.backup.olr;

import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

public class ExchangeOlrSessionImpl extends AbstractExchangeSession implements OlrSession {
    protected String portal;
    private String name;
    private String device;

    public ExchangeOlrSessionImpl(Transporter destination, String portal, String name, String device,
                                  PluginBackupRepository repository, String backupUuid, String savepointUuid, String localDbPath) {
        super(destination, repository, backupUuid, savepointUuid, localDbPath, AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        this.portal = portal;
        this.name = name;
        this.device = device;
        skipContactsAndCalendars = true;
    }

    @Override
    protected PrimaryProtocol.Request.Builder prepareOpenExchangeRequest(String requestId) {
        // The DB open message carries the inherited path as database path, the portal, the name as
        // target and the device. Only id, command and OLR part are set, so callers such as
        // AbstractOffice365Olr.open add the Java part afterwards.
        OlrProtocol.DBOpen.Builder dbOpen = OlrProtocol.DBOpen.newBuilder();
        dbOpen.setDbpath(path);
        dbOpen.setPortal(portal);
        dbOpen.setTarget(name);
        dbOpen.setDevice(device);
        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.OPEN_EXCHANGE.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder().setDbOpen(dbOpen));
    }

}
