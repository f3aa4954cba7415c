/*
 * Collects the results of one remote tape call into fields that callers read after the call ends.
 * On completion it reads the first media changer of a library status into a slot list, maps of
 * full slots and occupied drives from index to barcode, and a single selected slot with its
 * content. A status with repository data also yields a parsed cartridge. On failure it turns an
 * empty-slot error, or an error from which a cartridge can still be parsed, into a completion.
 * Most getters throw INTERNAL_ERROR when their field was never set.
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
import java.util.Map;

public class TapeDeviceSessionHandler extends ListenerWrappedBySessionHandler {

    /**
     * These fields stay null until completed or failed sets them, and the getters treat null as
     * "no such data".
     */
    private Collection<PluginTapeLibrarySlot> pluginTapeLibrarySlots;
    private Map<Integer, String> fullOrdinarySlots;
    private Map<Integer, String> fullMailSlots;
    private Map<Integer, String> occupiedDrives;
    private PluginTapeCartridge cartridge;
    private PluginTapeLibrarySlot slot;
    private TapeConstants.TAPE_SLOT_CONTENT content;
    private String cartridgeBarcode;

    public TapeDeviceSessionHandler(String id, ProgressListener processListener) {
        super(id, processListener);
    }

    @Override
    public void completed(PrimaryProtocol.Status status) throws ActionException {
        // The parent handles the status first; the library fields are filled only for a tape
        // library response.
        super.completed(status);

        if (status.hasTape() && TapeUtils.isLibraryResponse(status)) {
            // The maps are recreated on each library completion, so a later completion replaces
            // earlier results rather than merging with them.
            fullMailSlots = new HashMap<>(160);
            fullOrdinarySlots = new HashMap<>(160);
            occupiedDrives = new HashMap<>();
            // Only the first media changer is read; any further changers in the status are
            // ignored.
            PrimaryProtocol.Status.MediaChanger mediaChanger = status.getTape().getMediaChanger(0);
            for (PrimaryProtocol.Status.TapeDrive drive : mediaChanger.getDrivesList()) {
                if (drive.getCartridge().getFull()) {
                    // Keyed by the cartridge index reported in the drive; drives without a
                    // cartridge are left out.
                    occupiedDrives.put(drive.getCartridge().getIndex(), drive.getCartridge().getBarcode());
                }
            }
            // Presizes the list for normal slots plus IE ports, which are appended in that order.
            int slotsNumber = mediaChanger.getSlotsCount() + mediaChanger.getIePortCount();
            pluginTapeLibrarySlots = new ArrayList<>(slotsNumber);
            for (PrimaryProtocol.Status.CartridgeInfo slot : mediaChanger.getSlotsList()) {
                pluginTapeLibrarySlots.add(
                        new PluginTapeLibrarySlot(slot.getIndex(), TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT)
                );
                if (slot.getFull()) {
                    fullOrdinarySlots.put(slot.getIndex(), slot.getBarcode());
                }
            }
            for (PrimaryProtocol.Status.CartridgeInfo slot : mediaChanger.getIePortList()) {
                pluginTapeLibrarySlots.add(
                        new PluginTapeLibrarySlot(slot.getIndex(), TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT)
                );
                if (slot.getFull()) {
                    fullMailSlots.put(slot.getIndex(), slot.getBarcode());
                }
            }
            // A lone normal slot takes precedence over a lone IE port. With 1 normal slot and 1 IE
            // port the normal slot is chosen, and with 2 normal slots and 1 IE port the IE port is
            // chosen. When neither count is 1, slot, content and barcode keep their earlier
            // values.
            if (status.getTape().getMediaChanger(0).getSlotsCount() == 1) {
                slot = new PluginTapeLibrarySlot(
                        status.getTape().getMediaChanger(0).getSlots(0).getIndex(),
                        TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT
                );
                if (status.getTape().getMediaChanger(0).getSlots(0).getFull()) {
                    content = TapeConstants.TAPE_SLOT_CONTENT.CARTRIDGE;
                    cartridgeBarcode = status.getTape().getMediaChanger(0).getSlots(0).getBarcode();
                } else {
                    content = TapeConstants.TAPE_SLOT_CONTENT.EMPTY;
                    cartridgeBarcode = null;
                }
            } else if (status.getTape().getMediaChanger(0).getIePortCount() == 1) {
                slot = new PluginTapeLibrarySlot(
                        status.getTape().getMediaChanger(0).getIePort(0).getIndex(),
                        TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT
                );
                if (status.getTape().getMediaChanger(0).getIePort(0).getFull()) {
                    content = TapeConstants.TAPE_SLOT_CONTENT.CARTRIDGE;
                    cartridgeBarcode = status.getTape().getMediaChanger(0).getIePort(0).getBarcode();
                } else {
                    content = TapeConstants.TAPE_SLOT_CONTENT.EMPTY;
                    cartridgeBarcode = null;
                }
            }
        }

        // Checked independently of the library branch, so one status can fill both the slot data
        // and the cartridge.
        if (status.hasRepository()) {
            cartridge = TapeUtils.parseCartridge(status);
        }
    }

    public Map<Integer, String> getOccupiedDrives() throws ActionException {
        if (null == occupiedDrives) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        } else {
            return occupiedDrives;
        }
    }

    public Collection<PluginTapeLibrarySlot> getSlots() throws ActionException {
        if (null == pluginTapeLibrarySlots) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        } else {
            return pluginTapeLibrarySlots;
        }
    }

    @Override
    public void failed(PrimaryProtocol.Status status) throws ActionException {
        PluginInfoService.getService().debug(PluginInfoService.Component.GENERAL, status);
        // The parent records the failure first; the branches below may clear the error and report
        // a completion instead.
        super.failed(status);
        if (status.hasError()) {
            // An empty slot or a readable cartridge is reported as a successful call
            if (PrimaryProtocolExtender.ErrorCode.MEDIA_SLOT_EMPTY.equals(status.getError())) {
                // The completion is reported through the parent with a bare status, so this
                // class's completed does not run and the slot list and maps stay unset.
                content = TapeConstants.TAPE_SLOT_CONTENT.EMPTY;
                cartridgeBarcode = "null";
                this.error = null;
                this.result = PrimaryProtocol.Status.State.COMPLETED;
                super.completed(PrimaryProtocol.Status.newBuilder().setState(this.result).build());
                return;

            }
            // For any other error, a cartridge parsed from the status turns the failure into a
            // completion; if parsing gives null, the failure stands.
            cartridge = TapeUtils.parseCartridge(status);
            if (cartridge != null) {
                this.error = null;
                this.result = PrimaryProtocol.Status.State.COMPLETED;
                super.completed(PrimaryProtocol.Status.newBuilder().setState(this.result).build());
            }

        }
    }

    public PluginTapeCartridge getCartridge() throws ActionException {
        if (null == cartridge) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
        return cartridge;
    }

    public String getCartridgeBarcode() throws ActionException {
        // Throws only when neither value was set, so a known EMPTY content with a null barcode
        // returns null.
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
     * Unlike the other getters, these return null instead of throwing when no library status was
     * received.
     */
    public Map<Integer, String> getFullOrdinarySlots() {
        return fullOrdinarySlots;
    }

    public Map<Integer, String> getFullMailSlots() {
        return fullMailSlots;
    }

}
