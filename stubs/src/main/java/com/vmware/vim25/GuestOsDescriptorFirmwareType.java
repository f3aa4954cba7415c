// Stand-in for the vSphere SDK enumeration GuestOsDescriptorFirmwareType.
package com.vmware.vim25;

public enum GuestOsDescriptorFirmwareType {
    BIOS("bios"),
    EFI("efi");

    private final String val;

    GuestOsDescriptorFirmwareType(String val) {
        this.val = val;
    }

    public String value() {
        return this.val;
    }

    @Override
    public String toString() {
        return this.val;
    }
}
