/*
 * Collects the description of a protected machine from the final status of a remote backup session
 * and hands it to callers through getters. completed reads the status in two stages. First the
 * machine section fills the type, configuration blob, hint, and the disk, NIC, file and folder
 * maps. Then a repository section holding exactly one backup fills the recovery-point quality and
 * replaces the hint. The block size is derived through DataUtils from disk or folder hints, and
 * values from the machine section take precedence over the repository's. Apart from the empty
 * maps, state stays null until completed has run, and the map getters return the internal maps
 * rather than copies.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.utils.DataUtils;

import java.util.HashMap;
import java.util.Map;

public class BackupSessionHandler
        extends ExtendedIoHandler {

    /**
     * Raw configuration blob from the machine section; it stays null until a status carrying
     * machine data completes.
     */
    protected ByteString config = null;
    protected String configName;
    /**
     * Both start null; hint may be set by the machine section and then overwritten by the
     * repository section of the same status.
     */
    protected BackupProtocol.BackupType type = null;
    protected BackupProtocol.ConfigHint hint = null;

    /**
     * Null until a repository status with a single backup arrives; while null, isIncomplete and
     * isCorrupted both return false.
     */
    protected BackupProtocol.RecoveryPoint.Quality quality;
    /**
     * Keyed by the hint id from the status, so with HashMap.put a repeated id keeps only the last
     * hint seen.
     */
    protected HashMap<String, DiskHint> disksMap;
    protected HashMap<String, NicHint> nicsMap;
    protected HashMap<String, FileHint> filesMap;
    protected HashMap<String, FolderHint> foldersMap;
    /**
     * Null until some disk or folder hint yields a value; getBlockSize substitutes the default
     * without storing it, so a later completed call can still set this.
     */
    protected Integer blockSize;

    /**
     * Local copy of one disk entry; sectorSize is null when the status omitted it, which lets
     * callers tell an absent value from zero.
     */
    public static class DiskHint {
        private String disk;
        private String label;
        private Long capacity;
        private Integer sectorSize;

        public DiskHint(String disk, String label, Long capacity, Integer sectorSize) {
            this.disk = disk;
            this.label = label;
            this.capacity = capacity;
            this.sectorSize = sectorSize;
        }

        public String getDisk() {
            return disk;
        }

        public DiskHint setDisk(String disk) {
            this.disk = disk;
            return this;
        }

        public Long getCapacity() {
            return capacity;
        }

        public DiskHint setCapacity(Long capacity) {
            this.capacity = capacity;
            return this;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Unlike setDisk, setCapacity and setSectorSize, this setter returns void, so it cannot be
         * chained.
         */
        public void setLabel(String label) {
            this.label = label;
        }

        public Integer getSectorSize() {
            return sectorSize;
        }

        public DiskHint setSectorSize(Integer sectorSize) {
            this.sectorSize = sectorSize;
            return this;
        }

        @Override
        public String toString() {
            return "DiskHint{" +
                    "disk='" + disk + '\'' +
                    ", label='" + label + '\'' +
                    ", capacity=" + capacity +
                    ", sectorSize=" + sectorSize +
                    '}';
        }
    }

    /**
     * Local copy of one network interface, stored in nicsMap under the same MAC it keeps in mac.
     */
    public static class NicHint {
        private String mac;
        private String label;
        private String privateIp;
        private String publicIp;

        public NicHint(String mac, String label, String privateIp, String publicIp) {
            this.mac = mac;
            this.label = label;
            this.privateIp = privateIp;
            this.publicIp = publicIp;
        }

        public String getMac() {
            return mac;
        }

        public NicHint setMac(String mac) {
            this.mac = mac;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getPrivateIp() {
            return privateIp;
        }

        public void setPrivateIp(String privateIp) {
            this.privateIp = privateIp;
        }

        public String getPublicIp() {
            return publicIp;
        }

        public void setPublicIp(String publicIp) {
            this.publicIp = publicIp;
        }

        @Override
        public String toString() {
            return "NicHint{" +
                    "mac='" + mac + '\'' +
                    ", label='" + label + '\'' +
                    ", privateIp='" + privateIp + '\'' +
                    ", publicIp='" + publicIp + '\'' +
                    '}';
        }
    }

    /**
     * content is not a constructor argument; completed attaches it afterwards and leaves it null
     * when the status had no file body with the same id.
     */
    public static class FileHint {
        private String id;
        private String key;
        private String label;
        private ByteString content;

        public FileHint(String id, String key, String label) {
            this.id = id;
            this.key = key;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public FileHint setId(String id) {
            this.id = id;
            return this;
        }

        public String getKey() {
            return key;
        }

        public FileHint setKey(String key) {
            this.key = key;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public FileHint setLabel(String label) {
            this.label = label;
            return this;
        }

        public ByteString getContent() {
            return content;
        }

        public FileHint setContent(ByteString content) {
            this.content = content;
            return this;
        }

        @Override
        public String toString() {
            return "FileHint{" +
                    "id='" + id + '\'' +
                    ", key='" + key + '\'' +
                    ", label='" + label + '\'' +
                    ", content=" + content +
                    '}';
        }
    }

    /**
     * Local copy of one folder entry, with capacity, count, fullCapacity and fullCount copied
     * unchanged from the status, and sectorSize null when the status omitted it.
     */
    public static class FolderHint {
        private String id;
        private String folder;
        private String label;
        private long capacity;
        private long count;
        private long fullCapacity;
        private long fullCount;
        private Integer sectorSize;

        public FolderHint(String id, String folder, String label, long capacity, long count,
                          long fullCapacity, long fullCount, Integer sectorSize) {
            this.id = id;
            this.folder = folder;
            this.label = label;
            this.capacity = capacity;
            this.count = count;
            this.fullCapacity = fullCapacity;
            this.fullCount = fullCount;
            this.sectorSize = sectorSize;
        }

        public String getId() {
            return id;
        }

        public FolderHint setId(String id) {
            this.id = id;
            return this;
        }

        public String getFolder() {
            return folder;
        }

        public FolderHint setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public String getLabel() {
            return label;
        }

        public FolderHint setLabel(String label) {
            this.label = label;
            return this;
        }

        public long getCapacity() {
            return capacity;
        }

        public FolderHint setCapacity(long capacity) {
            this.capacity = capacity;
            return this;
        }

        public long getCount() {
            return count;
        }

        public FolderHint setCount(long count) {
            this.count = count;
            return this;
        }

        public long getFullCapacity() {
            return fullCapacity;
        }

        public FolderHint setFullCapacity(long fullCapacity) {
            this.fullCapacity = fullCapacity;
            return this;
        }

        public long getFullCount() {
            return fullCount;
        }

        public FolderHint setFullCount(long fullCount) {
            this.fullCount = fullCount;
            return this;
        }

        @Override
        public String toString() {
            return "FolderHint{" +
                    "id='" + id + '\'' +
                    ", folder='" + folder + '\'' +
                    ", label='" + label + '\'' +
                    ", capacity=" + capacity +
                    ", count=" + count +
                    ", fullCapacity=" + fullCapacity +
                    ", fullCount=" + fullCount +
                    '}';
        }
    }

    /**
     * Starts with empty maps, so the map getters never return null, even before completed.
     */
    public BackupSessionHandler(String id) {
        super(id);
        this.configName = null;
        this.disksMap = new HashMap<>();
        this.nicsMap = new HashMap<>();
        this.filesMap = new HashMap<>();
        this.foldersMap = new HashMap<>();
    }

    public ByteString getConfig() {
        return config;
    }

    /**
     * Compares against the enum constant, so a quality still null because no repository status
     * arrived yields false here and in isCorrupted.
     */
    public boolean isIncomplete() {
        return this.quality == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE;
    }

    public boolean isCorrupted() {
        return this.quality == BackupProtocol.RecoveryPoint.Quality.CORRUPTED;
    }
    public String getConfigName() {
        return configName;
    }

    public BackupProtocol.BackupType getType() {
        return type;
    }

    /**
     * Returns the internal map itself, so changes made by a caller are seen by this handler, and
     * later completed calls add to the map the caller holds.
     */
    public Map<String, DiskHint> getDisksMap() {
        return disksMap;
    }

    public Map<String, NicHint> getNicsMap() {
        return nicsMap;
    }

    public Map<String, FileHint> getFiles() {
        return filesMap;
    }

    public Map<String, FolderHint> getFolders() {
        return foldersMap;
    }

    public BackupProtocol.ConfigHint getHint() {
        return hint;
    }

    /**
     * If no disk or folder hint yields a size, blockSize stays null and each call returns
     * DataUtils.getDefaultBlockSize() afresh.
     */
    public Integer getBlockSize() {
        return blockSize != null ? blockSize : DataUtils.getDefaultBlockSize();
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        // The base class handles the status first; if it throws ActionException, none of the
        // fields below are touched.
        super.completed(status);
        if (status.hasVm()) {
            PrimaryProtocol.Status.VmState vm = status.getVm();
            // type, config and configName are overwritten on every status with machine data, while
            // hint is replaced only when the machine section carries one.
            type = vm.getType();
            config = vm.getConfig();
            configName = vm.getConfigId();
            if (vm.hasHint()) {
                hint = vm.getHint();
            }

            for (int i = 0; i < vm.getDisksCount(); i++) {
                BackupProtocol.DiskHint hint = vm.getDisks(i);
                disksMap.put(hint.getId(), new DiskHint(
                        hint.getDisk(), hint.getLabel(), hint.getCapacity(),
                        hint.hasSectorSize() ? hint.getSectorSize() : null
                ));
                // Only the first disk whose hint yields a non-null size sets blockSize. For
                // example, if the first disk yields null and the second yields a size, the
                // second's value is kept and later disks are ignored.
                if (blockSize == null) {
                    blockSize = DataUtils.getBlockSize(hint);
                }
            }

            for (int i = 0; i < vm.getNicsCount(); i++) {
                BackupProtocol.NicHint hint = vm.getNics(i);
                // NICs are keyed by MAC rather than by an id, so two interfaces reporting the same
                // MAC collapse into one entry.
                nicsMap.put(hint.getMac(), new NicHint(
                        hint.getMac(), hint.getLabel(), hint.getPrivateIp(), hint.getPublicIp()
                ));
            }

            // For each file hint, the status's whole files list is scanned for the first body with
            // an equal id, so the cost grows with the number of hints times the number of bodies.
            for (int i = 0; i < vm.getOtherCount(); i++) {
                BackupProtocol.FileHint hint = vm.getOther(i);
                // attach the transferred file body with the same id, if any
                filesMap.put(hint.getId(), new FileHint(
                        hint.getId(), hint.getKey(), hint.getLabel()
                ).setContent(status.getFilesList().stream()
                        .filter(val -> val.getId().equals(hint.getId()))
                        .map(val -> val.getContent())
                        .findFirst().orElse(null))
                );
            }

            for (int i = 0; i < vm.getFoldersCount(); i++) {
                BackupProtocol.FolderHint hint = vm.getFolders(i);
                foldersMap.put(hint.getId(), new FolderHint(
                        hint.getId(), hint.getFolder(), hint.getLabel(), hint.getCapacity(),
                        hint.getCount(), hint.getFullCapacity(), hint.getFullCount(),
                        hint.hasSectorSize() ? hint.getSectorSize() : null
                ));
                // Disks are handled before folders, so a folder supplies the block size only when
                // no disk hint produced one.
                if (blockSize == null) {
                    blockSize = DataUtils.getBlockSize(hint);
                }
            }
        }

        // This section runs after the machine section, so its hint overwrites the machine's hint,
        // and its block-size lookups apply only when blockSize is still null.
        if (status.hasRepository()) {
            // A count of zero or of several backups skips the section entirely; with exactly one
            // backup, only its first recovery point is read.
            if (1 == status.getRepository().getBackupsCount()) {
                BackupProtocol.RecoveryPoint point = status.getRepository().getBackups(0).getPoints(0);
                // Set unconditionally, replacing whatever hint the machine section stored.
                hint = point.getHint();
                quality = point.getState();
                for (int i = 0; i < point.getDisksCount(); i++) {
                    BackupProtocol.DiskHint diskHint = point.getDisks(i);
                    // The break follows the assignment whether or not the derived value is null,
                    // so at most the first disk of the point is consulted; when blockSize is
                    // already set, the loop runs through without effect.
                    if (blockSize == null) {
                        blockSize = DataUtils.getBlockSize(diskHint);
                        break;
                    }
                }

                for (int i = 0; i < point.getFoldersCount(); i++) {
                    BackupProtocol.FolderHint folderHint = point.getFolders(i);
                    // Same shape as the disk loop: only the first folder is consulted, and only
                    // when no earlier hint produced a block size.
                    if (blockSize == null) {
                        blockSize = DataUtils.getBlockSize(folderHint);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Lists the inherited id, error and result before this handler's fields, so one log line
        // shows the session outcome next to the collected machine data.
        return "BackupSessionHandler{" +
                ", id='" + id + '\'' +
                ", error=" + error +
                ", result=" + result +
                ", config=" + config +
                ", configName='" + configName + '\'' +
                ", type=" + type +
                ", hint=" + hint +
                ", quality=" + quality +
                ", disksMap=" + disksMap +
                ", nicsMap=" + nicsMap +
                ", filesMap=" + filesMap +
                ", foldersMap=" + foldersMap +
                ", blockSize=" + blockSize +
                '}';
    }
}
