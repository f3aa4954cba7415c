package com.ralvidex.nbr.controller.state;

import java.util.UUID;

/**
 * Per-disk state kept between executions of a job; concrete subclasses are produced by
 * ExecutionState.newDisk(). Every setter returns this so calls can be chained.
 */
public abstract class DiskState
{
    // Diff base update modes
    public enum DiffBaseAction
    {
        /**
         * Default for a new disk; countCurrentDisksToRebuild counts only REBUILD, so any other
         * value leaves a disk out of that count.
         */
        NONE,
        USE,
        REBUILD,
        DISCARD,
    }

    /*
        Disk properties
     */

    // Disk UUID
    protected String uuid;

    // Disk capacity in bytes
    protected long capacity;

    /**
     * Not written by any other member here and not included in toString(), so it won't show up in
     * logged state.
     */
    protected long count;

    // Source disk base file name
    protected String sourceBase;

    // Source disk current file name or snapshot id
    protected String sourceCurrent;

    // Destination disk base file name
    protected String targetBase;

    // Destination disk current file name or snapshot id
    protected String targetCurrent;

    // Disk label
    protected String label;

    // Disk source file tag
    protected int tag = -1;

    // Current CBT sector to process
    protected long nextSector;

    // True if disk has changes
    protected boolean hasChanges;

    // True if disk should be skipped
    protected boolean shouldSkip;

    // Set to true when disk has been processed
    protected boolean isProcessed;

    // Controller type (type of hypervisor)
    protected String controllerType;

    // Diff base update mode
    protected DiffBaseAction baseAction = DiffBaseAction.NONE;

    // Base id, a random UUID is generated on first access if not set
    protected String baseId;

    // Should we skip the initial CBT
    protected boolean shouldSkipInitialCbt;

    /*
        Disk properties accessors
     */

    public String getUuid()
    {
        return uuid;
    }

    public DiskState setUuid(String value)
    {
        uuid = value;
        return this;
    }

    public String getLabel()
    {
        return label;
    }

    public DiskState setLabel(String value)
    {
        label = value;
        return this;
    }

    public long getCapacity()
    {
        return capacity;
    }

    public DiskState setCapacity(long value)
    {
        capacity = value;
        return this;
    }

    public long getCount() {
        return count;
    }

    public DiskState setCount(long count) {
        this.count = count;
        return this;
    }

    public String getSourceBase()
    {
        return sourceBase;
    }

    public DiskState setSourceBase(String value)
    {
        sourceBase = value;
        return this;
    }

    public String getSourceCurrent()
    {
        return sourceCurrent;
    }

    public DiskState setSourceCurrent(String value)
    {
        sourceCurrent = value;
        return this;
    }

    public String getTargetBase()
    {
        return targetBase;
    }

    public DiskState setTargetBase(String value)
    {
        targetBase = value;
        return this;
    }

    public String getTargetCurrent()
    {
        return targetCurrent;
    }

    public DiskState setTargetCurrent(String value)
    {
        targetCurrent = value;
        return this;
    }

    public long getNextSector()
    {
        return nextSector;
    }

    public DiskState setNextSector(long value)
    {
        nextSector = value;
        return this;
    }

    public int getTag()
    {
        return tag;
    }

    public DiskState setTag(int value)
    {
        tag = value;
        return this;
    }

    public boolean hasChanges()
    {
        return hasChanges;
    }

    public DiskState setHasChanges(boolean value)
    {
        hasChanges = value;
        return this;
    }

    public boolean shouldSkip()
    {
        return shouldSkip;
    }

    public DiskState setShouldSkip(boolean value)
    {
        shouldSkip = value;
        return this;
    }

    public boolean isProcessed()
    {
        return isProcessed;
    }

    public DiskState setProcessed(boolean value)
    {
        isProcessed = value;
        return this;
    }

    public DiffBaseAction getBaseAction()
    {
        return baseAction;
    }

    public DiskState setBaseAction(DiffBaseAction value)
    {
        baseAction = value;
        return this;
    }

    public String getBaseId()
    {
        // Lazy generation makes the first call fix the id; later calls return that same value
        // until setBaseId replaces it. Passing null to setBaseId causes a new random id on the
        // next read.
        if (null == baseId) {
            baseId = UUID.randomUUID().toString();
        }

        return baseId;
    }

    public DiskState setBaseId(String value)
    {
        baseId = value;
        return this;
    }

    public String getControllerType()
    {
        return controllerType;
    }

    public DiskState setControllerType(String value)
    {
        controllerType = value;
        return this;
    }

    /**
     * Defaults to false; it is not included in toString(), so logs won't show it.
     */
    public boolean shouldSkipInitialCbt() {
        return shouldSkipInitialCbt;
    }

    public DiskState setShouldSkipInitialCbt(boolean shouldSkipInitialCbt) {
        this.shouldSkipInitialCbt = shouldSkipInitialCbt;
        return this;
    }

    /*
        Disk properties serialization
     */

    @Override
    public String toString()
    {
        // Prints baseId straight from the field, so it shows null until getBaseId has generated
        // one.
        return "DiskState{" +
                "uuid='" + uuid + '\'' +
                ", capacity=" + capacity +
                ", sourceBase='" + sourceBase + '\'' +
                ", sourceCurrent='" + sourceCurrent + '\'' +
                ", targetBase='" + targetBase + '\'' +
                ", targetCurrent='" + targetCurrent + '\'' +
                ", label='" + label + '\'' +
                ", tag=" + tag +
                ", nextSector=" + nextSector +
                ", hasChanges=" + hasChanges +
                ", shouldSkip=" + shouldSkip +
                ", isProcessed=" + isProcessed +
                ", controllerType='" + controllerType + '\'' +
                ", baseAction=" + baseAction +
                ", baseId='" + baseId + '\'' +
                '}';
    }
}
