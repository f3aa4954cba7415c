package com.ralvidex.nbr.controller.aws.utils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.BlockDeviceMapping;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DeregisterImageRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeImagesResult;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.EbsBlockDevice;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Image;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.InstanceNetworkInterfaceSpecification;
import com.amazonaws.services.ec2.model.InstancePrivateIpAddress;
import com.amazonaws.services.ec2.model.RegisterImageRequest;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.Volume;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.backup.remote.protocol.Ec2Backup;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.state.DiskState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * EC2 instance and image operations: reading an instance's description for a backup, registering
 * images from snapshots, creating and launching instances, starting, stopping and removing them.
 */
public class Vm {

    /*****************************************************************************
     * Public data container classes
     ****************************************************************************/

    /**
     * One EBS volume of an operation: its device, the volume it comes from (origin), the volume or
     * snapshot that stands for it now, and the parameters of a volume made from it.
     */
    public static class VolumeTicket {
        private String uuid;
        private String device;
        private String origin;
        private String volume;
        private String snapshot;
        private String type;
        private int iops;
        private long capacityGb;
        private boolean encrypted;
        private boolean isRoot;
        private Boolean deleteOnTermination;
        private String attachName;
        private String attachAlternate;
        private boolean present;
        private boolean shouldSkip;
        private boolean needsRebuild;
        private List<Tag> tags;

        public String getUuid() {
            return uuid;
        }

        public VolumeTicket setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getDevice() {
            return device;
        }

        public VolumeTicket setDevice(String device) {
            this.device = device;
            return this;
        }

        public String getOrigin() {
            return origin;
        }

        public VolumeTicket setOrigin(String origin) {
            this.origin = origin;
            return this;
        }

        public String getVolume() {
            return volume;
        }

        public VolumeTicket setVolume(String volume) {
            this.volume = volume;
            return this;
        }

        public String getSnapshot() {
            return snapshot;
        }

        public VolumeTicket setSnapshot(String snapshot) {
            this.snapshot = snapshot;
            return this;
        }

        public String getType() {
            return type;
        }

        public VolumeTicket setType(String type) {
            this.type = type;
            return this;
        }

        public int getIops() {
            return iops;
        }

        public VolumeTicket setIops(int iops) {
            this.iops = iops;
            return this;
        }

        public long getCapacityGb() {
            return capacityGb;
        }

        public VolumeTicket setCapacityGb(long capacityGb) {
            this.capacityGb = capacityGb;
            return this;
        }

        public boolean isEncrypted() {
            return encrypted;
        }

        public VolumeTicket setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        public boolean getIsRoot() {
            return isRoot;
        }

        public VolumeTicket setIsRoot(boolean isRoot) {
            this.isRoot = isRoot;
            return this;
        }

        public Boolean getDeleteOnTermination() {
            return deleteOnTermination;
        }

        public VolumeTicket setDeleteOnTermination(Boolean deleteOnTermination) {
            this.deleteOnTermination = deleteOnTermination;
            return this;
        }

        public String getAttachName() {
            return attachName;
        }

        public VolumeTicket setAttachName(String attachName) {
            this.attachName = attachName;
            return this;
        }

        public String getAttachAlternate() {
            return attachAlternate;
        }

        public VolumeTicket setAttachAlternate(String attachAlternate) {
            this.attachAlternate = attachAlternate;
            return this;
        }

        /**
         * True when the volume is attached to the instance at the time of the backup.
         */
        public boolean isPresent() {
            return present;
        }

        public VolumeTicket setPresent(boolean present) {
            this.present = present;
            return this;
        }

        public boolean shouldSkip() {
            return shouldSkip;
        }

        public VolumeTicket setShouldSkip(boolean shouldSkip) {
            this.shouldSkip = shouldSkip;
            return this;
        }

        /**
         * True when another volume than the recorded origin now stands at the device, so the
         * differential base of the previous volume no longer applies.
         */
        public boolean getNeedsRebuild() {
            return needsRebuild;
        }

        public VolumeTicket setNeedsRebuild(boolean needsRebuild) {
            this.needsRebuild = needsRebuild;
            return this;
        }

        public List<Tag> getTags() {
            return tags;
        }

        public VolumeTicket setTags(List<Tag> tags) {
            this.tags = tags;
            return this;
        }
    } /* class VolumeTicket */

    /**
     * What an image or an instance is made with: name and description, root device and its
     * snapshot, instance type, key pair, network interfaces and volumes.
     */
    public static class OperationTicket {
        private String name;
        private String description;
        private String rootDevice;
        private String rootSnapshot;
        private boolean fullRestore;
        private String instanceType;
        private String publicKey;
        private List<NicInfo> networkInterfaces;
        private HashMap<String, VolumeTicket> volumes;

        public String getName() {
            return name;
        }

        public OperationTicket setName(String name) {
            this.name = name;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public OperationTicket setDecription(String description) {
            this.description = description;
            return this;
        }

        public String getRootDevice() {
            return rootDevice;
        }

        public OperationTicket setRootDevice(String rootDevice) {
            this.rootDevice = rootDevice;
            return this;
        }

        public String getRootSnapshot() {
            return rootSnapshot;
        }

        public OperationTicket setRootSnapshot(String rootSnapshot) {
            this.rootSnapshot = rootSnapshot;
            return this;
        }

        /**
         * A full (production) restore keeps the private addresses of the backed-up instance where
         * the job gives none.
         */
        public boolean isFullRestore() {
            return fullRestore;
        }

        public OperationTicket setFullRestore(boolean fullRestore) {
            this.fullRestore = fullRestore;
            return this;
        }

        public String getInstanceType() {
            return instanceType;
        }

        public OperationTicket setInstanceType(String instanceType) {
            this.instanceType = instanceType;
            return this;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public OperationTicket setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public List<NicInfo> getNetworkInterfaces() {
            return networkInterfaces;
        }

        public OperationTicket setNetworkInterfaces(List<NicInfo> networkInterfaces) {
            this.networkInterfaces = networkInterfaces;
            return this;
        }

        public HashMap<String, VolumeTicket> getVolumes() {
            return volumes;
        }

        public OperationTicket setVolumes(HashMap<String, VolumeTicket> volumes) {
            this.volumes = volumes;
            return this;
        }
    } /* class OperationTicket */

    /*****************************************************************************
     * Private constants
     ****************************************************************************/

    // Instance state change timeout - 30 min
    private static final long INSTANCE_TIMEOUT = 1_800_000;
    // Image availability timeout - 60 min
    private static final long IMAGE_TIMEOUT = 3_600_000;
    // Volume attach and detach timeout - 10 min
    private static final long VOLUME_TIMEOUT = 600_000;
    // Polling interval - 5 sec
    private static final long POLLING_INTERVAL = 5_000;

    private static final String IMAGE_AVAILABLE = "available";
    private static final String IMAGE_FAILED = "failed";
    private static final String NITRO_HYPERVISOR = "nitro";
    private static final String EPHEMERAL_PREFIX = "ephemeral";

    /*****************************************************************************
     * Public interface
     ****************************************************************************/

    public static Instance newObject(String instance, Ec2Service service) throws ActionException {
        try {
            DescribeInstancesResult result = service.getConnection().describeInstances(
                    new DescribeInstancesRequest().withInstanceIds(instance));
            if (null != result && null != result.getReservations() && false == result.getReservations().isEmpty()
                    && false == result.getReservations().get(0).getInstances().isEmpty()) {
                return result.getReservations().get(0).getInstances().get(0);
            }
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, "Instance " + instance + " not found");
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    /**
     * Returns null when the image does not exist.
     */
    public static Image newImage(String image, Ec2Service service) throws ActionException {
        try {
            DescribeImagesResult result = service.getConnection().describeImages(
                    new DescribeImagesRequest().withImageIds(image));
            if (null != result && null != result.getImages() && false == result.getImages().isEmpty()) {
                return result.getImages().get(0);
            }
            return null;
        } catch (AmazonClientException ex) {
            ActionException translated = Ec2Service.translateException(ex);
            if (translated instanceof AwsActionException &&
                    AwsActionException.AwsFailureReason.INVALID_OBJECT == ((AwsActionException) translated).getAwsReason()) {
                return null;
            }
            throw translated;
        }
    }

    /**
     * Volume types that take a provisioned IOPS value.
     */
    public static boolean isIopVolume(String type) {
        return StringUtils.VOLUME_TYPE_IO1.equals(type)
            || StringUtils.VOLUME_TYPE_IO2.equals(type)
            || StringUtils.VOLUME_TYPE_GP3.equals(type);
    }

    /**
     * The EC2 volume type of a backed-up disk type; null for an instance store disk.
     */
    public static String convertVolumeType(Ec2Backup.Instance.DeviceMapping.DiskType type) {
        switch (type) {
            case STANDARD: return StringUtils.VOLUME_TYPE_STANDARD;
            case GP2:      return StringUtils.VOLUME_TYPE_GP2;
            case GP3:      return StringUtils.VOLUME_TYPE_GP3;
            case IO1:      return StringUtils.VOLUME_TYPE_IO1;
            case IO2:      return StringUtils.VOLUME_TYPE_IO2;
            case ST1:      return StringUtils.VOLUME_TYPE_ST1;
            case SC1:      return StringUtils.VOLUME_TYPE_SC1;
            default:       return null;
        }
    }

    /**
     * On Nitro instances EBS volumes show up as NVMe drives, whose names differ from the attach
     * names.
     */
    public static boolean shouldUseNvmeDriveNames(String instance, Ec2Service service) throws ActionException {
        Instance object = newObject(instance, service);
        try {
            DescribeInstanceTypesResult result = service.getConnection().describeInstanceTypes(
                    new DescribeInstanceTypesRequest().withInstanceTypes(object.getInstanceType()));
            if (null == result || null == result.getInstanceTypes() || result.getInstanceTypes().isEmpty()) {
                return false;
            }
            return NITRO_HYPERVISOR.equals(result.getInstanceTypes().get(0).getHypervisor());
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    /**
     * Starts the instance and waits until it runs. Returns its addresses, private ones first, or
     * null when it did not reach the running state.
     */
    public static Set<String> startAndInit(String instance, Ec2Service service, IStopToken stopToken) throws ActionException {
        try {
            service.getConnection().startInstances(new StartInstancesRequest().withInstanceIds(instance));
            Instance object = waitForInstance(service.getConnection(), instance, Ec2Service.Ec2State.RUNNING, stopToken, INSTANCE_TIMEOUT);
            if (null == object || false == Ec2Service.Ec2State.RUNNING.equals(object.getState().getName())) {
                return null;
            }
            Set<String> addresses = new LinkedHashSet<>();
            for (InstanceNetworkInterface nic : object.getNetworkInterfaces()) {
                for (InstancePrivateIpAddress address : nic.getPrivateIpAddresses()) {
                    addresses.add(address.getPrivateIpAddress());
                }
            }
            if (null != object.getPrivateIpAddress()) {
                addresses.add(object.getPrivateIpAddress());
            }
            if (null != object.getPublicIpAddress()) {
                addresses.add(object.getPublicIpAddress());
            }
            return addresses;
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    public static void stop(String instance, Ec2Service service, IStopToken stopToken) throws ActionException {
        try {
            service.getConnection().stopInstances(new StopInstancesRequest().withInstanceIds(instance));
            Instance object = waitForInstance(service.getConnection(), instance, Ec2Service.Ec2State.STOPPED, stopToken, INSTANCE_TIMEOUT);
            if (null == object || false == Ec2Service.Ec2State.STOPPED.equals(object.getState().getName())) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Failed to stop instance " + instance);
            }
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    /**
     * Terminates the instance. True when it is terminated or no longer exists.
     */
    public static boolean delete(String instance, Ec2Service service) throws ActionException {
        try {
            service.getConnection().terminateInstances(new TerminateInstancesRequest().withInstanceIds(instance));
            Instance object = waitForInstance(service.getConnection(), instance, Ec2Service.Ec2State.TERMINATED, null, INSTANCE_TIMEOUT);
            return null == object || Ec2Service.Ec2State.TERMINATED.equals(object.getState().getName());
        } catch (AmazonClientException ex) {
            ActionException translated = Ec2Service.translateException(ex);
            if (translated instanceof AwsActionException &&
                    AwsActionException.AwsFailureReason.INVALID_OBJECT == ((AwsActionException) translated).getAwsReason()) {
                return true;
            }
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to delete instance " + instance, ex);
            return false;
        }
    }

    public static void deregisterImage(String image, Ec2Service service) throws ActionException {
        try {
            service.getConnection().deregisterImage(new DeregisterImageRequest().withImageId(image));
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    /**
     * Removes the replica images of the instance that stand for the savepoint (tagged with it as
     * recovery point), with their snapshots. True when nothing of the savepoint is left.
     */
    public static boolean destroySavepoint(String instance, String savepoint, Ec2Service service) {
        try {
            AmazonEC2 connection = service.getConnection();
            DescribeImagesResult result = connection.describeImages(new DescribeImagesRequest()
                    .withOwners("self")
                    .withFilters(new Filter("tag:Ralvidex.RecoveryPoint").withValues(savepoint)));
            boolean success = true;
            for (Image image : result.getImages()) {
                if (null != instance && (null == image.getName() || false == image.getName().startsWith(instance))) {
                    continue;
                }
                connection.deregisterImage(new DeregisterImageRequest().withImageId(image.getImageId()));
                for (BlockDeviceMapping mapping : image.getBlockDeviceMappings()) {
                    if (null == mapping.getEbs() || null == mapping.getEbs().getSnapshotId()) {
                        continue;
                    }
                    success = Snapshot.delete(mapping.getEbs().getSnapshotId(), service, null) && success;
                }
            }
            return success;
        } catch (AmazonClientException | ActionException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to destroy savepoint " + savepoint, ex);
            return false;
        }
    }

    /**
     * Finds the volume that stands at each labeled device of the instance now and records it as
     * the disk's source. Disks whose device is gone keep no source.
     */
    public static void resolveLabeledVolumes(String instance, HashMap<String, DiskState> labeledVolumes, Ec2Service service) throws ActionException {
        Instance object = newObject(instance, service);
        for (InstanceBlockDeviceMapping mapping : object.getBlockDeviceMappings()) {
            if (null == mapping.getEbs() || false == labeledVolumes.containsKey(mapping.getDeviceName())) {
                continue;
            }
            labeledVolumes.get(mapping.getDeviceName()).setSourceBase(mapping.getEbs().getVolumeId());
        }
    }

    /**
     * Reads the description of the instance to back up. The tickets (keyed by device) are brought
     * in line with the volumes attached now: a ticket whose device holds a volume is present, a
     * volume at a new device gets a new ticket, and a changed volume at a known device needs a
     * rebuild of its base.
     */
    public static Ec2Backup.Instance.Builder backup(String instance, HashMap<String, VolumeTicket> volumes, Ec2Service service) throws ActionException {
        Instance object = newObject(instance, service);

        Ec2Backup.Instance.Builder backup = Ec2Backup.Instance.newBuilder();
        Ec2Backup.Instance.Config.Builder config = Ec2Backup.Instance.Config.newBuilder().setInstanceId(object.getInstanceId());
        if (null != object.getInstanceType()) config.setInstanceType(object.getInstanceType());
        if (null != object.getVirtualizationType()) config.setVirtualizationType(object.getVirtualizationType());
        if (null != object.getArchitecture()) config.setArchitecture(object.getArchitecture());
        if (null != object.getRootDeviceName()) config.setRootDeviceName(object.getRootDeviceName());
        if (null != object.getKernelId()) config.setKernelId(object.getKernelId());
        if (null != object.getRamdiskId()) config.setRamdiskId(object.getRamdiskId());
        if (null != object.getEnaSupport()) config.setEnaSupport(object.getEnaSupport());
        if (null != object.getSriovNetSupport()) config.setSriovNetSupport(object.getSriovNetSupport());
        if (null != object.getPlacement() && null != object.getPlacement().getAvailabilityZone()) {
            config.setAvailabilityZone(object.getPlacement().getAvailabilityZone());
        }
        if (null != object.getKeyName()) config.setKeyName(object.getKeyName());
        if (null != object.getEbsOptimized()) config.setEbsOptimized(object.getEbsOptimized());
        backup.setConfig(config);

        // Sizes, types and IOPS come from the volumes themselves
        HashMap<String, Volume> described = new HashMap<>();
        ArrayList<String> ids = new ArrayList<>();
        for (InstanceBlockDeviceMapping mapping : object.getBlockDeviceMappings()) {
            if (null != mapping.getEbs() && null != mapping.getEbs().getVolumeId()) {
                ids.add(mapping.getEbs().getVolumeId());
            }
        }
        try {
            if (false == ids.isEmpty()) {
                for (Volume volume : service.getConnection().describeVolumes(new DescribeVolumesRequest().withVolumeIds(ids)).getVolumes()) {
                    described.put(volume.getVolumeId(), volume);
                }
            }
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }

        for (VolumeTicket volume : volumes.values()) {
            volume.setPresent(false);
        }

        for (InstanceBlockDeviceMapping mapping : object.getBlockDeviceMappings()) {
            if (null == mapping.getEbs() || false == described.containsKey(mapping.getEbs().getVolumeId())) {
                continue;
            }
            String device = mapping.getDeviceName();
            Volume volume = described.get(mapping.getEbs().getVolumeId());

            VolumeTicket ticket = volumes.get(device);
            if (null == ticket) {
                ticket = new VolumeTicket().setUuid(UUID.randomUUID().toString()).setDevice(device).setOrigin(volume.getVolumeId());
                volumes.put(device, ticket);
            } else if (false == volume.getVolumeId().equals(ticket.getOrigin())) {
                ticket.setOrigin(volume.getVolumeId()).setNeedsRebuild(null != ticket.getOrigin());
            }
            boolean root = device.equals(object.getRootDeviceName());
            ticket.setPresent(true)
                  .setCapacityGb(volume.getSize())
                  .setType(volume.getVolumeType())
                  .setIops((null != volume.getIops() && isIopVolume(volume.getVolumeType())) ? volume.getIops() : 0)
                  .setEncrypted(Boolean.TRUE.equals(volume.getEncrypted()))
                  .setIsRoot(root)
                  .setDeleteOnTermination(mapping.getEbs().getDeleteOnTermination());

            Ec2Backup.Instance.DeviceMapping.Builder disk = Ec2Backup.Instance.DeviceMapping.newBuilder()
                    .setId(ticket.getUuid())
                    .setDevice(device)
                    .setType(diskType(volume.getVolumeType()))
                    .setCapacity(volume.getSize() * 1024L * 1024L * 1024L)
                    .setVolumeId(volume.getVolumeId())
                    .setIsRootVolume(root);
            if (0 != ticket.getIops()) {
                disk.setIops(ticket.getIops());
            }
            if (null != mapping.getEbs().getDeleteOnTermination()) {
                disk.setDeleteOnTermination(mapping.getEbs().getDeleteOnTermination());
            }
            backup.addDeviceMapping(disk);
        }

        // Instance store disks are only known from the image the instance was launched from
        try {
            Image image = (null != object.getImageId()) ? newImage(object.getImageId(), service) : null;
            if (null != image) {
                for (BlockDeviceMapping mapping : image.getBlockDeviceMappings()) {
                    if (null != mapping.getVirtualName() && mapping.getVirtualName().startsWith(EPHEMERAL_PREFIX)) {
                        backup.addDeviceMapping(Ec2Backup.Instance.DeviceMapping.newBuilder()
                                .setId(mapping.getVirtualName())
                                .setDevice(mapping.getDeviceName())
                                .setType(Ec2Backup.Instance.DeviceMapping.DiskType.EPHEMERAL));
                    }
                }
            }
        } catch (ActionException ex) {
            PluginInfoService.getService().debug(PluginInfoService.Component.AWS, ex);
        }

        for (InstanceNetworkInterface nic : object.getNetworkInterfaces()) {
            Ec2Backup.Instance.NetworkInterface.Builder hint = Ec2Backup.Instance.NetworkInterface.newBuilder()
                    .setId(nic.getNetworkInterfaceId());
            if (null != nic.getMacAddress()) hint.setMacAddress(nic.getMacAddress());
            if (null != nic.getSubnetId()) hint.setSubnetId(nic.getSubnetId());
            if (null != nic.getAttachment() && null != nic.getAttachment().getDeviceIndex()) {
                hint.setDeviceIndex(nic.getAttachment().getDeviceIndex());
            }
            nic.getGroups().forEach(group -> hint.addSecurityGroups(group.getGroupId()));
            for (InstancePrivateIpAddress address : nic.getPrivateIpAddresses()) {
                Ec2Backup.Instance.NetworkInterface.Address.Builder addr = Ec2Backup.Instance.NetworkInterface.Address.newBuilder()
                        .setIsPrimary(Boolean.TRUE.equals(address.getPrimary()));
                if (null != address.getPrivateIpAddress()) addr.setPrivateIp(address.getPrivateIpAddress());
                if (null != address.getAssociation() && null != address.getAssociation().getPublicIp()) {
                    addr.setPublicIp(address.getAssociation().getPublicIp());
                }
                hint.addAddresses(addr);
            }
            backup.addNetworkInterfaces(hint);
        }

        object.getTags().forEach(tag -> backup.addTags(Ec2Backup.Instance.Tag.newBuilder()
                .setKey(tag.getKey()).setValue(null != tag.getValue() ? tag.getValue() : "")));

        return backup;
    }

    /**
     * Registers an image of the backed-up instance whose only volume is the root snapshot of the
     * ticket, and waits until it is available.
     */
    public static String registerImage(Ec2Backup.Instance backup, OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException {
        ArrayList<BlockDeviceMapping> mappings = new ArrayList<>(1);
        mappings.add(new BlockDeviceMapping().withDeviceName(ticket.getRootDevice())
                .withEbs(new EbsBlockDevice().withSnapshotId(ticket.getRootSnapshot()).withDeleteOnTermination(true)));
        return register(ticket.getName(), ticket.getDescription(), backup.getConfig(), ticket.getRootDevice(), mappings, service, stopToken);
    }

    /**
     * Registers an image of the replicated instance from the snapshots of the tickets, and waits
     * until it is available.
     */
    public static String createSavepoint(String name, String description, Ec2Backup.Instance config,
                                         HashMap<String, VolumeTicket> volumes, Ec2Service service, IStopToken stopToken) throws ActionException {
        String root = config.getConfig().getRootDeviceName();
        ArrayList<BlockDeviceMapping> mappings = new ArrayList<>(volumes.size());
        for (VolumeTicket volume : volumes.values()) {
            if (null == volume.getSnapshot()) {
                continue;
            }
            if (volume.getIsRoot()) {
                root = volume.getDevice();
            }
            mappings.add(new BlockDeviceMapping().withDeviceName(volume.getDevice())
                    .withEbs(new EbsBlockDevice().withSnapshotId(volume.getSnapshot()).withDeleteOnTermination(true)));
        }
        if (mappings.isEmpty()) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, "No volume snapshots");
        }
        return register(name, description, config.getConfig(), root, mappings, service, stopToken);
    }

    /**
     * Runs an instance from the image with the volumes of the ticket made from their snapshots.
     * Skipped volumes are left out; devices without a type keep what the image gives them.
     */
    public static String launch(String image, OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException {
        ArrayList<BlockDeviceMapping> mappings = new ArrayList<>();
        if (null != ticket.getVolumes()) {
            for (VolumeTicket volume : ticket.getVolumes().values()) {
                if (volume.shouldSkip()) {
                    mappings.add(new BlockDeviceMapping().withDeviceName(volume.getDevice()).withNoDevice(""));
                    continue;
                }
                if (null == volume.getType()) {
                    continue;
                }
                EbsBlockDevice ebs = new EbsBlockDevice().withSnapshotId(volume.getSnapshot()).withVolumeType(volume.getType());
                if (0 != volume.getCapacityGb()) {
                    ebs.setVolumeSize((int) volume.getCapacityGb());
                }
                if (0 != volume.getIops() && isIopVolume(volume.getType())) {
                    ebs.setIops(volume.getIops());
                }
                if (null != volume.getDeleteOnTermination()) {
                    ebs.setDeleteOnTermination(volume.getDeleteOnTermination());
                }
                mappings.add(new BlockDeviceMapping().withDeviceName(volume.getDevice()).withEbs(ebs));
            }
        }

        RunInstancesRequest request = runRequest(image, ticket, null);
        if (false == mappings.isEmpty()) {
            request.setBlockDeviceMappings(mappings);
        }
        String instance = run(request, service);
        try {
            Instance object = waitForInstance(service.getConnection(), instance, Ec2Service.Ec2State.RUNNING, stopToken, INSTANCE_TIMEOUT);
            if (null == object || false == Ec2Service.Ec2State.RUNNING.equals(object.getState().getName())) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Failed to launch instance");
            }
            return instance;
        } catch (AmazonClientException | ActionException ex) {
            delete(instance, service);
            if (ex instanceof AmazonClientException) {
                throw Ec2Service.translateException((AmazonClientException) ex);
            }
            throw (ActionException) ex;
        }
    }

    /**
     * Creates the recovered instance: it runs from the image, is stopped, and its volumes are then
     * replaced by the recovered volumes of the ticket. The instance is left stopped.
     */
    public static String create(String image, Ec2Backup.Instance backup, OperationTicket ticket, Ec2Service service, IStopToken stopToken) throws ActionException {
        String instance = run(runRequest(image, ticket, backup), service);
        try {
            AmazonEC2 connection = service.getConnection();
            Instance object = waitForInstance(connection, instance, Ec2Service.Ec2State.RUNNING, stopToken, INSTANCE_TIMEOUT);
            if (null == object || false == Ec2Service.Ec2State.RUNNING.equals(object.getState().getName())) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Failed to create instance");
            }
            stop(instance, service, stopToken);

            // The image's root volume is only a placeholder
            for (InstanceBlockDeviceMapping mapping : newObject(instance, service).getBlockDeviceMappings()) {
                if (null == mapping.getEbs()) {
                    continue;
                }
                connection.detachVolume(new DetachVolumeRequest(mapping.getEbs().getVolumeId()));
                Ec2Service.waitForDetach(connection, mapping.getEbs().getVolumeId(), stopToken, VOLUME_TIMEOUT);
                service.deleteVolume(mapping.getEbs().getVolumeId(), true);
            }

            ArrayList<String> pending = new ArrayList<>(ticket.getVolumes().size());
            for (VolumeTicket volume : ticket.getVolumes().values()) {
                if (null == volume.getVolume()) {
                    continue;
                }
                connection.attachVolume(new AttachVolumeRequest(volume.getVolume(), instance, volume.getDevice()));
                pending.add(volume.getVolume());
            }
            Ec2Service.Ec2State state = Ec2Service.waitForVolumes(connection, pending, Ec2Service.Ec2State.IN_USE_STATE,
                    Ec2Service.Ec2State.AVAILABLE_STATE, stopToken, VOLUME_TIMEOUT);
            if (Ec2Service.Ec2State.IN_USE_STATE != state) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Failed to attach recovered volumes");
            }
            return instance;
        } catch (AmazonClientException | ActionException ex) {
            // Detach the recovered volumes again so that they outlive the instance
            try {
                for (VolumeTicket volume : ticket.getVolumes().values()) {
                    if (null != volume.getVolume()) {
                        Ec2Service.detachVolume(service.getConnection(), volume.getVolume());
                    }
                }
            } catch (ActionException ignore) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, ignore);
            }
            delete(instance, service);
            if (ex instanceof AmazonClientException) {
                throw Ec2Service.translateException((AmazonClientException) ex);
            }
            throw (ActionException) ex;
        }
    }

    /*****************************************************************************
     * Private helper methods
     ****************************************************************************/

    private static Ec2Backup.Instance.DeviceMapping.DiskType diskType(String type) {
        if (null == type) {
            return Ec2Backup.Instance.DeviceMapping.DiskType.STANDARD;
        }
        switch (type) {
            case StringUtils.VOLUME_TYPE_GP2: return Ec2Backup.Instance.DeviceMapping.DiskType.GP2;
            case StringUtils.VOLUME_TYPE_GP3: return Ec2Backup.Instance.DeviceMapping.DiskType.GP3;
            case StringUtils.VOLUME_TYPE_IO1: return Ec2Backup.Instance.DeviceMapping.DiskType.IO1;
            case StringUtils.VOLUME_TYPE_IO2: return Ec2Backup.Instance.DeviceMapping.DiskType.IO2;
            case StringUtils.VOLUME_TYPE_ST1: return Ec2Backup.Instance.DeviceMapping.DiskType.ST1;
            case StringUtils.VOLUME_TYPE_SC1: return Ec2Backup.Instance.DeviceMapping.DiskType.SC1;
            default:                          return Ec2Backup.Instance.DeviceMapping.DiskType.STANDARD;
        }
    }

    private static String register(String name, String description, Ec2Backup.Instance.Config config, String root,
                                   List<BlockDeviceMapping> mappings, Ec2Service service, IStopToken stopToken) throws ActionException {
        RegisterImageRequest request = new RegisterImageRequest()
                .withName(name)
                .withDescription(description)
                .withRootDeviceName(root)
                .withBlockDeviceMappings(mappings);
        if (config.hasArchitecture()) request.setArchitecture(config.getArchitecture());
        if (config.hasVirtualizationType()) request.setVirtualizationType(config.getVirtualizationType());
        if (config.hasKernelId()) request.setKernelId(config.getKernelId());
        if (config.hasRamdiskId()) request.setRamdiskId(config.getRamdiskId());
        if (config.hasEnaSupport()) request.setEnaSupport(config.getEnaSupport());
        if (config.hasSriovNetSupport()) request.setSriovNetSupport(config.getSriovNetSupport());
        try {
            String image = service.getConnection().registerImage(request).getImageId();
            long start = System.currentTimeMillis();
            do {
                Image object = newImage(image, service);
                if (null != object && IMAGE_AVAILABLE.equals(object.getState())) {
                    return image;
                }
                if (null != object && IMAGE_FAILED.equals(object.getState())) {
                    deregisterImage(image, service);
                    throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to register image");
                }
                pause(stopToken);
            } while (System.currentTimeMillis() - start < IMAGE_TIMEOUT);
            deregisterImage(image, service);
            throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Image registration");
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    private static RunInstancesRequest runRequest(String image, OperationTicket ticket, Ec2Backup.Instance backup) {
        RunInstancesRequest request = new RunInstancesRequest(image, 1, 1);
        if (null != ticket.getInstanceType()) {
            request.setInstanceType(ticket.getInstanceType());
        } else if (null != backup && backup.getConfig().hasInstanceType()) {
            request.setInstanceType(backup.getConfig().getInstanceType());
        }
        if (null != ticket.getPublicKey()) {
            request.setKeyName(ticket.getPublicKey());
        }
        if (null != ticket.getNetworkInterfaces()) {
            // Private addresses of the backed-up interfaces, by device index
            Map<Integer, String> addresses = new HashMap<>();
            if (null != backup && ticket.isFullRestore()) {
                for (Ec2Backup.Instance.NetworkInterface nic : backup.getNetworkInterfacesList()) {
                    nic.getAddressesList().stream().filter(Ec2Backup.Instance.NetworkInterface.Address::getIsPrimary)
                            .findFirst().ifPresent(addr -> addresses.put(nic.getDeviceIndex(), addr.getPrivateIp()));
                }
            }
            int index = 0;
            for (NicInfo nic : ticket.getNetworkInterfaces()) {
                InstanceNetworkInterfaceSpecification spec = new InstanceNetworkInterfaceSpecification()
                        .withDeviceIndex(index)
                        .withSubnetId(nic.getSubnetId());
                if (null != nic.getPrivateIp()) {
                    spec.setPrivateIpAddress(nic.getPrivateIp());
                } else if (addresses.containsKey(index)) {
                    spec.setPrivateIpAddress(addresses.get(index));
                }
                if (null != nic.getSecurityGroupIds() && false == nic.getSecurityGroupIds().isEmpty()) {
                    spec.setGroups(nic.getSecurityGroupIds());
                }
                request.withNetworkInterfaces(spec);
                ++index;
            }
        }
        return request;
    }

    private static String run(RunInstancesRequest request, Ec2Service service) throws ActionException {
        try {
            RunInstancesResult result = service.getConnection().runInstances(request);
            if (null == result || null == result.getReservation() || result.getReservation().getInstances().isEmpty()) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to run instance");
            }
            return result.getReservation().getInstances().get(0).getInstanceId();
        } catch (AmazonClientException ex) {
            throw Ec2Service.translateException(ex);
        }
    }

    /**
     * Polls the instance until it reaches the state or the timeout passes; returns the instance as
     * last seen, or null when it no longer exists.
     */
    private static Instance waitForInstance(AmazonEC2 connection, String instance, Ec2Service.Ec2State state,
                                            IStopToken stopToken, long timeout) throws StoppedActionException, AmazonClientException {
        Instance last = null;
        long start = System.currentTimeMillis();
        do {
            DescribeInstancesResult result = connection.describeInstances(new DescribeInstancesRequest().withInstanceIds(instance));
            if (null == result || result.getReservations().isEmpty() || result.getReservations().get(0).getInstances().isEmpty()) {
                return null;
            }
            last = result.getReservations().get(0).getInstances().get(0);
            if (state.equals(last.getState().getName())) {
                return last;
            }
            pause(stopToken);
        } while (System.currentTimeMillis() - start < timeout);
        return last;
    }

    private static void pause(IStopToken stopToken) throws StoppedActionException {
        if (null != stopToken && stopToken.getStopFlag()) {
            throw new StoppedActionException();
        }
        try {
            Thread.sleep(POLLING_INTERVAL);
        } catch (InterruptedException ignore) {
        }
    }
}
