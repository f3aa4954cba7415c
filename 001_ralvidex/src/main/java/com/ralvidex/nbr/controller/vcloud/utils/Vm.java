package com.ralvidex.nbr.controller.vcloud.utils;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.mo.VirtualMachine;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.vmware.utils.Attribute;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25.VirtualSriovEthernetCard;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.ServerConnection;
import java.rmi.RemoteException;
import java.util.UUID;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromRemotePassthroughBackingInfo;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualFloppyRemoteDeviceBackingInfo;
import com.vmware.vim25.VirtualKeyboard;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualNVMEController;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualPCIPassthrough;
import com.vmware.vim25.VirtualPS2Controller;
import com.vmware.vim25.VirtualParallelPort;
import com.vmware.vim25.VirtualParallelPortDeviceBackingInfo;
import com.vmware.vim25.VirtualPointingDevice;
import com.vmware.vim25.VirtualPrecisionClock;
import com.vmware.vim25.VirtualPrecisionClockSystemClockBackingInfo;
import com.vmware.vim25.VirtualSCSIPassthrough;
import com.vmware.vim25.VirtualSIOController;
import com.vmware.vim25.VirtualSerialPort;
import com.vmware.vim25.VirtualSerialPortDeviceBackingInfo;
import com.vmware.vim25.VirtualSoundCard;
import com.vmware.vim25.VirtualUSB;
import com.vmware.vim25.VirtualUSBRemoteHostBackingInfo;
import com.vmware.vim25.VirtualUSBUSBBackingInfo;
import com.vmware.vim25.mo.ManagedEntity;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.StorageDrsPodSelectionSpec;
import com.vmware.vim25.StoragePlacementResult;
import com.vmware.vim25.StoragePlacementSpec;
import com.vmware.vim25.StoragePlacementSpecPlacementType;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineVirtualNuma;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VmPodConfigForPlacement;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.NumVirtualCpusExceedsLimit;
import java.util.HashSet;
import java.util.Set;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.vcloud.execution.VcloudActionException.VcloudFailureReason;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostFibreChannelHba;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.SnapshotLocked;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VsanHostConfigInfo;
import com.vmware.vim25.VsanHostDiskMapInfo;
import com.vmware.vim25.VvolDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostVsanSystem;
import java.util.Collection;
import com.company.product.api.plugin.plugins.vmware.job.backup.StorageSnapshotInfo;
import com.ralvidex.nbr.controller.vmware.state.RecoveryState;
import com.ralvidex.nbr.controller.vmware.state.DiskState;
import com.vmware.vim25.VirtualEthernetCardLegacyNetworkBackingInfo;
import com.vmware.vim25.mo.Datacenter;
import org.apache.commons.lang3.builder.RecursiveToStringStyle;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualAHCIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualE1000e;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineVMCIDevice;
import com.vmware.vim25.VirtualMachineVMIROM;
import com.vmware.vim25.VirtualPCNet32;
import com.vmware.vim25.VirtualSATAController;
import com.vmware.vim25.VirtualUSBController;
import com.vmware.vim25.VirtualUSBXHCIController;
import com.vmware.vim25.VirtualVmxnet;
import com.vmware.vim25.VirtualVmxnet2;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.VirtualVmxnet3Vrdma;
import com.vmware.vim25.CryptoKeyId;
import com.vmware.vim25.ManagedObjectNotFound;

/**
 * Helper class for the vSphere VMs behind a vCloud: the VMware part's VM helper, on a
 * VcloudService, with what vCloud jobs use of it.
 */
public class Vm {

  private static final String ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX = "checkMACAddress";

  /**
   * Disk ticket
   */
  public static class DiskTicket {
    // some equal to vSphere DiskDescriptor
    // some data are filled up at transfer setup step
    private String uuid;
    private String baseFileName;
    private String latestFileName;
    /**
     * Expected to be in the form "[datastore] path", which extractTargetDatastoreName relies on.
     */
    private String targetBaseFileName; // only the root part/datastore is initialized here, rest is in the profile
    private String targetLatestFileName; // init at restore phase.

    private String baseFileUuid;  // resolved uuid is here

    private int deviceKey;
    private String changeId;
    private long capacity;
    private String label; // init: from ticket/disk info, on complete: set from virtual device label
    /**
     * Holds a device label index at first and the real controller key only after completion, so
     * the meaning depends on the phase.
     */
    private int controllerKey;  // init: device label index, on complete : controller key
    private int unitNumber;

    private String diskType; // flat, thin, etc
    private String adapterType; // IDE, scsi, etc

    // skip this disk flag
    private boolean shouldSkip;

    // some control flags - they are not intended for publicity
    private boolean shouldSkipInitialCbt;

    /**
     * Gets disk uuid for base part
     * @return uuid
     */
    public String getUuid() {
      return uuid;
    }

    public DiskTicket setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public String getBaseFileName() {
      return baseFileName;
    }

    public DiskTicket setBaseFileName(String baseFileName) {
      this.baseFileName = baseFileName;
      return this;
    }

    public String getLatestFileName() {
      return latestFileName;
    }

    public DiskTicket setLatestFileName(String latestFileName) {
      this.latestFileName = latestFileName;
      return this;
    }

    public String extractTargetDatastoreName() {
      if (null == targetBaseFileName) {
        return null;
      }
      // Takes the text between the first '[' and the first ']', so "[ds1] vm/vm.vmdk" gives "ds1".
      // If there is no ']', indexOf returns -1 and substring throws. If there is no '[', the name
      // is taken from the start of the string.
      return this.targetBaseFileName.substring(targetBaseFileName.indexOf('[') + 1, targetBaseFileName.indexOf(']'));
    }

    public String getTargetBaseFileName() {
      return targetBaseFileName;
    }

    public DiskTicket setTargetBaseFileName(String targetBaseFileName) {
      this.targetBaseFileName = targetBaseFileName;
      return this;
    }

    public String getTargetLatestFileName() {
      return targetLatestFileName;
    }

    public DiskTicket setTargetLatestFileName(String targetLatestFileName) {
      this.targetLatestFileName = targetLatestFileName;
      return this;
    }

    /**
     * ID of parent disk.
     */
    public String getBaseFileUuid() {
      return baseFileUuid;
    }

    public DiskTicket setBaseFileUuid(String baseFileUuid) {
      this.baseFileUuid = baseFileUuid;
      return this;
    }

    public int getDeviceKey() {
      return deviceKey;
    }

    public DiskTicket setDeviceKey(int key) {
      this.deviceKey = key;
      return this;
    }

    public String getChangeId() {
      return changeId;
    }

    public DiskTicket setChangeId(String changeId) {
      this.changeId = changeId;
      return this;
    }

    public long getCapacity() {
      return capacity;
    }

    public DiskTicket setCapacity(long capacity) {
      this.capacity = capacity;
      return this;
    }

    public String getLabel() {
      return label;
    }

    public DiskTicket setLabel(String label) {
      this.label = label;
      return this;
    }

    public boolean shouldSkipInitialCbt() {
      return shouldSkipInitialCbt;
    }

    public DiskTicket setShouldSkipInitialCbt(boolean shouldSkipInitialCbt) {
      this.shouldSkipInitialCbt = shouldSkipInitialCbt;
      return this;
    }

    public int getControllerKey() {
      return controllerKey;
    }

    public DiskTicket setControllerKey(int controllerKey) {
      this.controllerKey = controllerKey;
      return this;
    }

    public int getUnitNumber() {
      return unitNumber;
    }

    public DiskTicket setUnitNumber(int number) {
      this.unitNumber = number;
      return this;
    }

    public String getDiskType() {
      return diskType;
    }

    public DiskTicket setDiskType(String type) {
      this.diskType = type;
      return this;
    }

    public String getAdapterType() {
      return adapterType;
    }

    public DiskTicket setAdapterType(String type) {
      this.adapterType = type;
      return this;
    }

    public boolean shouldSkip() {
      return this.shouldSkip;
    }

    public DiskTicket setShouldSkip(boolean shouldSkip) {
      this.shouldSkip = shouldSkip;
      return this;
    }

    @Override
    public String toString() {
      return "DiskTicket{"
          + "uuid='" + uuid + '\''
          + ", baseFileName='" + baseFileName + '\''
          + ", latestFileName='" + latestFileName + '\''
          + ", targetBaseFileName='" + targetBaseFileName + '\''
          + ", targetLatestFileName='" + targetLatestFileName + '\''
          + ", baseFileUuid='" + baseFileUuid + '\''
          + ", deviceKey=" + deviceKey
          + ", changeId='" + changeId + '\''
          + ", capacity=" + capacity
          + ", label='" + label + '\''
          + ", controllerKey=" + controllerKey
          + ", unitNumber=" + unitNumber
          + ", diskType='" + diskType + '\''
          + ", adapterType='" + adapterType + '\''
          + ", shouldSkip=" + shouldSkip
          + ", shouldSkipInitialCbt=" + shouldSkipInitialCbt
          + '}';
    }
  }

  /**
   * NIC ticket
   */
  public static class NicTicket {
    private String label;
    private String mac;

    public NicTicket(String label, String mac) {
      this.label = label;
      this.mac = mac;
    }

    public String getLabel() {
      return label;
    }

    public NicTicket setLabel(String label) {
      this.label = label;
      return this;
    }

    public String getMac() {
      return mac;
    }

    public NicTicket setMac(String mac) {
      this.mac = mac;
      return this;
    }
  }

  /**
   * File ticket
   */
  public static class FileTicket {
    private String key;
    private String label;

    /**
     * hash holds the earlier value and hashNew the latest; comparing the two shows whether the
     * file changed.
     */
    private byte[] hash;
    private byte[] hashNew;

    private ByteString content;

    public FileTicket(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }

    public FileTicket setKey(String key) {
      this.key = key;
      return this;
    }

    public String getLabel() {
      return label;
    }

    public FileTicket setLabel(String label) {
      this.label = label;
      return this;
    }

    public byte[] getHash() {
      return hash;
    }

    public FileTicket setHash(byte[] hash) {
      this.hash = hash;
      return this;
    }

    public byte[] getHashNew() {
      return hashNew;
    }

    public FileTicket setHashNew(byte[] hash) {
      this.hashNew = hash;
      return this;
    }

    public ByteString getContent() {
      return content;
    }

    public FileTicket setContent(ByteString content) {
      this.content = content;
      return this;
    }

    @Override
    public String toString() {
      return "FileTicket{"
          + "key='" + key + '\''
          + ", label='" + label + '\''
          + ", hash=" + Arrays.toString(hash)
          + ", hashNew=" + Arrays.toString(hashNew)
          + ", content=" + content
          + '}';
    }
  }


  public static class OperationTicket extends com.ralvidex.nbr.controller.utils.Attribute.OperationTicket {
    private String name;
    private Map<String, String> nicsMap;
    private Map<String, String> disksMap;

    // Used for Backups
    private Map<String, DiskTicket> disksTickets;
    private List<NicTicket> nicsTickets;
    private Map<String, FileTicket> files;

    // Backup/Restore
    private VirtualMachine vm;
    // Restore only
    private String datastore;
    private String datacenter;
    private String vmFolder;
    private String host;
    private String cluster;
    private String resourcePool;
    private boolean forceThinDisks;

    private boolean generateMac; // generate new mac addresses
    private boolean versionChanged;

    private ByteString vmConfig;

    // old vm name on recovery
    private String fsVmName;

    // allow execution pause
    private IStopToken stopToken;

    // Allow to report self events (like attention message)
    private PluginEventListener eventListener;

    private boolean skipCustomUuidGeneration;

    private boolean forceReconfig;

    public OperationTicket() {
      // The ticket collections start empty rather than null, so getDiskTicket, addNic and getFiles
      // work at once. The setters may replace them with any map, including null.
      this.disksTickets = new HashMap<String, DiskTicket>();
      this.nicsTickets = new ArrayList<NicTicket>();
      this.files = new HashMap<String, FileTicket>();

      // Reconfiguration is off by default.
      setForceReconfig(false);
    }

    public String getName() {
      return name;
    }

    public OperationTicket setName(String name) {

      this.name = name;
      return this;
    }

    public Map<String, String> getNicsMap() {
      return nicsMap;
    }

    public OperationTicket setNicsMap(Map<String, String> nicsMap) {

      this.nicsMap = nicsMap;
      return this;
    }

    public Map<String, String> getDisksMap() {
      return disksMap;
    }

    public OperationTicket setDisksMap(Map<String, String> disksMap) {

      this.disksMap = disksMap;
      return this;
    }

    public Map<String, FileTicket> getFiles() {
      return files;
    }

    public OperationTicket setFiles(Map<String, FileTicket> files) {
      this.files = files;
      return this;
    }

    public VirtualMachine getVm() {
      return vm;
    }

    public OperationTicket setVm(VirtualMachine vm) {
      this.vm = vm;
      return this;
    }

    public String getDatastore() {
      return datastore;
    }

    public OperationTicket setDatastore(String datastore) {
      this.datastore = datastore;
      return this;
    }

    public String getDatacenter() {
      return datacenter;
    }

    public OperationTicket setDatacenter(String datacenter) {
      this.datacenter = datacenter;
      return this;
    }

    public String getVmFolder() {
      return vmFolder;
    }

    public OperationTicket setVmFolder(String vmFolder) {
      this.vmFolder = vmFolder;
      return this;
    }

    public String getHost() {
      return host;
    }

    public OperationTicket setHost(String host) {
      this.host = host;
      return this;
    }

    public String getCluster() {
      return cluster;
    }

    public OperationTicket setCluster(String cluster) {
      this.cluster = cluster;
      return this;
    }

    public String getResourcePool() {
      return resourcePool;
    }

    public OperationTicket setResourcePool(String resourcePool) {
      this.resourcePool = resourcePool;
      return this;
    }

    public boolean isForceThinDisks() {
      return forceThinDisks;
    }

    public OperationTicket setForceThinDisks(boolean forceThinDisks) {
      this.forceThinDisks = forceThinDisks;
      return this;
    }

    public boolean shouldGenerateMac() {
      return generateMac;
    }

    public OperationTicket setGenerateMac(boolean generateMac) {
      this.generateMac = generateMac;
      return this;
    }

    @Override
    public boolean isFullRestore() {
      // fullRestore is a field of the parent ticket; this override only narrows the setter's
      // return type so calls can be chained.
      return fullRestore;
    }

    @Override
    public OperationTicket setFullRestore(boolean fullRestore) {
      this.fullRestore = fullRestore;
      return this;
    }

    public DiskTicket getDiskTicket(String backedUpUuid) {
      // Keyed by the disk uuid from the backup. Returns null when no ticket was stored under that
      // uuid.
      return disksTickets.get(backedUpUuid);
    }

    public void setDiskTicket(String backedUpUuid, DiskTicket diskTicket) {
      // A second ticket for the same uuid replaces the first.
      disksTickets.put(backedUpUuid, diskTicket);
    }

    public Map<String, DiskTicket> getDisksTickets() {
      return disksTickets;
    }

    public OperationTicket setDisksTickets(Map<String, DiskTicket> disksTickets) {
      this.disksTickets = disksTickets;
      return this;
    }

    public IStopToken getStopToken() {
      return stopToken;
    }

    public OperationTicket setStopToken(IStopToken stopToken) {
      this.stopToken = stopToken;
      return this;
    }

    public boolean isVersionChanged() {
      return versionChanged;
    }

    public OperationTicket setVersionChanged(boolean versionChanged) {
      this.versionChanged = versionChanged;
      return this;
    }

    public boolean getForceReconfig() {
      return forceReconfig;
    }

    public OperationTicket setForceReconfig(boolean forceReconfig) {
      this.forceReconfig = forceReconfig;
      return this;
    }

    public ByteString getVmConfig() {
      return vmConfig;
    }

    public OperationTicket setVmConfig(ByteString vmConfig) {
      this.vmConfig = vmConfig;
      return this;
    }

    public List<NicTicket> getNicsTickets() {
      return nicsTickets;
    }

    public void addNic(NicTicket nicTicket) {
      // Duplicates are kept; the list keeps NICs in insertion order.
      this.nicsTickets.add(nicTicket);
    }

    public String getFsVmName() {
      return fsVmName;
    }

    public OperationTicket setFsVmName(String fsVmName) {
      this.fsVmName = fsVmName;
      return this;
    }

    public PluginEventListener getEventListener() {
      return eventListener;
    }

    public OperationTicket setEventListener(PluginEventListener eventListener) {
      this.eventListener = eventListener;
      return this;
    }

    public boolean getSkipCustomUuidGeneration() {
      return skipCustomUuidGeneration;
    }

    public OperationTicket setSkipCustomUuidGeneration(boolean skipUuid) {
      this.skipCustomUuidGeneration = skipUuid;
      return this;
    }
  }

  // Adds "ethernetN.checkMACAddress = false" unless that option is already present
  private static void injectNoCheckOption(int deviceKey, ArrayList<OptionValue> extraOptions) {
    // The device key is reduced modulo 100 to get the ethernet index, so key 4000 gives
    // "ethernet0" and key 4003 gives "ethernet3"; keys that differ by a multiple of 100 map to the
    // same option key. MessageFormat is given an int here, so a result of 1000 or more would be
    // grouped as "1,000", but modulo 100 keeps it at two digits or fewer.
    String key = MessageFormat.format("ethernet{0}.{1}", deviceKey % 100, ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX);

    // Only the exact key is matched, so an option the VM already carries is left with its value,
    // and calling this twice for the same device adds nothing the second time. A null key in the
    // list would throw here.
    if (false == extraOptions.stream().filter(val -> val.getKey().equals(key)).findFirst().isPresent()) {

      OptionValue check = new OptionValue();
      check.setKey(key);
      check.setValue("false");

      extraOptions.add(check);
    }

  }

    /**
     * Only disks whose mode starts with "independent" count; a null backing or another backing
     * type gives false.
     */
    private static boolean isIndependentDisk(VirtualDeviceBackingInfo backing) {
        if (backing instanceof VirtualDiskFlatVer1BackingInfo && ((VirtualDiskFlatVer1BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskFlatVer2BackingInfo && ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskSparseVer1BackingInfo && ((VirtualDiskSparseVer1BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskSparseVer2BackingInfo && ((VirtualDiskSparseVer2BackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskSeSparseBackingInfo && ((VirtualDiskSeSparseBackingInfo) backing).getDiskMode().startsWith("independent")
         || backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo && ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getDiskMode().startsWith("independent")) {
            return true;
        }
        return false;
    }

    /**
     * FlatVer1 and SparseVer1 backings have no change ID and give null, as does any other type.
     */
    private static String extractChangeId(VirtualDeviceBackingInfo backing) {
        if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) backing).getChangeId();
        }
        else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) backing).getChangeId();
        }
        else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) backing).getChangeId();
        }
        else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getChangeId();
        }

        return null;
    }

    /**
     * Failures to read the UUID are swallowed; null means the UUID is unknown.
     */
    protected static String extractBaseFileUuid(VirtualDeviceBackingInfo backing, String apiVersion) {
        try {
            return (String) Attribute.extractAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid", backing, apiVersion);
        }
        catch (ActionException ingore) {}
        return null;
    }

    // Walks up the parent chain of the backing and returns the file name of the base disk
    protected static String extractBaseFileName(VirtualDeviceBackingInfo backing) {
        // Each known backing type is followed through its parent until a backing with no parent is
        // found; an unknown type anywhere in the chain gives null.
        do {
            if (backing instanceof VirtualDiskFlatVer1BackingInfo) {
                if (null == ((VirtualDiskFlatVer1BackingInfo) backing).getParent()) {
                    return ((VirtualDiskFlatVer1BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskFlatVer1BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                if (null == ((VirtualDiskFlatVer2BackingInfo) backing).getParent()) {
                    return ((VirtualDiskFlatVer2BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskFlatVer2BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
                if (null == ((VirtualDiskSparseVer1BackingInfo) backing).getParent()) {
                    return ((VirtualDiskSparseVer1BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskSparseVer1BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
                if (null == ((VirtualDiskSparseVer2BackingInfo) backing).getParent()) {
                    return ((VirtualDiskSparseVer2BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskSparseVer2BackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
                if (null == ((VirtualDiskSeSparseBackingInfo) backing).getParent()) {
                    return ((VirtualDiskSeSparseBackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskSeSparseBackingInfo) backing).getParent();
                }
            }
            else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                if (null == ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getParent()) {
                    return ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getFileName();
                }
                else {
                    backing = ((VirtualDiskRawDiskMappingVer1BackingInfo) backing).getParent();
                }
            }
            else {
                return null;
            }
        }
        while (null != backing);

        return null;
    }

    /**
     * This builds a reference to a VirtualMachine from its managed-object id only, without
     * contacting the server.
     */
    public static ManagedObjectReference newMor(String vmMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setValue(vmMor);
        return mor;
    }

    public static VirtualMachine newObject(String vmMor, VcloudService service) throws ActionException {
        return new VirtualMachine(service.getServerConnection(), newMor(vmMor));
    }

    public static void uploadFiles(VirtualMachine vm, Map<String, Vm.FileTicket> files, VcloudService service) throws ActionException {
        ManagedEntity entity;
        // Walk up the inventory to the datacenter that holds the VM
        for (entity = vm.getParent(); null != entity && false == entity.getMOR().getType().equals("Datacenter"); entity = entity.getParent()) {
            ;
        }
        String folder = null;
        String datastore = null;
        String vmPath = vm.getConfig().getFiles().getVmPathName();
        // A datastore path looks like "[datastore] folder/file"
        if (false == vmPath.startsWith("[")) {
            datastore = vmPath;
            folder = vm.getName() + '/';
        } else {
            // A bracketed path such as "[ds1] vm1/vm1.vmx" gives datastore "ds1" and folder
            // "vm1/", since the +2 skips the "] " and lastIndexOf('/') + 1 keeps the trailing
            // slash. A path with no slash after the bracket yields an empty folder.
            datastore = vmPath.substring(1, vmPath.indexOf(']'));
            folder = vmPath.substring(vmPath.indexOf(']') + 2, vmPath.lastIndexOf('/') + 1);
        }
        for (Vm.FileTicket file : files.values()) {
            // Tickets with null content are skipped, so only files that carry data are uploaded,
            // each under folder + label.
            if (null != file.getContent()) {
                service.putFile(entity.getName(), datastore, folder + file.getLabel(), file.getContent());
            }
        }
    }

    /**
     * Sets the final CPU count in its own reconfiguration. A count of 0 (unchanged) or 1 (already
     * in the spec) needs no call.
     */
    private static void assignDesiredCPUs(String vmMor, VcloudService service, PluginEventListener eventListener, int desiredCPUs) {
        if (desiredCPUs == 0 || desiredCPUs == 1) return;

        try {
            VirtualMachine replica = newObject(vmMor, service);

            PluginInfoService.getService().info(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                    "Assign {0} CPUs to {1}", desiredCPUs, vmMor);
            final VirtualMachineConfigSpec cpuConfigSpec = new VirtualMachineConfigSpec();
            cpuConfigSpec.setNumCPUs(desiredCPUs);

            Task task =
                    new Task("ReconfigureVm") {
                        @Override
                        protected com.vmware.vim25.mo.Task action() throws RemoteException {
                            return replica.reconfigVM_Task(cpuConfigSpec);
                        }

                        @Override
                        protected ActionException translateException(Throwable thr, String message) {
                            if ((thr instanceof InvalidArgument) || (thr instanceof NumVirtualCpusExceedsLimit))
                                return new VcloudActionException(VcloudActionException.VcloudFailureReason.VCPUS_EXCEED_LIMIT, thr);
                            return super.translateException(thr, message);
                        }
                    };

            // A null stop token means this step cannot be cancelled through the ticket.
            task.execute(service, null);
        } catch (ActionException ex) {
            // Over-limit CPU counts also post a user notification, and the exception is logged
            // twice in that case.
            if (ex instanceof VcloudActionException && ((VcloudActionException) ex).getVcloudReason() == VcloudActionException.VcloudFailureReason.VCPUS_EXCEED_LIMIT) {
                eventListener.create(NotificationService.ID.joex129, null).post();
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK, ex);
            }

            PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK, ex);
        }
    }

    public static void destroy(String vmMor, VcloudService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), Vm.newMor(vmMor));
        new Task("DeleteVm") { 
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.destroy_Task();
            }
        }.execute(service, stopToken);
    }
 
    /**
     * Searches each level breadth-first before descending, so a match at a shallower level wins;
     * names are not unique, and the first match in this order is returned. An empty array returns
     * null.
     */
    private static VirtualMachineSnapshotTree find(VirtualMachineSnapshotTree[] snapshotsTree, String snapshotName) {
        for (VirtualMachineSnapshotTree branch: snapshotsTree)
            if (branch.name.equals(snapshotName)) {
                return branch;
            }
        VirtualMachineSnapshotTree result = null;
        for (VirtualMachineSnapshotTree branch: snapshotsTree) {
            VirtualMachineSnapshotTree[] childTree = branch.getChildSnapshotList();
            if (null != childTree && childTree.length > 0) {
                result = find(childTree, snapshotName);
                if (null != result) {
                    return result;
                }
            }
        }
        return null;
    }
 
    public static VirtualMachineSnapshotTree findSnapshot(String vmMor, String snapshotName,
            VcloudService service) {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
            // A VM without snapshots returns null rather than throwing, so callers must check the
            // result.
            if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
                PluginInfoService.getService().debug(Component.WSDK, "Snapshot is null or snapshots list is empty",
                        new Object[0]);
                return null;
            }
 
            return find(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        } catch (ActionException ex) {
            PluginInfoService.getService().error(Component.WSDK, 
                    "Unable to find snapshot with name: \"{0}\" with exception: \"{1}\"", 
                    new Object[] { snapshotName, ex.getReason() } 
            );
            // The management calls treat a snapshot that cannot be read like one not found.
            return null;
        }
    }
 
    public static void revert(String vmMor, String snapshotName, VcloudService service, IStopToken stopToken)
            throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), Vm.newMor(vmMor));
        // Unlike findSnapshot, a missing snapshot here is a SNAPSHOT_MISSING failure carrying the
        // requested name as a hint.
        if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
            throw new VcloudActionException(VcloudFailureReason.SNAPSHOT_MISSING).setHint(snapshotName);
        }
 
        VirtualMachineSnapshotTree found = find(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        if (null == found || null == found.snapshot) {
            throw new VcloudActionException(VcloudFailureReason.SNAPSHOT_MISSING).setHint(snapshotName);
        }
 
        final VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(service.getServerConnection(), found.snapshot);
        new Task("RevertVm") { 
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                // Passing null as the host reverts on the host the VM currently runs on.
                return snapshot.revertToSnapshot_Task(null);
            }
 
            // SnapshotLocked is accepted by checkException in addition to whatever the base Task
            // accepts.
            @Override
            protected boolean checkException(Throwable exception) {
                if (exception instanceof SnapshotLocked ) {
                    return true;
                }
                return super.checkException(exception);
            }
        }.execute(service, stopToken);
    }
 
    public static boolean requiresSan(String vmMor, Collection<String> datastores, boolean sanOnly,
            VcloudService service) throws ActionException {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
    
            ManagedObjectReference hostMor = vm.getRuntime().getHost();
            HostSystem host = new HostSystem(service.getServerConnection(), hostMor);
            HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();
    
            if (null == storage || null == storage.getHostBusAdapter()) {
                return false;
            }
    
            String vsanId = null;
            ArrayList<String> vsanLuns = new ArrayList<String>();
            HostVsanSystem vsanSystem = host.getHostVsanSystem();
            VsanHostConfigInfo vsan = null != vsanSystem ? vsanSystem.getConfig() : null;
            if (null != vsan && vsan.isEnabled()) {
                if (null != vsan.getClusterInfo()) {
                    // The vSAN cluster UUID is split on "-" and rebuilt into the form found at the
                    // end of a vSAN datastore URL: parts 0-2 are joined with no dash, then a dash,
                    // then parts 3-4, wrapped as "/vsan:.../". A UUID with fewer than five
                    // dash-separated parts throws ArrayIndexOutOfBoundsException, which is not
                    // caught below.
                    String[] parts = vsan.getClusterInfo().getUuid().split("-");
                    vsanId = new StringBuilder().append("/vsan:").append(parts[0])
                            .append(parts[1]).append(parts[2]).append("-").append(parts[3]).append(parts[4]).append("/")
                            .toString();
                }
                if (null != vsan.getStorageInfo() && null != vsan.getStorageInfo().getDiskMapInfo()) {
                    for (VsanHostDiskMapInfo info: vsan.getStorageInfo().getDiskMapInfo()) {
                        if (false != info.isMounted()) {
                            if (null != info.getMapping().getSsd()) {
                                HostScsiDisk disk = info.getMapping().getSsd();
                                vsanLuns.add(disk.getCanonicalName());
                            }
                            if (null != info.getMapping().getNonSsd()) {
                                for (HostScsiDisk disk: info.getMapping().getNonSsd()) {
                                    vsanLuns.add(disk.getCanonicalName());
                                }
                            }
                        }
                    }
                }
            }
    
            ArrayList<String> sanAdapters = new ArrayList<String>();
            for (HostHostBusAdapter adapter: storage.getHostBusAdapter()) {
                if (adapter instanceof HostFibreChannelHba || adapter instanceof HostInternetScsiHba) {
                    sanAdapters.add(adapter.getDevice());
                }
            }
            // With no FC or iSCSI adapter, or no SCSI LUN list, SAN transport cannot apply.
            if (sanAdapters.isEmpty() || null == storage.getScsiLun()) {
                return false;
            }
    
            ArrayList<String> extents = new ArrayList<String>();
            for (Datastore datastore: host.getDatastores()) {
                if (false == datastores.contains(datastore.getName())) {
                    continue;
                }
                DatastoreInfo ds = datastore.getInfo();
                if (ds instanceof VmfsDatastoreInfo) {
                    VmfsDatastoreInfo info = (VmfsDatastoreInfo) ds;
                    HostScsiDiskPartition[] extent = info.getVmfs().getExtent();
                    for (HostScsiDiskPartition extent1: extent) {
                        // An extent that sits on a mounted vSAN disk makes SAN transport unusable
                        // for the whole VM, so the check stops here instead of skipping that
                        // extent.
                        if (vsanLuns.contains(extent1.getDiskName())) {
                            // In SAN-only mode an unusable layout is an error the caller must see,
                            // so INVALID_ARGUMENT is thrown; the catch below rethrows only that
                            // reason.
                            if (sanOnly) {
                                throw new ActionException(FailureReason.INVALID_ARGUMENT)
                                        .setHint("vsan");
                            }
                            return false; // VSAN and SAN mode incompatible
                        }
                        extents.add(extent1.getDiskName());
                    }
                } else if (ds instanceof VvolDatastoreInfo) {
                    if (sanOnly) {
                        throw new ActionException(FailureReason.INVALID_ARGUMENT).setHint("vvol");
                    }
                    return false;
                } else {
                    // Non-VMFS, non-vVol datastores are treated as vSAN when their URL ends with
                    // the rebuilt cluster id; without vsanId this branch never rejects anything.
                    if (null != vsanId && ds instanceof DatastoreInfo && ds.getUrl().endsWith(vsanId)) {
                        if (sanOnly) {
                            throw new ActionException(FailureReason.INVALID_ARGUMENT)
                                    .setHint("vsan");
                        }
                        return false;
                    }
                }
            }
            ArrayList<String> luns = new ArrayList<String>();
            for (ScsiLun lun: storage.getScsiLun()) {
                if (extents.contains(lun.getCanonicalName())) {
                    luns.add(lun.getKey());
                }
            }
            HostScsiTopologyInterface[] topologies = storage.getScsiTopology().getAdapter();
            for (HostScsiTopologyInterface topology: topologies) {
                for (String adapter: sanAdapters) {
                    // Topology keys end with the adapter device name, so a suffix match ties a
                    // topology entry to a FC or iSCSI adapter; the break stops scanning adapters
                    // once one matched, even if it had no matching LUN.
                    if (topology.getKey().endsWith(adapter)) {
                        if (null != topology.getTarget()) {
                            for (HostScsiTopologyTarget target: topology.getTarget()) {
                                for (HostScsiTopologyLun lun: target.getLun()) {
                                    // True as soon as any LUN backing a selected VMFS extent is
                                    // reachable through a SAN adapter; datastores not in the given
                                    // collection never add extents.
                                    if (luns.contains(lun.getScsiLun())) { 
                                        return true; // Successfully found a matching datastore and SAN adapter
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (ActionException ex) {
            // Only the SAN-only rejections escape; every other ActionException is logged and the
            // method falls through to false.
            if (ex.getReason() == FailureReason.INVALID_ARGUMENT) {
                throw ex; // SAN only mode
            }
            PluginInfoService.getService().error(Component.WSDK, "Failed to check SAN support availability", ex);
        } catch (RemoteException | NullPointerException ex) {
            PluginInfoService.getService().error(Component.WSDK, "Failed to check SAN support availability", ex);
        }
        return false;
    }

    public static boolean requiresHotAdd(String vmMor, Collection<String> datastores, boolean hotAddOnly,
            VcloudService service) {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
            HostSystem host = new HostSystem(service.getServerConnection(), vm.getRuntime().getHost());
            HashSet<String> reachable = new HashSet<String>();
            for (Datastore datastore: host.getDatastores()) {
                reachable.add(datastore.getName());
            }
            // In HotAdd-only mode every requested datastore must be visible from the VM's host; an
            // empty collection yields true.
            if (hotAddOnly) {
                for (String datastore: datastores) {
                    if (false == reachable.contains(datastore)) {
                        return false;
                    }
                }
                return true;
            }
            // Otherwise one shared datastore is enough; any failure is logged and reported as
            // false.
            for (String datastore: reachable) {
                if (datastores.contains(datastore)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            PluginInfoService.getService().error(Component.WSDK, "Failed to check HotAdd support availability", ex);
        }
        return false;
    }

    public static boolean powerOn(VirtualMachine vm, VcloudService service, IStopToken stopToken) throws ActionException {
        Task task = new Task("PowerOnVm") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOnVM_Task(null);
            }
        };
        task.execute(service, stopToken);
        return task.isSuccess();
    }

    public static boolean powerOff(ManagedObjectReference vmMor, boolean fast, VcloudService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = newObject(vmMor.getValue(), service);
        Task task = new Task("PowerOffVm") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOffVM_Task();
            }
        };
        // A fast power-off uses an idle timeout of 300 and a completion timeout of 900. Otherwise
        // the Task defaults apply.
        if (fast) {
            task.setIdleTimeout(300).setCompletionTimeout(900);
        }

        task.execute(service, stopToken);
        return task.isSuccess();
    }

    private static VmwareBackup.Vm.Device.Builder backupDevice(VirtualDevice device, OperationTicket ticket, StorageSnapshotInfo storageSnapshotInfo) throws ActionException {
        VmwareBackup.Vm.Device.Builder backup = VmwareBackup.Vm.Device.newBuilder();
        backup.setType(device.getClass().getName());
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.backup(attribute, device, backup, ticket);
        }

        if (null != device.getBacking()) {
            VirtualDeviceBackingInfo backing = device.getBacking();
            VmwareBackup.Vm.Backing.Builder backupBacking = VmwareBackup.Vm.Backing.newBuilder();
            backupBacking.setType(backing.getClass().getName());
            String baseFile;
            // Only these disk backing types are treated as file-backed disks that get a disk
            // ticket. Every other backing is still recorded through BACKING_ATTRIBUTES.
            if (backing instanceof VirtualDiskFlatVer1BackingInfo || backing instanceof VirtualDiskFlatVer2BackingInfo || backing instanceof VirtualDiskSparseVer1BackingInfo || backing instanceof VirtualDiskSparseVer2BackingInfo || backing instanceof VirtualDiskSeSparseBackingInfo || backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                baseFile = extractBaseFileName((VirtualDeviceFileBackingInfo) backing);
                // With a storage snapshot, the file seen on the VM is mapped back to the original
                // base file. A null result from that mapping fails the backup instead of creating
                // a ticket under a null key.
                if (isUseStorageSnapshot(storageSnapshotInfo)) {
                    baseFile = extractOriginalBaseFile(baseFile, storageSnapshotInfo);
                }
                if (null == baseFile) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to extract base file name...");
                }

                String diskUuid = extractBaseFileUuid(backing, ticket.getApiVersion());
                // Disk tickets are looked up by base file name first. If none matches and the
                // backing has a UUID, the first ticket with the same base file UUID is reused and
                // renamed to the current base file. This keeps the disk's ticket UUID stable when
                // a disk file is renamed between runs.
                Vm.DiskTicket disk = (DiskTicket)ticket.getDisksTickets().get(baseFile);
                if (null == disk && null != diskUuid) {
                    disk = (Vm.DiskTicket) ticket.getDisksTickets().values().stream().filter((val) -> {
                        return diskUuid.equals(val.getBaseFileUuid());
                    }).findFirst().orElse(null);
                    if (null != disk) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}", new Object[]{disk.getBaseFileName(), baseFile});
                        disk.setBaseFileName(baseFile);
                    }
                }

                // Only a disk seen for the first time gets a fresh random ticket UUID, stored
                // under its base file name. Later devices with the same base file share that
                // ticket.
                if (null == disk) {
                    disk = new Vm.DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(baseFile).setBaseFileUuid(diskUuid);
                    ticket.getDisksTickets().put(baseFile, disk);
                }

                backupBacking.setDiskUuid(disk.getUuid());
            }

            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                Attribute.backup(attribute, backing, backupBacking, ticket);
            }

            backup.setBacking(backupBacking);
        }

        return backup;
    }

    private static VirtualDeviceBackingInfo restoreNicBacking(Class type, VmwareBackup.Vm.Device backup, OperationTicket ticket, VcloudService service) throws ActionException, InstantiationException, IllegalAccessException {
        NetworkHolder networkHolder = null;
        // A NIC mapping is used only if its network resolves. An unresolved mapping falls through
        // to a standard network backing below.
        if (ticket.getNicsMap().containsKey(backup.getMacAddress())) {
            networkHolder = new NetworkHolder((String) ticket.getNicsMap().get(backup.getMacAddress()), service.getServerConnection());
            if (null == networkHolder.getNetwork()) {
                networkHolder = null;
            }
        }

        if (null != networkHolder) {
            if (networkHolder.isDistributedPortgroup()) {
                VirtualEthernetCardDistributedVirtualPortBackingInfo backing = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                backing.setPort(port);
                return backing;
            }

            if (networkHolder.isOpaqueNetwork()) {
                VirtualEthernetCardOpaqueNetworkBackingInfo backing = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                backing.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                backing.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                return backing;
            }
        }

        VirtualEthernetCardNetworkBackingInfo backing = new VirtualEthernetCardNetworkBackingInfo();
        // Backing attributes are copied only when the source was already a standard network
        // backing. Other source types start fresh with auto-detect turned on.
        if (type.equals(VirtualEthernetCardNetworkBackingInfo.class)) {
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                Attribute.restore(attribute, backup.getBacking(), backing, ticket);
            }
        } else {
            backing.setUseAutoDetect(true);
        }

        if (null != networkHolder) {
            backing.setDeviceName(networkHolder.getNetwork().getName());
            backing.setNetwork(networkHolder.getMor());
        } else if (ticket.getNicsMap().containsKey(backup.getMacAddress())) {
            if (null != ticket.getNicsMap().get(backup.getMacAddress())) {
                backing.setDeviceName((String) ticket.getNicsMap().get(backup.getMacAddress()));
            } else {
                backing.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
            }
        } else {
            // A NIC with no mapping entry at all is logged and gets the placeholder device name
            // rather than failing the restore.
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Failed to get Network/DistributedVirtualPortgroup object for MOR/Network...", new Object[0]);
            backing.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
        }
        return backing;
    }

    private static VirtualDeviceBackingInfo restoreDiskBacking(Class type, VmwareBackup.Vm.Device backup, DatastoreHolder datastore, OperationTicket ticket, VcloudService service) throws ActionException, InstantiationException, IllegalAccessException {
        DiskTicket disk = ticket.getDiskTicket(backup.getBacking().getDiskUuid());
        // The byte capacity is used only when it is present and positive. Otherwise capacity comes
        // from the KB field; for example, 2048 KB gives 2097152 bytes.
        if (backup.hasCapacityInBytes() && backup.getCapacityInBytes() > 0L) {
            disk.setCapacity(backup.getCapacityInBytes());
        } else {
            disk.setCapacity(backup.getCapacityInKb() * 1024L);
        }

        disk.setDeviceKey(backup.getKey());
        VirtualDeviceFileBackingInfo backing = null;
        boolean isSparseDisk = false;
        // A known target latest file name takes priority over the backed-up type, so the disk is
        // attached as a virtual-mode RDM pointing at that file.
        if (null != disk.getTargetLatestFileName()) {
            backing = new VirtualDiskRawDiskMappingVer1BackingInfo();
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setCompatibilityMode("virtualMode");
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setDiskMode("persistent");
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setDeviceName(disk.getTargetLatestFileName());
        } else if (type.equals(VirtualDiskRawDiskMappingVer1BackingInfo.class)) {
            // A raw disk mapping from the source is not recreated as an RDM. It is restored as a
            // persistent thin flat ver2 disk, and backed-up backing attributes are not applied to
            // it.
            backing = new VirtualDiskFlatVer2BackingInfo();
            ((VirtualDiskFlatVer2BackingInfo)backing).setDiskMode("persistent");
            ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
        } else {
            // Sparse source disks (sparse ver1, sparse ver2, seSparse), or any disk when thin
            // disks are forced, become a new thin VirtualDiskFlatVer2BackingInfo. The cast in the
            // forced-thin block below relies on this, because every forced-thin path reaches that
            // block with a FlatVer2 backing.
            if (!ticket.isForceThinDisks() && !type.equals(VirtualDiskSparseVer1BackingInfo.class) && !type.equals(VirtualDiskSparseVer2BackingInfo.class) && !type.equals(VirtualDiskSeSparseBackingInfo.class)) {
                backing = (VirtualDeviceFileBackingInfo) type.newInstance();
            } else {
                // sparse disks are restored as thin flat disks
                isSparseDisk = true;
                backing = new VirtualDiskFlatVer2BackingInfo();
                ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
            }

            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                // GrainSize is skipped for sparse sources because the backing was rebuilt as flat
                // ver2. Copying the sparse grain size onto it would apply a property that only the
                // original sparse type carries.
                if (!isSparseDisk || !attribute.vmGetterName().equals("GrainSize")) {
                    Attribute.restore(attribute, backup.getBacking(), backing, ticket);
                }
            }

            if (ticket.isForceThinDisks()) {
                ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
                ((VirtualDiskFlatVer2BackingInfo)backing).setEagerlyScrub(false);
            }
        }

        // A storage pod gets an empty file name, while a plain datastore gets "[name]" with no
        // path, for example "[ds1]".
        if (datastore.isStoragePod()) {
            backing.setFileName("");
        } else {
            backing.setFileName("[" + datastore.getDatastoreName() + "]");
        }
        return backing;
    }


    private static VirtualDeviceConfigSpec restoreDevice(
            VmwareBackup.Vm.Device backup,
            OperationTicket ticket,
            HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
            ArrayList<OptionValue> extraOptions,
            VcloudService service
    ) throws ActionException {
        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

        try {
            // The device class is rebuilt by reflection from the stored type name; an unknown name
            // ends up as a DEVICE_OPERATION failure below.
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();

            // These device kinds are not recreated; returning null tells the caller to add no spec
            // for them.
            if (
                device instanceof VirtualSoundCard ||
                device instanceof VirtualSCSIPassthrough ||
                device instanceof VirtualPCIPassthrough
            ) {
                return null;
            }
            
            // Disks restore only if their normalized label is in the ticket's disk map; otherwise
            // the disk is skipped rather than failing the restore.
            if (device instanceof VirtualDisk) {
                String diskLabel = StringUtils.normalizeDiskLabel(backup.getDeviceInfo().getLabel());
                String originalFileName = ticket.getDisksMap().get(diskLabel);

                if (null == originalFileName) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk with label \"{0}\"", new Object[]{backup.getDeviceInfo().getLabel()});
                    return null;
                }

                spec.setFileOperation(
                    VirtualDeviceConfigSpecFileOperation.CREATE
                );
            } else if (
                false == ticket.isFullRestore()
                &&
                device instanceof VirtualSriovEthernetCard
            ) {
                device = new VirtualE1000();
            }

            // Device attributes are restored before the NIC and video card adjustments below,
            // which override some of them.
            for (Attribute.VmwareAttributeDescriptor attr: Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attr, backup, device, ticket);
            }

            if (device instanceof VirtualEthernetCard) {
                // Generated MACs are cleared so the server assigns new ones; an empty address is
                // required with type "generated".
                if (ticket.shouldGenerateMac()) {
                    ((VirtualEthernetCard) device).setAddressType("generated");
                    ((VirtualEthernetCard) device).setMacAddress("");
                } else if (backup.hasMacAddress()) {
                    // The backed up MAC is kept, so the address type is "manual".
                    ((VirtualEthernetCard) device).setAddressType("manual");
                    // Disable the duplicate MAC check with an extra option.
                    injectNoCheckOption(device.getKey(), extraOptions);
                } else if (
                    backup.hasAddressType()
                    &&
                    backup.getAddressType().equals("generated")
                    &&
                    service.getApiType().equals("VirtualCenter")
                ) {
                    ((VirtualEthernetCard) device).setAddressType("assigned");
                }
            } else if (device instanceof VirtualMachineVideoCard) {
                // Video cards with automatic video RAM get 4MiB of video RAM.
                VirtualMachineVideoCard videoCard = (VirtualMachineVideoCard) device;
                // isUseAutoDetect returns a Boolean and may be null, so it is checked before
                // unboxing.
                if (null != videoCard.isUseAutoDetect() && videoCard.isUseAutoDetect()) {
                    // Default 4MiB of videoram:
                    videoCard.setVideoRamSizeInKB(4096L);

                    if (backup.hasDisplays()) {
                        // With auto-detect, a backed up display count is reset to one display.
                        videoCard.setNumDisplays(1);
                    }
                }
            }

            // Set device backing
            if (backup.hasBacking()) {
                VirtualDeviceBackingInfo backing = null;
                Class<?> backingClass = Class.forName(backup.getBacking().getType());

                // Network backings are rebuilt by restoreNicBacking, which takes the ticket and
                // service to map the network on the target.
                if (
                    backingClass.equals(VirtualEthernetCardDistributedVirtualPortBackingInfo.class) ||
                    backingClass.equals(VirtualEthernetCardOpaqueNetworkBackingInfo.class) ||
                    backingClass.equals(VirtualEthernetCardLegacyNetworkBackingInfo.class) ||
                    backingClass.equals(VirtualEthernetCardNetworkBackingInfo.class)
                ) {
                    backing = restoreNicBacking(
                        backingClass,
                        backup,
                        ticket,
                        service
                    );
                } else if (device instanceof VirtualCdrom) {
                    // CD-ROM, floppy and serial port backings are replaced with remote backings
                    // with an empty device name, so no host device path from the source is reused.
                    backing = new VirtualCdromRemotePassthroughBackingInfo();
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setDeviceName("");
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setExclusive(backup.getBacking().getExclusive());
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else if (device instanceof VirtualFloppy) {
                    backing = new VirtualFloppyRemoteDeviceBackingInfo();
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing).setDeviceName("");
                    ((VirtualFloppyRemoteDeviceBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else if (device instanceof VirtualSerialPort) {
                    backing = new VirtualSerialPortDeviceBackingInfo();
                    ((VirtualSerialPortDeviceBackingInfo) backing).setDeviceName("");
                    ((VirtualSerialPortDeviceBackingInfo) backing).setUseAutoDetect(true);
                } else if (device instanceof VirtualDisk && VirtualDeviceFileBackingInfo.class.isAssignableFrom(backingClass)) {
                    // Disks are looked up by the base file UUID stored in the backup; a disk
                    // absent from the ticket is skipped.
                    DiskTicket diskTicket = ticket.getDiskTicket(
                        backup.getBacking().getDiskUuid()
                    );

                    if (null == diskTicket) {
                        PluginInfoService.getService().debug(
                            PluginInfoService.Component.WSDK, "Skipping disk with label \"{0}\" because it is not present in the operation ticket",
                            new Object[]{backup.getDeviceInfo().getLabel()}
                        );
                        return null;
                    }

                    // originalFileName is non-null because it is checked above in this function
                    DatastoreHolder datastoreHolder = new DatastoreHolder(
                        ticket.getDisksMap().get(
                            // Normalize disk's label using the same mechanism as during backup
                            // since labels may differ
                            StringUtils.normalizeDiskLabel(
                                backup.getDeviceInfo().getLabel()
                            )
                        ),
                        service.getServerConnection()
                    );

                    backing = restoreDiskBacking(backingClass, backup, datastoreHolder, ticket, service);

                    // We need to allocate disk if it is empty (fileName "")
                    String fileName = ((VirtualDeviceFileBackingInfo) backing).getFileName();
                    // An empty file name marks a disk that must be allocated; locators are grouped
                    // by datastore MOR value for a later allocation step.
                    if (fileName.isEmpty()) {
                        PodDiskLocator diskLocator = new PodDiskLocator();
                        diskLocator.setDiskId(device.getKey());
                        diskLocator.setDiskBackingInfo(backing);

                        // Creates the datastore's list on first use so later disks on the same
                        // datastore append to it.
                        if (null == disksToAllocate.get(datastoreHolder.getMor().getValue())) {
                            disksToAllocate.put(datastoreHolder.getMor().getValue(), new ArrayList<>());
                        }

                        disksToAllocate.get(datastoreHolder.getMor().getValue()).add(diskLocator);
                    }
                } else if (backingClass.equals(VirtualPrecisionClockSystemClockBackingInfo.class)) {
                    // We should proceed with null protocol for this type of backing:
                    backing = new VirtualPrecisionClockSystemClockBackingInfo();
                    ((VirtualPrecisionClockSystemClockBackingInfo) backing).setProtocol(null);
                } else {
                    // Any other backing is created from its class and filled by the backing
                    // attribute table.
                    backing = (VirtualDeviceBackingInfo) backingClass.newInstance();

                    for (Attribute.VmwareAttributeDescriptor attr: Attribute.BACKING_ATTRIBUTES) {
                        Attribute.restore(
                            attr,
                            backup.getBacking(),
                            backing,
                            ticket
                        );
                    }
                }

                // The backing is only set when the backup has one; otherwise the device keeps its
                // default.
                device.setBacking(backing);
            }

            spec.setDevice(device);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new VcloudActionException(VcloudActionException.VcloudFailureReason.DEVICE_OPERATION, e);
        }

        return spec;
    }

    /**
     * Serialises the snapshot's VM config into the ticket; always returns true, failures surface
     * as exceptions.
     */
    public static boolean backup(VirtualMachineSnapshot snapshot, OperationTicket ticket, VcloudService service, StorageSnapshotInfo storageSnapshotInfo) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());

        VmwareBackup.Vm.Builder vmBuilder = VmwareBackup.Vm.newBuilder();

        VirtualMachineConfigInfo vmConfig = snapshot.getConfig();
        VmwareBackup.Vm.Config.Builder vmConfigBuilder = VmwareBackup.Vm.Config.newBuilder();

        // Set configuration info
        vmConfigBuilder.setVersion(vmConfig.getVersion());
        vmConfigBuilder.setNumCpus(vmConfig.getHardware().getNumCPU());
        vmConfigBuilder.setMemoryMb(vmConfig.getHardware().getMemoryMB());
        vmConfigBuilder.setTemplate(vmConfig.isTemplate());

        // Version strings are compared lexically, so "5.1" passes and "5.0" does not; a two-digit
        // major such as "10.0" would compare below "5.0".
        if (ticket.getApiVersion().compareTo("5.0") > 0) {
            if (null != vmConfig.getHardware().getNumCoresPerSocket()) {
                vmConfigBuilder.setNumCoresPerSocket(vmConfig.getHardware().getNumCoresPerSocket());
            }

            if (null != vmConfig.getHardware().isVirtualICH7MPresent()) {
                vmConfigBuilder.setVirtualIch7MPresent(vmConfig.getHardware().isVirtualICH7MPresent());
            }

            if (null != vmConfig.getHardware().isVirtualSMCPresent()) {
                vmConfigBuilder.setVirtualSmcPresent(vmConfig.getHardware().isVirtualSMCPresent());
            }
        }

        if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
            if (null != vmConfig.getHardware().getSimultaneousThreads()) {
                vmConfigBuilder.setSimultaneousThreads(vmConfig.getHardware().getSimultaneousThreads());
            }

            if (null != vmConfig.getHardware().getMotherboardLayout()) {
                vmConfigBuilder.setMotherboardLayout(vmConfig.getHardware().getMotherboardLayout());
            }

            if (null != vmConfig.getNumaInfo()) {
                VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.Builder virtualNumaBuilder = VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.newBuilder();

                if (vmConfig.getNumaInfo().getCoresPerNumaNode() != null) {
                    virtualNumaBuilder.setCoresPerNumaNode(vmConfig.getNumaInfo().getCoresPerNumaNode());
                }

                if (vmConfig.getNumaInfo().isVnumaOnCpuHotaddExposed() != null) {
                    virtualNumaBuilder.setExposeVnumaOnCpuHotadd(vmConfig.getNumaInfo().isVnumaOnCpuHotaddExposed());
                }

                vmConfigBuilder.setVirtualNuma(virtualNumaBuilder);
            }
        }

        // Back up config
        for (Attribute.VmwareAttributeDescriptor attr: Attribute.VM_ATTRIBUTES) {
            Attribute.backup(attr, vmConfig, vmConfigBuilder, ticket);
        }

        // When the snapshot has no vApp config, take it from the original VM.
        if (null == vmConfig.getVAppConfig() && null != ticket.getVm()) {
            VirtualMachineConfigInfo originalVmConfig = ticket.getVm().getConfig();

            if (null != originalVmConfig.getVAppConfig()) {
                Attribute.backup(
                    Attribute.findAttribute(Attribute.VM_ATTRIBUTES, "VAppConfig"),
                    originalVmConfig,
                    vmConfigBuilder,
                    ticket
                );
            }
        }

        vmBuilder.setConfig(vmConfigBuilder);

        // Back up extra options
        VmwareBackup.Vm.ExtraOption.Builder extraOptionBuilder = VmwareBackup.Vm.ExtraOption.newBuilder();

        for (OptionValue optionValue: vmConfig.getExtraConfig()) {
            String key = optionValue.getKey();

            // These options are not backed up
            if (key.equals("ralvidex.uuid") || key.equals("dataSetsMgr.vmStoreFile")) {
                continue;
            }

            extraOptionBuilder.setName(key);

            // Non-string values leave only the name set; clear() below keeps one option's value
            // from leaking into the next.
            if (null != optionValue.getValue() && optionValue.getValue() instanceof String) {
                extraOptionBuilder.setValue((String) optionValue.getValue());
            }

            vmBuilder.addExtraOption(extraOptionBuilder);
            extraOptionBuilder.clear();
        }

        for (VirtualDevice device: vmConfig.getHardware().getDevice()) {
            vmBuilder.addDevices(
                backupDevice(device, ticket, storageSnapshotInfo)
            );

            // Put MAC-address into the operation ticket
            if (device instanceof VirtualEthernetCard) {
                // Each NIC's label and MAC are recorded in the ticket during backup.
                ticket.addNic(
                    new NicTicket(
                        device.getDeviceInfo().getLabel(),
                        ((VirtualEthernetCard) device).getMacAddress()
                    )
                );
            }
        }

        // The whole VM description is stored as protobuf bytes in the ticket.
        ticket.setVmConfig(
            vmBuilder.build().toByteString()
        );

        return true;
    }

    public static void resolveRelatedFiles(VirtualMachineSnapshot vmSnapshot, OperationTicket ticket, VcloudService service, boolean isRunFullBackup) throws ActionException {
        resolveRelatedFiles(vmSnapshot.getConfig(), ticket, service, isRunFullBackup);
    }

    /**
     * Template version of the snapshot overload above: a template has no snapshot, so its own
     * configuration is read.
     */
    public static void resolveRelatedFiles(VirtualMachine vm, OperationTicket ticket, VcloudService service, boolean isRunFullBackup) throws ActionException {
        resolveRelatedFiles(vm.getConfig(), ticket, service, isRunFullBackup);
    }

    private static void resolveRelatedFiles(VirtualMachineConfigInfo vmConfig, OperationTicket ticket, VcloudService service, boolean isRunFullBackup) throws ActionException {
        ManagedEntity mo = ticket.getVm().getParent();
        String path = null;
        String folder = null;

        // Find the datacenter
        while (null != mo && false == mo.getMOR().getType().equals("Datacenter")) {
            mo = mo.getParent();
        }

        // Take the datastore and the folder from the VM config path.
        String vmConfigLocation = vmConfig.getFiles().getVmPathName();

        if (false == vmConfigLocation.startsWith("[")) {
            // Path has no datastore prefix
            path = vmConfigLocation;
            // Without a datastore prefix the whole location is used as the datastore name and the
            // folder is assumed to be named after the VM, with a trailing slash for concatenation.
            folder = vmConfig.getName() + '/';
        } else {
            // The datastore name sits between the leading "[" and the first "]"; for "[ds1]
            // vm/vm.vmx" this yields "ds1". A "[" with no "]" makes indexOf return -1 and
            // substring throw.
            path = vmConfigLocation.substring(1, vmConfigLocation.indexOf(']'));

            if (-1 == vmConfigLocation.lastIndexOf('/')) {
                // VM files are directly in the datastore root
                folder = "";
            } else {
                // VM files are in a subfolder
                folder = vmConfigLocation.substring(
                    vmConfigLocation.indexOf(']') + 2, vmConfigLocation.lastIndexOf('/') + 1
                );
            }
        }

        // Leaves the ticket's file map unchanged when no datacenter was found, so earlier file
        // tickets survive.
        if (
            null == mo ||
            null == path ||
            null == folder
        ) return;

        HashMap<String, FileTicket> mgrFileTickets = new HashMap<String, FileTicket>();

        for (OptionValue option : vmConfig.getExtraConfig()) {
            String key = option.getKey();

            // Only file names without a slash are fetched, because the path is built as folder +
            // value; an absolute or nested value would resolve wrongly. The cast assumes these
            // option values are Strings.
            if (
                (
                    key.equals("nvram")
                    ||
                    key.equals("bios440.filename")
                    ||
                    key.equals("dataSetsMgr.diskStoreFile")
                    ||
                    key.endsWith("bios.filename")
                ) &&
                false == ((String) option.getValue()).contains("/")
            ) {
                try {
                    ByteString targetFile = service.getFile(
                        mo.getName(),
                        path,
                        folder + (String) option.getValue()
                    );

                    if (null != targetFile) {
                        FileTicket fileTicket = null;

                        // Reuse the ticket of the previous operation to tell
                        // whether this file has changed since then.
                        if (ticket.getFiles().containsKey(key)) {
                            fileTicket = ticket.getFiles().get(key);
                        } else {
                            fileTicket = new FileTicket(key);
                        }

                        byte[] hashNew = HashUtils.hash(targetFile);
                        // Content is attached only on a full backup, for a file seen for the first
                        // time, or when the hash differs from the previous operation's; otherwise
                        // the ticket carries the hash alone.
                        if (
                            isRunFullBackup ||
                            null == fileTicket.getHash() ||
                            !HashUtils.test(hashNew, fileTicket.getHash())
                        ) {
                            fileTicket.setContent(
                                targetFile
                            );
                        }

                        // Now just put it into the map of operation ticket:
                        mgrFileTickets.put(
                            key,
                            fileTicket.setLabel(
                                (String) option.getValue()
                            ).setHashNew(hashNew)
                        );
                    }
                } catch (ActionException e) {
                    // A file that cannot be read is logged and skipped; it does not fail the whole
                    // operation.
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, e);
                }
            }
        }

        // Replaces rather than merges the file map.
        ticket.setFiles(mgrFileTickets);
    }

    public static void resolveDisks(VirtualMachineSnapshot vmSnapshot, OperationTicket ticket, StorageSnapshotInfo storageSnapshotInfo) {
        resolveDisks(vmSnapshot.getServerConnection(), vmSnapshot.getConfig(), ticket, storageSnapshotInfo);
    }

    /**
     * Template version: the disks of the template's own configuration, with no storage snapshot.
     */
    public static void resolveDisks(VirtualMachine vm, OperationTicket ticket) {
        resolveDisks(vm.getServerConnection(), vm.getConfig(), ticket, null);
    }

    private static void resolveDisks(ServerConnection connection, VirtualMachineConfigInfo config, OperationTicket ticket, StorageSnapshotInfo storageSnapshotInfo) {
        String baseFile = null;
        DiskTicket diskTicket = null;
        
        // API version of the server
        String apiVersion = connection
                .getServiceInstance()
                .getServiceContent()
                .getAbout()
                .getApiVersion();

        // Go through disks and resolve their base files.
        for (VirtualDevice device: config.getHardware().getDevice()) {
            if (
                false == device instanceof VirtualDisk
                ||
                false == ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo
            ) {
                continue;
            }

            VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking();

            baseFile = extractBaseFileName(backing);

            // With a storage snapshot the base file is mapped back to the original disk's file so
            // it matches ticket keys.
            if (isUseStorageSnapshot(storageSnapshotInfo))
                baseFile = extractOriginalBaseFile(baseFile, storageSnapshotInfo);

            // Skip independent disks and disks missing from the ticket.
            if (
                null == baseFile
                ||
                isIndependentDisk(backing)
                ||
                false == ticket.getDisksMap().containsKey(baseFile)
            ) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", new Object[]{baseFile});
                continue;
            }

            // The base file UUID lets a disk be matched after its base file was renamed.
            String diskBaseFileUuid = extractBaseFileUuid(backing, apiVersion);
            diskTicket = ticket.getDiskTicket(baseFile);

            // Remap the base file name when the disk is found
            // by its UUID under another name
            if (null == diskTicket && null != diskBaseFileUuid) {
                // Takes the first ticket with the same base file UUID; if two tickets share one,
                // which is picked depends on map iteration order.
                diskTicket = ticket
                    .getDisksTickets()
                    .values()
                    .stream()
                    .filter(
                        val -> diskBaseFileUuid.equals(
                            val.getBaseFileUuid()
                        )
                    ).findFirst()
                    .orElse(null);

                if (null != diskTicket) {
                    PluginInfoService.getService().warn(
                        PluginInfoService.Component.WSDK,
                        "Remapping disk {0} -> {1}",
                        new Object[]{diskTicket.getBaseFileName(), baseFile}
                    );

                    // Rekeys nothing in the map: only the stored base file name changes, while the
                    // ticket stays under its old key.
                    diskTicket.setBaseFileName(
                        baseFile
                    );
                }
            }

            // A disk never seen before gets a fresh random UUID, so its identity differs per run
            // until the ticket is kept.
            if (null == diskTicket) {
                diskTicket = new DiskTicket()
                    .setUuid(
                        UUID.randomUUID().toString()
                    )
                    .setBaseFileName(baseFile)
                ;

                ticket.setDiskTicket(
                    baseFile,
                    diskTicket
                );
            }

            diskTicket.setLatestFileName(
                backing.getFileName()
            ).setLabel(
                device.getDeviceInfo().getLabel()
            ).setDeviceKey(
                ((VirtualDisk) device).getKey()
            ).setChangeId(
                extractChangeId(backing)
            ).setBaseFileUuid(
                diskBaseFileUuid
            );

            // Skip initial CBT for disks on NFS
            if (
                new DatastoreHolder(
                    backing.getDatastore().getValue(),
                    connection
                ).isNfs()
            ) {
                diskTicket.setShouldSkipInitialCbt(true);
            }

            // capacityInBytes is used from API 5.5 on when present; otherwise KB is scaled, e.g.
            // 2097152 KB gives 2147483648 bytes. The long multiplier avoids int overflow.
            if (
                apiVersion.compareTo("5.5") >= 0
                &&
                null != ((VirtualDisk) device).getCapacityInBytes()
            ) {
                diskTicket.setCapacity(
                    ((VirtualDisk) device).getCapacityInBytes()
                );
            } else {
                // Convert capacityInKB to capacityInBytes:
                diskTicket.setCapacity(
                    1024L * ((VirtualDisk) device).getCapacityInKB()
                );
            }
        }
    }
    
    public static void resolveLabeledDisks(
            VirtualMachineSnapshot vmSnapshot,
            HashMap<String, DiskState> resolvedLabeledDisks
    ) {
        // vCloud jobs take no storage snapshot
        resolveLabeledDisks(vmSnapshot.getServerConnection(), vmSnapshot.getConfig(), resolvedLabeledDisks, null);
    }

    /**
     * Template version: the disks of the template's own configuration, with no storage snapshot.
     */
    public static void resolveLabeledDisks(VirtualMachine vm, HashMap<String, DiskState> resolvedLabeledDisks) {
        resolveLabeledDisks(vm.getServerConnection(), vm.getConfig(), resolvedLabeledDisks, null);
    }

    private static void resolveLabeledDisks(
            ServerConnection connection,
            VirtualMachineConfigInfo config,
            HashMap<String, DiskState> resolvedLabeledDisks,
            StorageSnapshotInfo storageSnapshotInfo
    ) {
        // API version of the server
        String apiVersion = connection
                .getServiceInstance()
                .getServiceContent()
                .getAbout()
                .getApiVersion();

        // Go through disks and resolve their base files.
        for (VirtualDevice device: config.getHardware().getDevice()) {
            if (
                false == device instanceof VirtualDisk ||
                false == ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo
            ) {
                continue;
            }

            VirtualDisk virtualDisk = (VirtualDisk) device;
            VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) virtualDisk.getBacking();
            String baseFile = extractBaseFileName(backing);
            if (isUseStorageSnapshot(storageSnapshotInfo))
                baseFile = extractOriginalBaseFile(baseFile, storageSnapshotInfo);
            // Skip independent disks.
            if (
                null == baseFile ||
                isIndependentDisk(backing)
            ) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", new Object[]{baseFile});
                continue;
            }

            DiskState diskState = resolvedLabeledDisks.get(virtualDisk.getDeviceInfo().getLabel());
            // Disk states are keyed by device label, so two disks sharing a label share one state,
            // and a relabelled disk gets a new UUID.
            if (null == diskState) {
                diskState = new DiskState();
                diskState.setUuid(
                    UUID.randomUUID().toString()
                );

                resolvedLabeledDisks.put(
                    virtualDisk.getDeviceInfo().getLabel(),
                    diskState
                );
            }

            diskState.setSourceCurrent(
                backing.getFileName()
            ).setSourceBase(
                baseFile
            ).setLabel(
                virtualDisk.getDeviceInfo().getLabel()
            );
            diskState.setDeviceKey(
                virtualDisk.getKey()
            ).setChangeId(
                extractChangeId(backing)
            ).setSourceDiskUuid(
                extractBaseFileUuid(backing, apiVersion)
            );
            if (
                apiVersion.compareTo("5.5") >= 0 &&
                    null != virtualDisk.getCapacityInBytes()
            ) {
                diskState.setCapacity(
                    virtualDisk.getCapacityInBytes()
                );
            } else {
                // Convert capacityInKB to capacityInBytes:
                diskState.setCapacity(
                    1024L * virtualDisk.getCapacityInKB()
                );
            }
        }
    }

    
    /**
     * The ticket supplies name, placement, files and restore mode; vmVersion is only used when the
     * backup carries no hardware version.
     */
    public static ManagedObjectReference restore(
            String vmVersion,
            VmwareBackup.Vm backup,
            OperationTicket ticket,
            VcloudService service
    ) throws ActionException {
        
        // Set first because the extra option naming below and the 5.0 check both read the API
        // version from the ticket.
        ticket.setApiVersion(service.getApiVersion());
        
        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        
        // Captured before the VM exists because the VM is created with one CPU; this count is
        // applied after creation by assignDesiredCPUs.
        int desiredCPUs = backup.getConfig().getNumCpus();
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES)
            Attribute.restore(attribute, backup.getConfig(), config, ticket);
        
        if (null != backup.getConfig().getVersion() && !backup.getConfig().getVersion().isEmpty()) {
            config.setVersion(backup.getConfig().getVersion());
        } else {
            config.setVersion(vmVersion);
        }
        
        config.setName(StringUtils.escapeUrlChars(ticket.getName()));
        // Always one CPU at creation time; the backed-up count is applied only once the VM
        // reference is known.
        config.setNumCPUs(1);
        
        // Fall back to a default memory size when the backup reports zero.
        long memoryMb = backup.getConfig().getMemoryMb();
        if (memoryMb == 0) {
            PluginInfoService.getService().warn(
                    PluginInfoService.Component.WSDK,
                    "MemoryMB in config is 0, assigning a default value.");
            memoryMb = 2048L;
        }
        config.setMemoryMB(memoryMb);
        
        // String comparison of versions, so "5.0" and "6.7" pass but a two-digit major such as
        // "10.0" sorts below "5.0".
        if (ticket.getApiVersion().compareTo("5.0") >= 0) {
            if (backup.getConfig().hasNumCoresPerSocket())
                config.setNumCoresPerSocket(backup.getConfig().getNumCoresPerSocket());
            if (backup.getConfig().hasVirtualIch7MPresent())
                config.setVirtualICH7MPresent(backup.getConfig().getVirtualIch7MPresent());
            if (backup.getConfig().hasVirtualSmcPresent())
                config.setVirtualSMCPresent(backup.getConfig().getVirtualSmcPresent());
        }
        
        ArrayList<OptionValue> extra = new ArrayList<>();
        HashMap<String, FileTicket> files = new HashMap<>();
        for (int i = 0; i < backup.getExtraOptionCount(); i++) {
            final String key = backup.getExtraOption(i).getName();
            OptionValue option = new OptionValue();
            option.setKey(key);
            option.setValue(backup.getExtraOption(i).getValue());
            
            // The nvram file is renamed to match the new VM name rather than keeping the name from
            // the backup.
            if (key.equals("nvram")) {
                option.setValue(StringUtils.buildVmNvramName(
                        ticket.getName(), ticket.getApiVersion(), service.getApiType()));
            } else if (key.equals("dataSetsMgr.diskStoreFile")) {
                String dsdFileName = StringUtils.buildVmFsName(
                        ticket.getName(),
                        ticket.getApiVersion(),
                        service.getServiceInstance().getAboutInfo().getApiType()) + ".dsd";
                option.setValue(dsdFileName);
            } else if (key.equals("sched.swap.derivedName")
                    || key.startsWith("pciPassthru")
                    || key.startsWith("scsiPassthru")
                    || key.endsWith(".uptCompatibility")
                    || key.equals("encryption.bundle")
                    || (Cbt.testExtraOption(option.getKey()) && false == ticket.isFullRestore())
                    || (ticket.isFullRestore() && key.equals("uuid.action"))
                    || (false == ticket.isFullRestore() && (key.startsWith("hbr_filter")
                    || key.endsWith("hbr_filter.rdid")
                    || key.endsWith("hbr_filter.persistent")
                    || option.getValue().equals("hbr_filter")))) {
                continue;
            }
            
            // Only files the ticket already holds are kept, each labelled with the possibly
            // renamed option value so the upload matches the new config.
            if ((key.equals("nvram") || key.equals("bios440.filename")
                    || key.equals("dataSetsMgr.diskStoreFile") || key.endsWith("bios.filename"))
                    && ticket.getFiles().containsKey(key)) {
                files.put(key, ticket.getFiles().get(key).setLabel((String) option.getValue()));
            }
            
            extra.add(option);
        }
        
        // Every restored VM gets a fresh random identifier, so two restores of the same backup
        // never share it.
        OptionValue ralvidexUuid = new OptionValue();
        ralvidexUuid.setKey("ralvidex.uuid");
        ralvidexUuid.setValue(UUID.randomUUID().toString());
        extra.add(ralvidexUuid);
        
        // A full restore asks the server to generate a new UUID; the backed-up uuid.action was
        // skipped above so only this entry remains.
        if (ticket.isFullRestore()) {
            OptionValue uuidAction = new OptionValue();
            uuidAction.setKey("uuid.action");
            uuidAction.setValue("create");
            extra.add(uuidAction);
        }
        
        // Replaces the ticket's file map with the filtered, relabelled subset; uploadFiles later
        // reads it back from the ticket.
        ticket.setFiles(files);
        
        ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(backup.getDevicesCount());
        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();
        StringBuffer drivesLog = new StringBuffer(MessageFormat.format("Restore \"{0}\" by backup devices:[", backup.getConfig().getName()));
        int count = 0;
        for (int i = 0; i < backup.getDevicesCount(); i++) {
            // restoreDevice may return null to leave a device out, and may add disks to
            // disksToAllocate and options to extra.
            VirtualDeviceConfigSpec spec = restoreDevice(backup.getDevices(i), ticket, disksToAllocate, extra, service);
                    
            if (null != spec) {
                devices.add(spec);
                drivesLog.append("\n\t");
                drivesLog.append(MessageFormat.format("Index = {0}, {1}", count, ReflectionToStringBuilder.toString(spec.getDevice(), new RecursiveToStringStyle())));
                // count indexes only the devices that were kept, so the logged index matches the
                // position in the device change list.
                count++;
            }
        }
        drivesLog.append("\n]");
        PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, drivesLog.toString());
        
        config.setExtraConfig(extra.toArray(new OptionValue[0]));
        config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
        
        config.setFiles(new VirtualMachineFileInfo());
        final Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);
        
        final Task task;
        DatastoreHolder datastore = new DatastoreHolder(ticket.getDatastore(), service.getServerConnection());
        // Storage DRS placement is used when the target is a datastore cluster or when any disk
        // must be placed on a datastore cluster.
        if (datastore.isStoragePod() ||  false == disksToAllocate.isEmpty()) {
            StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
            if (datastore.isStoragePod()) {
                // An empty datastore path lets Storage DRS choose where the VM files go.
                config.getFiles().setVmPathName("[]");
                selectionSpec.setStoragePod(datastore.getMor());
            } else {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            }
            
            if (false == disksToAllocate.isEmpty()) {
                // One placement entry per storage pod, each listing the disks assigned to that
                // pod.
                VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
                int index = 0;
                for (String storagePod : disksToAllocate.keySet()) {
                    DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
                    placement[index] = new VmPodConfigForPlacement();
                    placement[index].setStoragePod(holder.getMor());
                    placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[] {}));
                    index++;
                }
                
                selectionSpec.setInitialVmConfig(placement);
            }
            
            StoragePlacementSpec placementSpec = new StoragePlacementSpec();
            placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
            placementSpec.setFolder(folder.getMOR());
            placementSpec.setPodSelectionSpec(selectionSpec);
            placementSpec.setConfigSpec(config);
            
            if (null != ticket.getCluster()) {
                ClusterComputeResource cluster = service.newClusterObject(ticket.getCluster());
                placementSpec.setResourcePool(cluster.getResourcePool().getMOR());
            } else if (null != ticket.getResourcePool()) {
                placementSpec.setResourcePool(VcloudService.newResourcePoolMor(ticket.getResourcePool()));
            } else {
                HostSystem host = service.newHostObject(ticket.getHost());
                placementSpec.setHost(host.getMOR());
                // Assumes the host's parent is a ComputeResource; any other parent fails the cast.
                ComputeResource computeResource = (ComputeResource) host.getParent();
                placementSpec.setResourcePool(computeResource.getResourcePool().getMOR());
            }
            
            final StorageResourceManager manager = new StorageResourceManager(
                    service.getServerConnection(),
                    service.getServiceInstance().getServiceContent().getStorageResourceManager());
            
            StoragePlacementResult placementResult = null;
            try {
                placementResult = manager.recommendDatastores(placementSpec);
            } catch (RuntimeFault ex) {
                throw Task.translateVcloudException(ex, "CreateVm[sdrs]");
            } catch (RemoteException ex) {
                throw Task.translateVcloudException(ex, "CreateVm[sdrs]");
            }
            // The first fault of the first VM is reported; if any part of that chain is null the
            // failure is reported without a message.
            if (null != placementResult.getDrsFault()) {
                try {
                    throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SDRS_FAILURE, placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
                } catch (NullPointerException ignore) {
                    throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SDRS_FAILURE);
                }
            }
            if (null == placementResult.getRecommendations() || placementResult.getRecommendations().length < 1) {
                throw new VcloudActionException(VcloudActionException.VcloudFailureReason.SDRS_FAILURE);
            }
            
            // Only the first recommendation is applied; the one-element array is what the apply
            // call takes.
            final String[] recommendation = new String[1];
            recommendation[0] = placementResult.getRecommendations()[0].getKey();
            
            task = new Task("CreateVm[sdrs]") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    return manager.applyStorageDrsRecommendation_Task(recommendation);
                }
                
                @Override
                protected Object translateResult(Object result) {
                    // Any other result type makes the restore return null, which skips the
                    // post-creation steps.
                    if (result instanceof ApplyStorageRecommendationResult)
                        return ((ApplyStorageRecommendationResult) result).getVm();
                    else
                        return null;
                }
            };
        } else {
            // Plain creation: the VM files go to the root of the named datastore.
            config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            
            final VirtualMachineConfigSpec finalConfig = config;
            Folder finalFolder = folder;
            if (null != ticket.getCluster()) {
                final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
                task = new Task("CreateVm[cluster]") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container.getResourcePool(), null);
                    }
                };
            } else if (null != ticket.getResourcePool()) {
                final ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());
                task = new Task("CreateVm[pool]") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, container, null);
                    }
                };
            } else {
                final HostSystem container = service.newHostObject(ticket.getHost());
                task = new Task("CreateVm[host]") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return finalFolder.createVM_Task(finalConfig, ((ComputeResource) container.getParent()).getResourcePool(), container);
                    }
                };
            }
        }
        
        // Blocks until the task ends; the stop token lets it be cancelled.
        ManagedObjectReference vmMor = (ManagedObjectReference) task.execute(service, ticket.getStopToken());
        if (null != vmMor) {
            // Runs before file upload and disk remapping so the VM has its backed-up CPU count.
            assignDesiredCPUs(vmMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
            
            // Tests the local map, which is the same content the ticket now holds.
            if (false == files.isEmpty()) {
                try {
                    uploadFiles(newObject(vmMor.getValue(), service), ticket.getFiles(), service);
                } catch (ActionException ex) {
                    // A failed file upload is logged and does not abort the restore; disk
                    // remapping still runs.
                    PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
                }
            }
            
            remapTargetDisks(vmMor.getValue(), ticket, service);
        }
        
        return vmMor;
    }

    /**
     * Fills the target base and latest file names of each disk ticket from the live VM, matched by
     * device key; names already set are kept.
     */
    public static void remapTargetDisks(String vmMor, OperationTicket ticket, final VcloudService service) throws ActionException {
        VirtualMachine vm = newObject(vmMor, service);
        // A freshly created VM may report no config yet, so this retries once after 15 seconds
        // before failing. An interrupt during the wait is swallowed and the retry still runs.
        if (null == vm.getConfig()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, "Empty VM config, will retry in 15s");
            try {
                Thread.sleep(15000);
            } catch (InterruptedException e) {
            }
            vm = newObject(vmMor, service);
        }
        if (null == vm.getConfig()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty VM config");
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (false != (device instanceof VirtualDisk) && false != (((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo)) {
                for (DiskTicket disk : ticket.getDisksTickets().values()) {
                    if (disk.getDeviceKey() == device.getKey()) {
                        if (null == disk.getTargetBaseFileName()) {
                            disk.setTargetBaseFileName(Vm.extractBaseFileName((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()));
                        }
                        if (null == disk.getTargetLatestFileName()) {
                            disk.setTargetLatestFileName(((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName());
                        }
                    }
                }
            }
        }
    }

    /**
     * True if any file-backed disk on the VM uses one of the given file names. Any error is logged
     * and reported as false.
     */
    public static boolean testHotAdd(String vmMor, Collection<String> disks, final VcloudService service) {
        try {
            VirtualMachineConfigInfo config = newObject(vmMor, service).getConfig();
            if (null == config) {
                return false;
            }
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo && disks.contains(((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            return false;
        }
    }

    /**
     * Detaches disks whose backing file name is in the given collection. Returns true when nothing
     * matches, and also when the VM no longer exists, since there is then nothing left to clean.
     */
    public static boolean cleanupHotAdd(String vmMor, Collection<String> disks, final VcloudService service) {
        try {
            VirtualMachine vm = newObject(vmMor, service);
            VirtualMachineConfigInfo config = vm.getConfig();
            if (null == config) {
                return false;
            }
            final ArrayList<VirtualDeviceConfigSpec> toRemove = new ArrayList<VirtualDeviceConfigSpec>();
            for (VirtualDevice device : config.getHardware().getDevice()) {
                if (false != (device instanceof VirtualDisk) && false != (((VirtualDisk) device).getBacking() instanceof VirtualDeviceFileBackingInfo) && disks.contains(((VirtualDeviceFileBackingInfo) ((VirtualDisk) device).getBacking()).getFileName())) {
                    VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                    spec.setDevice(device);
                    spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                    toRemove.add(spec);
                }
            }
            if (toRemove.isEmpty()) {
                return true;
            }
            final VirtualMachine vm2 = vm;
            Task task = new Task("CleanupHotAddDisks") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    VirtualMachineConfigSpec cleanup = new VirtualMachineConfigSpec();
                    cleanup.setDeviceChange(toRemove.toArray(new VirtualDeviceConfigSpec[0]));
                    return vm2.reconfigVM_Task(cleanup);
                }
            };
            task.execute(service, null);
            if (false == task.isSuccess()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            // A missing VM counts as already cleaned up.
            if ((Object) ex.getCause() instanceof ManagedObjectNotFound) {
                return true;
            }
            return false;
        }
    }

    /**
     * A VM counts as encrypted if it has its own key id or any flat, SE sparse or sparse disk
     * carries a key id; other backing types are not checked.
     */
    public static boolean isEncrypted(VirtualMachine vm) throws ActionException {
        if (null != vm.getConfig().getKeyId()) {
            return true;
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (false != (device instanceof VirtualDisk)) {
                CryptoKeyId key = null;
                if (((VirtualDisk) device).getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
                    key = ((VirtualDiskFlatVer2BackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                } else if (((VirtualDisk) device).getBacking() instanceof VirtualDiskSeSparseBackingInfo) {
                    key = ((VirtualDiskSeSparseBackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                } else if (((VirtualDisk) device).getBacking() instanceof VirtualDiskSparseVer2BackingInfo) {
                    key = ((VirtualDiskSparseVer2BackingInfo) ((VirtualDisk) device).getBacking()).getKeyId();
                }
                if (null != key && null != key.getKeyId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isEncrypted(String vmMor, final VcloudService service) throws ActionException {
        return isEncrypted(newObject(vmMor, service));
    }

    /**
     * Uses the given folder when it exists; a null id or a not-found error falls back to the
     * datacenter's VM folder. Other errors fail the action.
     */
    public static Folder getVmFolder(String folderMorId, String datacenterMorId, VcloudService service) throws ActionException {
        ManagedObjectReference mor = new ManagedObjectReference();
        Folder folder = null;
        // Get folder
        if (folderMorId != null) {
            try {
                mor.setType("Folder");
                mor.setValue(folderMorId);
                folder = new Folder(service.getServerConnection(), mor);
                // Any property read forces a server round trip, which fails if the reference
                // points at nothing.
                folder.getOverallStatus(); // Checking if the folder exist
            } catch (Exception ex) {
                if ((Object) ex.getCause() instanceof ManagedObjectNotFound) {
                    // folder not found - fall back to the datacenter VM folder
                    folder = null;
                } else {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
                }
            }
        }
        // Get datacenter
        if (folder == null) {
            try {
                mor.setType("Datacenter");
                mor.setValue(datacenterMorId);
                Datacenter datacenter = new Datacenter(service.getServerConnection(), mor);
                folder = datacenter.getVmFolder();
            } catch (RemoteException ex) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
            }
        }
        return folder;
    }

    private static String extractOriginalBaseFile(String baseFile, StorageSnapshotInfo storageSnapshotInfo) {
        if (baseFile != null && storageSnapshotInfo != null) {
            // map the snapshot datastore name back to the original datastore name
            return baseFile.replace(storageSnapshotInfo.getSnapshotDatastore(), storageSnapshotInfo.getOriginalDatastore());
        }
        return baseFile;
    }

    private static boolean isUseStorageSnapshot(StorageSnapshotInfo storageSnapshotInfo) {
        return storageSnapshotInfo != null;
    }

    public static boolean backup(VirtualMachine vm, OperationTicket ticket, VcloudService service) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());
        VmwareBackup.Vm.Builder backup = VmwareBackup.Vm.newBuilder();
        VirtualMachineConfigInfo sourceConfig = vm.getConfig();
        VmwareBackup.Vm.Config.Builder config = VmwareBackup.Vm.Config.newBuilder();
        config.setVersion(sourceConfig.getVersion());
        config.setNumCpus(sourceConfig.getHardware().getNumCPU());
        config.setMemoryMb(sourceConfig.getHardware().getMemoryMB());
        config.setTemplate(sourceConfig.isTemplate());
        // Strict comparison, so unlike buildConfig these fields are not captured when the API
        // version is exactly "5.0".
        if (ticket.getApiVersion().compareTo("5.0") > 0) {
            if (null != sourceConfig.getHardware().getNumCoresPerSocket()) {
                config.setNumCoresPerSocket(sourceConfig.getHardware().getNumCoresPerSocket());
            }
            if (null != sourceConfig.getHardware().isVirtualICH7MPresent()) {
                config.setVirtualIch7MPresent(sourceConfig.getHardware().isVirtualICH7MPresent());
            }
            if (null != sourceConfig.getHardware().isVirtualSMCPresent()) {
                config.setVirtualSmcPresent(sourceConfig.getHardware().isVirtualSMCPresent());
            }
        }
        if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
            if (null != sourceConfig.getHardware().getSimultaneousThreads()) {
                config.setSimultaneousThreads(sourceConfig.getHardware().getSimultaneousThreads());
            }
            if (null != sourceConfig.getHardware().getMotherboardLayout()) {
                config.setMotherboardLayout(sourceConfig.getHardware().getMotherboardLayout());
            }
            if (null != sourceConfig.getNumaInfo()) {
                VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.Builder info = VmwareBackup.Vm.Config.VirtualMachineVirtualNuma.newBuilder();
                if (sourceConfig.getNumaInfo().getCoresPerNumaNode() != null) {
                    info.setCoresPerNumaNode(sourceConfig.getNumaInfo().getCoresPerNumaNode());
                }
                if (sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed() != null) {
                    info.setExposeVnumaOnCpuHotadd(sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed());
                }
                config.setVirtualNuma(info);
            }
        }
        for (final Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
            Attribute.backup(attribute, sourceConfig, config, ticket);
        }
        // When this config has no vApp settings, such as a snapshot view, they are taken from the
        // ticket's VM so they are not lost.
        if (null == sourceConfig.getVAppConfig() && null != ticket.getVm()) {
            VirtualMachineConfigInfo vmConfig = ticket.getVm().getConfig();
            if (null != vmConfig.getVAppConfig()) {
                Attribute.backup(Attribute.findAttribute(Attribute.VM_ATTRIBUTES, "VAppConfig"), vmConfig, config, ticket);
            }
        }
        backup.setConfig(config);
        VmwareBackup.Vm.ExtraOption.Builder extra = VmwareBackup.Vm.ExtraOption.newBuilder();
        for (OptionValue option : sourceConfig.getExtraConfig()) {
            String key = option.getKey();
            // The per-build identifier and the store file pointer are not carried into the backup;
            // buildConfig writes them fresh.
            if (key.equals("ralvidex.uuid") || key.equals("dataSetsMgr.vmStoreFile")) {
                continue;
            }
            extra.setName(key);
            // Non-string values keep no value; the option is still recorded by name.
            if (null != option.getValue() && option.getValue() instanceof String) {
                extra.setValue((String)option.getValue());
            }
            backup.addExtraOption(extra);
            // The builder is reused for every option and must be cleared after each add so fields
            // do not leak into the next one.
            extra.clear();
        }
        for (VirtualDevice device :  sourceConfig.getHardware().getDevice()) {
            backup.addDevices(backupDevice(device, ticket, null));
            if (device instanceof VirtualEthernetCard) {
                // NICs are recorded with their label and MAC so they can be matched again on
                // restore.
                ticket.addNic(new NicTicket(device.getDeviceInfo().getLabel(), ((VirtualEthernetCard)device).getMacAddress()));
            }
        }
        ticket.setVmConfig(backup.build().toByteString());
        return true;
    }
}

