// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;

/** The settings of one virtual hard disk file. */
public class Msvm_VirtualHardDiskSettingData {
    private String elementName;
    private String path;
    private String parentPath;
    private int type;
    private int format;
    private BigInteger maxInternalSize;
    private String virtualDiskId;

    public String getElementName() {
        return elementName;
    }

    public Msvm_VirtualHardDiskSettingData setElementName(String elementName) {
        this.elementName = elementName;
        return this;
    }

    public String getPath() {
        return path;
    }

    public Msvm_VirtualHardDiskSettingData setPath(String path) {
        this.path = path;
        return this;
    }

    public String getParentPath() {
        return parentPath;
    }

    public Msvm_VirtualHardDiskSettingData setParentPath(String parentPath) {
        this.parentPath = parentPath;
        return this;
    }

    /** 2 fixed, 3 dynamic, 4 differencing. */
    public int getType() {
        return type;
    }

    public Msvm_VirtualHardDiskSettingData setType(int type) {
        this.type = type;
        return this;
    }

    /** 2 VHD, 3 VHDX. */
    public int getFormat() {
        return format;
    }

    public Msvm_VirtualHardDiskSettingData setFormat(int format) {
        this.format = format;
        return this;
    }

    public BigInteger getMaxInternalSize() {
        return maxInternalSize;
    }

    public Msvm_VirtualHardDiskSettingData setMaxInternalSize(BigInteger maxInternalSize) {
        this.maxInternalSize = maxInternalSize;
        return this;
    }

    public String getVirtualDiskId() {
        return virtualDiskId;
    }

    public Msvm_VirtualHardDiskSettingData setVirtualDiskId(String virtualDiskId) {
        this.virtualDiskId = virtualDiskId;
        return this;
    }
}
