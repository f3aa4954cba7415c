/*
 * Builds and applies vSphere VM configuration for replication, backup and restore through the
 * vim25 API. The replicate paths compare a source config (snapshot, journal or protobuf backup)
 * with an optional existing target VM. Per-device helpers append add, edit or remove specs to
 * shared lists, disk removals run in a separate reconfigure first, then the VM is created or
 * reconfigured, and finally CPUs are assigned and target disk names recorded. Backup serializes
 * config, extra options and devices into a protobuf kept on the ticket; restore and buildConfig
 * read it back. OperationTicket carries the shared state, and each entry point stores the API
 * version on it before comparing versions.
 */
package com.ralvidex.nbr.controller.vmware.utils;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.IStopToken;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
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
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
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
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException.VmwareFailureReason;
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
import com.company.product.api.plugin.plugins.vmware.job.recovery.vm.VmRecoveryJob;
import com.ralvidex.nbr.controller.vmware.job.VmwareJobTicket;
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
 * VMware VM helper class
 */
public class Vm {
  // // Class members // //

  // constants
  private static final String MEMORY_RESERVATION_LOCK_OPTION = "sched.mem.pin";
  /**
   * Managed object reference type names; the code compares against the same literals when it walks
   * parents up to a datacenter and when it builds VM or folder references.
   */
  private static final String DATACENTER_MOREF_TYPE = "Datacenter";
  private static final String FOLDER_MOREF_TYPE =  "Folder";
  private static final String VIRTUAL_MACHINE_MOREF_TYPE =  "VirtualMachine";
  private static final String NVRAM_EXTRA_OPTION =  "nvram";

  /**
   * Extra config keys for the data set store files; the disk store file is copied and renamed for
   * each target VM, while the VM store file option is dropped on backup and replication.
   */
  private static final String DSD_DATA_SET_STORE_FILE_OPTION = "dataSetsMgr.diskStoreFile";
  private static final String DSV_DATA_SET_STORE_FILE_OPTION = "dataSetsMgr.vmStoreFile";
  /**
   * Swap related extra config keys that the replication and restore paths drop or treat specially
   * rather than copy from the source.
   */
  private static final String SCHED_SWAP_DERIVED_NAME_EXTRA_OPTION = "sched.swap.derivedName";
  private static final String SCHED_SWAP_DIR_EXTRA_OPTION = "sched.swap.dir";
  private static final String SCHED_SWAP_VMX_SWAP_DIR_EXTRA_OPTION = "sched.swap.vmxSwapDir";

  /**
   * Extra config key holding a random UUID that replicate, restore and buildConfig write into each
   * target VM; replicate and replicateFromBackup reuse the target's existing value when they find
   * one.
   */
  private static final String RALVIDEX_UUID_EXTRA_OPTION = "ralvidex.uuid";
  /**
   * Prefixes and suffix of passthrough and upgrade compatibility options, which every replication
   * and restore path leaves out of the target config.
   */
  private static final String SCSI_PASSTHRU_EXTRA_OPTION_PREFIX = "scsiPassthru";
  private static final String PCI_PASSTHRU_EXTRA_OPTION_PREFIX = "pciPassthru";
  private static final String ETHERNET_PASSTHRU_EXTRA_OPTION_SUFFIX = ".uptCompatibility";
  /**
   * Option that replicateFromBackup, restore and buildConfig drop from the source options of a
   * full restore; restore and buildConfig then add it back with the value "create".
   */
  private static final String UUID_ACTION_EXTRA_OPTION = "uuid.action";

  /**
   * Suffix used by injectNoCheckOption and recordDevice to turn off the MAC address check of one
   * NIC, giving keys such as ethernet0.checkMACAddress.
   */
  private static final String ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX = "checkMACAddress";
  /**
   * Dotted form for tests on a complete key; buildConfig skips source options whose key ends like
   * this.
   */
  private static final String ETHERNET_MAC_CHECK_EXTRA_OPTION_TEST_SUFFIX = "." + ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX;

  /**
   * BIOS file option keys; a key equal to the first or ending with the second names a file in the
   * VM folder that is fetched, hashed and restored together with the VM.
   */
  private static final String BIOS440_FILENAME_EXTRA_OPTION = "bios440.filename";
  private static final String BIOS_FILENAME_EXTRA_OPTION_SUFFIX = "bios.filename";

  /**
   * Encryption and hbr_filter option keys; the encryption bundle is never copied, and restore
   * drops hbr_filter options unless it is a full restore.
   */
  private static final String ENCRYPTION_BUNDLE_EXTRA_OPTION = "encryption.bundle";
  private static final String HBR_FILTER_EXTRA_OPTION = "hbr_filter";
  private static final String HBR_FILTER_RDID_EXTRA_OPTION = "hbr_filter.rdid";
  private static final String HBR_FILTER_PERSIST_EXTRA_OPTION = "hbr_filter.persistent";

  /**
   * Disk mode given to every disk that replication and restore create, and the prefix by which
   * isIndependentDisk recognises disks to leave out.
   */
  private static final String PERSISTENT_DISK_ATTRIBUTE = "persistent";
  private static final String INDEPENDENT_DISK_PREFIX = "independent";


  /**
   * Hardware version strings; replicate and replicateFailover refuse a source version whose
   * minimum API version the target server does not reach.
   */
  public static final String VM_VERSION_7 = "vmx-07";
  public static final String VM_VERSION_8 = "vmx-08";
  public static final String VM_VERSION_9 = "vmx-09";
  public static final String VM_VERSION_10 = "vmx-10";
  public static final String VM_VERSION_11 = "vmx-11";
  public static final String VM_VERSION_13 = "vmx-13";
  public static final String VM_VERSION_14 = "vmx-14";
  public static final String VM_VERSION_17 = "vmx-17";

  /**
   * Same literal that is written inline as the NIC device name whenever a NIC is mapped to no
   * network or its mapped network cannot be resolved.
   */
  private static final String STUB_NETWORK_LABEL = "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5";

  /**
   * Disk ticket
   */
  public static class DiskTicket {
    // some equal to vSphere DiskDescriptor
    // some data are filled up at transfer setup step
    private String uuid;
    /**
     * Base file of the disk chain as returned by extractBaseFileName; on the live VM paths it is
     * also the key of this ticket in the operation ticket's map, and a UUID match can rename it.
     */
    private String baseFileName;
    /**
     * Current file of the source disk, which differs from the base file while snapshot deltas
     * exist.
     */
    private String latestFileName;
    private String targetBaseFileName; // only the root part/datastore is initialized here, rest is in the profile
    private String targetLatestFileName; // init at restore phase.

    private String baseFileUuid;  // resolved uuid is here

    /**
     * Source device key; replication removes or moves the target disk when it sits under another
     * key, and remapTargetDisks matches target disks to tickets by this key.
     */
    private int deviceKey;
    /**
     * Changed block tracking id read from the current backing by extractChangeId, or null for
     * backing kinds without one.
     */
    private String changeId;
    /**
     * Capacity in bytes, taken from capacityInBytes when the API is 5.5 or newer and the value is
     * set, otherwise from capacityInKB times 1024.
     */
    private long capacity;
    private String label; // init: from ticket/disk info, on complete: set from virtual device label
    private int controllerKey;  // init: device label index, on complete : controller key
    /**
     * Unit number on the controller, used by recordDevice to form bus keys such as scsi0:1.
     */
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
      // Returns null when no target base file has been recorded; the disk helpers then see a
      // datastore mismatch because equals(null) is false.
      if (null == targetBaseFileName) {
        return null;
      }
      // Takes the text between the first '[' and the first ']', so "[ds1] vm/disk.vmdk" yields
      // "ds1"; a name with no ']' makes substring throw.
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
    /**
     * Device label and MAC of one source NIC, recorded during backup and by enumNics.
     */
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
    /**
     * Extra config key naming the file, such as nvram; file tickets are stored in the ticket's map
     * under this key.
     */
    private String key;
    /**
     * File name inside the VM folder, replaced by the target's name when a file is renamed for the
     * target VM.
     */
    private String label;

    /**
     * Hash from an earlier run; new content is attached only when there is no such hash or the
     * newly computed one differs.
     */
    private byte[] hash;
    /**
     * Hash of the content read in this run, kept apart from hash so the earlier value is still
     * there for comparison.
     */
    private byte[] hashNew;

    /**
     * File bytes, attached only when the hash shows a change or there was no hash; uploadFiles
     * skips tickets whose content is null.
     */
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


  /**
   * Per-operation state shared by the helpers of this class; fullRestore and the API version come
   * from the parent ticket type.
   */
  public static class OperationTicket extends com.ralvidex.nbr.controller.utils.Attribute.OperationTicket {
    private String name;
    /**
     * Maps a source NIC MAC address to the target network identifier given to NetworkHolder; a key
     * with a null value sends the NIC to the stub network name.
     */
    private Map<String, String> nicsMap;
    /**
     * Maps a disk's base file name (live VM paths) or normalized label (backup paths) to the
     * target datastore or storage pod identifier; disks absent from it are skipped or removed.
     */
    private Map<String, String> disksMap;

    // Used for Backups
    private Map<String, DiskTicket> disksTickets;
    /**
     * NIC label and MAC pairs collected by backup and enumNics.
     */
    private List<NicTicket> nicsTickets;
    /**
     * File tickets keyed by extra config key, replaced as a whole by each run that resolves or
     * replicates files.
     */
    private Map<String, FileTicket> files;

    // Backup/Restore
    private VirtualMachine vm;
    // Restore only
    private String datastore;
    /**
     * Datacenter identifier; getVmFolder falls back to this datacenter's VM folder when vmFolder
     * is null or does not exist.
     */
    private String datacenter;
    /**
     * Target folder identifier, checked for existence by getVmFolder.
     */
    private String vmFolder;
    /**
     * Host identifier, used for creation and placement only when neither cluster nor resourcePool
     * is set.
     */
    private String host;
    /**
     * Cluster identifier; when set it takes precedence over resourcePool and host for VM creation
     * and Storage DRS placement.
     */
    private String cluster;
    private String resourcePool;
    /**
     * Makes newly created disks thin, and clears eager scrubbing on disks rebuilt from a backup.
     */
    private boolean forceThinDisks;

    private boolean generateMac; // generate new mac addresses
    /**
     * Set by callers; replicate reconfigures an existing VM when this is true even if nothing else
     * changed.
     */
    private boolean versionChanged;

    /**
     * Serialized protobuf backup of the VM written by the backup methods.
     */
    private ByteString vmConfig;

    // old vm name on recovery
    private String fsVmName;

    // allow execution pause
    private IStopToken stopToken;

    // Allow to report self events (like attention message)
    private PluginEventListener eventListener;

    /**
     * When true, replicate adds the custom UUID option only if the target already carries one.
     */
    private boolean skipCustomUuidGeneration;

    /**
     * Raised by helpers whenever a change needs a reconfiguration; replicate skips reconfiguring
     * an existing VM when it stays false and no other flag changed.
     */
    private boolean forceReconfig;

    /**
     * Creates the collections so helpers can add entries without null checks; nicsMap and disksMap
     * stay null until the caller sets them.
     */
    public OperationTicket() {
      this.disksTickets = new HashMap<String, DiskTicket>();
      this.nicsTickets = new ArrayList<NicTicket>();
      this.files = new HashMap<String, FileTicket>();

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

    /**
     * Reads the fullRestore field inherited from the parent ticket, which decides which extra
     * options restore keeps and whether SR-IOV cards are replaced.
     */
    @Override
    public boolean isFullRestore() {
      return fullRestore;
    }

    @Override
    public OperationTicket setFullRestore(boolean fullRestore) {
      this.fullRestore = fullRestore;
      return this;
    }

    /**
     * Looks up by the key used when the ticket was stored: the base file name on live VM paths,
     * the backed-up disk UUID on backup paths.
     */
    public DiskTicket getDiskTicket(String backedUpUuid) {
      return disksTickets.get(backedUpUuid);
    }

    public void setDiskTicket(String backedUpUuid, DiskTicket diskTicket) {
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

  /**
   * Runs every device attribute through Attribute.replicateIfNeeded and returns true only if all
   * already matched; placing the call before && keeps later attributes copied after the first
   * mismatch.
   */
  private static <T extends VirtualDevice> boolean updateVirtualDevice(
      T source, T target, OperationTicket ticket) throws ActionException {
    boolean isSame = true;
    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      isSame = Attribute.replicateIfNeeded(attribute, source, target,  target, ticket) && isSame;
    }

    return isSame;
  }

  /**
   * Backup counterpart of updateVirtualDevice: compares and copies each device attribute from the
   * protobuf device, with the same non short-circuit order.
   */
  private static <M extends MessageLite, T extends VirtualDevice> boolean updateDeviceByBackup(
      M source, T target, OperationTicket ticket) throws ActionException {
    boolean isSame = true;
    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      boolean neededRestore;
      neededRestore = Attribute.replicateByBackupIfNeeded(attribute, source, target,  target, ticket);

      isSame = neededRestore && isSame;
    }
    return isSame;
  }

  /**
   * Creates a device of the source's runtime class through its no-argument constructor and copies
   * every device attribute into it; reflection failures become DEVICE_OPERATION errors.
   */
  private static <T extends VirtualDevice> T cloneVirtualDevice(T source, Vm.OperationTicket ticket)
      throws ActionException {
    T target = null;

    try {
      target = (T)(source.getClass().newInstance());
    } catch (InstantiationException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    } catch (IllegalAccessException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    }

    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      Attribute.replicateIfNeeded(attribute, source, target, target, ticket);
    }
    return target;
  }

  /**
   * Instantiates the device class named by the backup's type string, as written by backupDevice,
   * and restores each device attribute; an unknown class name becomes DEVICE_OPERATION.
   */
  private static <M extends VmwareBackup.Vm.Device, T extends VirtualDevice> T restoreDeviceByBackup(
      M source, Vm.OperationTicket ticket) throws ActionException {
    T target = null;

    try {
      target = (T)(Class.forName(source.getType()).newInstance());
    } catch (InstantiationException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    } catch (IllegalAccessException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    } catch (ClassNotFoundException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    }

    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      Attribute.replicateByBackupIfNeeded(attribute, source, target, target, ticket);
    }
    return target;
  }

  // Adds "ethernetN.checkMACAddress = false" unless that option is already present
  private static void injectNoCheckOption(int deviceKey, ArrayList<OptionValue> extraOptions) {
    // The key keeps only the last two digits of the device key, so key 4001 gives
    // ethernet1.checkMACAddress; the value stays below 100, so MessageFormat adds no digit
    // grouping.
    String key = MessageFormat.format("ethernet{0}.{1}", deviceKey % 100, ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX);

    // Skips keys already present, so repeated calls for one NIC, or a copied source option with
    // the same key, add no duplicate.
    if (false == extraOptions.stream().filter(val -> val.getKey().equals(key)).findFirst().isPresent()) {

      OptionValue check = new OptionValue();
      check.setKey(key);
      check.setValue("false");

      extraOptions.add(check);
    }

  }


	/**
	 * Compares one source NIC with the target card of the same key and appends REMOVE, EDIT or ADD
	 * specs to devices, plus MAC check options to extraOptions; an unchanged card adds nothing.
	 * Network backings follow nicsMap: distributed portgroup, opaque network or standard network,
	 * with the stub name when the MAC maps to null or the network cannot be found.
	 */
	private static void replicateNicIfNeeded(
			VirtualEthernetCard nic,
			VirtualDevice[] targetHardware,
			OperationTicket ticket,
			ArrayList<VirtualDeviceConfigSpec> devices,
			ArrayList<OptionValue> extraOptions, VmwareService service)
			throws ActionException {
		String macAddress = nic.getMacAddress();

		NetworkHolder targetNetworkHolder = null;
		// A holder is built only for a non-null mapping; when its network lookup fails the holder
		// is dropped and the NIC is handled like one mapped to null.
		if (ticket.getNicsMap().containsKey(macAddress) && null != ticket.getNicsMap().get(macAddress) ) {
			targetNetworkHolder = new NetworkHolder(ticket.getNicsMap().get(macAddress), service.getServerConnection());
			if (null == targetNetworkHolder.getNetwork()) {
				PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
			            "Failed to get Network/DistributedVirtualPortGroup for MOR {0}", 
			            new Object[] { ticket.getNicsMap().get(macAddress)} );
				targetNetworkHolder = null;
			}
		}

		VirtualDevice targetDevice = null;
		VirtualDevice[] arrayOfDevice = targetHardware;
		// Target cards are matched by device key alone, not by MAC.
		for (VirtualDevice device : arrayOfDevice) {
			if ((device instanceof VirtualEthernetCard)
					&& (device.getKey() == nic.getKey())) {
				targetDevice = device;
				break;
			}
		}

		// A card of another class cannot be edited into the source class, so it is removed and a
		// new one added; SR-IOV sources keep a differing target, because new SR-IOV cards are
		// created as VirtualE1000 below.
		if ((null != targetDevice) && (!targetDevice.getClass().equals(nic.getClass()))
				&& !((nic instanceof VirtualSriovEthernetCard))) {
			VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
			spec.setDevice(targetDevice);
			spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
			devices.add(spec);
			targetDevice = null;
		}

		boolean isEdit = false;
		if (targetDevice != null) {
			boolean isSame = true;
			VirtualDeviceBackingInfo targetBacking = null;
			// Each branch keeps the target's backing when it already has the wanted kind and only
			// patches it, builds a fresh backing otherwise, and sets forceReconfig on any change.
			if (null != targetNetworkHolder) {
				if (targetNetworkHolder.isDistributedPortgroup()) {
					VirtualEthernetCardDistributedVirtualPortBackingInfo targetBackingExact = null;
					if ((((VirtualEthernetCard) targetDevice).getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo)) {
						targetBackingExact = (VirtualEthernetCardDistributedVirtualPortBackingInfo) ((VirtualEthernetCard) targetDevice)
								.getBacking();
						// Portgroups are compared by key; a mismatch replaces the whole port
						// connection with one holding only the portgroup key and switch UUID.
						if (!targetBackingExact.getPort().getPortgroupKey().equals(targetNetworkHolder.getPortgroup().getKey())) {
							DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
						    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
							port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
							targetBackingExact.setPort(port);
							isSame = false;
							ticket.setForceReconfig(true);
						}
					} else {
						targetBackingExact = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
						DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
					    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
						port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
						targetBackingExact.setPort(port);
						isSame = false;
						ticket.setForceReconfig(true);
					}
					targetBacking = targetBackingExact;
				} else if (targetNetworkHolder.isOpaqueNetwork()) {
					VirtualEthernetCardOpaqueNetworkBackingInfo targetBackingExact = null;
					if (((VirtualEthernetCard) targetDevice).getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
						targetBackingExact = (VirtualEthernetCardOpaqueNetworkBackingInfo) ((VirtualEthernetCard) targetDevice)
								.getBacking();
						// Both id and type must match for the opaque backing to count as
						// unchanged.
						if (!targetBackingExact.getOpaqueNetworkId().equals(targetNetworkHolder.getOpaqueNetworkId())
								|| !targetBackingExact.getOpaqueNetworkType().equals(targetNetworkHolder.getOpaqueNetworkType())) {
							targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
							targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
							isSame = false;
							ticket.setForceReconfig(true);
						}	
					} else {				
						targetBackingExact = new VirtualEthernetCardOpaqueNetworkBackingInfo();
						targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
						targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
						isSame = false;
						ticket.setForceReconfig(true);
					}
					targetBacking = targetBackingExact;
				} else {
					VirtualEthernetCardNetworkBackingInfo targetBackingExact = null;
					if ((((VirtualEthernetCard) targetDevice).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
						targetBackingExact = (VirtualEthernetCardNetworkBackingInfo) ((VirtualEthernetCard) targetDevice)
								.getBacking();
						// UseAutoDetect is copied from the source backing and counts as a change
						// when it differs.
						isSame = (Attribute.replicateIfNeeded(Attribute
								.findAttribute(Attribute.BACKING_ATTRIBUTES,
										"UseAutoDetect"), nic.getBacking(),
								targetBackingExact, targetBackingExact, ticket))
								&& (isSame);
						// Standard networks are compared by name; on a mismatch both the name and
						// the network reference are updated.
						if (!targetBackingExact.getDeviceName().equals(targetNetworkHolder.getNetwork().getName())) {
							targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
							targetBackingExact.setNetwork(targetNetworkHolder.getMor());
							isSame = false;
							ticket.setForceReconfig(true);
						}
					} else {
						targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
						targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
						targetBackingExact.setNetwork(targetNetworkHolder.getMor());
						Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
								nic.getBacking(),
								targetBackingExact,
								targetBackingExact,
								ticket);
						// A source with a standard backing passes on its passthrough mode; a
						// source on a distributed port gets auto detection enabled instead.
						if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
							targetBackingExact.setInPassthroughMode(((VirtualEthernetCardNetworkBackingInfo) nic.getBacking()).isInPassthroughMode());
						} else if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo){
							targetBackingExact.setUseAutoDetect(true);
						}
						isSame = false;
						ticket.setForceReconfig(true);						
					}
					targetBacking = targetBackingExact;
				}
			} else if (ticket.getNicsMap().containsKey(macAddress)) {
				// Reached when the MAC is mapped but no holder exists, meaning the mapped value is
				// null or its network was not found; the card moves to a standard backing named
				// after that value or the stub literal.
				targetBacking = new VirtualEthernetCardNetworkBackingInfo();
				((VirtualEthernetCardNetworkBackingInfo) targetBacking).setUseAutoDetect(true);
				if (null != ticket.getNicsMap().get(macAddress)) {
					((VirtualEthernetCardNetworkBackingInfo) targetBacking).setDeviceName(
						ticket.getNicsMap().get(macAddress));
				} else {
					((VirtualEthernetCardNetworkBackingInfo) targetBacking).setDeviceName(
						"4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");				
				}
				isSame = false;
				ticket.setForceReconfig(true);				
			}

			// The source MAC is carried over only when the target card has a generated type with
			// no address yet; the card then becomes manual and the MAC check option is added for
			// its key.
			if ((nic.getMacAddress() != null)
					&& (((VirtualEthernetCard) targetDevice).getAddressType()
							.equals("generated"))
					&& (((VirtualEthernetCard) targetDevice).getMacAddress() == null)) {
				((VirtualEthernetCard) targetDevice).setAddressType("manual");
				((VirtualEthernetCard) targetDevice).setMacAddress(nic
						.getMacAddress());
				injectNoCheckOption(nic.getKey(), extraOptions);
				isSame = false;
			}

			// Remaining device attributes are compared last; the call comes first in the
			// expression so they are copied even when a change was already found.
			isSame = (updateVirtualDevice(nic, targetDevice, ticket)) && (isSame);

			// Nothing differs, so no spec is added for this card.
			if (isSame) {
				return;
			}
			
			// targetBacking stays null when the MAC is not in nicsMap at all, so the card keeps
			// its current backing.
			if (null != targetBacking) {
				((VirtualEthernetCard) targetDevice).setBacking(targetBacking);
			}			
			
			isEdit = true;
		} else {
			// No usable target card: build the backing for a new one, then clone the source card
			// around it.
			VirtualDeviceBackingInfo targetBacking = null;
			
			if (null != targetNetworkHolder) {
				if (targetNetworkHolder.isDistributedPortgroup()) {
					VirtualEthernetCardDistributedVirtualPortBackingInfo targetBackingExact = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
					DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
				    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
					port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
					targetBackingExact.setPort(port);
					targetBacking = targetBackingExact;
				} else if (targetNetworkHolder.isOpaqueNetwork()) {
					VirtualEthernetCardOpaqueNetworkBackingInfo targetBackingExact = new VirtualEthernetCardOpaqueNetworkBackingInfo();
					targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
					targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
					targetBacking = targetBackingExact;
				} else {
					VirtualEthernetCardNetworkBackingInfo targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
					targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
					targetBackingExact.setNetwork(targetNetworkHolder.getMor());
					Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
							nic.getBacking(),
							targetBackingExact,
							targetBackingExact,
							ticket);
					if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
						targetBackingExact.setInPassthroughMode(((VirtualEthernetCardNetworkBackingInfo) nic.getBacking()).isInPassthroughMode());
					} else if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo){
						targetBackingExact.setUseAutoDetect(true);
					}
					targetBacking = targetBackingExact;
				}
			} else {
				// Without a holder the card gets the stub name with auto detection if its MAC is
				// mapped or its source backing is not a standard network; otherwise the source
				// device name, passthrough mode and UseAutoDetect are copied.
				VirtualEthernetCardNetworkBackingInfo targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
				if (ticket.getNicsMap().containsKey(macAddress)
						|| !(nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
					targetBackingExact.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
					targetBackingExact.setUseAutoDetect(true);
				} else {
					targetBackingExact.setDeviceName(((VirtualDeviceDeviceBackingInfo) nic.getBacking()).getDeviceName());
					targetBackingExact.setInPassthroughMode(((VirtualEthernetCardNetworkBackingInfo) nic.getBacking()).isInPassthroughMode());
					Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
							nic.getBacking(),
							targetBackingExact,
							targetBackingExact,
							ticket);
				}
				targetBacking = targetBackingExact;
			}
						
			// SR-IOV cards are not recreated as such; a plain VirtualE1000 without a MAC takes
			// their place and so gets a generated address.
			if ((nic instanceof VirtualSriovEthernetCard)) {
				targetDevice = new VirtualE1000();
			} else {
				targetDevice = cloneVirtualDevice(nic, ticket);
			}

			// A cloned card that has a MAC keeps it as a manual address with the MAC check
			// disabled; otherwise the server generates one.
			if (null != ((VirtualEthernetCard) targetDevice).getMacAddress()) {
				((VirtualEthernetCard) targetDevice).setAddressType("manual");				
				injectNoCheckOption(nic.getKey(), extraOptions);
			} else {
				((VirtualEthernetCard) targetDevice).setAddressType("generated");
			}
			
			((VirtualEthernetCard) targetDevice).setBacking(targetBacking);
			
		}

		// EDIT for a patched existing card, ADD for a new one; a REMOVE for a card of another
		// class was already queued earlier in the same list.
		VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
		spec.setDevice(targetDevice);
		spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT
				: VirtualDeviceConfigSpecOperation.ADD);

		devices.add(spec);
	}
	
	/**
	 * Backup counterpart of replicateNicIfNeeded: compares one protobuf NIC with the target card
	 * of the same key, using the stored type and backing type names instead of live classes, and
	 * appends REMOVE, EDIT or ADD specs. New cards are built by restoreNic; an unknown class name
	 * becomes DEVICE_OPERATION.
	 */
	private static void replicateNicFromBackupIfNeeded(
			VmwareBackup.Vm.Device backup,
			VirtualDevice[] targetHardware, OperationTicket ticket,
			ArrayList<VirtualDeviceConfigSpec> devices,
			ArrayList<OptionValue> extraOptions, VmwareService service)
			throws ActionException {
		try {
			String macAddress = backup.getMacAddress();
			NetworkHolder targetNetworkHolder = null;
			// As in the live path, a holder is built only for a non-null mapping and dropped when
			// its network cannot be found.
			if (ticket.getNicsMap().containsKey(macAddress) && null != ticket.getNicsMap().get(macAddress) ) {
				targetNetworkHolder = new NetworkHolder(ticket.getNicsMap().get(macAddress), service.getServerConnection());
				if (null == targetNetworkHolder.getNetwork()) {
					PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
				            "Failed to get Network/DistributedVirtualPortGroup for MOR {0}", 
				            new Object[] { ticket.getNicsMap().get(macAddress)} );
					targetNetworkHolder = null;
				}
			}

			VirtualEthernetCard targetNic = null;
			// Target cards are matched by the backed-up device key.
			for (VirtualDevice device : targetHardware) {
				if ((device instanceof VirtualEthernetCard)
						&& (device.getKey() == backup.getKey())) {
					targetNic = (VirtualEthernetCard) device;
					break;
				}
			}

			// The stored type is the class name written by backupDevice; a target of another class
			// is removed unless the source was SR-IOV.
			Class type = Class.forName(backup.getType());
			if ((null != targetNic) && (!targetNic.getClass().equals(type))
					&& (!type.equals(VirtualSriovEthernetCard.class))) {

				VirtualDeviceConfigSpec removedTargetNIc = initDeviceConfigSpec(
						targetNic, VirtualDeviceConfigSpecOperation.REMOVE,
						null);

				devices.add(removedTargetNIc);

				targetNic = null;
			}

			boolean isEdit = false;
			if (targetNic != null) {
				boolean isSame = true;
				VirtualDeviceBackingInfo targetBacking = null;
				if (null != targetNetworkHolder) {
					if (targetNetworkHolder.isDistributedPortgroup()) {						
						VirtualEthernetCardDistributedVirtualPortBackingInfo targetBackingExact = null;
						// Distributed, opaque and standard branches mirror the live NIC path,
						// patching a matching backing kind or building a new one and forcing
						// reconfiguration on any change.
						if ((targetNic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo)) {
							targetBackingExact = (VirtualEthernetCardDistributedVirtualPortBackingInfo) targetNic.getBacking();
							if (!targetBackingExact.getPort().getPortgroupKey().equals(targetNetworkHolder.getPortgroup().getKey())) {
								DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
							    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
								port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
								targetBackingExact.setPort(port);
								isSame = false;
								ticket.setForceReconfig(true);
							}	
						} else {
							DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
						    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
							port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
							targetBackingExact = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
							targetBackingExact.setPort(port);
							isSame = false;
							ticket.setForceReconfig(true);
						}
						targetBacking = targetBackingExact;
					} else if (targetNetworkHolder.isOpaqueNetwork()) {
						VirtualEthernetCardOpaqueNetworkBackingInfo targetBackingExact = null;
						if (targetNic.getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
							targetBackingExact = (VirtualEthernetCardOpaqueNetworkBackingInfo) targetNic.getBacking();
							if (!targetBackingExact.getOpaqueNetworkId().equals(targetNetworkHolder.getOpaqueNetworkId())
									|| !targetBackingExact.getOpaqueNetworkType().equals(targetNetworkHolder.getOpaqueNetworkType())) {
								targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
								targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
								isSame = false;
								ticket.setForceReconfig(true);
							}	
						} else {				
							targetBackingExact = new VirtualEthernetCardOpaqueNetworkBackingInfo();
							targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
							targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
							isSame = false;
							ticket.setForceReconfig(true);
						}
						targetBacking = targetBackingExact;
					} else {
						VirtualEthernetCardNetworkBackingInfo targetBackingExact = null;
						if (targetNic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
							targetBackingExact = (VirtualEthernetCardNetworkBackingInfo) targetNic.getBacking();
							isSame = (Attribute.replicateByBackupIfNeeded(Attribute
									.findAttribute(
											Attribute.BACKING_ATTRIBUTES,
											"UseAutoDetect"),
									backup.getBacking(), targetBackingExact,
									targetBackingExact, ticket))
									&& (isSame);
							if (!targetBackingExact.getDeviceName().equals(targetNetworkHolder.getNetwork().getName())) {
								targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
								targetBackingExact.setNetwork(targetNetworkHolder.getMor());
								isSame = false;
								ticket.setForceReconfig(true);
							}
						} else {
							targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
							targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
							targetBackingExact.setNetwork(targetNetworkHolder.getMor());
							Attribute.replicateByBackupIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
									backup.getBacking(),
									targetBackingExact,
									targetBackingExact,
									ticket);

							// The stored backing class name is compared, since the backup holds no
							// backing object; a source on a distributed port turns on auto
							// detection.
							if (Class.forName(backup.getBacking().getType())
									.equals(VirtualEthernetCardDistributedVirtualPortBackingInfo.class)) {
								targetBackingExact.setUseAutoDetect(true);
							}
							
							isSame = false;
							ticket.setForceReconfig(true);		
						}
						targetBacking = targetBackingExact;
					}					
				} else if (ticket.getNicsMap().containsKey(macAddress) && null != targetNic.getBacking()) {
					// Unlike the live NIC path, a MAC mapped to null or to an unresolved network
					// only forces reconfiguration here; the target card's backing is not replaced.
					isSame = false;
					ticket.setForceReconfig(true);				
				}

				// A MAC is copied only when the backup holds a non-empty one and the target card
				// has a generated type without an address.
				if (((null != backup.getMacAddress()) && !(backup.getMacAddress().isEmpty())
						&& ((targetNic.getAddressType().equals("generated"))) && 
						((targetNic.getMacAddress() == null)))) {					
						targetNic.setAddressType("manual");
						targetNic.setMacAddress(backup.getMacAddress());
						injectNoCheckOption(backup.getKey(), extraOptions);
						isSame = false;
				} 

				// Device attributes are compared after the backing, with the call first so they
				// are copied even when a change was found.
				isSame = (updateDeviceByBackup(backup, targetNic, ticket))
						&& (isSame);
				if (isSame) {
					return;
				}
				
				// The new backing is applied only when one was built.
				if (null != targetBacking) {
					targetNic.setBacking(targetBacking);
				}
				isEdit = true;
			} else {
				// No matching card: build one from the backup, including a network backing chosen
				// from nicsMap.
				targetNic = (VirtualEthernetCard) restoreNic(backup, ticket,
						service);
			}

			// EDIT for a patched card, ADD for one built by restoreNic.
			VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
			spec.setDevice((VirtualDevice) targetNic);
			spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT
					: VirtualDeviceConfigSpecOperation.ADD);

			devices.add(spec);
		} catch (ClassNotFoundException e) {
			throw new VmwareActionException(
					VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
		}
	}
	
	/**
	 * Builds a device spec; the file operation is set only when given, so a REMOVE without one
	 * detaches a device and leaves its files in place.
	 */
	private static VirtualDeviceConfigSpec initDeviceConfigSpec(
			VirtualDevice removedDevice, VirtualDeviceConfigSpecOperation operation,
			VirtualDeviceConfigSpecFileOperation fileOperation) {

		VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();

		spec.setDevice(removedDevice);
		spec.setOperation(operation);

		if (null != fileOperation) {
			spec.setFileOperation(fileOperation);
		}

		return spec;
	}


    /**
     * Creates a NIC of the backed-up class, restores its device attributes and, when the backup
     * has a backing, a network backing chosen by restoreNicBacking; non-NIC types are rejected as
     * unsupported devices.
     */
    private static VirtualDevice restoreNic(VmwareBackup.Vm.Device backup, OperationTicket ticket,
            VmwareService service) throws ActionException {
        try {
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            if (!(device instanceof VirtualEthernetCard)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported device");
            }
            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
                // Device attributes are restored before the backing, which is set last.
                Attribute.restore(attribute, backup, device, ticket);
            }
            if (backup.hasBacking()) {
                Class type = Class.forName(backup.getBacking().getType());
                VirtualDeviceBackingInfo backing = restoreNicBacking(type, backup, ticket, service);
                if (null != backing) {
                    device.setBacking(backing);
                }
            }
            return device;
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * True when the disk mode of any of the six file backed disk kinds starts with "independent",
     * as in independent_persistent; other backings are never treated as independent.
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
     * Only FlatVer2, SparseVer2, SeSparse and RDM backings carry a change id; FlatVer1, SparseVer1
     * and anything else give null.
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
     * Reads the Uuid backing attribute through Attribute for the given API version; a failure is
     * swallowed and gives null, which turns off the UUID based ticket remapping for that disk.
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
        // Each branch returns the file name once a backing has no parent, so a delta "[ds]
        // vm/vm-000001.vmdk" whose parent is "[ds] vm/vm.vmdk" yields the latter; an unknown
        // backing type anywhere in the chain gives null.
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
     * Plans replication of one source disk: skips independent or unmapped disks, finds or creates
     * its DiskTicket, matches a target disk, and queues destroy, edit or create specs. Removals go
     * to disksToRemove, storage pod placements to disksToAllocate keyed by pod reference value,
     * other specs to devices; a disk found under another key is removed at once in its own
     * reconfigure task.
     */
    private static void replicateDiskIfNeeded(VirtualDisk disk, VirtualDevice[] targetHardware, OperationTicket ticket, ArrayList<VirtualDeviceConfigSpec> devices, ArrayList<VirtualDeviceConfigSpec> disksToRemove,
                                              HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate, VmwareService service, ServerConnection serverConnection) throws ActionException {
        // Only file backed disks can be replicated; any other backing stops the whole replication
        // as UNSUPPORTED.
        if (false == disk.getBacking() instanceof VirtualDeviceFileBackingInfo) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                "Unsupported disk backing type: " + disk.getBacking().getClass().getName());
        }

        VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();
        // The base file name, not the current delta, identifies the disk in disksMap and in the
        // ticket map.
        String fileName = extractBaseFileName(backing);
        if (null == fileName) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to extract base filename: " + backing.getFileName());
        }

        // Independent disks get no spec; the caller still records their key as active, so a target
        // device of the same key is not removed.
        if (isIndependentDisk(backing)) {
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Skipping independent disks {0} of VM", fileName);
            return;
        }

        // The UUID lets a ticket be found again when the disk's base file was renamed.
        String diskUuid = extractBaseFileUuid(backing, ticket.getApiVersion());

        // Source disk is not in the disks map: skip it and remove its counterpart from the target VM
        if (null != ticket.getDisksMap() && false == ticket.getDisksMap().containsKey(fileName)) {
            PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", fileName);
            for (VirtualDevice device : targetHardware) {
                if (false == device instanceof VirtualDisk) {
                    continue;
                }
                if (disk.getKey() == device.getKey()) {
                    String targetFileName = ((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getFileName();
                    // Journal disks of real-time replication stay on the target even when the
                    // source disk is excluded.
                    if (RealtimeReplicationUtils.isJournalDisk(targetFileName)) {
                        PluginInfoService.getService().info(PluginInfoService.Component.WSDK, "Real-time job: Skipping delete disk \"{0}\"", targetFileName);
                    } else {
                        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                        spec.setDevice(device);
                        spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                        spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
                        disksToRemove.add(spec);
                        ticket.setForceReconfig(true);
                    }
                    break;
                }
            }

            // The ticket is kept but marked skipped, with the current device key, so later stages
            // can tell the disk was left out.
            DiskTicket diskTicket = ticket.getDiskTicket(fileName);
            if (null != diskTicket) {
                diskTicket.setShouldSkip(true);
                diskTicket.setDeviceKey(disk.getKey());
            }
            return;
        }

        // Find target datastore
        DatastoreHolder targetDatastore = new DatastoreHolder(ticket.getDisksMap().get(fileName), service.getServerConnection());
        VirtualDisk targetDisk = null;
        DiskTicket diskTicket = ticket.getDiskTicket(fileName);
        // No ticket under this name: look for one with the same base UUID and rename its base
        // file; the ticket stays in the map under its old key.
        if (null == diskTicket && null != diskUuid) {
            diskTicket = ticket.getDisksTickets().values().stream().filter(val -> diskUuid.equals(val.getBaseFileUuid())).findFirst().orElse(null);
            if (null != diskTicket) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}", diskTicket.getBaseFileName(), fileName);
                diskTicket.setBaseFileName(fileName);
            }
        }

        if (null == diskTicket) {
            // First sight of this disk: its id is random unless the target disk of the same key
            // has a file name that is itself a UUID.
            diskTicket = new DiskTicket().setUuid(UUID.randomUUID().toString()).setBaseFileName(fileName);

            // No ticket for this disk yet: look for a target disk with the same key
            for (VirtualDevice device : targetHardware) {
                if (false == device instanceof VirtualDisk) {
                    continue;
                }
                if (device.getKey() == disk.getKey()) {
                    targetDisk = (VirtualDisk) device;
                    // Base file name of the existing target disk
                    String targetFileName = extractBaseFileName(targetDisk.getBacking());
                    if (null == targetFileName) {
                        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED, "Unsupported disk type...");
                    }
                    else {
                        diskTicket.setTargetBaseFileName(targetFileName);
                        // Reuse the target file name as disk ID when it is a UUID
                        int pos = targetFileName.lastIndexOf('/');
                        // Only names like "[ds1] vm/<name>.vmdk" are tried, and only a <name> that
                        // parses as a UUID replaces the random id; a name such as "disk1" leaves
                        // it.
                        if (-1 != pos && targetFileName.endsWith(".vmdk")) {
                            String diskName = targetFileName.substring(pos+1, targetFileName.lastIndexOf('.'));
                            try {
                                UUID.fromString(diskName);
                                diskTicket.setUuid(diskName);
                            }
                            catch (IllegalArgumentException ignore) {}
                        }
                    }
                    break;
                }
            }
            // The new ticket is stored under the base file name and forces reconfiguration.
            ticket.setDiskTicket(fileName, diskTicket);
            ticket.setForceReconfig(true);
        }
        else {
            // Known disk: detectTargetDisk matches by recorded target file name, then by key and
            // path, and may throw if the disk moved to another datastore.
            targetDisk = detectTargetDisk(disk.getKey(), targetHardware, targetDatastore, diskTicket);
        }

        // These fields reflect the current source on every run, even for an existing ticket.
        diskTicket.setLatestFileName(backing.getFileName()).setDeviceKey(disk.getKey()).setChangeId(extractChangeId(backing)).setBaseFileUuid(diskUuid);
        // Disks on NFS datastores are flagged to skip the initial changed block tracking step.
        if (new DatastoreHolder(backing.getDatastore().getValue(), serverConnection).isNfs()) {
            diskTicket.setShouldSkipInitialCbt(true);
        }

        // Example: capacityInKB 10485760 without capacityInBytes gives 1024 * 10485760 =
        // 10737418240 bytes; the API version is compared as a string.
        if (ticket.getApiVersion().compareTo("5.5") >= 0 && null != disk.getCapacityInBytes()) {
            diskTicket.setCapacity(disk.getCapacityInBytes());
        }
        else {
            diskTicket.setCapacity(1024L * disk.getCapacityInKB());
        }

        // Compare source vs target device capacity
        if (null != targetDisk) {
            // The ternary is only a negation: targets other than FlatVer2, SparseVer2 or SeSparse
            // are UNSUPPORTED.
            if (0 == (targetDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo
              || targetDisk.getBacking() instanceof VirtualDiskSparseVer2BackingInfo
              || targetDisk.getBacking() instanceof VirtualDiskSeSparseBackingInfo ? 1 : 0)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                    "Replica with unsupported disk backing type: " + targetDisk.getBacking().getClass().getName());
            }

            // Any size difference in KB counts as a change; the datastore name is compared only
            // for plain datastores, since in a pod the placement is left to Storage DRS.
            boolean diskChanged = disk.getCapacityInKB() != targetDisk.getCapacityInKB();
            if (false == diskChanged && false == targetDatastore.isStoragePod()) {
                diskChanged = false == targetDatastore.getDatastoreName().equals(diskTicket.extractTargetDatastoreName());
            }

            // A changed disk is destroyed and created again, under a new random id and with no
            // recorded target base file.
            if (diskChanged) {
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setDevice(targetDisk);
                spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
                disksToRemove.add(spec);
                // Remove existing disk
                targetDisk = null;
                // Reset base disk for re-creation
                diskTicket.setUuid(UUID.randomUUID().toString());
                diskTicket.setTargetBaseFileName(null);
                ticket.setForceReconfig(true);
            }
        }

        boolean isEdit = false;
        boolean isMove = false;
        if (null != targetDisk) {
            // A target matched by file name under another key is detached and destroyed in a
            // reconfigure of its own before the main one, then queued again with ADD and CREATE at
            // the end.
            isMove = disk.getKey() != targetDisk.getKey();
            if (isMove) {
                // remove target disk from VM
                VirtualDeviceConfigSpec[] spec = new VirtualDeviceConfigSpec[1];
                spec[0] = new VirtualDeviceConfigSpec();
                spec[0].setDevice(targetDisk);
                spec[0].setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                spec[0].setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);

                VirtualMachineConfigSpec moveDisksConfig = new VirtualMachineConfigSpec();
                moveDisksConfig.setDeviceChange(spec);

                final VirtualMachine replica = ticket.getVm();
                final VirtualMachineConfigSpec finalConfig = moveDisksConfig;
                Task task = new Task("MoveVMDisks") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return replica.reconfigVM_Task(finalConfig);
                    }
                };

                // Waits for the move task with the ticket's stop token; a failure aborts as
                // INTERNAL_ERROR.
                task.execute(service, ticket.getStopToken());

                if (false == task.isSuccess()) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
            }

            // Set latest target disk file
            VirtualDeviceBackingInfo targetBacking = targetDisk.getBacking();
            // Records the target's current file for the transfer; FlatVer2, SparseVer2 and
            // SeSparse are the only kinds that reach here.
            if (targetBacking instanceof VirtualDiskFlatVer2BackingInfo) {
                diskTicket.setTargetLatestFileName(((VirtualDiskFlatVer2BackingInfo) targetBacking).getFileName());
            }
            else if (targetBacking instanceof VirtualDiskSparseVer2BackingInfo) {
                diskTicket.setTargetLatestFileName(((VirtualDiskSparseVer2BackingInfo) targetBacking).getFileName());
            }
            else if (targetBacking instanceof VirtualDiskSeSparseBackingInfo) {
                diskTicket.setTargetLatestFileName(((VirtualDiskSeSparseBackingInfo) targetBacking).getFileName());
            }

            // Only WriteThrough and DigestEnabled are synced on an existing target backing;
            // provisioning is left as it is.
            boolean isSame = Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"), backing, targetBacking, targetBacking, ticket);
            isSame = Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"), backing, targetBacking, targetBacking, ticket) && isSame;
            isSame = updateVirtualDevice(disk, targetDisk, ticket) && isSame;
            // An identical disk produces no spec.
            if (isSame) {
                return;
            }

            targetDisk.setBacking(targetBacking);
            isEdit = true;
        }
        else {
            // New target disks are always FlatVer2; only a FlatVer2 source passes on thin or eager
            // scrub, and every other supported kind becomes thin with a warning.
            VirtualDiskFlatVer2BackingInfo targetBacking = new VirtualDiskFlatVer2BackingInfo();
            if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                VirtualDiskFlatVer2BackingInfo sourceFlat = (VirtualDiskFlatVer2BackingInfo) backing;
                // eagerScrub & thinProvisioning cannot be used simultaneously
                if (ticket.isForceThinDisks() || (null != sourceFlat.isThinProvisioned() && sourceFlat.isThinProvisioned())) {
                    targetBacking.setThinProvisioned(true);
                }
                else if (null != sourceFlat.isEagerlyScrub() && sourceFlat.isEagerlyScrub()) {
                    targetBacking.setEagerlyScrub(true);
                }
            }
            else if (backing instanceof VirtualDiskFlatVer1BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating FlatV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating SparseV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating SparseV2 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating SeSparse disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Replicating RDM disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);
            }
            else {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                    "Unsupported disk backing type: " + backing.getClass().getName());
            }
            // These backing attributes are copied from the source; the file name is set below.
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Split"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaDiskFormat"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"), backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaGrainSize"), backing, targetBacking, targetBacking, ticket);

            targetBacking.setDiskMode("persistent");

            // The disk device is cloned from the source and gets the new backing in place of the
            // copied one.
            targetDisk = cloneVirtualDevice(disk, ticket);
            targetDisk.setBacking(targetBacking);

            // On a storage pod the file name is left empty and a PodDiskLocator asks Storage DRS
            // to place the disk; the list is keyed by the pod reference value.
            if (targetDatastore.isStoragePod()) {
                targetBacking.setFileName("");

                PodDiskLocator diskLocator = new PodDiskLocator();
                diskLocator.setDiskId(targetDisk.getKey());
                diskLocator.setDiskBackingInfo(targetBacking);

                if (null == disksToAllocate.get(targetDatastore.getMor().getValue())) {
                    disksToAllocate.put(targetDatastore.getMor().getValue(), new ArrayList<>());
                }
                disksToAllocate.get(targetDatastore.getMor().getValue()).add(diskLocator);
            }
            else {
                // A bare "[name]" lets the server choose the file path inside that datastore.
                targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
            }
        }

        if (ticket.getApiVersion().compareTo("5.0") < 0 && disk.getKey() >= 3000 && disk.getKey() <= 3003) {
            targetDisk.setShares(null);
        }

        // A moved disk is added back with CREATE even though it was an edit; a changed or new disk
        // is also ADD with CREATE, and an in-place edit is EDIT.
        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setDevice(targetDisk);
        if (isEdit) {
            if (isMove) {
                spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
            }
            else {
                spec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
            }
        }
        else {
            spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);
        }
        devices.add(spec);
    }


	/**
	 * Finds the target disk of a known ticket: first by exact base file name, then by same key and
	 * same path after the datastore part. The second match fails with RELOCATED_VM when the disk
	 * sits on another plain datastore, otherwise it rewrites the ticket's target name; null means
	 * no match.
	 */
	private static VirtualDisk detectTargetDisk(int diskKey, VirtualDevice[] targetHardware,
			DatastoreHolder targetDatastore, DiskTicket diskTicket) throws ActionException {
		/* Try with full base file name */
		VirtualDisk targetDisk = null;
		for (VirtualDevice device : targetHardware) {
			if (device instanceof VirtualDisk) {
				String targetFileName = extractBaseFileName(device.getBacking());
				if (null != targetFileName && targetFileName.equals(diskTicket.targetBaseFileName)) {
					targetDisk = (VirtualDisk) device;
					break;
				}
			}
		}

		/* Try with the same device key and the file name without its datastore part */
		if (null == targetDisk) {
			for (VirtualDevice device : targetHardware) {
				if (device instanceof VirtualDisk) {
					String targetFileName = extractBaseFileName(device.getBacking());
					if (null == targetFileName)
						continue;

					// substring from ']' keeps the bracket, so "[ds1] vm/a.vmdk" and "[ds2]
					// vm/a.vmdk" both give "] vm/a.vmdk" and match.
					String noDatastore = targetFileName
							.substring(targetFileName.indexOf("]"));
					String noDatastorePrevious = diskTicket.targetBaseFileName
							.substring(diskTicket.targetBaseFileName.indexOf("]"));
					if (diskKey == device.getKey()
							&& 0 == noDatastore.compareTo(noDatastorePrevious)) {
						String diskDatastoreMorId = getDiskDatastoreMorId((VirtualDisk) device);

						// Without a datastore reference the move cannot be judged, so replication
						// stops as UNSUPPORTED.
						if (diskDatastoreMorId == null) {
							PluginInfoService.getService()
									.warn(PluginInfoService.Component.WSDK, "Cannot detect datastore of disk: {0}",
											new Object[] { targetFileName });
							throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED);
						}

						// For a plain target datastore a different reference means the replica was
						// relocated, and the hint carries the old and the new datastore names;
						// pods accept any member datastore.
						if (!targetDatastore.isStoragePod()
								&& !diskDatastoreMorId.equals(targetDatastore.getMor().getValue())) {
							String[] hint = new String[] {
									diskTicket.targetBaseFileName.substring(1,
											diskTicket.targetBaseFileName.indexOf("]")),
									targetFileName.substring(1, targetFileName.indexOf("]")) };
							throw new VmwareActionException(VmwareActionException.VmwareFailureReason.RELOCATED_VM)
									.setHint(hint);
						}

						PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping target disk {0} -> {1}",
								new Object[] { diskTicket.targetBaseFileName, targetFileName });
						// Keeps the ticket pointing at the disk's new path so the first pass
						// matches next time.
						diskTicket.setTargetBaseFileName(targetFileName);

						targetDisk = (VirtualDisk) device;
						break;
					}
				}
			}
		}
		return targetDisk;
	}

	/**
	 * Returns the datastore reference value of the root backing of a disk chain; unknown backings
	 * log a warning and give null.
	 */
	private static String getDiskDatastoreMorId(VirtualDisk virtualDisk) {
		ManagedObjectReference ds = null;

		VirtualDeviceBackingInfo backingInfo = virtualDisk.getBacking();
		if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
			VirtualDiskFlatVer2BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ds = bi.getDatastore();
			if (ds == null && bi.getParent() != null) {
				ds = bi.getParent().getDatastore();
			}
		} else if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			VirtualDiskRawDiskMappingVer1BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ds = bi.getDatastore();
		} else if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo
				|| backingInfo instanceof VirtualDiskSparseVer2BackingInfo
				|| backingInfo instanceof VirtualDiskSeSparseBackingInfo) {
			VirtualDeviceFileBackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ds = bi.getDatastore();
		} else if (backingInfo instanceof VirtualDeviceFileBackingInfo) {
			ds = ((VirtualDeviceFileBackingInfo) backingInfo).getDatastore();
		} else {
			PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Unknown disk backing: {0}",
					new Object[] { backingInfo.getClass().getName() });
		}
		return ds == null ? null : ds.getValue();
	}

    /**
     * Follows the parent chain to the backing without a parent; the unchecked cast gives callers
     * the backing type they declare.
     */
    private static <T> T findSourceBi(VirtualDeviceFileBackingInfo bi) {
        if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskFlatVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
            return ((VirtualDiskSparseVer1BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSparseVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSparseVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSeSparseBackingInfo) bi).getParent()) : (T) bi;
        } else {
            return (T) bi;
        }
    }

    /**
     * Backup counterpart of replicateDiskIfNeeded. The normalized device label is the disksMap
     * key, and the backed-up disk UUID both names the ticket and keys it; target disks must be
     * FlatVer2. New disks take their backing kind and attributes from the stored backing type.
     */
    private static void replicateDiskFromBackupIfNeeded(VmwareBackup.Vm.Device backup,
                                                        VirtualDevice[] targetHardware, OperationTicket ticket,
                                                        ArrayList<VirtualDeviceConfigSpec> devices,
                                                        ArrayList<VirtualDeviceConfigSpec> disksToRemove,
                                                        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
                                                        VmwareService service) throws ActionException
    {
        try {
            // Labels are normalized the same way as during backup so differing label text still
            // maps.
            final String label = StringUtils.normalizeDiskLabel(backup.getDeviceInfo().getLabel());
            final String fileName = backup.getBacking().getDiskUuid();
            final String diskUuid = backup.getBacking().getUuid();
            DiskTicket diskTicket = ticket.getDiskTicket(fileName);
            boolean hasDiskTicket = null != diskTicket;

            /* Should skip excluded disks */
            boolean isValidDiskMapped = ticket.getDisksMap().containsKey(label);
            // Excluded disk: its target counterpart of the same key is destroyed and the ticket,
            // if any, marked skipped.
            if(!isValidDiskMapped) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", new Object[]{fileName});

                for(VirtualDevice device : targetHardware) {
                    if(device instanceof VirtualDisk && backup.getKey() == device.getKey()) {
                        VirtualDeviceConfigSpec spec = initDeviceConfigSpec(device, VirtualDeviceConfigSpecOperation.REMOVE,
                                VirtualDeviceConfigSpecFileOperation.DESTROY);
                        disksToRemove.add(spec);
                        ticket.setForceReconfig(true);
                        break;
                    }
                }

                if(hasDiskTicket) {
                    diskTicket.setShouldSkip(true);
                    diskTicket.setDeviceKey(backup.getKey());
                }

                return;
            }

            DatastoreHolder targetDatastore = new DatastoreHolder(ticket.getDisksMap().get(label), service.getServerConnection());

            VirtualDisk targetDisk = null;

            /* Check if we can remap the disk */
            final boolean shouldRemapDisk = !hasDiskTicket && null != diskUuid;
            // Only without a ticket and with a source UUID is a ticket of another name looked up;
            // a found one takes the backed-up id as both base file name and uuid.
            if (shouldRemapDisk) {
                diskTicket = ticket.getDisksTickets().values().stream()
                        .filter(val -> diskUuid.equals(val.getBaseFileUuid()))
                        .findFirst()
                        .orElse(null);
                if (null != diskTicket) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}",
                            new Object[]{diskTicket.getBaseFileName(), fileName});
                    diskTicket.setBaseFileName(fileName);
                    diskTicket.setUuid(fileName);
                    hasDiskTicket = true;
                }
            }

            /* First backup */
            if(!hasDiskTicket) {
                // First backup of this disk: the id is the backed-up disk UUID unless the target
                // file name of the same key parses as a UUID.
                diskTicket = new DiskTicket().setUuid(fileName).setBaseFileName(fileName);

                /* Check if the target has a disk with the same device key */
                for(VirtualDevice device : targetHardware) {
                    if(device instanceof VirtualDisk && device.getKey() == backup.getKey()) {
                        targetDisk = (VirtualDisk) device;

                        String targetFileName = extractBaseFileName(targetDisk.getBacking());
                        if(null == targetFileName)
                            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                                    "Unsupported disk type...");

                        diskTicket.setTargetBaseFileName(targetFileName);

                        int pos = targetFileName.lastIndexOf('/');
                        if (-1 != pos && targetFileName.endsWith(".vmdk")) {
                            String diskName = targetFileName.substring(pos + 1, targetFileName.lastIndexOf('.'));
                            try {
                                UUID uuid=java.util.UUID.fromString(diskName);
                                diskTicket.setUuid(uuid.toString());
                            } catch(IllegalArgumentException e) {}
                        }

                        break;
                    }
                }

                ticket.setDiskTicket(fileName, diskTicket);
                ticket.setForceReconfig(true);
            }
            else {
                targetDisk = detectTargetDisk(backup.getKey(), targetHardware, targetDatastore, diskTicket);
            }

            diskTicket.setDeviceKey(backup.getKey())
                    .setLabel(backup.getDeviceInfo().getLabel())
                    .setBaseFileUuid(diskUuid);

	    // Capacity falls back to KB times 1024 when the API is below 5.5 or capacityInBytes is 0.
	    if (ticket.getApiVersion().compareTo("5.5") >= 0 && 0 != backup.getCapacityInBytes()) {
		diskTicket.setCapacity(backup.getCapacityInBytes());
	    } else {
		diskTicket.setCapacity(1024L * backup.getCapacityInKb());
	    }

	    /*
	     * Remove the target disk if its size or datastore has changed
	     */
            if (null != targetDisk) {
		boolean isVirtualDiskFlatVer2Backing = targetDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo;
		if (!isVirtualDiskFlatVer2Backing)
		    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
			    "Replica with unsupported disk backing type: " + targetDisk.getBacking().getClass().getName());

		// Size is compared in KB and the datastore only for plain datastores, as in live
		// replication.
		boolean diskChanged = (backup.getCapacityInKb() != targetDisk.getCapacityInKB());
		if (!diskChanged && !targetDatastore.isStoragePod()) {
		    diskChanged = !targetDatastore.getDatastoreName().equals(diskTicket.extractTargetDatastoreName());
		}

		// A changed disk is destroyed, and its ticket goes back to the backed-up id with no target
		// base file.
		if (diskChanged) {
		    VirtualDeviceConfigSpec removedSpec = initDeviceConfigSpec(targetDisk,
			    VirtualDeviceConfigSpecOperation.REMOVE, VirtualDeviceConfigSpecFileOperation.DESTROY);
		    disksToRemove.add(removedSpec);
		    targetDisk = null;

		    // Prepare ticket to copy and create new disk
		    diskTicket.setUuid(fileName);
		    diskTicket.setTargetBaseFileName(null);

		    ticket.setForceReconfig(true);
		}
            }

            boolean isEdit = false;
	    boolean isMove = false;

            if(null != targetDisk) {
		// A target matched under another key is detached and destroyed in a reconfigure of its
		// own, then re-added with CREATE.
		isMove = backup.getKey() != targetDisk.getKey();
                if (isMove) {
                    VirtualDeviceConfigSpec[] spec = new VirtualDeviceConfigSpec[1];
                    spec[0] = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.REMOVE, VirtualDeviceConfigSpecFileOperation.DESTROY);

                    VirtualMachineConfigSpec moveDisksConfig = new VirtualMachineConfigSpec();
                    moveDisksConfig.setDeviceChange(spec);

                    VirtualMachine replica = ticket.getVm();
                    VirtualMachineConfigSpec finalConfig = moveDisksConfig;
                    Task task = new Task("MoveVMDisks") {
			@Override
			protected com.vmware.vim25.mo.Task action() throws RemoteException {
			    return replica.reconfigVM_Task(finalConfig);
			}
                    };

                    task.execute(service, ticket.getStopToken());
		    if(false == task.isSuccess()) throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}

                // Target backings are FlatVer2 here, as checked above.
                VirtualDiskFlatVer2BackingInfo targetBacking = (VirtualDiskFlatVer2BackingInfo)targetDisk.getBacking();
                diskTicket.setTargetLatestFileName(targetBacking.getFileName());
                boolean isSame = true;
                isSame = Attribute.replicateByBackupIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"),
                        backup.getBacking(), targetBacking, targetBacking, ticket) && isSame;
                isSame = Attribute.replicateByBackupIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"),
                        backup.getBacking(), targetBacking, targetBacking, ticket) && isSame;
                isSame = updateDeviceByBackup(backup, targetDisk, ticket) && isSame;
                if (isSame) return;

                targetDisk.setBacking(targetBacking);
                isEdit = true;
            }
            /* Prepare empty disk for copy */
            else {
                Class type = Class.forName(backup.getBacking().getType());

                VirtualDeviceFileBackingInfo targetBacking = null;
                // When the ticket already names a target file, the new disk is an RDM in virtual
                // mode whose device name is that file.
                if(null != diskTicket.getTargetLatestFileName()) {
                    targetBacking = new VirtualDiskRawDiskMappingVer1BackingInfo();
                    ((VirtualDiskRawDiskMappingVer1BackingInfo)targetBacking).setCompatibilityMode("virtualMode");
                    ((VirtualDiskRawDiskMappingVer1BackingInfo)targetBacking).setDiskMode("persistent");
                    ((VirtualDiskRawDiskMappingVer1BackingInfo)targetBacking).setDeviceName(diskTicket.getTargetLatestFileName());
                }
                else if(type.equals(VirtualDiskRawDiskMappingVer1BackingInfo.class)) {
                    // RDM sources become thin FlatVer2 disks.
                    targetBacking = new VirtualDiskFlatVer2BackingInfo();
                    ((VirtualDiskFlatVer2BackingInfo)targetBacking).setDiskMode("persistent");
                    ((VirtualDiskFlatVer2BackingInfo)targetBacking).setThinProvisioned(true);
                }
                else {
                    // Forced thin or sparse sources become FlatVer2; other kinds are recreated
                    // with their backed-up class, then all stored backing attributes are restored.
                    if (ticket.isForceThinDisks()
                            || type.equals(VirtualDiskSparseVer1BackingInfo.class)
                            || type.equals(VirtualDiskSparseVer2BackingInfo.class)) {
                        targetBacking = new VirtualDiskFlatVer2BackingInfo();
                    } else {
                        targetBacking = (VirtualDeviceFileBackingInfo) type.newInstance();
                    }

                    for(Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                        Attribute.restore(attribute, backup.getBacking(), targetBacking, ticket);
                    }

                    // Forced thin overrides any restored eager scrub; the cast holds because
                    // forced thin always chose FlatVer2 above.
                    if (ticket.isForceThinDisks()) {
                        ((VirtualDiskFlatVer2BackingInfo)targetBacking).setThinProvisioned(true);
                        ((VirtualDiskFlatVer2BackingInfo)targetBacking).setEagerlyScrub(false);
                    }
                }

                if (targetDatastore.isStoragePod()) {
                    targetBacking.setFileName("");
                } else {
                    targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
                }

                // The device itself is rebuilt from the backup, then given the prepared backing.
                targetDisk = restoreDeviceByBackup(backup, ticket);

                targetDisk.setBacking(targetBacking);

                // Pod targets are queued for Storage DRS placement under the pod reference value.
                if (targetDatastore.isStoragePod()) {
                    targetBacking.setFileName("");

                    PodDiskLocator diskLocator = new PodDiskLocator();
                    diskLocator.setDiskId(targetDisk.getKey());
                    diskLocator.setDiskBackingInfo(targetBacking);

                    if (null == disksToAllocate.get(targetDatastore.getMor().getValue())) {
                        disksToAllocate.put(targetDatastore.getMor().getValue(), new ArrayList<>());
                    }

                    disksToAllocate.get(targetDatastore.getMor().getValue()).add(diskLocator);
                } else {
                    targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
                }
	    }

	    // Reset IO shares for pre 5.0 versions
	    if (ticket.getApiVersion().compareTo("5.0") < 0
		    && backup.getKey() >= 3000 && backup.getKey() <= 3003)
		targetDisk.setShares(null);

            // Same spec rules as the live path: moved or new disks are ADD with CREATE, in-place
            // edits are EDIT.
            VirtualDeviceConfigSpec spec;
            if (isEdit) {
		if (isMove)
		    spec = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.ADD, VirtualDeviceConfigSpecFileOperation.CREATE);
                else
		    spec = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.EDIT, null);
            } else {
                spec = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.ADD, VirtualDeviceConfigSpecFileOperation.CREATE);
            }

            devices.add(spec);
        }
        catch(ClassNotFoundException e) { throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e); }
        catch(IllegalAccessException e) { throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e); }
        catch(InstantiationException e) { throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e); }
    }


    // region Other methods

    private static void replicateOtherDeviceFromBackupIfNeeded(VmwareBackup.Vm.Device backup, VirtualDevice[] targetHardware, OperationTicket ticket, ArrayList<VirtualDeviceConfigSpec> devices, VmwareService service) throws ActionException {
        // Handles backup devices other than disks and NICs: matches the target device by key,
        // leaves certain built-in targets alone, replaces a device of another class, and edits or
        // adds it. Sound cards and SCSI or PCI passthrough devices are never replicated.
        try {
            // The stored type name is loaded for the class comparison, and an instance is made
            // only for the instanceof checks.
            Class type = Class.forName(backup.getType());
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            if (!(device instanceof VirtualSoundCard) && !(device instanceof VirtualSCSIPassthrough) && !(device instanceof VirtualPCIPassthrough)) {
                VirtualDevice targetDevice = null;
                for (VirtualDevice currentDevice : targetHardware) {
                    if (currentDevice.getKey() == backup.getKey()) {
                        targetDevice = currentDevice;
                        break;
                    }
                }
                // Keyboards, pointing devices, floppies, CD-ROMs, PS/2, PCI, SIO, USB and NVMe
                // controllers already on the target are kept unchanged.
                if ((null != targetDevice) && (targetDevice instanceof VirtualKeyboard || targetDevice instanceof VirtualPointingDevice || targetDevice instanceof VirtualFloppy || targetDevice instanceof VirtualCdrom
                        || targetDevice instanceof VirtualPS2Controller || targetDevice instanceof VirtualPCIController || targetDevice instanceof VirtualSIOController
                        || (targetDevice instanceof VirtualUSB) || (targetDevice instanceof VirtualNVMEController))) {
                    return;
                }
                // A target of another class is removed and the device added anew.
                if ((null != targetDevice) && (false == targetDevice.getClass().equals(type))) {
                    VirtualDeviceConfigSpec removedSpec = initDeviceConfigSpec(targetDevice, VirtualDeviceConfigSpecOperation.REMOVE, null);
                    devices.add(removedSpec);
                    targetDevice = null;
                }

                boolean isEdit = false;
                if (null != targetDevice) {
                    // True means every attribute matched, so nothing is queued.
                    if (updateDeviceByBackup(backup, targetDevice, ticket)) {
                        return;
                    }
                    // A changed controller is not edited: the old one is removed and the updated
                    // device is queued as ADD below.
                    if (device instanceof VirtualController) {
                        VirtualDeviceConfigSpec spec = initDeviceConfigSpec(targetDevice, VirtualDeviceConfigSpecOperation.REMOVE, null);
                        devices.add(spec);
                    } else {
                        isEdit = true;
                    }
                } else {
                    // New devices come from restoreOthersDevice, which replaces host bound
                    // backings.
                    targetDevice = restoreOthersDevice(backup, ticket);
                }
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setDevice(targetDevice);
                spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT : VirtualDeviceConfigSpecOperation.ADD);
                devices.add(spec);
            }
        } catch (ClassNotFoundException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        } catch (IllegalAccessException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        } catch (InstantiationException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        }
    }

    /**
     * Builds a non-disk, non-NIC device from the backup, returning null for sound cards and SCSI
     * or PCI passthrough. CD-ROMs and floppies get remote backings with an empty device name, a
     * system clock backing gets a null protocol, and other backings are recreated from the stored
     * class and attributes.
     */
    private static VirtualDevice restoreOthersDevice(VmwareBackup.Vm.Device backup, OperationTicket ticket) throws ActionException {
        try {
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();
            if ((device instanceof VirtualSoundCard) || (device instanceof VirtualSCSIPassthrough) || (device instanceof VirtualPCIPassthrough)) {
                return null;
            }

            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attribute, backup, device, ticket);
            }

            // Devices without a stored backing are returned with no backing set.
            if (backup.hasBacking()) {
                VirtualDeviceBackingInfo backing = null;
                Class type = Class.forName(backup.getBacking().getType());
                if (device instanceof VirtualCdrom) {
                    backing = new VirtualCdromRemotePassthroughBackingInfo();
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setDeviceName("");
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setExclusive(backup.getBacking().getExclusive());
                    ((VirtualCdromRemotePassthroughBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                } else {
                    if (device instanceof VirtualFloppy) {
                        backing = new VirtualFloppyRemoteDeviceBackingInfo();
                        ((VirtualFloppyRemoteDeviceBackingInfo) backing).setDeviceName("");
                        ((VirtualFloppyRemoteDeviceBackingInfo) backing).setUseAutoDetect(backup.getBacking().getUseAutoDetect());
                    } else {
                        if (type.equals(VirtualPrecisionClockSystemClockBackingInfo.class)) {
                            backing = new VirtualPrecisionClockSystemClockBackingInfo();
                            ((VirtualPrecisionClockSystemClockBackingInfo) backing).setProtocol(null);
                        } else {
                            backing = (VirtualDeviceBackingInfo) type.newInstance();
                            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                                Attribute.restore(attribute, backup.getBacking(), backing, ticket);
                            }
                        }
                    }
                }
                device.setBacking(backing);
            }
            return device;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }
    }

    /**
     * Live counterpart of replicateOtherDeviceFromBackupIfNeeded with the same matching, skipping
     * and controller rules; new devices are cloned and then get backings adjusted per device type
     * below.
     */
    private static void replicateOtherDeviceIfNeeded(VirtualDevice device, VirtualDevice[] targetHardware, OperationTicket ticket, ArrayList<VirtualDeviceConfigSpec> devices, VmwareService service) throws ActionException {
        if (!(device instanceof VirtualSoundCard) && !(device instanceof VirtualSCSIPassthrough) && !(device instanceof VirtualPCIPassthrough)) {
            VirtualDevice targetDevice = null;
            for (VirtualDevice currentDevice : targetHardware) {
                // Target devices of any type are matched by key.
                if (currentDevice.getKey() == device.getKey()) {
                    targetDevice = currentDevice;
                    break;
                }
            }
            if ((null != targetDevice) && (targetDevice instanceof VirtualKeyboard || targetDevice instanceof VirtualPointingDevice || targetDevice instanceof VirtualFloppy || targetDevice instanceof VirtualCdrom
                    || targetDevice instanceof VirtualPS2Controller || targetDevice instanceof VirtualPCIController || targetDevice instanceof VirtualSIOController
                    || (targetDevice instanceof VirtualUSB) || (targetDevice instanceof VirtualNVMEController))) {
                return;
            }
            if ((null != targetDevice) && (false == targetDevice.getClass().equals(device.getClass()))) {
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                spec.setDevice(targetDevice);
                spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                devices.add(spec);
                targetDevice = null;
            }
            boolean isEdit = false;
            if (null != targetDevice) {
                // An unchanged device queues nothing.
                if (updateVirtualDevice(device, targetDevice, ticket)) {
                    return;
                }
                // Changed controllers are removed and the updated copy added, as in the backup
                // path.
                if (device instanceof VirtualController) {
                    VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                    spec.setDevice(targetDevice);
                    spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
                    devices.add(spec);
                } else {
                    isEdit = true;
                }
            } else {
                targetDevice = cloneVirtualDevice(device, ticket);
                // Floppy and CD-ROM drives get remote passthrough backings with an empty device
                // name and auto detection off.
                if (targetDevice instanceof VirtualFloppy) {
                    VirtualFloppyRemoteDeviceBackingInfo passthroughBacking = new VirtualFloppyRemoteDeviceBackingInfo();
                    passthroughBacking.setDeviceName("");
                    passthroughBacking.setUseAutoDetect(false);
                    targetDevice.setBacking(passthroughBacking);
                } else {
                    if (targetDevice instanceof VirtualCdrom) {
                        VirtualCdromRemotePassthroughBackingInfo passthroughBacking = new VirtualCdromRemotePassthroughBackingInfo();
                        passthroughBacking.setDeviceName("");
                        passthroughBacking.setExclusive(false);
                        passthroughBacking.setUseAutoDetect(false);
                        targetDevice.setBacking(passthroughBacking);
                    } else {
                        if (targetDevice instanceof VirtualMachineVideoCard) {
                            VirtualMachineVideoCard video = (VirtualMachineVideoCard) targetDevice;
                            // Auto detecting video cards get 4096 KB of video RAM, and one display
                            // when the source set a display count.
                            if (null != video.isUseAutoDetect() && video.isUseAutoDetect()) {
                                video.setVideoRamSizeInKB(4096L);
                                if (null != video.getNumDisplays()) {
                                    video.setNumDisplays(1);
                                }
                            }
                        } else {
                            // Serial ports copy the device name of a device backing; any other
                            // source backing becomes an empty device with auto detection.
                            if (targetDevice instanceof VirtualSerialPort) {
                                VirtualDeviceBackingInfo backing = null;
                                VirtualSerialPortDeviceBackingInfo info = new VirtualSerialPortDeviceBackingInfo();
                                if (device.getBacking() instanceof VirtualDeviceDeviceBackingInfo) {
                                    info.setDeviceName(((VirtualDeviceDeviceBackingInfo) device.getBacking()).getDeviceName());
                                } else {
                                    info.setDeviceName("");
                                    info.setUseAutoDetect(true);
                                }
                                targetDevice.setBacking(info);
                            } else {
                                // Parallel ports do the same but always turn on auto detection.
                                if (targetDevice instanceof VirtualParallelPort) {
                                    VirtualDeviceBackingInfo backing = null;
                                    VirtualParallelPortDeviceBackingInfo info = new VirtualParallelPortDeviceBackingInfo();
                                    if (device.getBacking() instanceof VirtualDeviceDeviceBackingInfo) {
                                        info.setDeviceName(((VirtualDeviceDeviceBackingInfo) device.getBacking()).getDeviceName());
                                    } else {
                                        info.setDeviceName("");
                                    }
                                    info.setUseAutoDetect(true);
                                    targetDevice.setBacking(info);
                                } else {
                                    // USB devices keep the remote host or USB backing kind; any
                                    // other device backing kind fails as ATTRIBUTE_OPERATION.
                                    if ((targetDevice instanceof VirtualUSB) && null != device.getBacking() && device.getBacking() instanceof VirtualDeviceDeviceBackingInfo) {
                                        VirtualDeviceDeviceBackingInfo backing = (VirtualDeviceDeviceBackingInfo) device.getBacking();
                                        VirtualDeviceDeviceBackingInfo usbBacking = null;
                                        if (backing instanceof VirtualUSBRemoteHostBackingInfo) {
                                            usbBacking = new VirtualUSBRemoteHostBackingInfo();
                                            if (null != ((VirtualUSBRemoteHostBackingInfo) backing).getHostname()) {
                                                ((VirtualUSBRemoteHostBackingInfo) usbBacking).setHostname(((VirtualUSBRemoteHostBackingInfo) backing).getHostname());
                                            }
                                        } else {
                                            if (!(backing instanceof VirtualUSBUSBBackingInfo)) {
                                                throw new ActionException(ActionException.FailureReason.ATTRIBUTE_OPERATION, backing.getClass().getName());
                                            }
                                            usbBacking = new VirtualUSBUSBBackingInfo();
                                        }
                                        usbBacking.setDeviceName(backing.getDeviceName());
                                        // Auto detection is on only when the source explicitly had
                                        // it; with it off and no device name a warning is logged.
                                        usbBacking.setUseAutoDetect(Boolean.TRUE.equals(backing.isUseAutoDetect()));
                                        if (!usbBacking.isUseAutoDetect() && (null == usbBacking.getDeviceName() || usbBacking.getDeviceName().isEmpty())) {
                                            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Empty USB deviceName while autoDetect=false. Name=" + ticket.getName());
                                        }
                                        targetDevice.setBacking(usbBacking);
                                    } else {
                                        // A system clock backing is recreated with a null
                                        // protocol; other precision clock backings stay as cloned.
                                        if ((targetDevice instanceof VirtualPrecisionClock) && null != device.getBacking() && device.getBacking() instanceof VirtualPrecisionClockSystemClockBackingInfo) {
                                            VirtualPrecisionClockSystemClockBackingInfo precisionClockBacking = new VirtualPrecisionClockSystemClockBackingInfo();
                                            precisionClockBacking.setProtocol(null);
                                            targetDevice.setBacking(precisionClockBacking);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            spec.setDevice(targetDevice);
            spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT : VirtualDeviceConfigSpecOperation.ADD);
            devices.add(spec);
        }
    }

    /**
     * Builds a VirtualMachine reference for an identifier value.
     */
    public static ManagedObjectReference newMor(String vmMor) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType("VirtualMachine");
        mor.setValue(vmMor);
        return mor;
    }

    public static VirtualMachine newObject(String vmMor, VmwareService service) throws ActionException {
        return new VirtualMachine(service.getServerConnection(), newMor(vmMor));
    }

    /**
     * Uploads files with content into the VM's folder on its datastore, through the datacenter
     * found by walking up the parents; tickets without content are skipped.
     */
    public static void uploadFiles(VirtualMachine vm, Map<String, Vm.FileTicket> files, VmwareService service) throws ActionException {
        ManagedEntity entity;
        // Walk up the inventory to the datacenter that holds the VM
        for (entity = vm.getParent(); null != entity && false == entity.getMOR().getType().equals("Datacenter"); entity = entity.getParent()) {
            ;
        }
        String folder = null;
        String datastore = null;
        // Example: "[ds1] vm1/vm1.vmx" gives datastore ds1 and folder "vm1/"; a path without
        // brackets is taken whole as the datastore and the VM name as the folder.
        String vmPath = vm.getConfig().getFiles().getVmPathName();
        // A datastore path looks like "[datastore] folder/file"
        if (false == vmPath.startsWith("[")) {
            datastore = vmPath;
            folder = vm.getName() + '/';
        } else {
            datastore = vmPath.substring(1, vmPath.indexOf(']'));
            folder = vmPath.substring(vmPath.indexOf(']') + 2, vmPath.lastIndexOf('/') + 1);
        }
        // Only tickets carrying content are uploaded, under folder plus label.
        for (Vm.FileTicket file : files.values()) {
            if (null != file.getContent()) {
                service.putFile(entity.getName(), datastore, folder + file.getLabel(), file.getContent());
            }
        }
    }

	/**
	 * Replicates a snapshot's configuration onto the ticket's target VM, creating it when
	 * ticket.getVm() is null. It checks hardware version support, upgrades an older target, builds
	 * a spec of differences, fetches changed VM folder files from sourceService, plans every
	 * device, applies disk removals first, then creates or reconfigures, through Storage DRS when
	 * pods are involved. It returns the VM reference after assigning CPUs and recording target
	 * disk files.
	 */
	public static ManagedObjectReference replicate(
		VirtualMachine vm,
		VirtualMachineSnapshot snapshot,
		VmwareService sourceService,
		OperationTicket ticket,
		VmwareService service,
		boolean isRealtimeReplication
	)
		throws ActionException {
		//
		// Encode VM name - it might have special symbols
		//
		ticket.setName(StringUtils.escapeUrlChars(ticket.getName()));
		//
		// Get source and target config
		//
		VirtualMachineConfigInfo sourceConfig = snapshot.getConfig();
		// A null target config means a new VM; every comparison below then copies the source
		// value.
		VirtualMachineConfigInfo targetConfig = null != ticket.getVm() ? ticket.getVm().getConfig() : null;
		//
		// Get current parent folder mor.
		//
		Folder currentVmFolder = null;
		// The current folder is remembered to detect a folder move later.
		if (ticket.getVm() != null && ticket.getVm().getParent() instanceof Folder) {
			currentVmFolder = (Folder) ticket.getVm().getParent();
		}
		//
		// Storing api version to make decisions later
		//
		ticket.setApiVersion(service.getApiVersion());
		//
		// Fail if the source vmx version is newer than the target API supports
		//
		String vmxVersion = sourceConfig.getVersion();
		// Example: source vmx-13 on API "6.0" fails because "6.0" sorts before "6.5"; versions are
		// compared as strings.
		if ((vmxVersion.equals("vmx-08") && ticket.getApiVersion().compareTo("5.0") < 0) ||
			(vmxVersion.equals("vmx-09") && ticket.getApiVersion().compareTo("5.1") < 0) ||
			(vmxVersion.equals("vmx-10") && ticket.getApiVersion().compareTo("5.5") < 0) ||
			(vmxVersion.equals("vmx-11") && ticket.getApiVersion().compareTo("6.0") < 0) ||
			(vmxVersion.equals("vmx-13") && ticket.getApiVersion().compareTo("6.5") < 0) ||
			(vmxVersion.equals("vmx-14") && ticket.getApiVersion().compareTo("6.7") < 0) ||
			(vmxVersion.equals("vmx-17") && ticket.getApiVersion().compareTo("7.0.0.0") < 0)) {
			throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
		}
		//
		// Create new config
		//
		VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
		// vmx strings carry two digits, so string order follows version order; a newer source
		// upgrades the target before anything else.
		if (null == targetConfig) {
			config.setVersion(vmxVersion);
		} else if (targetConfig.getVersion().compareTo(vmxVersion) < 0) {
			//
			// perform version upgrade
			//
			final VirtualMachine relica = ticket.getVm();
			//
			// Local upgrade vm task
			//
			Task task = new Task("UpgradeVm") {
				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return relica.upgradeVM_Task(vmxVersion);
				}

				@Override
				protected ActionException translateException(Throwable th, String originator) {
					// Invalid state or unsupported upgrade faults are reported as VERSION_UPGRADE
					// instead of the generic translation.
					if (th instanceof InvalidState || th instanceof NotSupported) {
						return new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE, th);
					}
					return super.translateException(th, originator);
				}
			};
			//
			// Run upgrade task
			//
			task.execute(service, ticket.getStopToken());
			if (false == task.isSuccess()) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
			}
			//
			// Store target config reference
			//
			targetConfig = relica.getConfig();
			//
			// Check that upgrade proper operation
			//
			if (false == targetConfig.getVersion().equals(vmxVersion)) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
			}
		}
		//
		// Add VM name ( rename if it's necessary )
		//
		if (null == targetConfig
			|| false == targetConfig.getName().equals(ticket.getName())) {
			// The escaped name is set only for new VMs or when the target's name differs.
			config.setName(ticket.getName());
		}

		//
		// Adding memory if it differs
		//
		if (null == targetConfig
			|| targetConfig.getHardware().getMemoryMB() != sourceConfig.getHardware().getMemoryMB()) {
			// Memory is sent when new or different; the source value is boxed for the spec's Long
			// field.
			config.setMemoryMB(new Long(sourceConfig.getHardware().getMemoryMB()));
		}

		//
		// Reconfigure cpu count later.
		//
		int desiredCPUs = 0;
		// Any CPU change is sent as 1 CPU and the real count applied afterwards by
		// assignDesiredCPUs; desiredCPUs 0 means the count already matches. Example: source 8,
		// target 4 gives 1 now, 8 later.
		if (targetConfig == null
			|| targetConfig.getHardware().getNumCPU() != sourceConfig.getHardware().getNumCPU()) {
			desiredCPUs = sourceConfig.getHardware().getNumCPU();
			//
			// Set to minimum, to make reconfig success
			//
			config.setNumCPUs(1);
		}
		//
		// Some api can omit some params here
		//
		if (ticket.getApiVersion().compareTo("5.0") >= 0) {
			//
			// Check if we have to change cores per socket count
			//
			if (null != sourceConfig.getHardware().getNumCoresPerSocket()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().getNumCoresPerSocket()
				|| false == targetConfig.getHardware().getNumCoresPerSocket().equals(sourceConfig.getHardware().getNumCoresPerSocket()))) {
				// Cores per socket, ICH7M and SMC are sent only when the source has a value that
				// the target lacks or holds differently.
				config.setNumCoresPerSocket(sourceConfig.getHardware().getNumCoresPerSocket());
			}
			//
			// Check VM flag regarding ICH7M
			//
			if (null != sourceConfig.getHardware().isVirtualICH7MPresent()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().isVirtualICH7MPresent()
				|| false == targetConfig.getHardware().isVirtualICH7MPresent().equals(sourceConfig.getHardware().isVirtualICH7MPresent()))) {
				config.setVirtualICH7MPresent(sourceConfig.getHardware().isVirtualICH7MPresent());
			}
			//
			// Check VM flag regarding SMC
			//
			if (null != sourceConfig.getHardware().isVirtualSMCPresent()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().isVirtualSMCPresent()
				|| false == targetConfig.getHardware().isVirtualSMCPresent().equals(sourceConfig.getHardware().isVirtualSMCPresent()))) {
				config.setVirtualSMCPresent(sourceConfig.getHardware().isVirtualSMCPresent());
			}
		}
		//
		// esx 8 part, settings for huge sized VMs
		//
		if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
			if (null != sourceConfig.getHardware().getSimultaneousThreads()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().getSimultaneousThreads()
				|| false == targetConfig.getHardware().getSimultaneousThreads().equals(sourceConfig.getHardware().getSimultaneousThreads()))) {
				// Threads and motherboard layout, read from API 8.0 on, follow the same
				// only-if-different rule.
				config.setSimultaneousThreads(sourceConfig.getHardware().getSimultaneousThreads());
			}
			if (null != sourceConfig.getHardware().getMotherboardLayout()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().getMotherboardLayout()
				|| false == targetConfig.getHardware().getMotherboardLayout().equals(sourceConfig.getHardware().getMotherboardLayout()))) {
				config.setMotherboardLayout(sourceConfig.getHardware().getMotherboardLayout());
			}

			// NUMA settings are compared only when the source reports NUMA info.
			if (null != sourceConfig.getNumaInfo()) {
				//
				// Modify CoresPerNumaNode if it's necessary
				//
				if (null != sourceConfig.getNumaInfo().getCoresPerNumaNode()
					&& (null == targetConfig
					|| null == targetConfig.getNumaInfo()
					|| null == targetConfig.getNumaInfo().getCoresPerNumaNode()
					|| false == targetConfig.getNumaInfo().getCoresPerNumaNode().equals(sourceConfig.getNumaInfo().getCoresPerNumaNode()))
				) {
					// One VirtualNuma object is created lazily and shared by both NUMA settings.
					if (config.getVirtualNuma() == null) {
						config.setVirtualNuma(new VirtualMachineVirtualNuma());
					}
					config.getVirtualNuma().setCoresPerNumaNode(sourceConfig.getNumaInfo().getCoresPerNumaNode());
				}
				//
				// Modify VnumaOnCpuHotaddExposed if it's necessary
				//
				if (null != sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()
					&& (null == targetConfig
					|| null == targetConfig.getNumaInfo()
					|| null == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()
					|| false == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed().equals(sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()))
				) {
					if (config.getVirtualNuma() == null) {
						config.setVirtualNuma(new VirtualMachineVirtualNuma());
					}
					config.getVirtualNuma().setExposeVnumaOnCpuHotadd(sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed());
				}
			}
		}
		//
		// Discover config specific values, those values are listed in VM_ATTRIBUTES
		// They could be obtained from VM config
		//
		for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
			// VM_ATTRIBUTES are compared and copied by Attribute.replicateIfNeeded into config,
			// with a null targetConfig for new VMs.
			Attribute.replicateIfNeeded(attribute, sourceConfig, targetConfig, config, ticket);
		}
		//
		// Adding extra config, including nvram, disk hash, changetrack hash
		//
		HashMap<String, String> files = new HashMap<>();
		ArrayList<OptionValue> extra = new ArrayList<>();
		//
		// Adding additional options from snapshot
		//
		for (OptionValue option : sourceConfig.getExtraConfig()) {
			String key = option.getKey();
			//
			// We have to back up nvram file, bios file, custom bios file and dsd file
			//
			if ((key.equals("nvram")
				|| key.equals("bios440.filename")
				|| key.endsWith("bios.filename")
				|| key.equals("dataSetsMgr.diskStoreFile"))
				&& false == ((String) option.getValue()).contains("/")) {
				// Files are collected only when the value is a bare name, meaning the file sits in
				// the VM folder; the key maps to that name.
				files.put(key, (String) option.getValue());
			}
			if (key.equals("nvram")) {
				//
				// If there is no target config - init with correct nvram filename
				//
				if (null == targetConfig || null == targetConfig.getExtraConfig()) {
					// New target VMs get an nvram name derived from the VM name, API version and
					// API type; existing ones keep their own nvram name.
					option.setValue(
						StringUtils.buildVmNvramName(
							ticket.getName(),
							ticket.getApiVersion(),
							service.getServiceInstance().getAboutInfo().getApiType()
						)
					);
				} else {
					//
					// Find existing NVRAM option
					//
					for (OptionValue value : targetConfig.getExtraConfig()) {
						// Copies the value of the target's nvram option into the source option, so
						// the file name on the target is kept.
						if (value.getKey().equals("nvram")) {
							option.setValue(value.getValue());
						}
					}
				}
			} else if (key.equals("sched.swap.derivedName")) {
				//
				// Keep the swap file name of the existing target
				//
				if (null != targetConfig
					&& null != targetConfig.getExtraConfig()) {
					for (OptionValue value : targetConfig.getExtraConfig()) {
						if (value.getKey().equals("sched.swap.derivedName")) {
							option.setValue(value.getValue());
						}
					}
				}
				continue;
			} else if (key.equals("dataSetsMgr.diskStoreFile")) {
				// The disk store file is renamed after the target VM, with a .dsd suffix.
				String dsdFileName = StringUtils.buildVmFsName(
					ticket.getName(), ticket.getApiVersion(), service.getServiceInstance().getAboutInfo().getApiType()
				) + ".dsd";
				option.setValue(dsdFileName);
			} else if (Cbt.testExtraOption(key)) {
				//
				// Excluding all disk options we don't need to false specific hashes
				// We have to do this since we cannot be sure that it will match disk, or hash would be valid
				//
				continue;
			} else if (key.equals("ralvidex.uuid")) {
				// VMs coming with configuration, which has this option exists in configuration
				// so skip it here as we manage it bellow.
				continue;
			} else if (key.startsWith("pciPassthru")
				|| key.startsWith("scsiPassthru")
				// Skip upgrade compatibility settings
				|| key.endsWith(".uptCompatibility")
				// Skip memory pinning options
				|| key.equals("sched.mem.pin")
				// Skip swap directory settings
				|| key.equals("sched.swap.dir")
				|| key.equals("sched.swap.vmxSwapDir")
				// Skip ext configuration for dsd
				|| key.equals("dataSetsMgr.vmStoreFile")
				// Skip encryption bundle info
				|| key.equals("encryption.bundle")) {
				continue;
			}
			// Options not filtered above are copied as they are.
			extra.add(option);
		}

		// Add ralvidex.uuid unless its generation is skipped; an existing one is always kept
		boolean shouldAddRalvidexUuid = !ticket.getSkipCustomUuidGeneration();

		// A random value is used unless the target already carries one.
		OptionValue ralvidexUuid = new OptionValue();
		ralvidexUuid.setKey("ralvidex.uuid");
		ralvidexUuid.setValue(UUID.randomUUID().toString());

		// Check whether option exists in extra config and override value
		if ((null != targetConfig) && (null != targetConfig.getExtraConfig())) {
			for (OptionValue option : targetConfig.getExtraConfig()) {
				if (option.getKey().equals("ralvidex.uuid")) {
					ralvidexUuid.setValue(option.getValue());
					shouldAddRalvidexUuid = true;
					break;
				}
			}
		}

		if (shouldAddRalvidexUuid) {
			extra.add(ralvidexUuid);
		}

		// Set when a dsd file is fetched; updateDsdOptionInVmx then keeps the option rather than
		// blanking it.
		boolean hasDsdFile = false;
		HashMap<String, FileTicket> updatedTickets = new HashMap<>();
		//
		// Making additional backup, including nvram and bios file, we can customize bios file
		//
		if (false == files.isEmpty() && null != sourceService) {
			//
			// Find the datacenter of the source VM
			//
			ManagedEntity entity = vm.getParent();
			// Walks up to the datacenter that getFile needs; without one no file is fetched.
			while (null != entity && false == entity.getMOR().getType().equals("Datacenter")) {
				entity = entity.getParent();
			}

			//
			// Get datastore and folder of the source VM
			//
			String folder = null;
			String datastore = null;
			//
			// Search for separated path name.
			//
			String vmPath = snapshot.getConfig().getFiles().getVmPathName();
			//
			// Path is either without brackets or in the form "[ds] directory/file"
			//
			if (false == vmPath.startsWith("[")) {
				datastore = vmPath;
				folder = snapshot.getConfig().getName() + '/';
			} else {
				// Same bracket parsing as uploadFiles, here on the snapshot's path.
				datastore = vmPath.substring(1, vmPath.indexOf(']'));
				folder = vmPath.substring(vmPath.indexOf(']') + 2, vmPath.lastIndexOf('/') + 1);
			}
			//
			// Check entity, datastore, directory
			//
			if (null != entity && null != datastore && null != folder) {
				//
				// Process file labels
				//
				for (String key : files.keySet()) {
					try {
						//
						// Get label and file content
						//
						String label = files.get(key);
						// Missing files come back as null and are skipped, so their tickets drop
						// out below.
						ByteString content = sourceService.getFile(entity.getName(), datastore, folder + label);
						if (null == content) {
							continue;
						}
						//
						// Replace default nvram and dsd file names with ones stored in configuration
						//
						if (key.equals("nvram")) {
							// For nvram and dsd the label becomes the target name chosen above, so
							// the file is uploaded under the name the target config refers to.
							label = extra.stream()
								.filter(p -> p.getKey().equals("nvram"))
								.map(p -> (String) p.getValue())
								.findFirst()
								.orElse(label);
						}

						// A fetched dsd file marks hasDsdFile and takes the target dsd name.
						if (key.equals("dataSetsMgr.diskStoreFile")) {
							hasDsdFile = true;
							label = extra.stream()
								.filter(p -> p.getKey().equals("dataSetsMgr.diskStoreFile"))
								.map(p -> (String) p.getValue())
								.findFirst()
								.orElse(label);
						}
						//
						// Check hash, if it is correct it could be reused
						//
						FileTicket file = null;
						// The previous run's ticket is reused so its stored hash can tell whether
						// the content changed.
						if (ticket.getFiles().containsKey(key)) {
							file = ticket.getFiles().get(key);
						} else {
							file = new FileTicket(key);
						}
						//
						// Check that hash has changed, if it is changed, store new content
						//
						byte[] hash = HashUtils.hash(content);
						// Content is attached when no hash exists yet or the new hash differs; the
						// new hash goes to hashNew, leaving hash with the earlier value.
						if (null == file.getHash() || false == HashUtils.test(hash, file.getHash())) {
							file.setContent(content);
						}
						//
						// Put new file ticket, and store the hash
						//
						updatedTickets.put(key, file
							.setLabel(label)
							.setHashNew(hash)
						);
					} catch (ActionException ex) {
						// A failed file is logged at debug level and the others continue.
						PluginInfoService.getService().debug(
							PluginInfoService.Component.WSDK,
							ex
						);
					}
				}
			}
		}
		//
		// Put new files back to ticket
		//
		ticket.setFiles(updatedTickets);
		// Runs after every extra option is collected because it may replace the dsd option; files
		// not handled in this run have just been dropped from the ticket.
		updateDsdOptionInVmx(ticket, extra, hasDsdFile);
		//
		// Looking for changes inside current hardware layout
		//
		VirtualDevice[] targetHardware = null != targetConfig ? targetConfig.getHardware().getDevice() : new VirtualDevice[0];
		//
		// keep list of touched config.
		//
		ArrayList<Integer> active = new ArrayList<>(sourceConfig.getHardware().getDevice().length);
		//
		// Prepare vmx update config
		//
		ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(2 * sourceConfig.getHardware().getDevice().length);
		// Disk removals are kept apart from devices because they run in an earlier, separate task.
		ArrayList<VirtualDeviceConfigSpec> disksToRemove = new ArrayList<>();

		// Pod reference value to the disks waiting for Storage DRS placement in that pod.
		HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();
		//
		// Iterate through giving hardware, and check should it be replicated or not.
		//
		for (VirtualDevice device : sourceConfig.getHardware().getDevice()) {
			if (device instanceof VirtualDisk) {
				replicateDiskIfNeeded(
					(VirtualDisk) device,
					targetHardware,
					ticket,
					devices,
					disksToRemove,
					disksToAllocate,
					service,
					snapshot.getServerConnection()
				);
			} else if (device instanceof VirtualEthernetCard) {
				replicateNicIfNeeded(
					(VirtualEthernetCard) device,
					targetHardware,
					ticket,
					devices,
					extra,
					service
				);
			} else {
				//
				// Replicate all other devices which are not disk and nic
				//
				replicateOtherDeviceIfNeeded(
					device,
					targetHardware,
					ticket,
					devices,
					service
				);
			}
			//
			// Add key to active list, later those devices which are not present in hardware will be removed.
			//
			active.add(device.getKey());
		}
		//
		// Remove hardware if it is not there
		//
		for (VirtualDevice device : targetHardware) {
			// Target devices whose key no source device used are removed; disks are destroyed in
			// the early removal task, other devices go into the main spec.
			if (false == active.contains(device.getKey())) {
				VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
				spec.setDevice(device);
				spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
				//
				// Delete disk config
				//
				if (device instanceof VirtualDisk) {
					// Journal disks of real-time replication are never removed.
					String fileName = ((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getFileName();
					//
					// Don't remove journal disks of real-time replication
					//
					if (RealtimeReplicationUtils.isJournalDisk(fileName)) {
						PluginInfoService.getService().info(
							PluginInfoService.Component.WSDK,
							"Real-time job: Skipping delete disk \"{0}\"",
							fileName
						);
					} else {
						spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
						disksToRemove.add(spec);
						ticket.setForceReconfig(true);
					}
				} else {
					//
					// Do not remove SCSI controller in case of real-time replication
					//
					if (isRealtimeReplication && device instanceof VirtualSCSIController) {
						PluginInfoService.getService().info(
							PluginInfoService.Component.WSDK,
							"Real-time job: Skipping delete scsi-controller.");
					} else {
						devices.add(spec);
					}
				}
			}
		}

		// Folder from the ticket, or the datacenter's VM folder when the ticket's folder is unset
		// or missing.
		Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);

		// Compare target VM folder and current VM folder
		boolean targetVmFolderChanged = isTargetVmFolderChanged(folder, currentVmFolder);

		// A rename on an existing VM also prevents the skip below.
		boolean targetVmNameChanged = targetConfig != null && !targetConfig.getName().equals(ticket.getName());

		// skip the vm reconfiguration as everything is unchanged about the VM.
		if (
			null != targetConfig
			&& (
			!ticket.isVersionChanged()
			&& !ticket.getForceReconfig()
			&& !targetVmFolderChanged
			&& !targetVmNameChanged
		)
		) {
			// The existing VM is left untouched only when the version, forceReconfig, folder and
			// name flags all show no change; the planned device list is not consulted here.
			PluginInfoService.getService().debug(
				PluginInfoService.Component.WSDK,
				"Skipping VM reconfig since nothing is changed in VM"
			);
			return ticket.getVm().getMOR();
		}

		Task task = null;
		//
		// Remove disks first
		//
		if (false == disksToRemove.isEmpty()) {
			// The removal task is built from its own spec, separate from config, so config carries
			// only additions, edits and non-disk removals.
			VirtualMachineConfigSpec removeDisksConfig = new VirtualMachineConfigSpec();
			removeDisksConfig.setDeviceChange(disksToRemove.toArray(new VirtualDeviceConfigSpec[0]));

			final VirtualMachineConfigSpec finalConfig = removeDisksConfig;
			final VirtualMachine replica = ticket.getVm();

			task = new Task("RemoveVMDisks") {
				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return replica.reconfigVM_Task(finalConfig);
				}
			};
			//
			// Run task and wait for success
			//
			task.execute(service, ticket.getStopToken());
			if (false == task.isSuccess()) {
				//
				// Internal error on failure.
				//
				throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
			}
			//
			// Reinit task for next operation
			//
			task = null;
		}
		//
		// Add extra info
		//
		config.setExtraConfig(extra.toArray(new OptionValue[0]));
		//
		// Modify hardware
		//
		config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
		//
		// No target VM yet - create a new one
		//
		if (null == targetConfig) {
			//
			// All file info, mandatory for a new VMs
			//
			config.setFiles(new VirtualMachineFileInfo());
			//
			// On Storage pod we don't need to list all of disks, and using just []
			// Otherwise, we have to set [datastorename] as value of path.
			//
			DatastoreHolder datastore = new DatastoreHolder(ticket.getDatastore(), service.getServerConnection());

			// Storage DRS is used when the VM's datastore is a pod or any new disk must be placed
			// in a pod.
			if (datastore.isStoragePod()
				|| false == disksToAllocate.isEmpty()) {
				StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();

				if (datastore.isStoragePod()) {
					// A pod-backed VM names no datastore, only "[]", and the pod goes into the
					// selection spec.
					config.getFiles().setVmPathName("[]");
					selectionSpec.setStoragePod(datastore.getMor());
				} else {
					config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
				}

				//
				// Select storage pods, where we would like to place disks
				// Create specification per storage pod
				//
				if (false == disksToAllocate.isEmpty()) {
					// Key is a pod, value is a collection of disks for each pod.
					VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];

					// One placement entry per pod, each listing the disks queued for that pod.
					int index = 0;
					for (String podHolder : disksToAllocate.keySet()) {
						DatastoreHolder holder = new DatastoreHolder(podHolder, service.getServerConnection());
						placement[index] = new VmPodConfigForPlacement();
						placement[index].setStoragePod(holder.getMor());
						placement[index].setDisk(
							disksToAllocate
								.get(podHolder)
								.toArray(new PodDiskLocator[0])
						);

						index++;
					}
					selectionSpec.setInitialVmConfig(placement);
				}

				StoragePlacementSpec placementSpec = new StoragePlacementSpec();
				// CREATE asks Storage DRS to place a new VM built from config in the chosen
				// folder.
				placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
				placementSpec.setFolder(folder.getMOR());
				placementSpec.setPodSelectionSpec(selectionSpec);
				placementSpec.setConfigSpec(config);

				// Placement needs a resource pool: the cluster's root pool, the given pool, or the
				// pool of the host's parent compute resource.
				if (null != ticket.getCluster()) {
					ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
					placementSpec.setResourcePool(container.getResourcePool().getMOR());
				} else if (null != ticket.getResourcePool()) {
					placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
				} else {
					HostSystem container = service.newHostObject(ticket.getHost());
					placementSpec.setHost(container.getMOR());
					placementSpec.setResourcePool(((ComputeResource) container.getParent()).getResourcePool().getMOR());
				}
				//
				// Storage manager obtaining using service instance
				//
				final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(), service
					.getServiceInstance()
					.getServiceContent()
					.getStorageResourceManager());
				StoragePlacementResult placementResult = null;
				try {
					// recommendDatastores faults are translated under the task name used for this
					// creation.
					placementResult = manager.recommendDatastores(placementSpec);
				} catch (RuntimeFault ex) {
					throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
				} catch (RemoteException ex) {
					throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
				}

				// The first fault message of the first VM is reported; when any part of that chain
				// is missing, the NullPointerException falls back to a bare SDRS_FAILURE.
				if (null != placementResult.getDrsFault()) {
					try {
						throw new VmwareActionException(
							VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
							placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage()
						);
					} catch (NullPointerException ignore) {
						throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
					}
				}
				//
				// No Recommended datastore
				//
				if (null == placementResult.getRecommendations()
					|| placementResult.getRecommendations().length < 1) {
					throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
				}
				//
				// Run Task
				//
				final String[] recommendation = new String[1];
				// Only the first recommendation is applied.
				recommendation[0] = placementResult.getRecommendations()[0].getKey();

				task = new Task("CreateVm[sdrs]") {
					@Override
					protected Object translateResult(Object result) {
						if (result instanceof ApplyStorageRecommendationResult) {
							return ((ApplyStorageRecommendationResult) result).getVm();
						}
						return null;
					}

					@Override
					protected com.vmware.vim25.mo.Task action() throws RemoteException {
						return manager.applyStorageDrsRecommendation_Task(recommendation);
					}
				};
			} else {
				// Plain datastore: the VM is created directly in the folder on the cluster, pool
				// or host, in that order of preference.
				config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
				//
				// Capture folder and config for the task
				//
				final Folder finalFolder = folder;
				final VirtualMachineConfigSpec finalConfig = config;

				if (null != ticket.getCluster()) {
					//
					// Create new VM on Cluster
					//
					ClusterComputeResource container = service.newClusterObject(ticket.getCluster());

					task = new Task("CreateVm[cluster]") {
						@Override
						protected com.vmware.vim25.mo.Task action() throws RemoteException {
							return finalFolder.createVM_Task(finalConfig, container.getResourcePool(), null);
						}
					};
				} else if (null != ticket.getResourcePool()) {
					//
					// Create new VM on Resource Pool
					//
					ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());

					task = new Task("CreateVm[pool]") {
						@Override
						protected com.vmware.vim25.mo.Task action() throws RemoteException {
							return finalFolder.createVM_Task(finalConfig, container, null);
						}
					};
				} else {
					//
					// Create new VM on Host
					//
					final HostSystem container = service.newHostObject(ticket.getHost());

					task = new Task("CreateVm[host]") {
						@Override
						protected com.vmware.vim25.mo.Task action() throws RemoteException {
							return finalFolder.createVM_Task(
								finalConfig,
								((ComputeResource) container.getParent()).getResourcePool(),
								container
							);
						}
					};
				}
			}
		} else if (false == disksToAllocate.isEmpty()) {
			// Key is a pod, value is a collection of disks for each pod.
			VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];

			// Existing VM with disks to place in pods: a RECONFIGURE placement request is built
			// from the same per-pod lists.
			int index = 0;
			for (String podHolder : disksToAllocate.keySet()) {
				DatastoreHolder holder = new DatastoreHolder(podHolder, service.getServerConnection());
				placement[index] = new VmPodConfigForPlacement();
				placement[index].setStoragePod(holder.getMor());
				placement[index].setDisk(
					disksToAllocate
						.get(podHolder)
						.toArray(new PodDiskLocator[0])
				);

				index++;
			}

			StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
			selectionSpec.setInitialVmConfig(placement);

			StoragePlacementSpec placementSpec = new StoragePlacementSpec();
			// The reconfigure placement is tied to the existing VM and carries the whole config
			// spec.
			placementSpec.setType(StoragePlacementSpecPlacementType.RECONFIGURE.name());
			placementSpec.setPodSelectionSpec(selectionSpec);
			placementSpec.setVm(ticket.getVm().getMOR());
			placementSpec.setConfigSpec(config);

			//
			// Storage manager obtaining using service instance
			//
			final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(), service
				.getServiceInstance()
				.getServiceContent()
				.getStorageResourceManager());
			StoragePlacementResult placementResult = null;
			try {
				placementResult = manager.recommendDatastores(placementSpec);
			} catch (RuntimeFault ex) {
				throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
			} catch (RemoteException ex) {
				throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
			}

			// Fault and empty-result handling match the creation branch.
			if (null != placementResult.getDrsFault()) {
				try {
					throw new VmwareActionException(
						VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
						placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage()
					);
				} catch (NullPointerException npe) {
					throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
				}
			}
			//
			// No Recommended datastore
			//
			if (null == placementResult.getRecommendations()
				|| placementResult.getRecommendations().length < 1) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
			}
			//
			// Run Task
			//
			final String[] recommendation = new String[1];
			recommendation[0] = placementResult.getRecommendations()[0].getKey();

			task = new Task("ReconfigureVm[sdrs]") {
				@Override
				protected Object translateResult(Object result) {
					if (result instanceof ApplyStorageRecommendationResult) {
						return ((ApplyStorageRecommendationResult) result).getVm();
					}
					return null;
				}

				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return manager.applyStorageDrsRecommendation_Task(recommendation);
				}
			};
		} else {
			//
			// Move the VM first before starting the reconfig operation.
			// In case we are not successful, VM is left inside its original
			// folder, which is fine.
			//
			if (targetVmFolderChanged) {
				// The move is requested before the main reconfigure is built; a RemoteException
				// becomes UPDATE_VM_FOLDER.
				ManagedEntity[] managedEntities = new ManagedEntity[]{ticket.getVm()};

				try {
					folder.moveIntoFolder_Task(managedEntities);
				} catch (RemoteException ex) {
					throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UPDATE_VM_FOLDER, ex);
				}
			}
			//
			// Task specific data
			//
			final VirtualMachineConfigSpec finalConfig = config;
			final VirtualMachine replica = ticket.getVm();
			//
			// Regular operation, disks are already on right storage pod
			//
			task = new Task("ReconfigureVm") {
				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return replica.reconfigVM_Task(finalConfig);
				}

			};
		}
		//
		// Call the task
		//
		ManagedObjectReference resultMor = (ManagedObjectReference) task.execute(service, null);
		//
		// If current task failed to get mor reference of target object, update task with reference we already have
		//
		if (null == resultMor && null != ticket.getVm()) {
			// When the task yields no reference, the target VM's own reference is used; a new VM
			// without a result leaves it null and fails below.
			resultMor = ticket.getVm().getMOR();
		}
		//
		// Check mor was obtained valid
		//
		if (null != resultMor) {
			//
			// Assign configured CPUS
			//
			assignDesiredCPUs(resultMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
			//
			// Remap target disks
			//
			remapTargetDisks(resultMor.getValue(), ticket, service);
			//
			// Return obtained mor
			//
			return resultMor;
		}
		//
		// No valid mor obtained
		//
		throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_CONFIG);
	}


    /**
     * Applies a VM config decoded from a real-time replication journal to the existing VM in
     * ticket.getVm(): same version checks, hardware settings and device planning as replicate, but
     * without extra options, files or Storage DRS. Disk specs collected in disksToRemove run first
     * as their own reconfigure, then the rest is applied; the method returns null.
     */
    public static ManagedObjectReference replicateFailover(
            VirtualMachineConfigInfo sourceConfigFromJournal,
            Vm.OperationTicket ticket,
            VmwareService service,
            ServerConnection serverConnection) throws ActionException {
        ticket.setName(StringUtils.escapeUrlChars(ticket.getName()));

        // ticket.getVm() must be set, since the final reconfigure always targets it.
        VirtualMachineConfigInfo targetConfig = null != ticket.getVm() ? ticket.getVm().getConfig() : null;
        // The API version is stored before the version table is checked.
        ticket.setApiVersion(service.getApiVersion());
        String vmxVersion = sourceConfigFromJournal.getVersion();

        /**
         * Check VM version compatibility
         */
        if ((vmxVersion.equals("vmx-08") && ticket.getApiVersion().compareTo("5.0") < 0)
                || (vmxVersion.equals("vmx-09") && ticket.getApiVersion().compareTo("5.1") < 0)
                || (vmxVersion.equals("vmx-10") && ticket.getApiVersion().compareTo("5.5") < 0)
                || (vmxVersion.equals("vmx-11") && ticket.getApiVersion().compareTo("6.0") < 0)
                || (vmxVersion.equals("vmx-13") && ticket.getApiVersion().compareTo("6.5") < 0)
                || (vmxVersion.equals("vmx-14") && ticket.getApiVersion().compareTo("6.7") < 0)
                || (vmxVersion.equals("vmx-17") && ticket.getApiVersion().compareTo("7.0.0.0") < 0))
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();

        if (null == targetConfig) { // setup configuration version if virtual machine are not exist
            config.setVersion(vmxVersion);
        } else if (targetConfig.getVersion().compareTo(vmxVersion) < 0) { // otherwise upgrade
            VirtualMachine relica = ticket.getVm();

            Task task =
                    new Task("UpgradeVm") {
                        @Override
                        protected com.vmware.vim25.mo.Task action() throws RemoteException {
                            return relica.upgradeVM_Task(vmxVersion);
                        }

                        @Override
                        protected ActionException translateException(Throwable thr, String message) {
                            if (thr instanceof InvalidState || thr instanceof NotSupported)
                                return new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE, thr);
                            return super.translateException(thr, message);
                        }
                    };
            // The upgrade runs with the ticket's stop token; a failure, or a config still
            // reporting another version, ends with VERSION_UPGRADE.
            task.execute(service, ticket.getStopToken());

            if (false == task.isSuccess())
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);

            // re-read the config to verify that the upgrade took effect
            targetConfig = relica.getConfig();
            if (false == targetConfig.getVersion().equals(vmxVersion))
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
        }

        if ((null == targetConfig) || (false == targetConfig.getName().equals(ticket.getName())))
            config.setName(ticket.getName());

        if ( (null == targetConfig)
                || (targetConfig.getHardware().getMemoryMB() != sourceConfigFromJournal.getHardware().getMemoryMB()) )
            config.setMemoryMB(new Long(sourceConfigFromJournal.getHardware().getMemoryMB()));

        int desiredCPUs = 0;
        if ( (targetConfig == null)
                || (targetConfig.getHardware().getNumCPU() != sourceConfigFromJournal.getHardware().getNumCPU()) ) {
            desiredCPUs = sourceConfigFromJournal.getHardware().getNumCPU();
            config.setNumCPUs(1);
        }

        if (ticket.getApiVersion().compareTo("5.0") >= 0) {
            if ((null != sourceConfigFromJournal.getHardware().getNumCoresPerSocket())
                    && ((null == targetConfig) || (null == targetConfig.getHardware().getNumCoresPerSocket())
                    || (false == targetConfig.getHardware().getNumCoresPerSocket().equals(sourceConfigFromJournal.getHardware().getNumCoresPerSocket()))) )
                config.setNumCoresPerSocket(sourceConfigFromJournal.getHardware().getNumCoresPerSocket());

            if ((null != sourceConfigFromJournal.getHardware().isVirtualICH7MPresent()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().isVirtualICH7MPresent())
                    || (false == targetConfig.getHardware().isVirtualICH7MPresent().equals(sourceConfigFromJournal.getHardware().isVirtualICH7MPresent()))) )
                config.setVirtualICH7MPresent(sourceConfigFromJournal.getHardware().isVirtualICH7MPresent());

            if ((null != sourceConfigFromJournal.getHardware().isVirtualSMCPresent()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().isVirtualSMCPresent())
                    || (false == targetConfig.getHardware().isVirtualSMCPresent().equals(sourceConfigFromJournal.getHardware().isVirtualSMCPresent()))) )
                config.setVirtualSMCPresent(sourceConfigFromJournal.getHardware().isVirtualSMCPresent());
        }

        if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
            if ((null != sourceConfigFromJournal.getHardware().getSimultaneousThreads()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().getSimultaneousThreads())
                            || (false == targetConfig.getHardware().getSimultaneousThreads().equals(sourceConfigFromJournal.getHardware().getSimultaneousThreads()))))
                config.setSimultaneousThreads(sourceConfigFromJournal.getHardware().getSimultaneousThreads());

            if ((null != sourceConfigFromJournal.getHardware().getMotherboardLayout()) &&
                    ((null == targetConfig) || (null == targetConfig.getHardware().getMotherboardLayout())
                            || (false == targetConfig.getHardware().getMotherboardLayout().equals(sourceConfigFromJournal.getHardware().getMotherboardLayout()))))
                config.setMotherboardLayout(sourceConfigFromJournal.getHardware().getMotherboardLayout());

            if (null != sourceConfigFromJournal.getNumaInfo()) {
                if ((null != sourceConfigFromJournal.getNumaInfo().getCoresPerNumaNode()) &&
                        ((null == targetConfig) || ((null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().getCoresPerNumaNode())
                                || (false == targetConfig.getNumaInfo().getCoresPerNumaNode().equals(sourceConfigFromJournal.getNumaInfo().getCoresPerNumaNode()))))) {
                    if (config.getVirtualNuma() == null) {
                        config.setVirtualNuma(new VirtualMachineVirtualNuma());
                    }
                    config.getVirtualNuma().setCoresPerNumaNode(sourceConfigFromJournal.getNumaInfo().getCoresPerNumaNode());
                }
                if ((null != sourceConfigFromJournal.getNumaInfo().isVnumaOnCpuHotaddExposed()) &&
                        ((null == targetConfig) || ((null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed())
                                || (false == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed().equals(sourceConfigFromJournal.getNumaInfo().isVnumaOnCpuHotaddExposed()))))) {
                    if (config.getVirtualNuma() == null) {
                        config.setVirtualNuma(new VirtualMachineVirtualNuma());
                    }
                    config.getVirtualNuma().setExposeVnumaOnCpuHotadd(sourceConfigFromJournal.getNumaInfo().isVnumaOnCpuHotaddExposed());
                }
            }
        }

        // VM attributes are copied only where they differ from the target.
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES)
            Attribute.replicateIfNeeded(attribute, sourceConfigFromJournal, targetConfig, config, ticket);

        // Devices are planned as in replicate, except that disks go through
        // replicateDiskIfNeededFailover.
        VirtualDevice[] targetHardware = null != targetConfig ? targetConfig.getHardware().getDevice() : new VirtualDevice[0];
        ArrayList<Integer> active = new ArrayList<>(sourceConfigFromJournal.getHardware().getDevice().length);
        ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(2 * sourceConfigFromJournal.getHardware().getDevice().length);

        ArrayList<VirtualDeviceConfigSpec> disksToRemove = new ArrayList<>();

        // Every journal device key is recorded so unmatched target devices can be removed.
        for (VirtualDevice device : sourceConfigFromJournal.getHardware().getDevice()) {
            if ( device instanceof VirtualDisk ) {
                replicateDiskIfNeededFailover((VirtualDisk)device, targetHardware, ticket, devices, disksToRemove, service, serverConnection);
            } else if ( device instanceof VirtualEthernetCard ) {
                // MAC check options produced for NICs go into a fresh list and are not sent, as
                // this path sets no extra config.
                replicateNicIfNeeded((VirtualEthernetCard)device, targetHardware, ticket, devices, new ArrayList<>(), service);
            } else
                replicateOtherDeviceIfNeeded(device, targetHardware, ticket, devices, service);

            active.add(Integer.valueOf(device.getKey()));
        }

        // Unmatched target devices are removed as in replicate, journal disks excepted, but SCSI
        // controllers are not kept here.
        for (VirtualDevice device : targetHardware) {
            if (active.contains(device.getKey())) continue;

            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            spec.setDevice(device);
            spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);

            if ( device instanceof VirtualDisk ) {
                String fileName = ((VirtualDiskFlatVer2BackingInfo)device.getBacking()).getFileName();
                if (RealtimeReplicationUtils.isJournalDisk(fileName)) {
                    PluginInfoService.getService().info(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                            "Real-time job: Skipping delete disk \"{0}\"", fileName);
                    continue;
                }
                spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
                disksToRemove.add(spec);
                ticket.setForceReconfig(true);
            } else devices.add(spec);
        }

        Task task = null;
        if ( !disksToRemove.isEmpty() ) { // disk changes are applied in their own reconfiguration before the rest
            VirtualMachineConfigSpec removeDisksConfig = new VirtualMachineConfigSpec();
            removeDisksConfig.setDeviceChange(disksToRemove.toArray(new VirtualDeviceConfigSpec[0]));

            VirtualMachine replica = ticket.getVm();
            VirtualMachineConfigSpec finalConfig = removeDisksConfig;

            task = new Task("RemoveVMDisks") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    return replica.reconfigVM_Task(finalConfig);
                }
            };

            task.execute(service, ticket.getStopToken());
            if (!task.isSuccess()) {
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
            } else {
                task = null;
            }
        }

        config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
        // Memory allocation is left out of the final spec even if the attribute pass set it.
        config.setMemoryAllocation(null);

        VirtualMachine replica = ticket.getVm();
        VirtualMachineConfigSpec finalConfig = config;

        task =
                new Task("ReconfigureVm") {
                    @Override
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return replica.reconfigVM_Task(finalConfig);
                    }
                };


        task.execute(service, ticket.getStopToken());

        return null;
    }

    /**
     * Creates target disks only for source disks whose key has no disk on the target; existing
     * target disks are left as they are. The new disk is built as in replicateDiskIfNeeded, and
     * its ADD with CREATE spec goes into the list that replicateFailover applies in its first,
     * separate reconfigure.
     */
    private static void replicateDiskIfNeededFailover(
            VirtualDisk disk,
            VirtualDevice[] targetHardware,
            Vm.OperationTicket ticket,
            ArrayList<VirtualDeviceConfigSpec> devices,
            ArrayList<VirtualDeviceConfigSpec> disksToRemove,
            VmwareService service,
            ServerConnection serverConnection) throws ActionException {
        Set<Integer> currentHardware = new HashSet<>();
        Integer sourceKey = disk.getKey();

        // Only the keys of target disks matter for the existence check.
        for (VirtualDevice device : targetHardware) {
            if (device instanceof VirtualDisk) {
                currentHardware.add(device.getKey());
            }
        }

        if (!currentHardware.contains(sourceKey)) {
            VirtualDiskFlatVer2BackingInfo targetBacking = new VirtualDiskFlatVer2BackingInfo();
            VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) disk.getBacking();

            if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                VirtualDiskFlatVer2BackingInfo backing2 = (VirtualDiskFlatVer2BackingInfo) backing;

                // Thin if forced or thin at the source; otherwise eager scrub is copied, as in
                // replicateDiskIfNeeded.
                if (ticket.isForceThinDisks() || (null != backing2.isThinProvisioned() && backing2.isThinProvisioned())) {
                    targetBacking.setThinProvisioned(true);
                } else if (null != backing2.isEagerlyScrub() && backing2.isEagerlyScrub()) {
                    targetBacking.setEagerlyScrub(true);
                }

            } else if (backing instanceof VirtualDiskFlatVer1BackingInfo) { // not support FlatV1 disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating FlatV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskSparseVer1BackingInfo) { // not support SparseV1 disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating SparseV1 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) { // not support SparseV2 disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating SparseV2 disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskSeSparseBackingInfo) { // not support SeSparse disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating SeSparse disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) { // not support RDM disks
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK,
                        "Replicating RDM disk to regular FlatV2 one");
                targetBacking.setThinProvisioned(true);

            } else {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                        "Unsupported disk backing type: " + backing.getClass().getName());
            }

            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Split"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"),
                    backing, targetBacking, targetBacking, ticket);

            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "Uuid"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaDiskFormat"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"),
                    backing, targetBacking, targetBacking, ticket);
            Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DeltaGrainSize"),
                    backing, targetBacking, targetBacking, ticket);

            targetBacking.setDiskMode("persistent");

            // The base file name selects the datastore from disksMap.
            String fileName = extractBaseFileName(backing);
            DatastoreHolder targetDatastore = new DatastoreHolder(ticket.getDisksMap().get(fileName), service.getServerConnection());

            VirtualDisk targetDisk = cloneVirtualDevice(disk, ticket);
            targetDisk.setBacking(targetBacking);

            if (targetDatastore.isStoragePod()) {
                // in sdrs mode you should keep fileName as empty string to select datastore automatically
                targetBacking.setFileName("");
                PodDiskLocator diskLocator = new PodDiskLocator();
                diskLocator.setDiskId(targetDisk.getKey());
                diskLocator.setDiskBackingInfo(targetBacking);
            } else {
                targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
            }

            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
            spec.setDevice(targetDisk);
            spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
            spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.CREATE);

            disksToRemove.add(spec);
            ticket.setForceReconfig(true);
        }
    }

    /**
     * Applies the real CPU count after creation or reconfiguration with its own reconfigure. 0
     * means unchanged and 1 is already set, so both return at once. Limit faults become
     * VCPUS_EXCEED_LIMIT, which posts a notification through the listener; every ActionException
     * is logged and swallowed, leaving the VM at 1 CPU.
     */
    private static void assignDesiredCPUs(String vmMor, VmwareService service, PluginEventListener eventListener, int desiredCPUs) {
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
                                return new VmwareActionException(VmwareActionException.VmwareFailureReason.VCPUS_EXCEED_LIMIT, thr);
                            return super.translateException(thr, message);
                        }
                    };

            task.execute(service, null);
        } catch (ActionException ex) {
            // Only the limit failure posts the notification; every failure is logged as a warning.
            if (ex instanceof VmwareActionException && ((VmwareActionException) ex).getVmwareReason() == VmwareActionException.VmwareFailureReason.VCPUS_EXCEED_LIMIT) {
                eventListener.create(NotificationService.ID.joex129, null).post();
                PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK, ex);
            }

            PluginInfoService.getService().warn(com.ralvidex.nbr.controller.PluginInfoService.Component.WSDK, ex);
        }
    }

    /**
     * Chooses the final task for replicateFromBackup: a new VM on a plain datastore is created in
     * its container, a new VM with pods goes through Storage DRS, an existing VM with pod disks
     * through a Storage DRS reconfigure; otherwise it is moved to the wanted folder if needed and
     * reconfigured.
     */
    private static Task getTask(Vm.OperationTicket ticket, VmwareService service, VirtualMachineConfigInfo targetConfig, VirtualMachineConfigSpec config, HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate)
            throws ActionException, RemoteException {

        Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);

        Task task;
        if (null == targetConfig) {
            config.setFiles(new VirtualMachineFileInfo());
            DatastoreHolder datastore = new DatastoreHolder(ticket.getDatastore(), service.getServerConnection());

            // CASE: target is standard datastore
            if (!datastore.isStoragePod() && disksToAllocate.isEmpty()) {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
                task = createContainerTask(ticket, service, config, folder);
            }
            // CASE: target is Storage DRS datastore
            else {
                task = createStorageDrsTask(ticket, service, config, disksToAllocate, folder, datastore);
            }
        } else {
            if (false == disksToAllocate.isEmpty()) {
                task = initReconfigureVmSdrsTask(ticket, service, config, disksToAllocate);
            } else {
                Folder currentVmFolder = null;
                // As in replicate, a VM whose parent is not a folder is never moved.
                if (ticket.getVm() != null && ticket.getVm().getParent() instanceof Folder) {
                    currentVmFolder = (Folder) ticket.getVm().getParent();
                }
                boolean targetVmFolderChanged = Vm.isTargetVmFolderChanged(folder, currentVmFolder);
                if (targetVmFolderChanged) {
                    ManagedEntity[] managedEntities = {ticket.getVm()};
                    try {
                        folder.moveIntoFolder_Task(managedEntities);
                    } catch (RemoteException ex) {
                        throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UPDATE_VM_FOLDER, ex);
                    }
                }
                task = initReconfigVmTask(ticket, config);
            }
        }

        return task;
    }

	/**
	 * False when the current folder is unknown, so a VM without a folder parent is never moved.
	 */
	private static boolean isTargetVmFolderChanged(Folder folder, Folder currentVmFolder)
	{
		return null != currentVmFolder &&
		!currentVmFolder.getMOR().getValue().equals(folder.getMOR().getValue());
	}

	/**
	 * Wraps a reconfigure of the ticket's VM with the given removal spec; the caller runs and
	 * checks it.
	 */
	private static Task removeVmDiskTask(final OperationTicket ticket, final VirtualMachineConfigSpec removeDisksConfig)
		throws RemoteException
	{
		final VirtualMachine replica = ticket.getVm();
		final VirtualMachineConfigSpec finalConfig = removeDisksConfig;
		Task task = new Task("RemoveVMDisks")
		{
			protected com.vmware.vim25.mo.Task action() throws RemoteException
			{
				return replica.reconfigVM_Task(finalConfig);
			}
		};
		return task;
	}

	/**
	 * Builds a Storage DRS RECONFIGURE request with one placement per pod and returns a task
	 * applying the first recommendation; faults and empty results become SDRS_FAILURE.
	 */
	private static Task initReconfigureVmSdrsTask(final OperationTicket ticket,
	final VmwareService service,
	final VirtualMachineConfigSpec config,
	final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate)
		throws ActionException, RemoteException
	{
		VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
		int index = 0;
		// Each pod's queued disks become one placement entry; the key set order decides the entry
		// order.
		for (String storagePod : disksToAllocate.keySet())
		{
			DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
			placement[index] = new VmPodConfigForPlacement();
			placement[index].setStoragePod(holder.getMor());
			placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
			++index;
		}
		StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
		selectionSpec.setInitialVmConfig(placement);
		StoragePlacementSpec placementSpec = new StoragePlacementSpec();
		placementSpec.setType(StoragePlacementSpecPlacementType.RECONFIGURE.name());
		placementSpec.setPodSelectionSpec(selectionSpec);
		placementSpec.setVm(ticket.getVm().getMOR());
		placementSpec.setConfigSpec(config);
		final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(),
		service.getServiceInstance().getServiceContent().getStorageResourceManager());
		StoragePlacementResult placementResult = null;
		try {
			placementResult = manager.recommendDatastores(placementSpec);
		} catch (RuntimeFault ex) {
			throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
		} catch (RemoteException ex) {
			throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
		}
		if (null != placementResult.getDrsFault())
		{
			try {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
				placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
			}
			catch (NullPointerException ignore) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
			}
		}
		// Only the first recommendation is applied; none at all is an SDRS_FAILURE.
		if (null != placementResult.getRecommendations() && placementResult.getRecommendations().length >= 1)
		{
			final String[] recommendation = new String[1];
			recommendation[0] = placementResult.getRecommendations()[0].getKey();
			Task task = new Task("ReconfigureVm[sdrs]")
			{
				protected com.vmware.vim25.mo.Task action() throws RemoteException
				{
					return manager.applyStorageDrsRecommendation_Task(recommendation);
				}

				protected Object translateResult(Object result)
				{
					if (result instanceof ApplyStorageRecommendationResult) {
						return ((ApplyStorageRecommendationResult)result).getVm();
					}
					return null;
				}
			};

			return task;
		}
		throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
	}

	/**
	 * Replicates a protobuf backup onto the ticket's VM, creating it when absent. A new VM
	 * restores all VM attributes and takes the backup's hardware version, or vmxVersion when none
	 * is stored; an existing older VM is upgraded and only differences are copied. Extra options
	 * are renamed or filtered, devices planned with the backup helpers, disks removed first, then
	 * getTask's task runs and CPUs and disk names are settled.
	 */
	public static ManagedObjectReference replicateFromBackup(String vmxVersion, VmwareBackup.Vm backup, final OperationTicket ticket, VmwareService service)
		throws ActionException
	{
		// The API version is stored first because every helper below compares against it.
		ticket.setApiVersion(service.getApiVersion());
		ticket.setName(StringUtils.escapeUrlChars(ticket.getName()));
		VmwareBackup.Vm.Config sourceConfig = backup.getConfig();
		VirtualMachineConfigInfo targetConfig = ticket.getVm() == null ? null : ticket.getVm().getConfig();
		VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
		// A new VM gets all VM attributes restored from the backup, not just differences.
		if (null == targetConfig)
		{
			for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
				Attribute.restore(attribute, backup.getConfig(), config, ticket);
			}
			if(null != backup.getConfig().getVersion() && !backup.getConfig().getVersion().isEmpty())
			{
				config.setVersion(backup.getConfig().getVersion());
			}
			else
			{
				config.setVersion(vmxVersion);
			}
		}
		else
		{
			// An older target is upgraded to vmxVersion, not to the backup's stored version.
			if (targetConfig.getVersion().compareTo(vmxVersion) < 0) {
				targetConfig = upgradeVm(vmxVersion, ticket, service);
			}
			for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
				Attribute.replicateByBackupIfNeeded(attribute, sourceConfig, targetConfig, config, ticket);
			}
		}
		if (targetConfig == null) {
			config.setName(ticket.getName());
		} else if (false == targetConfig.getName().equals(ticket.getName())) {
			config.setName(ticket.getName());
		}
		int desiredCPUs = 0;
		if (null == targetConfig || targetConfig.getHardware().getNumCPU() != sourceConfig.getNumCpus())
		{
			// the VM is configured with one CPU first; the desired count is assigned after the task completes
			desiredCPUs = sourceConfig.getNumCpus();
			config.setNumCPUs(1);
		}
		// Memory is sent when new or different, with the backup's value widened to long.
		if (targetConfig == null || targetConfig.getHardware().getMemoryMB() != sourceConfig.getMemoryMb()) {
			config.setMemoryMB(Long.valueOf((long)sourceConfig.getMemoryMb()));
		}
		if (ticket.getApiVersion().compareTo("5.0") >= 0)
		{
			// For existing VMs these values are compared against the target hardware before being
			// sent.
			if (sourceConfig.hasNumCoresPerSocket() && (null == targetConfig || false == targetConfig.getHardware().getNumCoresPerSocket().equals(sourceConfig.getNumCoresPerSocket()))) {
				config.setNumCoresPerSocket(sourceConfig.getNumCoresPerSocket());
			}
			if (backup.getConfig().hasVirtualIch7MPresent() && (null == targetConfig || (null == targetConfig.getHardware().isVirtualICH7MPresent()) || (false == targetConfig.getHardware().isVirtualICH7MPresent().equals(Boolean.valueOf(sourceConfig.getVirtualIch7MPresent()))))) {
				config.setVirtualICH7MPresent(sourceConfig.getVirtualIch7MPresent());
			}
			if (sourceConfig.hasVirtualSmcPresent() && (null == targetConfig || (null == targetConfig.getHardware().isVirtualSMCPresent()) || (false == targetConfig.getHardware().isVirtualSMCPresent().equals(Boolean.valueOf(sourceConfig.getVirtualSmcPresent()))))) {
				config.setVirtualSMCPresent(sourceConfig.getVirtualSmcPresent());
			}
		}
		if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0)
		{
			if (sourceConfig.hasSimultaneousThreads() && (null == targetConfig || (null == targetConfig.getHardware().getSimultaneousThreads()) || false == targetConfig.getHardware().getSimultaneousThreads().equals(sourceConfig.getSimultaneousThreads()))) {
				config.setSimultaneousThreads(sourceConfig.getSimultaneousThreads());
			}
			if (sourceConfig.hasMotherboardLayout() && (null == targetConfig || (null == targetConfig.getHardware().getMotherboardLayout()) || false == targetConfig.getHardware().getMotherboardLayout().equals(sourceConfig.getMotherboardLayout()))) {
				config.setMotherboardLayout(sourceConfig.getMotherboardLayout());
			}
			if (sourceConfig.hasVirtualNuma() && sourceConfig.getVirtualNuma().hasCoresPerNumaNode() && (null == targetConfig || (null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().getCoresPerNumaNode()) || (false == targetConfig.getNumaInfo().getCoresPerNumaNode().equals(sourceConfig.getVirtualNuma().getCoresPerNumaNode())))) {
				if (config.getVirtualNuma() == null) {
					config.setVirtualNuma(new VirtualMachineVirtualNuma());
				}
				config.getVirtualNuma().setCoresPerNumaNode(sourceConfig.getVirtualNuma().getCoresPerNumaNode());
			}
			if (sourceConfig.hasVirtualNuma() && sourceConfig.getVirtualNuma().hasExposeVnumaOnCpuHotadd() && (null == targetConfig || (null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()) || (false == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed().equals(sourceConfig.getVirtualNuma().getExposeVnumaOnCpuHotadd())))) {
				if (config.getVirtualNuma() == null) {
					config.setVirtualNuma(new VirtualMachineVirtualNuma());
				}
				config.getVirtualNuma().setExposeVnumaOnCpuHotadd(sourceConfig.getVirtualNuma().getExposeVnumaOnCpuHotadd());
			}
			// From API 8.0 the spec leaves rebootPowerOff unset even if the attribute pass filled
			// it.
			config.setRebootPowerOff(null);
		}
		HashMap<String, FileTicket> files = new HashMap<>();
		ArrayList<OptionValue> extra = new ArrayList<>();
		boolean hasDsdFile = false;
		for (int i = 0; i < backup.getExtraOptionCount(); ++i)
		{
			String key = backup.getExtraOption(i).getName();
			OptionValue option = new OptionValue();
			option.setKey(key);
			option.setValue(backup.getExtraOption(i).getValue());
			// nvram and dsd file names are rebuilt from the target name; swap names, passthrough,
			// upgrade compatibility and encryption options are dropped.
			if (key.equals("nvram"))
			{
				option.setValue(StringUtils.buildVmNvramName(ticket.getName(), ticket.getApiVersion(), service.getApiType()));
			}
			else if (key.equals("dataSetsMgr.diskStoreFile"))
			{
				 final String dsdFileName =  StringUtils.buildVmFsName(ticket.getName(), ticket.getApiVersion(),
				 				service.getServiceInstance().getAboutInfo().getApiType()) + ".dsd";
				 option.setValue(dsdFileName);
			}
			else if (key.equals("sched.swap.derivedName"))
			{
				continue;
			}
			else if (key.startsWith("pciPassthru"))
			{
				continue;
			}
			else if (key.startsWith("scsiPassthru"))
			{
				continue;
			}
			else if (key.endsWith(".uptCompatibility"))
			{
				continue;
			}
			else if (key.equals("encryption.bundle"))
			{
				continue;
			}
			else if (Cbt.testExtraOption(option.getKey()) && false == ticket.isFullRestore())
			{
				continue;
			}
			else if (ticket.isFullRestore() && key.equals("uuid.action"))
			{
				continue;
			}
			// Changed block tracking options survive only a full restore, which in turn drops
			// uuid.action; files are listed only when the ticket already holds a ticket for that
			// key, relabelled with the new name.
			if ((key.equals("nvram") || key.equals("bios440.filename") || key.equals("dataSetsMgr.diskStoreFile") || key.endsWith("bios.filename")) && ticket.getFiles().containsKey(key))
			{
				files.put(key, ticket.getFiles().get(key).setLabel((String)option.getValue()));
			}
			if (key.equals("dataSetsMgr.diskStoreFile")) {
				hasDsdFile = true;
			}
			extra.add(option);
		}
		// The custom UUID option is always added here.
		OptionValue ralvidexUuid = new OptionValue();
		ralvidexUuid.setKey("ralvidex.uuid");
		ralvidexUuid.setValue(UUID.randomUUID().toString());
		// Any existing custom UUID value of the target is reused.
		if (null != targetConfig && null != targetConfig.getExtraConfig())
		{
			for (OptionValue option : targetConfig.getExtraConfig())
			{
				if (option.getKey().equals("ralvidex.uuid"))
				{
					ralvidexUuid.setValue(option.getValue());
					break;
				}
			}
		}
		extra.add(ralvidexUuid);
		// Files without a ticket from the backup are dropped from the ticket.
		ticket.setFiles(files);
		updateDsdOptionInVmx(ticket, extra, hasDsdFile);
		// New VMs have no hardware, so every backed-up device is planned as an addition.
		VirtualDevice[] targetHardware = null != targetConfig ? targetConfig.getHardware().getDevice() : new VirtualDevice[0];
		ArrayList<Integer> active = new ArrayList<>(backup.getDevicesCount());
		ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(2 * backup.getDevicesCount());
		ArrayList<VirtualDeviceConfigSpec> disksToRemove = new ArrayList<>();
		HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();
		for (int i = 0; i < backup.getDevicesCount(); ++i)
		{
			VmwareBackup.Vm.Device dvBackup = backup.getDevices(i);
			VirtualDevice device;
			try
			{
				// Only the class is needed to route the device; reflection failures become
				// DEVICE_OPERATION without a cause.
				device = (VirtualDevice)Class.forName(dvBackup.getType()).newInstance();
			}
			catch (ClassNotFoundException ex)
			{
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION);
			}
			catch (IllegalAccessException e)
			{
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION);
			}
			catch (InstantiationException e)
			{
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION);
			}
			// Disks, NICs and other devices go to their backup planning helpers; every backed-up
			// key is recorded as active.
			if (device instanceof VirtualDisk) {
				replicateDiskFromBackupIfNeeded(dvBackup, targetHardware, ticket, devices, disksToRemove, disksToAllocate, service);
			} else
			if (device instanceof VirtualEthernetCard) {
				replicateNicFromBackupIfNeeded(dvBackup, targetHardware, ticket, devices, extra, service);
			} else {
				replicateOtherDeviceFromBackupIfNeeded(dvBackup, targetHardware, ticket, devices, service);
			}
			active.add(Integer.valueOf(dvBackup.getKey()));
		}
		// Target devices with no backed-up key are removed; disks are destroyed in the early
		// removal task.
		for (VirtualDevice device : targetHardware) {
			if (false == active.contains(Integer.valueOf(device.getKey())))
			{
				VirtualDeviceConfigSpec spec = initDeviceConfigSpec(device, VirtualDeviceConfigSpecOperation.REMOVE, null);
				if (device instanceof VirtualDisk) {
					spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
					disksToRemove.add(spec);
					ticket.setForceReconfig(true);
				} else {
					devices.add(spec);
				}
			}
		}
		Task task = null;
		try {
			// Disk removals run and must succeed before the main task is chosen and built.
			if (false == disksToRemove.isEmpty()) {
				removedVmDisk(ticket, service, disksToRemove);
			}
			config.setExtraConfig(extra.toArray(new OptionValue[0]));
			config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
			task = getTask(ticket, service, targetConfig, config, disksToAllocate);
		} catch (RemoteException e) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
		}
		// Unlike replicate, the stop token is passed to the main task.
		ManagedObjectReference resultMor = (ManagedObjectReference)task.execute(service, ticket.getStopToken());
		if (null == resultMor) {
			resultMor = ticket.getVm().getMOR();
		}
		if (null != resultMor)
		{
			assignDesiredCPUs(resultMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
			remapTargetDisks(resultMor.getValue(), ticket, service);
		}
		return resultMor;
	}

	private static void updateDsdOptionInVmx(OperationTicket ticket, ArrayList<OptionValue> extra, boolean hasDsdFile){
		if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0 && !hasDsdFile) {
			OptionValue dsdOption = null;
			for (OptionValue optionValue : extra) {
				if (optionValue.getKey().equals("dataSetsMgr.diskStoreFile")) {
					dsdOption = optionValue;
					break;
				}
			}
			if (dsdOption != null) {
				extra.remove(dsdOption);
			}
			OptionValue emptyDsdOption = new OptionValue();
			emptyDsdOption.setKey("dataSetsMgr.diskStoreFile");
			emptyDsdOption.setValue("");
			extra.add(emptyDsdOption);
		}

	}

	/**
	 * Runs the disk removal spec on the ticket's VM and fails with INTERNAL_ERROR unless the task
	 * succeeds.
	 */
	private static void removedVmDisk(OperationTicket ticket, VmwareService service, ArrayList<VirtualDeviceConfigSpec> disksToRemove) throws RemoteException, ActionException {
		VirtualMachineConfigSpec removeDisksConfig = new VirtualMachineConfigSpec();
		removeDisksConfig.setDeviceChange(disksToRemove.toArray(new VirtualDeviceConfigSpec[0]));
		Task task = removeVmDiskTask(ticket, removeDisksConfig);
		task.execute(service, ticket.getStopToken());
		if (false == task.isSuccess()) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	/**
	 * Builds a Storage DRS CREATE request for a new VM: a pod datastore puts the VM files in the
	 * pod with path "[]", per-pod disk placements are added, and the resource pool comes from
	 * cluster, pool or host in that order. It returns a task applying the first recommendation,
	 * whose result is the new VM reference.
	 */
	private static Task createStorageDrsTask(final OperationTicket ticket,
	final VmwareService service,
	final VirtualMachineConfigSpec config,
	final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
	final Folder folder, DatastoreHolder datastore)
		throws ActionException, RemoteException
	{
		StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
		// A pod datastore names no datastore in the VM path; a plain one is written in brackets.
		if (datastore.isStoragePod())
		{
			config.getFiles().setVmPathName("[]");
			selectionSpec.setStoragePod(datastore.getMor());
		}
		else
		{
			config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
		}
		if (false == disksToAllocate.isEmpty())
		{
			VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
			int index = 0;
			for (String storagePod : disksToAllocate.keySet())
			{
				DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
				placement[index] = new VmPodConfigForPlacement();
				placement[index].setStoragePod(holder.getMor());
				placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
				++index;
			}
			selectionSpec.setInitialVmConfig(placement);
		}
		StoragePlacementSpec placementSpec = new StoragePlacementSpec();
		placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
		placementSpec.setFolder(folder.getMOR());
		placementSpec.setPodSelectionSpec(selectionSpec);
		placementSpec.setConfigSpec(config);
		// Cluster, then resource pool, then the host's own compute resource provide the pool.
		if (null != ticket.getCluster())
		{
			placementSpec.setResourcePool(service.newClusterObject(ticket.getCluster()).getResourcePool().getMOR());
		}
		else if (null != ticket.getResourcePool())
		{
			placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
		}
		else
		{
			HostSystem container = service.newHostObject(ticket.getHost());
			placementSpec.setHost(container.getMOR());
			placementSpec.setResourcePool(((ComputeResource)container.getParent()).getResourcePool().getMOR());
		}
		final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(),
		service.getServiceInstance().getServiceContent().getStorageResourceManager());
		StoragePlacementResult placementResult = null;
		try {
			placementResult = manager.recommendDatastores(placementSpec);
		} catch (RuntimeFault ex) {
			throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
		} catch (RemoteException ex) {
			throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
		}
		// Faults and empty results become SDRS_FAILURE, with the first fault's message when
		// available.
		if (null != placementResult.getDrsFault())
		{
			try {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
				placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
			}
			catch (NullPointerException ignore) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
			}
		}
		if (null != placementResult.getRecommendations() && placementResult.getRecommendations().length >= 1)
		{
			final String[] recommendation = new String[1];
			recommendation[0] = placementResult.getRecommendations()[0].getKey();
			Task task = new Task("CreateVm[sdrs]")
			{
				protected com.vmware.vim25.mo.Task action() throws RemoteException
				{
					return manager.applyStorageDrsRecommendation_Task(recommendation);
				}

				protected Object translateResult(Object result)
				{
					if (result instanceof ApplyStorageRecommendationResult) {
						return ((ApplyStorageRecommendationResult)result).getVm();
					}
					return null;
				}
			};

			return task;
		}
		throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
	}

    /**
     * Task creating the VM in the folder on the cluster's root resource pool.
     */
    private static Task createClusterTask(final OperationTicket ticket, final VmwareService service,
            final VirtualMachineConfigSpec config, final Folder folder) throws ActionException, RemoteException {
        final ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
        final Task task = new Task("CreateVm[cluster]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return folder.createVM_Task(config, container.getResourcePool(), null);
            }
        };
        return task;
    }

    /**
     * Task creating the VM on the host, in the resource pool of the host's parent compute
     * resource.
     */
    private static Task createHostTask(final OperationTicket ticket, final VmwareService service,
            final VirtualMachineConfigSpec config, final Folder folder) throws ActionException, RemoteException {
        final HostSystem container = service.newHostObject(ticket.getHost());
        Task task = new Task("CreateVm[host]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return folder.createVM_Task(config, ((ComputeResource)container.getParent()).getResourcePool(),
                        container);
            }
        };
        return task;
    }

    /**
     * Task reconfiguring the ticket's VM with the given spec.
     */
    private static Task initReconfigVmTask(final OperationTicket ticket, VirtualMachineConfigSpec config) throws RemoteException {
        VirtualMachine replica = ticket.getVm();
        VirtualMachineConfigSpec finalConfig = config;
        Task task = new Task("ReconfigureVm") {
    		@Override
    		protected com.vmware.vim25.mo.Task action() throws RemoteException {
    		    return replica.reconfigVM_Task(finalConfig);
    		}
    	};
    	return task;
    }

    /**
     * Upgrades the ticket's VM to vmxVersion and returns its re-read config; task failures,
     * unsupported or invalid state upgrades, and a version mismatch after the task all become
     * VERSION_UPGRADE.
     */
    private static VirtualMachineConfigInfo upgradeVm(final String vmxVersion, final OperationTicket ticket,
            final VmwareService service) throws ActionException {
        final VirtualMachine relica = ticket.getVm();
        Task task = new Task("UpgradeVm") {
        	@Override
        	protected com.vmware.vim25.mo.Task action() throws RemoteException {
        	    return relica.upgradeVM_Task(vmxVersion);
        	}
            
        	@Override
            protected ActionException translateException(Throwable exception, String expected) {
        	    if (exception instanceof InvalidState || exception instanceof NotSupported)
        	        return new VmwareActionException(VmwareFailureReason.VERSION_UPGRADE, exception);
        	    return super.translateException(exception, expected);
            }
        };
        // The upgrade uses the ticket's stop token.
        task.execute(service, ticket.getStopToken());
        if (false == task.isSuccess())
            throw new VmwareActionException(VmwareFailureReason.VERSION_UPGRADE);
        VirtualMachineConfigInfo targetConfig = relica.getConfig();
        if (false == targetConfig.getVersion().equals(vmxVersion)) {
            throw new VmwareActionException(VmwareFailureReason.VERSION_UPGRADE);
        }
        return targetConfig;
    }

    /**
     * Runs a destroy task for the VM with the given stop token.
     */
    public static void destroy(String vmMor, VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), Vm.newMor(vmMor));
        new Task("DeleteVm") { 
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.destroy_Task();
            }
        }.execute(service, stopToken);
    }
 
    /**
     * Searches snapshot trees level by level within each call: all siblings are checked by name
     * before any subtree, and the first match wins when names repeat. Example: roots B and C, each
     * with a child named A, return B's child because B's subtree is searched first.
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
 
    /**
     * Finds a snapshot by name on the VM; no snapshots gives null, and lookup failures are logged
     * with the name and rethrown.
     */
    public static VirtualMachineSnapshotTree findSnapshot(String vmMor, String snapshotName,
            VmwareService service) throws ActionException {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
            // No snapshot info or root list means the VM has no snapshots.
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
            throw ex;
        }
    }
 
    /**
     * Same search order as find, matching the snapshot reference value instead of the name.
     */
    public static VirtualMachineSnapshotTree findByMor(VirtualMachineSnapshotTree[] snapshotsTree, String snapshotMor) {
        for (VirtualMachineSnapshotTree branch: snapshotsTree) {
            if (branch.snapshot.getValue().equals(snapshotMor)) {
                return branch;
            }
        }
 
        VirtualMachineSnapshotTree result = null;
        for (VirtualMachineSnapshotTree branch: snapshotsTree) {
            VirtualMachineSnapshotTree[] childTree = branch.getChildSnapshotList();
            if (null != childTree && childTree.length > 0) {
                result = findByMor(childTree, snapshotMor);
                if (null != result) {
                    return result;
                }
            }
        }
        return null;
    }
 
    /**
     * Reverts the VM to the first snapshot found with the name; a missing tree or name fails with
     * SNAPSHOT_MISSING and the name as hint. checkException reports SnapshotLocked as true and
     * leaves other faults to the base rule.
     */
    public static void revert(String vmMor, String snapshotName, VmwareService service, IStopToken stopToken)
            throws ActionException {
        final VirtualMachine vm = new VirtualMachine(service.getServerConnection(), Vm.newMor(vmMor));
        if (null == vm.getSnapshot() || null == vm.getSnapshot().getRootSnapshotList()) {
            throw new VmwareActionException(VmwareFailureReason.SNAPSHOT_MISSING).setHint(snapshotName);
        }
 
        VirtualMachineSnapshotTree found = find(vm.getSnapshot().getRootSnapshotList(), snapshotName);
        if (null == found || null == found.snapshot) {
            throw new VmwareActionException(VmwareFailureReason.SNAPSHOT_MISSING).setHint(snapshotName);
        }
 
        final VirtualMachineSnapshot snapshot = new VirtualMachineSnapshot(service.getServerConnection(), found.snapshot);
        new Task("RevertVm") { 
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return snapshot.revertToSnapshot_Task(null);
            }
 
            @Override
            protected boolean checkException(Throwable exception) {
                if (exception instanceof SnapshotLocked ) {
                    return true;
                }
                return super.checkException(exception);
            }
        }.execute(service, stopToken);
    }
 
    /**
     * Tells whether the VM's host reaches one of the named datastores through a Fibre Channel or
     * iSCSI adapter. vSAN or vVol datastores give false, or INVALID_ARGUMENT with a hint when
     * sanOnly is set; other failures are logged and give false.
     */
    public static boolean requiresSan(String vmMor, Collection<String> datastores, boolean sanOnly,
            VmwareService service) throws ActionException {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
    
            // The host currently running the VM decides which adapters and datastores are visible.
            ManagedObjectReference hostMor = vm.getRuntime().getHost();
            HostSystem host = new HostSystem(service.getServerConnection(), hostMor);
            HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();
    
            // No adapter information at all means no SAN.
            if (null == storage || null == storage.getHostBusAdapter()) {
                return false;
            }
    
            String vsanId = null;
            ArrayList<String> vsanLuns = new ArrayList<String>();
            HostVsanSystem vsanSystem = host.getHostVsanSystem();
            VsanHostConfigInfo vsan = null != vsanSystem ? vsanSystem.getConfig() : null;
            if (null != vsan && vsan.isEnabled()) {
                if (null != vsan.getClusterInfo()) {
                    // Example: cluster UUID aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee gives
                    // "/vsan:aaaaaaaabbbbcccc-ddddeeeeeeeeeeee/", the suffix matched against
                    // datastore URLs below.
                    String[] parts = vsan.getClusterInfo().getUuid().split("-");
                    vsanId = new StringBuilder().append("/vsan:").append(parts[0])
                            .append(parts[1]).append(parts[2]).append("-").append(parts[3]).append(parts[4]).append("/")
                            .toString();
                }
                // Disks claimed by mounted vSAN disk groups, both SSD and non-SSD, are collected
                // so VMFS extents on them can be recognised.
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
            // Only Fibre Channel and iSCSI adapters count as SAN paths.
            for (HostHostBusAdapter adapter: storage.getHostBusAdapter()) {
                if (adapter instanceof HostFibreChannelHba || adapter instanceof HostInternetScsiHba) {
                    sanAdapters.add(adapter.getDevice());
                }
            }
            // No SAN adapter or no LUN list means no SAN.
            if (sanAdapters.isEmpty() || null == storage.getScsiLun()) {
                return false;
            }
    
            ArrayList<String> extents = new ArrayList<String>();
            // Datastores not named by the caller are ignored; VMFS extents on vSAN disks, vVol
            // datastores and URLs ending with the vSAN id end the check.
            for (Datastore datastore: host.getDatastores()) {
                if (false == datastores.contains(datastore.getName())) {
                    continue;
                }
                DatastoreInfo ds = datastore.getInfo();
                if (ds instanceof VmfsDatastoreInfo) {
                    VmfsDatastoreInfo info = (VmfsDatastoreInfo) ds;
                    HostScsiDiskPartition[] extent = info.getVmfs().getExtent();
                    for (HostScsiDiskPartition extent1: extent) {
                        if (vsanLuns.contains(extent1.getDiskName())) {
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
                    // A datastore whose URL ends with the vSAN id is on vSAN and ends the check
                    // like the other incompatible kinds.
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
            // LUN keys whose canonical names are extents of the named VMFS datastores.
            for (ScsiLun lun: storage.getScsiLun()) {
                if (extents.contains(lun.getCanonicalName())) {
                    luns.add(lun.getKey());
                }
            }
            // A topology adapter belongs to a SAN adapter when its key ends with the adapter's
            // device name; any LUN there in the list returns true.
            HostScsiTopologyInterface[] topologies = storage.getScsiTopology().getAdapter();
            for (HostScsiTopologyInterface topology: topologies) {
                for (String adapter: sanAdapters) {
                    if (topology.getKey().endsWith(adapter)) {
                        if (null != topology.getTarget()) {
                            for (HostScsiTopologyTarget target: topology.getTarget()) {
                                for (HostScsiTopologyLun lun: target.getLun()) {
                                    if (luns.contains(lun.getScsiLun())) { 
                                        return true; // Successfully found a matching datastore and SAN adapter
                                    }
                                }
                            }
                        }
                        // Each topology adapter is matched to at most one SAN adapter.
                        break;
                    }
                }
            }
        } catch (ActionException ex) {
            // Only the sanOnly refusals propagate; every other failure gives false.
            if (ex.getReason() == FailureReason.INVALID_ARGUMENT) {
                throw ex; // SAN only mode
            }
            PluginInfoService.getService().error(Component.WSDK, "Failed to check SAN support availability", ex);
        } catch (RemoteException | NullPointerException ex) {
            PluginInfoService.getService().error(Component.WSDK, "Failed to check SAN support availability", ex);
        }
        return false;
    }

    /**
     * With hotAddOnly every named datastore must be reachable from the VM's host, an empty list
     * passing; otherwise one reachable match is enough. Any exception is logged and gives false.
     */
    public static boolean requiresHotAdd(String vmMor, Collection<String> datastores, boolean hotAddOnly,
            VmwareService service) {
        try {
            VirtualMachine vm = Vm.newObject(vmMor, service);
            HostSystem host = new HostSystem(service.getServerConnection(), vm.getRuntime().getHost());
            // Names of all datastores mounted on the VM's host.
            HashSet<String> reachable = new HashSet<String>();
            for (Datastore datastore: host.getDatastores()) {
                reachable.add(datastore.getName());
            }
            if (hotAddOnly) {
                for (String datastore: datastores) {
                    if (false == reachable.contains(datastore)) {
                        return false;
                    }
                }
                return true;
            }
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

    /**
     * Reconfigures a recovered VM. With configParam it decodes a journal config and runs
     * replicateFailover, wrapping any failure as INTERNAL_ERROR. Otherwise it remaps each NIC
     * whose MAC is in vnicMapping, optionally regenerating MACs, and renames the VM; it returns
     * true when nothing needed changing or the reconfigure succeeded.
     */
    public static boolean reconfig(String vmMor, String name, Map<String, String> vnicMapping, boolean shouldGenerateMac, VmwareService service, IStopToken stopToken, String configParam, RecoveryState state, VmwareJobTicket ticket) throws ActionException {
        VirtualMachine vm = newObject(vmMor, service);
        // The new name is escaped the same way replicate escapes the ticket name, before
        // comparing.
        name = StringUtils.escapeUrlChars(name);
        VirtualMachineConfigInfo sourceConfig = vm.getConfig();
        if (configParam != null) {
            try {
                VmRecoveryJob recoveryJob = ticket.getReplicaRecoveryJob();
                VirtualMachineConfigInfo sourceConfigFromJournalService = RealtimeReplicationUtils.decodeVmConfig(configParam);
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, "Failover recover get config from Journal file: {0}", new Object[]{sourceConfigFromJournalService});
                VirtualDevice[] devices = sourceConfigFromJournalService.getHardware().getDevice();
                // Each journal disk maps its base file name to itself;
                // replicateDiskIfNeededFailover passes the value to DatastoreHolder.
                Map<String, String> disksMapping = new HashMap<>();
                for (VirtualDevice virtualDevice : devices) {
                    if (virtualDevice instanceof VirtualDisk) {
                        VirtualDisk disk = (VirtualDisk) virtualDevice;
                        String fileName = extractBaseFileName(disk.getBacking());
                        disksMapping.put(fileName, fileName);
                    }
                }
                // The failover ticket targets the VM named as the recovery job's source, looked up
                // on the job's source service.
                OperationTicket replicationTicket = new OperationTicket().setName(recoveryJob.getTargetVmName()).setVersionChanged(state.isVersionChanged()).setNicsMap(recoveryJob.getMappingInfo().getVnicMapping()).setDisksMap(disksMapping).setStopToken(ticket.getStopToken()).setEventListener(ticket.getEvent());
                if (null != recoveryJob.getSourceVm()) {
                    replicationTicket.setVm(newObject(recoveryJob.getSourceVm().getIdentifier(), ticket.getVmwareSource()));
                }
                replicateFailover(sourceConfigFromJournalService, replicationTicket, service, service.getServerConnection());
                return true;
            } catch (Exception e) {
                PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Re-config of RTR cannot perform: {0}", new Object[]{e.getMessage()});
                throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Re-config of RTR cannot perform: " + e.getMessage());
            }
        } else {
            VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
            ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(sourceConfig.getHardware().getDevice().length);

            for (VirtualDevice device : sourceConfig.getHardware().getDevice()) {
                if (device instanceof VirtualEthernetCard) {
                    VirtualEthernetCard nic = (VirtualEthernetCard) device;
                    String macAddress = nic.getMacAddress();
                    // Only NICs with a mapping entry are touched; others keep their backing.
                    if (false != vnicMapping.containsKey(macAddress)) {
                        NetworkHolder networkHolder = new NetworkHolder(vnicMapping.get(macAddress), service.getServerConnection());
                        // A mapped network that cannot be found is logged and the NIC left as it
                        // is.
                        if (null != vnicMapping.get(macAddress) && null == networkHolder.getNetwork()) {
                            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, "Failed to get Network/DistributedVirtualPortgroup object for MOR \"{0}\"", new Object[]{vnicMapping.get(macAddress)});
                        } else {
                            // A null mapping moves the NIC to the stub name; the cast assumes its
                            // current backing is a standard network one.
                            if (null == vnicMapping.get(macAddress)) {
                                VirtualEthernetCardNetworkBackingInfo newBacking = (VirtualEthernetCardNetworkBackingInfo) nic.getBacking();
                                newBacking.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
                                newBacking.setUseAutoDetect(true);
                                nic.setBacking(newBacking);
                            } else if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
                                VirtualEthernetCardNetworkBackingInfo backing = (VirtualEthernetCardNetworkBackingInfo) nic.getBacking();
                                // A standard backing is swapped for a distributed or opaque one,
                                // or renamed when the standard network differs.
                                if (networkHolder.isDistributedPortgroup()) {
                                    VirtualEthernetCardDistributedVirtualPortBackingInfo newBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                                    DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                                    port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                                    port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                                    newBacking.setPort(port);
                                    nic.setBacking(newBacking);
                                } else if (networkHolder.isOpaqueNetwork()) {
                                    VirtualEthernetCardOpaqueNetworkBackingInfo newBacking = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                                    newBacking.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                                    newBacking.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                                    nic.setBacking(newBacking);
                                } else {
                                    // Same network and no MAC regeneration: the NIC needs no edit
                                    // and is skipped.
                                    if (backing.getDeviceName().equals(networkHolder.getNetwork().getName())) {
                                        if (false == shouldGenerateMac) {
                                            continue;
                                        }
                                    } else {
                                        backing.setDeviceName(networkHolder.getNetwork().getName());
                                        backing.setNetwork(networkHolder.getMor());
                                    }
                                }
                            } else if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
                                // A distributed port backing is kept when the portgroup matches,
                                // given a new port connection when it differs, or replaced by an
                                // opaque or standard backing.
                                VirtualEthernetCardDistributedVirtualPortBackingInfo backing = (VirtualEthernetCardDistributedVirtualPortBackingInfo) nic.getBacking();
                                if (networkHolder.isDistributedPortgroup()) {
                                    if (backing.getPort().getPortgroupKey().equals(networkHolder.getPortgroup().getKey())) {
                                        if (false == shouldGenerateMac) {
                                            continue;
                                        }
                                    } else {
                                        DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                                        port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                                        port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                                        backing.setPort(port);
                                    }
                                } else if (networkHolder.isOpaqueNetwork()) {
                                    VirtualEthernetCardOpaqueNetworkBackingInfo newBacking = new VirtualEthernetCardOpaqueNetworkBackingInfo();
                                    newBacking.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                                    newBacking.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                                    nic.setBacking(newBacking);
                                } else {
                                    VirtualEthernetCardNetworkBackingInfo newBacking = new VirtualEthernetCardNetworkBackingInfo();
                                    newBacking.setDeviceName(networkHolder.getNetwork().getName());
                                    newBacking.setNetwork(networkHolder.getMor());
                                    newBacking.setUseAutoDetect(true);
                                    nic.setBacking(newBacking);
                                }
                            } else {
                                // Backings other than standard, distributed port or opaque are
                                // logged and skipped.
                                if (!(nic.getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo)) {
                                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "VM with unsupported nic type: {0}", new Object[]{nic.getBacking().getClass().getName()});
                                    continue;
                                }

                                // An opaque backing is kept when id and type match, patched when
                                // they differ, or replaced by a distributed or standard backing.
                                VirtualEthernetCardOpaqueNetworkBackingInfo backing = (VirtualEthernetCardOpaqueNetworkBackingInfo) nic.getBacking();
                                if (networkHolder.isOpaqueNetwork()) {
                                    if (backing.getOpaqueNetworkId().equals(networkHolder.getOpaqueNetworkId()) && backing.getOpaqueNetworkType().equals(networkHolder.getOpaqueNetworkType())) {
                                        if (false == shouldGenerateMac) {
                                            continue;
                                        }
                                    } else {
                                        backing.setOpaqueNetworkId(networkHolder.getOpaqueNetworkId());
                                        backing.setOpaqueNetworkType(networkHolder.getOpaqueNetworkType());
                                    }
                                } else if (networkHolder.isDistributedPortgroup()) {
                                    VirtualEthernetCardDistributedVirtualPortBackingInfo newBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                                    DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
                                    port.setPortgroupKey(networkHolder.getPortgroup().getKey());
                                    port.setSwitchUuid(networkHolder.getDistributedSwitch().getUuid());
                                    newBacking.setPort(port);
                                    nic.setBacking(newBacking);
                                } else {
                                    VirtualEthernetCardNetworkBackingInfo newBacking = new VirtualEthernetCardNetworkBackingInfo();
                                    newBacking.setDeviceName(networkHolder.getNetwork().getName());
                                    newBacking.setNetwork(networkHolder.getMor());
                                    newBacking.setUseAutoDetect(true);
                                    nic.setBacking(newBacking);
                                }
                            }

                            // Regeneration sets the address type and clears the MAC, so the edit
                            // is queued even when the network is unchanged.
                            if (shouldGenerateMac) {
                                nic.setAddressType("Generated");
                                nic.setMacAddress("");
                            }

                            // Every NIC that reaches here is queued as an EDIT.
                            VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
                            spec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
                            spec.setDevice(nic);
                            devices.add(spec);
                        }
                    }
                }
            }

            // A reconfigure is sent only for NIC edits or a rename.
            if (!devices.isEmpty() || !vm.getConfig().getName().equals(name)) {
                if (false == vm.getConfig().getName().equals(name)) {
                    config.setName(name);
                }

                if (false == devices.isEmpty()) {
                    config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
                }

                VirtualMachineConfigSpec finalConfig = config;
                Task task = new Task("ReconfigureVm") {
                    protected com.vmware.vim25.mo.Task action() throws RemoteException {
                        return vm.reconfigVM_Task(finalConfig);
                    }
                };
                PluginInfoService.getService().info(PluginInfoService.Component.WSDK, "Re-cofig is called...", new Object[0]);
                task.execute(service, stopToken);
                return task.isSuccess();
            } else {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping VM reconfig since nothing is to be changed in VM", new Object[0]);
                return true;
            }
        }
    }

    /**
     * Runs a power on task and returns whether it succeeded.
     */
    public static boolean powerOn(VirtualMachine vm, VmwareService service, IStopToken stopToken) throws ActionException {
        Task task = new Task("PowerOnVm") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOnVM_Task(null);
            }
        };
        task.execute(service, stopToken);
        return task.isSuccess();
    }

    /**
     * Runs a power off task; fast mode sets the task's idle and completion timeouts to 300 and
     * 900.
     */
    public static boolean powerOff(ManagedObjectReference vmMor, boolean fast, VmwareService service, IStopToken stopToken) throws ActionException {
        final VirtualMachine vm = newObject(vmMor.getValue(), service);
        Task task = new Task("PowerOffVm") {
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return vm.powerOffVM_Task();
            }
        };
        if (fast) {
            task.setIdleTimeout(300).setCompletionTimeout(900);
        }

        task.execute(service, stopToken);
        return task.isSuccess();
    }

    /**
     * Serializes one device: its class name, so restore can instantiate it, its device attributes
     * and its backing. Disk backings also get the id of their DiskTicket, found by base file name
     * or UUID or created at random, which restore later uses as the ticket key.
     */
    private static VmwareBackup.Vm.Device.Builder backupDevice(VirtualDevice device, OperationTicket ticket, StorageSnapshotInfo storageSnapshotInfo) throws ActionException {
        VmwareBackup.Vm.Device.Builder backup = VmwareBackup.Vm.Device.newBuilder();
        backup.setType(device.getClass().getName());
        // Attribute.backup copies each device attribute into the builder.
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
            Attribute.backup(attribute, device, backup, ticket);
        }

        if (null != device.getBacking()) {
            VirtualDeviceBackingInfo backing = device.getBacking();
            VmwareBackup.Vm.Backing.Builder backupBacking = VmwareBackup.Vm.Backing.newBuilder();
            backupBacking.setType(backing.getClass().getName());
            String baseFile;
            // Only the six disk backing kinds receive a disk id; other backings store just their
            // class and attributes.
            if (backing instanceof VirtualDiskFlatVer1BackingInfo || backing instanceof VirtualDiskFlatVer2BackingInfo || backing instanceof VirtualDiskSparseVer1BackingInfo || backing instanceof VirtualDiskSparseVer2BackingInfo || backing instanceof VirtualDiskSeSparseBackingInfo || backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                baseFile = extractBaseFileName((VirtualDeviceFileBackingInfo) backing);
                // With a storage snapshot the base file is mapped back to the original datastore
                // name so tickets match the original disk.
                if (isUseStorageSnapshot(storageSnapshotInfo)) {
                    baseFile = extractOriginalBaseFile(baseFile, storageSnapshotInfo);
                }
                if (null == baseFile) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Failed to extract base file name...");
                }

                String diskUuid = extractBaseFileUuid(backing, ticket.getApiVersion());
                Vm.DiskTicket disk = ticket.getDisksTickets().get(baseFile);
                // A ticket under another base file name but with the same UUID is renamed to the
                // current base file.
                if (null == disk && null != diskUuid) {
                    disk = ticket.getDisksTickets().values().stream().filter((val) -> {
                        return diskUuid.equals(val.getBaseFileUuid());
                    }).findFirst().orElse(null);
                    if (null != disk) {
                        PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}", new Object[]{disk.getBaseFileName(), baseFile});
                        disk.setBaseFileName(baseFile);
                    }
                }

                // Disks seen for the first time get a random id, stored under their base file
                // name.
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

    /**
     * Picks a network backing for a restored NIC from nicsMap: a distributed portgroup or opaque
     * network when the mapped network resolves to one, else a standard backing. The standard
     * backing restores stored attributes only when the backup was also standard, and is named
     * after the resolved network, the mapped value, or the stub literal.
     */
    private static VirtualDeviceBackingInfo restoreNicBacking(Class type, VmwareBackup.Vm.Device backup, OperationTicket ticket, VmwareService service) throws ActionException, InstantiationException, IllegalAccessException {
        NetworkHolder networkHolder = null;
        // Unknown or unresolved networks leave no holder and fall through to a standard backing.
        if (ticket.getNicsMap().containsKey(backup.getMacAddress())) {
            networkHolder = new NetworkHolder(ticket.getNicsMap().get(backup.getMacAddress()), service.getServerConnection());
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
        // Stored attributes fit only a standard backing, so other backup kinds are rebuilt with
        // auto detection instead.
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
                backing.setDeviceName(ticket.getNicsMap().get(backup.getMacAddress()));
            } else {
                backing.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
            }
        } else {
            PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Failed to get Network/DistributedVirtualPortgroup object for MOR/Network...", new Object[0]);
            backing.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
        }
        return backing;
    }

    /**
     * Prepares the backing of a restored disk and fills its ticket's capacity and device key; the
     * ticket found by backed-up disk UUID must exist. Sparse kinds, SeSparse included, and forced
     * thin disks become thin FlatVer2; RDM sources become thin FlatVer2; a ticket with a target
     * file yields a virtual mode RDM onto it.
     */
    private static VirtualDeviceBackingInfo restoreDiskBacking(Class type, VmwareBackup.Vm.Device backup, DatastoreHolder datastore, OperationTicket ticket, VmwareService service) throws ActionException, InstantiationException, IllegalAccessException {
        DiskTicket disk = ticket.getDiskTicket(backup.getBacking().getDiskUuid());
        // Example: no capacityInBytes and capacityInKb 2097152 give 2147483648 bytes.
        if (backup.hasCapacityInBytes() && backup.getCapacityInBytes() > 0L) {
            disk.setCapacity(backup.getCapacityInBytes());
        } else {
            disk.setCapacity(backup.getCapacityInKb() * 1024L);
        }

        disk.setDeviceKey(backup.getKey());
        VirtualDeviceFileBackingInfo backing = null;
        boolean isSparseDisk = false;
        if (null != disk.getTargetLatestFileName()) {
            backing = new VirtualDiskRawDiskMappingVer1BackingInfo();
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setCompatibilityMode("virtualMode");
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setDiskMode("persistent");
            ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).setDeviceName(disk.getTargetLatestFileName());
        } else if (type.equals(VirtualDiskRawDiskMappingVer1BackingInfo.class)) {
            backing = new VirtualDiskFlatVer2BackingInfo();
            ((VirtualDiskFlatVer2BackingInfo)backing).setDiskMode("persistent");
            ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
        } else {
            if (!ticket.isForceThinDisks() && !type.equals(VirtualDiskSparseVer1BackingInfo.class) && !type.equals(VirtualDiskSparseVer2BackingInfo.class) && !type.equals(VirtualDiskSeSparseBackingInfo.class)) {
                backing = (VirtualDeviceFileBackingInfo) type.newInstance();
            } else {
                // sparse disks are restored as thin flat disks
                isSparseDisk = true;
                backing = new VirtualDiskFlatVer2BackingInfo();
                ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
            }

            for (Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                // GrainSize is not restored on disks converted to thin FlatVer2.
                if (!isSparseDisk || !attribute.vmGetterName().equals("GrainSize")) {
                    Attribute.restore(attribute, backup.getBacking(), backing, ticket);
                }
            }

            if (ticket.isForceThinDisks()) {
                ((VirtualDiskFlatVer2BackingInfo)backing).setThinProvisioned(true);
                ((VirtualDiskFlatVer2BackingInfo)backing).setEagerlyScrub(false);
            }
        }

        // Pods get an empty file name, which restoreDevice turns into a Storage DRS placement.
        if (datastore.isStoragePod()) {
            backing.setFileName("");
        } else {
            backing.setFileName("[" + datastore.getDatastoreName() + "]");
        }
        return backing;
    }


    /**
     * Turns one backed-up device into an ADD spec, or null when it must be skipped: sound cards,
     * SCSI or PCI passthrough, disks absent from disksMap or without a ticket. Disks get CREATE,
     * SR-IOV NICs become VirtualE1000 unless this is a full restore, and backings are rebuilt by
     * device type.
     */
    private static VirtualDeviceConfigSpec restoreDevice(
            VmwareBackup.Vm.Device backup,
            OperationTicket ticket,
            HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
            ArrayList<OptionValue> extraOptions,
            VmwareService service
    ) throws ActionException {
        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);

        try {
            VirtualDevice device = (VirtualDevice) Class.forName(backup.getType()).newInstance();

            if (
                device instanceof VirtualSoundCard ||
                device instanceof VirtualSCSIPassthrough ||
                device instanceof VirtualPCIPassthrough
            ) {
                return null;
            }
            
            if (device instanceof VirtualDisk) {
                // Disks absent from disksMap, looked up by normalized label, are skipped.
                String diskLabel = StringUtils.normalizeDiskLabel(backup.getDeviceInfo().getLabel());
                String originalFileName = ticket.getDisksMap().get(diskLabel);

                if (null == originalFileName) {
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk with label \"{0}\"", new Object[]{backup.getDeviceInfo().getLabel()});
                    return null;
                }

                // A restored disk always gets a new file.
                spec.setFileOperation(
                    VirtualDeviceConfigSpecFileOperation.CREATE
                );
            } else if (
                false == ticket.isFullRestore()
                &&
                device instanceof VirtualSriovEthernetCard
            ) {
                // SR-IOV cards are replaced by VirtualE1000 except in a full restore.
                device = new VirtualE1000();
            }

            // Attributes are restored before the address type is set below, so that setting wins.
            for (Attribute.VmwareAttributeDescriptor attr: Attribute.DEVICE_ATTRIBUTES) {
                Attribute.restore(attr, backup, device, ticket);
            }

            if (device instanceof VirtualEthernetCard) {
                // extraOptions is null when restoreDisks calls this method; only disk devices
                // reach it there, so injectNoCheckOption is not called from that path.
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
                if (null != videoCard.isUseAutoDetect() && videoCard.isUseAutoDetect()) {
                    // Default 4MiB of videoram:
                    videoCard.setVideoRamSizeInKB(4096L);

                    if (backup.hasDisplays()) {
                        videoCard.setNumDisplays(1);
                    }
                }
            }

            // Set device backing
            if (backup.hasBacking()) {
                VirtualDeviceBackingInfo backing = null;
                Class<?> backingClass = Class.forName(backup.getBacking().getType());

                // NIC backings of any of the four network kinds are chosen by restoreNicBacking
                // from nicsMap rather than restored as stored.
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
                    // CD-ROMs, floppies and serial ports get backings with an empty device name
                    // rather than the stored one.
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
                    // The ticket is looked up by the disk UUID written by backupDevice; without
                    // one the disk is skipped.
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

                    // restoreDiskBacking also sets capacity and device key on the ticket.
                    backing = restoreDiskBacking(backingClass, backup, datastoreHolder, ticket, service);

                    // We need to allocate disk if it is empty (fileName "")
                    String fileName = ((VirtualDeviceFileBackingInfo) backing).getFileName();
                    // An empty file name means a pod target, so the disk is queued for Storage DRS
                    // placement under the pod reference value.
                    if (fileName.isEmpty()) {
                        PodDiskLocator diskLocator = new PodDiskLocator();
                        diskLocator.setDiskId(device.getKey());
                        diskLocator.setDiskBackingInfo(backing);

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
                    // Other backings are recreated from their stored class and attributes.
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

                device.setBacking(backing);
            }

            // The spec is returned with ADD, plus CREATE for disks.
            spec.setDevice(device);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
        }

        return spec;
    }

    /**
     * Serializes a snapshot's configuration into the ticket as a protobuf VM: hardware settings,
     * VM attributes, extra options and every device, while NIC labels and MACs are added to the
     * ticket. Disk backings are mapped back from storage snapshot datastores and tied to
     * DiskTickets.
     */
    public static boolean backup(VirtualMachineSnapshot snapshot, OperationTicket ticket, VmwareService service, StorageSnapshotInfo storageSnapshotInfo) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());

        VmwareBackup.Vm.Builder vmBuilder = VmwareBackup.Vm.newBuilder();

        // Configuration values come from the snapshot, not the running VM.
        VirtualMachineConfigInfo vmConfig = snapshot.getConfig();
        VmwareBackup.Vm.Config.Builder vmConfigBuilder = VmwareBackup.Vm.Config.newBuilder();

        // Set configuration info
        vmConfigBuilder.setVersion(vmConfig.getVersion());
        vmConfigBuilder.setNumCpus(vmConfig.getHardware().getNumCPU());
        vmConfigBuilder.setMemoryMb(vmConfig.getHardware().getMemoryMB());
        vmConfigBuilder.setTemplate(vmConfig.isTemplate());

        // Cores per socket, ICH7M and SMC are stored only when the API version sorts strictly
        // after "5.0", while the restore paths apply them from "5.0" on.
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

        // Threads, layout and NUMA values are stored from API 8.0.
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

            // Non-string values keep only the option name; the builder is cleared after each
            // option so no value leaks into the next.
            if (null != optionValue.getValue() && optionValue.getValue() instanceof String) {
                extraOptionBuilder.setValue((String) optionValue.getValue());
            }

            vmBuilder.addExtraOption(extraOptionBuilder);
            extraOptionBuilder.clear();
        }

        // Every device is stored, including those that restore later skips.
        for (VirtualDevice device: vmConfig.getHardware().getDevice()) {
            vmBuilder.addDevices(
                backupDevice(device, ticket, storageSnapshotInfo)
            );

            // Put MAC-address into the operation ticket
            if (device instanceof VirtualEthernetCard) {
                ticket.addNic(
                    new NicTicket(
                        device.getDeviceInfo().getLabel(),
                        ((VirtualEthernetCard) device).getMacAddress()
                    )
                );
            }
        }

        // The serialized bytes are the result; the method always returns true and failures surface
        // as exceptions.
        ticket.setVmConfig(
            vmBuilder.build().toByteString()
        );

        return true;
    }

    public static void resolveRelatedFiles(VirtualMachineSnapshot vmSnapshot, OperationTicket ticket, VmwareService service, boolean isRunFullBackup) throws ActionException {
        resolveRelatedFiles(vmSnapshot.getConfig(), ticket, service, isRunFullBackup);
    }

    /**
     * Template version of the snapshot overload above: a template has no snapshot, so its own
     * configuration is read.
     */
    public static void resolveRelatedFiles(VirtualMachine vm, OperationTicket ticket, VmwareService service, boolean isRunFullBackup) throws ActionException {
        resolveRelatedFiles(vm.getConfig(), ticket, service, isRunFullBackup);
    }

    /**
     * Fetches the VM folder files named by nvram, BIOS and dsd options and records them as file
     * tickets, attaching content only when the hash changed or a full backup is run.
     */
    private static void resolveRelatedFiles(VirtualMachineConfigInfo vmConfig, OperationTicket ticket, VmwareService service, boolean isRunFullBackup) throws ActionException {
        // ticket.getVm() must be set; its parent chain leads to the datacenter used for file
        // reads.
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
            folder = vmConfig.getName() + '/';
        } else {
            path = vmConfigLocation.substring(1, vmConfigLocation.indexOf(']'));

            // Example: "[ds1] vm.vmx" has no '/', so the folder is empty; "[ds1] vm1/vm1.vmx"
            // gives "vm1/".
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

        if (
            null == mo ||
            null == path ||
            null == folder
        ) return;

        HashMap<String, FileTicket> mgrFileTickets = new HashMap<String, FileTicket>();

        for (OptionValue option : vmConfig.getExtraConfig()) {
            String key = option.getKey();

            // Only bare file names are read, so files outside the VM folder are left out.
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
                // Read failures of one file are logged at debug level and the others continue.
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
                            // A ticket from the previous run holds the hash compared below.
                            fileTicket = ticket.getFiles().get(key);
                        } else {
                            fileTicket = new FileTicket(key);
                        }

                        byte[] hashNew = HashUtils.hash(targetFile);
                        // A full backup always attaches the content; otherwise only a missing or
                        // different hash does.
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
                    PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, e);
                }
            }
        }

        // Files not found this time drop out of the ticket.
        ticket.setFiles(mgrFileTickets);
    }

    /**
     * Snapshot form: uses the snapshot's connection and configuration and maps storage snapshot
     * datastores back.
     */
    public static void resolveDisks(VirtualMachineSnapshot vmSnapshot, OperationTicket ticket, StorageSnapshotInfo storageSnapshotInfo) {
        resolveDisks(vmSnapshot.getServerConnection(), vmSnapshot.getConfig(), ticket, storageSnapshotInfo);
    }

    /**
     * Template version: the disks of the template's own configuration, with no storage snapshot.
     */
    public static void resolveDisks(VirtualMachine vm, OperationTicket ticket) {
        resolveDisks(vm.getServerConnection(), vm.getConfig(), ticket, null);
    }

    /**
     * Builds or refreshes a DiskTicket for each file backed, non-independent disk whose base file
     * is in disksMap, matching by base file name first and then by base UUID. It records current
     * file, label, key, change id, UUID, NFS flag and capacity; the API version is read from the
     * connection, not the ticket.
     */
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

            // With a storage snapshot the base file is translated back before the disksMap lookup.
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

            String diskBaseFileUuid = extractBaseFileUuid(backing, apiVersion);
            // Tickets are keyed by base file name on this path.
            diskTicket = ticket.getDiskTicket(baseFile);

            // Remap the base file name when the disk is found
            // by its UUID under another name
            if (null == diskTicket && null != diskBaseFileUuid) {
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

                    diskTicket.setBaseFileName(
                        baseFile
                    );
                }
            }

            // A disk seen for the first time gets a random id.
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

            // Capacity in bytes when available from API 5.5, otherwise converted from KB.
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
            HashMap<String, DiskState> resolvedLabeledDisks,
            StorageSnapshotInfo storageSnapshotInfo
    ) {
        resolveLabeledDisks(vmSnapshot.getServerConnection(), vmSnapshot.getConfig(), resolvedLabeledDisks, storageSnapshotInfo);
    }

    /**
     * Template version: the disks of the template's own configuration, with no storage snapshot.
     */
    public static void resolveLabeledDisks(VirtualMachine vm, HashMap<String, DiskState> resolvedLabeledDisks) {
        resolveLabeledDisks(vm.getServerConnection(), vm.getConfig(), resolvedLabeledDisks, null);
    }

    /**
     * Fills DiskState entries keyed by device label for every file backed, non-independent disk;
     * new labels get a random id, and every entry is refreshed with current file, base file, key,
     * change id, UUID and capacity.
     */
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

            // Entries are keyed by device label, so two disks with the same label share one entry.
            DiskState diskState = resolvedLabeledDisks.get(virtualDisk.getDeviceInfo().getLabel());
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
     * Adds a NIC ticket with label and MAC for each network card of the snapshot.
     */
    public static void enumNics(
        VirtualMachineSnapshot vmSnapshot,
        OperationTicket ticket
    ) {
        for (VirtualDevice device: vmSnapshot.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualEthernetCard) {
                ticket.addNic(
                    new Vm.NicTicket(
                        device.getDeviceInfo().getLabel(),
                        ((VirtualEthernetCard) device).getMacAddress()
                    )
                );
            }
        }
    }

    
    /**
     * Creates a new VM from a protobuf backup. All VM attributes are restored, the stored hardware
     * version is preferred over vmVersion, and the VM starts with 1 CPU while the backed-up count
     * is applied after creation. Extra options are renamed or filtered, devices rebuilt by
     * restoreDevice, and the VM created directly or through Storage DRS; afterwards files are
     * uploaded and target disk names recorded.
     */
    public static ManagedObjectReference restore(
            String vmVersion,
            VmwareBackup.Vm backup,
            OperationTicket ticket,
            VmwareService service
    ) throws ActionException {
        
        ticket.setApiVersion(service.getApiVersion());
        
        VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
        
        // The backed-up CPU count is applied after creation; the spec asks for 1.
        int desiredCPUs = backup.getConfig().getNumCpus();
        for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES)
            Attribute.restore(attribute, backup.getConfig(), config, ticket);
        
        // A stored version wins; vmVersion is used only when the backup has none.
        if (null != backup.getConfig().getVersion() && !backup.getConfig().getVersion().isEmpty()) {
            config.setVersion(backup.getConfig().getVersion());
        } else {
            config.setVersion(vmVersion);
        }
        
        // The VM name is escaped before use, as in the replication paths.
        config.setName(StringUtils.escapeUrlChars(ticket.getName()));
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
        
        // Restore applies these only from API 5.0 and has no 8.0 branch for threads, layout or
        // NUMA.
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
                // hbr_filter options, and any option whose value is hbr_filter, are dropped unless
                // this is a full restore.
                continue;
            }
            
            // Only files the ticket already holds are kept, relabelled with the target name.
            if ((key.equals("nvram") || key.equals("bios440.filename")
                    || key.equals("dataSetsMgr.diskStoreFile") || key.endsWith("bios.filename"))
                    && ticket.getFiles().containsKey(key)) {
                files.put(key, ticket.getFiles().get(key).setLabel((String) option.getValue()));
            }
            
            extra.add(option);
        }
        
        OptionValue ralvidexUuid = new OptionValue();
        ralvidexUuid.setKey("ralvidex.uuid");
        ralvidexUuid.setValue(UUID.randomUUID().toString());
        // Every restored VM gets a fresh custom UUID.
        extra.add(ralvidexUuid);
        
        if (ticket.isFullRestore()) {
            OptionValue uuidAction = new OptionValue();
            uuidAction.setKey("uuid.action");
            uuidAction.setValue("create");
            extra.add(uuidAction);
        }
        
        ticket.setFiles(files);
        
        ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(backup.getDevicesCount());
        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();
        // Collects a debug listing of each added device, numbered in order.
        StringBuffer drivesLog = new StringBuffer(MessageFormat.format("Restore \"{0}\" by backup devices:[", backup.getConfig().getName()));
        int count = 0;
        for (int i = 0; i < backup.getDevicesCount(); i++) {
            VirtualDeviceConfigSpec spec = restoreDevice(backup.getDevices(i), ticket, disksToAllocate, extra, service);
                    
            // Skipped devices return null and are left out of both the spec and the log.
            if (null != spec) {
                devices.add(spec);
                drivesLog.append("\n\t");
                drivesLog.append(MessageFormat.format("Index = {0}, {1}", count, ReflectionToStringBuilder.toString(spec.getDevice(), new RecursiveToStringStyle())));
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
        // Storage DRS is used when the VM's datastore is a pod or any disk waits for pod
        // placement; otherwise the VM is created directly in the folder.
        if (datastore.isStoragePod() ||  false == disksToAllocate.isEmpty()) {
            StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
            if (datastore.isStoragePod()) {
                config.getFiles().setVmPathName("[]");
                selectionSpec.setStoragePod(datastore.getMor());
            } else {
                config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            }
            
            if (false == disksToAllocate.isEmpty()) {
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
            
            // The resource pool comes from the cluster, the given pool, or the host's parent
            // compute resource.
            if (null != ticket.getCluster()) {
                ClusterComputeResource cluster = service.newClusterObject(ticket.getCluster());
                placementSpec.setResourcePool(cluster.getResourcePool().getMOR());
            } else if (null != ticket.getResourcePool()) {
                placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
            } else {
                HostSystem host = service.newHostObject(ticket.getHost());
                placementSpec.setHost(host.getMOR());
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
                throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
            } catch (RemoteException ex) {
                throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
            }
            // The first fault message is used when present; a missing part of the fault chain
            // falls back to a bare SDRS_FAILURE.
            if (null != placementResult.getDrsFault()) {
                try {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE, placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
                } catch (NullPointerException ignore) {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
                }
            }
            if (null == placementResult.getRecommendations() || placementResult.getRecommendations().length < 1) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
            }
            
            final String[] recommendation = new String[1];
            recommendation[0] = placementResult.getRecommendations()[0].getKey();
            
            task = new Task("CreateVm[sdrs]") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    return manager.applyStorageDrsRecommendation_Task(recommendation);
                }
                
                @Override
                protected Object translateResult(Object result) {
                    if (result instanceof ApplyStorageRecommendationResult)
                        return ((ApplyStorageRecommendationResult) result).getVm();
                    else
                        return null;
                }
            };
        } else {
            config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
            
            final VirtualMachineConfigSpec finalConfig = config;
            Folder finalFolder = folder;
            // Direct creation picks cluster, resource pool or host in that order.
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
        
        // The task yields the new VM reference; null skips CPU assignment, upload and remapping
        // and is returned as is.
        ManagedObjectReference vmMor = (ManagedObjectReference) task.execute(service, ticket.getStopToken());
        if (null != vmMor) {
            assignDesiredCPUs(vmMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
            
            if (false == files.isEmpty()) {
                // Upload failures are logged but do not fail the restore.
                try {
                    uploadFiles(newObject(vmMor.getValue(), service), ticket.getFiles(), service);
                } catch (ActionException ex) {
                    PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
                }
            }
            
            // Records target file names for every ticket whose device key matches a disk of the
            // new VM.
            remapTargetDisks(vmMor.getValue(), ticket, service);
        }
        
        return vmMor;
    }

    /**
     * Creates in the cluster when set, else in the resource pool, else on the host.
     */
    private static Task createContainerTask(OperationTicket ticket, VmwareService service, VirtualMachineConfigSpec finalConfig, Folder finalFolder) throws ActionException, RemoteException {
        Task task;
        if (null != ticket.getCluster()) {
            task = createClusterTask(ticket, service, finalConfig, finalFolder);
        } else if (null != ticket.getResourcePool()) {
            task = createResourcePoolTask(ticket, service, finalConfig, finalFolder);
        } else {
            task = createHostTask(ticket, service, finalConfig, finalFolder);
        }

        return task;
    }

    /**
     * Builds a Datacenter proxy for the ticket's datacenter identifier.
     */
    private static Datacenter getDatacenterInstance(OperationTicket ticket, VmwareService service) throws ActionException {
        ManagedObjectReference datacenterMor = new ManagedObjectReference();
        datacenterMor.setType("Datacenter");
        datacenterMor.setValue(ticket.getDatacenter());
        return new Datacenter(service.getServerConnection(), datacenterMor);
    }

    /**
     * Task creating the VM in the given resource pool.
     */
    private static Task createResourcePoolTask(OperationTicket ticket, VmwareService service, VirtualMachineConfigSpec finalConfig, Folder finalFolder) throws ActionException, RemoteException {
        final ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());
        Task task = new Task("CreateVm[pool]") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                return finalFolder.createVM_Task(finalConfig, container, null);
            }
        };
        return task;
    }

    // Turns a backed-up device description into VMX configuration lines.
    private static void recordDevice(VmwareBackup.Vm.Device backupDevice, 
                                     String deviceBusPrefix, 
                                     String controllerType,
                                     ArrayList<String> recoveries, 
                                     OperationTicket ticket, 
                                     VmwareService service) throws ActionException {
        // Writes VMX lines for one backed-up device into recoveries. IDE, PS/2, PCI and SIO
        // controllers, input devices, passthrough, VMIROM, USB devices and sound cards write
        // nothing; disks write their own lines and fill their DiskTicket; other devices add type
        // specific lines and then the shared present, connection, slot and backing lines.
        VirtualDevice device;
        try {
            // The class is loaded without initialisation and must be a VirtualDevice; anything
            // else becomes DEVICE_OPERATION.
            Class<?> deviceClass = Class.forName(backupDevice.getType(), false, Vm.class.getClassLoader());
            if (!VirtualDevice.class.isAssignableFrom(deviceClass)) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported device type");
            }
            device = deviceClass.asSubclass(VirtualDevice.class).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
        }
        
        if (device instanceof VirtualIDEController || device instanceof VirtualPS2Controller
                || device instanceof VirtualPCIController || device instanceof VirtualSIOController
                || device instanceof VirtualKeyboard || device instanceof VirtualPointingDevice
                || device instanceof VirtualPCIPassthrough || device instanceof VirtualSCSIPassthrough
                || device instanceof VirtualMachineVMIROM || device instanceof VirtualUSB
                || device instanceof VirtualSoundCard) {
            // these devices are not written to the configuration
            return;
        }
        else if (device instanceof VirtualDisk) {
            // Disks need the controller prefix found by buildConfig; an empty one means no known
            // controller.
            if (deviceBusPrefix.isEmpty()) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Disk without bus prefix");
            }
            
            String label = StringUtils.normalizeDiskLabel(backupDevice.getDeviceInfo().getLabel());
            
            // The label must map to a datastore identifier; unmapped disks are skipped without
            // lines.
            String datastoreUuid = ticket.getDisksMap().get(label);
            if (null == datastoreUuid) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, 
                        "Skipping disk with label \"{0}\"", backupDevice.getDeviceInfo().getLabel());
                return;
            }
            
            // The ticket is looked up by the backed-up disk UUID and must exist; it receives
            // label, capacity, key, controller, unit, adapter and disk type.
            DiskTicket disk = ticket.getDiskTicket(backupDevice.getBacking().getDiskUuid());
            disk.setLabel(label);
            if (backupDevice.hasCapacityInBytes() && backupDevice.getCapacityInBytes() > 0) {
                disk.setCapacity(backupDevice.getCapacityInBytes());
            } else {
                disk.setCapacity(backupDevice.getCapacityInKb() * 1024L);
            }
            disk.setDeviceKey(backupDevice.getKey());
            disk.setControllerKey(backupDevice.getControllerKey());
            disk.setUnitNumber(backupDevice.getUnitNumber());
            disk.setAdapterType(controllerType);
            // Thin wins over eager scrub; neither gives zeroedthick.
            if (backupDevice.getBacking().getThinProvisioned() || ticket.forceThinDisks) {
                disk.setDiskType("thin");
            } else if (backupDevice.getBacking().getEagerlyScrub()) {
                disk.setDiskType("eagerzeroedthick");
            } else {
                disk.setDiskType("zeroedthick");
            }
            
            // Example: prefix "scsi0" and unit 1 give "scsi0:1.", so lines read scsi0:1.present =
            // "TRUE".
            deviceBusPrefix += (":" + backupDevice.getUnitNumber() + ".");
            recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
            // A disk on the VM's own datastore uses a file name relative to the VM folder;
            // otherwise a full /vmfs/volumes path under fsVmName.
            if (datastoreUuid.equals(ticket.getDatastore())) {
                recoveries.add(deviceBusPrefix + "fileName = \"" + disk.getUuid() + ".vmdk\"");
            } else {
                recoveries.add(deviceBusPrefix + "fileName = \"/vmfs/volumes/" + datastoreUuid + "/" + ticket.getFsVmName() + "/" + disk.getUuid() + ".vmdk\"");
            }
            // Only buslogic and lsilogic buses get an explicit SCSI disk device type.
            if (controllerType.equals("buslogic") || controllerType.equals("lsilogic")) {
                recoveries.add(deviceBusPrefix + "deviceType = \"scsi-hardDisk\"");
            }
            // Disks return here, so the shared trailer lines are not written for them.
            return;
        }
        else if (device instanceof VirtualCdrom) {
            if (deviceBusPrefix.isEmpty()) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "CD-ROM without bus prefix");
            }
            
            // CD-ROMs sit on their controller's prefix and are host client devices; the shared
            // trailer follows.
            deviceBusPrefix += (":" + backupDevice.getUnitNumber() + ".");
            recoveries.add(deviceBusPrefix + "clientDevice = \"TRUE\"");
            recoveries.add(deviceBusPrefix + "deviceType = \"cdrom-raw\"");
        }
        else if (device instanceof VirtualFloppy) {
            // Floppies use their unit number and an empty client device file.
            deviceBusPrefix = "floppy" + backupDevice.getUnitNumber() + ".";
            recoveries.add(deviceBusPrefix + "clientDevice = \"TRUE\"");
            recoveries.add(deviceBusPrefix + "fileName = \"\"");
        }
        else if (device instanceof VirtualSCSIController) {
            // SCSI controllers are keyed by bus number, with virtualDev taken from the controller
            // class; other SCSI classes fail.
            deviceBusPrefix = "scsi" + backupDevice.getBusNumber() + ".";
            if (device instanceof ParaVirtualSCSIController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"pvscsi\"");
            } else if (device instanceof VirtualBusLogicController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"buslogic\"");
            } else if (device instanceof VirtualLsiLogicController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"lsilogic\"");
            } else if (device instanceof VirtualLsiLogicSASController) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"lsisas1068\"");
            } else {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported SCSI controller");
            }
            if (backupDevice.hasSharedBus()) {
                // Unknown sharing modes fall back to none.
                switch(backupDevice.getSharedBus()) {
                    default:
                        recoveries.add(deviceBusPrefix + "sharedBus = \"none\"");
                        break;
                    case PhysicalSharing:
                        recoveries.add(deviceBusPrefix + "sharedBus = \"physical\"");
                        break;
                    case VirtualSharing:
                        recoveries.add(deviceBusPrefix + "sharedBus = \"virtual\"");
                        break;
                }
            }
        }
        else if (device instanceof VirtualUSBController) {
            // USB controllers write EHCI settings; their own lines go under the "usb." prefix.
            deviceBusPrefix = "usb.";
            if (backupDevice.hasEhciEnabled()) {
                recoveries.add("ehci.present = \"" + backupDevice.getEhciEnabled() + "\"");
            }
            if (backupDevice.hasSlotInfo() && backupDevice.getSlotInfo().hasEhciPciSlotNumber()) {
                recoveries.add("ehci.pciSlotNumber = \"" + backupDevice.getSlotInfo().getEhciPciSlotNumber() + "\"");
            }
        }
        else if (device instanceof VirtualUSBXHCIController) {
            deviceBusPrefix = "usb_xhci.";
        }
        else if (device instanceof VirtualEthernetCard) {
            // NICs use the last two digits of their key, the same index injectNoCheckOption uses;
            // key 4000 gives "ethernet0.".
            deviceBusPrefix = "ethernet" + (backupDevice.getKey() % 100) + ".";
            // Vmxnet2 and Vmxnet3 are checked before VirtualVmxnet, which they extend, so each
            // gets its own virtualDev.
            if (device instanceof VirtualE1000) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"e1000\"");
            } else if (device instanceof VirtualE1000e) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"e1000e\"");
            } else if (device instanceof VirtualPCNet32) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vlance\"");
            } else if (device instanceof VirtualVmxnet3) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet3\"");
            } else if (device instanceof VirtualVmxnet2) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet\"");
                recoveries.add(deviceBusPrefix + "features = \"15\"");
            } else if (device instanceof VirtualVmxnet) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet\"");
            } else if (device instanceof VirtualSriovEthernetCard){
                recoveries.add(deviceBusPrefix + "virtualDev = \"e1000\"");
            } else if (device instanceof VirtualVmxnet3Vrdma) {
                recoveries.add(deviceBusPrefix + "virtualDev = \"vmxnet3vrdma\"");
            } else {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported network adapter");
            }
            // Generated MACs clear the address; a backed-up MAC becomes static with the MAC check
            // off; otherwise the stored address type is mapped: generated stays, assigned becomes
            // vpx, manual becomes static.
            if (ticket.shouldGenerateMac()) {
                recoveries.add(deviceBusPrefix + "addressType = \"generated\"");
                recoveries.add(deviceBusPrefix + "generatedAddress = \"\"");
            } else if (backupDevice.hasMacAddress()) {
                recoveries.add(deviceBusPrefix + "addressType = \"static\"");
                recoveries.add(deviceBusPrefix + "address = \"" + backupDevice.getMacAddress() + "\"");
                recoveries.add(deviceBusPrefix + "checkMACAddress" + " = \"false\"");
            } else if (backupDevice.hasAddressType()) {
                if (backupDevice.getAddressType().equals("generated")) {
                    recoveries.add(deviceBusPrefix + "addressType = \"generated\"");
                    if (backupDevice.hasMacAddress()) {
                        recoveries.add(deviceBusPrefix + "generatedAddress = \"" + backupDevice.getMacAddress() + "\"");
                    }
                } else if (backupDevice.getAddressType().equals("assigned")) {
                    recoveries.add(deviceBusPrefix + "addressType = \"vpx\"");
                    if (backupDevice.hasMacAddress()) {
                        recoveries.add(deviceBusPrefix + "generatedAddress = \"" + backupDevice.getMacAddress() + "\"");
                    }
                } else if (backupDevice.getAddressType().equals("manual")) {
                    recoveries.add(deviceBusPrefix + "addressType = \"static\"");
                    if (backupDevice.hasMacAddress()) {
                        recoveries.add(deviceBusPrefix + "address = \"" + backupDevice.getMacAddress() + "\"");
                    }
                } else {
                    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported network adapter address type");
                }
            }
            // The network name follows nicsMap as in restoreNicBacking: the resolved network's
            // name, the mapped value, or the stub literal.
            NetworkHolder network = null;
            if (ticket.getNicsMap().containsKey(backupDevice.getMacAddress())) {
                network = new NetworkHolder(ticket.getNicsMap().get(backupDevice.getMacAddress()), service.getServerConnection());
                if (null == network.getNetwork()) {
                    network = null;
                }
            }
            if (null != network) {
                recoveries.add(deviceBusPrefix + "networkName = \"" + network.getNetwork().getName() + "\"");
            } else {
                if (ticket.getNicsMap().containsKey(backupDevice.getMacAddress())) {
                    if (null != ticket.getNicsMap().get(backupDevice.getMacAddress())) {
                        recoveries.add(deviceBusPrefix + "networkName = \"" + ticket.getNicsMap().get(backupDevice.getMacAddress()) + "\"");
                    } else {
                        recoveries.add(deviceBusPrefix + "networkName = \"" + "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5" + "\"");
                    }
                } else {
                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Failed to get Network object for MOR/Network...");
                    recoveries.add(deviceBusPrefix + "networkName = \"" + "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5" + "\"");
                }
            }
        }
        else if (device instanceof VirtualMachineVideoCard) {
            deviceBusPrefix = "svga.";
            if (backupDevice.getUseAutoDetect()) {
                recoveries.add(deviceBusPrefix + "autodetect = \"TRUE\"");
                // Auto detection writes 4194304 bytes, that is 4096 KB times 1024; otherwise
                // ramSize in KB is converted, so 8192 KB gives 8388608, with 4096 KB when unset.
                recoveries.add(deviceBusPrefix + "vramSize = \"" + 4194304L + "\"");
                if (backupDevice.hasDisplays()) {
                    recoveries.add(deviceBusPrefix + "numDisplays = \"1\"");
                }
            } else {
                recoveries.add(deviceBusPrefix + "autodetect = \"FALSE\"");
                recoveries.add(deviceBusPrefix + "vramSize = \"" +
                        ((backupDevice.getRamSize() > 0 ? backupDevice.getRamSize() : 4096L) * 1024L) +
                        "\"");
                if (backupDevice.hasDisplays()) {
                    recoveries.add(deviceBusPrefix + "numDisplays = \"" + backupDevice.getDisplays() + "\"");
                }
            }
        }
        else if (device instanceof VirtualMachineVMCIDevice) {
            // The VMCI id is written only when stored.
            deviceBusPrefix = "vmci0.";
            if (backupDevice.hasId()) {
                recoveries.add(deviceBusPrefix + "id = \"" + backupDevice.getId() + "\"");
            }
        }
        else if (device instanceof VirtualParallelPort) {
            // Parallel ports are keyed by unit number; file backings write the file name -1,
            // device backings the stored device name.
            deviceBusPrefix = "parallel" + backupDevice.getUnitNumber() + ".";
            // Backing kinds are told apart by substrings of the stored class name.
            if (backupDevice.getBacking().getType().contains("ParallelPortFile")) {
                recoveries.add(deviceBusPrefix + "fileType = \"file\"");
                recoveries.add(deviceBusPrefix + "fileName = \"-1\"");
            } else if (backupDevice.getBacking().getType().contains("ParallelPortDevice")) {
                recoveries.add(deviceBusPrefix + "fileType = \"device\"");
                recoveries.add(deviceBusPrefix + "fileName = \"" + backupDevice.getBacking().getDeviceName() + "\"");
            }
        }
        else if (device instanceof VirtualSerialPort) {
            // Serial ports are keyed by unit number; the backing type decides fileType and its
            // extra lines.
            deviceBusPrefix = "serial" + backupDevice.getUnitNumber() + ".";
            if (backupDevice.hasYieldOnPoll()) {
                recoveries.add(deviceBusPrefix + "yieldOnMsrRead = \"" + (backupDevice.getYieldOnPoll()? "TRUE" : "FALSE") + "\"");
            }
            if (backupDevice.getBacking().getType().contains("SerialPortURI")) {
                recoveries.add(deviceBusPrefix + "fileType = \"uri\"");
                if (backupDevice.getBacking().hasDirection()) {
                    recoveries.add(deviceBusPrefix + "direction = \"" + backupDevice.getBacking().getDirection() + "\"");
                }
                if (backupDevice.getBacking().hasProxyUri()) {
                    recoveries.add(deviceBusPrefix + "proxyUri = \"" + backupDevice.getBacking().getProxyUri() + "\"");
                }
                if (backupDevice.getBacking().hasServiceUri()) {
                    recoveries.add(deviceBusPrefix + "serviceUri = \"" + backupDevice.getBacking().getServiceUri() + "\"");
                }
            } else if (backupDevice.getBacking().getType().contains("SerialPortPipe")) {
                recoveries.add(deviceBusPrefix + "fileType = \"pipe\"");
                recoveries.add(deviceBusPrefix + "fileName = \"" + backupDevice.getBacking().getPipeName() + "\"");
                if (backupDevice.getBacking().hasEndpoint()) {
                    recoveries.add(deviceBusPrefix + "pipe.endPoint = \"" + backupDevice.getBacking().getEndpoint() + "\"");
                }
            } else if (backupDevice.getBacking().getType().contains("SerialPortFile")) {
                recoveries.add(deviceBusPrefix + "fileType = \"file\"");
                recoveries.add(deviceBusPrefix + "fileName = \"\"");
            } else if (backupDevice.getBacking().getType().contains("SerialPortDevice")) {
                recoveries.add(deviceBusPrefix + "fileType = \"device\"");
                recoveries.add(deviceBusPrefix + "fileName = \"" + backupDevice.getBacking().getDeviceName() + "\"");
            } else if (backupDevice.getBacking().getType().contains("SerialPortThinPrint")) {
                // ThinPrint serial backings cannot be written and fail.
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, "Unsupported serial port");
            }
            if (backupDevice.hasBacking()) {
                if (backupDevice.getBacking().hasNoRxLoss()) {
                    recoveries.add(deviceBusPrefix + "tryNoRxLos = \"" + (backupDevice.getBacking().getNoRxLoss() ? "TRUE" : "FALSE") + "\"");
                }
            }
        }
        else if (device instanceof VirtualSATAController) {
            // SATA and AHCI controllers both use the sata prefix with their bus number.
            deviceBusPrefix = "sata" + backupDevice.getBusNumber() + ".";
            recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
            if (backupDevice.hasSlotInfo()) {
                if (backupDevice.getSlotInfo().hasPciSlotNumber()) {
                    recoveries.add(deviceBusPrefix + "pciSlotNumber = \"" + backupDevice.getSlotInfo().getPciSlotNumber() + "\"");
                }
            }
        }
        else if (device instanceof VirtualAHCIController) {
            deviceBusPrefix = "sata" + backupDevice.getBusNumber() + ".";
            recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
            if (backupDevice.hasSlotInfo()) {
                if (backupDevice.getSlotInfo().hasPciSlotNumber()) {
                    recoveries.add(deviceBusPrefix + "pciSlotNumber = \"" + backupDevice.getSlotInfo().getPciSlotNumber() + "\"");
                }
            }
        } else if (device instanceof VirtualNVMEController) {
            // NVMe controllers only set the prefix and get the shared lines.
            deviceBusPrefix = "nvme" + backupDevice.getBusNumber() + ".";
        }
        
        // Shared trailer for every device not skipped and not a disk; SATA and AHCI controllers
        // thus write present twice, and buildConfig drops the duplicate.
        recoveries.add(deviceBusPrefix + "present = \"TRUE\"");
        if (backupDevice.hasConnectable()) {
            if (backupDevice.getConnectable().hasStartConnected()) {
                recoveries.add(deviceBusPrefix + "startConnected = \"" + (backupDevice.getConnectable().getStartConnected()? "TRUE" : "FALSE") + "\"");
            }
            if (backupDevice.getConnectable().hasAllowGuest()) {
                recoveries.add(deviceBusPrefix + "allowGuestConnectionControl = \"" + (backupDevice.getConnectable().getAllowGuest()? "TRUE" : "FALSE") + "\"");
            }
        }
        if (backupDevice.hasSlotInfo()) {
            if (backupDevice.getSlotInfo().hasPciSlotNumber()) {
                recoveries.add(deviceBusPrefix + "pciSlotNumber = \"" + backupDevice.getSlotInfo().getPciSlotNumber() + "\"");
            }
        }
        // For devices without a backing the protobuf getter returns an empty default, so these
        // has-checks are false.
        if (backupDevice.getBacking().hasUseAutoDetect()) {
            recoveries.add(deviceBusPrefix + "autodetect = \"" + (backupDevice.getBacking().getUseAutoDetect()? "TRUE" : "FALSE") + "\"");
        }
        if (backupDevice.getBacking().hasExclusive()) {
            recoveries.add(deviceBusPrefix + "exclusive = \"" + (backupDevice.getBacking().getExclusive()? "TRUE" : "FALSE") + "\"");
        }
    }


    /**
     * Builds the VMX lines for a VM restored from a protobuf backup: header, hardware version,
     * name, CPUs and memory, VM attributes, one block per device with its controller prefix,
     * filtered extra options, a custom UUID, and for full restores uuid.action. Duplicate lines
     * are removed at the end.
     */
    public static ArrayList<String> buildConfig(String fileName, final String vmVersion, VmwareBackup.Vm vm, OperationTicket ticket, VmwareService service) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());
        // The bar is escaped first so the bar inserted for quotes is not escaped again; a"b|c
        // becomes a|22b|7Cc.
        final String noPipeName = ticket.getName().replace("|", "|7C").replace("\"", "|22");
        ArrayList<String> config = new ArrayList<String>();
        // Header lines come first, so they win the option and duplicate checks that follow.
        config.add(".encoding = \"UTF-8\"");
        config.add("config.version = \"8\"");
        String version = vm.getConfig().getVersion();
        if (null == version || version.isEmpty()) {
            version = vmVersion;
        }
        String versionNumber = version;
        // Example: "vmx-08" gives "8", "vmx-13" gives "13".
        if (versionNumber.startsWith("vmx-0")) {
            versionNumber = versionNumber.substring(5);
        } else if (versionNumber.startsWith("vmx-")) {
            versionNumber = versionNumber.substring(4);
        }
        config.add("virtualHW.version = \"" + versionNumber + "\"");
        config.add("displayName = \"" + noPipeName + "\"");
        // The full CPU count is written directly; there is no later reconfigure on this path.
        config.add("numvcpus = \"" + vm.getConfig().getNumCpus() + "\"");
        config.add("memsize = \"" + vm.getConfig().getMemoryMb() + "\"");
        if (ticket.getApiVersion().compareTo("5.0") >= 0) {
            if (vm.getConfig().hasNumCoresPerSocket()) {
                config.add("cpuid.coresPerSocket = \"" + vm.getConfig().getNumCoresPerSocket() + "\"");
            }
            if (vm.getConfig().hasVirtualIch7MPresent()) {
                config.add("ich7m.present = \"" + (vm.getConfig().getVirtualIch7MPresent() ? "TRUE" : "FALSE") + "\"");
            }
            if (vm.getConfig().hasVirtualSmcPresent()) {
                config.add("smc.present = \"" + (vm.getConfig().getVirtualSmcPresent() ? "TRUE" : "FALSE") + "\"");
            }
        }
        // Attribute.record writes VMX lines for each VM attribute.
        for (final Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
            Attribute.record(attribute, vm.getConfig(), config, ticket);
        }
        for (int i = 0; i < vm.getDevicesCount(); ++i) {
            String busPrefix = "";
            String busType = "";
            // The controller is found by key: IDE maps to ide, BusLogic to buslogic, every other
            // SCSI type including paravirtual and SAS to lsilogic, SATA and AHCI to sata, NVMe to
            // nvme.
            if (vm.getDevices(i).hasControllerKey()) {
                for (int j = 0; j < vm.getDevicesCount(); ++j) {
                    if (vm.getDevices(i).getControllerKey() == vm.getDevices(j).getKey()) {
                        if (vm.getDevices(j).getType().contains("VirtualIDEController")) {
                            busPrefix = "ide" + vm.getDevices(j).getBusNumber();
                            busType = "ide";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualBusLogicController")) {
                            busPrefix = "scsi" + vm.getDevices(j).getBusNumber();
                            busType = "buslogic";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualSCSIController") || vm.getDevices(j).getType().contains("ParaVirtualSCSIController") || vm.getDevices(j).getType().contains("VirtualLsiLogicController") || vm.getDevices(j).getType().contains("VirtualLsiLogicSASController")) {
                            busPrefix = "scsi" + vm.getDevices(j).getBusNumber();
                            busType = "lsilogic";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualSATAController") || vm.getDevices(j).getType().contains("VirtualAHCIController")) {
                            busPrefix = "sata" + vm.getDevices(j).getBusNumber();
                            busType = "sata";
                            break;
                        } else if (vm.getDevices(j).getType().contains("VirtualNVMEController")) {
                            busPrefix = "nvme" + vm.getDevices(j).getBusNumber();
                            busType = "nvme";
                            break;
                        }
                        // A controller of another type ends the search with an empty prefix, on
                        // which a disk fails in recordDevice.
                        break;
                    }
                }
            }
            recordDevice(vm.getDevices(i), busPrefix, busType, config, ticket, service);
        }
        for (int i = 0; i < vm.getExtraOptionCount(); ++i) {
            String key = vm.getExtraOption(i).getName();
            // nvram and dsd options are renamed after the target file name; the listed keys are
            // skipped like in the other restore paths.
            if (key.equals("nvram")) {
                config.add("nvram = \"" + fileName + ".nvram\"");
            } else if (key.contains("dataSetsMgr.diskStoreFile")) {
                config.add("dataSetsMgr.diskStoreFile = \"" + fileName + ".dsd\"");
            } else if (key.equals("sched.swap.derivedName") || key.startsWith("pciPassthru") || key.startsWith("scsiPassthru") || key.endsWith(".uptCompatibility") || key.endsWith(".checkMACAddress") || key.equals("encryption.bundle") || key.equals("dataSetsMgr.vmStoreFile") || (false == ticket.isFullRestore() && Cbt.testExtraOption(key)) || (ticket.isFullRestore() && key.equals("uuid.action"))) {
                // skipped option
            } else {
                boolean unique = true;
                // An option is written only if no earlier line starts with the same key and " =",
                // ignoring case, so device lines win over options; an ethernet0.present option is
                // dropped when the NIC block wrote it.
                String prefix = key.toLowerCase() + " =";
                for (int j = 0; unique && j < config.size(); ++j) {
                    unique = unique && (false == config.get(j).toLowerCase().startsWith(prefix));
                }
                if (unique) {
                    config.add(key + " = \"" + vm.getExtraOption(i).getValue() + "\"");
                }
            }
        }
        // Each build writes a fresh custom UUID.
        config.add("ralvidex.uuid = \"" + UUID.randomUUID().toString() + "\"");
        if (ticket.isFullRestore()) {
            config.add("uuid.action = \"create\"");
        }
        // Removes later lines equal to an earlier one, ignoring case, keeping the first; i only
        // advances when nothing was removed.
        for (int i = 0; i < config.size(); ) {
            boolean match = false;
            String pattern = config.get(i).toLowerCase();
            for (int j = 0; false == match && j < i; ++j) {
                if (config.get(j).toLowerCase().equals(pattern)) {
                    match = true;
                }
            }
            if (match) {
                config.remove(i);
            } else {
                ++i;
            }
        }
        return config;
    }

    /**
     * Reads the target VM after creation or reconfiguration and fills each ticket's missing target
     * base and current file names from the disk with the same device key; values already set stay.
     * A missing config is retried once after 15 seconds, then fails with INTERNAL_ERROR.
     */
    public static void remapTargetDisks(String vmMor, OperationTicket ticket, final VmwareService service) throws ActionException {
        VirtualMachine vm = newObject(vmMor, service);
        if (null == vm.getConfig()) {
            PluginInfoService.getService().warn(PluginInfoService.Component.HYPERV, "Empty VM config, will retry in 15s");
            try {
                // An interrupt during the wait is ignored and the retry goes ahead.
                Thread.sleep(15000);
            } catch (InterruptedException e) {
            }
            vm = newObject(vmMor, service);
        }
        if (null == vm.getConfig()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty VM config");
        }
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            // Only file backed disks with a ticket of the same device key are considered.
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
     * True when any file backed disk of the VM has a file name in disks; a missing config or any
     * exception gives false.
     */
    public static boolean testHotAdd(String vmMor, Collection<String> disks, final VmwareService service) {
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
     * Adds the backed-up disks of vm to the existing VM in one reconfigure, through restoreDevice;
     * on success target file names are recorded, otherwise INTERNAL_ERROR.
     */
    public static void restoreDisks(String vmMor, VmwareBackup.Vm vm, OperationTicket ticket, final VmwareService service) throws ActionException {
        VirtualMachine vm2 = newObject(vmMor, service);
        VirtualMachineConfigInfo config = vm2.getConfig();
        if (null == config) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Empty VM config");
        }
        final ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<VirtualDeviceConfigSpec>(vm.getDevicesCount());
        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<String, ArrayList<PodDiskLocator>>();
        for (int i = 0; i < vm.getDevicesCount(); ++i) {
            VmwareBackup.Vm.Device deviceTicket = vm.getDevices(i);
            VirtualDevice device;
            try {
                // Only the class is needed to pick disks out of the backed-up devices.
                device = (VirtualDevice) (Class.forName(deviceTicket.getType())).newInstance();
            } catch (Throwable t) {
                throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, t);
            }
            if (device instanceof VirtualDisk) {
                VirtualDeviceConfigSpec spec = restoreDevice(vm.getDevices(i), ticket, disksToAllocate, null, service);
                if (null != spec) {
                    devices.add(spec);
                }
            }
        }
        Task task = new Task("createRDMDisks") {
            @Override
            protected com.vmware.vim25.mo.Task action() throws RemoteException {
                VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
                spec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
                return vm2.reconfigVM_Task(spec);
            }
        };
        task.execute(service, null);
        if (task.isSuccess()) {
            remapTargetDisks(vmMor, ticket, service);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, "Cannot create RDM disks");
        }
    }

    /**
     * Detaches the disks whose file names are listed, without a file operation so their files
     * stay. True when nothing matched, the task succeeded or the VM no longer exists; other
     * failures give false.
     */
    public static boolean cleanupHotAdd(String vmMor, Collection<String> disks, final VmwareService service) {
        try {
            VirtualMachine vm = newObject(vmMor, service);
            VirtualMachineConfigInfo config = vm.getConfig();
            if (null == config) {
                return false;
            }
            final ArrayList<VirtualDeviceConfigSpec> toRemove = new ArrayList<VirtualDeviceConfigSpec>();
            for (VirtualDevice device : config.getHardware().getDevice()) {
                // Matching is by the disk's current file name.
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
            Task task = new Task("CleanupHotAddDisks") {
                @Override
                protected com.vmware.vim25.mo.Task action() throws RemoteException {
                    VirtualMachineConfigSpec cleanup = new VirtualMachineConfigSpec();
                    cleanup.setDeviceChange(toRemove.toArray(new VirtualDeviceConfigSpec[0]));
                    return vm.reconfigVM_Task(cleanup);
                }
            };
            task.execute(service, null);
            if (false == task.isSuccess()) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.WSDK, ex);
            // A VM that no longer exists counts as cleaned up.
            if ((Object) ex.getCause() instanceof ManagedObjectNotFound) {
                return true;
            }
            return false;
        }
    }

    /**
     * True when any disk of the VM has an RDM backing.
     */
    public static boolean isFlashBooted(String vmMor, VmwareService service) throws ActionException {
        VirtualMachine vm = newObject(vmMor, service);
        for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualDisk && ((VirtualDisk) device).getBacking() instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the VM has a key id, or any FlatVer2, SeSparse or SparseVer2 disk backing has a
     * key with an id.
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

    public static boolean isEncrypted(String vmMor, final VmwareService service) throws ActionException {
        return isEncrypted(newObject(vmMor, service));
    }

    /**
     * Returns the folder for folderMorId, or the datacenter's VM folder when no id is given or the
     * folder does not exist; other failures become INTERNAL_ERROR.
     */
    public static Folder getVmFolder(String folderMorId, String datacenterMorId, VmwareService service) throws ActionException {
        ManagedObjectReference mor = new ManagedObjectReference();
        Folder folder = null;
        // Get folder
        if (folderMorId != null) {
            try {
                mor.setType("Folder");
                mor.setValue(folderMorId);
                folder = new Folder(service.getServerConnection(), mor);
                // Reading a property contacts the server, so a missing folder shows up here as a
                // ManagedObjectNotFound cause.
                folder.getOverallStatus(); // Checking if the folder exist
            } catch (Exception ex) {
                // The missing-folder test looks at the exception's cause; any other failure aborts
                // as INTERNAL_ERROR.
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
                // The same reference object is reused, retyped as a datacenter.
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

    /**
     * Replaces every occurrence of the snapshot datastore name with the original one, so "[snapds]
     * vm/vm.vmdk" becomes "[ds] vm/vm.vmdk"; a null name or info returns the name unchanged.
     */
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

    /**
     * Backs up the VM's own configuration rather than a snapshot's, with no storage snapshot
     * mapping; otherwise it matches the snapshot form of backup.
     */
    public static boolean backup(VirtualMachine vm, OperationTicket ticket, VmwareService service) throws ActionException {
        ticket.setApiVersion(service.getApiVersion());
        VmwareBackup.Vm.Builder backup = VmwareBackup.Vm.newBuilder();
        VirtualMachineConfigInfo sourceConfig = vm.getConfig();
        VmwareBackup.Vm.Config.Builder config = VmwareBackup.Vm.Config.newBuilder();
        config.setVersion(sourceConfig.getVersion());
        config.setNumCpus(sourceConfig.getHardware().getNumCPU());
        config.setMemoryMb(sourceConfig.getHardware().getMemoryMB());
        config.setTemplate(sourceConfig.isTemplate());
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
        // As in the snapshot form, a missing vApp config is taken from ticket.getVm() when that VM
        // has one.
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
            if (key.equals("ralvidex.uuid") || key.equals("dataSetsMgr.vmStoreFile")) {
                continue;
            }
            extra.setName(key);
            if (null != option.getValue() && option.getValue() instanceof String) {
                extra.setValue((String)option.getValue());
            }
            backup.addExtraOption(extra);
            extra.clear();
        }
        for (VirtualDevice device :  sourceConfig.getHardware().getDevice()) {
            backup.addDevices(backupDevice(device, ticket, null));
            if (device instanceof VirtualEthernetCard) {
                ticket.addNic(new NicTicket(device.getDeviceInfo().getLabel(), ((VirtualEthernetCard)device).getMacAddress()));
            }
        }
        ticket.setVmConfig(backup.build().toByteString());
        return true;
    }
}
