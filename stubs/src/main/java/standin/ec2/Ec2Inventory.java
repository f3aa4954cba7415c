// Stands in for the state of an AWS account behind the EC2 and IAM Query APIs: instances, volumes, snapshots, images, subnets and instance types.
package standin.ec2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The account that {@link Ec2StandIn} answers for, held in memory and filled by the run file's inventory
 * calls ({@link #addInstance}, {@link #addVolume}, ...). Each Query API action that the AWS part calls
 * works on it and is answered in the XML that the SDK's unmarshallers read; a changed state is final at
 * once (a new volume is {@code available}, an attached one {@code in-use}, a snapshot {@code completed},
 * an instance {@code running}), so the code's polling ends on its first look. An id that the account
 * lacks is answered with EC2's {@code Invalid*.NotFound} error.
 * <p>
 * Files: a volume is the file {@code root/ec2/volumes/<volume id>}, made when the volume is added or
 * created (a copy of its snapshot's file when made from one, else empty); a snapshot is the file
 * {@code root/ec2/snapshots/<snapshot id>}, a copy of its volume's file when it is taken. While a volume
 * is attached to the instance that the Transporter stand-in runs on ({@link Instance#transporter}), its
 * file is the device's, {@code root/dev/<device>} ({@code /dev/sdf} is {@code root/dev/sdf}), where the
 * Transporter stand-in reads and writes it; it moves back when the volume is detached.
 */
public class Ec2Inventory {

    public static class Instance {
        public String instanceId;
        public String imageId;
        public String instanceType;
        public String state = "running";
        public String zone;
        public String subnetId;
        public String vpcId;
        public String privateIp;
        public String architecture = "x86_64";
        public String rootDeviceName = "/dev/xvda";
        public String virtualizationType = "hvm";
        public String keyName;
        /** device name to volume id */
        public Map<String, String> devices = new LinkedHashMap<>();
        public Map<String, String> tags = new LinkedHashMap<>();
        public List<String> securityGroups = new ArrayList<>();
        /** the Transporter stand-in runs on this instance: its attached volumes are linked under root/dev */
        public boolean transporter;
    }

    public static class Volume {
        public String volumeId;
        public String zone;
        public String snapshotId;
        public String type = "gp3";
        public int size;
        public Integer iops;
        public boolean encrypted;
        public String state = "available";
        public String instanceId;
        public String device;
        public boolean deleteOnTermination;
        public Map<String, String> tags = new LinkedHashMap<>();
    }

    public static class Snapshot {
        public String snapshotId;
        public String volumeId;
        public String description;
        public int size;
        public String state = "completed";
        public Set<String> createVolumePermissions = new LinkedHashSet<>();
        public Map<String, String> tags = new LinkedHashMap<>();
    }

    public static class Image {
        public String imageId;
        public String name;
        public String description;
        public String state = "available";
        public String architecture = "x86_64";
        public String rootDeviceName = "/dev/xvda";
        public String virtualizationType = "hvm";
        /** device name to snapshot id */
        public Map<String, String> snapshots = new LinkedHashMap<>();
        public Map<String, String> tags = new LinkedHashMap<>();
    }

    public static class Subnet {
        public String subnetId;
        public String vpcId;
        public String zone;
        public String cidrBlock;
    }

    /** What an action answers: the HTTP status and the XML body. */
    public record Answer(int status, String xml, String requestId) {
    }

    private static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final File root;
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final Map<String, Volume> volumes = new LinkedHashMap<>();
    private final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
    private final Map<String, Image> images = new LinkedHashMap<>();
    private final Map<String, Subnet> subnets = new LinkedHashMap<>();
    private final Map<String, String> hypervisors = new LinkedHashMap<>();
    private String accountId;
    private String userName;

    Ec2Inventory(File root) {
        this.root = root;
    }

    /*  Inventory calls of the run file  */

    /** The IAM user whose keys the account info holds; GetUser answers its ARN in this account. */
    public synchronized void setUser(String accountId, String userName) {
        this.accountId = accountId;
        this.userName = userName;
    }

    public synchronized void addInstanceType(String instanceType, String hypervisor) {
        hypervisors.put(instanceType, hypervisor);
    }

    public synchronized void addSubnet(Subnet subnet) {
        subnets.put(subnet.subnetId, subnet);
    }

    /** Adds a volume, with its file (an empty one when the root holds none yet). */
    public synchronized void addVolume(Volume volume) throws IOException {
        volumes.put(volume.volumeId, volume);
        File file = volumeFile(volume.volumeId);
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    public synchronized void addImage(Image image) {
        images.put(image.imageId, image);
    }

    /** Adds an instance; the volumes its devices name are marked attached to it. */
    public synchronized void addInstance(Instance instance) throws IOException {
        instances.put(instance.instanceId, instance);
        try {
            for (Map.Entry<String, String> device : new ArrayList<>(instance.devices.entrySet())) {
                attach(volume(device.getValue()), instance, device.getKey());
            }
        } catch (Fault fault) {
            throw new IOException(fault.getMessage());
        }
    }

    /*  What the tests and the run read back  */

    public synchronized Map<String, Instance> instances() {
        return new LinkedHashMap<>(instances);
    }

    public synchronized Map<String, Volume> volumes() {
        return new LinkedHashMap<>(volumes);
    }

    public synchronized Map<String, Snapshot> snapshots() {
        return new LinkedHashMap<>(snapshots);
    }

    public synchronized Map<String, Image> images() {
        return new LinkedHashMap<>(images);
    }

    /** The id of the image whose Name tag is the name, or null (a run file's lookup). */
    public synchronized String imageNamed(String name) {
        return images.values().stream().filter(image -> name.equals(image.tags.get("Name"))).map(image -> image.imageId).findFirst().orElse(null);
    }

    /** The value of an image's tag, or null (a run file's lookup). */
    public synchronized String imageTag(String imageId, String key) {
        Image image = images.get(imageId);
        return null == image ? null : image.tags.get(key);
    }

    /** The id of an instance launched from the image, or null (a run file's lookup). */
    public synchronized String instanceLaunchedFrom(String imageId) {
        return instances.values().stream().filter(instance -> imageId.equals(instance.imageId)).map(instance -> instance.instanceId)
                .findFirst().orElse(null);
    }

    /** A volume's file: root/dev/DEVICE while it is attached to the Transporter's instance, else root/ec2/volumes/ID. */
    public synchronized File volumeFile(String volumeId) {
        Volume volume = volumes.get(volumeId);
        if (null != volume && null != volume.instanceId && instances.containsKey(volume.instanceId) && instances.get(volume.instanceId).transporter) {
            return new File(root, volume.device.replaceFirst("^/+", ""));
        }
        return new File(root, "ec2/volumes/" + volumeId);
    }

    public File snapshotFile(String snapshotId) {
        return new File(root, "ec2/snapshots/" + snapshotId);
    }

    /*  The Query API  */

    synchronized Answer call(String host, Map<String, String> params) {
        String requestId = UUID.randomUUID().toString();
        String action = params.getOrDefault("Action", "");
        try {
            Xml xml = new Xml();
            if (host.startsWith("iam.")) {
                if (!"GetUser".equals(action) || null == userName) {
                    throw new Fault("NoSuchEntity", "The user cannot be found.");
                }
                xml.open("GetUserResponse xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"").open("GetUserResult").open("User")
                        .el("UserId", "AIDA" + Long.toHexString(userName.hashCode() & 0xffffffffL).toUpperCase())
                        .el("Path", "/").el("UserName", userName)
                        .el("Arn", "arn:aws:iam::" + accountId + ":user/" + userName)
                        .el("CreateDate", Instant.EPOCH.toString())
                        .close("User").close("GetUserResult")
                        .open("ResponseMetadata").el("RequestId", requestId).close("ResponseMetadata").close("GetUserResponse");
                return new Answer(200, xml.toString(), requestId);
            }
            xml.open(action + "Response xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"").el("requestId", requestId);
            switch (action) {
                case "DescribeInstances" -> describeInstances(params, xml);
                case "DescribeVolumes" -> describeVolumes(params, xml);
                case "DescribeSnapshots" -> describeSnapshots(params, xml);
                case "DescribeImages" -> describeImages(params, xml);
                case "DescribeSubnets" -> describeSubnets(params, xml);
                case "DescribeInstanceTypes" -> describeInstanceTypes(params, xml);
                case "DescribeNetworkInterfaces" -> describeNetworkInterfaces(params, xml);
                case "CreateVolume" -> volume(createVolume(params), xml);
                case "DeleteVolume" -> deleteVolume(params.get("VolumeId"), xml);
                case "AttachVolume" -> attachment(attachVolume(params), xml);
                case "DetachVolume" -> attachment(detachVolume(params), xml);
                case "CreateSnapshot" -> snapshot(createSnapshot(params.get("VolumeId"), params.get("Description")), xml);
                case "CopySnapshot" -> xml.el("snapshotId", copySnapshot(params).snapshotId);
                case "DeleteSnapshot" -> deleteSnapshot(params.get("SnapshotId"), xml);
                case "ModifySnapshotAttribute" -> modifySnapshotAttribute(params, xml);
                case "CreateTags" -> createTags(params, xml);
                case "RegisterImage" -> xml.el("imageId", registerImage(params).imageId);
                case "DeregisterImage" -> deregisterImage(params.get("ImageId"), xml);
                case "RunInstances" -> reservation(List.of(runInstances(params)), xml);
                case "StartInstances" -> changeStates(params, "running", xml);
                case "StopInstances" -> changeStates(params, "stopped", xml);
                case "TerminateInstances" -> changeStates(params, "terminated", xml);
                default -> throw new Fault("InvalidAction", "The action " + action + " is not valid for this web service.");
            }
            xml.close(action + "Response");
            return new Answer(200, xml.toString(), requestId);
        } catch (Fault fault) {
            Xml xml = new Xml().open("Response").open("Errors").open("Error").el("Code", fault.code).el("Message", fault.getMessage())
                    .close("Error").close("Errors").el("RequestID", requestId).close("Response");
            if (host.startsWith("iam.")) {
                xml = new Xml().open("ErrorResponse xmlns=\"https://iam.amazonaws.com/doc/2010-05-08/\"").open("Error")
                        .el("Type", "Sender").el("Code", fault.code).el("Message", fault.getMessage()).close("Error")
                        .el("RequestId", requestId).close("ErrorResponse");
            }
            return new Answer(400, xml.toString(), requestId);
        }
    }

    /*  Parameters: Name.1, Name.2 ... and Filter.N.Name / Filter.N.Value.M  */

    private static List<String> list(Map<String, String> params, String prefix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(prefix + "." + i); i++) {
            values.add(params.get(prefix + "." + i));
        }
        return values;
    }

    private static Map<String, List<String>> filters(Map<String, String> params) {
        Map<String, List<String>> filters = new LinkedHashMap<>();
        for (int i = 1; params.containsKey("Filter." + i + ".Name"); i++) {
            filters.put(params.get("Filter." + i + ".Name"), list(params, "Filter." + i + ".Value"));
        }
        return filters;
    }

    private static String newId(String prefix) {
        return prefix + Long.toHexString(ThreadLocalRandom.current().nextLong() & 0xfffffffffffffL) + "0";
    }

    /** The objects that the ids name (each must exist), or all when none is named. */
    private static <T> List<T> select(Map<String, T> all, List<String> ids, String notFound, Predicate<T> filter) throws Fault {
        List<T> selected = new ArrayList<>();
        if (ids.isEmpty()) {
            selected.addAll(all.values());
        } else {
            for (String id : ids) {
                if (!all.containsKey(id)) {
                    throw new Fault(notFound, "The id '" + id + "' does not exist");
                }
                selected.add(all.get(id));
            }
        }
        return selected.stream().filter(filter).collect(Collectors.toList());
    }

    private static boolean matches(Map<String, List<String>> filters, String name, String value) {
        return !filters.containsKey(name) || filters.get(name).contains(value);
    }

    /** Whether the tags match every "tag:KEY" filter. */
    private static boolean tagged(Map<String, List<String>> filters, Map<String, String> tags) {
        return filters.entrySet().stream().filter(filter -> filter.getKey().startsWith("tag:"))
                .allMatch(filter -> filter.getValue().contains(tags.get(filter.getKey().substring(4))));
    }

    private static void tags(Map<String, String> tags, Xml xml) {
        if (!tags.isEmpty()) {
            xml.open("tagSet");
            tags.forEach((key, value) -> xml.open("item").el("key", key).el("value", value).close("item"));
            xml.close("tagSet");
        }
    }

    private static void copy(File from, File to) throws Fault {
        try {
            to.getParentFile().mkdirs();
            if (from.isFile()) {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                to.createNewFile();
            }
        } catch (IOException e) {
            throw new Fault("InternalError", e.toString());
        }
    }

    /*  Instances  */

    private Instance instance(String id) throws Fault {
        Instance instance = instances.get(id);
        if (null == instance) {
            throw new Fault("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
        }
        return instance;
    }

    private void describeInstances(Map<String, String> params, Xml xml) throws Fault {
        Map<String, List<String>> filters = filters(params);
        List<Instance> selected = select(instances, list(params, "InstanceId"), "InvalidInstanceID.NotFound",
                instance -> matches(filters, "instance-id", instance.instanceId));
        xml.open("reservationSet");
        for (Instance instance : selected) {
            xml.open("item");
            reservation(List.of(instance), xml);
            xml.close("item");
        }
        xml.close("reservationSet");
    }

    private void reservation(List<Instance> members, Xml xml) {
        xml.el("reservationId", "r-" + Integer.toHexString(members.get(0).instanceId.hashCode())).el("ownerId", accountId).open("instancesSet");
        for (Instance instance : members) {
            xml.open("item").el("instanceId", instance.instanceId).el("imageId", instance.imageId)
                    .open("instanceState").el("code", Integer.toString(stateCode(instance.state))).el("name", instance.state).close("instanceState")
                    .el("keyName", instance.keyName).el("instanceType", instance.instanceType)
                    .open("placement").el("availabilityZone", instance.zone).close("placement")
                    .el("subnetId", instance.subnetId).el("vpcId", instance.vpcId).el("privateIpAddress", instance.privateIp)
                    .el("architecture", instance.architecture).el("rootDeviceType", "ebs").el("rootDeviceName", instance.rootDeviceName)
                    .open("blockDeviceMapping");
            instance.devices.forEach((device, volume) -> xml.open("item").el("deviceName", device).open("ebs").el("volumeId", volume)
                    .el("status", "attached").el("deleteOnTermination", Boolean.toString(null != volumes.get(volume) && volumes.get(volume).deleteOnTermination))
                    .close("ebs").close("item"));
            xml.close("blockDeviceMapping").el("virtualizationType", instance.virtualizationType)
                    .el("hypervisor", hypervisors.get(instance.instanceType));
            tags(instance.tags, xml);
            if (null != instance.subnetId) {
                xml.open("networkInterfaceSet").open("item").el("networkInterfaceId", nicId(instance)).el("subnetId", instance.subnetId)
                        .el("vpcId", instance.vpcId).el("macAddress", mac(instance)).el("privateIpAddress", instance.privateIp)
                        .open("attachment").el("deviceIndex", "0").el("status", "attached").close("attachment");
                groups(instance, xml);
                xml.open("privateIpAddressesSet").open("item").el("privateIpAddress", instance.privateIp).el("primary", "true")
                        .close("item").close("privateIpAddressesSet").close("item").close("networkInterfaceSet");
            }
            groups(instance, xml);
            xml.close("item");
        }
        xml.close("instancesSet");
    }

    private static void groups(Instance instance, Xml xml) {
        xml.open("groupSet");
        instance.securityGroups.forEach(group -> xml.open("item").el("groupId", group).close("item"));
        xml.close("groupSet");
    }

    private static String nicId(Instance instance) {
        return "eni-" + instance.instanceId.substring(2);
    }

    private static String mac(Instance instance) {
        int hash = instance.instanceId.hashCode();
        return String.format("02:%02x:%02x:%02x:%02x:01", (hash >> 24) & 0xff, (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
    }

    private static int stateCode(String state) {
        return switch (state) {
            case "pending" -> 0;
            case "running" -> 16;
            case "shutting-down" -> 32;
            case "terminated" -> 48;
            case "stopping" -> 64;
            default -> 80;
        };
    }

    private void describeNetworkInterfaces(Map<String, String> params, Xml xml) {
        Map<String, List<String>> filters = filters(params);
        xml.open("networkInterfaceSet");
        for (Instance instance : instances.values()) {
            if (null == instance.subnetId || !matches(filters, "attachment.instance-id", instance.instanceId)) {
                continue;
            }
            xml.open("item").el("networkInterfaceId", nicId(instance)).el("subnetId", instance.subnetId).el("vpcId", instance.vpcId)
                    .el("availabilityZone", instance.zone).el("macAddress", mac(instance)).el("privateIpAddress", instance.privateIp)
                    .open("attachment").el("instanceId", instance.instanceId).el("deviceIndex", "0").el("status", "attached").close("attachment");
            groups(instance, xml);
            xml.open("privateIpAddressesSet").open("item").el("privateIpAddress", instance.privateIp).el("primary", "true")
                    .close("item").close("privateIpAddressesSet").close("item");
        }
        xml.close("networkInterfaceSet");
    }

    private Instance runInstances(Map<String, String> params) throws Fault {
        Image image = images.get(params.get("ImageId"));
        if (null == image || !"available".equals(image.state)) {
            throw new Fault("InvalidAMIID.NotFound", "The image id '[" + params.get("ImageId") + "]' does not exist");
        }
        Instance instance = new Instance();
        instance.instanceId = newId("i-");
        instance.imageId = image.imageId;
        instance.instanceType = params.get("InstanceType");
        instance.keyName = params.get("KeyName");
        instance.architecture = image.architecture;
        instance.rootDeviceName = image.rootDeviceName;
        instance.virtualizationType = image.virtualizationType;
        String subnetId = params.getOrDefault("NetworkInterface.1.SubnetId", params.get("SubnetId"));
        if (null != subnetId) {
            Subnet subnet = subnets.get(subnetId);
            if (null == subnet) {
                throw new Fault("InvalidSubnetID.NotFound", "The subnet ID '" + subnetId + "' does not exist");
            }
            instance.subnetId = subnetId;
            instance.vpcId = subnet.vpcId;
            instance.zone = subnet.zone;
            instance.privateIp = params.getOrDefault("NetworkInterface.1.PrivateIpAddress",
                    subnet.cidrBlock.replaceFirst("\\.\\d+/\\d+$", "." + (10 + instances.size())));
            instance.securityGroups.addAll(list(params, "NetworkInterface.1.SecurityGroupId"));
        } else {
            instance.zone = params.getOrDefault("Placement.AvailabilityZone",
                    subnets.values().stream().map(subnet -> subnet.zone).findFirst().orElse(null));
        }
        // the image's devices, as the request's block device mappings change them
        Map<String, String> devices = new LinkedHashMap<>(image.snapshots);
        Map<String, Integer> sizes = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        for (int i = 1; params.containsKey("BlockDeviceMapping." + i + ".DeviceName"); i++) {
            String prefix = "BlockDeviceMapping." + i + ".";
            String device = params.get(prefix + "DeviceName");
            if (params.containsKey(prefix + "NoDevice")) {
                devices.remove(device);
            } else if (params.containsKey(prefix + "Ebs.SnapshotId")) {
                devices.put(device, params.get(prefix + "Ebs.SnapshotId"));
            }
            if (params.containsKey(prefix + "Ebs.VolumeSize")) {
                sizes.put(device, Integer.valueOf(params.get(prefix + "Ebs.VolumeSize")));
            }
            if (params.containsKey(prefix + "Ebs.VolumeType")) {
                types.put(device, params.get(prefix + "Ebs.VolumeType"));
            }
        }
        for (Map.Entry<String, String> device : devices.entrySet()) {
            if (!snapshots.containsKey(device.getValue())) {
                throw new Fault("InvalidSnapshot.NotFound", "The snapshot '" + device.getValue() + "' does not exist.");
            }
        }
        instances.put(instance.instanceId, instance);
        for (Map.Entry<String, String> device : devices.entrySet()) {
            Volume volume = newVolume(instance.zone, device.getValue(), sizes.getOrDefault(device.getKey(), 0),
                    types.getOrDefault(device.getKey(), "gp3"));
            volume.deleteOnTermination = true;
            attach(volume, instance, device.getKey());
        }
        for (int i = 1; params.containsKey("TagSpecification.1.Tag." + i + ".Key"); i++) {
            instance.tags.put(params.get("TagSpecification.1.Tag." + i + ".Key"), params.get("TagSpecification.1.Tag." + i + ".Value"));
        }
        return instance;
    }

    private void changeStates(Map<String, String> params, String state, Xml xml) throws Fault {
        List<Instance> selected = select(instances, list(params, "InstanceId"), "InvalidInstanceID.NotFound", instance -> true);
        xml.open("instancesSet");
        for (Instance instance : selected) {
            String previous = instance.state;
            if ("terminated".equals(previous) && !"terminated".equals(state)) {
                throw new Fault("IncorrectInstanceState", "The instance '" + instance.instanceId + "' is not in a state from which it can be started.");
            }
            instance.state = state;
            if ("terminated".equals(state) && !"terminated".equals(previous)) {
                for (String volumeId : new ArrayList<>(instance.devices.values())) {
                    Volume volume = volumes.get(volumeId);
                    detach(volume);
                    if (volume.deleteOnTermination) {
                        removeVolume(volume);
                    }
                }
            }
            xml.open("item").el("instanceId", instance.instanceId)
                    .open("currentState").el("code", Integer.toString(stateCode(state))).el("name", state).close("currentState")
                    .open("previousState").el("code", Integer.toString(stateCode(previous))).el("name", previous).close("previousState")
                    .close("item");
        }
        xml.close("instancesSet");
    }

    private void describeInstanceTypes(Map<String, String> params, Xml xml) {
        xml.open("instanceTypeSet");
        for (String type : list(params, "InstanceType")) {
            if (hypervisors.containsKey(type)) {
                xml.open("item").el("instanceType", type).el("hypervisor", hypervisors.get(type)).close("item");
            }
        }
        xml.close("instanceTypeSet");
    }

    private void describeSubnets(Map<String, String> params, Xml xml) throws Fault {
        Map<String, List<String>> filters = filters(params);
        xml.open("subnetSet");
        for (Subnet subnet : select(subnets, list(params, "SubnetId"), "InvalidSubnetID.NotFound",
                subnet -> matches(filters, "vpc-id", subnet.vpcId) && matches(filters, "availability-zone", subnet.zone))) {
            xml.open("item").el("subnetId", subnet.subnetId).el("state", "available").el("vpcId", subnet.vpcId)
                    .el("cidrBlock", subnet.cidrBlock).el("availabilityZone", subnet.zone).close("item");
        }
        xml.close("subnetSet");
    }

    /*  Volumes  */

    private Volume newVolume(String zone, String snapshotId, int size, String type) throws Fault {
        Volume volume = new Volume();
        volume.volumeId = newId("vol-");
        volume.zone = zone;
        volume.type = null == type ? "gp2" : type;
        if (null != snapshotId) {
            Snapshot snapshot = snapshots.get(snapshotId);
            if (null == snapshot) {
                throw new Fault("InvalidSnapshot.NotFound", "The snapshot '" + snapshotId + "' does not exist.");
            }
            volume.snapshotId = snapshotId;
            volume.size = 0 == size ? snapshot.size : size;
            copy(snapshotFile(snapshotId), volumeFile(volume.volumeId));
        } else {
            volume.size = size;
            copy(new File(root, "ec2/none"), volumeFile(volume.volumeId));
        }
        volumes.put(volume.volumeId, volume);
        return volume;
    }

    private Volume createVolume(Map<String, String> params) throws Fault {
        if (null == params.get("AvailabilityZone")) {
            throw new Fault("MissingParameter", "The request must contain the parameter AvailabilityZone");
        }
        Volume volume = newVolume(params.get("AvailabilityZone"), params.get("SnapshotId"),
                Integer.parseInt(params.getOrDefault("Size", "0")), params.get("VolumeType"));
        if (params.containsKey("Iops")) {
            volume.iops = Integer.valueOf(params.get("Iops"));
        }
        volume.encrypted = Boolean.parseBoolean(params.get("Encrypted"));
        return volume;
    }

    private Volume volume(String id) throws Fault {
        Volume volume = volumes.get(id);
        if (null == volume) {
            throw new Fault("InvalidVolume.NotFound", "The volume '" + id + "' does not exist.");
        }
        return volume;
    }

    private void volume(Volume volume, Xml xml) {
        xml.el("volumeId", volume.volumeId).el("size", Integer.toString(volume.size)).el("snapshotId", volume.snapshotId)
                .el("availabilityZone", volume.zone).el("status", volume.state).el("createTime", Instant.now().toString())
                .el("volumeType", volume.type).el("iops", null == volume.iops ? null : volume.iops.toString())
                .el("encrypted", Boolean.toString(volume.encrypted));
        tags(volume.tags, xml);
    }

    private void describeVolumes(Map<String, String> params, Xml xml) throws Fault {
        Map<String, List<String>> filters = filters(params);
        xml.open("volumeSet");
        for (Volume volume : select(volumes, list(params, "VolumeId"), "InvalidVolume.NotFound",
                volume -> matches(filters, "status", volume.state) && matches(filters, "attachment.instance-id", volume.instanceId))) {
            xml.open("item");
            volume(volume, xml);
            if (null != volume.instanceId) {
                xml.open("attachmentSet").open("item").el("volumeId", volume.volumeId).el("instanceId", volume.instanceId)
                        .el("device", volume.device).el("status", "attached")
                        .el("deleteOnTermination", Boolean.toString(volume.deleteOnTermination)).close("item").close("attachmentSet");
            }
            xml.close("item");
        }
        xml.close("volumeSet");
    }

    private void deleteVolume(String id, Xml xml) throws Fault {
        Volume volume = volume(id);
        if (null != volume.instanceId) {
            throw new Fault("VolumeInUse", "Volume " + id + " is currently attached to " + volume.instanceId);
        }
        removeVolume(volume);
        xml.el("return", "true");
    }

    private void removeVolume(Volume volume) {
        volumes.remove(volume.volumeId);
        volumeFile(volume.volumeId).delete();
    }

    private String[] attachVolume(Map<String, String> params) throws Fault {
        Volume volume = volume(params.get("VolumeId"));
        Instance instance = instance(params.get("InstanceId"));
        String device = params.get("Device");
        if (null != volume.instanceId) {
            throw new Fault("VolumeInUse", "vol '" + volume.volumeId + "' is already attached to an instance");
        }
        if (instance.devices.containsKey(device)) {
            throw new Fault("InvalidParameterValue", "Attachment point " + device + " is already in use");
        }
        if (null != instance.zone && !instance.zone.equals(volume.zone)) {
            throw new Fault("InvalidVolume.ZoneMismatch", "The volume '" + volume.volumeId + "' is not in the same availability zone as instance '"
                    + instance.instanceId + "'");
        }
        attach(volume, instance, device);
        return new String[] { volume.volumeId, instance.instanceId, device, "attaching" };
    }

    private void attach(Volume volume, Instance instance, String device) throws Fault {
        File file = volumeFile(volume.volumeId);
        volume.instanceId = instance.instanceId;
        volume.device = device;
        volume.state = "in-use";
        instance.devices.put(device, volume.volumeId);
        move(file, volumeFile(volume.volumeId));
    }

    /** Moves a volume's file where it now lives (see {@link #volumeFile(String)}). */
    private static void move(File from, File to) throws Fault {
        if (!from.equals(to)) {
            try {
                Files.createDirectories(to.getParentFile().toPath());
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new Fault("InternalError", e.toString());
            }
        }
    }

    private String[] detachVolume(Map<String, String> params) throws Fault {
        Volume volume = volume(params.get("VolumeId"));
        if (null == volume.instanceId) {
            throw new Fault("IncorrectState", "Volume '" + volume.volumeId + "' is in the 'available' state.");
        }
        String[] attachment = { volume.volumeId, volume.instanceId, volume.device, "detaching" };
        detach(volume);
        return attachment;
    }

    private void detach(Volume volume) throws Fault {
        File file = volumeFile(volume.volumeId);
        Instance instance = instances.get(volume.instanceId);
        if (null != instance) {
            instance.devices.remove(volume.device);
        }
        volume.instanceId = null;
        volume.device = null;
        volume.state = "available";
        move(file, volumeFile(volume.volumeId));
    }

    private static void attachment(String[] attachment, Xml xml) {
        xml.el("volumeId", attachment[0]).el("instanceId", attachment[1]).el("device", attachment[2]).el("status", attachment[3])
                .el("attachTime", Instant.now().toString());
    }

    /*  Snapshots  */

    private Snapshot createSnapshot(String volumeId, String description) throws Fault {
        Volume volume = volume(volumeId);
        Snapshot snapshot = new Snapshot();
        snapshot.snapshotId = newId("snap-");
        snapshot.volumeId = volumeId;
        snapshot.size = volume.size;
        snapshot.description = description;
        copy(volumeFile(volumeId), snapshotFile(snapshot.snapshotId));
        snapshots.put(snapshot.snapshotId, snapshot);
        return snapshot;
    }

    private void snapshot(Snapshot snapshot, Xml xml) {
        xml.el("snapshotId", snapshot.snapshotId).el("volumeId", snapshot.volumeId).el("status", snapshot.state)
                .el("startTime", Instant.now().toString()).el("progress", "100%").el("ownerId", accountId)
                .el("volumeSize", Integer.toString(snapshot.size)).el("description", snapshot.description).el("encrypted", "false");
        tags(snapshot.tags, xml);
    }

    private void describeSnapshots(Map<String, String> params, Xml xml) throws Fault {
        Map<String, List<String>> filters = filters(params);
        xml.open("snapshotSet");
        for (Snapshot snapshot : select(snapshots, list(params, "SnapshotId"), "InvalidSnapshot.NotFound",
                snapshot -> matches(filters, "volume-id", snapshot.volumeId) && matches(filters, "status", snapshot.state)
                        && tagged(filters, snapshot.tags))) {
            xml.open("item");
            snapshot(snapshot, xml);
            xml.close("item");
        }
        xml.close("snapshotSet");
    }

    private Snapshot copySnapshot(Map<String, String> params) throws Fault {
        Snapshot source = snapshots.get(params.get("SourceSnapshotId"));
        if (null == source) {
            throw new Fault("InvalidSnapshot.NotFound", "The snapshot '" + params.get("SourceSnapshotId") + "' does not exist.");
        }
        Snapshot copy = new Snapshot();
        copy.snapshotId = newId("snap-");
        copy.volumeId = source.volumeId;
        copy.size = source.size;
        copy.description = params.get("Description");
        copy(snapshotFile(source.snapshotId), snapshotFile(copy.snapshotId));
        snapshots.put(copy.snapshotId, copy);
        return copy;
    }

    private void deleteSnapshot(String id, Xml xml) throws Fault {
        if (null == snapshots.get(id)) {
            throw new Fault("InvalidSnapshot.NotFound", "The snapshot '" + id + "' does not exist.");
        }
        for (Image image : images.values()) {
            if (image.snapshots.containsValue(id)) {
                throw new Fault("InvalidSnapshot.InUse", "The snapshot " + id + " is currently in use by " + image.imageId);
            }
        }
        snapshots.remove(id);
        snapshotFile(id).delete();
        xml.el("return", "true");
    }

    private void modifySnapshotAttribute(Map<String, String> params, Xml xml) throws Fault {
        Snapshot snapshot = snapshots.get(params.get("SnapshotId"));
        if (null == snapshot) {
            throw new Fault("InvalidSnapshot.NotFound", "The snapshot '" + params.get("SnapshotId") + "' does not exist.");
        }
        snapshot.createVolumePermissions.addAll(list(params, "UserId"));
        for (int i = 1; params.containsKey("CreateVolumePermission.Add." + i + ".UserId"); i++) {
            snapshot.createVolumePermissions.add(params.get("CreateVolumePermission.Add." + i + ".UserId"));
        }
        xml.el("return", "true");
    }

    private void createTags(Map<String, String> params, Xml xml) throws Fault {
        for (String resource : list(params, "ResourceId")) {
            Map<String, String> tags;
            if (volumes.containsKey(resource)) {
                tags = volumes.get(resource).tags;
            } else if (snapshots.containsKey(resource)) {
                tags = snapshots.get(resource).tags;
            } else if (instances.containsKey(resource)) {
                tags = instances.get(resource).tags;
            } else if (images.containsKey(resource)) {
                tags = images.get(resource).tags;
            } else {
                throw new Fault("InvalidID", "The ID '" + resource + "' is not valid");
            }
            for (int i = 1; params.containsKey("Tag." + i + ".Key"); i++) {
                tags.put(params.get("Tag." + i + ".Key"), params.getOrDefault("Tag." + i + ".Value", ""));
            }
        }
        xml.el("return", "true");
    }

    /*  Images  */

    private void describeImages(Map<String, String> params, Xml xml) throws Fault {
        Map<String, List<String>> filters = filters(params);
        xml.open("imagesSet");
        for (Image image : select(images, list(params, "ImageId"), "InvalidAMIID.NotFound",
                image -> matches(filters, "name", image.name) && tagged(filters, image.tags))) {
            xml.open("item").el("imageId", image.imageId).el("imageState", image.state).el("imageOwnerId", accountId)
                    .el("name", image.name).el("description", image.description).el("architecture", image.architecture)
                    .el("imageType", "machine").el("rootDeviceType", "ebs").el("rootDeviceName", image.rootDeviceName)
                    .el("virtualizationType", image.virtualizationType).open("blockDeviceMapping");
            image.snapshots.forEach((device, snapshot) -> xml.open("item").el("deviceName", device).open("ebs").el("snapshotId", snapshot)
                    .el("volumeSize", snapshots.containsKey(snapshot) ? Integer.toString(snapshots.get(snapshot).size) : null)
                    .el("deleteOnTermination", "true").close("ebs").close("item"));
            xml.close("blockDeviceMapping");
            tags(image.tags, xml);
            xml.close("item");
        }
        xml.close("imagesSet");
    }

    private Image registerImage(Map<String, String> params) throws Fault {
        String name = params.get("Name");
        if (images.values().stream().anyMatch(image -> image.name.equals(name))) {
            throw new Fault("InvalidAMIName.Duplicate", "AMI name " + name + " is already in use by another AMI");
        }
        Image image = new Image();
        image.imageId = newId("ami-");
        image.name = name;
        image.description = params.get("Description");
        image.rootDeviceName = params.get("RootDeviceName");
        image.architecture = params.getOrDefault("Architecture", image.architecture);
        image.virtualizationType = params.getOrDefault("VirtualizationType", image.virtualizationType);
        for (int i = 1; params.containsKey("BlockDeviceMapping." + i + ".DeviceName"); i++) {
            String snapshot = params.get("BlockDeviceMapping." + i + ".Ebs.SnapshotId");
            if (null != snapshot) {
                if (!snapshots.containsKey(snapshot)) {
                    throw new Fault("InvalidSnapshot.NotFound", "The snapshot '" + snapshot + "' does not exist.");
                }
                image.snapshots.put(params.get("BlockDeviceMapping." + i + ".DeviceName"), snapshot);
            }
        }
        images.put(image.imageId, image);
        return image;
    }

    private void deregisterImage(String id, Xml xml) throws Fault {
        if (null == images.remove(id)) {
            throw new Fault("InvalidAMIID.NotFound", "The image id '[" + id + "]' does not exist");
        }
        xml.el("return", "true");
    }

    /** Writes elements; a null value leaves its element out. */
    private static class Xml {
        private final StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

        Xml open(String tag) {
            text.append('<').append(tag).append('>');
            return this;
        }

        Xml close(String tag) {
            text.append("</").append(tag).append('>');
            return this;
        }

        Xml el(String tag, String value) {
            if (null != value) {
                text.append('<').append(tag).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(tag).append('>');
            }
            return this;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }
}
