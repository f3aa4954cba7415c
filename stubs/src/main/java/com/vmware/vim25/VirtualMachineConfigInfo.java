// Stand-in for the vSphere SDK data object VirtualMachineConfigInfo (a plain class).
package com.vmware.vim25;

public class VirtualMachineConfigInfo extends DynamicData {
    public String name;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String version;

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String uuid;

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String instanceUuid;

    public String getInstanceUuid() {
        return this.instanceUuid;
    }

    public void setInstanceUuid(String instanceUuid) {
        this.instanceUuid = instanceUuid;
    }

    public long[] npivNodeWorldWideName;

    public long[] getNpivNodeWorldWideName() {
        return this.npivNodeWorldWideName;
    }

    public void setNpivNodeWorldWideName(long[] npivNodeWorldWideName) {
        this.npivNodeWorldWideName = npivNodeWorldWideName;
    }

    public long[] npivPortWorldWideName;

    public long[] getNpivPortWorldWideName() {
        return this.npivPortWorldWideName;
    }

    public void setNpivPortWorldWideName(long[] npivPortWorldWideName) {
        this.npivPortWorldWideName = npivPortWorldWideName;
    }

    public String npivWorldWideNameType;

    public String getNpivWorldWideNameType() {
        return this.npivWorldWideNameType;
    }

    public void setNpivWorldWideNameType(String npivWorldWideNameType) {
        this.npivWorldWideNameType = npivWorldWideNameType;
    }

    public Short npivDesiredNodeWwns;

    public Short getNpivDesiredNodeWwns() {
        return this.npivDesiredNodeWwns;
    }

    public void setNpivDesiredNodeWwns(Short npivDesiredNodeWwns) {
        this.npivDesiredNodeWwns = npivDesiredNodeWwns;
    }

    public Short npivDesiredPortWwns;

    public Short getNpivDesiredPortWwns() {
        return this.npivDesiredPortWwns;
    }

    public void setNpivDesiredPortWwns(Short npivDesiredPortWwns) {
        this.npivDesiredPortWwns = npivDesiredPortWwns;
    }

    public Boolean npivTemporaryDisabled;

    public Boolean isNpivTemporaryDisabled() {
        return this.npivTemporaryDisabled;
    }

    public void setNpivTemporaryDisabled(Boolean npivTemporaryDisabled) {
        this.npivTemporaryDisabled = npivTemporaryDisabled;
    }

    public Boolean npivOnNonRdmDisks;

    public Boolean isNpivOnNonRdmDisks() {
        return this.npivOnNonRdmDisks;
    }

    public void setNpivOnNonRdmDisks(Boolean npivOnNonRdmDisks) {
        this.npivOnNonRdmDisks = npivOnNonRdmDisks;
    }

    public String locationId;

    public String getLocationId() {
        return this.locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String guestId;

    public String getGuestId() {
        return this.guestId;
    }

    public void setGuestId(String guestId) {
        this.guestId = guestId;
    }

    public String alternateGuestName;

    public String getAlternateGuestName() {
        return this.alternateGuestName;
    }

    public void setAlternateGuestName(String alternateGuestName) {
        this.alternateGuestName = alternateGuestName;
    }

    public String annotation;

    public String getAnnotation() {
        return this.annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public VirtualMachineFileInfo files;

    public VirtualMachineFileInfo getFiles() {
        return this.files;
    }

    public void setFiles(VirtualMachineFileInfo files) {
        this.files = files;
    }

    public ToolsConfigInfo tools;

    public ToolsConfigInfo getTools() {
        return this.tools;
    }

    public void setTools(ToolsConfigInfo tools) {
        this.tools = tools;
    }

    public VirtualMachineFlagInfo flags;

    public VirtualMachineFlagInfo getFlags() {
        return this.flags;
    }

    public void setFlags(VirtualMachineFlagInfo flags) {
        this.flags = flags;
    }

    public VirtualMachineConsolePreferences consolePreferences;

    public VirtualMachineConsolePreferences getConsolePreferences() {
        return this.consolePreferences;
    }

    public void setConsolePreferences(VirtualMachineConsolePreferences consolePreferences) {
        this.consolePreferences = consolePreferences;
    }

    public ResourceAllocationInfo cpuAllocation;

    public ResourceAllocationInfo getCpuAllocation() {
        return this.cpuAllocation;
    }

    public void setCpuAllocation(ResourceAllocationInfo cpuAllocation) {
        this.cpuAllocation = cpuAllocation;
    }

    public ResourceAllocationInfo memoryAllocation;

    public ResourceAllocationInfo getMemoryAllocation() {
        return this.memoryAllocation;
    }

    public void setMemoryAllocation(ResourceAllocationInfo memoryAllocation) {
        this.memoryAllocation = memoryAllocation;
    }

    public LatencySensitivity latencySensitivity;

    public LatencySensitivity getLatencySensitivity() {
        return this.latencySensitivity;
    }

    public void setLatencySensitivity(LatencySensitivity latencySensitivity) {
        this.latencySensitivity = latencySensitivity;
    }

    public Boolean memoryHotAddEnabled;

    public Boolean isMemoryHotAddEnabled() {
        return this.memoryHotAddEnabled;
    }

    public void setMemoryHotAddEnabled(Boolean memoryHotAddEnabled) {
        this.memoryHotAddEnabled = memoryHotAddEnabled;
    }

    public Boolean cpuHotAddEnabled;

    public Boolean isCpuHotAddEnabled() {
        return this.cpuHotAddEnabled;
    }

    public void setCpuHotAddEnabled(Boolean cpuHotAddEnabled) {
        this.cpuHotAddEnabled = cpuHotAddEnabled;
    }

    public Boolean cpuHotRemoveEnabled;

    public Boolean isCpuHotRemoveEnabled() {
        return this.cpuHotRemoveEnabled;
    }

    public void setCpuHotRemoveEnabled(Boolean cpuHotRemoveEnabled) {
        this.cpuHotRemoveEnabled = cpuHotRemoveEnabled;
    }

    public VirtualMachineAffinityInfo cpuAffinity;

    public VirtualMachineAffinityInfo getCpuAffinity() {
        return this.cpuAffinity;
    }

    public void setCpuAffinity(VirtualMachineAffinityInfo cpuAffinity) {
        this.cpuAffinity = cpuAffinity;
    }

    public VirtualMachineAffinityInfo memoryAffinity;

    public VirtualMachineAffinityInfo getMemoryAffinity() {
        return this.memoryAffinity;
    }

    public void setMemoryAffinity(VirtualMachineAffinityInfo memoryAffinity) {
        this.memoryAffinity = memoryAffinity;
    }

    public VirtualMachineNetworkShaperInfo networkShaper;

    public VirtualMachineNetworkShaperInfo getNetworkShaper() {
        return this.networkShaper;
    }

    public void setNetworkShaper(VirtualMachineNetworkShaperInfo networkShaper) {
        this.networkShaper = networkShaper;
    }

    public OptionValue[] extraConfig;

    public OptionValue[] getExtraConfig() {
        return this.extraConfig;
    }

    public void setExtraConfig(OptionValue[] extraConfig) {
        this.extraConfig = extraConfig;
    }

    public String swapPlacement;

    public String getSwapPlacement() {
        return this.swapPlacement;
    }

    public void setSwapPlacement(String swapPlacement) {
        this.swapPlacement = swapPlacement;
    }

    public VirtualMachineBootOptions bootOptions;

    public VirtualMachineBootOptions getBootOptions() {
        return this.bootOptions;
    }

    public void setBootOptions(VirtualMachineBootOptions bootOptions) {
        this.bootOptions = bootOptions;
    }

    public ReplicationConfigSpec repConfig;

    public ReplicationConfigSpec getRepConfig() {
        return this.repConfig;
    }

    public void setRepConfig(ReplicationConfigSpec repConfig) {
        this.repConfig = repConfig;
    }

    public Boolean vAssertsEnabled;

    public Boolean isVAssertsEnabled() {
        return this.vAssertsEnabled;
    }

    public void setVAssertsEnabled(Boolean vAssertsEnabled) {
        this.vAssertsEnabled = vAssertsEnabled;
    }

    public Boolean changeTrackingEnabled;

    public Boolean isChangeTrackingEnabled() {
        return this.changeTrackingEnabled;
    }

    public void setChangeTrackingEnabled(Boolean changeTrackingEnabled) {
        this.changeTrackingEnabled = changeTrackingEnabled;
    }

    public String firmware;

    public String getFirmware() {
        return this.firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public Integer maxMksConnections;

    public Integer getMaxMksConnections() {
        return this.maxMksConnections;
    }

    public void setMaxMksConnections(Integer maxMksConnections) {
        this.maxMksConnections = maxMksConnections;
    }

    public Boolean guestAutoLockEnabled;

    public Boolean isGuestAutoLockEnabled() {
        return this.guestAutoLockEnabled;
    }

    public void setGuestAutoLockEnabled(Boolean guestAutoLockEnabled) {
        this.guestAutoLockEnabled = guestAutoLockEnabled;
    }

    public ManagedByInfo managedBy;

    public ManagedByInfo getManagedBy() {
        return this.managedBy;
    }

    public void setManagedBy(ManagedByInfo managedBy) {
        this.managedBy = managedBy;
    }

    public Boolean memoryReservationLockedToMax;

    public Boolean isMemoryReservationLockedToMax() {
        return this.memoryReservationLockedToMax;
    }

    public void setMemoryReservationLockedToMax(Boolean memoryReservationLockedToMax) {
        this.memoryReservationLockedToMax = memoryReservationLockedToMax;
    }

    public Boolean nestedHVEnabled;

    public Boolean isNestedHVEnabled() {
        return this.nestedHVEnabled;
    }

    public void setNestedHVEnabled(Boolean nestedHVEnabled) {
        this.nestedHVEnabled = nestedHVEnabled;
    }

    public Boolean vPMCEnabled;

    public Boolean isVPMCEnabled() {
        return this.vPMCEnabled;
    }

    public void setVPMCEnabled(Boolean vPMCEnabled) {
        this.vPMCEnabled = vPMCEnabled;
    }

    public ScheduledHardwareUpgradeInfo scheduledHardwareUpgradeInfo;

    public ScheduledHardwareUpgradeInfo getScheduledHardwareUpgradeInfo() {
        return this.scheduledHardwareUpgradeInfo;
    }

    public void setScheduledHardwareUpgradeInfo(ScheduledHardwareUpgradeInfo scheduledHardwareUpgradeInfo) {
        this.scheduledHardwareUpgradeInfo = scheduledHardwareUpgradeInfo;
    }

    public Boolean messageBusTunnelEnabled;

    public Boolean isMessageBusTunnelEnabled() {
        return this.messageBusTunnelEnabled;
    }

    public void setMessageBusTunnelEnabled(Boolean messageBusTunnelEnabled) {
        this.messageBusTunnelEnabled = messageBusTunnelEnabled;
    }

    public String migrateEncryption;

    public String getMigrateEncryption() {
        return this.migrateEncryption;
    }

    public void setMigrateEncryption(String migrateEncryption) {
        this.migrateEncryption = migrateEncryption;
    }

    public VirtualMachineSgxInfo sgxInfo;

    public VirtualMachineSgxInfo getSgxInfo() {
        return this.sgxInfo;
    }

    public void setSgxInfo(VirtualMachineSgxInfo sgxInfo) {
        this.sgxInfo = sgxInfo;
    }

    public String ftEncryptionMode;

    public String getFtEncryptionMode() {
        return this.ftEncryptionMode;
    }

    public void setFtEncryptionMode(String ftEncryptionMode) {
        this.ftEncryptionMode = ftEncryptionMode;
    }

    public VirtualMachineGuestMonitoringModeInfo guestMonitoringModeInfo;

    public VirtualMachineGuestMonitoringModeInfo getGuestMonitoringModeInfo() {
        return this.guestMonitoringModeInfo;
    }

    public void setGuestMonitoringModeInfo(VirtualMachineGuestMonitoringModeInfo guestMonitoringModeInfo) {
        this.guestMonitoringModeInfo = guestMonitoringModeInfo;
    }

    public Boolean sevEnabled;

    public Boolean isSevEnabled() {
        return this.sevEnabled;
    }

    public void setSevEnabled(Boolean sevEnabled) {
        this.sevEnabled = sevEnabled;
    }

    public Boolean pmemFailoverEnabled;

    public Boolean isPmemFailoverEnabled() {
        return this.pmemFailoverEnabled;
    }

    public void setPmemFailoverEnabled(Boolean pmemFailoverEnabled) {
        this.pmemFailoverEnabled = pmemFailoverEnabled;
    }

    public Boolean vmxStatsCollectionEnabled;

    public Boolean isVmxStatsCollectionEnabled() {
        return this.vmxStatsCollectionEnabled;
    }

    public void setVmxStatsCollectionEnabled(Boolean vmxStatsCollectionEnabled) {
        this.vmxStatsCollectionEnabled = vmxStatsCollectionEnabled;
    }

    public Long vmOpNotificationTimeout;

    public Long getVmOpNotificationTimeout() {
        return this.vmOpNotificationTimeout;
    }

    public void setVmOpNotificationTimeout(Long vmOpNotificationTimeout) {
        this.vmOpNotificationTimeout = vmOpNotificationTimeout;
    }

    public VirtualMachineVirtualDeviceSwap deviceSwap;

    public VirtualMachineVirtualDeviceSwap getDeviceSwap() {
        return this.deviceSwap;
    }

    public void setDeviceSwap(VirtualMachineVirtualDeviceSwap deviceSwap) {
        this.deviceSwap = deviceSwap;
    }

    public VirtualMachineVirtualPMem pmem;

    public VirtualMachineVirtualPMem getPmem() {
        return this.pmem;
    }

    public void setPmem(VirtualMachineVirtualPMem pmem) {
        this.pmem = pmem;
    }

    public VirtualMachineVirtualDeviceGroups deviceGroups;

    public VirtualMachineVirtualDeviceGroups getDeviceGroups() {
        return this.deviceGroups;
    }

    public void setDeviceGroups(VirtualMachineVirtualDeviceGroups deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    public Boolean fixedPassthruHotPlugEnabled;

    public Boolean isFixedPassthruHotPlugEnabled() {
        return this.fixedPassthruHotPlugEnabled;
    }

    public void setFixedPassthruHotPlugEnabled(Boolean fixedPassthruHotPlugEnabled) {
        this.fixedPassthruHotPlugEnabled = fixedPassthruHotPlugEnabled;
    }

    public boolean template;

    public boolean isTemplate() {
        return this.template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public VirtualMachineDefaultPowerOpInfo defaultPowerOps;

    public VirtualMachineDefaultPowerOpInfo getDefaultPowerOps() {
        return this.defaultPowerOps;
    }

    public void setDefaultPowerOps(VirtualMachineDefaultPowerOpInfo defaultPowerOps) {
        this.defaultPowerOps = defaultPowerOps;
    }

    public VirtualHardware hardware;

    public VirtualHardware getHardware() {
        return this.hardware;
    }

    public void setHardware(VirtualHardware hardware) {
        this.hardware = hardware;
    }

    public HostCpuIdInfo[] cpuFeatureMask;

    public HostCpuIdInfo[] getCpuFeatureMask() {
        return this.cpuFeatureMask;
    }

    public void setCpuFeatureMask(HostCpuIdInfo[] cpuFeatureMask) {
        this.cpuFeatureMask = cpuFeatureMask;
    }

    public VmConfigInfo vAppConfig;

    public VmConfigInfo getVAppConfig() {
        return this.vAppConfig;
    }

    public void setVAppConfig(VmConfigInfo vAppConfig) {
        this.vAppConfig = vAppConfig;
    }

    public CryptoKeyId keyId;

    public CryptoKeyId getKeyId() {
        return this.keyId;
    }

    public void setKeyId(CryptoKeyId keyId) {
        this.keyId = keyId;
    }

    public VirtualMachineGuestIntegrityInfo guestIntegrityInfo;

    public VirtualMachineGuestIntegrityInfo getGuestIntegrityInfo() {
        return this.guestIntegrityInfo;
    }

    public void setGuestIntegrityInfo(VirtualMachineGuestIntegrityInfo guestIntegrityInfo) {
        this.guestIntegrityInfo = guestIntegrityInfo;
    }

    public VirtualMachineForkConfigInfo forkConfigInfo;

    public VirtualMachineForkConfigInfo getForkConfigInfo() {
        return this.forkConfigInfo;
    }

    public void setForkConfigInfo(VirtualMachineForkConfigInfo forkConfigInfo) {
        this.forkConfigInfo = forkConfigInfo;
    }

    public VirtualMachineVirtualNumaInfo numaInfo;

    public VirtualMachineVirtualNumaInfo getNumaInfo() {
        return this.numaInfo;
    }

    public void setNumaInfo(VirtualMachineVirtualNumaInfo numaInfo) {
        this.numaInfo = numaInfo;
    }

    public VirtualMachineVcpuConfig[] vcpuConfig;

    public VirtualMachineVcpuConfig[] getVcpuConfig() {
        return this.vcpuConfig;
    }

    public void setVcpuConfig(VirtualMachineVcpuConfig[] vcpuConfig) {
        this.vcpuConfig = vcpuConfig;
    }

    public String changeVersion;

    public String getChangeVersion() {
        return this.changeVersion;
    }

    public void setChangeVersion(String changeVersion) {
        this.changeVersion = changeVersion;
    }

    public FaultToleranceConfigInfo ftInfo;

    public FaultToleranceConfigInfo getFtInfo() {
        return this.ftInfo;
    }

    public void setFtInfo(FaultToleranceConfigInfo ftInfo) {
        this.ftInfo = ftInfo;
    }
}
