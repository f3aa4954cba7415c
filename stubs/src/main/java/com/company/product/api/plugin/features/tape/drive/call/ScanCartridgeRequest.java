// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.tape.drive.call;

public class ScanCartridgeRequest extends AbstractDriveRequest {
    private String cartridgeUuid;

    public String getCartridgeUuid() {
        return cartridgeUuid;
    }

    public ScanCartridgeRequest setCartridgeUuid(String cartridgeUuid) {
        this.cartridgeUuid = cartridgeUuid;
        return this;
    }
}
