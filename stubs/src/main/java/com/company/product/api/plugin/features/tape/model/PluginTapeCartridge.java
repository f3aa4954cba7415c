// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.model;

import com.company.product.api.plugin.features.tape.TapeConstants;

public class PluginTapeCartridge {
    private PluginTapeCartridgeIdentifier identifier;
    private TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType;
    private TapeConstants.TAPE_CARTRIDGE_CONTENT content;
    private TapeConstants.SUPPORTED_CONTENT_STATE supportedState;
    private long capacity;
    private long freeSpace;
    private TapeConstants.IDENTITY_READ_OUTCOME identityReadOutcome;

    public PluginTapeCartridgeIdentifier getIdentifier() {
        return identifier;
    }

    public PluginTapeCartridge setIdentifier(PluginTapeCartridgeIdentifier identifier) {
        this.identifier = identifier;
        return this;
    }

    public TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE getAccessType() {
        return accessType;
    }

    public PluginTapeCartridge setAccessType(TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType) {
        this.accessType = accessType;
        return this;
    }

    public PluginTapeCartridge setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT content) {
        this.content = content;
        return this;
    }

    public TapeConstants.SUPPORTED_CONTENT_STATE getSupportedState() {
        return supportedState;
    }

    public PluginTapeCartridge setSupportedState(TapeConstants.SUPPORTED_CONTENT_STATE supportedState) {
        this.supportedState = supportedState;
        return this;
    }

    public PluginTapeCartridge setCapacity(long capacity) {
        this.capacity = capacity;
        return this;
    }

    public PluginTapeCartridge setFreeSpace(long freeSpace) {
        this.freeSpace = freeSpace;
        return this;
    }

    public TapeConstants.IDENTITY_READ_OUTCOME getIdentityReadOutcome() {
        return identityReadOutcome;
    }

    public PluginTapeCartridge setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME identityReadOutcome) {
        this.identityReadOutcome = identityReadOutcome;
        return this;
    }
}
