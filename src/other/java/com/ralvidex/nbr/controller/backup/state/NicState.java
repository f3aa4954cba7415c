/*
 * Holds the name, MAC address and private and public IP of one network interface as plain mutable
 * fields.
 */
package com.ralvidex.nbr.controller.backup.state;

public class NicState {

	protected String name;
	protected String mac;
	protected String privateIp;
	protected String publicIp;

	/**
	 * Only the name is set here; mac and both IPs stay null until their setters run, and each
	 * setter returns this so calls can be chained.
	 */
	public NicState(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public NicState setName(String name) {
		this.name = name;
		return this;
	}

	public String getMac() {
		return mac;
	}

	public NicState setMac(String mac) {
		this.mac = mac;
		return this;
	}

	public String getPrivateIp() {
		return privateIp;
	}

	public NicState setPrivateIp(String privateIp) {
		this.privateIp = privateIp;
		return this;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public NicState setPublicIp(String publicIp) {
		this.publicIp = publicIp;
		return this;
	}

}
