/*
 * Mutable holder of one network interface's name, MAC and private and public IP as strings; each
 * setter returns this so calls chain, as in new NicState("eth0").setMac(m).setPrivateIp(ip).
 */
package com.ralvidex.nbr.controller.backup.state;

public class NicState {
	protected String name;
	protected String mac;
	protected String privateIp;
	protected String publicIp;

	/**
	 * Only the name is set here; the other fields stay null until their setters run.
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

	@Override
	public String toString() {
		// Null fields print as the text null inside the quotes.
		return "NicState{" +
				"name='" + name + '\'' +
				", mac='" + mac + '\'' +
				", privateIp='" + privateIp + '\'' +
				", publicIp='" + publicIp + '\'' +
				'}';
	}
}
