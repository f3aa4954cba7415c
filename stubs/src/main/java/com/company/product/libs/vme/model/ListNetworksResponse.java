// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

import java.util.List;

/** The networks the manager lists. */
public class ListNetworksResponse {
    private List<NetworkDto> networks;

    public List<NetworkDto> getNetworks() {
        return networks;
    }

    public void setNetworks(List<NetworkDto> networks) {
        this.networks = networks;
    }
}
