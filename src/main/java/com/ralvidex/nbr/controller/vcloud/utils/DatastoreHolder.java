/*
 * Wraps a vSphere managed object reference that may name either a datastore or a storage pod, and
 * learns which by probing the server. The string constructor tries the reference as a Datastore
 * first and, only if that fails, retypes the same reference as a StoragePod and probes it. The
 * other constructor takes an already resolved datastore together with an SPBM profile spec. The
 * getters expose whichever object was resolved; getUrl needs a resolved datastore.
 */
package com.ralvidex.nbr.controller.vcloud.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.StoragePod;

/**
 * A helper class that obtains either a live Datastore or StoragePod object.
 */
public class DatastoreHolder {

    public static final String DATASTORE_MOREF_TYPE = "Datastore";
    public static final String STORAGE_POD_MOREF_TYPE = "StoragePod";

    String datastoreName;

    /*
     * Resolves the MOR as a Datastore first, then as a StoragePod
     */
    public DatastoreHolder(String datastoreMor, ServerConnection sc) {

        try {
            mor = new ManagedObjectReference();
            mor.setType(DATASTORE_MOREF_TYPE);
            mor.setValue(datastoreMor);
            datastore = new Datastore(sc, mor);
            // Reading the name is the first call that goes to the server, so a reference that is
            // not a datastore fails here and the catch clears datastore, which lets the
            // storage-pod probe run.
            datastoreName = datastore.getName();
        } catch (Exception ex) {
            datastore = null;
        }
        if (null == datastore) {
            try {
                // The same reference object is reused, keeping its value and changing only its
                // type.
                mor.setType(STORAGE_POD_MOREF_TYPE);
                storagePod = new StoragePod(sc, mor);
                // Just get some info, if it fails it wasn't a StoragePod
                storagePod.getSummary();
                // Set only after the summary read succeeds. When both probes fail, datastore,
                // storagePod and datastoreName stay null and isStoragePod stays false.
                isStoragePod=true;
            } catch (Exception ex) {
                storagePod = null;
            }
        }
    }

    /**
     * SPBM datastores and profiles
     */
    public DatastoreHolder(Datastore datastore, VirtualMachineDefinedProfileSpec spbmProfile) {
        // The reference comes from the resolved datastore, and isStoragePod keeps its default of
        // false.
        mor = datastore.getMOR();
        this.datastore = datastore;
        this.datastoreName = datastore.getName();
        this.spbmProfile = spbmProfile;
    }

    ManagedObjectReference mor;
    boolean isStoragePod;
    Datastore datastore;
    StoragePod storagePod;
    String opaqueId;
    String opaqueType;

    VirtualMachineDefinedProfileSpec spbmProfile;

    public VirtualMachineDefinedProfileSpec getSpbmProfile() {
        return spbmProfile;
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    public Datastore getDatastore() {
        return datastore;
    }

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
        // Dereferences datastore, so a holder that resolved only a storage pod throws
        // NullPointerException here.
        return datastore.getSummary().getUrl();
    }

    public boolean isNfs() {
        // Returns false for a storage pod or an unresolved holder, and true only when the
        // datastore info is the NAS kind.
        return null != datastore && datastore.getInfo() instanceof NasDatastoreInfo;
    }
}
