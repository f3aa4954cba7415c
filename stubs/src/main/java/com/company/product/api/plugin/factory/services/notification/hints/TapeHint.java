// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.factory.services.notification.hints;

public class TapeHint implements Hint {
    private final String libraryUuid;
    private final String driveUuid;
    private final String cartridgeUuid;

    public TapeHint(String libraryUuid, String driveUuid, String cartridgeUuid) {
        this.libraryUuid = libraryUuid;
        this.driveUuid = driveUuid;
        this.cartridgeUuid = cartridgeUuid;
    }

    @Override
    public String toString() {
        return "library=" + libraryUuid + ", drive=" + driveUuid + ", cartridge=" + cartridgeUuid;
    }
}
