/*
 * Exchange OLR session over a backup object typed OUTLOOK. Its open request carries the parent's
 * database path together with the portal, target name and device given at construction. Contacts
 * and calendars are skipped through the inherited flag. The request built here holds only the
 * database-open part, and callers such as AbstractOffice365Olr.open add the Java entry type before
 * sending.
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

    public ExchangeOlrSessionImpl(final Transporter destination, final String portal, final String name,
                                  final String device, final PluginBackupRepository repository,
                                  final String backupUuid, final String savepointUuid, final String localDbPath) {
        super(destination, repository, backupUuid, savepointUuid, localDbPath,
                AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK);
        this.portal = portal;
        this.name = name;
        this.device = device;

        // The flag is set after super() returns, so it overrides any value the parent constructor
        // chose.
        skipContactsAndCalendars = true;
    }

    @Override
    protected PrimaryProtocol.Request.Builder prepareOpenExchangeRequest(final String requestId) {
        final OlrProtocol.DBOpen.Builder dbOpen = OlrProtocol.DBOpen.newBuilder();

        // path is an inherited field, so the parent must have set it before this request is built.
        dbOpen.setDbpath(path);
        dbOpen.setPortal(portal);
        dbOpen.setTarget(name);
        dbOpen.setDevice(device);

        return PrimaryProtocol.Request.newBuilder()
                .setId(requestId)
                .setCommand(PrimaryProtocolExtender.Command.OPEN_EXCHANGE.getCode())
                .setOlr(PrimaryProtocol.Request.OlrRequest.newBuilder().setDbOpen(
                        dbOpen
                ));
    }
}
