package com.ralvidex.nbr.controller.vmware.utils;

import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.ApplyStorageRecommendationResult;
import com.vmware.vim25.ManagedObjectReference;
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
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineVirtualNuma;
import com.vmware.vim25.VmPodConfigForPlacement;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Vm
{
	/**
	 * Folders are compared by their managed object reference value. A null current folder counts
	 * as unchanged.
	 */
	private static boolean isTargetVmFolderChanged(Folder folder, Folder currentVmFolder)
	{
		return null != currentVmFolder &&
		!currentVmFolder.getMOR().getValue().equals(folder.getMOR().getValue());
	}

	/**
	 * The task only reconfigures the ticket's VM with the given spec, which here holds disk
	 * removals only.
	 */
	private static Task removeVmDiskTask(final OperationTicket ticket, final VirtualMachineConfigSpec removeDisksConfig)
		throws RemoteException
	{
		final VirtualMachine replica = ticket.getVm();
		final VirtualMachineConfigSpec finalConfig = removeDisksConfig;
		Task task = new Task("RemoveVMDisks")
		{
			protected com.vmware.vim25.mo.Task action() throws RemoteException
			{
				return replica.reconfigVM_Task(finalConfig);
			}
		};
		return task;
	}

	/**
	 * Asks Storage DRS where to place the pending disks of an existing VM and returns a task that
	 * applies the first recommendation. The task's result is the VM reference.
	 */
	private static Task initReconfigureVmSdrsTask(final OperationTicket ticket,
	final VmwareService service,
	final VirtualMachineConfigSpec config,
	final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate)
		throws ActionException, RemoteException
	{
		// One placement entry is built per storage pod key, in the map's iteration order, holding
		// every disk queued for that pod.
		VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
		int index = 0;
		for (String storagePod : disksToAllocate.keySet())
		{
			DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
			placement[index] = new VmPodConfigForPlacement();
			placement[index].setStoragePod(holder.getMor());
			placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
			++index;
		}
		StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
		selectionSpec.setInitialVmConfig(placement);
		StoragePlacementSpec placementSpec = new StoragePlacementSpec();
		placementSpec.setType(StoragePlacementSpecPlacementType.RECONFIGURE.name());
		placementSpec.setPodSelectionSpec(selectionSpec);
		placementSpec.setVm(ticket.getVm().getMOR());
		placementSpec.setConfigSpec(config);
		final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(),
		service.getServiceInstance().getServiceContent().getStorageResourceManager());
		StoragePlacementResult placementResult = null;
		try {
			placementResult = manager.recommendDatastores(placementSpec);
		} catch (RuntimeFault ex) {
			throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
		} catch (RemoteException ex) {
			throw Task.translateVmwareException(ex, "ReconfigureVm[sdrs]");
		}
		if (null != placementResult.getDrsFault())
		{
			try {
				// A null anywhere in the fault chain is caught here, and the failure is then
				// reported without a message.
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
				placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
			}
			catch (NullPointerException ignore) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
			}
		}
		// Only the first recommendation is applied; an empty or missing list ends in SDRS_FAILURE.
		if (null != placementResult.getRecommendations() && placementResult.getRecommendations().length >= 1)
		{
			// The apply call takes an array of keys, and the final one-element array lets the
			// anonymous task capture it.
			final String[] recommendation = new String[1];
			recommendation[0] = placementResult.getRecommendations()[0].getKey();
			Task task = new Task("ReconfigureVm[sdrs]")
			{
				protected com.vmware.vim25.mo.Task action() throws RemoteException
				{
					return manager.applyStorageDrsRecommendation_Task(recommendation);
				}

				protected Object translateResult(Object result)
				{
					if (result instanceof ApplyStorageRecommendationResult) {
						return ((ApplyStorageRecommendationResult)result).getVm();
					}
					return null;
				}
			};

			return task;
		}
		throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
	}

	/**
	 * Builds one reconfigure or create spec from the backup, diffing against the ticket's VM when
	 * it exists. It then runs the task and applies the CPU count and disk remapping to the
	 * resulting VM.
	 */
	public static ManagedObjectReference replicateFromBackup(String vmxVersion, VmwareBackup.Vm backup, final OperationTicket ticket, VmwareService service)
		throws ActionException
	{
		ticket.setApiVersion(service.getApiVersion());
		// The name is escaped before anything else reads it, because the VM name, the nvram name
		// and the dsd file name below are all built from this escaped value.
		ticket.setName(StringUtils.escapeUrlChars(ticket.getName()));
		VmwareBackup.Vm.Config sourceConfig = backup.getConfig();
		VirtualMachineConfigInfo targetConfig = ticket.getVm() == null ? null : ticket.getVm().getConfig();
		VirtualMachineConfigSpec config = new VirtualMachineConfigSpec();
		if (null == targetConfig)
		{
			for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
				Attribute.restore(attribute, backup.getConfig(), config, ticket);
			}
			// The backup's own version wins; vmxVersion is used only when that version is missing
			// or empty.
			if(null != backup.getConfig().getVersion() && !backup.getConfig().getVersion().isEmpty())
			{
				config.setVersion(backup.getConfig().getVersion());
			}
			else
			{
				config.setVersion(vmxVersion);
			}
		}
		else
		{
			// An older target is upgraded first, so the attribute diff below compares against the
			// upgraded config rather than the stale one.
			if (targetConfig.getVersion().compareTo(vmxVersion) < 0) {
				targetConfig = upgradeVm(vmxVersion, ticket, service);
			}
			for (Attribute.VmwareAttributeDescriptor attribute : Attribute.VM_ATTRIBUTES) {
				Attribute.replicateByBackupIfNeeded(attribute, sourceConfig, targetConfig, config, ticket);
			}
		}
		if (targetConfig == null) {
			// The name is sent for new VMs, and for existing ones only when it differs.
			config.setName(ticket.getName());
		} else if (false == targetConfig.getName().equals(ticket.getName())) {
			config.setName(ticket.getName());
		}
		int desiredCPUs = 0;
		// For an existing VM whose CPU count already matches, no CPU change is sent and
		// desiredCPUs stays 0.
		if (null == targetConfig || targetConfig.getHardware().getNumCPU() != sourceConfig.getNumCpus())
		{
			// the VM is configured with one CPU first; the desired count is assigned after the task completes
			desiredCPUs = sourceConfig.getNumCpus();
			config.setNumCPUs(1);
		}
		if (targetConfig == null || targetConfig.getHardware().getMemoryMB() != sourceConfig.getMemoryMb()) {
			config.setMemoryMB(Long.valueOf((long)sourceConfig.getMemoryMb()));
		}
		// These hardware fields are only sent when the server API version is 5.0 or later,
		// compared as strings.
		if (ticket.getApiVersion().compareTo("5.0") >= 0)
		{
			if (sourceConfig.hasNumCoresPerSocket() && (null == targetConfig || false == targetConfig.getHardware().getNumCoresPerSocket().equals(sourceConfig.getNumCoresPerSocket()))) {
				config.setNumCoresPerSocket(sourceConfig.getNumCoresPerSocket());
			}
			if (backup.getConfig().hasVirtualIch7MPresent() && (null == targetConfig || (null == targetConfig.getHardware().isVirtualICH7MPresent()) || (false == targetConfig.getHardware().isVirtualICH7MPresent().equals(Boolean.valueOf(sourceConfig.getVirtualIch7MPresent()))))) {
				config.setVirtualICH7MPresent(sourceConfig.getVirtualIch7MPresent());
			}
			if (sourceConfig.hasVirtualSmcPresent() && (null == targetConfig || (null == targetConfig.getHardware().isVirtualSMCPresent()) || (false == targetConfig.getHardware().isVirtualSMCPresent().equals(Boolean.valueOf(sourceConfig.getVirtualSmcPresent()))))) {
				config.setVirtualSMCPresent(sourceConfig.getVirtualSmcPresent());
			}
		}
		if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0)
		{
			if (sourceConfig.hasSimultaneousThreads() && (null == targetConfig || (null == targetConfig.getHardware().getSimultaneousThreads()) || false == targetConfig.getHardware().getSimultaneousThreads().equals(sourceConfig.getSimultaneousThreads()))) {
				config.setSimultaneousThreads(sourceConfig.getSimultaneousThreads());
			}
			if (sourceConfig.hasMotherboardLayout() && (null == targetConfig || (null == targetConfig.getHardware().getMotherboardLayout()) || false == targetConfig.getHardware().getMotherboardLayout().equals(sourceConfig.getMotherboardLayout()))) {
				config.setMotherboardLayout(sourceConfig.getMotherboardLayout());
			}
			if (sourceConfig.hasVirtualNuma() && sourceConfig.getVirtualNuma().hasCoresPerNumaNode() && (null == targetConfig || (null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().getCoresPerNumaNode()) || (false == targetConfig.getNumaInfo().getCoresPerNumaNode().equals(sourceConfig.getVirtualNuma().getCoresPerNumaNode())))) {
				// Both vNUMA settings share one object, created on first need, so the second
				// setting does not overwrite the first.
				if (config.getVirtualNuma() == null) {
					config.setVirtualNuma(new VirtualMachineVirtualNuma());
				}
				config.getVirtualNuma().setCoresPerNumaNode(sourceConfig.getVirtualNuma().getCoresPerNumaNode());
			}
			if (sourceConfig.hasVirtualNuma() && sourceConfig.getVirtualNuma().hasExposeVnumaOnCpuHotadd() && (null == targetConfig || (null == targetConfig.getNumaInfo()) || (null == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed()) || (false == targetConfig.getNumaInfo().isVnumaOnCpuHotaddExposed().equals(sourceConfig.getVirtualNuma().getExposeVnumaOnCpuHotadd())))) {
				if (config.getVirtualNuma() == null) {
					config.setVirtualNuma(new VirtualMachineVirtualNuma());
				}
				config.getVirtualNuma().setExposeVnumaOnCpuHotadd(sourceConfig.getVirtualNuma().getExposeVnumaOnCpuHotadd());
			}
			// On this API level, rebootPowerOff is always sent as null, whatever any attribute
			// restore above put in it.
			config.setRebootPowerOff(null);
		}
		HashMap<String, FileTicket> files = new HashMap<>();
		ArrayList<OptionValue> extra = new ArrayList<>();
		boolean hasDsdFile = false;
		for (int i = 0; i < backup.getExtraOptionCount(); ++i)
		{
			String key = backup.getExtraOption(i).getName();
			OptionValue option = new OptionValue();
			option.setKey(key);
			option.setValue(backup.getExtraOption(i).getValue());
			if (key.equals("nvram"))
			{
				option.setValue(StringUtils.buildVmNvramName(ticket.getName(), ticket.getApiVersion(), service.getApiType()));
			}
			else if (key.equals("dataSetsMgr.diskStoreFile"))
			{
				 final String dsdFileName =  StringUtils.buildVmFsName(ticket.getName(), ticket.getApiVersion(),
				 				service.getServiceInstance().getAboutInfo().getApiType()) + ".dsd";
				 option.setValue(dsdFileName);
			}
			else if (key.equals("sched.swap.derivedName"))
			{
				continue;
			}
			else if (key.startsWith("pciPassthru"))
			{
				continue;
			}
			else if (key.startsWith("scsiPassthru"))
			{
				continue;
			}
			else if (key.endsWith(".uptCompatibility"))
			{
				continue;
			}
			else if (key.equals("encryption.bundle"))
			{
				continue;
			}
			else if (Cbt.testExtraOption(option.getKey()) && false == ticket.isFullRestore())
			{
				continue;
			}
			else if (ticket.isFullRestore() && key.equals("uuid.action"))
			{
				continue;
			}
			// Only these file-backed keys are tracked, and only when the ticket already holds a
			// file for them. The label is taken from the option value, so this must follow the
			// rewrites of nvram and dsd names above.
			if ((key.equals("nvram") || key.equals("bios440.filename") || key.equals("dataSetsMgr.diskStoreFile") || key.endsWith("bios.filename")) && ticket.getFiles().containsKey(key))
			{
				files.put(key, ((FileTicket)ticket.getFiles().get(key)).setLabel((String)option.getValue()));
			}
			if (key.equals("dataSetsMgr.diskStoreFile")) {
				hasDsdFile = true;
			}
			extra.add(option);
		}
		OptionValue ralvidexUuid = new OptionValue();
		ralvidexUuid.setKey("ralvidex.uuid");
		ralvidexUuid.setValue(UUID.randomUUID().toString());
		// An existing target keeps the uuid value already stored in its extra config, so repeated
		// replication does not change it. Only a newly created VM gets the random value.
		if (null != targetConfig && null != targetConfig.getExtraConfig())
		{
			for (OptionValue option : targetConfig.getExtraConfig())
			{
				if (option.getKey().equals("ralvidex.uuid"))
				{
					ralvidexUuid.setValue(option.getValue());
					break;
				}
			}
		}
		extra.add(ralvidexUuid);
		// The ticket's file map is replaced, so files whose keys were skipped or not matched are
		// dropped from it.
		ticket.setFiles(files);
		// This must run after the extra-option loop, because hasDsdFile is only known once every
		// backup option has been seen.
		updateDsdOptionInVmx(ticket, extra, hasDsdFile);
		VirtualDevice[] targetHardware = null != targetConfig ? targetConfig.getHardware().getDevice() : new VirtualDevice[0];
		ArrayList<Integer> active = new ArrayList<>(backup.getDevicesCount());
		ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>(2 * backup.getDevicesCount());
		ArrayList<VirtualDeviceConfigSpec> disksToRemove = new ArrayList<>();
		HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate = new HashMap<>();
		for (int i = 0; i < backup.getDevicesCount(); ++i)
		{
			VmwareBackup.Vm.Device dvBackup = backup.getDevices(i);
			VirtualDevice device;
			try
			{
				// The device type is a class name, instantiated only to pick the handler below. A
				// type that is unknown or lacks an accessible no-argument constructor fails the
				// whole replication with DEVICE_OPERATION.
				device = (VirtualDevice)Class.forName(dvBackup.getType()).newInstance();
			}
			catch (ClassNotFoundException ex)
			{
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION);
			}
			catch (IllegalAccessException e)
			{
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION);
			}
			catch (InstantiationException e)
			{
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION);
			}
			if (device instanceof VirtualDisk) {
				replicateDiskFromBackupIfNeeded(dvBackup, targetHardware, ticket, devices, disksToRemove, disksToAllocate, service);
			} else
			if (device instanceof VirtualEthernetCard) {
				replicateNicFromBackupIfNeeded(dvBackup, targetHardware, ticket, devices, extra, service);
			} else {
				replicateOtherDeviceFromBackupIfNeeded(dvBackup, targetHardware, ticket, devices, service);
			}
			// Every backup key is recorded, whatever the handler did, so the removal pass keeps
			// that device.
			active.add(Integer.valueOf(dvBackup.getKey()));
		}
		// Any target device whose key was not seen in the backup is removed. Disks are destroyed
		// and collected for a separate reconfigure, while other devices ride in the main device
		// change list.
		for (VirtualDevice device : targetHardware) {
			if (false == active.contains(Integer.valueOf(device.getKey())))
			{
				VirtualDeviceConfigSpec spec = initDeviceConfigSpec(device, VirtualDeviceConfigSpecOperation.REMOVE, null);
				if (device instanceof VirtualDisk) {
					spec.setFileOperation(VirtualDeviceConfigSpecFileOperation.DESTROY);
					disksToRemove.add(spec);
					ticket.setForceReconfig(true);
				} else {
					devices.add(spec);
				}
			}
		}
		Task task = null;
		try {
			// Surplus disks are removed in their own reconfigure before the main task runs. If
			// that task does not succeed, the whole replication stops with INTERNAL_ERROR.
			if (false == disksToRemove.isEmpty()) {
				removedVmDisk(ticket, service, disksToRemove);
			}
			config.setExtraConfig(extra.toArray(new OptionValue[0]));
			config.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
			task = getTask(ticket, service, targetConfig, config, disksToAllocate);
		} catch (RemoteException e) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, e);
		}
		ManagedObjectReference resultMor = (ManagedObjectReference)task.execute(service, ticket.getStopToken());
		// Storage DRS tasks return the VM from their result; when the task yields null, the
		// existing VM's reference is used instead.
		if (null == resultMor) {
			resultMor = ticket.getVm().getMOR();
		}
		if (null != resultMor)
		{
			// desiredCPUs stays 0 when the target already has the backup's CPU count.
			assignDesiredCPUs(resultMor.getValue(), service, ticket.getEventListener(), desiredCPUs);
			remapTargetDisks(resultMor.getValue(), ticket, service);
		}
		return resultMor;
	}

	private static void updateDsdOptionInVmx(OperationTicket ticket, ArrayList<OptionValue> extra, boolean hasDsdFile){
		if (ticket.getApiVersion().compareTo("8.0.0.0") >= 0 && !hasDsdFile) {
			OptionValue dsdOption = null;
			for (OptionValue optionValue : extra) {
				if (optionValue.getKey().equals("dataSetsMgr.diskStoreFile")) {
					dsdOption = optionValue;
					break;
				}
			}
			if (dsdOption != null) {
				extra.remove(dsdOption);
			}
			OptionValue emptyDsdOption = new OptionValue();
			emptyDsdOption.setKey("dataSetsMgr.diskStoreFile");
			emptyDsdOption.setValue("");
			extra.add(emptyDsdOption);
		}

	}

	private static void removedVmDisk(OperationTicket ticket, VmwareService service, ArrayList<VirtualDeviceConfigSpec> disksToRemove) throws RemoteException, ActionException {
		VirtualMachineConfigSpec removeDisksConfig = new VirtualMachineConfigSpec();
		removeDisksConfig.setDeviceChange(disksToRemove.toArray(new VirtualDeviceConfigSpec[0]));
		Task task = removeVmDiskTask(ticket, removeDisksConfig);
		task.execute(service, ticket.getStopToken());
		if (false == task.isSuccess()) {
			throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}
	}

	/**
	 * Asks Storage DRS to place a new VM, and any disks queued per pod, then returns a task that
	 * applies the first recommendation.
	 */
	private static Task createStorageDrsTask(final OperationTicket ticket,
	final VmwareService service,
	final VirtualMachineConfigSpec config,
	final HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
	final Folder folder, DatastoreHolder datastore)
		throws ActionException, RemoteException
	{
		StorageDrsPodSelectionSpec selectionSpec = new StorageDrsPodSelectionSpec();
		if (datastore.isStoragePod())
		{
			// For a storage pod the datastore part of the path is left empty, so Storage DRS
			// chooses it. Otherwise the named datastore is fixed.
			config.getFiles().setVmPathName("[]");
			selectionSpec.setStoragePod(datastore.getMor());
		}
		else
		{
			config.getFiles().setVmPathName("[" + datastore.getDatastoreName() + "]");
		}
		if (false == disksToAllocate.isEmpty())
		{
			VmPodConfigForPlacement[] placement = new VmPodConfigForPlacement[disksToAllocate.keySet().size()];
			int index = 0;
			for (String storagePod : disksToAllocate.keySet())
			{
				DatastoreHolder holder = new DatastoreHolder(storagePod, service.getServerConnection());
				placement[index] = new VmPodConfigForPlacement();
				placement[index].setStoragePod(holder.getMor());
				placement[index].setDisk(disksToAllocate.get(storagePod).toArray(new PodDiskLocator[0]));
				++index;
			}
			selectionSpec.setInitialVmConfig(placement);
		}
		StoragePlacementSpec placementSpec = new StoragePlacementSpec();
		placementSpec.setType(StoragePlacementSpecPlacementType.CREATE.value());
		placementSpec.setFolder(folder.getMOR());
		placementSpec.setPodSelectionSpec(selectionSpec);
		placementSpec.setConfigSpec(config);
		// The resource pool is chosen in order: the cluster's pool, then the ticket's pool, then
		// the pool of the host's parent compute resource, with the host also set.
		if (null != ticket.getCluster())
		{
			placementSpec.setResourcePool(service.newClusterObject(ticket.getCluster()).getResourcePool().getMOR());
		}
		else if (null != ticket.getResourcePool())
		{
			placementSpec.setResourcePool(VmwareService.newResourcePoolMor(ticket.getResourcePool()));
		}
		else
		{
			HostSystem container = service.newHostObject(ticket.getHost());
			placementSpec.setHost(container.getMOR());
			placementSpec.setResourcePool(((ComputeResource)container.getParent()).getResourcePool().getMOR());
		}
		final StorageResourceManager manager = new StorageResourceManager(service.getServerConnection(),
		service.getServiceInstance().getServiceContent().getStorageResourceManager());
		StoragePlacementResult placementResult = null;
		try {
			placementResult = manager.recommendDatastores(placementSpec);
		} catch (RuntimeFault ex) {
			throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
		} catch (RemoteException ex) {
			throw Task.translateVmwareException(ex, "CreateVm[sdrs]");
		}
		if (null != placementResult.getDrsFault())
		{
			try {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE,
				placementResult.getDrsFault().getFaultsByVm()[0].getFault()[0].getLocalizedMessage());
			}
			catch (NullPointerException ignore) {
				throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
			}
		}
		if (null != placementResult.getRecommendations() && placementResult.getRecommendations().length >= 1)
		{
			final String[] recommendation = new String[1];
			recommendation[0] = placementResult.getRecommendations()[0].getKey();
			Task task = new Task("CreateVm[sdrs]")
			{
				protected com.vmware.vim25.mo.Task action() throws RemoteException
				{
					return manager.applyStorageDrsRecommendation_Task(recommendation);
				}

				protected Object translateResult(Object result)
				{
					if (result instanceof ApplyStorageRecommendationResult) {
						return ((ApplyStorageRecommendationResult)result).getVm();
					}
					return null;
				}
			};

			return task;
		}
		throw new VmwareActionException(VmwareActionException.VmwareFailureReason.SDRS_FAILURE);
	}
}
