/*
 * Serializable value describing one occurrence behind a warning: source object, internal ID, time,
 * location and a system error code. Each setter returns this, so a detail can be built in one
 * expression such as new ExtendedInfo().setSourceObject(s).setLocation(l). equals and hashCode
 * cover all five fields and tolerate nulls, so two details are equal only when every field
 * matches.
 */
package com.ralvidex.nbr.controller.data;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.DateTime;

public class ExtendedInfo implements Serializable {

    private static final long serialVersionUID = -5722828840001202646L;

    private String sourceObject;
    private String internalId;
    private DateTime dateTime;
    private String location;
    private String systemErrorCode;


    public String getSourceObject() {
        return sourceObject;
    }

    public ExtendedInfo setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
        return this;
    }

    public String getInternalId() {
        return internalId;
    }

    public ExtendedInfo setInternalId(String internalId) {
        this.internalId = internalId;
        return this;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public ExtendedInfo setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public ExtendedInfo setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getSystemErrorCode() {
        return systemErrorCode;
    }

    public ExtendedInfo setSystemErrorCode(String systemErrorCode) {
        this.systemErrorCode = systemErrorCode;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ExtendedInfo, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        ExtendedInfo that = (ExtendedInfo) o;
        // Objects.equals treats two nulls as equal, so two freshly built, empty instances compare
        // equal.
        return Objects.equals(sourceObject, that.sourceObject) &&
                Objects.equals(internalId, that.internalId) &&
                Objects.equals(dateTime, that.dateTime) &&
                Objects.equals(location, that.location) &&
                Objects.equals(systemErrorCode, that.systemErrorCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, keeping equal objects on equal hashes;
        // since every setter mutates these fields, changing an instance after putting it in a
        // hash-based collection makes it unfindable there.
        return Objects.hash(sourceObject, internalId, dateTime, location, systemErrorCode);
    }

    @Override
    public String toString() {
        return "ExtendedInfo{" +
                "sourceObject='" + sourceObject + '\'' +
                ", internalId='" + internalId + '\'' +
                ", dateTime=" + dateTime +
                ", location='" + location + '\'' +
                ", systemErrorCode='" + systemErrorCode + '\'' +
                '}';
    }
}
