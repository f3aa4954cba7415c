// Stand-in for the director's plug-in API.
package com.company.product.api.plugin.features.realtime.replication.model;

import java.util.List;

/** A stretch of the journal: its id, the reference point it starts from and the base disks it covers. */
public class JournalExtent {
    private String id;
    private String refId;
    private List<String> baseDiskList;

    public String getId() {
        return id;
    }

    public JournalExtent setId(String id) {
        this.id = id;
        return this;
    }

    public String getRefId() {
        return refId;
    }

    public JournalExtent setRefId(String refId) {
        this.refId = refId;
        return this;
    }

    public List<String> getBaseDiskList() {
        return baseDiskList;
    }

    public JournalExtent setBaseDiskList(List<String> baseDiskList) {
        this.baseDiskList = baseDiskList;
        return this;
    }
}
