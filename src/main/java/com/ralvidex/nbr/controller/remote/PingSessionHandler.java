/*
 * Gathers what one status exchange with a remote node reports. The accepted and completed
 * callbacks record availability, version, identifiers, optional fields and a capability set
 * decoded from the status, and addCertificates keeps the first certificate that can be
 * fingerprinted. Candidate addresses are registered beforehand with registerHost, grouped under a
 * host key, and each starts unmeasured. completed then copies ping averages onto the matching
 * addresses, and getHostMetric picks the fastest one. registerHost must therefore run before
 * completed, or the round-trip times are never filled in.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.utils.HashUtils;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;

public class PingSessionHandler extends ExtendedIoHandler implements ICertifcateAware {

	/**
	 * One candidate address for a host key, with its measured round-trip time.
	 */
	public static class HostRecord {

		private String host;
		private int rtt;

		HostRecord(String host) {
			this.host = host;
			// Integer.MAX_VALUE marks an address with no ping result, so any measured record beats
			// it in getHostMetric.
			this.rtt = Integer.MAX_VALUE;
		}

		public String getAddress() {
			return host;
		}

		public int getRtt() {
			return rtt;
		}

		public void setRtt(int rtt) {
			this.rtt = rtt;
		}
	}

	private boolean available;
	private String uuid;
	private String biosUuid;
	private String version;
	private String fingerprint;
	private CapabilityInfo capabilities;
	/**
	 * A key added through the one-argument registerHost maps to an empty list.
	 */
	private HashMap<String, ArrayList<HostRecord>> hosts = new HashMap<>();
	private X509Certificate certificate;
	private String responseDetails;
	private String javaTransporterVersion;

	public PingSessionHandler(String id) {
		super(id);
	}

	public boolean isAvailable() {
		return available;
	}

	public String getUuid() {
		return uuid;
	}

	public String getBiosUuid() {
		return biosUuid;
	}

	public String getVersion() {
		return version;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public CapabilityInfo getCapabilities() {
		return capabilities;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public String getResponseDetails() {
		return responseDetails;
	}

	public String getJavaTransporterVersion() {
		return javaTransporterVersion;
	}

	/**
	 * Returns null for an unknown key and for a key with an empty list. On a tie the earlier
	 * record wins, because <= skips later equals: with rtts [MAX, 12, 12], the first record is
	 * taken, then replaced by the second (MAX <= 12 is false), and the third is skipped (12 <=
	 * 12).
	 */
	public HostRecord getHostMetric(String host) {
		if (false == hosts.containsKey(host)) {
			return null;
		}
		HostRecord best = null;
		ArrayList<HostRecord> metrics = hosts.get(host);
		for (HostRecord record : metrics) {
			if (null != best && best.getRtt() <= record.getRtt()) {
				continue;
			}
			best = record;
		}
		return best;
	}

	/**
	 * Duplicate addresses are not merged, so registering one twice yields two records, and ping
	 * stats update both.
	 */
	public void registerHost(String host, String address) {
		if (false == hosts.containsKey(host)) {
			hosts.put(host, new ArrayList<HostRecord>());
		}
		hosts.get(host).add(new HostRecord(address));

	}

	/**
	 * Only ensures the key exists, and getHostMetric returns null for it until an address is
	 * added.
	 */
	public void registerHost(String host) {
		if (false == hosts.containsKey(host)) {
			hosts.put(host, new ArrayList<HostRecord>());
		}
	}

	@Override
	public void accepted(PrimaryProtocol.Status status) throws ActionException {
		super.accepted(status);
		// Marks the node reachable without touching any reported field.
		available = true;
	}

	@Override
	public void completed(PrimaryProtocol.Status status) throws ActionException {
		super.completed(status);
		available = true;
		version = status.getVersion();
		uuid = status.getUuid();
		responseDetails = status.getResponseDetails();
		// Fields guarded by has-checks keep their value from an earlier call when this status
		// omits them.
		if (status.hasBiosUuid()) {
			biosUuid = status.getBiosUuid();
		}
		if (status.hasJava()) {
			javaTransporterVersion = status.getJava().getVersion();
		}
		if (status.hasPing()) {
			PrimaryProtocol.Status.PingStats ping = status.getPing();
			for (int i = 0; i < ping.getStatsCount(); i++) {
				PrimaryProtocol.Status.PingStats.HostStat stat = ping.getStats(i);
				// Each stat is matched against every record under every key, so an address
				// registered under several keys gets the same average, and stats with no matching
				// address are dropped.
				for (ArrayList<HostRecord> metrics : hosts.values()) {
					for (HostRecord record : metrics) {
						if (record.getAddress().equals(stat.getHost())) {
							record.setRtt(stat.getAverage());
						}
					}
				}
			}
		}
		// A fresh object replaces the old one only when capabilities are listed; an empty list
		// leaves the previous value, possibly null.
		if (status.getCapabilitiesCount() > 0) {
			capabilities = new CapabilityInfo();
			for (PrimaryProtocol.Status.Capability cap : status.getCapabilitiesList()) {
				switch (cap) {
				case AWS_S3:
					capabilities.setAwsS3Support(true);
					break;
				case HPE_CATALYST:
					capabilities.setHpeStoreOnceCatalystSupport(true);
					break;
				case ENCRYPTED_REPOSITORY:
					capabilities.setRepositoryEncryptionSupport(true);
					break;
				case CIFS_REPOSITORY:
					capabilities.setCifsShareSupport(true);
					break;
				case LINUX_OS:
					capabilities.setOs("Linux");
					break;
				case WINDOWS_OS:
					capabilities.setOs("Windows");
					break;
				case LOCAL_REPOSITORY:
					capabilities.setRepositoryManagementSupport(true);
					break;
				case NFS_REPOSITORY:
					capabilities.setNfsShareSupport(true);
					break;
				// Both versioned entries set the same pre-5.5 flag.
				case VMWARE_VDDK60:
				case VMWARE_VDDK67:
					capabilities.setVmwarevSpherePre55Support(true);
					break;
				case VMWARE_VDDK:
					capabilities.setVmwarevSphereSupport(true);
					break;
				case FLR_LINUX:
					capabilities.setLinuxGuestsRecoverySupport(true);
					break;
				case FLR_WINDOWS:
					capabilities.setWindowsGuestsRecoverySupport(true);
					break;
				case FLASH_BOOT:
					capabilities.setFlashVmBootSupport(true);
					break;
				// This one capability enables two separate flags.
				case RAW_HOT_ADD:
					capabilities.setAwsEc2Support(true);
					capabilities.setNutanixSupport(true);
					break;
				case HYPERV_HOT_ADD:
					capabilities.setMsHypervSupport(true);
					break;
				case JAVA_TRANSPORTER:
					capabilities.setSaaSRepositorySupport(true);
					break;
				case OLR_AD:
				case OLR_EXCHANGE:
					capabilities.setOlrSupport(true);
					break;
				case PROXY_CONNECT:
					capabilities.setDirectConnectSupport(true);
					break;
				case AZURE_BLOB:
					capabilities.setAzureBlobSupport(true);
					break;
				// setOs returns the capability object, so this chain sets the OS to Linux and also
				// sets the FreeBSD flag. When several OS entries arrive, the last one wins.
				case FREEBSD_OS:
					capabilities.setOs("Linux").setFreeBsd(true);
					break;
				case EXECUTE_COMMAND:
					capabilities.setExecuteCommandSupport(true);
					break;
				case TAPE_DEVICES:
					capabilities.setTapeManagementSupport(true);
					break;
				case AIX_OS:
					capabilities.setOs("Aix");
					break;
				case BOTTLENECK_DETECTION:
					capabilities.setSupportsBottleneckDetection(true);
					break;
				// Capabilities without a case are ignored.
				default:
					break;
				}
			}
		}
	}

	@Override
	public void addCertificates(X509Certificate[] certificates) {
		// The loop stops once a fingerprint is set, so only the first certificate that encodes and
		// hashes without error is kept. Any later call does nothing, and a failing certificate
		// just moves on to the next.
		for (int i = 0; null == fingerprint && i < certificates.length; i++) {
			try {
				byte[] encoded = certificates[i].getEncoded();
				if (null != encoded) {
					fingerprint = HashUtils.fingerprint(encoded, HashUtils.FingerprintType.TRANSPORTER);
					certificate = certificates[i];
				}
			} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
				// ignore
			}
		}
	}

}
