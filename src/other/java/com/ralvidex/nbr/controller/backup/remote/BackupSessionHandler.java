/*
 * Tracks what a remote backup session reports when it finishes, turning the final status message
 * into plain Java hints that callers read through getters. On completion it copies the VM state's
 * type, config, config id and hint, and fills four maps of disk, NIC, file and folder hints. If
 * the repository then lists exactly one backup, it takes that backup's first recovery point for
 * the hint and the quality. The block size is set at most once, from the first disk or folder hint
 * seen, and getBlockSize falls back to a default when none was found.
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

/**
 * Fields keep their constructor values until completed runs, so getters called earlier see a null
 * config, type, hint and quality and empty maps.
 */
public class BackupSessionHandler extends ExtendedIoHandler {

	protected String configName;
	protected ByteString config = null;
	protected BackupProtocol.BackupType type = null;

    /**
     * Each map is keyed by the protocol hint's id, except nicsMap, which is keyed by MAC; a
     * repeated key replaces the earlier entry.
     */
    protected HashMap<String, DiskHint> disksMap;
    protected HashMap<String, NicHint> nicsMap;
    protected HashMap<String, FileHint> filesMap;
    protected HashMap<String, FolderHint> foldersMap;

	/**
	 * Null until the first disk or folder hint supplies a value; once set, later hints never
	 * change it.
	 */
	protected Integer blockSize;

	/**
	 * Taken from the VM state if it has one, then replaced by the recovery point's hint when the
	 * repository branch of completed runs.
	 */
	protected BackupProtocol.ConfigHint hint = null;	

	/**
	 * Stays null unless completed finds a repository with exactly one backup, so both quality
	 * checks return false until then.
	 */
	protected BackupProtocol.RecoveryPoint.Quality quality;
	
	/**
	 * Local copy of a protocol disk hint; setDisk and setCapacity return this for chaining, while
	 * setLabel returns nothing.
	 */
	public static class DiskHint {
		private String disk;
		private String label;
		private Long capacity;
		
		public DiskHint(String disk, String lable, Long capacity) {
			this.disk = disk;
			this.label = lable;
			this.capacity = capacity;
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
		
		public void setLabel(String label) {
			this.label = label;
		}
		@Override
		public String toString() {
			return "DiskHint{" +
					"disk='" + disk + '\'' +
					", label='" + label + '\'' +
					", capacity=" + capacity +
					'}';
		}
	}
	/**
	 * Local copy of a protocol NIC hint, stored under its MAC address in nicsMap.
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
	}

	/**
	 * Pairs a protocol file hint with the content of the status file that has the same id; content
	 * is null when no such file came with the status.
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
	}

	/**
	 * Holds the protocol folder hint's values field for field; capacity, count, fullCapacity and
	 * fullCount are copied unchanged and never combined here.
	 */
	public static class FolderHint {
		private String id;
		private String folder;
		private String label;
		private long capacity;
		private long count;
		private long fullCapacity;
		private long fullCount;

		public FolderHint(String id, String folder, String label, long capacity, long count, long fullCapacity, long fullCount) {
			this.id = id;
			this.folder = folder;
			this.label = label;
			this.capacity = capacity;
			this.count = count;
			this.fullCapacity = fullCapacity;
			this.fullCount = fullCount;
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
	}

	/**
	 * The four maps start empty so completed can add to them without null checks.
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

	public boolean isIncomplete() {
		return quality == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE;
	}
	
	public boolean isCorrupted() {
		return quality == BackupProtocol.RecoveryPoint.Quality.CORRUPTED;
	}

	public String getConfigName() {
		return configName;
	}

	public BackupProtocol.BackupType getType() {
		return type;
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers show up in this handler; the
	 * same holds for the other three map getters.
	 */
	public Map<String, DiskHint> getDisksMap(){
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
	 * Example: if no disk or folder hint was seen, blockSize is null and the DataUtils default is
	 * returned on each call without being stored.
	 */
	public Integer getBlockSize() {
		return blockSize != null ? blockSize : DataUtils.getDefaultBlockSize();
	}
	
    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        // The base handler runs first, before any of this handler's state is filled.
        super.completed(status);
        
        if (status.hasVm()) {
            PrimaryProtocol.Status.VmState vm = status.getVm();
            this.type = vm.getType();
            this.config = vm.getConfig();
            this.configName = vm.getConfigId();
            // Leaves hint null when the VM state carries none, instead of storing the protocol's
            // empty default message.
            if (vm.hasHint()) {
            	this.hint = vm.getHint();
            }
            for (int i = 0; i < vm.getDisksCount(); i++) {
                DiskHint diskHint;
                BackupProtocol.DiskHint hint = vm.getDisks(i);
                diskHint = new DiskHint(hint.getDisk(), hint.getLabel(), hint.getCapacity());

                disksMap.put(hint.getId(), diskHint);
                // Only the first disk sets blockSize, and every later disk leaves it alone; for
                // example, disks A then B give A's block size.
                if(blockSize == null) {
                	blockSize = DataUtils.getBlockSize(hint);
                }
            }
            for (int i = 0; i < vm.getNicsCount(); i++) {
            	BackupProtocol.NicHint hint = vm.getNics(i);
                nicsMap.put(hint.getMac(), new NicHint(hint.getMac(), hint.getLabel(), hint.getPrivateIp(), hint.getPublicIp()));
            }
            
            for (int i = 0; i < vm.getOtherCount(); i++) {
            	BackupProtocol.FileHint hint = vm.getOther(i);
                // Scans the status file list for the first entry whose id matches this hint's id;
                // with no match, content stays null. Each hint scans the whole list again.
                FileHint fileHint = new FileHint(hint.getId(), hint.getKey(), hint.getLabel())
                		.setContent(status.getFilesList().stream()
                		.filter(val -> val.getId().equals(hint.getId()))
                		.map(val -> val.getContent())
                		.findFirst()
                		.orElse(null));
                filesMap.put(hint.getId(), fileHint);
            }
            
            for (int i = 0; i < vm.getFoldersCount(); i++) {
            	BackupProtocol.FolderHint hint = vm.getFolders(i);
            	FolderHint folderHint = new FolderHint(hint.getId(), hint.getFolder(),
                		hint.getLabel(), hint.getCapacity(),
                		hint.getCount(), hint.getFullCapacity(),
                		hint.getFullCount());
            	foldersMap.put(hint.getId(), folderHint);
            	// Folders can supply the block size only when no disk did, because disks are read
            	// first.
            	if(blockSize == null) {
                	blockSize = DataUtils.getBlockSize(hint);
                }
	        }
        }
        // Returns without touching hint, quality or blockSize when there is no repository or when
        // it holds zero backups or more than one.
        if (!status.hasRepository() || 1 != status.getRepository().getBackupsCount())
            return;

        BackupProtocol.RecoveryPoint point = status.getRepository().getBackups(0).getPoints(0);
        // Replaces any hint taken from the VM state without checking it.
        this.hint = point.getHint();
        this.quality = point.getState();

        // When blockSize is still null, the first disk sets it and the loop stops; when it is
        // already set, the loop runs through without effect.
        for (int i = 0; i < point.getDisksCount(); i++) {
            BackupProtocol.DiskHint diskHint1 = point.getDisks(i);
            if(blockSize == null) {
            	blockSize = DataUtils.getBlockSize(diskHint1);
            	break;
            }
        }

        // Same rule for folders; the return ends completed as soon as one folder sets the block
        // size, which is the last step anyway.
        for (int i = 0; i < point.getFoldersCount(); i++) {
            BackupProtocol.FolderHint folderHint1 = point.getFolders(i);
            if (blockSize == null) {
            	blockSize = DataUtils.getBlockSize(folderHint1);
            	return;
            }
        }

    }
}
