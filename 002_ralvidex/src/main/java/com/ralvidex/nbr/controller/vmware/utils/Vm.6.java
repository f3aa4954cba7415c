package com.ralvidex.nbr.controller.vmware.utils;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.utils.HashUtils;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.ralvidex.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.StorageDrsPodSelectionSpec;
import com.vmware.vim25.StoragePlacementResult;
import com.vmware.vim25.StoragePlacementSpec;
import com.vmware.vim25.StoragePlacementSpecPlacementType;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineVirtualNuma;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VmPodConfigForPlacement;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Vm {
	public static ManagedObjectReference replicate(
		VirtualMachine vm,
		VirtualMachineSnapshot snapshot,
		VmwareService sourceService,
		OperationTicket ticket,
		VmwareService service,
		boolean isRealtimeReplication
	)
		throws ActionException {
		//
		// Encode VM name - it might have special symbols
		//
		ticket.setName(StringUtils.escapeUrlChars(ticket.getName()));
		//
		// Get source and target config
		//
		VirtualMachineConfigInfo sourceConfig = snapshot.getConfig();
		// A null targetConfig means no replica exists yet; every "differs" check below then sets
		// the value unconditionally.
		VirtualMachineConfigInfo targetConfig = null != ticket.getVm() ? ticket.getVm().getConfig() : null;
		//
		// Get current parent folder mor.
		//
		Folder currentVmFolder = null;
		if (ticket.getVm() != null && ticket.getVm().getParent() instanceof Folder) {
			currentVmFolder = (Folder) ticket.getVm().getParent();
		}
		//
		// Storing api version to make decisions later
		//
		ticket.setApiVersion(service.getApiVersion());
		//
		// Fail if the source vmx version is newer than the target API supports
		//
		String vmxVersion = sourceConfig.getVersion();
		// The source vmx hardware version must be supported by the target API; each listed vmx
		// version needs at least the paired API version, compared as strings. Other vmx values
		// pass unchecked.
		if ((vmxVersion.equals("vmx-08") && ticket.getApiVersion().compareTo("5.0") < 0) ||
			(vmxVersion.equals("vmx-09") && ticket.getApiVersion().compareTo("5.1") < 0) ||
			(vmxVersion.equals("vmx-10") && ticket.getApiVersion().compareTo("5.5") < 0) ||
			(vmxVersion.equals("vmx-11") && ticket.getApiVersion().compareTo("6.0") < 0) ||
			(vmxVersion.equals("vmx-13") && ticket.getApiVersion().compareTo("6.5") < 0) ||
			(vmxVersion.equals("vmx-14") && ticket.getApiVersion().compareTo("6.7") < 0) ||
			(vmxVersion.equals("vmx-17") && ticket.getApiVersion().compareTo("7.0.0.0") < 0)) {
			throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
		}
		//
		// Create new config
		//
		VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
		// A new VM takes the source vmx version directly. An existing replica with an older
		// version is upgraded in place first, and a newer replica version is left alone.
		if (null == targetConfig) {
			config.setVersion(vmxVersion);
		} else if (targetConfig.getVersion().compareTo(vmxVersion) < 0) {
			//
			// perform version upgrade
			//
			final VirtualMachine relica = (VirtualMachine) ticket.getVm();
			//
			// Local upgrade vm task
			//
			Task task = new Task("UpgradeVm") {
				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return relica.upgradeVM_Task(vmxVersion);
				}

				@Override
				protected ActionException translateException(Throwable th, String originator) {
					if (th instanceof InvalidState || th instanceof NotSupported) {
						return new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE, th);
					}
					return super.translateException(th, originator);
				}
			};
			//
			// Run upgrade task
			//
			task.execute(service, ticket.getStopToken());
			if (false == task.isSuccess()) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
			}
			//
			// Store target config reference
			//
			targetConfig = relica.getConfig();
			//
			// Check that upgrade proper operation
			//
			if (false == targetConfig.getVersion().equals(vmxVersion)) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VERSION_UPGRADE);
			}
		}
		//
		// Add VM name ( rename if it's necessary )
		//
		if (null == targetConfig
			|| false == targetConfig.getName().equals(ticket.getName())) {
			config.setName(ticket.getName());
		}

		//
		// Adding memory if it differs
		//
		if (null == targetConfig
			|| targetConfig.getHardware().getMemoryMB() != sourceConfig.getHardware().getMemoryMB()) {
			config.setMemoryMB(new Long(sourceConfig.getHardware().getMemoryMB()));
		}

		//
		// Reconfigure cpu count later.
		//
		int desiredCPUs = 0;
		if (targetConfig == null
			|| targetConfig.getHardware().getNumCPU() != sourceConfig.getHardware().getNumCPU()) {
			desiredCPUs = sourceConfig.getHardware().getNumCPU();
			//
			// Set to minimum, to make reconfig success
			//
			config.setNumCPUs(1);
		}
		//
		// Some api can omit some params here
		//
		if (ticket.getApiVersion().compareTo("5.0") >= 0) {
			//
			// Check if we have to change cores per socket count
			//
			if (null != sourceConfig.getHardware().getNumCoresPerSocket()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().getNumCoresPerSocket()
				|| false == targetConfig.getHardware().getNumCoresPerSocket().equals(sourceConfig.getHardware().getNumCoresPerSocket()))) {
				config.setNumCoresPerSocket(sourceConfig.getHardware().getNumCoresPerSocket());
			}
			//
			// Check VM flag regarding ICH7M
			//
			if (null != sourceConfig.getHardware().isVirtualICH7MPresent()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().isVirtualICH7MPresent()
				|| false == targetConfig.getHardware().isVirtualICH7MPresent().equals(sourceConfig.getHardware().isVirtualICH7MPresent()))) {
				config.setVirtualICH7MPresent(sourceConfig.getHardware().isVirtualICH7MPresent());
			}
			//
			// Check VM flag regarding SMC
			//
			if (null != sourceConfig.getHardware().isVirtualSMCPresent()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().isVirtualSMCPresent()
				|| false == targetConfig.getHardware().isVirtualSMCPresent().equals(sourceConfig.getHardware().isVirtualSMCPresent()))) {
				config.setVirtualSMCPresent(sourceConfig.getHardware().isVirtualSMCPresent());
			}
		}
		//
		// esx 8 part, settings for huge sized VMs
		//
		if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0) {
			if (null != sourceConfig.getHardware().getSimultaneousThreads()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().getSimultaneousThreads()
				|| false == targetConfig.getHardware().getSimultaneousThreads().equals(sourceConfig.getHardware().getSimultaneousThreads()))) {
				config.setSimultaneousThreads(sourceConfig.getHardware().getSimultaneousThreads());
			}
			if (null != sourceConfig.getHardware().getMotherboardLayout()
				&& (null == targetConfig
				|| null == targetConfig.getHardware().getMotherboardLayout()
				|| false == targetConfig.getHardware().getMotherboardLayout().equals(sourceConfig.getHardware().getMotherboardLayout()))) {
				config.setMotherboardLayout(sourceConfig.getHardware().getMotherboardLayout());
			}

			if (null != sourceConfig.getNumaInfo()) {
				//
				// Modify CoresPerNumaNode if it's necessary
				//
				if (null != sourceConfig.getNumaInfo().getCoresPerNumaNode()
					&& (null == targetConfig
					|| null == targetConfig.getNumaInfo()
					|| null == targetConfig.getNumaInfo().getCoresPerNumaNode()
					|| false == targetConfig.getNumaInfo().getCoresPerNumaNode().equals(sourceConfig.getNumaInfo().getCoresPerNumaNode()))
				) {
					// VirtualNuma is created lazily and shared, so either NUMA setting may create
					// it and the second one adds to it.
					if (config.getVirtualNuma() == null) {
						config.setVirtualNuma(new VirtualMachineVirtualNuma());
					}
					config.getVirtualNuma().setCoresPerNumaNode(sourceConfig.getNumaInfo().getCoresPerNumaNode());
				}
				//
				// Modify VnumaOnCpuHotaddExposed if it's necessary
				//
				if (null != sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()
					&& (null == targetConfig
					|| null == targetConfig.getNumaInfo()
					|| null == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()
					|| false == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed().equals(sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()))
				) {
					if (config.getVirtualNuma() == null) {
						config.setVirtualNuma(new VirtualMachineVirtualNuma());
					}
					config.getVirtualNuma().setExposeVnumaOnCpuHotadd(sourceConfig.getNumaInfo().isVnumaOnCpuHotaddExposed());
				}
			}
		}
		//
		// Discover config specific values, those values are listed in VM_ATTRIBUTES
		// They could be obtained from VM config
		//
		for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
			Attribute.replicateIfNeeded(attribute, sourceConfig, targetConfig, config, ticket);
		}
		//
		// Adding extra config, including nvram, disk hash, changetrack hash
		//
		HashMap<String, String> files = new HashMap<>();
		ArrayList<OptionValue> extra = new ArrayList<>();
		//
		// Adding additional options from snapshot
		//
		for (OptionValue option : sourceConfig.getExtraConfig()) {
			String key = option.getKey();
			//
			// We have to back up nvram file, bios file, custom bios file and dsd file
			//
			if ((key.equals("nvram")
				|| key.equals("bios440.filename")
				|| key.endsWith("bios.filename")
				|| key.equals("dataSetsMgr.diskStoreFile"))
				&& false == ((String) option.getValue()).contains("/")) {
				files.put(key, (String) option.getValue());
			}
			if (key.equals("nvram")) {
				//
				// If there is no target config - init with correct nvram filename
				//
				if (null == targetConfig || null == targetConfig.getExtraConfig()) {
					// On a new replica the nvram name is derived from the replica name, so it does
					// not reuse the source file name.
					option.setValue(
						StringUtils.buildVmNvramName(
							ticket.getName(),
							ticket.getApiVersion(),
							service.getServiceInstance().getAboutInfo().getApiType()
						)
					);
				} else {
					//
					// Find existing NVRAM option
					//
					for (OptionValue value : targetConfig.getExtraConfig()) {
						// If the target has several "nvram" entries the last one wins.
						if (value.getKey().equals("nvram")) {
							option.setValue(value.getValue());
						}
					}
				}
			} else if (key.equals("sched.swap.derivedName")) {
				//
				// Keep the swap file name of the existing target
				//
				if (null != targetConfig
					&& null != targetConfig.getExtraConfig()) {
					for (OptionValue value : targetConfig.getExtraConfig()) {
						if (value.getKey().equals("sched.swap.derivedName")) {
							option.setValue(value.getValue());
						}
					}
				}
				// The swap name is neither backed up nor added to extra config; the target value
				// is only copied into the option.
				continue;
			} else if (key.equals("dataSetsMgr.diskStoreFile")) {
				String dsdFileName = StringUtils.buildVmFsName(
					ticket.getName(), ticket.getApiVersion(), service.getServiceInstance().getAboutInfo().getApiType()
				) + ".dsd";
				option.setValue(dsdFileName);
			} else if (Cbt.testExtraOption(key)) {
				//
				// Excluding all disk options we don't need to false specific hashes
				// We have to do this since we cannot be sure that it will match disk, or hash would be valid
				//
				continue;
			} else if (key.equals("ralvidex.uuid")) {
				// VMs coming with configuration, which has this option exists in configuration
				// so skip it here as we manage it bellow.
				continue;
			} else if (key.startsWith("pciPassthru")
				|| key.startsWith("scsiPassthru")
				// Skip upgrade compatibility settings
				|| key.endsWith(".uptCompatibility")
				// Skip memory pinning options
				|| key.equals("sched.mem.pin")
				// Skip swap directory settings
				|| key.equals("sched.swap.dir")
				|| key.equals("sched.swap.vmxSwapDir")
				// Skip ext configuration for dsd
				|| key.equals("dataSetsMgr.vmStoreFile")
				// Skip encryption bundle info
				|| key.equals("encryption.bundle")) {
				continue;
			}
			extra.add(option);
		}

		// Add ralvidex.uuid unless its generation is skipped; an existing one is always kept
		boolean shouldAddRalvidexUuid = !ticket.getSkipCustomUuidGeneration();

		OptionValue ralvidexUuid = new OptionValue();
		ralvidexUuid.setKey("ralvidex.uuid");
		ralvidexUuid.setValue(UUID.randomUUID().toString());

		// Check whether option exists in extra config and override value
		if ((null != targetConfig) && (null != targetConfig.getExtraConfig())) {
			for (OptionValue option : targetConfig.getExtraConfig()) {
				if (option.getKey().equals("ralvidex.uuid")) {
					ralvidexUuid.setValue(option.getValue());
					shouldAddRalvidexUuid = true;
					break;
				}
			}
		}

		if (shouldAddRalvidexUuid) {
			extra.add(ralvidexUuid);
		}

		boolean hasDsdFile = false;
		HashMap<String, FileTicket> updatedTickets = new HashMap<>();
		//
		// Making additional backup, including nvram and bios file, we can customize bios file
		//
		if (false == files.isEmpty() && null != sourceService) {
			//
			// Find the datacenter of the source VM
			//
			ManagedEntity entity = vm.getParent();
			// Walk up the parents to the owning Datacenter; the file download needs its name. If
			// none is found, no files are fetched.
			while (null != entity && false == entity.getMOR().getType().equals("Datacenter")) {
				entity = entity.getParent();
			}

			//
			// Get datastore and folder of the source VM
			//
			String folder = null;
			String datastore = null;
			//
			// Search for separated path name.
			//
			String vmPath = snapshot.getConfig().getFiles().getVmPathName();
			//
			// Path is either without brackets or in the form "[ds] directory/file"
			//
			if (false == vmPath.startsWith("[")) {
				// A path without brackets is used whole as the datastore, and the folder is taken
				// from the VM name, e.g. "vm1/".
				datastore = vmPath;
				folder = snapshot.getConfig().getName() + '/';
			} else {
				datastore = vmPath.substring(1, vmPath.indexOf(']'));
				// For "[ds1] vm1/vm1.vmx" this yields datastore "ds1" and folder "vm1/"; the +2
				// skips "] ".
				folder = vmPath.substring(vmPath.indexOf(']') + 2, vmPath.lastIndexOf('/') + 1);
			}
			//
			// Check entity, datastore, directory
			//
			if (null != entity && null != datastore && null != folder) {
				//
				// Process file labels
				//
				for (String key : files.keySet()) {
					try {
						//
						// Get label and file content
						//
						String label = files.get(key);
						ByteString content = sourceService.getFile(entity.getName(), datastore, folder + label);
						if (null == content) {
							continue;
						}
						//
						// Replace default nvram and dsd file names with ones stored in configuration
						//
						if (key.equals("nvram")) {
							// The file is stored under the name written to the replica's extra
							// config, so it matches what the new vmx will reference.
							label = extra.stream()
								.filter(p -> p.getKey().equals("nvram"))
								.map(p -> (String) p.getValue())
								.findFirst()
								.orElse(label);
						}

						if (key.equals("dataSetsMgr.diskStoreFile")) {
							hasDsdFile = true;
							label = extra.stream()
								.filter(p -> p.getKey().equals("dataSetsMgr.diskStoreFile"))
								.map(p -> (String) p.getValue())
								.findFirst()
								.orElse(label);
						}
						//
						// Check hash, if it is correct it could be reused
						//
						FileTicket file = null;
						if (ticket.getFiles().containsKey(key)) {
							file = ticket.getFiles().get(key);
						} else {
							file = new FileTicket(key);
						}
						//
						// Check that hash has changed, if it is changed, store new content
						//
						byte[] hash = HashUtils.hash(content);
						// Content is attached only when the hash is new or differs; an unchanged
						// file keeps its old ticket without re-sending content.
						if (null == file.getHash() || false == HashUtils.test(hash, file.getHash())) {
							file.setContent(content);
						}
						//
						// Put new file ticket, and store the hash
						//
						updatedTickets.put(key, file
							.setLabel(label)
							.setHashNew(hash)
						);
					} catch (ActionException ex) {
						// A failed download only skips that file; replication carries on without
						// it.
						PluginInfoService.getService().debug(
							PluginInfoService.Component.WSDK,
							ex
						);
					}
				}
			}
		}
		//
		// Put new files back to ticket
		//
		ticket.setFiles(updatedTickets);
		// hasDsdFile is true only when the dsd content was actually downloaded.
		updateDsdOptionInVmx(ticket, extra, hasDsdFile);
		//
		// Looking for changes inside current hardware layout
		//
		VirtualDevice[] targetHardware = null != targetConfig ? targetConfig.getHardware().getDevice() : new VirtualDevice[0];
		//
		// keep list of touched config.
		//
		ArrayList<Integer> active = new ArrayList<>(sourceConfig.getHardware().getDevice().length);
		//
		// Prepare vmx update config
		//
		ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(2 * sourceConfig.getHardware().getDevice().length);
		ArrayList<VirtualDeviceConfigSpec> disksToRemove = new ArrayList<>();

		// Keyed by storage pod; disks listed here must be placed through Storage DRS instead of a
		// plain reconfigure.
		HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();
		//
		// Iterate through giving hardware, and check should it be replicated or not.
		//
		for (VirtualDevice device : sourceConfig.getHardware().getDevice()) {
			if (device instanceof VirtualDisk) {
				replicateDiskIfNeeded(
					(VirtualDisk) device,
					targetHardware,
					ticket,
					devices,
					disksToRemove,
					disksToAllocate,
					service,
					snapshot.getServerConnection()
				);
			} else if (device instanceof VirtualEthernetCard) {
				replicateNicIfNeeded(
					(VirtualEthernetCard) device,
					targetHardware,
					ticket,
					devices,
					extra,
					service
				);
			} else {
				//
				// Replicate all other devices which are not disk and nic
				//
				replicateOtherDeviceIfNeeded(
					device,
					targetHardware,
					ticket,
					devices,
					service
				);
			}
			//
			// Add key to active list, later those devices which are not present in hardware will be removed.
			//
			active.add(device.getKey());
		}
		//
		// Remove hardware if it is not there
		//
		for (VirtualDevice device : targetHardware) {
			if (false == active.contains(device.getKey())) {
				VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
				spec.setDevice(device);
				spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
				//
				// Delete disk config
				//
				if (device instanceof VirtualDisk) {
					// Assumes every target disk has a flat version 2 backing; any other backing
					// type fails the cast.
					String fileName = ((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getFileName();
					//
					// Don't remove journal disks of real-time replication
					//
					if (RealtimeReplicationUtils.isJournalDisk(fileName)) {
						PluginInfoService.getService().info(
							PluginInfoService.Component.WSDK,
							"Real-time job: Skipping delete disk \"{0}\"",
							fileName
						);
					} else {
						// Removed disks also destroy their files and force a reconfigure, even if
						// nothing else changed.
						spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
						disksToRemove.add(spec);
						ticket.setForceReconfig(true);
					}
				} else {
					//
					// Do not remove SCSI controller in case of real-time replication
					//
					if (isRealtimeReplication && device instanceof VirtualSCSIController) {
						PluginInfoService.getService().info(
							PluginInfoService.Component.WSDK,
							"Real-time job: Skipping delete scsi-controller.");
					} else {
						devices.add(spec);
					}
				}
			}
		}

		Folder folder = getVmFolder(ticket.getVmFolder(), ticket.getDatacenter(), service);

		// Compare target VM folder and current VM folder
		boolean targetVmFolderChanged = isTargetVmFolderChanged(folder, currentVmFolder);

		boolean targetVmNameChanged = targetConfig != null && !targetConfig.getName().equals(ticket.getName());

		// skip the vm reconfiguration as everything is unchanged about the VM.
		if (
			null != targetConfig
			&& (
			!ticket.isVersionChanged()
			&& !ticket.getForceReconfig()
			&& !targetVmFolderChanged
			&& !targetVmNameChanged
		)
		) {
			PluginInfoService.getService().debug(
				PluginInfoService.Component.WSDK,
				"Skipping VM reconfig since nothing is changed in VM"
			);
			return ticket.getVm().getMOR();
		}

		Task task = null;
		//
		// Remove disks first
		//
		if (false == disksToRemove.isEmpty()) {
			VirtualMachineConfigSpec removeDisksConfig = new VirtualMachineConfigSpec();
			removeDisksConfig.setDeviceChange(disksToRemove.toArray(new VirtualDeviceConfigSpec[0]));

			final VirtualMachineConfigSpec finalConfig = removeDisksConfig;
			final VirtualMachine replica = (VirtualMachine) ticket.getVm();

			task = new Task("RemoveVMDisks") {
				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return replica.reconfigVM_Task(finalConfig);
				}
			};
			//
			// Run task and wait for success
			//
			task.execute(service, ticket.getStopToken());
			if (false == task.isSuccess()) {
				//
				// Internal error on failure.
				//
				throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
			}
			//
			// Reinit task for next operation
			//
			task = null;
		}
		//
		// Add extra info
		//
		config.setExtraConfig(extra.toArray(new OptionValue[0]));
		//
		// Modify hardware
		//
		config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
		//
		// No target VM yet - create a new one
		//
		if (null == targetConfig) {
			//
			// All file info, mandatory for a new VMs
			//
			config.setFiles(new VirtualMachineFileInfo());
			//
			// On Storage pod we don't need to list all of disks, and using just []
			// Otherwise, we have to set [datastorename] as value of path.
			//
			DatastoreHolder datastore = new DatastoreHolder(ticket.getDatastore(), service.getServerConnection());

			// Storage DRS placement is used when the target is a pod or some disks need pod
			// placement; "[]" leaves the datastore choice to the recommendation.
			if (datastore.isStoragePod()
				|| false == disksToAllocate.isEmpty()) {
				StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();

				if (datastore.isStoragePod()) {
					config.getFiles().setVmPathName("[]");
					selectionSpec.setStoragePod(datastore.getMor());
				} else {
					config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
				}

				//
				// Select storage pods, where we would like to place disks
				// Create specification per storage pod
				//
				if (false == disksToAllocate.isEmpty()) {
					// Key is a pod, value is a collection of disks for each pod.
					VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];

					int index = 0;
					for (String podHolder : disksToAllocate.keySet()) {
						DatastoreHolder holder = new DatastoreHolder(podHolder, service.getServerConnection());
						placement[index] = new VmPodConfigForPlacement();
						placement[index].setStoragePod(holder.getMor());
						placement[index].setDisk(
							disksToAllocate
								.get(podHolder)
								.toArray(new PodDiskLocator[0])
						);

						index++;
					}
					selectionSpec.setInitialVmConfig(placement);
				}

				StoragePlacementSpec placementSpec = new StoragePlacementSpec();
				placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
				placementSpec.setFolder(folder.getMOR());
				placementSpec.setPodSelectionSpec(selectionSpec);
				placementSpec.setConfigSpec(config);

				// Placement prefers cluster, then resource pool, then host with its parent compute
				// resource's pool.
				if (null != ticket.getCluster()) {
					ClusterComputeResource container = service.newClusterObject(ticket.getCluster());
					placementSpec.setResourcePool(container.getResourcePool().getMOR());
				} else if (null != ticket.getResourcePool()) {
					placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
				} else {
					HostSystem container = service.newHostObject(ticket.getHost());
					placementSpec.setHost(container.getMOR());
					placementSpec.setResourcePool(((ComputeResource) container.getParent()).getResourcePool().getMOR());
				}
				//
				// Storage manager obtaining using service instance
				//
				final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(), service
					.getServiceInstance()
					.getServiceContent()
					.getStorageResourceManager());
				StoragePlacementResult placementResult = null;
				try {
					placementResult = manager.recommendDatastores(placementSpec);
				} catch (RuntimeFault ex) {
					throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
				} catch (RemoteException ex) {
					throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
				}

				// The first fault message is reported when present; any null along that chain
				// falls back to a plain SDRS failure.
				if (null != placementResult.getDrsFault()) {
					try {
						throw new VmwareActionException(
							VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
							placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage()
						);
					} catch (NullPointerException ignore) {
						throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
					}
				}
				//
				// No Recommended datastore
				//
				if (null == placementResult.getRecommendations()
					|| placementResult.getRecommendations().length < 1) {
					throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
				}
				//
				// Run Task
				//
				final String[] recommendation = new String[1];
				// Only the first recommendation is applied.
				recommendation[0] = placementResult.getRecommendations()[0].getKey();

				task = new Task("CreateVm[sdrs]") {
					@Override
					protected Object translateResult(Object result) {
						// The apply task result carries the new VM reference; anything else yields
						// null, and the ticket VM is used instead when one exists.
						if (result instanceof ApplyStorageRecommendationResult) {
							return ((ApplyStorageRecommendationResult) result).getVm();
						}
						return null;
					}

					@Override
					protected com.vmware.vim25.mo.Task action() throws RemoteException {
						return manager.applyStorageDrsRecommendation_Task(recommendation);
					}
				};
			} else {
				config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
				//
				// Capture folder and config for the task
				//
				final Folder finalFolder = folder;
				final VirtualMachineConfigSpec finalConfig = config;

				if (null != ticket.getCluster()) {
					//
					// Create new VM on Cluster
					//
					ClusterComputeResource container = service.newClusterObject(ticket.getCluster());

					task = new Task("CreateVm[cluster]") {
						@Override
						protected com.vmware.vim25.mo.Task action() throws RemoteException {
							return finalFolder.createVM_Task(finalConfig, container.getResourcePool(), null);
						}
					};
				} else if (null != ticket.getResourcePool()) {
					//
					// Create new VM on Resource Pool
					//
					ResourcePool container = service.newResourcePoolObject(ticket.getResourcePool());

					task = new Task("CreateVm[pool]") {
						@Override
						protected com.vmware.vim25.mo.Task action() throws RemoteException {
							return finalFolder.createVM_Task(finalConfig, container, null);
						}
					};
				} else {
					//
					// Create new VM on Host
					//
					final HostSystem container = service.newHostObject(ticket.getHost());

					task = new Task("CreateVm[host]") {
						@Override
						protected com.vmware.vim25.mo.Task action() throws RemoteException {
							return finalFolder.createVM_Task(
								finalConfig,
								((ComputeResource) container.getParent()).getResourcePool(),
								container
							);
						}
					};
				}
			}
		} else if (false == disksToAllocate.isEmpty()) {
			// Key is a pod, value is a collection of disks for each pod.
			VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];

			int index = 0;
			for (String podHolder : disksToAllocate.keySet()) {
				DatastoreHolder holder = new DatastoreHolder(podHolder, service.getServerConnection());
				placement[index] = new VmPodConfigForPlacement();
				placement[index].setStoragePod(holder.getMor());
				placement[index].setDisk(
					disksToAllocate
						.get(podHolder)
						.toArray(new PodDiskLocator[0])
				);

				index++;
			}

			StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
			selectionSpec.setInitialVmConfig(placement);

			StoragePlacementSpec placementSpec = new StoragePlacementSpec();
			// This uses name() while the create branch uses value() for the placement type.
			placementSpec.setType(StoragePlacementSpecPlacementType.RECONFIGURE.name());
			placementSpec.setPodSelectionSpec(selectionSpec);
			placementSpec.setVm(((VirtualMachine) ticket.getVm()).getMOR());
			placementSpec.setConfigSpec(config);

			//
			// Storage manager obtaining using service instance
			//
			final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(), service
				.getServiceInstance()
				.getServiceContent()
				.getStorageResourceManager());
			StoragePlacementResult placementResult = null;
			try {
				placementResult = manager.recommendDatastores(placementSpec);
			} catch (RuntimeFault ex) {
				throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
			} catch (RemoteException ex) {
				throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
			}

			if (null != placementResult.getDrsFault()) {
				try {
					throw new VmwareActionException(
						VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
						placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage()
					);
				} catch (NullPointerException npe) {
					throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
				}
			}
			//
			// No Recommended datastore
			//
			if (null == placementResult.getRecommendations()
				|| placementResult.getRecommendations().length < 1) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
			}
			//
			// Run Task
			//
			final String[] recommendation = new String[1];
			recommendation[0] = placementResult.getRecommendations()[0].getKey();

			task = new Task("ReconfigureVm[sdrs]") {
				@Override
				protected Object translateResult(Object result) {
					if (result instanceof ApplyStorageRecommendationResult) {
						return ((ApplyStorageRecommendationResult) result).getVm();
					}
					return null;
				}

				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return manager.applyStorageDrsRecommendation_Task(recommendation);
				}
			};
		} else {
			//
			// Move the VM first before starting the reconfig operation.
			// In case we are not successful, VM is left inside its original
			// folder, which is fine.
			//
			if (targetVmFolderChanged) {
				ManagedEntity[] managedEntities = new ManagedEntity[]{ticket.getVm()};

				try {
					folder.moveIntoFolder_Task(managedEntities);
				} catch (RemoteException ex) {
					throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UPDATE_VM_FOLDER, ex);
				}
			}
			//
			// Task specific data
			//
			final VirtualMachineConfigSpec finalConfig = config;
			final VirtualMachine replica = (VirtualMachine) ticket.getVm();
			//
			// Regular operation, disks are already on right storage pod
			//
			task = new Task("ReconfigureVm") {
				@Override
				protected com.vmware.vim25.mo.Task action() throws RemoteException {
					return replica.reconfigVM_Task(finalConfig);
				}

			};
		}
		//
		// Call the task
		//
		ManagedObjectReference resultMor = (ManagedObjectReference) task.execute(service, null);
		//
		// If current task failed to get mor reference of target object, update task with reference we already have
		//
		if (null == resultMor && null != ticket.getVm()) {
			// A task that returns no MOR still counts when a replica already exists.
			resultMor = ticket.getVm().getMOR();
		}
		//
		// Check mor was obtained valid
		//
		if (null != resultMor) {
			//
			// Assign configured CPUS
			//
			assignDesiredCPUs(resultMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
			//
			// Remap target disks
			//
			remapTargetDisks(resultMor.getValue(), ticket, service);
			//
			// Return obtained mor
			//
			return resultMor;
		}
		//
		// No valid mor obtained
		//
		throw new VmwareActionException(VmwareActionException.VmwareFailureReason.VM_CONFIG);
	}
}
