/*
 * Resolves a managed-object ID string against a vSphere connection as a datastore or, failing
 * that, a StoragePod, and keeps the object found. The constructor tries each type in turn and
 * records which one succeeded. The getters then return stored results, except getUrl and isNfs,
 * which query the datastore.
 */
package com.ralvidex.nbr.controller.physical.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.StoragePod;

public class VmwareDatastoreHolder {
    public static final String DATASTORE_MOREF_TYPE = "Datastore";
    public static final String STORAGE_POD_MOREF_TYPE = "StoragePod";

    ManagedObjectReference mor;
    boolean isStoragePod;

    Datastore datastore;
    String datastoreName;
    StoragePod storagePod;
    String opaqueId;
    String opaqueType;

    public VmwareDatastoreHolder(String mor, ServerConnection sc) {
        try {
            this.mor = new ManagedObjectReference();
            this.mor.setType(DATASTORE_MOREF_TYPE);
            this.mor.setValue(mor);

            datastore = new Datastore(sc, this.mor);
            // getName forces a server round trip, so an ID that is not a datastore fails here and
            // drops into the catch.
            datastoreName = datastore.getName();
        } catch (Exception ex) {
            datastore = null;
        }

        if (null == datastore) {
            try {
                // The same reference object is retyped and probed again. If this also fails,
                // datastore and storagePod both stay null, isStoragePod stays false, and the
                // reference keeps the StoragePod type.
                this.mor.setType(STORAGE_POD_MOREF_TYPE);

                storagePod = new StoragePod(sc, this.mor);
                storagePod.getName();
                isStoragePod = true;
            } catch (Exception ex) {
                storagePod = null;
            }
        }
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public Datastore getDatastore() {
        return datastore;
    }

    /**
     * Set only when the datastore lookup succeeded; null for a storage pod.
     */
    public String getDatastoreName() {
        return datastoreName;
    }

    public StoragePod getStoragePod() {
        return storagePod;
    }

    public boolean isStoragePod() {
        return isStoragePod;
    }

    public String getUrl() {
        // Needs a resolved datastore; for a storage pod, datastore is null.
        return datastore.getSummary().getUrl();
    }

    public boolean isNfs() {
        return null != datastore && (datastore.getInfo() instanceof NasDatastoreInfo);
    }
}
