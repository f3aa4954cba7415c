// Stand-in for the vSphere SDK ServerConnection (a session on the in-memory inventory of one endpoint).
package com.vmware.vim25.mo;

import com.vmware.vim25.VimPortType;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ServerConnection {
    private final String url;
    private final InMemoryInventory inventory;
    private ServiceInstance serviceInstance;

    ServerConnection(String url, InMemoryInventory inventory) {
        this.url = url;
        this.inventory = inventory;
    }

    void attach(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public String getUrl() {
        return this.url;
    }

    public InMemoryInventory getInventory() {
        return this.inventory;
    }

    public ServiceInstance getServiceInstance() {
        return this.serviceInstance;
    }

    public VimPortType getVimService() {
        return new VimPortType(this);
    }

    /**
     * Turns a datastore file address ".../folder/PATH?dcPath=DC&dsName=DS" into "[DS] PATH", the
     * name the inventory keeps the file under.
     */
    private static String datastorePath(String fileUrl) {
        int folder = fileUrl.indexOf("/folder/");
        int query = fileUrl.indexOf('?');
        if (folder < 0 || query < 0) {
            return fileUrl;
        }
        String path = URLDecoder.decode(fileUrl.substring(folder + "/folder/".length(), query), StandardCharsets.UTF_8);
        String datastore = "";
        for (String parameter : fileUrl.substring(query + 1).split("&")) {
            if (parameter.startsWith("dsName=")) {
                datastore = URLDecoder.decode(parameter.substring("dsName=".length()), StandardCharsets.UTF_8);
            }
        }
        return "[" + datastore + "] " + path;
    }

    public InputStream download(String fileUrl) throws IOException {
        byte[] content = this.inventory.getFile(datastorePath(fileUrl));
        if (null == content) {
            throw new FileNotFoundException(fileUrl);
        }
        return new ByteArrayInputStream(content);
    }

    public void upload(String fileUrl, InputStream content) throws IOException {
        this.inventory.putFile(datastorePath(fileUrl), content.readAllBytes());
    }
}
