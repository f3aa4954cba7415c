// Stand-in for the vSphere SDK ServiceInstance: logs on to the in-memory inventory of an endpoint.
package com.vmware.vim25.mo;

import com.vmware.vim.proxy.ProxyTransporterHostInfo;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import java.io.IOException;

public class ServiceInstance extends ManagedObject {
    public static final String SERVICE_INSTANCE = "ServiceInstance";

    public ServiceInstance(String host, int port, String username, String password, boolean ignoreCert,
            ProxyTransporterHostInfo proxyHostInfo, int connectTimeout, int readTimeout) throws IOException {
        super(new ServerConnection("https://" + host + ":" + port + "/sdk", InMemoryInventory.of(host)),
                InMemoryInventory.reference(SERVICE_INSTANCE, SERVICE_INSTANCE));
        getServerConnection().attach(this);
        InMemoryInventory inventory = getServerConnection().getInventory();
        if (!inventory.contains(getMOR())) {
            throw new IOException("No endpoint at " + getServerConnection().getUrl());
        }
        Object expected = inventory.get(getMOR(), "password");
        if (null != expected && (!expected.equals(password) || !username.equals(inventory.get(getMOR(), "username")))) {
            throw new InvalidLogin("Cannot complete login due to an incorrect user name or password.");
        }
    }

    public ServiceContent getServiceContent() {
        return (ServiceContent) getCurrentProperty("content");
    }

    public AboutInfo getAboutInfo() {
        return getServiceContent().getAbout();
    }

    public PropertyCollector getPropertyCollector() {
        return new PropertyCollector(getServerConnection(), InMemoryInventory.reference("PropertyCollector", "propertyCollector"));
    }

    public StorageResourceManager getStorageResourceManager() {
        return new StorageResourceManager(getServerConnection(), InMemoryInventory.reference("StorageResourceManager", "StorageResourceManager"));
    }

    public void close() {
    }
}
