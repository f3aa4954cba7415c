/*
 * Accumulates what is known about one warning: a list of ExtendedInfo details, a running count and
 * an online flag. The count is an AtomicInteger, so separate addCount calls add up without lost
 * updates; details and count are independent, so the count need not match the number of details.
 */
package com.ralvidex.nbr.controller.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class Warning implements Serializable {

    private static final long serialVersionUID = 5820327932009499641L;

    private List<ExtendedInfo> details;
    private AtomicInteger count;
    private boolean online = false;

    public Warning() {
        details = new ArrayList<>();
        count =  new AtomicInteger(0);
    }

    public List<ExtendedInfo> getDetails() {
        return details;
    }

    /**
     * Appends one detail without checking for duplicates or null.
     */
    public void addDetail(ExtendedInfo details) {
        this.details.add(details);
    }

    /**
     * Returns the live counter, so a caller can change the count directly through it.
     */
    public AtomicInteger getCount() {
        return count;
    }

    /**
     * A null argument is treated as zero, e.g. with a count of 2, addCount(null) leaves 2 and
     * addCount(3) gives 5; negative values lower the count.
     */
    public void addCount(Integer count) {
        if (Objects.isNull(count)) {
            count = 0;
        }
        this.count.addAndGet(count);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "Warning{" +
                "details=" + details +
                ", count=" + count +
                ", online=" + online +
                '}';
    }
}
