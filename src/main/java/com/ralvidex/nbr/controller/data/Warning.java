/*
 * Accumulates one warning's detail entries, an occurrence count and an online flag.
 */
package com.ralvidex.nbr.controller.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class Warning implements Serializable {

	private static final long serialVersionUID = 5820327932009499641L;

	private boolean online = false;

	/**
	 * Starts empty; addDetail appends in call order and getDetails returns this same list.
	 */
	private List<ExtendedInfo> details = new ArrayList<>();

	/**
	 * getCount returns this counter itself, so callers can change it directly.
	 */
	private AtomicInteger count = new AtomicInteger(0);

	public List<ExtendedInfo> getDetails() {
		return details;
	}

	public void addDetail(ExtendedInfo detail) {
		details.add(detail);
	}

	public AtomicInteger getCount() {
		return count;
	}

	public void addCount(Integer amount) {
		// A null amount is treated as 0, leaving the count unchanged.
		if (Objects.isNull(amount)) {
			amount = 0;
		}
		this.count.addAndGet(amount);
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
