// Stand-in for the maker's SSH deploy service.
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.File;

/** A local file to copy into a remote folder. */
public class UploadRequest {
    private Connection connection;
    private String uploadPath;
    private File sourceFile;

    public Connection getConnection() {
        return connection;
    }

    public UploadRequest setConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public UploadRequest setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
        return this;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public UploadRequest setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
        return this;
    }
}
