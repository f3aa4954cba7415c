package com.ralvidex.nbr.controller.vmware.utils;

import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.vmware.backup.remote.protocol.VmwareBackup;
import com.ralvidex.nbr.controller.vmware.execution.VmwareActionException;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PodDiskLocator;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class Vm {

	/**
	 * Finds the replica disk that matches a disk ticket: first by exact base file name, then by
	 * the same device key plus the path after the datastore bracket. Returns null when neither
	 * pass matches, which callers treat as "no usable target disk".
	 */
	private static VirtualDisk detectTargetDisk(int diskKey, VirtualDevice[] targetHardware,
			DatastoreHolder targetDatastore, DiskTicket diskTicket) throws ActionException {
		/* Try with full base file name */
		VirtualDisk targetDisk = null;
		for (VirtualDevice device : targetHardware) {
			if (device instanceof VirtualDisk) {
				String targetFileName = extractBaseFileName(device.getBacking());
				if (null != targetFileName && targetFileName.equals(diskTicket.targetBaseFileName)) {
					targetDisk = (VirtualDisk) device;
					break;
				}
			}
		}

		/* Try with the same device key and the file name without its datastore part */
		if (null == targetDisk) {
			for (VirtualDevice device : targetHardware) {
				if (device instanceof VirtualDisk) {
					String targetFileName = extractBaseFileName(device.getBacking());
					if (null == targetFileName)
						continue;

					// Precondition: both names contain "]". If one lacks it, indexOf returns -1
					// and substring(-1) throws StringIndexOutOfBoundsException. The kept part
					// starts at the "]" itself, so "[ds1] vm/a.vmdk" and "[ds2] vm/a.vmdk" both
					// give "] vm/a.vmdk" and compare equal.
					String noDatastore = targetFileName
							.substring(targetFileName.indexOf("]"));
					String noDatastorePrevious = diskTicket.targetBaseFileName
							.substring(diskTicket.targetBaseFileName.indexOf("]"));
					if (diskKey == device.getKey()
							&& 0 == noDatastore.compareTo(noDatastorePrevious)) {
						String diskDatastoreMorId = getDiskDatastoreMorId((VirtualDisk) device);

						if (diskDatastoreMorId == null) {
							PluginInfoService.getService()
									.warn(PluginInfoService.Component.WSDK, "Cannot detect datastore of disk: {0}",
											new Object[] { targetFileName });
							throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED);
						}

						// A storage pod may place the disk on any member datastore, so the
						// datastore check only applies to a plain datastore. A mismatch there
						// means the replica was moved, and the hint carries the old and new
						// datastore names taken from between the brackets.
						if (!targetDatastore.isStoragePod()
								&& !diskDatastoreMorId.equals(targetDatastore.getMor().getValue())) {
							String[] hint = new String[] {
									diskTicket.targetBaseFileName.substring(1,
											diskTicket.targetBaseFileName.indexOf("]")),
									targetFileName.substring(1, targetFileName.indexOf("]")) };
							throw new VmwareActionException(VmwareActionException.VmwareFailureReason.RELOCATED_VM)
									.setHint(hint);
						}

						PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping target disk {0} -> {1}",
								new Object[] { diskTicket.targetBaseFileName, targetFileName });
						// Side effect: the ticket is rewritten to the file name found, so later
						// runs match on the first, exact-name pass.
						diskTicket.setTargetBaseFileName(targetFileName);

						targetDisk = (VirtualDisk) device;
						break;
					}
				}
			}
		}
		return targetDisk;
	}

	/**
	 * Returns the datastore id of the disk's base file, walking the parent chain to its end. This
	 * is not the datastore of the top delta file. Returns null when no datastore reference is set
	 * or the backing type is unknown.
	 */
	private static String getDiskDatastoreMorId(VirtualDisk virtualDisk) {
		ManagedObjectReference ds = null;

		VirtualDeviceBackingInfo backingInfo = virtualDisk.getBacking();
		if (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) {
			VirtualDiskFlatVer2BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ds = bi.getDatastore();
			// If the root flat backing has no datastore, fall back to its parent's. findSourceBi
			// only stops at a backing with no parent, so this parent branch is reached only if
			// that result changes between the two calls.
			if (ds == null && bi.getParent() != null) {
				ds = bi.getParent().getDatastore();
			}
		} else if (backingInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			VirtualDiskRawDiskMappingVer1BackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ds = bi.getDatastore();
		} else if (backingInfo instanceof VirtualDiskSparseVer1BackingInfo
				|| backingInfo instanceof VirtualDiskSparseVer2BackingInfo
				|| backingInfo instanceof VirtualDiskSeSparseBackingInfo) {
			VirtualDeviceFileBackingInfo bi = findSourceBi((VirtualDeviceFileBackingInfo) backingInfo);
			ds = bi.getDatastore();
		} else if (backingInfo instanceof VirtualDeviceFileBackingInfo) {
			ds = ((VirtualDeviceFileBackingInfo) backingInfo).getDatastore();
		} else {
			PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Unknown disk backing: {0}",
					new Object[] { backingInfo.getClass().getName() });
		}
		return ds == null ? null : ds.getValue();
	}

    /**
     * Follows getParent() recursively for each known disk backing type and returns the last
     * backing in the chain. Any other backing type is returned unchanged. The unchecked cast means
     * a caller that names the wrong T gets a ClassCastException at the call site. A parent of a
     * different subclass is handled by its own branch on the next call.
     */
    private static <T> T findSourceBi(VirtualDeviceFileBackingInfo bi) {
        if (bi instanceof VirtualDiskFlatVer2BackingInfo) {
            return ((VirtualDiskFlatVer2BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskFlatVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            return ((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskRawDiskMappingVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer1BackingInfo) {
            return ((VirtualDiskSparseVer1BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSparseVer1BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSparseVer2BackingInfo) {
            return ((VirtualDiskSparseVer2BackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSparseVer2BackingInfo) bi).getParent()) : (T) bi;
        } else if (bi instanceof VirtualDiskSeSparseBackingInfo) {
            return ((VirtualDiskSeSparseBackingInfo) bi).getParent() != null ?
                    findSourceBi(((VirtualDiskSeSparseBackingInfo) bi).getParent()) : (T) bi;
        } else {
            return (T) bi;
        }
    }

    /**
     * Adds the config changes needed to bring one replica disk in line with its backed-up source.
     * Removals go to disksToRemove, adds and edits to devices, and storage pod placements to
     * disksToAllocate keyed by pod id. A disk that already matches adds nothing.
     */
    private static void replicateDiskFromBackupIfNeeded(VmwareBackup.Vm.Device backup,
                                                        VirtualDevice[] targetHardware, OperationTicket ticket,
                                                        ArrayList<VirtualDeviceConfigSpec> devices,
                                                        ArrayList<VirtualDeviceConfigSpec> disksToRemove,
                                                        HashMap<String, ArrayList<PodDiskLocator>> disksToAllocate,
                                                        VmwareService service) throws ActionException
    {
        try {
            final String label = StringUtils.normalizeDiskLabel(backup.getDeviceInfo().getLabel());
            final String fileName = backup.getBacking().getDiskUuid();
            final String diskUuid = backup.getBacking().getUuid();
            DiskTicket diskTicket = ticket.getDiskTicket(fileName);
            boolean hasDiskTicket = null != diskTicket;

            /* Should skip excluded disks */
            boolean isValidDiskMapped = ticket.getDisksMap().containsKey(label);
            if(!isValidDiskMapped) {
                PluginInfoService.getService().debug(PluginInfoService.Component.WSDK, "Skipping disk \"{0}\"", new Object[]{fileName});

                for(VirtualDevice device : targetHardware) {
                    if(device instanceof VirtualDisk && backup.getKey() == device.getKey()) {
                        VirtualDeviceConfigSpec spec = initDeviceConfigSpec(device, VirtualDeviceConfigSpecOperation.REMOVE,
                                VirtualDeviceConfigSpecFileOperation.DESTROY);
                        disksToRemove.add(spec);
                        ticket.setForceReconfig(true);
                        break;
                    }
                }

                if(hasDiskTicket) {
                    diskTicket.setShouldSkip(true);
                    diskTicket.setDeviceKey(backup.getKey());
                }

                return;
            }

            DatastoreHolder targetDatastore = new DatastoreHolder(ticket.getDisksMap().get(label), service.getServerConnection());

            VirtualDisk targetDisk = null;

            /* Check if we can remap the disk */
            final boolean shouldRemapDisk = !hasDiskTicket && null != diskUuid;
            if (shouldRemapDisk) {
                diskTicket = ticket.getDisksTickets().values().stream()
                        .filter(val -> diskUuid.equals(val.getBaseFileUuid()))
                        .findFirst()
                        .orElse(null);
                if (null != diskTicket) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.WSDK, "Remapping disk {0} -> {1}",
                            new Object[]{diskTicket.getBaseFileName(), fileName});
                    diskTicket.setBaseFileName(fileName);
                    diskTicket.setUuid(fileName);
                    hasDiskTicket = true;
                }
            }

            /* First backup */
            if(!hasDiskTicket) {
                // First run for this disk. If the replica already has a disk at the same key,
                // adopt it. When its file name is "<uuid>.vmdk", that uuid becomes the ticket
                // uuid. Names that are not UUIDs keep fileName as the uuid, and the exception is
                // ignored on purpose.
                diskTicket = new DiskTicket().setUuid(fileName).setBaseFileName(fileName);

                /* Check if the target has a disk with the same device key */
                for(VirtualDevice device : targetHardware) {
                    if(device instanceof VirtualDisk && device.getKey() == backup.getKey()) {
                        targetDisk = (VirtualDisk) device;

                        String targetFileName = extractBaseFileName(targetDisk.getBacking());
                        if(null == targetFileName)
                            throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
                                    "Unsupported disk type...");

                        diskTicket.setTargetBaseFileName(targetFileName);

                        int pos = targetFileName.lastIndexOf('/');
                        if (-1 != pos && targetFileName.endsWith(".vmdk")) {
                            String diskName = targetFileName.substring(pos + 1, targetFileName.lastIndexOf('.'));
                            try {
                                UUID uuid=java.util.UUID.fromString(diskName);
                                diskTicket.setUuid(uuid.toString());
                            } catch(IllegalArgumentException e) {}
                        }

                        break;
                    }
                }

                ticket.setDiskTicket(fileName, diskTicket);
                ticket.setForceReconfig(true);
            }
            else {
                targetDisk = detectTargetDisk(backup.getKey(), targetHardware, targetDatastore, diskTicket);
            }

            diskTicket.setDeviceKey(backup.getKey())
                    .setLabel(backup.getDeviceInfo().getLabel())
                    .setBaseFileUuid(diskUuid);

	    // Byte capacity is used only from API 5.5 on, and only when it is non-zero. Otherwise the
	    // size comes from KB, for example 10485760 KB * 1024 = 10737418240 bytes.
	    if (ticket.getApiVersion().compareTo("5.5") >= 0 && 0 != backup.getCapacityInBytes()) {
		diskTicket.setCapacity(backup.getCapacityInBytes());
	    } else {
		diskTicket.setCapacity(1024L * backup.getCapacityInKb());
	    }

	    /*
	     * Remove the target disk if its size or datastore has changed
	     */
            if (null != targetDisk) {
		// Only flat ver2 replica disks can be compared and edited in place. Any other backing
		// aborts with UNSUPPORTED.
		boolean isVirtualDiskFlatVer2Backing = targetDisk.getBacking() instanceof VirtualDiskFlatVer2BackingInfo;
		if (!isVirtualDiskFlatVer2Backing)
		    throw new VmwareActionException(VmwareActionException.VmwareFailureReason.UNSUPPORTED,
			    "Replica with unsupported disk backing type: " + targetDisk.getBacking().getClass().getName());

		// A change in size, or a datastore that differs from the ticket's recorded one (not
		// checked for pods), forces destroy-and-recreate. Clearing targetDisk sends the flow into
		// the "new disk" branch below.
		boolean diskChanged = (backup.getCapacityInKb() != targetDisk.getCapacityInKB());
		if (!diskChanged && !targetDatastore.isStoragePod()) {
		    diskChanged = !targetDatastore.getDatastoreName().equals(diskTicket.extractTargetDatastoreName());
		}

		if (diskChanged) {
		    VirtualDeviceConfigSpec removedSpec = initDeviceConfigSpec(targetDisk,
			    VirtualDeviceConfigSpecOperation.REMOVE, VirtualDeviceConfigSpecFileOperation.DESTROY);
		    disksToRemove.add(removedSpec);
		    targetDisk = null;

		    // Prepare ticket to copy and create new disk
		    diskTicket.setUuid(fileName);
		    diskTicket.setTargetBaseFileName(null);

		    ticket.setForceReconfig(true);
		}
            }

            boolean isEdit = false;
	    boolean isMove = false;

            if(null != targetDisk) {
		// The disk exists but under another device key. It is removed right away in its own
		// reconfigure task and then re-added with the backup's key. The add uses CREATE, so the
		// new file comes from the backing set below.
		isMove = backup.getKey() != targetDisk.getKey();
                if (isMove) {
                    VirtualDeviceConfigSpec[] spec = new VirtualDeviceConfigSpec[1];
                    spec[0] = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.REMOVE, VirtualDeviceConfigSpecFileOperation.DESTROY);

                    VirtualMachineConfigSpec moveDisksConfig = new VirtualMachineConfigSpec();
                    moveDisksConfig.setDeviceChange(spec);

                    VirtualMachine replica = ticket.getVm();
                    VirtualMachineConfigSpec finalConfig = moveDisksConfig;
                    Task task = new Task("MoveVMDisks") {
			@Override
			protected com.vmware.vim25.mo.Task action() throws RemoteException {
			    return replica.reconfigVM_Task(finalConfig);
			}
                    };

                    task.execute(service, ticket.getStopToken());
		    if(false == task.isSuccess()) throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
		}

                VirtualDiskFlatVer2BackingInfo targetBacking = (VirtualDiskFlatVer2BackingInfo)targetDisk.getBacking();
                diskTicket.setTargetLatestFileName(targetBacking.getFileName());
                boolean isSame = true;
                // Each call is evaluated before "&& isSame", so every attribute gets applied even
                // after an earlier one reported a difference.
                isSame = Attribute.replicateByBackupIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "WriteThrough"),
                        backup.getBacking(), targetBacking, targetBacking, ticket) && isSame;
                isSame = Attribute.replicateByBackupIfNeeded(Attribute.findAttribute(Attribute.BACKING_ATTRIBUTES, "DigestEnabled"),
                        backup.getBacking(), targetBacking, targetBacking, ticket) && isSame;
                isSame = updateDeviceByBackup(backup, targetDisk, ticket) && isSame;
                if (isSame) return;

                targetDisk.setBacking(targetBacking);
                isEdit = true;
            }
            /* Prepare empty disk for copy */
            else {
                Class type = Class.forName(backup.getBacking().getType());

                VirtualDeviceFileBackingInfo targetBacking = null;
                // If the ticket recorded a latest target file (a disk that was just removed as
                // changed), the new disk is an RDM in virtual mode pointing at that file name. An
                // RDM source becomes a thin flat disk instead.
                if(null != diskTicket.getTargetLatestFileName()) {
                    targetBacking = new VirtualDiskRawDiskMappingVer1BackingInfo();
                    ((VirtualDiskRawDiskMappingVer1BackingInfo)targetBacking).setCompatibilityMode("virtualMode");
                    ((VirtualDiskRawDiskMappingVer1BackingInfo)targetBacking).setDiskMode("persistent");
                    ((VirtualDiskRawDiskMappingVer1BackingInfo)targetBacking).setDeviceName(diskTicket.getTargetLatestFileName());
                }
                else if(type.equals(VirtualDiskRawDiskMappingVer1BackingInfo.class)) {
                    targetBacking = new VirtualDiskFlatVer2BackingInfo();
                    ((VirtualDiskFlatVer2BackingInfo)targetBacking).setDiskMode("persistent");
                    ((VirtualDiskFlatVer2BackingInfo)targetBacking).setThinProvisioned(true);
                }
                else {
                    // Sparse source formats are always rebuilt as flat ver2. Forced thin uses flat
                    // too, so the later cast to VirtualDiskFlatVer2BackingInfo is valid only
                    // because of this choice.
                    if (ticket.isForceThinDisks()
                            || type.equals(VirtualDiskSparseVer1BackingInfo.class)
                            || type.equals(VirtualDiskSparseVer2BackingInfo.class)) {
                        targetBacking = new VirtualDiskFlatVer2BackingInfo();
                    } else {
                        targetBacking = (VirtualDeviceFileBackingInfo) type.newInstance();
                    }

                    for(Attribute.VmwareAttributeDescriptor attribute : Attribute.BACKING_ATTRIBUTES) {
                        Attribute.restore(attribute, backup.getBacking(), targetBacking, ticket);
                    }

                    if (ticket.isForceThinDisks()) {
                        ((VirtualDiskFlatVer2BackingInfo)targetBacking).setThinProvisioned(true);
                        ((VirtualDiskFlatVer2BackingInfo)targetBacking).setEagerlyScrub(false);
                    }
                }

                // Storage pods get an empty file name so placement can pick the datastore. A plain
                // datastore gets "[name]" so the file is created in that datastore's default
                // location. These are set again after restoreDeviceByBackup.
                if (targetDatastore.isStoragePod()) {
                    targetBacking.setFileName("");
                } else {
                    targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
                }

                targetDisk = restoreDeviceByBackup(backup, ticket);

                targetDisk.setBacking(targetBacking);

                if (targetDatastore.isStoragePod()) {
                    targetBacking.setFileName("");

                    PodDiskLocator diskLocator = new PodDiskLocator();
                    diskLocator.setDiskId(targetDisk.getKey());
                    diskLocator.setDiskBackingInfo(targetBacking);

                    // One locator list per pod id. The list is created on first use.
                    if (null == disksToAllocate.get(targetDatastore.getMor().getValue())) {
                        disksToAllocate.put(targetDatastore.getMor().getValue(), new ArrayList<>());
                    }

                    disksToAllocate.get(targetDatastore.getMor().getValue()).add(diskLocator);
                } else {
                    targetBacking.setFileName("[" + targetDatastore.getDatastoreName() + "]");
                }
	    }

	    // Reset IO shares for pre 5.0 versions
	    if (ticket.getApiVersion().compareTo("5.0") < 0
		    && backup.getKey() >= 3000 && backup.getKey() <= 3003)
		targetDisk.setShares(null);

            VirtualDeviceConfigSpec spec;
            // Three outcomes: an existing disk that moved is re-added with CREATE, an existing
            // disk is edited in place, and a new disk is added with CREATE.
            if (isEdit) {
		if (isMove)
		    spec = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.ADD, VirtualDeviceConfigSpecFileOperation.CREATE);
                else
		    spec = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.EDIT, null);
            } else {
                spec = initDeviceConfigSpec(targetDisk, VirtualDeviceConfigSpecOperation.ADD, VirtualDeviceConfigSpecFileOperation.CREATE);
            }

            devices.add(spec);
        }
        catch(ClassNotFoundException e) { throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e); }
        catch(IllegalAccessException e) { throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e); }
        catch(InstantiationException e) { throw new VmwareActionException(VmwareActionException.VmwareFailureReason.DEVICE_OPERATION, e); }
    }

}
