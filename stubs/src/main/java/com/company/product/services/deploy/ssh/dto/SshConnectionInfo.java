// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh.dto;

import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/** Where and how to open an SSH connection. */
public class SshConnectionInfo {
    /** The operating system of the target, which decides the shell conventions. */
    public enum TARGET_OS {
        LINUX, WINDOWS
    }

    private final String host;
    private final Integer port;
    private final TARGET_OS targetOs;
    private final EntranceCredentials credentials;
    private final TransporterHostProxyInfoDto proxy;

    public SshConnectionInfo(String host, Integer port, TARGET_OS targetOs, EntranceCredentials credentials,
                             TransporterHostProxyInfoDto proxy) {
        this.host = host;
        this.port = port;
        this.targetOs = targetOs;
        this.credentials = credentials;
        this.proxy = proxy;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public TARGET_OS getTargetOs() {
        return targetOs;
    }

    public EntranceCredentials getCredentials() {
        return credentials;
    }

    public TransporterHostProxyInfoDto getProxy() {
        return proxy;
    }
}
