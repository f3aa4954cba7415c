/*
 * Holds the per-disk bookkeeping that an execution keeps for each disk: identity, label, sizes and
 * counts, source and target paths, progress and skip flags, controller type, sector size and what
 * to do with a diff base. Setters all return this, so a disk can be filled in one chain such as
 * newDisk().setUuid(id).setLabel(name). The only logic beyond plain storage is getBaseId, which
 * creates an id on first use and keeps it. ExecutionState stores these objects in maps keyed by
 * getUuid and reads shouldSkip, isProcessed, getBaseAction and getLabel from them to count, filter
 * and sort disks.
 */
package com.ralvidex.nbr.controller.state;

import java.util.UUID;

public abstract class DiskState
{

   /**
    * Key under which ExecutionState.addDiskState and addCurrentDisk store this disk, so two disks
    * with the same uuid replace each other in those maps.
    */
   protected String     uuid;

   /**
    * Starts at 0, as do count, fullCapacity and fullCount, so a fresh disk reports zero for all
    * four until their setters run.
    */
   protected long       capacity      = 0;

   protected long       count         = 0;

   protected long       fullCapacity  = 0;

   protected long       fullCount     = 0;

    protected String sourceBase;

    protected String sourceCurrent;

    protected String targetBase;

    protected String targetCurrent;

   protected String     label;

   /**
    * Starts at -1, unlike the zero defaults of the long fields, so a tag of 0 is only seen after
    * setTag(0).
    */
   protected int        tag           = -1;

   protected long       nextSector;

   protected boolean    hasChanges;

   protected boolean    shouldSkip;

   protected boolean    isProcessed;

   protected String     controllerType;

   protected boolean    shouldSkipInitialCbt;

   /**
    * Boxed, so it stays null until set; unlike ExecutionState.getCurrentSectorSize, getSectorSize
    * returns that null and applies no default.
    */
   protected Integer    sectorSize;

   /**
    * What to do with a disk's diff base; ExecutionState.countCurrentDisksToRebuild counts the
    * current disks whose action is REBUILD.
    */
   public enum DiffBaseAction {
      NONE,
      USE,
      REBUILD,
      DISCARD,
   }

   /**
    * NONE until setBaseAction is called, so a new disk is never counted as needing a rebuild.
    */
   protected DiffBaseAction baseAction = DiffBaseAction.NONE;

   /**
    * Left null until set or until getBaseId first runs, which then fills it with a random UUID.
    */
   protected String     baseId;

   public String getUuid()
   {
      return uuid;
   }

   public DiskState setUuid( String uuid )
   {
      this.uuid = uuid;
      return this;
   }

   public String getLabel()
   {
      return label;
   }

   public DiskState setLabel( String label )
   {
      this.label = label;
      return this;
   }

   public long getCapacity()
   {
      return capacity;
   }

   public DiskState setCapacity( long capacity )
   {
      this.capacity = capacity;
      return this;
   }

   public long getFullCapacity()
   {
      return fullCapacity;
   }

   public DiskState setFullCapacity( long fullCapacity )
   {
      this.fullCapacity = fullCapacity;
      return this;
   }

   public long getCount()
   {
      return count;
   }

   public DiskState setCount( long count )
   {
      this.count = count;
      return this;
   }

   public long getFullCount()
   {
      return fullCount;
   }

   public DiskState setFullCount( long fullCount )
   {
      this.fullCount = fullCount;
      return this;
   }

    public String getSourceBase() {
        return sourceBase;
    }

    public DiskState setSourceBase(String base) {
        sourceBase = base;
        return this;
    }

    public String getSourceCurrent() {
        return sourceCurrent;
    }

    public DiskState setSourceCurrent(String current) {
        sourceCurrent = current;
        return this;
    }

    public String getTargetBase() {
        return targetBase;
    }

    public DiskState setTargetBase(String targetBase) {
        this.targetBase = targetBase;
        return this;
    }

    public String getTargetCurrent() {
        return targetCurrent;
    }

    public DiskState setTargetCurrent(String current) {
        targetCurrent = current;
        return this;
    }

   public long getNextSector()
   {
      return nextSector;
   }

   public DiskState setNextSector( long nextSector )
   {
      this.nextSector = nextSector;
      return this;
   }

   public int getTag()
   {
      return tag;
   }

   public DiskState setTag( int tag )
   {
      this.tag = tag;
      return this;
   }

   public boolean hasChanges()
   {
      return hasChanges;
   }

   public DiskState setHasChanges( boolean hasChanges )
   {
      this.hasChanges = hasChanges;
      return this;
   }

   public boolean shouldSkip()
   {
      return shouldSkip;
   }

   public DiskState setShouldSkip( boolean shouldSkip )
   {
      this.shouldSkip = shouldSkip;
      return this;
   }

   public boolean isProcessed()
   {
      return isProcessed;
   }

   public DiskState setProcessed( boolean isProcessed )
   {
      this.isProcessed = isProcessed;
      return this;
   }

   public DiffBaseAction getBaseAction()
   {
      return baseAction;
   }

   public DiskState setBaseAction( DiffBaseAction action )
   {
      this.baseAction = action;
      return this;
   }

   /**
    * Creates and stores a random UUID string the first time it is called with no id set, so later
    * calls return the same value; for example, a first call yields some id X and every later call
    * yields X again until setBaseId changes it.
    */
   public String getBaseId()
   {
      if ( null == baseId )
      {
         baseId = UUID.randomUUID().toString();
      }

      return baseId;
   }

   /**
    * Passing null clears the id, so the next getBaseId call generates a new random one.
    */
   public DiskState setBaseId( String baseId )
   {
      this.baseId = baseId;
      return this;
   }

   /**
    * Returns the raw field without generating one, so a null result shows that no base id has been
    * set or generated yet.
    */
   public String getOriginalBaseId()
   {
      return baseId;
   }

   public String getControllerType()
   {
      return controllerType;
   }

   public DiskState setControllerType( String controllerType )
   {
      this.controllerType = controllerType;
      return this;
   }

   public boolean shouldSkipInitialCbt()
   {
      return shouldSkipInitialCbt;
   }

   public DiskState setShouldSkipInitialCbt( boolean shouldSkipInitialCbt )
   {
      this.shouldSkipInitialCbt = shouldSkipInitialCbt;
      return this;
   }

   public Integer getSectorSize()
   {
       return sectorSize;
   }

   public DiskState setSectorSize(Integer sectorSize)
   {
       this.sectorSize = sectorSize;
       return this;
   }

   /**
    * Reads the baseId field directly rather than through getBaseId, so logging a disk never
    * creates an id as a side effect.
    */
   @Override
   public String toString()
   {
      return "DiskState{" + "uuid='" + uuid + '\'' + ", capacity=" + capacity + ", fullCapacity=" + fullCapacity

         + ", count=" + count + ", fullCount=" + fullCount + ", sourceBase='" + sourceBase
         + '\'' + ", sourceCurrent='" + sourceCurrent + '\'' + ", targetBase='" + targetBase + '\''
         + ", targetCurrent='" + targetCurrent + '\'' + ", label=\'" + label + '\''

         + ", tag=" + tag

         + ", nextSector=" + nextSector + ", hasChanges=" + hasChanges

         + ", shouldSkip=" + shouldSkip + ", isProcessed=" + isProcessed

         + ", controllerType='" + controllerType + '\''

         + ", baseAction=" + baseAction

         + ", baseId='" + baseId + '\''

         + ", sectorSize='" + sectorSize + '\''

         + '}';
   }
}
