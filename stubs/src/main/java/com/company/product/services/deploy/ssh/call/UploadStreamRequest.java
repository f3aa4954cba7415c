// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.InputStream;

/** A stream to store as a named file in a remote folder. */
public class UploadStreamRequest {
    private Connection connection;
    private InputStream stream;
    private String uploadPath;
    private String fileName;

    public Connection getConnection() {
        return connection;
    }

    public UploadStreamRequest setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public InputStream getStream() {
        return stream;
    }

    public UploadStreamRequest setStream(InputStream stream) {
        this.stream = stream;
        return this;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public UploadStreamRequest setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public UploadStreamRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
