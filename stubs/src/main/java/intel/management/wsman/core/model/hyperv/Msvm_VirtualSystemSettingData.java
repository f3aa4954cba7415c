// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;
import intel.management.wsman.core.model.cim.CIM_SettingData;
import intel.management.wsman.core.model.cim.CIM_ResourceAllocationSettingData;
import java.util.ArrayList;
import java.util.List;

public class Msvm_VirtualSystemSettingData extends CIM_SettingData {
    private String VirtualSystemType;
    private String VirtualSystemSubType;
    private String Version;
    private String VirtualSystemIdentifier;
    private String BIOSGUID;
    private String BIOSSerialNumber;
    private String BaseBoardSerialNumber;
    private String ChassisSerialNumber;
    private String ChassisAssetTag;
    private String[] Notes;
    private Integer[] BootOrder;
    private Integer NetworkBootPreferredProtocol;
    private BigInteger LowMmioGapSize;
    private BigInteger HighMmioGapSize;
    private String[] NumaNodeTopologyArray;
    private Integer AutomaticStartupAction;
    private Integer AutomaticStartupActionSequenceNumber;
    private String AutomaticStartupActionDelay;
    private Integer AutomaticShutdownAction;
    private Integer AutomaticRecoveryAction;
    private Integer AutomaticCriticalErrorAction;
    private String AutomaticCriticalErrorActionTimeout;
    private Integer UserSnapshotType;
    private String ConfigurationDataRoot;
    private String SnapshotDataRoot;
    private Boolean SecureBootEnabled;
    private String Parent;

    public String getVirtualSystemType() {
        return VirtualSystemType;
    }

    public void setVirtualSystemType(String value) {
        this.VirtualSystemType = value;
    }

    public String getVirtualSystemSubType() {
        return VirtualSystemSubType;
    }

    public void setVirtualSystemSubType(String value) {
        this.VirtualSystemSubType = value;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String value) {
        this.Version = value;
    }

    public String getVirtualSystemIdentifier() {
        return VirtualSystemIdentifier;
    }

    public void setVirtualSystemIdentifier(String value) {
        this.VirtualSystemIdentifier = value;
    }

    public String getBIOSGUID() {
        return BIOSGUID;
    }

    public void setBIOSGUID(String value) {
        this.BIOSGUID = value;
    }

    public String getBIOSSerialNumber() {
        return BIOSSerialNumber;
    }

    public void setBIOSSerialNumber(String value) {
        this.BIOSSerialNumber = value;
    }

    public String getBaseBoardSerialNumber() {
        return BaseBoardSerialNumber;
    }

    public void setBaseBoardSerialNumber(String value) {
        this.BaseBoardSerialNumber = value;
    }

    public String getChassisSerialNumber() {
        return ChassisSerialNumber;
    }

    public void setChassisSerialNumber(String value) {
        this.ChassisSerialNumber = value;
    }

    public String getChassisAssetTag() {
        return ChassisAssetTag;
    }

    public void setChassisAssetTag(String value) {
        this.ChassisAssetTag = value;
    }

    public String[] getNotes() {
        return Notes;
    }

    public void setNotes(String[] value) {
        this.Notes = value;
    }

    public Integer[] getBootOrder() {
        return BootOrder;
    }

    public void setBootOrder(Integer[] value) {
        this.BootOrder = value;
    }

    public Integer getNetworkBootPreferredProtocol() {
        return NetworkBootPreferredProtocol;
    }

    public void setNetworkBootPreferredProtocol(Integer value) {
        this.NetworkBootPreferredProtocol = value;
    }

    public BigInteger getLowMmioGapSize() {
        return LowMmioGapSize;
    }

    public void setLowMmioGapSize(BigInteger value) {
        this.LowMmioGapSize = value;
    }

    public BigInteger getHighMmioGapSize() {
        return HighMmioGapSize;
    }

    public void setHighMmioGapSize(BigInteger value) {
        this.HighMmioGapSize = value;
    }

    public String[] getNumaNodeTopologyArray() {
        return NumaNodeTopologyArray;
    }

    public void setNumaNodeTopologyArray(String[] value) {
        this.NumaNodeTopologyArray = value;
    }

    public Integer getAutomaticStartupAction() {
        return AutomaticStartupAction;
    }

    public void setAutomaticStartupAction(Integer value) {
        this.AutomaticStartupAction = value;
    }

    public Integer getAutomaticStartupActionSequenceNumber() {
        return AutomaticStartupActionSequenceNumber;
    }

    public void setAutomaticStartupActionSequenceNumber(Integer value) {
        this.AutomaticStartupActionSequenceNumber = value;
    }

    public String getAutomaticStartupActionDelay() {
        return AutomaticStartupActionDelay;
    }

    public void setAutomaticStartupActionDelay(String value) {
        this.AutomaticStartupActionDelay = value;
    }

    public Integer getAutomaticShutdownAction() {
        return AutomaticShutdownAction;
    }

    public void setAutomaticShutdownAction(Integer value) {
        this.AutomaticShutdownAction = value;
    }

    public Integer getAutomaticRecoveryAction() {
        return AutomaticRecoveryAction;
    }

    public void setAutomaticRecoveryAction(Integer value) {
        this.AutomaticRecoveryAction = value;
    }

    public Integer getAutomaticCriticalErrorAction() {
        return AutomaticCriticalErrorAction;
    }

    public void setAutomaticCriticalErrorAction(Integer value) {
        this.AutomaticCriticalErrorAction = value;
    }

    public String getAutomaticCriticalErrorActionTimeout() {
        return AutomaticCriticalErrorActionTimeout;
    }

    public void setAutomaticCriticalErrorActionTimeout(String value) {
        this.AutomaticCriticalErrorActionTimeout = value;
    }

    public Integer getUserSnapshotType() {
        return UserSnapshotType;
    }

    public void setUserSnapshotType(Integer value) {
        this.UserSnapshotType = value;
    }

    public String getConfigurationDataRoot() {
        return ConfigurationDataRoot;
    }

    public void setConfigurationDataRoot(String value) {
        this.ConfigurationDataRoot = value;
    }

    public String getSnapshotDataRoot() {
        return SnapshotDataRoot;
    }

    public void setSnapshotDataRoot(String value) {
        this.SnapshotDataRoot = value;
    }

    public Boolean getSecureBootEnabled() {
        return SecureBootEnabled;
    }

    public void setSecureBootEnabled(Boolean value) {
        this.SecureBootEnabled = value;
    }

    public String getParent() {
        return Parent;
    }

    public void setParent(String value) {
        this.Parent = value;
    }

    /** The virtual machine that this setting (live or snapshot) belongs to. */
    private Msvm_ComputerSystem system;
    /** The connection to the host that the setting was read from. */
    private intel.management.wsman.core.system.WsmanConnection connection;
    private final List<CIM_ResourceAllocationSettingData> resources = new ArrayList<>();
    private final List<Msvm_BootSourceSettingData> bootSources = new ArrayList<>();

    public Msvm_ComputerSystem getSystem() {
        return system;
    }

    public void setSystem(Msvm_ComputerSystem system) {
        this.system = system;
    }

    public intel.management.wsman.core.system.WsmanConnection getConnection() {
        return connection;
    }

    public void setConnection(intel.management.wsman.core.system.WsmanConnection connection) {
        this.connection = connection;
    }

    /** Every device of the setting: processor, memory, controllers, drives, disks, network ports. */
    public List<CIM_ResourceAllocationSettingData> getResourceAllocationSettingData() {
        return resources;
    }

    public List<Msvm_BootSourceSettingData> getBootSourceSettingData() {
        return bootSources;
    }

    public List<Msvm_StorageAllocationSettingData> getStorageAllocationSettingData() {
        return ofType(Msvm_StorageAllocationSettingData.class);
    }

    public List<Msvm_EthernetPortAllocationSettingData> getEthernetPortAllocationSettingData() {
        return ofType(Msvm_EthernetPortAllocationSettingData.class);
    }

    public Msvm_MemorySettingData getMemorySettingData() {
        final List<Msvm_MemorySettingData> memory = ofType(Msvm_MemorySettingData.class);
        return memory.isEmpty() ? null : memory.get(0);
    }

    public Msvm_ProcessorSettingData getProcessorSettingData() {
        final List<Msvm_ProcessorSettingData> processor = ofType(Msvm_ProcessorSettingData.class);
        return processor.isEmpty() ? null : processor.get(0);
    }

    private <T> List<T> ofType(Class<T> type) {
        final List<T> result = new ArrayList<>();
        for (CIM_ResourceAllocationSettingData resource : resources) {
            if (type.isInstance(resource)) {
                result.add(type.cast(resource));
            }
        }
        return result;
    }

    public GetSummaryInformationResponse getSummaryInformation() throws intel.management.wsman.core.exception.HypervException {
        final Msvm_ProcessorSettingData processor = getProcessorSettingData();
        return new GetSummaryInformationResponse(new GetSummaryInformationResponse.SummaryInformation(
            null == system ? null : system.getGuestOperatingSystem(),
            null == processor || null == processor.getVirtualQuantity() ? 0 : processor.getVirtualQuantity().intValue()));
    }
}
