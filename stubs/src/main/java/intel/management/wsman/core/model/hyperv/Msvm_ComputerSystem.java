// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.types.InstanceId;

/** A virtual machine of the host. */
public class Msvm_ComputerSystem {
    private final InstanceId instanceId;
    private String elementName;
    private Integer enabledState = 3;
    private String guestOperatingSystem;
    private Msvm_VirtualSystemSettingData virtualSystemSettingData;
    private String timeOfLastConfigurationChange;

    public Msvm_ComputerSystem(InstanceId instanceId) {
        this.instanceId = instanceId;
    }

    public InstanceId getInstanceId() {
        return instanceId;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    /** 2 running, 3 off, 6 offline (saved), 9 paused; other values are transitions. */
    public Integer getEnabledState() {
        return enabledState;
    }

    public void setEnabledState(Integer enabledState) {
        this.enabledState = enabledState;
    }

    public String getGuestOperatingSystem() {
        return guestOperatingSystem;
    }

    public void setGuestOperatingSystem(String guestOperatingSystem) {
        this.guestOperatingSystem = guestOperatingSystem;
    }

    public Msvm_VirtualSystemSettingData getVirtualSystemSettingData() {
        return virtualSystemSettingData;
    }

    public void setVirtualSystemSettingData(Msvm_VirtualSystemSettingData virtualSystemSettingData) {
        this.virtualSystemSettingData = virtualSystemSettingData;
        if (null != virtualSystemSettingData) {
            virtualSystemSettingData.setSystem(this);
        }
        configurationChanged();
    }

    /** The time (CIM datetime) of the last change to the VM's configuration. */
    public String getTimeOfLastConfigurationChange() {
        return timeOfLastConfigurationChange;
    }

    /** Records that the configuration changed now. */
    public void configurationChanged() {
        timeOfLastConfigurationChange = java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss.SSSSSS")
            .format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)) + "+000";
    }

    public GetSummaryInformationResponse getSummaryInformation() throws HypervException {
        return null == virtualSystemSettingData ? null : virtualSystemSettingData.getSummaryInformation();
    }

    /**
     * Requests a new enabled state (2 on, 3 off, 6 saved, 9 paused). Returns 0 when the state was
     * changed; a request that the current state does not allow fails with 32775.
     */
    public int requestStateChange(int requestedState) throws HypervException {
        if (requestedState != 2 && requestedState != 3 && requestedState != 6 && requestedState != 9) {
            throw new HypervException(32773, "Invalid requested state " + requestedState);
        }
        if (requestedState == 9 && enabledState != 2) {
            throw new HypervException(32775, "The virtual machine is not running");
        }
        enabledState = requestedState;
        return 0;
    }
}
