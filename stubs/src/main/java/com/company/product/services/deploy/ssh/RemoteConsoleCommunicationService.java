// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;

/** Runs commands on and copies files to a remote console (SSH). */
public interface RemoteConsoleCommunicationService {
    Connection connectToSsh(ConnectRequest request) throws Exception;

    void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder);

    ExecuteResponse execCmd(ExecuteRequest request) throws Exception;

    void uploadFile(UploadRequest request) throws Exception;

    void uploadStream(UploadStreamRequest request) throws Exception;
}
