/*
 * Collects the replies of a remote repository or tape session into in-memory models. Each progress
 * and completed status passes through processStatus, which checks the repository id and records
 * either the tape cartridge state or the disk repository flags and sizes. It then turns every
 * backup summary and its recovery points into typed savepoints, grouped into one backup object per
 * summary id, and builds lightweight hints keyed the same way. The maps and the file hint list
 * keep growing across the statuses of one session, so callers read the getters once the session is
 * over. Whether a cartridge exists, which depends on the constructor used, selects the tape path
 * or the disk path; failed turns two tape error codes into a completed result.
 */
package com.ralvidex.nbr.controller.backup.remote;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject.SOURCE_TYPE;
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
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.FileLevelPluginSavepoint;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginSavepoint;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginBackupObject;
import com.company.product.api.plugin.plugins.vme.repository.model.VmePluginSavepoint;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.PluginInfoService.Component;
import com.ralvidex.nbr.controller.backup.RepositoryHandler;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.BackupType;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol.ImmutabilityInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent;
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

public class RepositorySessionHandler extends ExtendedIoHandler
{
	/**
	 * Per-label disk record of a savepoint hint. It holds the id from the protocol's disk hint and
	 * a disk value that resolveLastSavepoint may overwrite.
	 */
	static public class DiskHint
	{
		private String uuid;
		private String disk;
		
		public DiskHint( String uuid , String disk )
		{
			this.uuid = uuid;
			this.disk = disk;
		}
		
		public String getId()
		{
			return this.uuid;
		}
		
		public String getDisk()
		{
			return this.disk;
		}
		
		/**
		 * This is the only mutable field. resolveLastSavepoint uses it to fill in the disk carried
		 * forward from earlier savepoints of the same backup.
		 */
		public void setDisk(String disk)
		{
			this.disk = disk;
		}
	}
	
	/**
	 * Per-label folder record of a savepoint hint, fixed once constructed.
	 */
	static public class FolderHint
	{
		private String uuid;
		private String folder;
		
		public FolderHint( String uuid , String folder )
		{
			this.uuid = uuid;
			this.folder = folder;
		}
		
		public String getId()
		{
			return this.uuid;
		}
		
		public String getFolder()
		{
			return this.folder;
		}
	}


	/**
	 * Lightweight view of one recovery point: its id, its disks and folders keyed by label, its
	 * quality and its immutability info, all filled by processStatus while it reads the point.
	 */
	static public class SavepointHint
	{
		private String uuid;
		private java.util.HashMap<String,DiskHint> labeledDisks; // <label,disk hint>
		private java.util.HashMap<String,FolderHint> labeledFolders; // <label,folder hint>
		private BackupProtocol.RecoveryPoint.Quality quality;
		private ImmutabilityInfo immutabilityInfo;
		
		public SavepointHint( String uuid )
		{
			this.uuid = uuid;
			this.labeledDisks = new java.util.HashMap<String,DiskHint>();
			this.labeledFolders = new java.util.HashMap<String,FolderHint>();
			
			// Quality starts as UNKNOWN, so a point that reports no state still returns a value.
			// processStatus overwrites it only when the point has a state.
			this.setQuality( BackupProtocol.RecoveryPoint.Quality.UNKNOWN );
		}
		
		public String getId()
		{
			return this.uuid;
		}
		
		/**
		 * A second call with the same label replaces the first entry, because the map keeps one
		 * hint per label.
		 */
		public void addDisk( String label , String id , String disk )
		{
			this.labeledDisks.put( label , new DiskHint( id , disk ) );
		}
		
		public void addFolder( String label , String id , String folder )
		{
			this.labeledFolders.put( label , new FolderHint( id , folder ) );
		}
		
		/**
		 * Returns the live map, so changes made through it show in this hint.
		 */
		public HashMap<String, FolderHint> getLabeledFolders()
		{
			return this.labeledFolders;
		}
		
		/**
		 * Precondition: the label was added with addDisk. Otherwise get returns null and the
		 * dereference throws NullPointerException. The same holds for getDisk below.
		 */
		public String getId( String label )
		{
			return this.labeledDisks.get( label ).getId();
		}
		
		public String getDisk( String label )
		{
			return this.labeledDisks.get( label ).getDisk();
		}
		
		/**
		 * Returns the live map. resolveLastSavepoint changes the entries of the last savepoint
		 * through it in place.
		 */
		public HashMap<String,DiskHint> getLabeledDisks()
		{
			return this.labeledDisks;
		}
		
		public BackupProtocol.RecoveryPoint.Quality getQuality()
		{
			return this.quality;
		}
		
		public void setQuality(BackupProtocol.RecoveryPoint.Quality quality)
		{
			this.quality = quality;
		}

		public void setImmutabilityInfo(ImmutabilityInfo immutabilityInfo)
		{
			this.immutabilityInfo = immutabilityInfo;
		}

		public ImmutabilityInfo getImmutabilityInfo()
		{
			return this.immutabilityInfo;
		}
	}
	
	/**
	 * Groups the savepoint hints of one backup summary in the order processStatus reads its
	 * points.
	 */
	static public class BackupObjectHint
	{
		private String uuid;
		private ArrayList<SavepointHint> savepoints;
		
		public BackupObjectHint( String uuid )
		{
			this.uuid = uuid;
			this.savepoints = new ArrayList<SavepointHint>();
		}
		
		public String getId()
		{
			return this.uuid;
		}
		
		public void addSavepoint( SavepointHint savepoint )
		{
			this.savepoints.add( savepoint );
		}
		
		/**
		 * Walks every savepoint in order and keeps, for each label, the last disk value that is
		 * neither null nor empty. It then writes those values into the last savepoint's disk
		 * entries and returns that savepoint, which is changed in place. An empty list returns
		 * null. Example: savepoint A has sda "d1", and later savepoint B has sda "". B ends with
		 * sda "d1".
		 */
		public SavepointHint resolveLastSavepoint()
		{
			if ( this.savepoints.size() == 0 )
			{
				return null;
			}
			// Later savepoints overwrite earlier ones for the same label, so the map ends with the
			// most recent non-empty disk for each label.
			HashMap<String,String> disks = new HashMap<String,String>();
			for ( SavepointHint savepoint : this.savepoints )
			{
				for ( String label : savepoint.getLabeledDisks().keySet() )
				{
					DiskHint disk = savepoint.getLabeledDisks().get( label );
					if (( null != disk.getDisk() ) && ( false == disk.getDisk().isEmpty() ))
					{
						disks.put( label , disk.getDisk() );
					}
				}
			}
			// Only the last savepoint is updated; earlier hints keep their own disk values.
			SavepointHint last = this.savepoints.get( this.savepoints.size()-1 );
			for ( String label : last.getLabeledDisks().keySet() )
			{
				// Labels that appear only in earlier savepoints are ignored. A label of the last
				// savepoint that never had a non-empty disk gets null here, because the map has no
				// entry for it.
				last.getLabeledDisks().get( label ).setDisk( disks.get( label ));
			}
			return last;
		}
		
		public ArrayList<SavepointHint> getSavepoints()
		{
			return this.savepoints;
		}
	}
	
	private String repository;
	/**
	 * Read from the repository flags on the disk path. When it is true, setSavePointProperties
	 * marks every savepoint as FULL type, whatever the point state.
	 */
	private boolean isChunked;
	/**
	 * DISABLED makes compressionRatio return 0 and keeps processStatus from updating uncompressed.
	 */
	private RepositoryConstants.COMPRESSION compression;
	private boolean isDeduplicated;
	private boolean isConsistent;
	private boolean isShifted;
	private boolean hasMetadataBackup;
	/**
	 * On the disk path, each size field below is copied from the repository content. A negative
	 * reported value is stored as Long.MAX_VALUE.
	 */
	private long capacity;
	private long free;
	private long allocated;
	private long consumed;
	private long uncompressed;
	private long deduplicated;
	private long logical;
	/**
	 * Becomes true only once a deduplicated repository reports a logical size.
	 */
	private boolean hasLogical;
	private long lockTimestamp;
	private boolean storageImmutabilityEnabled;
	private boolean hasImmutabilityCheckResult;

	/**
	 * Holds the last non-empty response details. A later status with empty or absent details does
	 * not clear it.
	 */
	private String responseDetails = "";
	
	/**
	 * Backup objects keyed by summary id. Each supported savepoint read for a summary is appended
	 * to the object under that id, and this holds across every status of the session.
	 */
	private HashMap<String,AbstractPluginBackupObject> backups;
	/**
	 * Savepoint hints keyed by summary id. Each time a status lists a summary, a new
	 * BackupObjectHint replaces the one stored earlier under that id.
	 */
	private HashMap<String,BackupObjectHint> hints;
	private ProgressListener progress;
	/**
	 * A non-null cartridge selects the tape path in processStatus. Null means a disk repository
	 * session, where getEndOfMedia and getWriteProtected throw.
	 */
	private PluginTapeCartridge cartridge;
	/**
	 * File hints from every processed status, appended in arrival order.
	 */
	private List<PrimaryProtocol.FileHint> fileHints;

	/**
	 * Tape session. It always creates a cartridge with the given uuid and no previous uuid. The
	 * repository field stays null, so the first status that carries an id sets it.
	 */
	public RepositorySessionHandler( String id , ProgressListener progress , String cartridgeUuid )
	{
		super(id);
		this.progress = progress;
		this.backups = new HashMap<String,AbstractPluginBackupObject>();
		this.hints = new HashMap<String,BackupObjectHint>();
		this.fileHints = new ArrayList<PrimaryProtocol.FileHint>();

		// The cartridge starts as supported, read-write content with a verified identity;
		// processStatus or failed later adjusts its access type and state.
		this.cartridge = new PluginTapeCartridge();
		this.cartridge.setContent( TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED );
		this.cartridge.setAccessType( TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW );
		this.cartridge.setIdentifier( new PluginTapeCartridgeIdentifier().setUuid( cartridgeUuid ).setPreviousUuid( null ) );
		this.cartridge.setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID);
	}

	/**
	 * Builds a disk session when the handler reports a backup repository, with zeroed sizes and
	 * compression disabled. Otherwise it builds a tape session whose cartridge uuid is the
	 * handler's uuid, with repository left null until the first status. No progress listener is
	 * set, so progress values are not forwarded.
	 */
	public RepositorySessionHandler( String id , RepositoryHandler repository )
	{
		super(id);
		
		if ( repository.isBackupRepository() )
		{
			this.repository = repository.getUuid();
			this.compression = RepositoryConstants.COMPRESSION.DISABLED;
			this.isDeduplicated = false;
			this.capacity = 0;
			this.free = 0;
			this.allocated = 0;
			this.consumed = 0;
			this.uncompressed = 0;
			this.deduplicated = 0;
			this.logical = 0;
			this.hasLogical = false;
			this.lockTimestamp = 0;
		}
		else
		{
			this.cartridge = new PluginTapeCartridge();
			this.cartridge.setContent( TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED );
			this.cartridge.setAccessType( TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW );
			this.cartridge.setIdentifier( new PluginTapeCartridgeIdentifier().setUuid( repository.getUuid() ));
			this.cartridge.setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID);
		}
		this.backups = new HashMap<String,AbstractPluginBackupObject>();
		this.hints = new HashMap<String,BackupObjectHint>();
		this.fileHints = new ArrayList<PrimaryProtocol.FileHint>();
	}

	/**
	 * Disk session with no cartridge and no progress listener. A non-null repository id must match
	 * every later status, or processStatus throws.
	 */
	public RepositorySessionHandler( String id , String repository )
	{
		super( id );
		
		this.repository = repository;
		this.compression = RepositoryConstants.COMPRESSION.DISABLED;
		this.isDeduplicated = false;
		this.capacity = 0;
		this.free = 0;
		this.allocated = 0;
		this.consumed = 0;
		this.uncompressed = 0;
		this.deduplicated = 0;
		this.logical = 0;
		this.hasLogical = false;
		this.lockTimestamp = 0;
		this.backups = new HashMap<String,AbstractPluginBackupObject>();
		this.hints = new HashMap<String,BackupObjectHint>();
		this.fileHints = new ArrayList<PrimaryProtocol.FileHint>();
	}

	/**
	 * Same as the constructor above, plus a listener that receives each nonzero progress value.
	 */
	public RepositorySessionHandler( String id , String repository , ProgressListener progress )
	{
		this( id , repository );
		this.progress = progress;
	}
	
	public String getRepository()
	{
		return this.repository;
	}
	
	public void setRepository( String repository )
	{
		this.repository = repository;
	}
	
	public long getCapacity()
	{
		return this.capacity;
	}
	
	public long getFree()
	{
		return this.free;
	}
	
	public long getAllocated()
	{
		return this.allocated;
	}
	
	public long getConsumed()
	{
		return this.consumed;
	}
	
	public long getUncompressed()
	{
		return this.uncompressed;
	}
	
	public long getDeduplicated()
	{
		return this.deduplicated;
	}

	public long getLogical()
	{
		return this.logical;
	}
	
	public boolean hasLogical()
	{
		return this.hasLogical;
	}
	
	public RepositoryConstants.COMPRESSION getCompression()
	{
		return this.compression;
	}
	
	/**
	 * Returns consumed divided by uncompressed, scaled by 10000 and cut to an int. It returns 0
	 * when compression is disabled or uncompressed is not positive. Example: consumed 40 and
	 * uncompressed 100 give 4000.
	 */
	public int compressionRatio()
	{
		if (( this.compression == RepositoryConstants.COMPRESSION.DISABLED ) || ( 0 >= this.uncompressed ))
		{
			return 0;
		}
		return (int)(10000L * this.consumed / this.uncompressed);
	}
	
	public boolean isChunked()
	{
		return this.isChunked;
	}
	
	public boolean isDeduplicated()
	{
		return this.isDeduplicated;
	}
	
	/**
	 * Returns deduplicated divided by consumed, scaled by 10000. It returns 0 when the repository
	 * is not deduplicated, consumed is not positive, or deduplicated is at least consumed.
	 * Example: deduplicated 30 and consumed 120 give 2500; deduplicated 120 and consumed 120 give
	 * 0.
	 */
	public int deduplicationRatio()
	{
		if (( false == this.isDeduplicated ) || ( 0 >= this.consumed ) || ( this.deduplicated >= this.consumed ))
		{
			return 0;
		}
		return (int)(10000L * this.deduplicated / this.consumed);
	}

	public long getLockTimestamp()
	{
		return this.lockTimestamp;
	}

	public boolean isStorageImmutabilityEnabled()
	{
		return this.storageImmutabilityEnabled;
	}

	public boolean hasImmutabilityCheckResult()
	{
		return this.hasImmutabilityCheckResult;
	}

	public String getResponseDetails()
	{
		return this.responseDetails;
	}

	/**
	 * On the disk path this is the repository's consistent flag. On the tape path it is true only
	 * when the cartridge is not full and the repository id equals the cartridge uuid.
	 */
	public boolean isConsitent()
	{
		return this.isConsistent;
	}
	
	/**
	 * True when processStatus set the cartridge's supported state to FULL. A session without a
	 * cartridge throws INTERNAL_ERROR.
	 */
	public boolean getEndOfMedia() throws ActionException
	{
		if ( null != this.cartridge )
		{
			return ( TapeConstants.SUPPORTED_CONTENT_STATE.FULL == this.cartridge.getSupportedState() );
		}
		throw new ActionException( FailureReason.INTERNAL_ERROR );
	}
	
	/**
	 * READ_ONLY access counts as write protected. A session without a cartridge throws
	 * INTERNAL_ERROR.
	 */
	public boolean getWriteProtected() throws ActionException
	{
		if ( null != this.cartridge )
		{
			return ( this.cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY );
		}
		throw new ActionException( FailureReason.INTERNAL_ERROR );
	}
	
	public boolean isShifted()
	{
		return this.isShifted;
	}
	
	public boolean hasMetadataBackup()
	{
		return this.hasMetadataBackup;
	}
	
	public AbstractPluginBackupObject getBackup( String id )
	{
		return this.backups.get( id );
	}

	/**
	 * A live view of the map's values, so it also reflects statuses processed after the call.
	 */
	public Collection<AbstractPluginBackupObject> getBackups()
	{
	    return this.backups.values();
	}
	
	public PluginTapeCartridge getCartridge()
	{
		return this.cartridge;
	}

	/**
	 * Null when no status has listed a summary with this id and at least one point.
	 */
	public BackupObjectHint getBackupHint( String id )
	{
		return this.hints.get( id );
	}

	public List<PrimaryProtocol.FileHint> getFileHints()
	{
		return this.fileHints;
	}

	/**
	 * The base class records the status first. processStatus may then throw ActionException when
	 * the repository id does not match.
	 */
	@Override
	public void completed( Status status ) throws ActionException
	{
		super.completed( status );
		this.processStatus( status );
	}
	
	/**
	 * Merges one status into this handler in a fixed order: response details, repository identity,
	 * tape or disk state, savepoints and backup objects, then file hints. It runs for both
	 * progress and completed statuses, so savepoints are appended to existing backup objects for
	 * every status that lists them.
	 */
	private void processStatus( Status status ) throws ActionException
	{
		if ( status.hasResponseDetails() && !status.getResponseDetails().isEmpty() )
		{
			this.responseDetails = status.getResponseDetails();
		}

		if ( status.hasRepository() == true )
		{
			Status.RepositoryContent content = status.getRepository();
			if ( content.hasId() == false )
			{
				// A repository without an id ends the method here, which also skips the file hints
				// at the end.
				return;
			}
			// The first id seen is adopted. Every later status must carry the same id, or the
			// session fails with TRANSPORTER_BACKUP_REPOSITORY_INVALID.
			if ( null == this.repository )
			{
				this.repository = content.getId();
			}
			else
			{
				if ( this.repository.equals( content.getId() ) == false )
				{
					throw new ActionException( FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID );
				}
			}
			int backupsNumber = content.getBackupsCount();

			// Tape chain flags. isFirstOnCrossTape marks that the first point read continues a
			// chain from another cartridge. isLastOnTape marks the final point of the final
			// summary.
			boolean isFirstOnCrossTape = false;
			boolean isLastOnTape = false;

			if ( null != this.cartridge )
			{
				// A full tape takes priority over the content count. Otherwise any summary gives
				// NOT_EMPTY, and no summary gives EMPTY.
				boolean endOfMedia = TapeUtils.isFull( status );
				TapeConstants.SUPPORTED_CONTENT_STATE contentState = null;
				if ( true == endOfMedia )
				{
					contentState = TapeConstants.SUPPORTED_CONTENT_STATE.FULL;
				}
				else if ( backupsNumber > 0 )
				{
					contentState = TapeConstants.SUPPORTED_CONTENT_STATE.NOT_EMPTY;
				}
				else 
				{
					contentState = TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY;
				}
				this.cartridge.setAccessType( TapeUtils.isWriteProtected( status ));
				this.cartridge.setSupportedState( contentState );
				
				// The repository reference becomes the cartridge's previous uuid. A non-empty
				// value means the content continues from another cartridge.
				this.cartridge.getIdentifier().setPreviousUuid( status.getRepository().getReference() );
				// Consistency on tape needs free space and a matching identity. A full cartridge
				// is never consistent, even when the ids match.
				this.isConsistent = ( false == endOfMedia ) && ( this.repository.equals( this.cartridge.getIdentifier().getUuid() ) );

				isFirstOnCrossTape = ( this.cartridge.getIdentifier().getPreviousUuid().isEmpty() == false );
				isLastOnTape = false;
			}
			else
			{
				// Disk path. All flags are decoded from the same flag word of the repository
				// content.
				this.compression = BackupProtocolUtils.getCompression( content.getFlags() );
				this.isChunked = BackupProtocolUtils.isChunked( content.getFlags() );
				this.isDeduplicated = BackupProtocolUtils.isDeduplicated( content.getFlags() );
				this.isConsistent = BackupProtocolUtils.isConsistent( content.getFlags() );
				this.isShifted = BackupProtocolUtils.isShifted( content.getFlags() );
				this.hasMetadataBackup = BackupProtocolUtils.hasMetadataBackup( content.getFlags() );
				this.storageImmutabilityEnabled = BackupProtocolUtils.isWormProtected( content.getFlags() );
				this.hasImmutabilityCheckResult = BackupProtocolUtils.hasWormVerdict( content.getFlags() );
				// Negative sizes are stored as Long.MAX_VALUE, so a reported free of -1 is kept as
				// Long.MAX_VALUE.
				this.capacity = ( content.getCapacity() >= 0 ) ? content.getCapacity() : Long.MAX_VALUE;
				this.free = ( content.getFree() >= 0 ) ? content.getFree() : Long.MAX_VALUE;
				this.allocated = ( content.getAllocated() >= 0 ) ? content.getAllocated() : Long.MAX_VALUE;
				this.consumed = ( content.getConsumed() >= 0 ) ? content.getConsumed() : Long.MAX_VALUE;
				// uncompressed and deduplicated keep their previous values when the matching
				// feature is off, and the ratio methods then return 0 for them.
				if ( this.compression != RepositoryConstants.COMPRESSION.DISABLED )
				{
					this.uncompressed = ( content.getUncompressed() >= 0 ) ? content.getUncompressed() : Long.MAX_VALUE;
				}
				if ( this.isDeduplicated == true )
				{
					this.deduplicated = ( content.getDeduplicated() >= 0 ) ? content.getDeduplicated() : Long.MAX_VALUE;
				}
				// logical and hasLogical change only when the repository is deduplicated and the
				// content reports a logical size.
				if ( this.isDeduplicated && content.hasLogical() )
				{
					this.logical = ( content.getLogical() >= 0 ) ? content.getLogical() : Long.MAX_VALUE;
					this.hasLogical = true;
				}
				// The lock timestamp is copied as reported, without the negative check used for
				// the sizes.
				this.lockTimestamp = content.getLockTimestamp();
			}
			
			for ( int backupsIterator = 0 ; backupsIterator < backupsNumber ; ++backupsIterator )
			{
				RepositoryContent.BackupSummary summary = content.getBackups( backupsIterator );
				
				// These hint values live per summary, not per point. A field missing from a later
				// point's hint keeps the value from an earlier point of the same summary.
				int cpus = 0;
				long memory = 0l;
				String name = "";
				String version = "";
				String biosUuid = "";
				String generation = "";
				
				// A new hint per summary, filled with one savepoint hint per point.
				BackupObjectHint backupHint = new BackupObjectHint( summary.getId() );
				
                // Overwritten by each point, so it always holds the footprint of the point being
                // built.
                long footprint = 0;
				int pointsListSize = summary.getPointsList().size();
				for ( int recoveryPointsIterator = 0 ; recoveryPointsIterator < pointsListSize ; ++recoveryPointsIterator )
				{
					BackupProtocol.RecoveryPoint point = summary.getPointsList().get(recoveryPointsIterator);
					// Each point starts with no typed savepoint, so an unsupported point sets none.
					AwsPluginSavepoint awsPoint = null;
					VmwarePluginSavepoint vmwarePoint = null;
					HypervPluginSavepoint hypervPoint = null;
					NutanixPluginSavepoint nutanixPoint = null;
					PhysicalPluginSavepoint physicalPoint = null;
					GenericPluginSavepoint genericPoint = null;
					AbstractPluginSavepoint savepointObject = null;
					Office365PluginSavepoint officePoint = null;
					VcloudPluginSavepoint vcloudPoint = null;
					NasPluginSavepoint nasPoint = null;
					ProxmoxPluginSavepoint proxmoxPoint = null;
					VmePluginSavepoint vmePoint = null;
					FileLevelPluginSavepoint fileLevelPoint = null;
					// True only for the last point of the last summary, and only when that point
					// is not also the first cross-tape point. Example: a tape holding one summary
					// with one point and a non-empty previous uuid never sets it.
					if (!isFirstOnCrossTape && backupsIterator==backupsNumber-1 && recoveryPointsIterator==pointsListSize-1) {
						isLastOnTape = true;
					}

					SavepointHint savepointHint = new SavepointHint( point.getId() );
					if ( point.hasState() == true )
					{
						savepointHint.setQuality( point.getState() );
					}
					savepointHint.setImmutabilityInfo(point.getImmutability());
		            // The footprint becomes the savepoint's consumed size and is added to the
		            // backup object's total.
		            footprint = point.getFootprint();

					if ( point.hasHint() == true )
					{
						if ( point.getHint().hasCpus() == true )
						{
							cpus = point.getHint().getCpus();
						}
		                if ( point.getHint().hasMemory() == true )
		                {
		                	// Memory is multiplied by 1048576 to get bytes, so a hint of 4096
		                	// gives 4294967296. Both operands are cast to long so the product does
		                	// not overflow an int.
		                	memory = (long)point.getHint().getMemory() * (long)1048576;
		                }
		                if ( point.getHint().hasBiosUuid() == true )
		                {
		                	biosUuid = point.getHint().getBiosUuid();
		                }
		                if ( point.getHint().hasName() == true )
		                {
		                    name = point.getHint().getName();
		                }
		                if ( point.getHint().hasVersion() == true )
		                {
		                	version = point.getHint().getVersion();
		                }
		                if ( point.getHint().hasVmGeneration() == true )
		                {
		                	generation  = point.getHint().getVmGeneration();
		                }
	                }
					// Block size of the first disk read. It stays null when the point has no
					// disks, except that FOLDER points may take it from their first folder.
					Integer blockSize = null;

					ArrayList<PboDisk> disks = new ArrayList<>(point.getDisksCount());
					for (int diskIndex = 0; diskIndex < point.getDisksCount();++diskIndex)
					{
						BackupProtocol.DiskHint diskHint = point.getDisks(diskIndex);
						String label = diskHint.getLabel();

						// Root disks are detected only for EC2_INSTANCE points, by label prefix.
						// Every other type marks its disks as non-root.
						boolean isRoot = false;
						if (point.getType().equals(BackupType.EC2_INSTANCE))
						{
							isRoot = label.startsWith("/dev/sda") || label.startsWith("/dev/xvda") || label.startsWith("xvda");
						}
						// Capacity is divided by 1024 with integer division, so 10737418240
						// becomes 10485760 and any remainder below 1024 is dropped.
						disks.add(new PboDisk().setIdentifier(label).setName(label)
								.setCapacityKb(diskHint.getCapacity() / 1024).setIsRoot(isRoot));

                        if (blockSize == null)
                        {
                            blockSize = DataUtils.getBlockSize(diskHint);
                        }

						// The savepoint hint keeps the raw protocol id and disk, so
						// resolveLastSavepoint can carry disks forward.
						savepointHint.addDisk(label, diskHint.getId(), diskHint.getDisk());
					}

					// Folder hints are recorded for every point type, not only for FOLDER and
					// FILE_LEVEL.
					for (BackupProtocol.FolderHint folderHint : point.getFoldersList())
					{
						savepointHint.addFolder(folderHint.getLabel(), folderHint.getId(), folderHint.getFolder());
					}

					// Each nic uses its MAC as identifier, its label as name, and its private IP.
					ArrayList<PboNic> nics = new ArrayList<>(point.getNicsCount());
					for (int nicIndex = 0; nicIndex < point.getNicsCount(); ++nicIndex)
					{
						nics.add(new PboNic().setIdentifier(point.getNics(nicIndex).getMac())
								.setName(point.getNics(nicIndex).getLabel())
								.setPrivateIp(point.getNics(nicIndex).getPrivateIp()));
					}

					// Exactly one branch runs, chosen by point type. Each branch builds the typed
					// savepoint with the fields that type uses, and the result is also kept in
					// savepointObject for the shared settings further down.
					if (point.getType().equals(BackupType.VMWARE_VM))
					{
						vmwarePoint = new VmwarePluginSavepoint();
						vmwarePoint.setHwVersion(version).setHwUuid(biosUuid).setCoreCount(cpus)
								.setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = vmwarePoint;
					}
					else if (point.getType().equals(BackupType.VCLOUD_VAPP) || point.getType().equals(BackupType.VCLOUD_VM))
					{
						vcloudPoint = new VcloudPluginSavepoint();
						vcloudPoint.setHwVersion(version).setHwUuid(biosUuid).setCoreCount(cpus)
								.setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime() ? getRetainUntilDate(point.getRetentionTime()) : null);
						savepointObject = vcloudPoint;
					}
					else if (point.getType().equals(BackupType.EC2_INSTANCE))
					{
						// EC2_INSTANCE reads the instance and virtualization types straight from
						// this point's hint, not from the values carried over from earlier points.
						awsPoint = new AwsPluginSavepoint();
						awsPoint.setInstanceType(point.getHint().getInstanceType())
								.setVirtualizationType(point.getHint().getVirtualizationType())
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = awsPoint;
					}
					else if (point.getType().equals(BackupType.HYPERV_VM))
					{
						hypervPoint = new HypervPluginSavepoint();
						hypervPoint.setHwVersion(version)
								.setVmGeneration(generation).setHwUuid(biosUuid)
								.setCoreCount(cpus).setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = hypervPoint;
					}
					else if (point.getType().equals(BackupType.AHV_VM))
					{
						nutanixPoint = new NutanixPluginSavepoint();
						nutanixPoint.setHwVersion(version).setHwUuid(biosUuid)
								.setCoreCount(cpus)
								.setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = nutanixPoint;
					}
					else if (point.getType().equals(BackupType.BAREMETAL))
					{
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
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = physicalPoint;
					}
					else if (point.getType().equals(BackupType.SAAS))
					{
						officePoint = new Office365PluginSavepoint();
						// For SAAS points, the original id is the principal name from this point's
						// hint.
						officePoint.setOriginalId(point.getHint().getPrincipalName());
						officePoint.setCreated(DateTime.parse(point.getTimestamp())).setConsumedSize(footprint).setName(name)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						try
						{
							// If converting the statistics throws, the error is logged and the
							// savepoint is kept without statistics.
							officePoint.setStatistics(point.getStatistics().toStringUtf8());
						}
						catch(Exception ex)
						{
							PluginInfoService.getService().error(Component.GENERAL,ex);
						}

						savepointObject = officePoint;
					}
					else if (point.getType().equals(BackupType.FOLDER))
					{
						nasPoint = new NasPluginSavepoint();
						nasPoint.setUuid(point.getId()).setConsumedSize(footprint).setCreated(DateTime.parse(point.getTimestamp())).setName(name);

						// FOLDER sizes: capacities add up to the delta and full capacities add up
						// to the total. Example: folders with capacity 5 and 7 and full capacity
						// 50 and 70 give a delta of 12 and a total of 120.
						long folderSizeOnHost = 0;
						long folderSizeOnHostDelta = 0;
						for (BackupProtocol.FolderHint folder : point.getFoldersList()) {
							folderSizeOnHostDelta += folder.getCapacity();
							folderSizeOnHost += folder.getFullCapacity();
                            // A FOLDER point takes its block size from the first folder only when
                            // no disk supplied one.
                            if (blockSize == null)
                            {
                                blockSize = DataUtils.getBlockSize(folder);
                            }
						}
						nasPoint.setSourcesSize(folderSizeOnHost).setSourcesSizeDelta(folderSizeOnHostDelta);
						savepointObject = nasPoint;
					}
					else if (point.getType().equals(BackupType.PROXMOX_VM))
					{
						proxmoxPoint = new ProxmoxPluginSavepoint();
						proxmoxPoint.setHwVersion(version).setHwUuid(biosUuid)
								.setCoreCount(cpus)
								.setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = proxmoxPoint;
					}
					else if (point.getType().equals(BackupType.VME_VM))
					{
						vmePoint = new VmePluginSavepoint();
						vmePoint
								.setHwUuid(biosUuid)
								.setCoreCount(cpus)
								.setMemorySize(memory)
								.setCreated(DateTime.parse(point.getTimestamp()))
								.setName(name)
								.setVirtualDisks(disks)
								.setVirtualNics(nics)
								.setConsumedSize(footprint)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = vmePoint;
					}
					else if (point.getType().equals(BackupType.FILE_LEVEL))
					{
						fileLevelPoint = new FileLevelPluginSavepoint();
						fileLevelPoint.setUuid(point.getId()).setConsumedSize(footprint).setCreated(DateTime.parse(point.getTimestamp())).setName(name);

						// Same size sums as FOLDER, but FILE_LEVEL points never take a block size
						// from their folders.
						long folderSizeOnHost = 0;
						long folderSizeOnHostDelta = 0;
						for (BackupProtocol.FolderHint folder : point.getFoldersList()) {
							folderSizeOnHostDelta += folder.getCapacity();
							folderSizeOnHost += folder.getFullCapacity();
						}
						fileLevelPoint.setSourcesSize(folderSizeOnHost).setSourcesSizeDelta(folderSizeOnHostDelta)
								.setOs(version)
								.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = fileLevelPoint;
					}
					else if (point.getType().equals(BackupType.GENERIC))
					{
						genericPoint = new GenericPluginSavepoint();
						// GENERIC timestamps go through fixIncorrectTimestamp before parsing;
						// every other type parses the raw timestamp.
						genericPoint.setCreated(DateTime.parse(fixIncorrectTimestamp(point.getTimestamp()))).setName(name)
									.setConsumedSize(footprint)
									.setRetainUntilDate(point.hasRetentionTime()?getRetainUntilDate(point.getRetentionTime()):null);
						savepointObject = genericPoint;
					}
					else
					{
						// An unmatched type leaves every typed variable null. The point still adds
						// a savepoint hint but produces no savepoint or backup object.
						PluginInfoService.getService().info(Component.GENERAL, "Not supported backup {0} \"{1}\"", summary.getId(), point.getId());
					}

					// Only the first point processed in this status can take this branch, because
					// the flag is cleared afterwards. VERIFIED and CORRUPTED states leave the last
					// flag unchanged.
					if (isFirstOnCrossTape) {
						// The first chain savepoints is a last savepoint of the previous chain.
						if (null != savepointObject && point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE) {
							savepointObject.setLast(false);
						} else if (null != savepointObject && (point.getState() == BackupProtocol.RecoveryPoint.Quality.FULL ||
								point.getState() == BackupProtocol.RecoveryPoint.Quality.UNKNOWN)) {
							savepointObject.setLast(true);
						}
						isFirstOnCrossTape = false;
					}

					if (null != savepointObject && isLastOnTape && point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE) {
						// A last chain savepoint is the last savepoint on tape and is incomplete.
						// It means that the chain is incomplete too and will continue on the next tape.
						savepointObject.setLast(false);
					}

                    // Block size and the shared properties are applied only to supported points,
                    // and blockSize may still be null here.
                    if (null != savepointObject)
                    {
                        savepointObject.setBlockSize(blockSize);
                        setSavePointProperties(savepointObject, point);
                    }

					// The savepoint hint is kept even when the point type is not supported.
					backupHint.addSavepoint( savepointHint );
	                // Only one of the typed point variables is non-null per point, since each one
	                // is assigned in the matching branch and the types are exclusive. These
	                // variables are declared per point, so an unsupported point matches none of
	                // them.
	                if (null != vmwarePoint)
                    {
		                // The first supported point of a summary creates the backup object. Later
		                // points are appended and their consumed size is added. Example:
		                // footprints of 100 and then 30 give a consumed size of 130.
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(vmwarePoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + vmwarePoint.getConsumedSize());
		                }
		                else
                        {
		                    List<VmwarePluginSavepoint> vmwarePoints = new ArrayList<>();
		                    vmwarePoints.add(vmwarePoint);

                            VmwarePluginBackupObject backupObject = new VmwarePluginBackupObject();
                            // The last-updated time always comes from the summary's final point,
                            // whichever point creates the object.
                            backupObject
                                    .setSavepoints(vmwarePoints)
                                    .setSourceType(SOURCE_TYPE.VM_BACKUP)
                                    .setUuid(summary.getId())
                                    .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                    .setConsumedSize(vmwarePoint.getConsumedSize());
                            backups.put(summary.getId(), backupObject);
                        }
	                }
                    else if (null != vcloudPoint)
                    {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(vcloudPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + vcloudPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<VcloudPluginSavepoint> vcloudPoints = new ArrayList<>();
		                    vcloudPoints.add(vcloudPoint);
		                    AbstractPluginBackupObject backupObject = new VcloudPluginBackupObject()
                                    .setSavepoints(vcloudPoints)
                                    .setUuid(summary.getId())
                                    .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                    .setConsumedSize(vcloudPoint.getConsumedSize());
		                    // The source type follows the type of the point that creates the
		                    // object; later points do not change it.
		                    switch (point.getType())
		                    {
		                        case VCLOUD_VAPP:
		                            backupObject.setSourceType(SOURCE_TYPE.VCLOUD_VAPP);
		                            break;
		                        case VCLOUD_VM:
                                    backupObject.setSourceType(SOURCE_TYPE.VCLOUD_VM);
		                            break;
		                        default:
                                    backupObject.setSourceType(SOURCE_TYPE.VCLOUD_VM);
		                            break;
		                    }
		                    backups.put(summary.getId(), backupObject);
		                }
	                }
	                else if (null != awsPoint)
                    {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(awsPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + awsPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<AwsPluginSavepoint> awsPoints = new ArrayList<>();
		                    awsPoints.add(awsPoint);
                            backups.put(summary.getId(),
                                    new AwsPluginBackupObject()
                                            .setSavepoints(awsPoints)
                                            .setSourceType(SOURCE_TYPE.VM_BACKUP)
                                            .setUuid(summary.getId())
                                            .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                            .setConsumedSize(awsPoint.getConsumedSize()));
		                }
	                }
	                else if (null != hypervPoint)
                    {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(hypervPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + hypervPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<HypervPluginSavepoint> hypervPoints = new ArrayList<>();
		                    hypervPoints.add(hypervPoint);
                            backups.put(summary.getId(),
                                    new HypervPluginBackupObject()
                                            .setSavepoints(hypervPoints)
                                            .setSourceType(SOURCE_TYPE.VM_BACKUP)
                                            .setUuid(summary.getId())
                                            .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                            .setConsumedSize(hypervPoint.getConsumedSize()));
		                }
	                }
                    else if (null != nutanixPoint) {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(nutanixPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + nutanixPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<NutanixPluginSavepoint> nutanixPoints = new ArrayList<>();
		                    nutanixPoints.add(nutanixPoint);
                            backups.put(summary.getId(),
                                    new NutanixPluginBackupObject()
                                            .setSavepoints(nutanixPoints)
                                            .setSourceType(SOURCE_TYPE.VM_BACKUP)
                                            .setUuid(summary.getId())
                                            .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                            .setConsumedSize(nutanixPoint.getConsumedSize()));
		                }
	                }
                    else if (null != physicalPoint) {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(physicalPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + physicalPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<PhysicalPluginSavepoint> physicalPoints = new ArrayList<>();
		                    physicalPoints.add(physicalPoint);
                            backups.put(summary.getId(),
                                    new PhysicalPluginBackupObject()
                                            .setSavepoints(physicalPoints)
                                            .setSourceType(SOURCE_TYPE.VM_BACKUP)
                                            .setUuid(summary.getId())
                                            .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                            .setConsumedSize(physicalPoint.getConsumedSize()));
		                }
	                }
                    else if (null != officePoint) {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(officePoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + officePoint.getConsumedSize());
		                }
                        else
                        {
                            List<Office365PluginSavepoint> officePoints = new ArrayList<>();
                            officePoints.add(officePoint);
                            AbstractPluginBackupObject backupObject = new Office365PluginBackupObject()
                                    .setSavepoints(officePoints)
                                    .setUuid(summary.getId())
                                    .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                    .setConsumedSize(officePoint.getConsumedSize());

                            // The entry type comes from the summary type first. When that is null
                            // or UNDEFINED, the point's instance type name is tried, and an
                            // unknown name throws IllegalArgumentException, which is ignored.
                            JavaProtocolExtender.EntryType entryType = JavaProtocolExtender.EntryType.valueOf(summary.getType());
							if (Objects.isNull(entryType) || Objects.equals(entryType, JavaProtocolExtender.EntryType.UNDEFINED)) {
								try {
									entryType = JavaProtocolExtender.EntryType.valueOf(point.getHint().getInstanceType());
								} catch (IllegalArgumentException ignored) {
								}
							}

							// An entry type that is still unresolved falls back to REPOSITORY.
							// REPOSITORY has no case below, so it reaches the default branch.
							if (Objects.isNull(entryType) || Objects.equals(entryType, JavaProtocolExtender.EntryType.UNDEFINED)) {
								entryType = JavaProtocolExtender.EntryType.REPOSITORY;
							}

                            switch (entryType)
                            {
                                case USER_MAILBOX:
                                    backupObject.setSourceType(SOURCE_TYPE.OUTLOOK_USER);
                                    break;
                                case OTHER_MAILBOX:
                                    backupObject.setSourceType(SOURCE_TYPE.OUTLOOK_OTHER);
                                    break;
                                case GROUP_MAILBOX:
                                    backupObject.setSourceType(SOURCE_TYPE.O365_GROUP);
                                    break;
                                case SHARE_POINT_PERSONAL:
                                    backupObject.setSourceType(SOURCE_TYPE.SHARE_POINT_PERSONAL);
                                    break;
                                case SHARE_POINT_NON_PERSONAL:
                                    backupObject.setSourceType(SOURCE_TYPE.SHARE_POINT);
                                    break;
								case SHARE_POINT_GROUP:
									backupObject.setSourceType(SOURCE_TYPE.SHARE_POINT_GROUP);
									break;
                                case USER_ONE_DRIVE:
                                    backupObject.setSourceType(SOURCE_TYPE.ONE_DRIVE);
                                    break;
								case TEAMS:
									backupObject.setSourceType(SOURCE_TYPE.O365_TEAMS);
									break;
                                // Unlisted entry types, REPOSITORY included, log a warning and use
                                // VM_BACKUP.
                                default:
                                    PluginInfoService.getService().warn(Component.GENERAL, "Cannot detect backup type {0}", summary.getId());
                                    backupObject.setSourceType(SOURCE_TYPE.VM_BACKUP);
                                    break;
                            }

                            backups.put(summary.getId(), backupObject);
                        }
	                }
	                else if (null != nasPoint) {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(nasPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + nasPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<NasPluginSavepoint> nasPoints = new ArrayList<>();
		                    nasPoints.add(nasPoint);
                            backups.put(summary.getId(),
                                    new NasPluginBackupObject()
                                            .setSavepoints(nasPoints)
                                            .setSourceType(SOURCE_TYPE.VM_BACKUP)
                                            .setUuid(summary.getId())
                                            .setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
                                            .setConsumedSize(nasPoint.getConsumedSize()));
		                }
	                }
	                else if (null != proxmoxPoint)
                    {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(proxmoxPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + proxmoxPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<ProxmoxPluginSavepoint> proxmoxPoints = new ArrayList<>();
		                    proxmoxPoints.add(proxmoxPoint);
                            backups.put(summary.getId(),
                                    new ProxmoxPluginBackupObject().setSavepoints(proxmoxPoints).setSourceType(SOURCE_TYPE.VM_BACKUP).setUuid(summary.getId()).setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp())).setConsumedSize(proxmoxPoint.getConsumedSize()));
		                }
	                }
	                else if (null != vmePoint)
					{
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(vmePoint);
							backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + vmePoint.getConsumedSize());
						}
						else {
							List<VmePluginSavepoint> vmePoints = new ArrayList<>();
							vmePoints.add(vmePoint);
							backups.put(summary.getId(),
								new VmePluginBackupObject()
									.setSavepoints(vmePoints)
									.setSourceType(SOURCE_TYPE.VM_BACKUP)
									.setUuid(summary.getId())
									.setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
									.setConsumedSize(vmePoint.getConsumedSize()));
						}
					}
					else if (null != fileLevelPoint)
					{
						if (backups.containsKey(summary.getId())) {
							backups.get(summary.getId()).getSavepoints().add(fileLevelPoint);
							backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + fileLevelPoint.getConsumedSize());
						}
						else {
							List<FileLevelPluginSavepoint> fileLevelPoints = new ArrayList<>();
							fileLevelPoints.add(fileLevelPoint);
							backups.put(summary.getId(),
									new FileLevelPluginBackupObject()
											.setSavepoints(fileLevelPoints)
											.setSourceType(SOURCE_TYPE.FILE_LEVEL)
											.setUuid(summary.getId())
											.setLastUpdated(DateTime.parse(summary.getPoints(summary.getPointsCount() - 1).getTimestamp()))
											.setConsumedSize(fileLevelPoint.getConsumedSize()));
						}
					}
	                else if (null != genericPoint)
                    {
		                if (backups.containsKey(summary.getId()))
		                {
		                    backups.get(summary.getId()).getSavepoints().add(genericPoint);
		                    backups.get(summary.getId()).setConsumedSize(backups.get(summary.getId()).getConsumedSize() + genericPoint.getConsumedSize());
		                }
		                else
                        {
		                    List<GenericPluginSavepoint> savepoints = new ArrayList<>();
		                    savepoints.add(genericPoint);
                            backups.put(summary.getId(),
                                    new GenericPluginBackupObject()
                                            .setSavepoints(savepoints)
                                            .setSourceType(SOURCE_TYPE.SELF_BACKUP)
                                            .setUuid(summary.getId())
                                            .setLastUpdated(DateTime.parse(fixIncorrectTimestamp(summary.getPoints(summary.getPointsCount() - 1).getTimestamp())))
                                            .setConsumedSize(genericPoint.getConsumedSize()));
		                }
	                }
					else
					{
						PluginInfoService.getService().warn(Component.GENERAL, "Not supported backup {0}", summary.getId());
					}

					// This runs once per point under the summary id and stores the same hint
					// object each time. As a result a summary is stored only when it has at least
					// one point.
					this.hints.put( backupHint.getId() , backupHint );
				}
			}
		}

		// File hints are appended from every status that reaches this point, keeping their order
		// across statuses.
		if ( status.getFilesList() != null )
        {
            for ( PrimaryProtocol.FileHint fileHint : status.getFilesList() )
            {
                this.fileHints.add( fileHint );
            }
        }
	}
	/**
	 * A string longer than 24 characters that contains "UTC" is replaced by a fixed-format ISO
	 * timestamp at midnight UTC. Its day is the two characters that start two positions after the
	 * first comma, and its year and month are fixed. With no comma, indexOf gives -1 and the day
	 * comes from characters 1 and 2. Every other string, and null, is returned unchanged.
	 */
	private String fixIncorrectTimestamp(String timestamp)
	{
		if (timestamp != null && timestamp.length() > 24 && timestamp.contains("UTC") )
		{
			int firstComma = timestamp.indexOf(",");
			String day = timestamp.substring(firstComma + 2, firstComma + 4);
			timestamp = "2020-07-" + day + "T00:00:00.000Z";
		}

		return timestamp;
	}

	/**
	 * Forwards only progress values that are present and nonzero, then merges the status the same
	 * way completed does.
	 */
	@Override
	public void progress( Status status ) throws ActionException
	{
		super.progress( status );
		if (( null != this.progress ) && ( status.hasProgress() == true ) && ( 0 != status.getProgress() ))
		{
			this.progress.report( status.getProgress() );
		}
		this.processStatus( status );
    }

    /**
     * After the base class records the failure, two tape error codes are turned into success.
     * NO_DATA_DETECTED marks the cartridge as empty with a verified id. DEVICE_IO_ERROR keeps the
     * supported state and marks the id unreadable. Any other error code leaves the session failed.
     */
    @Override public void failed(Status status) throws ActionException
    {
        super.failed(status);
        if (status.hasError())
        {
            if (PrimaryProtocolExtender.ErrorCode.NO_DATA_DETECTED.equals(status.getError()))
            {
				this.cartridge.setContent( TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED );
				this.cartridge.setAccessType( TapeUtils.isWriteProtected( status ));
				this.cartridge.setSupportedState( TapeConstants.SUPPORTED_CONTENT_STATE.EMPTY );
				// The new identifier takes the repository id from the status, or null when the
				// status has no repository, and it has no previous uuid.
				this.cartridge.setIdentifier( new PluginTapeCartridgeIdentifier().setUuid(status.hasRepository() ? status.getRepository().getId() : null) );
				this.cartridge.setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID);
				// error and result belong to the base handler. Clearing the error and setting
				// COMPLETED before calling the base completed lets the session end as a success.
				// Calling super, not this.completed, means processStatus does not run on the bare
				// status.
				this.error = null;
				this.result = Status.State.COMPLETED;
				super.completed( Status.newBuilder().setState( this.result ).build() );
            }
            else if (PrimaryProtocolExtender.ErrorCode.DEVICE_IO_ERROR.equals(status.getError()))
            {
                this.cartridge.setContent( TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED );
                this.cartridge.setAccessType( TapeUtils.isWriteProtected( status ));
                this.cartridge.setIdentifier( new PluginTapeCartridgeIdentifier().setUuid(status.hasRepository() ? status.getRepository().getId() : null) );
                this.cartridge.setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE);
				this.error = null;
				this.result = Status.State.COMPLETED;
				super.completed( Status.newBuilder().setState( this.result ).build() );
            }
        }
    }

	/**
	 * CONSOLIDATE_REPOSITORY requests get the resume-only flag OR-ed into their existing flags and
	 * skip the base update. All other commands use the base update.
	 */
	@Override public void updateRequest(Request.Builder request){
		if (request.getCommand()== PrimaryProtocolExtender.Command.CONSOLIDATE_REPOSITORY.getCode()) {
			request.setFlags(request.getFlags() | PrimaryProtocolExtender.consolidateResumeOnlyFlag());
		}
		else {
			super.updateRequest(request);
		}
	}

	/**
	 * Same live view of the backup map as getBackups.
	 */
	public Collection<AbstractPluginBackupObject> getBackupObjects()
    {
        return backups.values();
    }

	/**
	 * The type is FULL when the repository is chunked or the point state is FULL. Otherwise
	 * INCOMPLETE gives UNKNOWN and any other state gives INCREMENTAL; for example, a VERIFIED
	 * point in a non-chunked repository is INCREMENTAL.
	 */
	private void setSavePointProperties(AbstractPluginSavepoint savepoint, BackupProtocol.RecoveryPoint point)
	{
		savepoint.setQuality(toSavepointQuality(point.getState()));
		if (isChunked || BackupProtocol.RecoveryPoint.Quality.FULL.equals(point.getState()))
		{
			savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
		}
		else
		{
			if (point.getState() == BackupProtocol.RecoveryPoint.Quality.INCOMPLETE)
			{
				savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.UNKNOWN);
			}
			else
			{
				savepoint.setType(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL);
			}
		}
		// When a unique id can be extracted from the point id, the savepoint uuid is the extracted
		// savepoint id and the unique id is stored separately. Otherwise the raw point id becomes
		// the uuid.
		String uniqueId = StringUtils.extractUniqueId(point.getId());
		if (null != uniqueId)
		{
			savepoint.setUuid(StringUtils.extractSavepointId(point.getId()));
			savepoint.setInternalSavepointIdentifier(uniqueId);
		}
		else
		{
			savepoint.setUuid(point.getId());
		}

		// The previous savepoint uuid is set only when the point reports one, so otherwise it
		// keeps whatever value the savepoint already had.
		if (point.hasPreviousId())
		{
			savepoint.setPreviousSavepointUuid(point.getPreviousId());
		}

		// Hint metadata, when present, is copied onto the savepoint as raw bytes.
		if(point.getHint().hasMetadata())
		{
			savepoint.setSourceItemMetadata(point.getHint().getMetadata().toByteArray());
		}
	}

	/**
	 * Maps protocol quality to repository quality by name. UNKNOWN and any unlisted value give
	 * UNKNOWN.
	 */
	private static RepositoryConstants.SAVEPOINT_QUALITY toSavepointQuality(BackupProtocol.RecoveryPoint.Quality quality)
	{
		switch (quality)
		{
			case FULL:
				return RepositoryConstants.SAVEPOINT_QUALITY.FULL;
			case INCOMPLETE:
				return RepositoryConstants.SAVEPOINT_QUALITY.INCOMPLETE;
			case VERIFIED:
				return RepositoryConstants.SAVEPOINT_QUALITY.VERIFIED;
			case CORRUPTED:
				return RepositoryConstants.SAVEPOINT_QUALITY.CORRUPTED;
			case UNKNOWN:
			default:
				return RepositoryConstants.SAVEPOINT_QUALITY.UNKNOWN;
		}
	}

	/**
	 * Joda's DateTime(long) reads the value as milliseconds since the epoch, in the default time
	 * zone.
	 */
	private DateTime getRetainUntilDate(long retentionTime)
	{
		return new DateTime(retentionTime);
	}
}
