/*
 * Resolves a managed-object id on a vSphere connection, first as a datastore and, failing that, as
 * a storage pod, and exposes whichever worked. The constructor reuses one ManagedObjectReference
 * and changes its type between attempts, so getMor reports the type last tried. Every failure is
 * swallowed: afterwards datastore is set, or storagePod is set with isStoragePod true, or neither
 * is set.
 */
package com.ralvidex.nbr.controller.vmware.utils;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.StoragePod;

public class DatastoreHolder {

    public static final String DATASTORE_MOREF_TYPE = "Datastore";
    public static final String STORAGE_POD_MOREF_TYPE = "StoragePod";
    ManagedObjectReference mor;
    boolean isStoragePod;
    Datastore datastore;
    String datastoreName;
    StoragePod storagePod;
    String opaqueId;
    String opaqueType;
    
    public DatastoreHolder(String mor, ServerConnection sc){
        try{
            this.mor = new ManagedObjectReference();
            this.mor.setType(DATASTORE_MOREF_TYPE);
            this.mor.setValue(mor);
            // Reading the name contacts the server, so an id that is not a datastore throws here,
            // and the catch resets datastore to null for the storage-pod attempt.
            datastore = new Datastore(sc, this.mor);
            datastoreName = datastore.getName();
        }catch (Exception ex){
            datastore = null;
        }
        if (null == datastore){
            try{
                this.mor.setType(STORAGE_POD_MOREF_TYPE);
                storagePod = new StoragePod(sc, this.mor);
                // Reading the name forces a server round trip, so an id that is not a storage pod fails here.
                storagePod.getName();
                isStoragePod = true;
            }catch (Exception ex){
                storagePod = null;
            }
        }
    }
    
    public ManagedObjectReference getMor(){
        return mor;
    }
    
    public Datastore getDatastore(){
        return datastore;
    }

    public String getDatastoreName(){
        return datastoreName;
    }
    
    public StoragePod getStoragePod(){
        return storagePod;
    }
    
    public boolean isStoragePod(){
        return isStoragePod;
    }
    
    /**
     * Call this only after the id resolved as a datastore; for a storage pod or an unresolved id,
     * datastore is null here.
     */
    public String getUrl(){
        return datastore.getSummary().getUrl();
    }
    
    public boolean isNfs(){
    	return (null != datastore) && (datastore.getInfo() instanceof NasDatastoreInfo);
    }
}
