/*
 * Keeps the state of one execution over a set of disks of a subclass-chosen type T: two maps keyed
 * by disk uuid, the step and remote-call counters, run flags, connection settings, recovery and
 * rollback points, block and sector sizes and a job state info object. The disk helpers only read
 * the disksCurrent map to count, test and sort disks by their skip, processed, base action and
 * label values. Block and sector sizes feed the sectors-per-block calculation and the base-file
 * check: a base file is usable only while the current and previous block sizes match after
 * defaults fill in nulls. recoveryPoint, rollbackPoint and stateInfo are marked transient, so
 * serializers that honor that keyword skip them.
 */
package com.ralvidex.nbr.controller.state;

import com.company.product.api.plugin.features.job.model.Job;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.job.UnfinishedJobStateInfoImpl;
import com.ralvidex.nbr.controller.utils.DataUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public abstract class ExecutionState<T extends DiskState>
{

   /**
    * Both maps are keyed by DiskState uuid; disks and disksCurrent are separate maps, so adding to
    * one never changes the other.
    */
   protected HashMap<String, T>   disks;
   protected HashMap<String, T>   disksCurrent;
   /**
    * Starts at -1, so a state that never had setStep called can be told apart from one at step 0.
    */
   protected int                  step               = -1;
   protected int                  remoteCallIndex;
   protected boolean              isFirstRun;
   protected boolean              isMappingCompleted;
   protected boolean              useReverseConnection;
   protected byte[]               directConnectPreShareKey;
   protected transient String     recoveryPoint;
   protected transient String     rollbackPoint;
   protected boolean              allowRetainCompression;
   protected String               previousRecoveryPoint;
   protected Integer              previousBlockSize;
   protected Integer              currentBlockSize;
   protected Integer              currentSectorSize;
   protected DateTime             createdSnapshotTime;
   protected transient UnfinishedJobStateInfoImpl stateInfo;

   /**
    * Subclass factory for a blank disk of the concrete type T.
    */
   public abstract T newDisk();

   /**
    * Both maps start empty, so the counting and sorting methods work before any disk is added, and
    * the state info starts as RUNNING.
    */
   public ExecutionState()
   {
      disks = new HashMap<>();
      disksCurrent = new HashMap<>();
      stateInfo = new UnfinishedJobStateInfoImpl( Job.JobState.RUNNING );
   }

   /**
    * Returns the live map itself, so changes a caller makes to it change this state.
    */
   public HashMap<String, T> getDisksState()
   {
      return disks;
   }

   public void setDisksState( HashMap<String, T> disks )
   {
      this.disks = disks;
   }

   public void addDiskState( T disk )
   {
      disks.put( disk.getUuid(), disk );
   }

   /**
    * Stores the object under the given key, which need not match the disk's own uuid, and casts it
    * to T.
    */
   public void setDiskState( String uuid, Object disk )
   {
      disks.put( uuid, (T) disk );
   }

   public HashMap<String, T> getCurrentDisksState()
   {
      return disksCurrent;
   }

   /**
    * Copies the current disks into a list in the map's iteration order, which HashMap does not
    * define. An empty map gives an empty list and a single disk is returned as is. If any disk has
    * a null or empty label the list comes back unsorted; otherwise it is sorted by label with the
    * default locale's Collator, so the order is locale-sensitive rather than by raw character
    * codes.
    */
   public List<DiskState> getSortedbyLabelCurrentDisksState()
   {
      List<DiskState> sortedList = new LinkedList<DiskState>();
      for ( T element : disksCurrent.values() ) 
      {
         sortedList.add( element );
      }
      if ( sortedList.size() == 1 )
      {
         return sortedList;
      }

      // Disks are sorted only when every one of them has a label
      for ( DiskState element : sortedList )
      {
         if ( null == element.getLabel() || element.getLabel().isEmpty() )
         {
            return sortedList;
         }
      }

      sortedList.sort(new Comparator<DiskState>() {
         @Override
         public int compare(DiskState d1, DiskState d2) {
            return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
         }
      });

      return sortedList;
   }

   public void setCurrentDisksState( HashMap<String, T> disksCurrent )
   {
      this.disksCurrent = disksCurrent;
   }

   public void addCurrentDisk( T disk )
   {
      disksCurrent.put( disk.getUuid(), disk );
   }

   public void setCurrentDisk( String uuid, Object disk )
   {
      disksCurrent.put( uuid, (T) disk );
   }

   /**
    * Counts every disk not marked to skip, including those already processed, so it gives the
    * total workload rather than what is left.
    */
   public int countCurrentDisksToProcess()
   {
      int count = 0;
      for ( T currentDisk : disksCurrent.values() )
      {
         if ( false == currentDisk.shouldSkip() )
         {
            count++; 
         }
      }
      return count;
   }

   public int countCurrentDisksToRebuild()
   {
      int count = 0;
      for ( T currentDisk : disksCurrent.values() )
      {
         if ( DiskState.DiffBaseAction.REBUILD == currentDisk.getBaseAction() )
         {
            count++; 
         }
      }
      return count;
   }

   /**
    * True as soon as one disk is neither skipped nor processed; an empty map gives false.
    */
   public boolean hasCurrentDisksToProcess()
   {
      for ( T currentDisk : disksCurrent.values() )
      {
         if ( false == currentDisk.shouldSkip() && 
              false == currentDisk.isProcessed() )
         {
            return true;
         }
      }
      return false;
   }

   public int getStep()
   {
      return step;
   }

   public void setStep( int step )
   {
      this.step = step;
   }

   public boolean dataTransferStarted()
   {
      return stateInfo.dataTransferStarted();
   }

   /**
    * Post-increment: returns the current index and then advances it, so a fresh state hands out 0,
    * then 1, then 2.
    */
   public int nextRemoteCallIndex()
   {
      return remoteCallIndex++;
   }

   public void setRemoteCallIndex( int remoteCallIndex )
   {
      this.remoteCallIndex = remoteCallIndex;
   }

   public boolean isFirstRun()
   {
      return isFirstRun;
   }

   /**
    * Marking a first run also turns on allowRetainCompression; no shown method clears isFirstRun
    * again.
    */
   public void setFirstRun()
   {
      isFirstRun = true;
      allowRetainCompression = true;
   }

   public boolean isMappingCompleted()
   {
      return isMappingCompleted;
   }

   /**
    * One-way flag; no shown method resets it.
    */
   public void setMappingCompleted()
   {
      isMappingCompleted = true;
   }

   public boolean shouldReverseConnect()
   {
      return useReverseConnection;
   }

   public void setReverseConnect( boolean mode )
   {
      useReverseConnection = mode;
   }

   public byte[] getDirectConnectPreShareKey()
   {
      return directConnectPreShareKey;
   }

   /**
    * Stored by reference, not copied; toString prints only whether a key is present, never its
    * bytes.
    */
   public void setDirectConnectPreShareKey( byte[] preShareKey )
   {
      directConnectPreShareKey = preShareKey;
   }

   public String getRecoveryPoint()
   {
      return recoveryPoint;
   }

   public void setRecoveryPoint( String point )
   {
      recoveryPoint = point;
   }

   public String getRollbackPoint()
   {
      return rollbackPoint;
   }

   public void setRollbackPoint( String point )
   {
      rollbackPoint = point;
   }

   public UnfinishedJobStateInfoImpl getStateInfo()
   {
      return stateInfo;
   }

   public void setStateInfo( UnfinishedJobStateInfoImpl stateInfo )
   {
      this.stateInfo = stateInfo;
   }

   public boolean allowRetainCompression() 
   {
      return allowRetainCompression;
   }

   public void setAllowRetainCompression(boolean allowRetainCompression) 
   {
      this.allowRetainCompression = allowRetainCompression;
   }

   public String getPreviousRecoveryPoint() 
   {
      return previousRecoveryPoint;
   }

   public void setPreviousRecoveryPoint(String previousRecoveryPoint) 
   {
      this.previousRecoveryPoint = previousRecoveryPoint;
   }

   public Integer getPreviousBlockSize()
   {
       return previousBlockSize;
   }

   /**
    * Each size setter also writes the new value to the debug log.
    */
   public void setPreviousBlockSize(Integer previousBlockSize)
   {
       this.previousBlockSize = previousBlockSize;
       PluginInfoService.getService().debug( PluginInfoService.Component.GENERAL, "Previous block size is: " + previousBlockSize );
   }

   public Integer getCurrentBlockSize()
   {
       return currentBlockSize;
   }

   public void setCurrentBlockSize(Integer currentBlockSize)
   {
       this.currentBlockSize = currentBlockSize;
       PluginInfoService.getService().debug( PluginInfoService.Component.GENERAL, "Current block size is: " + currentBlockSize );
   }

   /**
    * Falls back to DataUtils' default sector size while none has been set, so this getter never
    * returns null.
    */
   public Integer getCurrentSectorSize()
   {
       return currentSectorSize != null ? currentSectorSize : DataUtils.getDefaultSectorSize();
   }

   public void setCurrentSectorSize(Integer currentSectorSize)
   {
       this.currentSectorSize = currentSectorSize;
       PluginInfoService.getService().debug( PluginInfoService.Component.GENERAL, "Current sector size is: " + currentSectorSize );
   }

   /**
    * Integer division, so a remainder is dropped: a block size of 65536 with sector size 512 gives
    * 128, while 1000 with 512 gives 1. Requires setCurrentBlockSize first, because a null block
    * size throws NullPointerException when unboxed.
    */
   public Integer getCurrentMaxBlockSectors()
   {
       return getCurrentBlockSize() / getCurrentSectorSize();
   }

    /**
     * A null argument falls back to getCurrentSectorSize, which itself falls back to the default,
     * so only the block size must be set.
     */
    public Integer getCurrentMaxBlockSectors(Integer sectorSize)
    {
        if (sectorSize == null)
        {
            sectorSize = getCurrentSectorSize();
        }

        return getCurrentBlockSize() / sectorSize;
    }

   public boolean canUseBaseFile()
   {
      return !isBlockSizeChanged();
   }

   /**
    * Unboxing into int locals makes != compare values rather than Integer references. A null on
    * either side becomes DataUtils' default block size, so two unset sizes count as unchanged, and
    * so does an unset previous size when the current size equals the default.
    */
   public boolean isBlockSizeChanged()
   {
      int currentBlockSize = this.currentBlockSize == null ? DataUtils.getDefaultBlockSize() : this.currentBlockSize;
      int previousBlockSize = this.previousBlockSize == null ? DataUtils.getDefaultBlockSize() : this.previousBlockSize;
      return currentBlockSize != previousBlockSize;
   }


   public DateTime getCreatedSnapshotTime()
   {
      return createdSnapshotTime;
   }

   public void setCreatedSnapshotTime( DateTime createdSnapshotTime )
   {
       this.createdSnapshotTime = createdSnapshotTime;
   }

   public byte[] toBytesNoIntermediate()
   {
      return null;
   }

   @Override
   public String toString()
   {
       return "ExecutionState{" +
               "disks=" + disks +
               ", disksCurrent=" + disksCurrent +
               ", step=" + step +
               ", remoteCallIndex=" + remoteCallIndex +
               ", isFirstRun=" + isFirstRun +
               ", isMappingCompleted=" + isMappingCompleted+
               ", useReverseConnection=" + useReverseConnection +
               ", directConnectPreShareKey=" + (directConnectPreShareKey != null? "[******]" : "[null]")+
               ", previousBlockSize=" + previousBlockSize+
               ", currentBlockSize=" + currentBlockSize+
               ", recoveryPoint='" + recoveryPoint + '\'' +
               ", rollbackPoint='" + rollbackPoint + '\'' +
               ", stateInfo=" + stateInfo+
               '}';
   }
}
