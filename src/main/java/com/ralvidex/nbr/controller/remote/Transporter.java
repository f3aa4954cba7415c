/*
 * Wraps a node's host info and passes most getters straight through to it. getHost is the
 * exception: it returns an address chosen later through setPreferedAddress when one is set.
 * isSameTransporter and sign build on this, comparing the effective address and port, and signing
 * outgoing request builders with the info's key.
 */
package com.ralvidex.nbr.controller.remote;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.utils.ProtobufRequestUtils;

public class Transporter {
	protected TransporterHostInfo info;
	/**
	 * Null until setPreferedAddress is called, and then it overrides the info host in getHost and
	 * isSameTransporter.
	 */
	protected String preferedAddress;

	public Transporter(TransporterHostInfo info) {
		this.info = info;
	}

	public TransporterHostInfo getInfo() {
		return info;
	}

    public String getName() {
        return info.getName();
    }

	public String getHost() {
		if (null != preferedAddress) {
			return preferedAddress;
		}
		return info.getHost();
	}

	public boolean isRemoteResolution() {
		return info.isRemoteResolution();
	}

	public Integer getPort() {
		return info.getPort();
	}

	public Integer getInternalPort() {
		return info.getInternalPort();
	}

	public String getInternalIp() {
		return info.getInternalIp();
	}

	public int getDataPortRangeStart() {
		return info.getDataPortRangeStart();
	}

	public int getDataPortRangeEnd() {
		return info.getDataPortRangeEnd();
	}

	public String getUsername() {
		return info.getUsername();
	}

	public String getPassword() {
		return info.getPassword();
	}

	public char[] getPrivateKey() {
		return info.getPrivateKey();
	}

	public String getKeyPassword() {
		return info.getKeyPassword();
	}

	public byte[] getKey() {
		return info.getKey();
	}

	public byte[] getFingerprint() {
		return info.getFingerprint();
	}

	public TransporterConstants.LOGGING_LEVEL getLoggingLevel() {
		return info.getLoggingLevel();
	}

    public NotificationService.JOB_ROLE getRole() {
        return info.getRole();
    }

	public Integer getSshPort() {
		return info.getSshPort();
	}

	/**
	 * Passing null makes getHost fall back to the info host again.
	 */
	public void setPreferedAddress(String address) {
		this.preferedAddress = address;
	}

	/**
	 * Ports are compared with equals, so two Integer values of the same number match. A null host
	 * or port on this instance throws NullPointerException, while a null argument just returns
	 * false.
	 */
	public boolean isSameTransporter(Transporter transporter) {
		return transporter != null &&  getHost().equals(transporter.getHost()) && getPort().equals(transporter.getPort());
	}

	public void sign(PrimaryProtocol.Request.Builder builder) throws ActionException {
		byte[] key = info.getKey();
		// clear any pre-existing token
		builder.clearToken();
		// When the key is not usable, the builder leaves here with no token at all, and the
		// request goes out unsigned.
		if (ProtobufRequestUtils.hasUsableKey(key)) {
			ProtobufRequestUtils.signRequest(PrimaryProtocolExtender.SignatureStyle.TRANSPORTER_SIGNATURE, builder, key);
		}
	}
}
