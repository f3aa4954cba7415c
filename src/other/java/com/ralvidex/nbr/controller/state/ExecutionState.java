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

/**
 * State of one job execution: all known disks plus the subset handled in this run, both keyed by
 * disk uuid.
 */
public abstract class ExecutionState<T extends DiskState>
{
    /*
        Execution state properties
     */

    // All known disks
    protected HashMap<String, T> disks;
    // Disks of the current execution
    protected HashMap<String, T> disksCurrent;

    // Step of the script executor
    protected int step = -1;

    // Remote call sequence number
    protected int remoteCallIndex;

    // Set on first launch
    protected boolean isFirstRun;

    // Disk mapping completed
    protected boolean isMappingCompleted;

    // Whether in/out connections should be built reversed
    protected boolean useReverseConnection;

    // CBT block size for the previous checkpoint
    protected Integer previousBlockSize;

    // CBT block size for the current checkpoint
    protected Integer currentBlockSize;

    // Running job support
    protected transient String recoveryPoint;
    /**
     * Transient fields are skipped by Java serialization, so they come back null after
     * deserialization. stateInfo then also loses the value set in the constructor.
     */
    protected transient String rollbackPoint;
    protected DateTime createdSnapshotTime;
    protected transient UnfinishedJobStateInfoImpl stateInfo;

    // Allow retain compression
    protected boolean allowRetainCompression;

    // Store previous RP name
    protected String previousRecoveryPoint;

    /*
        Base constructor
     */

    public ExecutionState()
    {
        disks = new HashMap<String, T>();
        disksCurrent = new HashMap<String, T>();

        // Every new state starts with job state RUNNING, so dataTransferStarted() can call
        // stateInfo without a null check.
        stateInfo = new UnfinishedJobStateInfoImpl(Job.JobState.RUNNING);
    }

    /*
        Template to produce new disk object
     */

    public abstract T newDisk();

    /*
        Get / set disks
     */

    public HashMap<String, T> getDisksState()
    {
        return disks;
    }

    public void setDisksState(HashMap<String, T> value)
    {
        disks = value;
    }

    public void addDiskState(T disk)
    {
        // The key is the disk's current uuid. Adding another disk with the same uuid replaces the
        // earlier entry, and changing the uuid afterwards leaves the disk under its old key.
        disks.put(disk.getUuid(), disk);
    }

    /**
     * Unchecked cast: a value of the wrong type is only detected later, when the entry is read
     * back as T.
     */
    public void setDiskState(String uuid, Object disk)
    {
        disks.put(uuid, (T) disk);
    }

    public HashMap<String, T> getCurrentDisksState()
    {
        return disksCurrent;
    }

    /**
     * Returns a new list, so sorting does not reorder the map. The list is left in HashMap
     * iteration order when it has one element or any label is null or empty.
     */
    public List<DiskState> getSortedbyLabelCurrentDisksState() {

        LinkedList<DiskState> diskStates = new LinkedList<>();
        for(T disk:disksCurrent.values()) {
            diskStates.add(disk);
        }

        if(diskStates.size() == 1) {
            return diskStates;
        }

        // if diskState label is empty, sort does not work.
        for(DiskState disk: diskStates) {
            // A single disk with no label returns the whole list unsorted, so the caller cannot
            // assume label order.
            if(disk.getLabel() == null || disk.getLabel().isEmpty()) {
                return diskStates;
            }
        }

        // Seems all diskStates label is not empty, so we can sort.
        diskStates.sort(new Comparator<DiskState>()
        {
            @Override
            public int compare(DiskState d1, DiskState d2)
            {
                // d1.getLabel() and d2.getLabel() is not null
                return Collator.getInstance().compare(d1.getLabel(), d2.getLabel());
            }
        });

        return diskStates;

    }

    public void setCurrentDisksState(HashMap<String, T> value)
    {
        disksCurrent = value;
    }

    public void addCurrentDisk(T disk)
    {
        disksCurrent.put(disk.getUuid(), disk);
    }

    public void setCurrentDisk(String uuid, Object disk)
    {
        disksCurrent.put(uuid, (T) disk);
    }

    public int countCurrentDisksToProcess()
    {
        int disksToProcess = 0;

        for (T disk : disksCurrent.values()) {
            // Skipped disks are excluded from this count, even when they have not been processed.
            if (false == disk.shouldSkip()) {
                ++disksToProcess;
            }
        }

        return disksToProcess;
    }

    public int countCurrentDisksToRebuild()
    {
        int disksToRebuild = 0;

        for (T disk : disksCurrent.values()) {
            if (DiskState.DiffBaseAction.REBUILD == disk.getBaseAction()) {
                ++disksToRebuild;
            }
        }

        return disksToRebuild;
    }

    public boolean hasCurrentDisksToProcess()
    {
        for (T disk : disksCurrent.values()) {
            // True while at least one non-skipped disk still needs processing; an empty map gives
            // false.
            if (false == disk.shouldSkip() && false == disk.isProcessed()) {
                return true;
            }
        }

        return false;
    }

    /*
        Get last step of script executor
     */

    public int getStep()
    {
        return step;
    }

    /*
        Set current step of script executor
     */

    public void setStep(int value)
    {
        step = value;
    }

    public boolean dataTransferStarted()
    {
        return stateInfo.dataTransferStarted();
    }

    /*
        Get remote call sequence number
     */

    public int nextRemoteCallIndex()
    {
        // Post-increment: returns the current value and then advances it, so the first call after
        // setRemoteCallIndex(n) returns n.
        return remoteCallIndex++;
    }

    /*
        Set remote call sequence number
     */

    public void setRemoteCallIndex(int value)
    {
        remoteCallIndex = value;
    }

    /*
        Shows if this job execution is fresh
     */

    public boolean isFirstRun()
    {
        return isFirstRun;
    }

    /**
     * Marking a first run also turns on retain compression; calling
     * setAllowRetainCompression(false) after this is what turns it back off.
     */
    public void setFirstRun()
    {
        isFirstRun = true;
        allowRetainCompression = true;
    }

    /*
        Shows whether disk mapping is completed at the moment
     */

    public boolean isMappingCompleted()
    {
        return isMappingCompleted;
    }

    public void setMappingCompleted()
    {
        isMappingCompleted = true;
    }

    /*
        Shows whether in/out connections should be build reversed
     */

    public boolean shouldReverseConnect()
    {
        return useReverseConnection;
    }

    /*
        Toggle reverse connect mode for the current execution
     */

    public void setReverseConnect(boolean value)
    {
        useReverseConnection = value;
    }

    /*
        Record id on which CBT can seek for changes
     */

    public String getRecoveryPoint()
    {
        return recoveryPoint;
    }

    /*
        Set record id on which CBT can seek for changes
     */

    public void setRecoveryPoint(String value)
    {
        recoveryPoint = value;
    }

    /*
        Snapshot used to rollback VM state changes or move changes
     */

    public String getRollbackPoint()
    {
        return rollbackPoint;
    }

    /*
        Set rollback snapshot used to handle VM state changes
     */

    public void setRollbackPoint(String value)
    {
        rollbackPoint = value;
    }

    /*
        Get job detailed info
     */

    public UnfinishedJobStateInfoImpl getStateInfo()
    {
        return stateInfo;
    }

    /*
        Set job detailed info
     */

    public void setStateInfo(UnfinishedJobStateInfoImpl value)
    {
        stateInfo = value;
    }

    /*
        Allow retain compression between agents
     */

    public boolean allowRetainCompression()
    {
        return allowRetainCompression;
    }

    public void setAllowRetainCompression(boolean allow)
    {
        allowRetainCompression = allow;
    }

    /*
        Previous recovery point
     */

    public String getPreviousRecoveryPoint()
    {
        return previousRecoveryPoint;
    }

    public void setPreviousRecoveryPoint(String value)
    {
        previousRecoveryPoint = value;
    }

    /*
        Save/get CBT block size for the previous checkpoint
     */

    public Integer getPreviousBlockSize()
    {
        return previousBlockSize;
    }

    public void setPreviousBlockSize(Integer value)
    {
        previousBlockSize = value;

        PluginInfoService service = PluginInfoService.getService();
        // Every call to these setters writes a debug log line, including when the value is null.
        service.debug(PluginInfoService.Component.GENERAL, "Previous block size is: " + value);
    }

    /*
        Save/get CBT block size for the checkpoint in work
     */

    public Integer getCurrentBlockSize()
    {
        return currentBlockSize;
    }

    public void setCurrentBlockSize(Integer value)
    {
        currentBlockSize = value;

        PluginInfoService service = PluginInfoService.getService();
        service.debug(PluginInfoService.Component.GENERAL, "Current block size is: " + value);
    }

    // XXX: Assume sector size does not change
    public int getCurrentSectorSize()
    {
        return DataUtils.getDefaultSectorSize();
    }

    public Integer getCurrentMaxBlockSectors()
    {
        // Integer division: with a 65536-byte block and 512-byte sectors this gives 128. It throws
        // NullPointerException when currentBlockSize was never set, because the Integer is
        // unboxed.
        return getCurrentBlockSize() / getCurrentSectorSize();
    }

    // Use the base disk file only if CBT block size is the same
    public boolean canUseBaseFile()
    {
        return !isBlockSizeChanged();
    }

    public boolean isBlockSizeChanged()
    {
        // A missing size on either side counts as the default block size, so null against an
        // explicit default-sized value is not treated as a change.
        int currentBlockSizeValue = (null == currentBlockSize) ? DataUtils.getDefaultBlockSize() : currentBlockSize;
        int previousBlockSizeValue = (null == previousBlockSize) ? DataUtils.getDefaultBlockSize() : previousBlockSize;
        return (previousBlockSizeValue != currentBlockSizeValue);
    }

    public DateTime getCreatedSnapshotTime() {
        return createdSnapshotTime;
    }

    public void setCreatedSnapshotTime(DateTime createdSnapshotTime) {
        this.createdSnapshotTime = createdSnapshotTime;
    }

    /*
        Execution state serialization
     */

    @Override
    public String toString()
    {
        return "ExecutionState{" +
                "disks=" + disks +
                ", disksCurrent=" + disksCurrent +
                ", step=" + step +
                ", remoteCallIndex=" + remoteCallIndex +
                ", isFirstRun=" + isFirstRun +
                ", isMappingCompleted=" + isMappingCompleted +
                ", useReverseConnection=" + useReverseConnection +
                ", previousBlockSize=" + previousBlockSize +
                ", currentBlockSize=" + currentBlockSize +
                ", recoveryPoint='" + recoveryPoint + '\'' +
                ", rollbackPoint='" + rollbackPoint + '\'' +
                ", createdSnapshotTime='" + createdSnapshotTime + '\'' +
                ", stateInfo=" + stateInfo +
                '}';
    }
}
