// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.HTTPProxyData;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;
import ch.ethz.ssh2.Session;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import org.slf4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** SSH through the ganymed library: connect with password or key, run commands, copy files (SCP). */
public class SshCommunicationServiceImpl implements RemoteConsoleCommunicationService {
    private final Logger logger;
    private final TransporterHostProxyInfoDto defaultProxy;

    public SshCommunicationServiceImpl(Logger logger, TransporterHostProxyInfoDto defaultProxy) {
        this.logger = logger;
        this.defaultProxy = defaultProxy;
    }

    @Override
    public Connection connectToSsh(ConnectRequest request) throws Exception {
        SshConnectionInfo info = request.getConnectionInfo();
        TransporterHostProxyInfoDto proxy = null != info.getProxy() ? info.getProxy() : defaultProxy;
        int port = null != info.getPort() ? info.getPort() : 22;
        // Through a transporter proxy the connection is relayed as through an HTTP proxy that
        // carries the transporter's identity.
        Connection connection = null == proxy ? new Connection(info.getHost(), port)
                : new Connection(info.getHost(), port, new HTTPProxyData(proxy.getHost(), proxy.getPort(), null, null, null,
                        proxy.getKey(), proxy.getFingerprint(), proxy.getUuid(), proxy.isActiveDirectConnect()));
        connection.connect();
        EntranceCredentials credentials = info.getCredentials();
        boolean authenticated;
        if (credentials instanceof LinuxPkiCredentials) {
            LinuxPkiCredentials pki = (LinuxPkiCredentials) credentials;
            authenticated = connection.authenticateWithPublicKey(pki.getUsername(), pki.getPrivateKey().toCharArray(), pki.getPassphrase());
        } else {
            authenticated = connection.authenticateWithPassword(credentials.getUsername(),
                    ((UsernamePasswordCredentials) credentials).getPassword());
        }
        if (!authenticated) {
            connection.close();
            throw new IOException("SSH authentication failed for " + credentials.getUsername() + "@" + info.getHost());
        }
        if (null != logger) {
            logger.debug("SSH connected to {}", info.getHost());
        }
        return connection;
    }

    @Override
    public void configureBuilder(SshConnectionInfo connectionInfo, ExecuteRequest.Builder builder) {
        builder.setUsername(connectionInfo.getCredentials().getUsername()).setPrivileged(true);
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws Exception {
        Session session = request.getConnection().openSession();
        try {
            session.execCommand(request.getCommand());
            session.getStdin().close();
            String out = readAll(session.getStdout());
            String err = readAll(session.getStderr());
            session.waitForCondition(ch.ethz.ssh2.ChannelCondition.EXIT_STATUS, 10000);
            Integer exit = session.getExitStatus();
            return new ExecuteResponse(null != exit ? exit : -1, out, err);
        } finally {
            session.close();
        }
    }

    @Override
    public void uploadFile(UploadRequest request) throws Exception {
        byte[] data = Files.readAllBytes(request.getSourceFile().toPath());
        put(request.getConnection(), data, request.getSourceFile().getName(), request.getUploadPath());
    }

    @Override
    public void uploadStream(UploadStreamRequest request) throws Exception {
        if (null == request.getStream()) {
            throw new IOException("No data to upload as " + request.getFileName());
        }
        put(request.getConnection(), request.getStream().readAllBytes(), request.getFileName(), request.getUploadPath());
    }

    private static void put(Connection connection, byte[] data, String name, String folder) throws IOException {
        try (SCPOutputStream out = new SCPClient(connection).put(name, data.length, folder, "0644")) {
            out.write(data);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }
}
