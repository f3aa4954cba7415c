// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

import java.util.List;

/** One container of an instance: its server and port mappings. */
public class ContainerDetailDto {
    private ServerDto server;
    private List<ContainerPortDto> ports;

    public ServerDto getServer() {
        return server;
    }

    public void setServer(ServerDto server) {
        this.server = server;
    }

    public List<ContainerPortDto> getPorts() {
        return ports;
    }

    public void setPorts(List<ContainerPortDto> ports) {
        this.ports = ports;
    }
}
