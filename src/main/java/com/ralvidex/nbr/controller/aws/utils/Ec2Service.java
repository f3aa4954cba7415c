/*
 * Wraps an EC2 client for one account and region to create, restore, relocate, attach, detach and
 * delete volumes, and to tag resources. One lazily built client is kept in the connection field
 * and reused by the instance methods. The static wait helpers poll describeVolumes every five
 * seconds until a target state, a final state or a timeout is reached. Restore, relocate and
 * attach create or attach everything first and then wait on the whole list, and on failure they
 * undo what they created or attached before rethrowing. SDK failures are mapped to ActionException
 * subtypes by translateException, while tagging and some cleanup failures are only logged.
 */
package com.ralvidex.nbr.controller.aws.utils;

import com.amazonaws.AbortedException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.AttachVolumeResult;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotResult;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeNetworkInterfacesRequest;
import com.amazonaws.services.ec2.model.DescribeNetworkInterfacesResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.NetworkInterface;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.aws.utils.Ec2Transporter.DeviceNamePair;
import com.ralvidex.nbr.controller.aws.utils.Vm.VolumeTicket;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Ec2Service {
    /**
     * 9,000,000 ms, that is two and a half hours.
     */
    protected static final long OPERATION_FULL_TIMEOUT = 9_000_000;
    /**
     * Ten minutes (600,000 ms), the limit for waitForVolumes after attach requests.
     */
    protected static final long ATTACH_TIMEOUT = 600_000;
    /**
     * Ninety seconds per detach wait; at 5 s polling that is about 18 describe calls per attempt.
     */
    protected static final long DETACH_TIMEOUT = 90_000;
    /**
     * Upper bound on plain detach requests before the forced fallback; with DETACH_TIMEOUT this
     * allows up to 4 × 90 s = 6 minutes of waiting before forcing.
     */
    protected static final int DETACH_ATTEMPTS = 4;

    /**
     * Wait limit for a newly created or restored volume to become available.
     */
    private static final long CREATE_TIMEOUT = 600_000;
    /**
     * Limit used by waitForDeletionStart, which takes no timeout from its caller.
     */
    private static final long DELETE_TIMEOUT = 600_000;
    /**
     * Sleep between describe calls in every wait helper; an interrupt during the sleep is
     * swallowed, so polling continues.
     */
    private static final long POLLING_INTERVAL = 5_000;
    /**
     * Passed to the SDK ClientConfiguration of both the EC2 and IAM clients, so the SDK itself
     * retries failed requests up to this many times before an exception reaches this code.
     */
    private static final int MAX_ERROR_RETRY = 7;
    
    /**
     * Null when the constructor got no host info; attachVolumes, and detachVolumes when any ticket
     * is attached, call it directly, so they need a service built with host info.
     */
    private final Ec2Transporter transporter;
    private final AwsAccountInfo account;
    /**
     * Endpoint URL derived once from the account region, used by newConnection when no region is
     * given.
     */
    private final String url;
    private final RoleHint role;
    /**
     * Lazily built client shared by the instance methods; transient keeps it out of Java
     * serialization, so a deserialized service starts with null and reconnects on first use.
     */
    private transient AmazonEC2 connection;
    
    /**
     * Maps EC2 state strings to constants; callers compare either by identity on fromLabel results
     * or through equals(String) against a raw label.
     */
    public static enum Ec2State {
        PENDING_STATE("pending"),
        ATTACHED_STATE("attached"),
        COMPLETED_STATE("completed"),
        AVAILABLE_STATE("available"),
        DETACHED_STATE("detached"),
        UNKNOWN_STATE("unknown"),
        IN_USE_STATE("in-use"),
        DELETING("deleting"),
        RUNNING("running"),
        STOPPED("stopped"),
        TERMINATED("terminated");
        
        /**
         * Not final: setLabel can overwrite it, and fromLabel does so on UNKNOWN_STATE.
         */
        private String label;
        
        private Ec2State(String label) {
            this.label = label;
        }
        
        public String getLabel() {
            return label;
        }
        
        /**
         * Changes the label of the shared enum constant itself and returns it, so every reference
         * to that constant sees the new label.
         */
        public Ec2State setLabel(String label) {
            this.label = label;
            return this;
        }
        
        /**
         * A null label gives UNKNOWN_STATE unchanged. Other labels are matched exactly and
         * case-sensitively against the chain below. Any text not in the chain, such as "detached"
         * or "shutting-down", returns UNKNOWN_STATE after storing that text as its label, so
         * callers that print getLabel() report the raw state.
         */
        public static Ec2State fromLabel(String label) {
            if (null == label) {
                return UNKNOWN_STATE;
            }
           
            if (null != label) {
                if (label.equals(PENDING_STATE.getLabel())) {
                    return PENDING_STATE;
                } else if (label.equals(ATTACHED_STATE.getLabel())) {
                    return ATTACHED_STATE;
                } else if (label.equals(COMPLETED_STATE.getLabel())) {
                    return COMPLETED_STATE;
                } else if (label.equals(AVAILABLE_STATE.getLabel())) {
                    return AVAILABLE_STATE;
                } else if (label.equals(IN_USE_STATE.getLabel())) {
                    return IN_USE_STATE;
                } else if (label.equals(DELETING.getLabel())) {
                    return DELETING;
                } else if (label.equals(RUNNING.getLabel())) {
                    return RUNNING;
                } else if (label.equals(STOPPED.getLabel())) {
                    return STOPPED;
                } else if (label.equals(TERMINATED.getLabel())) {
                    return TERMINATED;
                }
            }
            return UNKNOWN_STATE.setLabel(label);
        }
        
        /**
         * Treats states ending in "ing" or "ing-down" as still changing. "pending" and "deleting"
         * are unfinished, and so is "shutting-down", which only the second test catches.
         * "available", "in-use" and "deleted" count as final. A null state throws
         * NullPointerException.
         */
        public static boolean isUnfinishedState(String state) {
            return state.endsWith("ing") || state.endsWith("ing-down");
        }
        
        /**
         * Overload, not an override of Object.equals: it compares this constant's current label
         * with a raw string, so IN_USE_STATE.equals("in-use") is true and a null argument gives
         * false.
         */
        public boolean equals(String label) {
            return this.label.equals(label);
        }
    }

    /**
     * Wraps the optional transporter host info, derives the endpoint URL from the account region
     * and builds the role hint; account must not be null, since its region is read here.
     */
    public Ec2Service(AwsAccountInfo account, AwsTransporterHostInfo transporter) {
        if (null != transporter) {
            this.transporter = new Ec2Transporter(transporter);
        } else {
            this.transporter = null;
        }
        this.account = account;
        this.url = StringUtils.serviceUrl(account.getRegion());
        this.role = RoleHint.of(account.getRole());
    }
    
    /**
     * Null when the service was built without host info.
     */
    public Ec2Transporter getTransporter() {
        return transporter;
    }
    
    public String getRegion() {
        return account.getRegion();
    }
    
    public RoleHint getRole() {
        return role;
    }
    
    /**
     * Builds a short-lived IAM client with the account keys, reads the calling user and takes the
     * account id from its ARN. For "arn:aws:iam::123450006789:user/backup", splitting on ":" gives
     * arn, aws, iam, an empty region, 123450006789 and user/backup, so index 4 is the account id.
     * An empty result gives null. SDK failures are logged as warnings and also give null. The
     * client is shut down in the finally block.
     */
    public String getAccountId() {
        AmazonIdentityManagement iam = null;
        try {
            iam = AmazonIdentityManagementClientBuilder
                .standard()
                .withRegion(account.getRegion())
                .withCredentials(
                    new AWSStaticCredentialsProvider(new BasicAWSCredentials(account.getAccessKey(), account.getSecretKey()))
                )
                .withClientConfiguration(
                    new ClientConfiguration()
                        .withUserAgentPrefix(PluginInfoService.getService().getUserAgent())
                        .withMaxErrorRetry(MAX_ERROR_RETRY)
                )
                .build();
            
            GetUserResult result = iam.getUser();
            if (null == result || null == result.getUser()) {
                return null;
            }
            
            return result.getUser().getArn().split(":")[4];
        } catch (AmazonClientException ignore) {
            PluginInfoService.getService().warn(PluginInfoService.Component.AWS, ignore);
            return null;
        } finally {
            if (null != iam) {
                iam.shutdown();
            }
        }
    }
    
    /**
     * Synchronized so concurrent first calls build only one client; later calls return the stored
     * one. Passing the account region makes newConnection rebuild the endpoint from it, which
     * gives the same URL as the stored url field.
     */
    private synchronized AmazonEC2 connect() throws ActionException {
        if (null == connection) {
            connection = newConnection(account.getRegion());
        }
        return connection;
    }
    
    /**
     * Reads the field outside the lock and calls connect only when it is null. Shutting the
     * returned client down directly would leave the field pointing at a closed client; shutdown()
     * clears it instead.
     */
    public AmazonEC2 getConnection() throws ActionException {
        if (null == connection) {
            connect();
        }
        return connection;
    }
    
    /**
     * Returns a separate client on the account's endpoint that is not stored, so the caller owns
     * it and has to shut it down.
     */
    public AmazonEC2 newConnection() throws ActionException {
        return newConnection(null);
    }
    
    /**
     * A non-null region selects that region's endpoint; otherwise the stored url and the account
     * region are used. Invalid builder arguments become INVALID_ARGUMENT, and SDK client errors go
     * through translateException.
     */
    public AmazonEC2 newConnection(String region) throws ActionException {
        try {
            return AmazonEC2ClientBuilder.standard()
                .withCredentials(
                        new AWSStaticCredentialsProvider(
                            new BasicAWSCredentials(account.getAccessKey(), account.getSecretKey())
                        ))
                .withClientConfiguration(
                        new ClientConfiguration()
                            .withUserAgentPrefix(PluginInfoService.getService().getUserAgent())
                            .withMaxErrorRetry(MAX_ERROR_RETRY)
                )
                .withEndpointConfiguration((null != region) 
                                                ? new AwsClientBuilder.EndpointConfiguration(StringUtils.serviceUrl(region), 
                                                                            region)
                                                : new AwsClientBuilder.EndpointConfiguration(url, account.getRegion()))
            .build();
        } catch (IllegalArgumentException ex) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, ex);
        } catch (AmazonClientException ex) {
            throw translateException(ex);
        }
    }
    
    /**
     * Clearing the field lets the next operation reconnect through connect().
     */
    public void shutdown() {
        if (null != connection) {
            connection.shutdown();
            connection = null;
        }
    }
    
    /**
     * Drops keys starting with "aws:", because EC2 reserves that prefix for its own tags. If
     * nothing remains, no request is sent. SDK and connect errors are logged at info level and not
     * rethrown, so a tagging failure does not fail the calling operation.
     */
    public void applyTags(String object, List<Tag> tags) {
        List<Tag> applicableTags = tags.stream().filter(tag -> !tag.getKey().startsWith("aws:")).collect(Collectors.toList());
        if (applicableTags.isEmpty()) {
            return;
        }
        try {
            if (null == connection) {
                connect();
            }
            connection.createTags(
                new CreateTagsRequest()
                    .withResources(object)
                    .withTags(applicableTags)
            );
        } catch (AmazonClientException | ActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.AWS, "Failed to apply tags: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Converts each map entry to a Tag and applies them through the list overload, including its
     * "aws:" filter.
     */
    public void applyTags(String object, Map<String, String> tags) {
        applyTags(object, tags.keySet().stream().map(key -> new Tag(key, tags.get(key))).collect(Collectors.toList()));
    }
    
    /**
     * Adds entries to the caller's map rather than returning them, one per network interface
     * attached to the source instance. Each key is the prefix plus "eth" and the device index, or
     * plus the interface id when there is no index. Each value is vpc:subnet:pi-address:zone.
     * Security groups go in a second entry, joined by ":". Errors are logged, and the map keeps
     * whatever was already added.
     */
    public void addNetworkTags(HashMap<String, String> tags, Ec2InstanceInfo sourceInstance) {
        try {
            List<Filter> filters = new ArrayList<Filter>();
            filters.add(new Filter("attachment.instance-id").withValues(sourceInstance.getInstanceId()));

            DescribeNetworkInterfacesRequest describeNetworkInterfacesRequest = new  DescribeNetworkInterfacesRequest();
            describeNetworkInterfacesRequest.setFilters(filters);

            if (null == connection) {
                connect();
            }
            DescribeNetworkInterfacesResult describeNetworkInterfacesResult =
                connection.describeNetworkInterfaces(describeNetworkInterfacesRequest);

            List<NetworkInterface> networkInterfaces = describeNetworkInterfacesResult.getNetworkInterfaces();
            if (!networkInterfaces.isEmpty()) {
                for (NetworkInterface nic : networkInterfaces) {
                    String vpcId = nic.getVpcId();
                    String subnetId = nic.getSubnetId();
                    String availabilityZoneId  = nic.getAvailabilityZone();
                    String primaryIp = "pi-" + ((nic.getPrivateIpAddresses().isEmpty())
                        ? ""
                        : nic.getPrivateIpAddresses().get(0).getPrivateIpAddress());
                    String nicId = nic.getNetworkInterfaceId();

                    if (null != nic.getAttachment() && null != nic.getAttachment().getDeviceIndex()) {
                        // Device index 0 turns the key suffix into "eth0", so keys follow the
                        // attachment slot rather than the interface id.
                        nicId = "eth" + nic.getAttachment().getDeviceIndex();
                    }

                    String tagKey = "Ralvidex.Nic:" + nicId;
                    String tagValue = vpcId + ":" + subnetId + ":" + primaryIp + ":" + availabilityZoneId;
                    tags.put(tagKey, tagValue);

                    if (!nic.getGroups().isEmpty()) {
                        String sgTagKey = "Ralvidex.Security.Groups:" + nicId;
                        String sgTagValue = nic.getGroups().stream().map(sg -> sg.getGroupId()).collect(Collectors.joining(":"));
                        tags.put(sgTagKey, sgTagValue);
                    }
                }
            } else {
                // With no interfaces found, falls back to the instance record and writes a
                // "classic" entry. It keeps the four-field layout with the first three fields
                // empty, for example ":::us-east-1a".
                DescribeInstancesResult describeInstancesResult = connection.describeInstances(
                    new DescribeInstancesRequest()
                        .withFilters(
                            new Filter("instance-id").withValues(sourceInstance.getInstanceId())
                        )
                );
                // Takes the first instance of the first reservation, since the filter names a
                // single instance id.
                Instance awsInstance = describeInstancesResult.getReservations().get(0).getInstances().get(0);
                Placement placement = awsInstance.getPlacement();

                String tagKey = "Ralvidex.Nic:" + "classic";
                String tagValue = ":::" + placement.getAvailabilityZone();
                tags.put(tagKey, tagValue);

                if (!awsInstance.getSecurityGroups().isEmpty()) {
                    String sgTagKey = "Ralvidex.Security.Groups:" + "classic";
                    String sgTagValue = awsInstance.getSecurityGroups().stream().map(sg -> sg.getGroupId())
                        .collect(Collectors.joining(":"));
                    tags.put(sgTagKey, sgTagValue);
                }
            }
        } catch (AmazonClientException | ActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.AWS, "Failed to create network tags: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Connects lazily, creates an empty volume and blocks until it is available, checking
     * stopToken on every poll. IOPS are sent only when the value is non-null and non-zero and
     * Vm.isIopVolume accepts the type. A wait that ends in any other state is reported as TIMEOUT
     * with that state's label; this includes an early stop on an unexpected final state. On
     * success the new volume id is returned.
     */
    public String createVolume(String zone, int sizeGiB, String type, Integer iops, IStopToken stopToken) throws ActionException {
        if (null == connection) {
            connect();
        }
        try {
            CreateVolumeRequest request = new CreateVolumeRequest(sizeGiB, zone).withVolumeType(type);
            if (null != iops && 0 != iops && Vm.isIopVolume(type)) {
                request.setIops(iops);
            }
            
            Volume volume = connection.createVolume(request).getVolume();
            Ec2State state = Ec2Service.waitForVolume(
                connection,
                volume.getVolumeId(),
                Ec2State.AVAILABLE_STATE, null,
                stopToken,
                CREATE_TIMEOUT
            );
            if (Ec2State.AVAILABLE_STATE != state) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT,
                    "Failed to create volume (timeout, last state: " + state.getLabel() + ")"
                );
            }
            return volume.getVolumeId();
        } catch (AmazonClientException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Same flow as createVolume, but from a snapshot. sizeGiB 0 leaves the size unset, so EC2 uses
     * the snapshot size. A null type leaves the type unset and also skips IOPS.
     */
    public String restoreVolume(String zone, String snapshot, int sizeGiB, String type, Integer iops, IStopToken stopToken) throws ActionException {
        if (null == connection) {
            connect();
        }
        try {
            CreateVolumeRequest request = new CreateVolumeRequest(snapshot, zone);
            if (0 != sizeGiB) {
                request.setSize(sizeGiB);
            }
            if (null != type) {
                request.setVolumeType(type);
                if (null != iops && 0 != iops && Vm.isIopVolume(type)) {
                    request.setIops(iops);
                }
            }

            Volume volume = connection.createVolume(request).getVolume();
            Ec2State state = Ec2Service.waitForVolume(
                connection,
                volume.getVolumeId(),
                Ec2State.AVAILABLE_STATE, null,
                stopToken,
                CREATE_TIMEOUT
            );
            if (Ec2State.AVAILABLE_STATE != state) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT,
                    "Failed to create volume (timeout, last state: " + state.getLabel() + ")"
                );
            }
            return volume.getVolumeId();
        } catch (AmazonClientException ex) {
            throw translateException(ex);
        }
    }
    
    /**
     * With safe set, an in-use volume is force-detached and waited on before the delete. Describe
     * errors that translate to INVALID_OBJECT mean the volume is already gone, so the method
     * returns true. Other describe errors are dropped, and the delete is still attempted. Returns
     * true once deletion starts or the volume is gone, and false when the state settles elsewhere.
     * Other errors are logged and thrown translated.
     */
    public boolean deleteVolume(String volume, boolean safe) throws ActionException {
        if (null == connection) {
            connect();
        }
        
        try {
            if (safe) {
                try {
                    DescribeVolumesResult result = connection.describeVolumes(
                        new DescribeVolumesRequest().withVolumeIds(volume)
                    );
                    // Exactly one volume must come back; its state string is compared with
                    // "in-use" through Ec2State.equals(String).
                    if (null != result && 1 == result.getVolumes().size() && Ec2State.IN_USE_STATE.equals(result.getVolumes().get(0).getState())) {
                        connection.detachVolume(new DetachVolumeRequest(volume).withForce(true));
                        // Waits up to DETACH_TIMEOUT with no stop token; the resulting state is
                        // not inspected before the delete below.
                        Ec2Service.waitForDetach(connection, volume, null, DETACH_TIMEOUT);
                    }
                } catch (AmazonClientException ex) {
                    ActionException translated = translateException(ex);
                    if (translated instanceof AwsActionException &&
                            AwsActionException.AwsFailureReason.INVALID_OBJECT.equals(((AwsActionException)translated).getAwsReason())) {
                        return true;
                    }
                }
            }
            
            connection.deleteVolume(new DeleteVolumeRequest(volume));
            // Returns UNKNOWN_STATE when no poll saw exactly one volume; that counts as success
            // below, together with DELETING.
            Ec2State state = Ec2Service.waitForDeletionStart(connection, volume);
            if (Ec2State.UNKNOWN_STATE == state || Ec2State.DELETING == state) {
                return true;
            }
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                    "Failed to delete volume " + volume + " (timeout, last state: " + state.getLabel() + ")"
            );
            return false;
        } catch (AmazonClientException ex) {
            // A call that fails because the volume no longer exists, with an error code such as
            // "InvalidVolume.NotFound", translates to INVALID_OBJECT and counts as a successful
            // delete.
            ActionException translated = translateException(ex);
            if (translated instanceof AwsActionException &&
                    AwsActionException.AwsFailureReason.INVALID_OBJECT == ((AwsActionException)translated).getAwsReason()) {
                return true;
            }
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,"Failed to delete volume " + volume, ex);
            throw translated;
        }
    }
    
    /**
     * Static, so rollback code can call it with any client. Sends plain detach requests, each
     * followed by a DETACH_TIMEOUT wait, and returns true as soon as the volume is available. It
     * retries only while the volume stays in-use. If that fails, or after an SDK error or a stop,
     * it falls through to one forced detach and returns true only if that reaches available.
     */
    public static boolean detachVolume(AmazonEC2 connection, String volume) {
        try {
            int attempt = 0;
            Ec2State state = Ec2State.UNKNOWN_STATE;
            do {
                connection.detachVolume(new DetachVolumeRequest(volume));
                
                state = Ec2Service.waitForDetach(connection, volume, null, Ec2Service.DETACH_TIMEOUT);
                if (Ec2State.AVAILABLE_STATE == state) {
                    return true;
                }
            } while (++attempt < DETACH_ATTEMPTS && (Ec2State.IN_USE_STATE == state));
            
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                    "Failed to detach volume " + volume + " (timeout, last state: " + state.getLabel() + ")"
            );
        } catch (AmazonClientException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,"Failed to detach volume " + volume, ex);
        } catch (StoppedActionException notused) {
        }
        
        try {
            PluginInfoService.getService().warn(PluginInfoService.Component.AWS, "Force detach " + volume);
            // Forced detach is the last resort; an SDK error, a stop, or a state other than
            // available after the wait all return false.
            connection.detachVolume(new DetachVolumeRequest(volume).withForce(true));
            if (Ec2State.AVAILABLE_STATE != Ec2Service.waitForDetach(connection, volume, null, Ec2Service.DETACH_TIMEOUT)) {
                return false;
            }
        } catch (AmazonClientException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to detach volume " + volume, ex);
            return false;
        } catch (StoppedActionException notused) {
            return false;
        }
        return true;
    }
    
    /**
     * Creates one volume per ticket from its snapshot in the given zone and records each new id on
     * the ticket as soon as it exists. It then waits for all of them together, without a stop
     * token. Size 0 keeps the snapshot size, IOPS need a non-zero value and an IOPS type, and
     * encryption is only ever switched on. If any step fails, every ticket that got a volume has
     * it deleted and cleared, then the error is rethrown.
     */
    public void restoreVolumes(List<VolumeTicket> volumes, String zone) throws ActionException {
        if (null == connection) {
            connect();
        }
        
        try {
            // Ids waiting to become available; waitForVolumes removes each id from this list once
            // it reaches the target state.
            ArrayList<String> pending = new ArrayList<>(volumes.size());
            for (VolumeTicket volume : volumes) {
                try {
                    CreateVolumeRequest request = new CreateVolumeRequest(volume.getSnapshot(), zone);
                    if (0 != volume.getCapacityGb()) {
                        // The capacity is narrowed to int, the type the request size takes.
                        request.setSize((int)volume.getCapacityGb());
                    }
                    if (null != volume.getType()) {
                        request.setVolumeType(volume.getType());
                        if (0 != volume.getIops() && Vm.isIopVolume(volume.getType())) {
                            request.setIops(volume.getIops());
                        }
                    }

                    if (volume.isEncrypted()) {
                        request.setEncrypted(true);
                    }

                    Volume result = connection.createVolume(request).getVolume();
                    if (null == result) {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to restore volume");
                    }
                    // Set before the wait, so the catch block below can find and delete this
                    // volume if a later step fails.
                    volume.setVolume(result.getVolumeId());
                    pending.add(result.getVolumeId());
                } catch (AmazonClientException ex) {
                    throw Ec2Service.translateException(ex);
                }
            }

            // A null ignore state means any final state other than available ends the wait early
            // and is reported here as a failure.
            Ec2State state = Ec2Service.waitForVolumes(connection, pending, Ec2State.AVAILABLE_STATE, null, null, Ec2Service.CREATE_TIMEOUT);
            if (Ec2State.AVAILABLE_STATE != state) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT,
                    "Failed to restore volumes (last state: " + state.getLabel() + ")"
                );
            }
        } catch (ActionException | AmazonClientException ex) {
            // Deletes without detaching first and swallows delete failures, so the original error
            // is the one thrown; tickets whose delete did not succeed keep their volume id.
            for (VolumeTicket volume : volumes) {
                if (null != volume.getVolume()) {
                    try {
                        if (deleteVolume(volume.getVolume(), false)) {
                            volume.setVolume(null);
                        }
                    } catch (Exception notused) {
                    }
                }
            }
            if (ex instanceof AmazonClientException) {
                throw Ec2Service.translateException((AmazonClientException)ex);
            }
            throw ex;
        }
    }
    
    /**
     * Moves volumes to another zone. Each source volume is snapshotted, each snapshot becomes a
     * new volume in the zone once it completes, and the method waits for all new volumes to be
     * available. Snapshots are temporary: the finally block deletes every one still recorded on a
     * ticket, whether or not the move succeeded. On failure after the reset, new volumes are
     * deleted directly. Source volumes are never deleted here.
     */
    public void relocateVolumes(List<VolumeTicket> volumes, String zone, String description, IStopToken stopToken) throws ActionException {
        if (null == connection) {
            connect();
        }
        
        // Guards the cleanup: before the reset, getVolume() still holds source volume ids.
        boolean volumesReset = false;
        try {
            ArrayList<String> pendingSnapshots = new ArrayList<>(volumes.size());
            for (VolumeTicket volume : volumes) {
                CreateSnapshotResult result = connection.createSnapshot(
                    new CreateSnapshotRequest(volume.getVolume(), description)
                );
                // Snapshot ids recorded on earlier tickets are still removed by the finally block
                // if this throws.
                if (null == result || null == result.getSnapshot()) {
                    throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to create volume snapshot");
                }
                volume.setSnapshot(result.getSnapshot().getSnapshotId());
                pendingSnapshots.add(result.getSnapshot().getSnapshotId());
            }        
            // The original volume ids are cleared once every snapshot exists. From here on,
            // getVolume() holds only newly created volumes, so the cleanup can never delete a
            // source volume.
            for (VolumeTicket volume : volumes) {
                volume.setVolume(null);
            }
            volumesReset = true;
            
            ArrayList<String> pendingVolumes = new ArrayList<>(volumes.size());
            // Progress tracker registered with all pending snapshot ids and passed to every wait
            // round.
            Snapshot.SnapshotsProgressInfo stub = new Snapshot.SnapshotsProgressInfo().register(pendingSnapshots);
            // Each round waits up to 30 minutes (1,800,000 ms) for snapshots, then creates volumes
            // for those no longer pending. The loop ends only when pendingSnapshots is empty, so
            // it relies on the wait removing finished snapshot ids from this list.
            while (false == pendingSnapshots.isEmpty()) {
                Snapshot.waitForSnapshots(connection, pendingSnapshots, null, stub, stopToken, 1_800_000);
                volumes.stream()
                       .filter(val -> (null == val.getVolume() && false == pendingSnapshots.contains(val.getSnapshot())))
                       .forEach(val -> {
                           CreateVolumeRequest request = new CreateVolumeRequest(val.getSnapshot(), zone);
                           if (0 != val.getCapacityGb()) {
                               request.setSize((int)val.getCapacityGb());
                           }
                           if (null != val.getType()) {
                               request.setVolumeType(val.getType());
                               if (0 != val.getIops() && Vm.isIopVolume(val.getType())) {
                                   request.setIops(val.getIops());
                               }
                           }

                           Volume result = null;
                           try {
                               // Create failures are swallowed here; the ticket keeps a null
                               // volume, and the size check after the loop turns that into an
                               // error.
                               result = connection.createVolume(request).getVolume();
                           } catch (AmazonClientException notused) {
                           }

                           if (null != result) {
                               val.setVolume(result.getVolumeId());
                               pendingVolumes.add(result.getVolumeId());
                           }
                       });
            }
            
            // Every ticket must have produced one new volume; for example, 3 tickets with only 2
            // created volumes fail here and trigger the cleanup.
            if (volumes.size() != pendingVolumes.size()) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to relocate volumes");
            }
            
            Ec2State state = Ec2Service.waitForVolumes(connection, pendingVolumes, Ec2State.AVAILABLE_STATE, null, null, Ec2Service.CREATE_TIMEOUT);
            if (Ec2State.AVAILABLE_STATE != state) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT,
                    "Failed to relocate volumes (last state: " + state.getLabel() + ")"
                );
            }
        } catch (ActionException | AmazonClientException ex) {
            // Deletes each new volume with a direct request and no wait, logging failures so the
            // remaining volumes are still attempted.
            if (volumesReset) {
                for (VolumeTicket volume : volumes) {
                    if (null != volume.getVolume()) {
                        try {
                            connection.deleteVolume(new DeleteVolumeRequest().withVolumeId(volume.getVolume()));
                            volume.setVolume(null);
                        } catch (AmazonClientException ex2) {
                            PluginInfoService.getService().error(PluginInfoService.Component.AWS, ex2);
                        }
                    }
                }
            }
            
            if (ex instanceof AmazonClientException) {
                throw translateException((AmazonClientException) ex);
            }
            throw ex;
        } finally {
            // Runs on success and on failure; a snapshot id is cleared only when its delete call
            // succeeds.
            for(VolumeTicket volume : volumes) {
                if (null != volume.getSnapshot()) {
                    try {
                        connection.deleteSnapshot(new DeleteSnapshotRequest().withSnapshotId(volume.getSnapshot()));
                        volume.setSnapshot(null);
                    } catch (AmazonClientException ex) {
                        PluginInfoService.getService().error(PluginInfoService.Component.AWS, ex);
                    }
                }
            }
        }
    }
    
    /**
     * Attaches each ticket's volume to the transporter instance under the transporter lock, taking
     * device names from its iterator in ticket order. The primary name goes to EC2, and both names
     * are stored on the ticket. It then waits up to ATTACH_TIMEOUT for all of them to be in-use.
     * On any failure, tickets with an attach name are detached and cleared, then the error is
     * rethrown.
     */
    public void attachVolumes(List<VolumeTicket> volumes) throws ActionException { 
        if (null == connection) {
            connect();
        }
        
        ArrayList<String> pending = new ArrayList<>(volumes.size());
        
        try {
            // Taken before the try whose finally unlocks, so a failed lock attempt is never
            // followed by an unlock.
            transporter.lock();
        } catch (LockException ex) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.TRANSPORTER_LOCK, ex);
        }
        
        try {
            Ec2Transporter.DeviceNameIterator it = transporter.getDeviceNameBuilder(this);
            for (VolumeTicket volume : volumes) {
                // Running out of device names before the last ticket fails the whole batch, and
                // the catch below detaches the volumes already attached.
                if (false == it.hasNext()) {
                    throw new AwsActionException(AwsActionException.AwsFailureReason.TRANSPORTER_DEVICES_LIMIT);
                }
                
                try {
                    DeviceNamePair device = it.next();
                    AttachVolumeResult result = connection.attachVolume(
                        new AttachVolumeRequest(volume.getVolume(), transporter.getInstanceId(), device.getPrimary())
                    );
                    if (null == result.getAttachment()) {
                        throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to attach volume");
                    }
                    
                    // Set only after EC2 accepted the attach, so the rollback below detaches
                    // exactly the volumes that were requested.
                    volume.setAttachName(device.getPrimary());
                    volume.setAttachAlternate(device.getAlternate());
                    pending.add(volume.getVolume());
                } catch (AmazonClientException ex) {
                    throw Ec2Service.translateException(ex);
                }
            }
            
            // Ignoring available stops volumes that have not yet switched to in-use from ending
            // the wait as unexpected final states.
            Ec2State state = Ec2Service.waitForVolumes(
                connection, 
                pending, 
                Ec2State.IN_USE_STATE, 
                Ec2State.AVAILABLE_STATE, 
                null,
                Ec2Service.ATTACH_TIMEOUT
            );
            if (Ec2State.IN_USE_STATE != state) {
                throw new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, "Failed to attach volumes");
            }
        } catch (ActionException | AmazonClientException ex) {
            for (VolumeTicket ticket : volumes) {
                if (null != ticket.getAttachName()) {
                    // Uses the static detach with its retries and forced fallback; its result is
                    // not checked, so rollback continues over every ticket.
                    Ec2Service.detachVolume(connection, ticket.getVolume());
                    ticket.setAttachName(null);
                    ticket.setAttachAlternate(null);
                }
            }
            if (ex instanceof AmazonClientException) {
                throw translateException((AmazonClientException) ex);
            }
            throw ex;
        } finally {
            transporter.unlock();
        }
    }
    
    /**
     * Detaches the volumes of tickets that have an attach name, clearing the names before any
     * request is made. With nothing attached it returns without taking the lock. Under the
     * transporter lock it sends plain detach requests for all pending volumes and retries while
     * some stay in-use. It then forces detaches for what is left. Volumes that never became
     * available are logged one by one in the finally block.
     */
    public void detachVolumes(List<VolumeTicket> volumes) throws ActionException {
        if (null == connection) {
            connect();
        }
        
        // The wait helper removes volumes that reached available from this list. Retries and the
        // forced pass therefore touch only the rest, and the final logging names only volumes
        // still attached.
        ArrayList<String> pending = new ArrayList<>(volumes.size());
        for(VolumeTicket volume : volumes) {
            if (null != volume.getAttachName()) {
                pending.add(volume.getVolume());
                volume.setAttachName(null);
                volume.setAttachAlternate(null);
            }
        }
        
        if (pending.isEmpty()) {
            return;
        }
        
        try {
            transporter.lock();
        } catch (LockException ex) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.TRANSPORTER_LOCK, ex);
        }
        
        try {
            try {
                int attempt = 0;
                Ec2State state = Ec2State.UNKNOWN_STATE;
                do {
                    for (String volume : pending) {
                        connection.detachVolume(new DetachVolumeRequest(volume));
                    }
                    
                    state = Ec2Service.waitForVolumes(
                        connection, 
                        pending, 
                        Ec2State.AVAILABLE_STATE, 
                        Ec2State.IN_USE_STATE, 
                        null,
                        Ec2Service.DETACH_TIMEOUT
                    );
                    // Success leaves pending empty, so the finally block logs nothing and only
                    // unlocks.
                    if (Ec2State.AVAILABLE_STATE == state) {
                        return;
                    }
                } while (false == pending.isEmpty() && (++attempt < Ec2Service.DETACH_ATTEMPTS) && (Ec2State.IN_USE_STATE == state));

                PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                        "Failed to detach volumes (timeout, last state: " + state.getLabel() + ")"
                );
            } catch (AmazonClientException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to detach volumes", ex);
            } catch (StoppedActionException notused) {
            }

            try {
                for (String volume : pending) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.AWS, "Force detach " + volume);
                    try {
                        // Each forced detach has its own catch, so one failure does not skip the
                        // others.
                        connection.detachVolume(new DetachVolumeRequest(volume).withForce(true));
                    } catch (AmazonClientException ignore) {
                        PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to detach volume " + volume, ignore);
                    }
                }

                // The result is not checked; ids still in the list after this wait are the ones
                // logged by the finally block.
                Ec2Service.waitForVolumes(connection, 
                    pending, 
                    Ec2State.AVAILABLE_STATE, 
                    Ec2State.IN_USE_STATE, 
                    null,
                    Ec2Service.DETACH_TIMEOUT
                );
            } catch (AmazonClientException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Failed to detach volumes", ex);
            } catch (StoppedActionException notused) {
            }
        } finally {
            for (String volume : pending) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS,"Failed to detach volume " + volume);
            }
            transporter.unlock();
        }
    }
    
    /**
     * Polls one volume every POLLING_INTERVAL until it reaches targetState. It also stops on a
     * final state that is neither the target nor ignoreState, and logs that state as unexpected. A
     * timeout of 0 waits without limit. The stop token is checked after each poll. The result is
     * the last seen state, or UNKNOWN_STATE if no poll returned exactly one volume.
     */
    public static Ec2State waitForVolume(AmazonEC2 connection,
                                         String volume,
                                         Ec2State targetState,
                                         Ec2State ignoreState,
                                         IStopToken stopToken,
                                         long timeout) throws StoppedActionException, AmazonClientException {
        String last = null;
        long start = System.currentTimeMillis();
        do {
            DescribeVolumesResult result = connection.describeVolumes(
                new DescribeVolumesRequest().withVolumeIds(volume)
            );
            if (null != result && 1 == result.getVolumes().size()) {
                last = result.getVolumes().get(0).getState();
                // Identity comparison works because fromLabel returns the enum constants
                // themselves.
                if (targetState == Ec2State.fromLabel(last)) {
                    break;
                } else if (!Ec2State.isUnfinishedState(last) && (null == ignoreState || !ignoreState.equals(last))) {
                    PluginInfoService.getService().error(PluginInfoService.Component.AWS, 
                            "Unexpected final volume state: " + last
                    );
                    break;
                }
            }

            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch(InterruptedException ignore) {
            }
        } while (0 == timeout || (System.currentTimeMillis() - start) < timeout);
        
        return Ec2State.fromLabel(last);
    }
    
    /**
     * Polls all listed volumes in one describe call and removes each id that reaches targetState
     * from the caller's list, so the list ends holding only volumes still waiting. If the last
     * final state recorded in a scan is neither the target nor ignoreState, the wait ends. Returns
     * targetState once the list is empty; otherwise the last final state seen, or UNKNOWN_STATE if
     * none. A timeout of 0 waits without limit.
     */
    public static Ec2State waitForVolumes(AmazonEC2 connection,
                                          ArrayList<String> volumes,
                                          Ec2State targetState,
                                          Ec2State ignoreState,
                                          IStopToken stopToken,
                                          long timeout) throws StoppedActionException, AmazonClientException {
        String last = null;
        long start = System.currentTimeMillis();
        do {
            DescribeVolumesResult result = connection.describeVolumes(
                new DescribeVolumesRequest().withVolumeIds(volumes)
            );
            if (null != result && null != result.getVolumes()) {
                for (Volume volume : result.getVolumes()) {
                    if (targetState == Ec2State.fromLabel(volume.getState())) {
                        volumes.remove(volume.getVolumeId());
                    } else if (false == Ec2State.isUnfinishedState(volume.getState())) {
                        last = volume.getState();
                        if (null != ignoreState && ignoreState.equals(last)) {
                            continue;
                        }
                        PluginInfoService.getService().error(PluginInfoService.Component.AWS, 
                                "Unexpected final volume state: " + last
                        );
                    }
                }
            }

            // Trace: volumes a and b, target available, ignore in-use. a is available and is
            // removed; b is in-use, so last becomes "in-use", which is ignored. Polling continues
            // until b is available or time runs out.
            if (null != last && (null == ignoreState || false == ignoreState.equals(last))) {
                break;
            }
            
            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            // No sleep once every volume has arrived, so success returns right after the scan.
            if (false == volumes.isEmpty()) {
                try {
                    Thread.sleep(POLLING_INTERVAL);
                } catch(InterruptedException ignore) {
                }
            }
        } while (false == volumes.isEmpty() && (0 == timeout || (System.currentTimeMillis() - start) < timeout));
        
        if (volumes.isEmpty()) {
            return targetState;
        }
        return Ec2State.fromLabel(last);
    }
    
    /**
     * Waits only for available: unlike waitForVolume, other final states such as in-use do not end
     * the wait early, so a stuck attachment runs the full timeout (0 means no limit).
     */
    public static Ec2State waitForDetach(AmazonEC2 connection,
                                         String volume,
                                         IStopToken stopToken,
                                         long timeout) throws StoppedActionException, AmazonClientException {
        String last = null;
        long start = System.currentTimeMillis();
        do {
            DescribeVolumesResult result = connection.describeVolumes(
                new DescribeVolumesRequest().withVolumeIds(volume)
            );
            if (null != result && 1 == result.getVolumes().size()) {
                last = result.getVolumes().get(0).getState();
                if (Ec2State.AVAILABLE_STATE.equals(last)) {
                    break;
                }
            }
            
            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch(InterruptedException ignore) {
            }
        } while (0 == timeout || (System.currentTimeMillis() - start) < timeout);
        
        return Ec2State.fromLabel(last);
    }
    
    /**
     * Waits, up to DELETE_TIMEOUT and with no stop token, for the volume to report deleting or any
     * final state. Once the volume is gone, the describe call throws an SDK error that propagates;
     * deleteVolume treats it as success when it translates to INVALID_OBJECT.
     */
    public static Ec2State waitForDeletionStart(AmazonEC2 connection, String volume) throws AmazonClientException {
        String last = null;
        long start = System.currentTimeMillis();
        do {
            DescribeVolumesResult result = connection.describeVolumes(
                new DescribeVolumesRequest().withVolumeIds(volume)
            );
            if (null != result && 1 == result.getVolumes().size()) {
                last = result.getVolumes().get(0).getState();
                if (Ec2State.DELETING.equals(last) || false == Ec2State.isUnfinishedState(last)) {
                    break;
                }
            }
            
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch(InterruptedException ignore) {
            }
        } while ((System.currentTimeMillis() - start) < DELETE_TIMEOUT);
        
        return Ec2State.fromLabel(last);
    }
    
    /**
     * Aborted requests become StoppedActionException. Service errors are matched on the
     * lower-cased error code in a fixed order. "InvalidGroup.Duplicate" hits ".duplicate" as
     * ALREADY_EXISTS, and "InvalidIPAddress.InUse" becomes INVALID_IP_ADDRESS before the general
     * "invalid" rule maps, for example, "InvalidVolume.NotFound" to INVALID_OBJECT. Client errors
     * without a service code are matched on the lower-cased message. Anything unmatched becomes
     * ERROR.
     */
    public static ActionException translateException(AmazonClientException ex) {
        String code;
        if (ex instanceof AbortedException) {
            return new StoppedActionException();
        } else if (ex instanceof AmazonServiceException) {
            code = ((AmazonServiceException)ex).getErrorCode().toLowerCase();
            if (code.equals("unauthorizedoperation")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.CREDENTIALS, ex);
            } else if (code.contains("timeout")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, ex);
            } else if (code.endsWith(".duplicate")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.ALREADY_EXISTS, ex);
            } else if (code.startsWith("invalidipaddress.")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.INVALID_IP_ADDRESS, ex);
            } else if (code.contains("invalid") || code.contains("noexist")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, ex);
            } else if (code.equals("resourcelimitexceeded")) {
                // Resource limit errors whose message mentions snapshot copies get their own
                // reason; all others become RESOURCE_LIMIT_EXCEEDED.
                String msg = getErrorMessage(ex);
                if (msg.contains("snapshot copies")) {
                    return new AwsActionException(AwsActionException.AwsFailureReason.TOO_MANY_SNAPSHOT_COPIES, ex);
                }
                return new AwsActionException(AwsActionException.AwsFailureReason.RESOURCE_LIMIT_EXCEEDED, ex);
            }
        } else {
            String msg = getErrorMessage(ex);
            // Checked in order, so a message containing both "connection" and "timeout" is
            // reported as CONNECTION.
            if (msg.contains("not connected") || msg.contains("connection")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.CONNECTION, ex);
            } else if (msg.contains("credentials") || msg.contains("permission")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.CREDENTIALS, ex);
            } else if (msg.contains("timeout") || msg.contains("timedout")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, ex);
            } else if (msg.contains("invalid") || msg.contains("not supported") || msg.contains("not exist")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, ex);
            }
        }
        return new AwsActionException(AwsActionException.AwsFailureReason.ERROR, ex);
    }
    
    /**
     * Prefers the message, then the localized message, lower-cased for the substring checks;
     * "unknown" when both are null, which matches none of the callers' patterns.
     */
    private static String getErrorMessage(AmazonClientException ex) {
        return (null != ex.getMessage())
                    ? ex.getMessage().toLowerCase()
                    : (null != ex.getLocalizedMessage())
                        ? ex.getLocalizedMessage().toLowerCase()
                        : "unknown";
    }
}
