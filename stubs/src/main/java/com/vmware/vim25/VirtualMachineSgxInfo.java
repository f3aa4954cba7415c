// Stand-in for the vSphere SDK data object VirtualMachineSgxInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineSgxInfo extends DynamicData {
    public long epcSize;

    public long getEpcSize() {
        return this.epcSize;
    }

    public void setEpcSize(long epcSize) {
        this.epcSize = epcSize;
    }

    public String flcMode;

    public String getFlcMode() {
        return this.flcMode;
    }

    public void setFlcMode(String flcMode) {
        this.flcMode = flcMode;
    }

    public String lePubKeyHash;

    public String getLePubKeyHash() {
        return this.lePubKeyHash;
    }

    public void setLePubKeyHash(String lePubKeyHash) {
        this.lePubKeyHash = lePubKeyHash;
    }

    public Boolean requireAttestation;

    public Boolean isRequireAttestation() {
        return this.requireAttestation;
    }

    public void setRequireAttestation(Boolean requireAttestation) {
        this.requireAttestation = requireAttestation;
    }
}
