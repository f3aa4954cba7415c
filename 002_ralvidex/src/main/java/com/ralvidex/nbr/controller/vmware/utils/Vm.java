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

/**
 * VMware VM helper class
 */
public class Vm {
  // // Class members // //

  // constants
  private static final String MEMORY_RESERVATION_LOCK_OPTION = "sched.mem.pin";
  private static final String DATACENTER_MOREF_TYPE = "Datacenter";
  private static final String FOLDER_MOREF_TYPE =  "Folder";
  private static final String VIRTUAL_MACHINE_MOREF_TYPE =  "VirtualMachine";
  private static final String NVRAM_EXTRA_OPTION =  "nvram";

  private static final String DSD_DATA_SET_STORE_FILE_OPTION = "dataSetsMgr.diskStoreFile";
  private static final String DSV_DATA_SET_STORE_FILE_OPTION = "dataSetsMgr.vmStoreFile";
  private static final String SCHED_SWAP_DERIVED_NAME_EXTRA_OPTION = "sched.swap.derivedName";
  private static final String SCHED_SWAP_DIR_EXTRA_OPTION = "sched.swap.dir";
  private static final String SCHED_SWAP_VMX_SWAP_DIR_EXTRA_OPTION = "sched.swap.vmxSwapDir";

  private static final String RALVIDEX_UUID_EXTRA_OPTION = "ralvidex.uuid";
  private static final String SCSI_PASSTHRU_EXTRA_OPTION_PREFIX = "scsiPassthru";
  private static final String PCI_PASSTHRU_EXTRA_OPTION_PREFIX = "pciPassthru";
  private static final String ETHERNET_PASSTHRU_EXTRA_OPTION_SUFFIX = ".uptCompatibility";
  private static final String UUID_ACTION_EXTRA_OPTION = "uuid.action";

  private static final String ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX = "checkMACAddress";
  /**
   * Includes the leading dot, so a key match such as "ethernet0.checkMACAddress" does not also
   * match an option whose name only ends in the same text.
   */
  private static final String ETHERNET_MAC_CHECK_EXTRA_OPTION_TEST_SUFFIX = "." + ETHERNET_MAC_CHECK_EXTRA_OPTION_SUFFIX;

  private static final String BIOS440_FILENAME_EXTRA_OPTION = "bios440.filename";
  private static final String BIOS_FILENAME_EXTRA_OPTION_SUFFIX = "bios.filename";

  private static final String ENCRYPTION_BUNDLE_EXTRA_OPTION = "encryption.bundle";
  private static final String HBR_FILTER_EXTRA_OPTION = "hbr_filter";
  private static final String HBR_FILTER_RDID_EXTRA_OPTION = "hbr_filter.rdid";
  private static final String HBR_FILTER_PERSIST_EXTRA_OPTION = "hbr_filter.persistent";

  private static final String PERSISTENT_DISK_ATTRIBUTE = "persistent";
  private static final String INDEPENDENT_DISK_PREFIX = "independent";


  public static final String VM_VERSION_7 = "vmx-07";
  public static final String VM_VERSION_8 = "vmx-08";
  public static final String VM_VERSION_9 = "vmx-09";
  public static final String VM_VERSION_10 = "vmx-10";
  public static final String VM_VERSION_11 = "vmx-11";
  public static final String VM_VERSION_13 = "vmx-13";
  public static final String VM_VERSION_14 = "vmx-14";
  public static final String VM_VERSION_17 = "vmx-17";

  /**
   * A fixed label that is unlikely to match a real network name.
   */
  private static final String STUB_NETWORK_LABEL = "4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5";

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

  private static <T extends VirtualDevice> boolean updateVirtualDevice(
      T source, T target, OperationTicket ticket) throws ActionException {
    // Returns true only when replicateIfNeeded reported true for every attribute in
    // DEVICE_ATTRIBUTES. An empty attribute list gives true.
    boolean isSame = true;
    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      // The call comes first, so every attribute is replicated even after a difference is found;
      // putting isSame first would short-circuit and skip the remaining attributes. The target is
      // passed twice, as both the object and the value holder.
      isSame = Attribute.replicateIfNeeded(attribute, source, target,  target, ticket) && isSame;
    }

    return isSame;
  }

  private static <M extends MessageLite, T extends VirtualDevice> boolean updateDeviceByBackup(
      M source, T target, OperationTicket ticket) throws ActionException {
    boolean isSame = true;
    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      boolean neededRestore;
      neededRestore = Attribute.replicateByBackupIfNeeded(attribute, source, target,  target, ticket);

      // Same order as in updateVirtualDevice: the restore call must run for every attribute, so it
      // is not short-circuited by an earlier false.
      isSame = neededRestore && isSame;
    }
    return isSame;
  }

  private static <T extends VirtualDevice> T cloneVirtualDevice(T source, Vm.OperationTicket ticket)
      throws ActionException {
    T target = null;

    try {
      // Needs a public no-argument constructor on the runtime class of source, so the copy has the
      // same concrete device type as the source. A failure is turned into a DEVICE_OPERATION
      // error.
      target = (T)(source.getClass().newInstance());
    } catch (InstantiationException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    } catch (IllegalAccessException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    }

    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      // The result of each replication is ignored here; the new object starts empty, so every
      // attribute is copied as needed.
      Attribute.replicateIfNeeded(attribute, source, target, target, ticket);
    }
    return target;
  }

  private static <M extends VmwareBackup.Vm.Device, T extends VirtualDevice> T restoreDeviceByBackup(
      M source, Vm.OperationTicket ticket) throws ActionException {
    T target = null;

    try {
      // The device class is looked up by the type name stored in the backup, so that name must be
      // a fully qualified class name loadable from this class loader. An unknown name fails with
      // DEVICE_OPERATION. The cast is unchecked, so a wrong type only shows when the caller uses
      // the result.
      target = (T)(Class.forName(source.getType()).newInstance());
    } catch (InstantiationException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    } catch (IllegalAccessException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    } catch (ClassNotFoundException ex) {
      throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, ex);
    }

    for (Attribute.VmwareAttributeDescriptor attribute : Attribute.DEVICE_ATTRIBUTES) {
      // Attributes are filled from the backup message, and each attribute result is ignored, as in
      // cloneVirtualDevice.
      Attribute.replicateByBackupIfNeeded(attribute, source, target, target, ticket);
    }
    return target;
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
}
