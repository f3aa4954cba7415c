// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

/** A disk of a VM: its size, datastore and image path on the host. */
public class VolumeDto {
    private Long id;
    private String name;
    private Long maxStorage;
    private Boolean rootVolume;
    private String deviceName;
    private DataStoreDto datastore;
    private String volumePath;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMaxStorage() {
        return maxStorage;
    }

    public void setMaxStorage(Long maxStorage) {
        this.maxStorage = maxStorage;
    }

    public Boolean getRootVolume() {
        return rootVolume;
    }

    public void setRootVolume(Boolean rootVolume) {
        this.rootVolume = rootVolume;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public DataStoreDto getDatastore() {
        return datastore;
    }

    public void setDatastore(DataStoreDto datastore) {
        this.datastore = datastore;
    }

    public String getVolumePath() {
        return volumePath;
    }

    public void setVolumePath(String volumePath) {
        this.volumePath = volumePath;
    }
}
