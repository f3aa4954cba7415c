/*
 * Holds one iSCSI target as built by FlrSessionHandler: id, label, name and capacity, plus the
 * partitions and original-to-patched mappings added to it. Setters and adders return this, so
 * calls can be chained.
 */
package com.ralvidex.nbr.controller.backup.flr.remote;

import java.util.ArrayList;
import java.util.UUID;

public class IscsiTarget
{
    /**
     * Random by default; the four-argument constructor replaces it with the given id.
     */
    private String uuid = UUID.randomUUID().toString();
    private String label;
    private String name;
    private long capacity;
    private ArrayList<Partition> partitions = new ArrayList<>();
    private ArrayList<Mapping> mappings = new ArrayList<>();

    /**
     * capacity is unboxed, so passing null throws NullPointerException.
     */
    public IscsiTarget( final String id, final String label, final String target, final Long capacity)
    {
        this.uuid = id;
        this.label = label;
        this.name = target;
        this.capacity = capacity;
    }

    /**
     * Sets only the name, with capacity 0; the label stays null.
     */
    public IscsiTarget( final String id, final String target)
    {
        this.name = target;
        this.capacity = 0L;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String getLabel()
    {
        return label;
    }

    public String getName()
    {
        return name;
    }

    public IscsiTarget setTarget( final String target)
    {
        this.name = target;
        return this;
    }

    public long getCapacity()
    {
        return capacity;
    }

    public IscsiTarget setCapacity( final Long capacity)
    {
        this.capacity = capacity;
        return this;
    }

    public ArrayList<Partition> getPartitions()
    {
        return partitions;
    }

    public IscsiTarget addPartition( final Partition partition)
    {
        partitions.add( partition);
        return this;
    }

    /**
     * Linear search by partition uuid that returns the first match or null. Partition uuids are
     * random per instance, so only a uuid read from getPartitions can match.
     */
    public Partition getPartition( final String uuid)
    {
        for( int i = 0; i < partitions.size(); i++)
        {
            if( partitions.get( i).getUuid().equals( uuid))
            {
                return partitions.get( i);
            }
        }

        return null;
    }

    /**
     * One original and patched string pair, as received in a target hint's mapping.
     */
    public static class Mapping
    {
        private String original;
        private String patched;

        public Mapping( final String original, final String patched)
        {
            this.original = original;
            this.patched = patched;
        }

        public String getOriginal()
        {
            return original;
        }

        public String getPatched()
        {
            return patched;
        }
    }

    public ArrayList<Mapping> getMappings()
    {
        return mappings;
    }

    public IscsiTarget addMapping( final Mapping mapping)
    {
        mappings.add( mapping);
        return this;
    }
}
