/*
 * Serializable description of one error occurrence: source object, internal id, time, location,
 * system error code and description text. Setters return this for chaining. Equality and hashing
 * use every field except the error description, so two infos that differ only in description count
 * as the same entry in sets and map keys, while toString still prints the description.
 */
package com.ralvidex.nbr.controller.data;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.DateTime;

public class ExtendedInfo implements Serializable {
	private static final long serialVersionUID = -5722828840001202646L;
	private String sourceObject;
	private String internalId;
	/**
	 * Joda DateTime equality also compares chronology, so the same instant in two time zones makes
	 * two infos unequal.
	 */
	private DateTime dateTime;
	private String location;
	private String systemErrorCode;
	private String errorDescription;

	public ExtendedInfo() {
	}

	public String getSourceObject() {
		return sourceObject;
	}

	public ExtendedInfo setSourceObject(final String sourceObject) {
		this.sourceObject = sourceObject;
		return this;
	}

	public String getInternalId() {
		return internalId;
	}

	public ExtendedInfo setInternalId(final String internalId) {
		this.internalId = internalId;
		return this;
	}

	public DateTime getDateTime() {
		return dateTime;
	}

	public ExtendedInfo setDateTime(final DateTime dateTime) {
		this.dateTime = dateTime;
		return this;
	}

	public String getLocation() {
		return location;
	}

	public ExtendedInfo setLocation(final String location) {
		this.location = location;
		return this;
	}

	public String getSystemErrorCode() {
		return systemErrorCode;
	}

	public ExtendedInfo setSystemErrorCode(final String systemErrorCode) {
		this.systemErrorCode = systemErrorCode;
		return this;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public ExtendedInfo setErrorDescription(final String errorDescription) {
		this.errorDescription = errorDescription;
		return this;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		// Comparing exact classes means an instance of a subclass is never equal to an
		// ExtendedInfo.
		if (o == null || getClass() != o.getClass()) return false;

		final ExtendedInfo that = (ExtendedInfo) o;

		return Objects.equals(sourceObject, that.sourceObject) &&
				Objects.equals(internalId, that.internalId) &&
				Objects.equals(dateTime, that.dateTime) &&
				Objects.equals(location, that.location) &&
				Objects.equals(systemErrorCode, that.systemErrorCode);
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, keeping equal objects on equal hash codes.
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
				", errorDescription='" + errorDescription + '\'' +
				'}';
	}
}
