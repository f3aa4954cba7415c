/*
 * Collects the outcome of a tape device call from protocol status messages. On a completed library
 * response, completed reads the first media changer into drive, slot and mail-slot indexes and,
 * when there is exactly one slot or IE port, into a single slot with its content and barcode. Any
 * repository in a status is parsed into a cartridge. When cartridge fallback is on, failed turns a
 * MEDIA_SLOT_EMPTY error, or an error that still yields a cartridge, into a completed outcome.
 * Throwing getters signal INTERNAL_ERROR when their value was never filled; the plain map and set
 * getters return null until a library response arrives.
 */
package com.ralvidex.nbr.controller.tape.call;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ListenerWrappedBySessionHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TapeDeviceSessionHandler extends ListenerWrappedBySessionHandler {
	private Collection<PluginTapeLibrarySlot> pluginTapeLibrarySlots;
	private Map<Integer, String> fullOrdinarySlots;
	private Map<Integer, String> fullMailSlots;
	private Map<Integer, String> occupiedDrives;
	private Set<Integer> reportedDrives;
	private Set<Integer> confirmedEmptyDrives;
	private boolean driveEmptyResponse;

	private PluginTapeCartridge cartridge;
	/**
	 * Defaults to on, so failed tries to recover a result unless a caller turns this off.
	 */
	private boolean cartridgeFallback = true;

	private PluginTapeLibrarySlot slot;
	private TapeConstants.TAPE_SLOT_CONTENT content;
	private String cartridgeBarcode;

	public TapeDeviceSessionHandler(String id, ProgressListener progress) {
		super(id, progress);
	}

	@Override
	public void completed(PrimaryProtocol.Status status) throws ActionException {
		super.completed(status);

		// Only a library response carrying tape data builds the maps; otherwise they stay null.
		if (status.hasTape() && TapeUtils.isLibraryResponse(status)) {
			// The value is only an initial capacity, and the maps grow past it.
			fullMailSlots = new HashMap<Integer, String>(160);
			fullOrdinarySlots = new HashMap<Integer, String>(160);
			occupiedDrives = new HashMap<Integer, String>();
			reportedDrives = new HashSet<Integer>();
			confirmedEmptyDrives = new HashSet<Integer>();
			// Only media changer 0 is read, and any others are ignored.
			final PrimaryProtocol.Status.MediaChanger mediaChanger = status.getTape().getMediaChanger(0);
			for (PrimaryProtocol.Status.TapeDrive drive : mediaChanger.getDrivesList()) {
				// Drives are keyed by their cartridge index, and every listed drive is recorded
				// here.
				reportedDrives.add(drive.getCartridge().getIndex());
				// A drive is confirmed empty only when its full flag is explicitly present and
				// false. A drive with no full flag is only recorded as reported.
				if (drive.hasCartridge() && drive.getCartridge().hasIndex() && drive.getCartridge().hasFull() && !drive.getCartridge().getFull())
					confirmedEmptyDrives.add(drive.getCartridge().getIndex());
				if (drive.getCartridge().getFull()) {
					occupiedDrives.put(drive.getCartridge().getIndex(), drive.getCartridge().getBarcode());
				}
			}
			// If an index is both empty and occupied across entries, occupied wins.
			confirmedEmptyDrives.removeAll(occupiedDrives.keySet());

			int slotsNumber = mediaChanger.getSlotsCount() + mediaChanger.getIePortCount();
			// Normal slots come first, then mail slots, each in protocol order.
			pluginTapeLibrarySlots = new ArrayList<PluginTapeLibrarySlot>(slotsNumber);
			for (PrimaryProtocol.Status.CartridgeInfo slot : mediaChanger.getSlotsList()) {
				pluginTapeLibrarySlots.add(new PluginTapeLibrarySlot(slot.getIndex(), TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT));
				if (slot.getFull()) {
					fullOrdinarySlots.put(slot.getIndex(), slot.getBarcode());
				}
			}
			for (PrimaryProtocol.Status.CartridgeInfo slot : mediaChanger.getIePortList()) {
				pluginTapeLibrarySlots.add(new PluginTapeLibrarySlot(slot.getIndex(), TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT));
				if (slot.getFull()) {
					fullMailSlots.put(slot.getIndex(), slot.getBarcode());
				}
			}
			// No conflict since we can work either with Slot or with MailSlot
			if (status.getTape().getMediaChanger(0).getSlotsCount() == 1) {
				// A single normal slot takes priority over a single IE port. If neither count is
				// exactly one, slot, content and barcode keep their earlier values.
				slot = new PluginTapeLibrarySlot(status.getTape().getMediaChanger(0).getSlots(0).getIndex(), TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT);
				if (status.getTape().getMediaChanger(0).getSlots(0).getFull()) {
					content = TapeConstants.TAPE_SLOT_CONTENT.CARTRIDGE;
					cartridgeBarcode = status.getTape().getMediaChanger(0).getSlots(0).getBarcode();
				} else {
					content = TapeConstants.TAPE_SLOT_CONTENT.EMPTY;
					cartridgeBarcode = null;
				}
			} else if (status.getTape().getMediaChanger(0).getIePortCount() == 1) {
				slot = new PluginTapeLibrarySlot(status.getTape().getMediaChanger(0).getIePort(0).getIndex(), TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT);
				if (status.getTape().getMediaChanger(0).getIePort(0).getFull()) {
					content = TapeConstants.TAPE_SLOT_CONTENT.CARTRIDGE;
					cartridgeBarcode = status.getTape().getMediaChanger(0).getIePort(0).getBarcode();
				} else {
					content = TapeConstants.TAPE_SLOT_CONTENT.EMPTY;
					cartridgeBarcode = null;
				}
			}

		}
		// Checked independently of the library branch, so a status can yield both slots and a
		// cartridge.
		if (status.hasRepository())
			cartridge = TapeUtils.parseCartridge(status);
	}

	/**
	 * Throws until completed has processed a library response.
	 */
	public Map<Integer, String> getOccupiedDrives() throws ActionException {
		if (null == occupiedDrives) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
		return occupiedDrives;
	}

	public Collection<PluginTapeLibrarySlot> getSlots() throws ActionException {
		if (null == pluginTapeLibrarySlots) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
		return pluginTapeLibrarySlots;

	}
	/**
	 * Returns this so calls can be chained.
	 */
	public TapeDeviceSessionHandler setCartridgeFallback(boolean cartridgeFallback) {
		this.cartridgeFallback = cartridgeFallback;
		return this;
	}
	@Override
	public void failed(PrimaryProtocol.Status status) throws ActionException {
		PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, status);
		// Computed before super.failed and regardless of the fallback setting, so
		// isDriveEmptyResponse is accurate even when fallback is off.
		driveEmptyResponse = status.hasError() && PrimaryProtocolExtender.ErrorCode.TAPE_DRIVE_EMPTY.equals(status.getError());
		super.failed(status);
		if (!cartridgeFallback)
			return;
		// Try to get cartridge from error response.
		if (status.hasError()) {
			// An empty slot is treated as a valid answer: content becomes EMPTY and the barcode is
			// set to the text "null".
			if (PrimaryProtocolExtender.ErrorCode.MEDIA_SLOT_EMPTY.equals(status.getError())) {
				content = TapeConstants.TAPE_SLOT_CONTENT.EMPTY;
				cartridgeBarcode = "null";
				// Clears the inherited error, marks the result COMPLETED, and reports a minimal
				// status with the same id to the base handler.
				error = null;
				result = PrimaryProtocol.Status.State.COMPLETED;
				super.completed(PrimaryProtocol.Status.newBuilder().setId(status.getId()).setState(result).build());
				return;
			}
			// Tries to read a cartridge from the error status, and succeeds only if parsing
			// returns one.
			cartridge = TapeUtils.parseCartridge(status);
			if (cartridge != null) {
				error = null;
				result = PrimaryProtocol.Status.State.COMPLETED;
				super.completed(PrimaryProtocol.Status.newBuilder().setId(status.getId()).setState(result).build());
				return;
			}
		}
	}

	public boolean isDriveEmptyResponse() {
		return driveEmptyResponse;
	}

	public Set<Integer> getConfirmedEmptyDrives() {
		return confirmedEmptyDrives;
	}

	public PluginTapeCartridge getCartridge() throws ActionException {
		if (null == cartridge) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
		return cartridge;
	}

	public String getCartridgeBarcode() throws ActionException {
		// Throws only when both fields are unset, so an empty-slot outcome from completed returns
		// a null barcode without throwing.
		if (null == cartridgeBarcode && null == content) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
		return cartridgeBarcode;
	}

	public TapeConstants.TAPE_SLOT_CONTENT getContent() throws ActionException {
		if (null == content) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
		return content;
	}

	public PluginTapeLibrarySlot getSlot() throws ActionException {
		if (null == slot) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
		return slot;
	}

	/**
	 * Returns null until a library response has completed.
	 */
	public Map<Integer, String> getFullOrdinarySlots() {
		return fullOrdinarySlots;
	}

	public Map<Integer, String> getFullMailSlots() {
		return fullMailSlots;
	}

	public Set<Integer> getReportedDrives() {
		return reportedDrives;
	}

}
