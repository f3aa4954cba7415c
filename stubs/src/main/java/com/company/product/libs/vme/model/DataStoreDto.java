// Stand-in for the maker's VME client library.
package com.company.product.libs.vme.model;

/** A datastore of the manager: its type and the path it is mounted from. */
public class DataStoreDto {
    private Long id;
    private String name;
    private Long zoneId;
    private DatastoreType datastoreType;
    private String externalPath;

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

    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public DatastoreType getDatastoreType() {
        return datastoreType;
    }

    public void setDatastoreType(DatastoreType datastoreType) {
        this.datastoreType = datastoreType;
    }

    public String getExternalPath() {
        return externalPath;
    }

    public void setExternalPath(String externalPath) {
        this.externalPath = externalPath;
    }

    /** The kind of a datastore, by its code. */
    public static class DatastoreType {
        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }
}
