// Stand-in for the vSphere SDK data object VirtualTPM (a plain class).
package com.vmware.vim25;

public class VirtualTPM extends VirtualDevice {
    public byte[][] endorsementKeyCertificateSigningRequest;

    public byte[][] getEndorsementKeyCertificateSigningRequest() {
        return this.endorsementKeyCertificateSigningRequest;
    }

    public void setEndorsementKeyCertificateSigningRequest(byte[][] endorsementKeyCertificateSigningRequest) {
        this.endorsementKeyCertificateSigningRequest = endorsementKeyCertificateSigningRequest;
    }

    public byte[][] endorsementKeyCertificate;

    public byte[][] getEndorsementKeyCertificate() {
        return this.endorsementKeyCertificate;
    }

    public void setEndorsementKeyCertificate(byte[][] endorsementKeyCertificate) {
        this.endorsementKeyCertificate = endorsementKeyCertificate;
    }
}
