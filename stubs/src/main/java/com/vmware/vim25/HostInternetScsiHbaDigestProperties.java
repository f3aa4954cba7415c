// Stand-in for the vSphere SDK data object HostInternetScsiHbaDigestProperties (a plain class).
package com.vmware.vim25;

public class HostInternetScsiHbaDigestProperties extends DynamicData {
    public String headerDigestType;

    public String getHeaderDigestType() {
        return this.headerDigestType;
    }

    public void setHeaderDigestType(String headerDigestType) {
        this.headerDigestType = headerDigestType;
    }

    public Boolean headerDigestInherited;

    public Boolean isHeaderDigestInherited() {
        return this.headerDigestInherited;
    }

    public void setHeaderDigestInherited(Boolean headerDigestInherited) {
        this.headerDigestInherited = headerDigestInherited;
    }

    public String dataDigestType;

    public String getDataDigestType() {
        return this.dataDigestType;
    }

    public void setDataDigestType(String dataDigestType) {
        this.dataDigestType = dataDigestType;
    }

    public Boolean dataDigestInherited;

    public Boolean isDataDigestInherited() {
        return this.dataDigestInherited;
    }

    public void setDataDigestInherited(Boolean dataDigestInherited) {
        this.dataDigestInherited = dataDigestInherited;
    }
}
