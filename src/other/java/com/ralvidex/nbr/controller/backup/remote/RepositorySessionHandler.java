/*
 * Tracks one remote session against either a backup repository or a tape cartridge, and turns the
 * statuses it receives into plugin model objects. The constructor fixes the mode: a non-null
 * cartridge makes completed() read repository content as tape state, otherwise as repository flags
 * and sizes. completed() then walks every backup summary and recovery point, builds one typed
 * savepoint per supported point, groups them into backup objects in backups and records disk hints
 * in hints, which callers read back through the getters. failed() turns two tape error codes into
 * a completed result, progress() forwards non-zero progress, and updateRequest() adds a flag to
 * consolidate requests.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginBackupObject;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginSavepoint;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.RepositoryHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;
import com.ralvidex.nbr.controller.utils.DataUtils;
import com.ralvidex.nbr.controller.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Hooks the completed, failed, progress and updateRequest callbacks of ExtendedIoHandler; failed()
 * also writes the inherited error and result fields.
 */
public class RepositorySessionHandler extends ExtendedIoHandler {
   /**
    * Repository id; it stays null until completed() adopts the id of the first status with
    * repository content, and every later status must then carry the same id.
    */
   private String repository;
   /**
    * isChunked through hasMetadataBackup are decoded from the status flags only when there is no
    * cartridge; in tape mode only isConsistent is computed, and the others keep their defaults.
    */
   private boolean isChunked;
   private RepositoryConstants.COMPRESSION compression;
   private boolean isDeduplicated;
   private boolean isConsistent;
   private boolean isShifted;
   private boolean hasMetadataBackup;
   /**
    * Size counters are filled from the status in repository mode; a negative reported value is
    * stored as Long.MAX_VALUE instead.
    */
   private long capacity;
   private long free;
   private long allocated;
   private long consumed;
   /**
    * uncompressed is refreshed only while compression is enabled and deduplicated only while
    * deduplication is on, so otherwise they keep their earlier values; they feed
    * compressionRatio() and deduplicationRatio().
    */
   private long uncompressed;
   private long deduplicated;
   /**
    * Copied from the status as is, without the negative-to-Long.MAX_VALUE mapping used for the
    * sizes.
    */
   private long lockTimestamp;
   /**
    * Backup objects keyed by backup summary id; this class only adds to the map, so savepoints
    * from repeated completed() calls accumulate under the same id.
    */
   private HashMap<String, AbstractPluginBackupObject> backups;
   /**
    * Disk and quality hints per backup, keyed by the same summary id as backups.
    */
   private HashMap<String, BackupObjectHint> hints;
   /**
    * May be null; progress() then reports nothing.
    */
   private ProgressListener progress;
   /**
    * A non-null cartridge switches completed() into tape mode and lets getEndOfMedia() and
    * getWriteProtected() answer; the repository-only constructors leave it null.
    */
   private PluginTapeCartridge cartridge;

   /**
    * Tape-mode session: the cartridge starts as supported and read-write, with the given UUID and
    * an explicitly null previous UUID. repository stays null, so the first completed() status
    * supplies it, and the size counters keep their zero defaults.
    */
   public RepositorySessionHandler(final String id, final ProgressListener progress, final String cartridgeUuid) {
      super(id);
      this.progress = progress;
      this.backups = new HashMap<>();
      this.hints = new HashMap<>();
      this.cartridge = new PluginTapeCartridge();
      this.cartridge
         .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED)
         .setAccessType(TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW)
         .setIdentifier(new PluginTapeCartridgeIdentifier()
            .setUuid(cartridgeUuid)
            .setPreviousUuid(null));
   }

   /**
    * Picks the mode from the handler. A backup repository gets its UUID as the repository id,
    * zeroed counters and no cartridge. Any other handler becomes a read-write tape cartridge keyed
    * by the handler's UUID and leaves repository null. No progress listener is set in either case.
    */
   public RepositorySessionHandler(final String id, final RepositoryHandler repository) {
      super(id);
      if (repository.isBackupRepository()) {
         this.repository = repository.getUuid();
         this.compression = RepositoryConstants.COMPRESSION.DISABLED;
         this.isDeduplicated = false;
         this.capacity = 0;
         this.free = 0;
         this.allocated = 0;
         this.consumed = 0;
         this.uncompressed = 0;
         this.deduplicated = 0;
         this.lockTimestamp = 0;
      } else {
         // Unlike the first constructor, this branch does not set a previous UUID; completed()
         // sets it from the status reference anyway.
         this.cartridge = new PluginTapeCartridge();
         this.cartridge
            .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED)
            .setAccessType(TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW)
            .setIdentifier(new PluginTapeCartridgeIdentifier()
               .setUuid(repository.getUuid()));
      }
      // Both maps are created after the branch, so they exist in either mode.
      this.backups = new HashMap<>();
      this.hints = new HashMap<>();
   }

   /**
    * Repository-mode session bound to a known id; a status carrying another repository id makes
    * completed() throw.
    */
   public RepositorySessionHandler(final String id, final String repository) {
      super(id);
      this.repository = repository;
      this.compression = RepositoryConstants.COMPRESSION.DISABLED;
      this.isDeduplicated = false;
      this.capacity = 0;
      this.free = 0;
      this.allocated = 0;
      this.consumed = 0;
      this.uncompressed = 0;
      this.deduplicated = 0;
      this.lockTimestamp = 0;
      this.backups = new HashMap<>();
      this.hints = new HashMap<>();
   }

   /**
    * Same as the two-argument form, plus a listener that progress() feeds.
    */
   public RepositorySessionHandler(final String id, final String repository, final ProgressListener progress) {
      this(id, repository);
      this.progress = progress;
   }

   public String getRepository() {
      return this.repository;
   }


   /**
    * After a completed() call has bound the session, changing the id makes later statuses for the
    * old id fail the match check in completed().
    */
   public void setRepository(final String repository) {
      this.repository = repository;
   }

   public long getCapacity() {
      return this.capacity;
   }

   public long getFree() {
      return this.free;
   }

   public long getAllocated() {
      return this.allocated;
   }

   public long getConsumed() {
      return this.consumed;
   }

   public RepositoryConstants.COMPRESSION getCompression() {
      return this.compression;
   }

   /**
    * Returns consumed as a whole percentage of uncompressed, truncated toward zero: consumed 300
    * and uncompressed 1000 give 30. Returns 0 when compression is disabled or uncompressed is
    * still zero, which also avoids dividing by zero.
    */
   public int compressionRatio() {
      if (compression != RepositoryConstants.COMPRESSION.DISABLED && uncompressed > 0) {
         return (int)((consumed * 100) / uncompressed);
      }
      return 0;
   }

   public boolean isChunked() {
      return this.isChunked;
   }

   public boolean isDeduplicated() {
      return this.isDeduplicated;
   }

   /**
    * Returns deduplicated as a whole percentage of consumed, e.g. 250 of 1000 gives 25. It returns
    * 0 unless deduplication is on, consumed is positive and deduplicated is strictly below
    * consumed, so the result always stays below 100.
    */
   public int deduplicationRatio() {
      if (isDeduplicated && consumed > 0 && deduplicated < consumed) {
         return (int)((deduplicated * 100) / consumed);
      }
      return 0;
   }

   public long getLockTimestamp() {
      return this.lockTimestamp;
   }

   /**
    * In tape mode this is true only when the tape is not full and the repository id equals the
    * cartridge UUID; in repository mode it comes from the status flags.
    */
   public boolean isConsitent() {
      return this.isConsistent;
   }

    /**
     * Tape-only query: true once completed() has marked the cartridge state FULL. Repository-mode
     * sessions have no cartridge and get an INTERNAL_ERROR instead.
     */
    public boolean getEndOfMedia() throws ActionException {
        if (null != this.cartridge) {
            return this.cartridge.getSupportedState().equals(TapeConstants.SUPPORTED_CONTENT_STATE.FULL);
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

    /**
     * Tape-only query: true when the access type taken from the last status is READ_ONLY. Without
     * a cartridge it throws INTERNAL_ERROR.
     */
    public boolean getWriteProtected() throws ActionException {
        if (null != this.cartridge) {
            return this.cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY;
        } else {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

   public boolean isShifted() {
      return this.isShifted;
   }

   public boolean hasMetadataBackup() {
      return this.hasMetadataBackup;
   }

   /**
    * Returns null for an id that completed() has not seen or whose points were all of unsupported
    * types.
    */
   public AbstractPluginBackupObject getBackup(String id) {
      return this.backups.get(id);
   }

   /**
    * HashMap.values() is a live view, so the result also reflects backups added by later
    * completed() calls.
    */
   public Collection<AbstractPluginBackupObject> getBackups() {
      return this.backups.values();
   }

   public PluginTapeCartridge getCartridge() {
      return this.cartridge;
   }

   /**
    * Null for a backup id that had no supported point, because hints are stored only after a
    * supported point is handled.
    */
   public BackupObjectHint getBackupHint(String id) {
      return this.hints.get(id);
   }

   /**
    * The inherited handling runs first. Only a status carrying repository content changes anything
    * here: the id is checked, then tape or repository state is refreshed, and every backup summary
    * is parsed into model objects.
    */
   @Override
   public void completed(final PrimaryProtocol.Status status) throws ActionException {
      super.completed(status);
      if (status.hasRepository()) {
         final PrimaryProtocol.Status.RepositoryContent content = status.getRepository();
         // The first status binds the session to its repository id; a later mismatch aborts with
         // TRANSPORTER_BACKUP_REPOSITORY_INVALID before any state or backup is touched.
         if (null == repository) {
            repository = content.getId();
         } else if (false == repository.equals(content.getId())) {
             throw new ActionException(ActionException.FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID);
         }
          int backupsNumber = content.getBackupsCount();
          // Tape continuation markers. isFirstOnCrossTape says the tape begins with the tail of a
          // backup from an earlier tape, and isLastOnTape is raised for the final point on this
          // tape. Both stay false in repository mode.
          boolean isFirstOnCrossTape = false;
          boolean isLastOnTape = false;
         if (null != this.cartridge) {
            // The content state has a priority order: FULL wins, then NOT_EMPTY when there is at
            // least one backup summary, else EMPTY. For example, a tape that is not full and holds
            // 3 summaries becomes NOT_EMPTY.
            final boolean endOfMedia = TapeUtils.isFull(status);
            TapeConstants.SUPPORTED_CONTENT_STATE contentState = null;
            if (true == endOfMedia) {
               contentState = TapeConstants.SUPPORTED_CONTENT_STATE.FULL;
            }
            else if (backupsNumber > 0) {
               contentState = TapeConstants.SUPPORTED_CONTENT_STATE.NOT_EMPTY;
            }
            else {
               contentState = TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY;
            }
            cartridge.setAccessType(TapeUtils.isWriteProtected(status))
               .setSupportedState(contentState);
            // The status reference becomes the previous UUID, and a non-empty reference sets
            // isFirstOnCrossTape two lines below.
            cartridge.getIdentifier().setPreviousUuid(status.getRepository().getReference());
            // repository is non-null here because it was adopted or matched above.
            this.isConsistent = (false == endOfMedia) && repository.equals(this.cartridge.getIdentifier().getUuid());
            isFirstOnCrossTape = !this.cartridge.getIdentifier().getPreviousUuid().isEmpty();
            isLastOnTape = false;
         }
         else {
            // Repository mode: each flag is decoded from the same flags word by
            // BackupProtocolUtils, and the compression and deduplication results decide which
            // counters are read below.
            this.compression = BackupProtocolUtils.getCompression(content.getFlags());
            this.isChunked = BackupProtocolUtils.isChunked(content.getFlags());
            this.isDeduplicated = BackupProtocolUtils.isDeduplicated(content.getFlags());
            this.isConsistent = BackupProtocolUtils.isConsistent(content.getFlags());
            this.isShifted = BackupProtocolUtils.isShifted(content.getFlags());
            this.hasMetadataBackup = BackupProtocolUtils.hasMetadataBackup(content.getFlags());
            // Sign check per counter: a reported capacity of -1 is stored as Long.MAX_VALUE, while
            // 0 stays 0.
            this.capacity = content.getCapacity() >= 0 ? content.getCapacity() : Long.MAX_VALUE;
            this.free = content.getFree() >= 0 ? content.getFree() : Long.MAX_VALUE;
            this.allocated = content.getAllocated() >= 0 ? content.getAllocated() : Long.MAX_VALUE;
            this.consumed = content.getConsumed() >= 0 ? content.getConsumed() : Long.MAX_VALUE;
            // uncompressed is read only when compression is on; otherwise compressionRatio()
            // returns 0 without using it.
            if (compression != RepositoryConstants.COMPRESSION.DISABLED) {
               this.uncompressed = content.getUncompressed() >= 0 ? content.getUncompressed() : Long.MAX_VALUE;
            }
            if (isDeduplicated) {
               this.deduplicated = content.getDeduplicated() >= 0 ? content.getDeduplicated() : Long.MAX_VALUE;
            }
            this.lockTimestamp = content.getLockTimestamp();
         }
         // Each summary is one backup. Its points are parsed in list order and merged into backups
         // under the summary id.
         for (int backupsIterator = 0; backupsIterator < backupsNumber; backupsIterator++) {
            final PrimaryProtocol.Status.RepositoryContent.BackupSummary summary = content.getBackups(backupsIterator);
            // These hint values are declared per backup, not per point, so a point that omits a
            // hint field inherits the value from an earlier point of the same backup.
            int cpus = 0;
            long memory = 0;
            String name = "";
            String version = "";
            String biosUuid = "";
            String generation = "";

            // One hint object per summary collects a SavepointHint for every supported point.
            final RepositorySessionHandler.BackupObjectHint backupHint = new RepositorySessionHandler.BackupObjectHint(summary.getId());
             
               // One typed local per savepoint kind, reset per backup rather than per point. The
               // chain after the point is built tests them in a fixed order, so when all points of
               // a backup share one type it picks the savepoint that was just built.
               AwsPluginSavepoint awsPoint = null;
               VmwarePluginSavepoint vmwarePoint = null;
               HypervPluginSavepoint hypervPoint = null;
               NutanixPluginSavepoint nutanixPoint = null;
               PhysicalPluginSavepoint physicalPoint = null;
               GenericPluginSavepoint genericPoint = null;
               AbstractPluginSavepoint savepoint = null;
               Office365PluginSavepoint officePoint = null;
               VcloudPluginSavepoint vcloudPoint = null;
               NasPluginSavepoint nasPoint = null;
             
            long footprint = 0;
            int pointsListSize = summary.getPointsList().size();
            for (int recoveryPointsIterator = 0; recoveryPointsIterator < pointsListSize; recoveryPointsIterator++) {
               BackupProtocol.RecoveryPoint point = summary.getPointsList().get(recoveryPointsIterator);

               // The last point of the last summary marks the end of the tape, unless
               // isFirstOnCrossTape is still set at that moment, as with a continued tape holding
               // a single point.
               if ((false == isFirstOnCrossTape) && (backupsIterator == backupsNumber - 1) && (recoveryPointsIterator == pointsListSize - 1)) {
                  isLastOnTape = true;
               }
               // The quality defaults to UNKNOWN in SavepointHint and is replaced only when the
               // point reports a state.
               final RepositorySessionHandler.SavepointHint savepointHint = new RepositorySessionHandler.SavepointHint(point.getId());
               if (point.hasState()) {
                  savepointHint.setQuality(point.getState());
               }
               // footprint is the current point's own size and becomes its consumed size below.
               footprint = point.getFootprint();
               if (point.hasHint()) {
                  if (point.getHint().hasCpus()) {
                     cpus = point.getHint().getCpus();
                  }
                  if (point.getHint().hasMemory()) {
                     // The L literals force long arithmetic, so a memory hint of 4096 becomes
                     // 4294967296, which is larger than an int can hold.
                     memory = point.getHint().getMemory() * 1024L * 1024L;
                  }
                  if (point.getHint().hasBiosUuid()) {
                     biosUuid = point.getHint().getBiosUuid();
                  }
                  if (point.getHint().hasName()) {
                     name = point.getHint().getName();
                  }
                  if (point.getHint().hasVersion()) {
                     version = point.getHint().getVersion();
                  }
                  if (point.getHint().hasVmGeneration()) {
                     generation = point.getHint().getVmGeneration();
                  }
               }
                 
                  // blockSize stays null until a disk, or for FOLDER points a folder, yields a
                  // value; the first non-null value wins.
                  Integer blockSize = null;
                  ArrayList<PboDisk> disks = new ArrayList<PboDisk>(point.getDisksCount());
                  for (int k = 0; k < point.getDisksCount(); k++) {
                     BackupProtocol.DiskHint diskHint = point.getDisks(k);
                     String label = diskHint.getLabel();
                     boolean isRoot = false;

                     // Root detection runs only for EC2_INSTANCE points and matches label
                     // prefixes; for every other type, all disks are marked non-root.
                     if (point.getType().equals(BackupProtocol.BackupType.EC2_INSTANCE)) {
                        isRoot = label.startsWith("/dev/sda") || label.startsWith("/dev/xvda") || label.startsWith("xvda");
                     }

                     // The capacity is divided by 1024 with integer division: 10737418240 becomes
                     // 10485760, and any value below 1024 becomes 0.
                     disks.add(new PboDisk().setIdentifier(label)
                             .setName(label)
                             .setCapacityKb(Long.valueOf(diskHint.getCapacity() / 1024))
                             .setIsRoot(Boolean.valueOf(isRoot))
                     );
                     if (blockSize == null) {
                        blockSize = DataUtils.getBlockSize(diskHint);
                     }

                     // Disks are keyed by label in the hint, so when two disks share a label only
                     // the later one is kept.
                     savepointHint.addDisk(label, diskHint.getId(), diskHint.getDisk());
                  }
                  ArrayList<PboNic> nics = new ArrayList<PboNic>(point.getNicsCount());
                  for (int k = 0; k < point.getNicsCount(); k++) {
                     // Each NIC uses its MAC as the identifier and its label as the name.
                     nics.add(new PboNic().setIdentifier(point.getNics(k).getMac())
                             .setName(point.getNics(k).getLabel())
                             .setPrivateIp(point.getNics(k).getPrivateIp())
                     );
                  }
                  // Dispatch on point type. VMWARE_VM, the VCLOUD types, HYPERV_VM, AHV_VM and
                  // BAREMETAL use the shared hardware hints; BAREMETAL puts the version hint into
                  // setOs, and HYPERV_VM also records the generation. DateTime.parse expects an
                  // ISO 8601 timestamp and throws IllegalArgumentException otherwise, which aborts
                  // the whole completed() call.
                  if (point.getType().equals(BackupProtocol.BackupType.VMWARE_VM)) {
                      vmwarePoint = new VmwarePluginSavepoint();
                      vmwarePoint.setHwVersion(version)
                              .setHwUuid(biosUuid)
                              .setCoreCount(cpus)
                              .setMemorySize(memory)
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setName(name)
                              .setVirtualDisks(disks)
                              .setVirtualNics(nics)
                              .setConsumedSize(footprint)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      savepoint = vmwarePoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.VCLOUD_VAPP) || point.getType().equals(BackupProtocol.BackupType.VCLOUD_VM)) {
                      vcloudPoint = new VcloudPluginSavepoint();
                      vcloudPoint.setHwVersion(version)
                              .setHwUuid(biosUuid)
                              .setCoreCount(cpus)
                              .setMemorySize(memory)
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setName(name)
                              .setVirtualDisks(disks)
                              .setVirtualNics(nics)
                              .setConsumedSize(footprint)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      savepoint = vcloudPoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.EC2_INSTANCE)) {
                      // Instance type and virtualization type are read straight from this point's
                      // hint instead of from the carried-over hint values.
                      awsPoint = new AwsPluginSavepoint();
                      awsPoint.setInstanceType(point.getHint().getInstanceType())
                              .setVirtualizationType(point.getHint().getVirtualizationType())
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setName(name)
                              .setVirtualDisks(disks)
                              .setVirtualNics(nics)
                              .setConsumedSize(footprint)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      savepoint = awsPoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.HYPERV_VM)) {
                      hypervPoint = new HypervPluginSavepoint();
                      hypervPoint.setHwVersion(version)
                              .setVmGeneration(generation)
                              .setHwUuid(biosUuid)
                              .setCoreCount(cpus)
                              .setMemorySize(memory)
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setName(name)
                              .setVirtualDisks(disks)
                              .setVirtualNics(nics)
                              .setConsumedSize(footprint)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      savepoint = hypervPoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.AHV_VM)) {
                      nutanixPoint = new NutanixPluginSavepoint();
                      nutanixPoint.setHwVersion(version)
                              .setHwUuid(biosUuid)
                              .setCoreCount(cpus)
                              .setMemorySize(memory)
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setName(name)
                              .setVirtualDisks(disks)
                              .setVirtualNics(nics)
                              .setConsumedSize(footprint)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      savepoint = nutanixPoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.BAREMETAL)) {
                      physicalPoint = new PhysicalPluginSavepoint();
                      physicalPoint.setBiosGuid(biosUuid)
                              .setCoreCount(cpus)
                              .setMemorySize(memory)
                              .setOs(version)
                              .setName(name)
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setVirtualDisks(disks)
                              .setVirtualNics(nics)
                              .setConsumedSize(footprint)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      savepoint = physicalPoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.SAAS)) {
                      // The SAAS savepoint sets its uuid and type here, but
                      // setSavePointProperties() later assigns both again for every savepoint. The
                      // original id comes from the principal name in the hint.
                      officePoint = new Office365PluginSavepoint();
                      officePoint.setOriginalId(point.getHint().getPrincipalName());
                      officePoint.setUuid(point.getId())
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setConsumedSize(footprint)
                              .setName(name)
                              .setType(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      if (isChunked || BackupProtocol.RecoveryPoint.Quality.FULL.equals(point.getState())) {
                          officePoint.setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
                      }
                      // The statistics bytes are decoded as UTF-8 text. Any failure is logged and
                      // the savepoint is kept without statistics.
                      try {
                          String json = point.getStatistics().toStringUtf8();
                          officePoint.setStatistics(json);
                      } catch (Exception ex) {
                          PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, ex);
                      }
                      savepoint = officePoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.FOLDER)) {
                      // FOLDER points get no disks, NICs or retention date. Their sizes come from
                      // the folder list below.
                      nasPoint = (NasPluginSavepoint) new NasPluginSavepoint()
                              .setUuid(point.getId())
                              .setConsumedSize(footprint)
                              .setCreated(DateTime.parse(point.getTimestamp()))
                              .setName(name);
                      // Sums over all folders: capacities 10 and 20 with full capacities 100 and
                      // 200 give a delta of 30 and a source size of 300.
                      long folderSizeOnHost = 0;
                      long folderSizeOnHostDelta = 0;
                      for (BackupProtocol.FolderHint folder : point.getFoldersList()) {
                          folderSizeOnHostDelta += folder.getCapacity();
                          folderSizeOnHost += folder.getFullCapacity();
                          if (blockSize == null) {
                              blockSize = DataUtils.getBlockSize(folder);
                          }
                      }
                      nasPoint.setSourcesSize(folderSizeOnHost);
                      nasPoint.setSourcesSizeDelta(folderSizeOnHostDelta);
                      savepoint = nasPoint;
                  } else if (point.getType().equals(BackupProtocol.BackupType.GENERIC)) {
                      genericPoint = new GenericPluginSavepoint();
                      // GENERIC timestamps go through fixIncorrectTimestamp() before parsing, both
                      // here and for the backup's last-updated time.
                      genericPoint.setCreated((DateTime.parse(fixIncorrectTimestamp(point.getTimestamp()))))
                              .setName(name)
                              .setConsumedSize(footprint)
                              .setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
                      savepoint = genericPoint;
                  } else {
                      // Points of other types are logged and skipped with continue. They add no
                      // savepoint, no hint and no backup entry, and they do not clear
                      // isFirstOnCrossTape.
                      PluginInfoService.getService().info(PluginInfoService.Component.GENERAL, "Not supported backup {0} \"{1}\"", summary.getId(), point.getId());
                      continue;
                  }
               // Only the first supported point on a continued tape is adjusted here: INCOMPLETE
               // clears its last flag, FULL or UNKNOWN sets it, and any other state leaves it as
               // is. The flag is then dropped so that later points are unaffected.
               if (isFirstOnCrossTape) {
                  if (point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE) {
                     savepoint.setLast(false);
                  }
                  else if (point.getState() == BackupProtocol.RecoveryPoint.Quality.FULL ||
                          point.getState() == BackupProtocol.RecoveryPoint.Quality.UNKNOWN) {
                      savepoint.setLast(true);
                  }
                  isFirstOnCrossTape = false;
               }
               // On the final point of the tape, an INCOMPLETE state also clears the last flag.
               if (isLastOnTape && point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE) {
                  savepoint.setLast(false);
               }
                  // The block size may still be null if no disk or folder supplied one.
                  savepoint.setBlockSize(blockSize);
               // This runs after the type-specific setup, so the type and uuid it sets are the
               // final ones.
               setSavePointProperties(savepoint, point);
               backupHint.addSavepoint(savepointHint);
               if (null != vmwarePoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(vmwarePoint);
                       // Existing backup: the savepoint is appended and its footprint is added to
                       // the running total, so footprints 100 then 50 give 150.
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + vmwarePoint.getConsumedSize());
                   } else {
                       List<VmwarePluginSavepoint> vmwarePoints = new ArrayList<VmwarePluginSavepoint>();
                       vmwarePoints.add(vmwarePoint);
                      // New backup: lastUpdated comes from the summary's last point, not from the
                      // current one, so it is the same whichever point creates the entry.
                      backups.put(summary.getId(), new VmwarePluginBackupObject()
                              .setSavepoints(vmwarePoints)
                              .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
                              .setUuid(summary.getId())
                              .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                              .setConsumedSize(vmwarePoint.getConsumedSize())
                      );
                   }
               }
              else if (null != vcloudPoint) {
                 if (backups.containsKey(summary.getId())) {
                     backups.get(summary.getId()).getSavepoints().add(vcloudPoint);
                     backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + vcloudPoint.getConsumedSize());
                 } else {
                     List<VcloudPluginSavepoint> vcloudPoints = new ArrayList<VcloudPluginSavepoint>();
                     vcloudPoints.add(vcloudPoint);
                     AbstractPluginBackupObject backupObject = new VcloudPluginBackupObject()
                             .setSavepoints(vcloudPoints)
                             .setUuid(summary.getId())
                             .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                             .setConsumedSize(vcloudPoint.getConsumedSize());
                     // The source type follows the current point's type. The default branch maps
                     // to VCLOUD_VM, like the VM case.
                     switch (point.getType()) {
                         case VCLOUD_VAPP: {
                             backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP);
                             break;
                         }
                         case VCLOUD_VM: {
                             backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);
                             break;
                         }
                         default: {
                             backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);
                             break;
                         }
                     }
                     backups.put(summary.getId(), backupObject);
                 }
             } else if (null != awsPoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(awsPoint);
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + awsPoint.getConsumedSize());
                   } else {
                       List<AwsPluginSavepoint> awsPoints = new ArrayList<AwsPluginSavepoint>();
                       awsPoints.add(awsPoint);
                       backups.put(summary.getId(), new AwsPluginBackupObject()
                               .setSavepoints(awsPoints)
                               .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
                               .setUuid(summary.getId())
                               .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                               .setConsumedSize(awsPoint.getConsumedSize())
                       );
                   }
               } else if (null != hypervPoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(hypervPoint);
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + hypervPoint.getConsumedSize());
                   } else {
                       List<HypervPluginSavepoint> hypervPoints = new ArrayList<HypervPluginSavepoint>();
                       hypervPoints.add(hypervPoint);
                       backups.put(summary.getId(), new HypervPluginBackupObject()
                               .setSavepoints(hypervPoints)
                               .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
                               .setUuid(summary.getId())
                               .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                               .setConsumedSize(hypervPoint.getConsumedSize())
                       );
                   }
               } else if (null != nutanixPoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(nutanixPoint);
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + nutanixPoint.getConsumedSize());
                   } else {
                       List<NutanixPluginSavepoint> nutanixPoints = new ArrayList<NutanixPluginSavepoint>();
                       nutanixPoints.add(nutanixPoint);
                       backups.put(summary.getId(), new NutanixPluginBackupObject()
                               .setSavepoints(nutanixPoints)
                               .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
                               .setUuid(summary.getId())
                               .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                               .setConsumedSize(nutanixPoint.getConsumedSize())
                       );
                   }
               } else if (null != physicalPoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(physicalPoint);
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + physicalPoint.getConsumedSize());
                   } else {
                       List<PhysicalPluginSavepoint> physicalPoints = new ArrayList<PhysicalPluginSavepoint>();
                       physicalPoints.add(physicalPoint);
                       backups.put(summary.getId(), new PhysicalPluginBackupObject()
                               .setSavepoints(physicalPoints)
                               .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
                               .setUuid(summary.getId())
                               .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                               .setConsumedSize(physicalPoint.getConsumedSize())
                       );
                   }
               } else if (null != officePoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(officePoint);
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + officePoint.getConsumedSize());
                   } else {
                       List<Office365PluginSavepoint> officePoints = new ArrayList<>();
                       officePoints.add(officePoint);
                       AbstractPluginBackupObject backupObject = new Office365PluginBackupObject()
                               .setSavepoints(officePoints)
                               .setUuid(summary.getId())
                               .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                               .setConsumedSize(officePoint.getConsumedSize());
                       // The summary type is mapped to an entry type. A null result falls back to
                       // REPOSITORY, which has no case below, so it lands in the default branch: a
                       // warning and VM_BACKUP.
                       JavaProtocolExtender.EntryType entryType = JavaProtocolExtender.EntryType.valueOf(summary.getType());
                       if (Objects.isNull(entryType)) {
                           entryType = JavaProtocolExtender.EntryType.REPOSITORY;
                       }
                       switch (entryType) {
                           case USER_MAILBOX: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER);
                               break;
                           }
                           case OTHER_MAILBOX: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER);
                               break;
                           }
                           case GROUP_MAILBOX: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP);
                               break;
                           }
                           case SHARE_POINT_PERSONAL: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL);
                               break;
                           }
                           case SHARE_POINT_NON_PERSONAL: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT);
                               break;
                           }
                           case SHARE_POINT_GROUP: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_GROUP);
                               break;
                           }
                           case USER_ONE_DRIVE: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.ONE_DRIVE);
                               break;
                           }
                           case TEAMS: {
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS);
                               break;
                           }
                           default: {
                               PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Cannot detect backup type {0}", summary.getId());
                               backupObject.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
                               break;
                           }
                       }
                       backups.put(summary.getId(), backupObject);
                   }
               } else if (null != nasPoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(nasPoint);
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + nasPoint.getConsumedSize());
                   } else {
                       List<NasPluginSavepoint> nasPoints = new ArrayList<NasPluginSavepoint>();
                       nasPoints.add(nasPoint);
                       backups.put(summary.getId(), new NasPluginBackupObject()
                               .setSavepoints(nasPoints)
                               .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP)
                               .setUuid(summary.getId())
                               .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                               .setConsumedSize(nasPoint.getConsumedSize())
                       );
                   }
               } else if (null != genericPoint) {
                   if (backups.containsKey(summary.getId())) {
                       backups.get(summary.getId()).getSavepoints().add(genericPoint);
                       backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + genericPoint.getConsumedSize());
                   } else {
                       List<GenericPluginSavepoint> savepoints = new ArrayList<>();
                       savepoints.add(genericPoint);
                       // Generic backups are tagged SELF_BACKUP, and their last-updated timestamp
                       // is repaired the same way as their savepoints' timestamps.
                       backups.put(summary.getId(), new GenericPluginBackupObject()
                               .setSavepoints(savepoints)
                               .setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP)
                               .setUuid(summary.getId())
                               .setLastUpdated(DateTime.parse(fixIncorrectTimestamp(summary.getPoints(summary.getPointsCount() - 1).getTimestamp())))
                               .setConsumedSize(genericPoint.getConsumedSize())
                       );
                   }
               }
                  else {
                      PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Not supported backup {0}", summary.getId());
                  }
              // This runs once per supported point but always stores the same object under the
              // same key, so the map holds one hint per backup that had at least one supported
              // point.
              hints.put(backupHint.getId(), backupHint);
            }
         }
      }
   }

     /**
      * Rewrites a timestamp that is longer than 24 characters and contains UTC into ISO form. Only
      * the two characters starting two positions after the first comma are kept as the day, and
      * they are placed after a fixed year-and-month prefix at midnight UTC: for "Xxx, 07 ... UTC"
      * the day is 07. With no comma, indexOf gives -1 and the day comes from positions 1 and 2.
      * Null, short or non-UTC values pass through unchanged.
      */
     private String fixIncorrectTimestamp(String timestamp) {
         if (timestamp != null && timestamp.length() > 24 && timestamp.contains("UTC")) {
             int firstComma = timestamp.indexOf(",");
             String day = timestamp.substring(firstComma + 2, firstComma + 4);
             timestamp = "2020-07-" + day + "T00:00:00.000Z";
         }
         return timestamp;
     }

   /**
    * The inherited handling always runs. The value is forwarded only when a listener exists and
    * the status carries a non-zero progress value.
    */
   @Override
   public void progress(final PrimaryProtocol.Status status) throws ActionException {
      super.progress(status);
      if ((null != progress) && (status.hasProgress()) && (0 != status.getProgress())) {
         progress.report(status.getProgress());
      }
   }

   /**
    * Pairs a disk id with its disk value. The disk value can change so that resolveLastSavepoint()
    * can fill it from earlier savepoints.
    */
   public static class DiskHint {
      private String uuid;
      private String disk;

      public DiskHint(final String uuid, final String disk) {
         this.uuid = uuid;
         this.disk = disk;
      }

      public String getId() {
         return this.uuid;
      }

      public String getDisk() {
         return this.disk;
      }

      public void setDisk(final String disk) {
         this.disk = disk;
      }
   }

   /**
    * Per-point hint: the recovery point id, its quality and the disks it listed, keyed by label.
    */
   public static class SavepointHint {
      private String uuid;
      private HashMap<String, RepositorySessionHandler.DiskHint> labeledDisks;
      private BackupProtocol.RecoveryPoint.Quality quality;

      public SavepointHint(final String uuid) {
         this.uuid = uuid;
         this.labeledDisks = new HashMap<String, RepositorySessionHandler.DiskHint>();
         setQuality(BackupProtocol.RecoveryPoint.Quality.UNKNOWN);
      }

      public String getId() {
         return this.uuid;
      }

      public void addDisk(final String label, final String id, final String disk) {
         this.labeledDisks.put(label, new RepositorySessionHandler.DiskHint(id, disk));
      }

      /**
       * HashMap.get returns null for a label that was never added, so this and getDisk(label)
       * throw NullPointerException for unknown labels.
       */
      public String getId(final String label) {
         return this.labeledDisks.get(label).getId();
      }

      public String getDisk(final String label) {
         return this.labeledDisks.get(label).getDisk();
      }

      /**
       * Returns the map itself, so changes to its DiskHint objects show up in this hint.
       */
      public HashMap<String, RepositorySessionHandler.DiskHint> getLabeledDisks() {
         return this.labeledDisks;
      }
      
       public BackupProtocol.RecoveryPoint.Quality getQuality() {
           return this.quality;
       }

       public void setQuality(BackupProtocol.RecoveryPoint.Quality quality) {
           this.quality = quality;
       }
   }

   /**
    * Per-backup hint holding one SavepointHint per supported point, in parse order.
    */
   public static class BackupObjectHint {
      private String uuid;
      private ArrayList<RepositorySessionHandler.SavepointHint> savepoints;

      public BackupObjectHint(final String uuid) {
         this.uuid = uuid;
         this.savepoints = new ArrayList<>();
      }

      public String getId() {
         return this.uuid;
      }

      public void addSavepoint(final RepositorySessionHandler.SavepointHint savepoint) {
         this.savepoints.add(savepoint);
      }

      /**
       * Merges disk values across all savepoints in order, with later non-empty values overwriting
       * earlier ones, and writes them onto the last savepoint. For example, if label a has disk d1
       * in the first savepoint and an empty value in the last, the last ends up with d1. An empty
       * list returns null.
       */
      public RepositorySessionHandler.SavepointHint resolveLastSavepoint() {
         if (this.savepoints.size() == 0) {
            return null;
         }
         HashMap<String, String> disks = new HashMap<String, String>();
         for (final RepositorySessionHandler.SavepointHint savepoint : this.savepoints) {
            for (final String label : savepoint.getLabeledDisks().keySet()) {
               final RepositorySessionHandler.DiskHint disk = savepoint.getLabeledDisks().get(label);
               // Null and empty disk values are skipped, so they never overwrite a value found
               // earlier.
               if ((null != disk.getDisk()) && (false == disk.getDisk().isEmpty())) {
                  disks.put(label, disk.getDisk());
               }
            }
         }
         // The last savepoint's DiskHint objects are changed in place. Any of its labels with no
         // non-empty value in any savepoint is set to null.
         final RepositorySessionHandler.SavepointHint last = this.savepoints.get(this.savepoints.size() - 1);
         for (final String label : last.getLabeledDisks().keySet()) {
            last.getLabeledDisks().get(label).setDisk(disks.get(label));
         }
         return last;
      }

      public ArrayList<RepositorySessionHandler.SavepointHint> getSavepoints() {
         return this.savepoints;
      }
   }

    /**
     * After the inherited failure handling, two tape error codes are treated as results rather
     * than failures. NO_DATA_DETECTED records an empty supported cartridge; DEVICE_IO_ERROR
     * records the cartridge without changing its content state. Both replace the identifier with
     * one whose UUID is the status repository id, or null without one. Other errors stay failures.
     */
    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        super.failed(status);
        if (status.hasError()) {
            if (PrimaryProtocolExtender.ErrorCode.NO_DATA_DETECTED.equals(status.getError())) {
                this.cartridge.setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED)
                        .setAccessType(TapeUtils.isWriteProtected(status))
                        .setSupportedState(TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY)
                        .setIdentifier(new PluginTapeCartridgeIdentifier()
                                .setUuid(status.hasRepository() ? status.getRepository().getId() : null));
                // error and result are inherited fields; they are cleared and set before the bare
                // status goes to super.completed(). Because the override in this class is
                // bypassed, no repository content or backups are parsed.
                this.error = null;
                this.result = PrimaryProtocol.Status.State.COMPLETED;
                // re-completed to handle actual result
                super.completed(PrimaryProtocol.Status.newBuilder().setState(result).build());
            } else if (PrimaryProtocolExtender.ErrorCode.DEVICE_IO_ERROR.equals(status.getError())) {
                this.cartridge.setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED)
                        .setAccessType(TapeUtils.isWriteProtected(status))
                        .setIdentifier(new PluginTapeCartridgeIdentifier()
                                .setUuid(status.hasRepository() ? status.getRepository().getId() : null));
                this.error = null;
                this.result = PrimaryProtocol.Status.State.COMPLETED;
                // re-completed to handle actual result
                super.completed(PrimaryProtocol.Status.newBuilder().setState(result).build());
            }

         }
    }

   /**
    * Consolidate requests get the resume-only flag ORed into their existing flags and skip the
    * inherited adjustment; every other command is handed to super.
    */
   @Override
   public void updateRequest(final PrimaryProtocol.Request.Builder request) {
      if (request.getCommand() == PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY.getCode()) {
         request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateResumeOnlyFlag());
      } else {
         super.updateRequest(request);
      }
   }

    /**
     * Returns the same live values view as getBackups().
     */
    public Collection<AbstractPluginBackupObject> getBackupObjects() {
        return backups.values();
    }

    /**
     * Applies the type, ids and metadata shared by every savepoint kind. The type follows a
     * priority order: chunked repository or FULL state gives FULL, INCOMPLETE gives UNKNOWN, and
     * anything else, such as an UNKNOWN state on a non-chunked repository, gives INCREMENTAL.
     */
    private void setSavePointProperties(AbstractPluginSavepoint savepoint, BackupProtocol.RecoveryPoint point) {
        // First priority is to mark savepoint as FULL and 2-nd is to mark as Incremental
        if (this.isChunked || BackupProtocol.RecoveryPoint.Quality.FULL.equals(point.getState())) {
            savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
        } else if (point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE) {
            savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN);
        } else {
            savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
        }
        // When StringUtils finds a unique id inside the point id, the savepoint uuid becomes the
        // extracted savepoint part and the unique id is stored separately; otherwise the whole
        // point id is the uuid.
        String uniqueId = StringUtils.extractUniqueId(point.getId());
        if (null != uniqueId) {
            savepoint.setUuid(StringUtils.extractSavepointId(point.getId()));
            savepoint.setInternalSavepointIdentifier(uniqueId);
        } else {
            savepoint.setUuid(point.getId());
        }
        // The previous savepoint link is set only when the point carries one, so it keeps its
        // default otherwise.
        if (point.hasPreviousId()) {
            savepoint.setPreviousSavepointUuid(point.getPreviousId());
        }
        // Source item metadata is copied out of the hint as a byte array.
        if (point.getHint().hasMetadata()) {
            savepoint.setSourceItemMetadata(point.getHint().getMetadata().toByteArray());
        }
    }

    /**
     * Joda's DateTime(long) reads the retention time as milliseconds since the epoch, in the
     * default time zone.
     */
    private DateTime getRetainUntilDate(long retentionTime) {
        return new DateTime(retentionTime);
    }
}
