package com.ralvidex.nbr.controller.vmware.utils;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardOpaqueNetworkBackingInfo;
import com.vmware.vim25.VirtualSriovEthernetCard;
import java.util.ArrayList;

/**
 * Static helpers that turn source NIC data (a live device or a backup record) into
 * VirtualDeviceConfigSpec entries for a target VM's hardware list.
 */
public class Vm {

	/**
	 * Adds at most one ADD or EDIT spec to devices for the given NIC, and may first add a REMOVE
	 * spec for a same-key target device of a different class. Returns with no spec when the
	 * matching target device already agrees in backing, MAC and other attributes.
	 */
	private static void replicateNicIfNeeded(
			VirtualEthernetCard nic,
			VirtualDevice[] targetHardware,
			OperationTicket ticket,
			ArrayList<VirtualDeviceConfigSpec> devices,
			ArrayList<OptionValue> extraOptions, VmwareService service)
			throws ActionException {
		String macAddress = nic.getMacAddress();

		NetworkHolder targetNetworkHolder = null;
		// A mapping present with a null value is not resolved here; it falls to the later branches
		// that test only containsKey.
		if (ticket.getNicsMap().containsKey(macAddress) && null != ticket.getNicsMap().get(macAddress) ) {
			targetNetworkHolder = new NetworkHolder((String) ticket.getNicsMap().get(macAddress), service.getServerConnection());
			// If the mapped reference does not resolve to a network, the NIC is handled as if it
			// had no usable target network, so the work goes on with a warning and no exception.
			if (null == targetNetworkHolder.getNetwork()) {
				PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
			            "Failed to get Network/DistributedVirtualPortGroup for MOR {0}", 
			            new Object[] { ticket.getNicsMap().get(macAddress)} );
				targetNetworkHolder = null;
			}
		}

		VirtualDevice targetDevice = null;
		VirtualDevice[] arrayOfDevice = targetHardware;
		// Target devices are matched by device key, not by MAC address, and only among ethernet
		// cards.
		for (VirtualDevice device : arrayOfDevice) {
			if ((device instanceof VirtualEthernetCard)
					&& (device.getKey() == nic.getKey())) {
				targetDevice = (VirtualDevice) device;
				break;
			}
		}

		// A matching key on a different card class cannot be edited in place, so the old card is
		// removed and a new one is added below. SR-IOV source cards are exempt because their
		// target is never an SR-IOV card (an E1000 is created instead).
		if ((null != targetDevice) && (!targetDevice.getClass().equals(nic.getClass()))
				&& !((nic instanceof VirtualSriovEthernetCard))) {
			VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
			spec.setDevice((VirtualDevice) targetDevice);
			spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
			devices.add(spec);
			targetDevice = null;
		}

		// isEdit picks EDIT over ADD for the final spec, and it is set only when an existing
		// target card is changed.
		boolean isEdit = false;
		if (targetDevice != null) {
			boolean isSame = true;
			VirtualDeviceBackingInfo targetBacking = null;
			// Each backing branch either mutates the target's existing backing in place or builds
			// a new one. Every real change also sets forceReconfig on the ticket.
			if (null != targetNetworkHolder) {
				if (targetNetworkHolder.isDistributedPortgroup()) {
					VirtualEthernetCardDistributedVirtualPortBackingInfo targetBackingExact = null;
					if ((((VirtualEthernetCard) targetDevice).getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo)) {
						targetBackingExact = (VirtualEthernetCardDistributedVirtualPortBackingInfo) ((VirtualEthernetCard) targetDevice)
								.getBacking();
						if (!targetBackingExact.getPort().getPortgroupKey().equals(targetNetworkHolder.getPortgroup().getKey())) {
							DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
						    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
							port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
							targetBackingExact.setPort(port);
							isSame = false;
							ticket.setForceReconfig(true);
						}
					} else {
						targetBackingExact = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
						DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
					    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
						port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
						targetBackingExact.setPort(port);
						isSame = false;
						ticket.setForceReconfig(true);
					}
					targetBacking = targetBackingExact;
				} else if (targetNetworkHolder.isOpaqueNetwork()) {
					VirtualEthernetCardOpaqueNetworkBackingInfo targetBackingExact = null;
					if (((VirtualEthernetCard) targetDevice).getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
						targetBackingExact = (VirtualEthernetCardOpaqueNetworkBackingInfo) ((VirtualEthernetCard) targetDevice)
								.getBacking();
						if (!targetBackingExact.getOpaqueNetworkId().equals(targetNetworkHolder.getOpaqueNetworkId())
								|| !targetBackingExact.getOpaqueNetworkType().equals(targetNetworkHolder.getOpaqueNetworkType())) {
							targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
							targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
							isSame = false;
							ticket.setForceReconfig(true);
						}	
					} else {				
						targetBackingExact = new VirtualEthernetCardOpaqueNetworkBackingInfo();
						targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
						targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
						isSame = false;
						ticket.setForceReconfig(true);
					}
					targetBacking = targetBackingExact;
				} else {
					VirtualEthernetCardNetworkBackingInfo targetBackingExact = null;
					if ((((VirtualEthernetCard) targetDevice).getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
						targetBackingExact = (VirtualEthernetCardNetworkBackingInfo) ((VirtualEthernetCard) targetDevice)
								.getBacking();
						// The "UseAutoDetect" attribute must be evaluated before the device-name
						// check, so that a difference in either one clears isSame.
						isSame = (Attribute.replicateIfNeeded(Attribute
								.findAttribute(Attribute.BACKING_ATTRIBUTES,
										"UseAutoDetect"), nic.getBacking(),
								targetBackingExact, targetBackingExact, ticket))
								&& (isSame);
						if (!targetBackingExact.getDeviceName().equals(targetNetworkHolder.getNetwork().getName())) {
							targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
							targetBackingExact.setNetwork(targetNetworkHolder.getMor());
							isSame = false;
							ticket.setForceReconfig(true);
						}
					} else {
						targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
						targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
						targetBackingExact.setNetwork(targetNetworkHolder.getMor());
						Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
								nic.getBacking(),
								targetBackingExact,
								targetBackingExact,
								ticket);
						// Passthrough mode is copied only from a standard-network source backing.
						// A distributed-port source has no such flag and gets auto-detect turned
						// on instead.
						if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
							targetBackingExact.setInPassthroughMode(((VirtualEthernetCardNetworkBackingInfo) nic.getBacking()).isInPassthroughMode());
						} else if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo){
							targetBackingExact.setUseAutoDetect(true);
						}
						isSame = false;
						ticket.setForceReconfig(true);						
					}
					targetBacking = targetBackingExact;
				}
			} else if (ticket.getNicsMap().containsKey(macAddress)) {
				targetBacking = new VirtualEthernetCardNetworkBackingInfo();
				((VirtualEthernetCardNetworkBackingInfo) targetBacking).setUseAutoDetect(true);
				if (null != ticket.getNicsMap().get(macAddress)) {
					((VirtualEthernetCardNetworkBackingInfo) targetBacking).setDeviceName(
						(String) ticket.getNicsMap().get(macAddress));
				} else {
					((VirtualEthernetCardNetworkBackingInfo) targetBacking).setDeviceName(
						"4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");				
				}
				isSame = false;
				ticket.setForceReconfig(true);				
			}

			// A target card with a generated type and no MAC yet takes the source MAC as a manual
			// address. The option from injectNoCheckOption is added alongside so the copied
			// address is kept.
			if ((nic.getMacAddress() != null)
					&& (((VirtualEthernetCard) targetDevice).getAddressType()
							.equals("generated"))
					&& (((VirtualEthernetCard) targetDevice).getMacAddress() == null)) {
				((VirtualEthernetCard) targetDevice).setAddressType("manual");
				((VirtualEthernetCard) targetDevice).setMacAddress(nic
						.getMacAddress());
				injectNoCheckOption(nic.getKey(), extraOptions);
				isSame = false;
			}

			// updateVirtualDevice runs on every path, so non-network attributes are compared and
			// copied even when the backing already matched.
			isSame = (updateVirtualDevice(nic, targetDevice, ticket)) && (isSame);

			// Nothing differs, so no spec is added, and the caller gets no EDIT for this NIC.
			if (isSame) {
				return;
			}
			
			// A null targetBacking means no network mapping applied, so the card keeps its current
			// backing.
			if (null != targetBacking) {
				((VirtualEthernetCard) targetDevice).setBacking(targetBacking);
			}			
			
			isEdit = true;
		} else {
			// No usable target card exists, so a new one is built and added with an ADD spec.
			VirtualDeviceBackingInfo targetBacking = null;
			
			if (null != targetNetworkHolder) {
				if (targetNetworkHolder.isDistributedPortgroup()) {
					VirtualEthernetCardDistributedVirtualPortBackingInfo targetBackingExact = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
					DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
				    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
					port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
					targetBackingExact.setPort(port);
					targetBacking = targetBackingExact;
				} else if (targetNetworkHolder.isOpaqueNetwork()) {
					VirtualEthernetCardOpaqueNetworkBackingInfo targetBackingExact = new VirtualEthernetCardOpaqueNetworkBackingInfo();
					targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
					targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
					targetBacking = targetBackingExact;
				} else {
					VirtualEthernetCardNetworkBackingInfo targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
					targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
					targetBackingExact.setNetwork(targetNetworkHolder.getMor());
					Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
							nic.getBacking(),
							targetBackingExact,
							targetBackingExact,
							ticket);
					if (nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
						targetBackingExact.setInPassthroughMode(((VirtualEthernetCardNetworkBackingInfo) nic.getBacking()).isInPassthroughMode());
					} else if (nic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo){
						targetBackingExact.setUseAutoDetect(true);
					}
					targetBacking = targetBackingExact;
				}
			} else {
				VirtualEthernetCardNetworkBackingInfo targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
				// A source NIC that is unmapped and not on a standard network, or one whose
				// mapping gave no usable network, cannot reuse its own network name. It gets the
				// placeholder name with auto-detect instead.
				if (ticket.getNicsMap().containsKey(macAddress)
						|| !(nic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
					targetBackingExact.setDeviceName("4a52a6d4-691f-4a26-b0d6-7eae48d1e5b5");
					targetBackingExact.setUseAutoDetect(true);
				} else {
					targetBackingExact.setDeviceName(((VirtualDeviceDeviceBackingInfo) nic.getBacking()).getDeviceName());
					targetBackingExact.setInPassthroughMode(((VirtualEthernetCardNetworkBackingInfo) nic.getBacking()).isInPassthroughMode());
					Attribute.replicateIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
							nic.getBacking(),
							targetBackingExact,
							targetBackingExact,
							ticket);
				}
				targetBacking = targetBackingExact;
			}
						
			// SR-IOV cards are not recreated as SR-IOV. A new VirtualE1000 is used, and it carries
			// no MAC, so it ends up with a generated address.
			if ((nic instanceof VirtualSriovEthernetCard)) {
				targetDevice = new VirtualE1000();
			} else {
				targetDevice = (VirtualEthernetCard) cloneVirtualDevice(nic, ticket);
			}

			// A cloned card that keeps the source MAC must be manual, or the platform would assign
			// its own address.
			if (null != ((VirtualEthernetCard) targetDevice).getMacAddress()) {
				((VirtualEthernetCard) targetDevice).setAddressType("manual");				
				injectNoCheckOption(nic.getKey(), extraOptions);
			} else {
				((VirtualEthernetCard) targetDevice).setAddressType("generated");
			}
			
			((VirtualEthernetCard) targetDevice).setBacking(targetBacking);
			
		}

		// At this point targetDevice is either an edited existing card or a newly built card.
		VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
		spec.setDevice((VirtualDevice) targetDevice);
		spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT
				: VirtualDeviceConfigSpecOperation.ADD);

		devices.add(spec);
	}
	
	/**
	 * Does the same job as replicateNicIfNeeded, but takes its input from a backup record, whose
	 * device and backing classes are stored as class-name strings.
	 */
	private static void replicateNicFromBackupIfNeeded(
			VmwareBackup.Vm.Device backup,
			VirtualDevice[] targetHardware, OperationTicket ticket,
			ArrayList<VirtualDeviceConfigSpec> devices,
			ArrayList<OptionValue> extraOptions, VmwareService service)
			throws ActionException {
		try {
			String macAddress = backup.getMacAddress();
			NetworkHolder targetNetworkHolder = null;
			if (ticket.getNicsMap().containsKey(macAddress) && null != ticket.getNicsMap().get(macAddress) ) {
				targetNetworkHolder = new NetworkHolder((String) ticket.getNicsMap().get(macAddress), service.getServerConnection());
				if (null == targetNetworkHolder.getNetwork()) {
					PluginInfoService.getService().warn(PluginInfoService.Component.WSDK,
				            "Failed to get Network/DistributedVirtualPortGroup for MOR {0}", 
				            new Object[] { ticket.getNicsMap().get(macAddress)} );
					targetNetworkHolder = null;
				}
			}

			VirtualEthernetCard targetNic = null;
			for (VirtualDevice device : targetHardware) {
				if ((device instanceof VirtualEthernetCard)
						&& (device.getKey() == backup.getKey())) {
					targetNic = (VirtualEthernetCard) device;
					break;
				}
			}

			// backup.getType() must be a loadable class name. If it is not, a
			// ClassNotFoundException is raised, which ends up as a DEVICE_OPERATION failure and no
			// spec is added.
			Class type = Class.forName(backup.getType());
			// The SR-IOV exemption here tests the backed-up type, matching the live-device
			// variant.
			if ((null != targetNic) && (!targetNic.getClass().equals(type))
					&& (!type.equals(VirtualSriovEthernetCard.class))) {

				VirtualDeviceConfigSpec removedTargetNIc = initDeviceConfigSpec(
						targetNic, VirtualDeviceConfigSpecOperation.REMOVE,
						null);

				devices.add(removedTargetNIc);

				targetNic = null;
			}

			boolean isEdit = false;
			if (targetNic != null) {
				boolean isSame = true;
				VirtualDeviceBackingInfo targetBacking = null;
				if (null != targetNetworkHolder) {
					if (targetNetworkHolder.isDistributedPortgroup()) {						
						VirtualEthernetCardDistributedVirtualPortBackingInfo targetBackingExact = null;
						if ((targetNic.getBacking() instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo)) {
							targetBackingExact = (VirtualEthernetCardDistributedVirtualPortBackingInfo) targetNic.getBacking();
							if (!targetBackingExact.getPort().getPortgroupKey().equals(targetNetworkHolder.getPortgroup().getKey())) {
								DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
							    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
								port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
								targetBackingExact.setPort(port);
								isSame = false;
								ticket.setForceReconfig(true);
							}	
						} else {
							DistributedVirtualSwitchPortConnection port = new DistributedVirtualSwitchPortConnection();
						    port.setPortgroupKey(targetNetworkHolder.getPortgroup().getKey());
							port.setSwitchUuid(targetNetworkHolder.getDistributedSwitch().getUuid());
							targetBackingExact = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
							targetBackingExact.setPort(port);
							isSame = false;
							ticket.setForceReconfig(true);
						}
						targetBacking = targetBackingExact;
					} else if (targetNetworkHolder.isOpaqueNetwork()) {
						VirtualEthernetCardOpaqueNetworkBackingInfo targetBackingExact = null;
						if (targetNic.getBacking() instanceof VirtualEthernetCardOpaqueNetworkBackingInfo) {
							targetBackingExact = (VirtualEthernetCardOpaqueNetworkBackingInfo) targetNic.getBacking();
							if (!targetBackingExact.getOpaqueNetworkId().equals(targetNetworkHolder.getOpaqueNetworkId())
									|| !targetBackingExact.getOpaqueNetworkType().equals(targetNetworkHolder.getOpaqueNetworkType())) {
								targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
								targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
								isSame = false;
								ticket.setForceReconfig(true);
							}	
						} else {				
							targetBackingExact = new VirtualEthernetCardOpaqueNetworkBackingInfo();
							targetBackingExact.setOpaqueNetworkId(targetNetworkHolder.getOpaqueNetworkId());
							targetBackingExact.setOpaqueNetworkType(targetNetworkHolder.getOpaqueNetworkType());
							isSame = false;
							ticket.setForceReconfig(true);
						}
						targetBacking = targetBackingExact;
					} else {
						VirtualEthernetCardNetworkBackingInfo targetBackingExact = null;
						if (targetNic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo) {
							targetBackingExact = (VirtualEthernetCardNetworkBackingInfo) targetNic.getBacking();
							// Comparison of the "UseAutoDetect" attribute comes first, so a
							// mismatch clears isSame even when the device names are equal.
							isSame = (Attribute.replicateByBackupIfNeeded(Attribute
									.findAttribute(
											Attribute.BACKING_ATTRIBUTES,
											"UseAutoDetect"),
									backup.getBacking(), targetBackingExact,
									targetBackingExact, ticket))
									&& (isSame);
							if (!targetBackingExact.getDeviceName().equals(targetNetworkHolder.getNetwork().getName())) {
								targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
								targetBackingExact.setNetwork(targetNetworkHolder.getMor());
								isSame = false;
								ticket.setForceReconfig(true);
							}
						} else {
							targetBackingExact = new VirtualEthernetCardNetworkBackingInfo();
							targetBackingExact.setDeviceName(targetNetworkHolder.getNetwork().getName());
							targetBackingExact.setNetwork(targetNetworkHolder.getMor());
							Attribute.replicateByBackupIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "UseAutoDetect"),
									backup.getBacking(),
									targetBackingExact,
									targetBackingExact,
									ticket);

							// A backed-up distributed-port backing has no standard network name,
							// so auto-detect is forced on for the new standard backing.
							if (Class.forName(backup.getBacking().getType())
									.equals(VirtualEthernetCardDistributedVirtualPortBackingInfo.class)) {
								targetBackingExact.setUseAutoDetect(true);
							}
							
							isSame = false;
							ticket.setForceReconfig(true);		
						}
						targetBacking = targetBackingExact;
					}					
				} else if (ticket.getNicsMap().containsKey(macAddress) && null != targetNic.getBacking()) {
					isSame = false;
					ticket.setForceReconfig(true);				
				}

				// Unlike the live variant, an empty backup MAC is treated the same as a missing
				// one.
				if (((null != backup.getMacAddress()) && !(backup.getMacAddress().isEmpty())
						&& ((targetNic.getAddressType().equals("generated"))) && 
						((targetNic.getMacAddress() == null)))) {					
						targetNic.setAddressType("manual");
						targetNic.setMacAddress(backup.getMacAddress());
						injectNoCheckOption(backup.getKey(), extraOptions);
						isSame = false;
				} 

				// updateDeviceByBackup always runs, and any difference it reports blocks the early
				// return.
				isSame = (updateDeviceByBackup(backup, targetNic, ticket))
						&& (isSame);
				if (isSame) {
					return;
				}
				
				if (null != targetBacking) {
					targetNic.setBacking(targetBacking);
				}
				isEdit = true;
			} else {
				// No matching card is present, or it was scheduled for removal, so restoreNic
				// builds a new card from the backup and an ADD spec is added.
				targetNic = (VirtualEthernetCard) restoreNic(backup, ticket,
						service);
			}

			VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
			spec.setDevice((VirtualDevice) targetNic);
			spec.setOperation(isEdit ? VirtualDeviceConfigSpecOperation.EDIT
					: VirtualDeviceConfigSpecOperation.ADD);

			devices.add(spec);
		} catch (ClassNotFoundException e) {
			throw new VmwareActionException(
					VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e);
		}
	}
	
	/**
	 * Builds a spec for the given device and operation. The file operation is set only when one is
	 * given, so a null leaves it unset.
	 */
	private static VirtualDeviceConfigSpec initDeviceConfigSpec(
			VirtualDevice removedDevice, VirtualDeviceConfigSpecOperation operation,
			VirtualDeviceConfigSpecFileOperation fileOperation) {

		VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();

		spec.setDevice((VirtualDevice) removedDevice);
		spec.setOperation(operation);

		if (null != fileOperation) {
			spec.setFileOperation(fileOperation);
		}

		return spec;
	}	
		
}
