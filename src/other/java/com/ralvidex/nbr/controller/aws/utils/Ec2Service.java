/*
 * Wraps the AWS SDK EC2 client for one account and region to create, restore, delete, attach,
 * detach and tag EBS volumes and to build network tags from an instance's interfaces. One lazily
 * built Ec2Client is kept in a field and shared by every instance method, while the static wait
 * helpers take the client as a parameter. Those helpers poll describeVolumes every five seconds
 * until a target state, an unexpected final state, a stop request or a timeout. Multi-volume
 * methods start all requests first, wait for the whole set, then undo partial work on failure
 * before rethrowing. SDK errors are mapped to ActionException reasons by translateException.
 */
package com.ralvidex.nbr.controller.aws.utils;

import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.aws.execution.AwsActionException;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.IStopToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.exception.AbortedException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.retry.RetryPolicy;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AttachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.AttachVolumeResponse;
import software.amazon.awssdk.services.ec2.model.CreateSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.CreateSnapshotResponse;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.CreateVolumeRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSnapshotRequest;
import software.amazon.awssdk.services.ec2.model.DeleteVolumeRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeNetworkInterfacesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeVolumesResponse;
import software.amazon.awssdk.services.ec2.model.DetachVolumeRequest;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.NetworkInterface;
import software.amazon.awssdk.services.ec2.model.Placement;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.Volume;
import software.amazon.awssdk.services.iam.IamClient;
import software.amazon.awssdk.services.iam.model.GetUserResponse;

public class Ec2Service {

    /**
     * 150 minutes: 150 * 60 * 1000 = 9,000,000 ms.
     */
    protected static final long OPERATION_FULL_TIMEOUT = 150 * 60 * 1000;
    /**
     * Used by attachVolumes: 10 * 60 * 1000 = 600,000 ms, about 120 polls at the five-second
     * interval.
     */
    protected static final long ATTACH_TIMEOUT = 10 * 60 * 1000;
    /**
     * 1 * 30 * 1000 * 3 = 90,000 ms, i.e. 90 seconds per detach wait, or about 18 polls at
     * POLLING_INTERVAL.
     */
    protected static final long DETACH_TIMEOUT = 1 * 30 * 1000 * 3;
    /**
     * Normal detach attempts made before falling back to a forced detach. With DETACH_TIMEOUT this
     * allows up to 4 * 90 s = 6 minutes, plus one more 90 s forced wait.
     */
    protected static final int DETACH_ATTEMPTS = 4;
    /**
     * Wait for a new or restored volume to become available: 600,000 ms, or about 120 polls.
     */
    private static final long CREATE_TIMEOUT = 10 * 60 * 1000;
    /**
     * Upper bound for waitForDeletionStart: 600,000 ms.
     */
    private static final long DELETE_TIMEOUT = 10 * 60 * 1000;
    /**
     * Sleep between describe calls in every wait loop, in milliseconds.
     */
    private static final long POLLING_INTERVAL = 5 * 1000;
    /**
     * Retry count passed to the SDK retry policy of both the EC2 and IAM clients, so each SDK call
     * may be retried up to 7 times before an SdkException reaches this code.
     */
    private static final int MAX_ERROR_RETRY = 7;

    /**
     * Null when no transporter host was given; attachVolumes and detachVolumes lock it and use its
     * instance id and device names.
     */
    private final Ec2Transporter transporter;
    private final AwsAccountInfo account;
    private final String url;
    private final RoleHint role;
    /**
     * Created on first use by connect and closed and cleared by shutdown, after which the next
     * call that needs it builds a new client.
     */
    private transient Ec2Client connection;

    /**
     * Volume and instance states, each labelled with the lowercase state string that the EC2 API
     * returns and that stateAsString yields.
     */
    public enum Ec2State {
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

        private String label;

        private Ec2State(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public Ec2State setLabel(final String label) {
            this.label = label;
            return this;
        }

        /**
         * Maps an API state string to a constant by exact, case-sensitive comparison. Null gives
         * UNKNOWN_STATE. DETACHED_STATE and UNKNOWN_STATE are not matched here, so those labels
         * fall through to the end.
         */
        public static Ec2State fromLabel(final String label) {
            if (null == label) return UNKNOWN_STATE;
            if (null != label) {
                if (label.equals(PENDING_STATE.getLabel())) return PENDING_STATE;
                if (label.equals(ATTACHED_STATE.getLabel())) return ATTACHED_STATE;
                if (label.equals(COMPLETED_STATE.getLabel())) return COMPLETED_STATE;
                if (label.equals(AVAILABLE_STATE.getLabel())) return AVAILABLE_STATE;
                if (label.equals(IN_USE_STATE.getLabel())) return IN_USE_STATE;
                if (label.equals(DELETING.getLabel())) return DELETING;
                if (label.equals(RUNNING.getLabel())) return RUNNING;
                if (label.equals(STOPPED.getLabel())) return STOPPED;
                if (label.equals(TERMINATED.getLabel())) return TERMINATED;
            }
            // Any unmatched label, such as "error" or "creating", returns UNKNOWN_STATE with its
            // label set to that text, so a later getLabel in a log message shows the raw API
            // state.
            return UNKNOWN_STATE.setLabel(label);
        }

        /**
         * Treats states ending in "ing" or "ing-down" as still in progress. For example "pending",
         * "deleting" and "shutting-down" are unfinished, while "available", "in-use" and "error"
         * are final. The wait loops use this to decide whether to keep polling. The argument must
         * not be null.
         */
        public static boolean isUnfinishedState(final String state) {
            return state.endsWith("ing") || state.endsWith("ing-down");
        }

        /**
         * Overloads equals with a String parameter rather than overriding Object.equals, comparing
         * this constant's label to a raw state string such as "in-use".
         */
        public boolean equals(final String label) {
            return this.label.equals(label);
        }
    }

    /**
     * The transporter host is optional; the account must not be null, because its region and role
     * are read here.
     */
    public Ec2Service(final AwsAccountInfo account, final AwsTransporterHostInfo transporter) {
        if (null != transporter)
            this.transporter = new Ec2Transporter(transporter);
        else
            this.transporter = null;
        this.account = account;
        // The service URL is derived from the account region once, at construction.
        this.url = StringUtils.serviceUrl(account.getRegion());
        this.role = RoleHint.of(account.getRole());
    }

    public Ec2Transporter getTransporter() {
        return transporter;
    }

    public String getRegion() {
        return this.account.getRegion();
    }

    public RoleHint getRole() {
        return role;
    }

    /**
     * Builds a short-lived IAM client with the account keys, calls GetUser and returns the account
     * id taken from the user ARN. SDK failures are logged as warnings and give null, as does a
     * response without a user. The client is closed in the finally block whether or not the call
     * succeeded.
     */
    public String getAccountId() {
        IamClient iam = null;
        try {
            iam = IamClient.builder()
                    .region(Region.of(account.getRegion()))
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                            account.getAccessKey(),
                            account.getSecretKey())
                    ))
                    .overrideConfiguration(ClientOverrideConfiguration.builder()
                            .retryPolicy(RetryPolicy.builder()
                                    .numRetries(MAX_ERROR_RETRY)
                                    .build()
                            )
                            .build()
                    )
                    .build();
            final GetUserResponse result = iam.getUser();
            // An IAM user ARN has the form arn:aws:iam::123456789012:user/name. Splitting on ":"
            // gives "arn", "aws", "iam", "", "123456789012", "user/name", so index 4 is the
            // account id.
            if (null != result && null != result.user())
                return result.user().arn().split(":")[4];
        } catch (final SdkException ignore) {
            PluginInfoService.getService().warn(PluginInfoService.Component.AWS, ignore);
        } finally {
            if (null != iam)
                iam.close();
        }
        return null;
    }

    /**
     * Synchronized so that two threads calling it at once build only one client; the null check is
     * repeated inside the lock.
     */
    private synchronized Ec2Client connect() throws ActionException {
        if (null == this.connection)
            this.connection =newConnection(this.account.getRegion());
        return this.connection;
    }

    /**
     * The unlocked null check skips the monitor when a client already exists and calls connect
     * only when it is missing.
     */
    public Ec2Client getConnection() throws ActionException {
        if (null == this.connection)
            connect();
        return this.connection;
    }

    /**
     * Returns a new client that the caller owns and must close; it is not stored in the connection
     * field.
     */
    public Ec2Client newConnection() throws ActionException {
       return newConnection(this.account.getRegion());
    }

    /**
     * Builds an EC2 client for the given region with static access keys and MAX_ERROR_RETRY
     * retries. An IllegalArgumentException from the builder becomes INVALID_ARGUMENT, and any
     * SdkException is mapped by translateException.
     */
    public Ec2Client newConnection(String region) throws ActionException {
        try {
            return Ec2Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                            account.getAccessKey(),
                            account.getSecretKey())
                    ))
                    .overrideConfiguration(ClientOverrideConfiguration.builder()
                            .retryPolicy(RetryPolicy.builder()
                                    .numRetries(MAX_ERROR_RETRY)
                                    .build()
                            )
                            .build()
                    ).region(Region.of(region))
                    .build();
        } catch (final IllegalArgumentException ex) {
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, ex);
        } catch (final SdkException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Closes the shared client and clears the field so that the next call through connect builds a
     * new one; it does nothing if no client exists.
     */
    public void shutdown() {
        if (null != this.connection) {
            this.connection.close();
            this.connection = null;
        }
    }

    /**
     * Applies tags to one resource id. Failures are logged at info level and never thrown, so
     * tagging cannot fail the caller.
     */
    public void applyTags(String object, List<Tag> tags) {
        // Tag keys starting with "aws:" are reserved by AWS and cannot be set by users, so they
        // are dropped; if nothing is left, no request is sent.
        final List<Tag> applicableTags = tags.stream().filter(tag -> !tag.key().startsWith("aws:")).collect(Collectors.toList());
        if (applicableTags.isEmpty())
            return;
        try {
            if (null == this.connection)
                connect();
            connection.createTags(CreateTagsRequest.builder()
                    .resources(object)
                    .tags(applicableTags)
                    .build()
            );
        } catch (final SdkException | ActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.AWS, "Failed to apply tags: " + ex.getMessage(), ex);
        }
    }

    /**
     * Converts each map entry to an SDK Tag and delegates to the list overload, so the same "aws:"
     * filtering and error handling apply.
     */
    public void applyTags(final String object, final Map<String, String> tags) {
        applyTags(object, tags.keySet().stream().map(
                key -> Tag.builder()
                        .key(key)
                        .value(tags.get(key))
                        .build()
        ).collect(Collectors.toList()));
    }

    /**
     * Adds entries to the caller's map describing each network interface attached to the source
     * instance, and, when it has none, describes the instance itself. Errors are logged at info
     * level and leave the map with whatever was added before the failure.
     */
    public void addNetworkTags(final HashMap<String, String> tags, final Ec2InstanceInfo sourceInstance) {
        try {
            final List<Filter> filters = new ArrayList<Filter>();
            filters.add(Filter.builder()
                    .name("attachment.instance-id")
                    .values(sourceInstance.getInstanceId())
                    .build()
            );
            if (null == this.connection)
                connect();
            // Filtering by attachment.instance-id returns only the interfaces attached to this
            // instance.
            final DescribeNetworkInterfacesResponse describeNetworkInterfacesResult = this.connection.describeNetworkInterfaces(DescribeNetworkInterfacesRequest.builder()
                    .filters(filters)
                    .build()
            );
            final List<NetworkInterface> networkInterfaces = describeNetworkInterfacesResult.networkInterfaces();
            if (!networkInterfaces.isEmpty()) {
                for (final NetworkInterface nic : networkInterfaces) {
                    final String vpcId = nic.vpcId();
                    final String subnetId = nic.subnetId();
                    final String availabilityZoneId = nic.availabilityZone();
                    // Uses the first private address in the list, prefixed "pi-". With no
                    // addresses the field is just "pi-".
                    final String primaryIp = "pi-"
                            + (nic.privateIpAddresses().isEmpty() ?
                            "" : nic.privateIpAddresses().get(0).privateIpAddress());
                    String nicId = nic.networkInterfaceId();
                    // Keys by attachment slot when known, so device index 0 gives "eth0";
                    // otherwise the interface id is used.
                    if (null != nic.attachment() && null != nic.attachment().deviceIndex()) {
                        nicId = "eth" + nic.attachment().deviceIndex();
                    }
                    final String tagKey = "Ralvidex.Nic:" + nicId;
                    final String tagValue = vpcId + ":"
                            + subnetId + ":"
                            + primaryIp + ":"
                            + availabilityZoneId;
                    tags.put(tagKey, tagValue);
                    // The security group entry uses the same suffix, with group ids joined by ":",
                    // for example "sg-a:sg-b". It is added only when the interface has groups.
                    if (!nic.groups().isEmpty()) {
                        final String sgTagKey = "Ralvidex.Security.Groups:" + nicId;
                        final String sgTagValue = nic.groups().stream()
                                .map(sg -> sg.groupId())
                                .collect(Collectors.joining(":"));
                        tags.put(sgTagKey, sgTagValue);
                    }
                }
            } else {
                // With no interfaces found, the instance is described and its placement zone is
                // used under the "classic" suffix.
                final DescribeInstancesResponse describeInstancesResult = this.connection.describeInstances(DescribeInstancesRequest.builder()
                        .filters(
                                Filter.builder()
                                        .name("instance-id")
                                        .values(sourceInstance.getInstanceId())
                                        .build()
                        ).build()
                );
                // Takes the first instance of the first reservation. An empty result throws
                // IndexOutOfBoundsException, which the catch below does not handle.
                final Instance awsInstance = describeInstancesResult.reservations().get(0).instances().get(0);
                final Placement placement = awsInstance.placement();
                final String tagKey = "Ralvidex.Nic:classic";
                // The three leading colons keep the four-field layout of the interface value with
                // empty VPC, subnet and address fields: ":::us-east-1a".
                final String tagValue = ":::" + placement.availabilityZone();
                tags.put(tagKey, tagValue);
                if (!awsInstance.securityGroups().isEmpty()) {
                    final String sgTagKey = "Ralvidex.Security.Groups:classic";
                    final String sgTagValue = awsInstance.securityGroups().stream()
                            .map(sg -> sg.groupId())
                            .collect(Collectors.joining(":"));
                    tags.put(sgTagKey, sgTagValue);
                }
            }
        } catch (final SdkException | ActionException ex) {
            PluginInfoService.getService().info(PluginInfoService.Component.AWS, "Failed to create network tags: " + ex.getMessage(), ex);
        }
    }

    /**
     * Creates an empty volume and blocks until it is available or CREATE_TIMEOUT ends, returning
     * the new volume id. A stop request from the token ends the wait with StoppedActionException.
     */
    public String createVolume(
            final String zone,
            final int sizeGiB,
            final String type,
            final Integer iops,
            final IStopToken stopToken
    ) throws ActionException {
        if (null == this.connection)
            connect();
        try {
            CreateVolumeRequest request = CreateVolumeRequest.builder()
                    .size(sizeGiB)
                    .availabilityZone(zone)
                    .volumeType(type)
                    .build();
            // IOPS is set only when a non-zero value is given and Vm.isIopVolume accepts the type;
            // otherwise the request carries no IOPS.
            if (null != iops
                    && 0 != iops
                    && Vm.isIopVolume(type))
                request = request.toBuilder().iops(iops).build();
            final String volumeId = connection.createVolume(request).volumeId();

            // No ignore state is passed, so any final state other than available, such as "error",
            // ends the wait at once.
            final Ec2State state = waitForVolume(
                    this.connection,
                    volumeId,
                    Ec2State.AVAILABLE_STATE,
                    null,
                    stopToken,
                    CREATE_TIMEOUT
            );
            // A non-available result throws without deleting the volume that was just created; its
            // id is not returned to the caller.
            if (Ec2State.AVAILABLE_STATE != state)
                throw new AwsActionException(
                        AwsActionException.AwsFailureReason.TIMEOUT,
                        "Failed to create volume (timeout, last state: " + state.getLabel() + ")"
                );
            return volumeId;
        } catch (final SdkException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Like createVolume, but the volume is built from a snapshot, and size and type are optional
     * overrides.
     */
    public String restoreVolume(
            final String zone,
            final String snapshot,
            final int sizeGiB,
            final String type,
            final Integer iops,
            final IStopToken stopToken
    ) throws ActionException {
        if (null == this.connection)
            connect();
        try {
            CreateVolumeRequest request = CreateVolumeRequest.builder()
                    .snapshotId(snapshot)
                    .availabilityZone(zone)
                    .build();
            // A size of 0 leaves size out of the request.
            if (0 != sizeGiB)
                request = request.toBuilder().size(sizeGiB).build();
            // IOPS is considered only when a type is given, because it is checked against that
            // type.
            if (null != type) {
                request = request.toBuilder().volumeType(type).build();
                if (null != iops
                        && 0 != iops
                        && Vm.isIopVolume(type)) {
                    request = request.toBuilder().iops(iops).build();
                }
            }
            final String volumeId = connection.createVolume(request).volumeId();

            final Ec2State state = waitForVolume(
                    this.connection,
                    volumeId,
                    Ec2State.AVAILABLE_STATE,
                    null,
                    stopToken,
                    CREATE_TIMEOUT
            );
            if (Ec2State.AVAILABLE_STATE != state)
                throw new AwsActionException(
                        AwsActionException.AwsFailureReason.TIMEOUT,
                        "Failed to create volume (timeout, last state: " + state.getLabel() + ")"
                );
            return volumeId;
        } catch (final SdkException ex) {
            throw translateException(ex);
        }
    }

    /**
     * Deletes a volume and returns true once deletion has started or the volume is gone, and false
     * if it ended in another state. With safe set, an in-use volume is force-detached first.
     */
    public boolean deleteVolume(
            final String volume,
            final boolean safe
    ) throws ActionException {
        if (null == this.connection)
            connect();
        try {
            // Describe failures in safe mode are swallowed unless they mean the volume does not
            // exist; in that case true is returned and no delete request is sent.
            if (safe) {
                try {
                    final DescribeVolumesResponse result = this.connection.describeVolumes(DescribeVolumesRequest.builder()
                            .volumeIds(volume)
                            .build()
                    );
                    if (null != result && result.volumes().size() == 1) {
                        // Only an in-use volume is detached. The forced detach is followed by a
                        // wait of up to DETACH_TIMEOUT (90 s) for the available state, and its
                        // result is not checked before the delete.
                        if (Ec2State.IN_USE_STATE.equals(result.volumes().get(0).stateAsString())) {
                            this.connection.detachVolume(DetachVolumeRequest.builder()
                                    .volumeId(volume)
                                    .force(true)
                                    .build()
                            );
                            // No stop token is passed, so this wait can end only by reaching
                            // available or by timing out.
                            waitForDetach(this.connection, volume, null, DETACH_TIMEOUT);
                        }
                    }
                } catch (final SdkException ex) {
                    final ActionException translated = translateException(ex);
                    if (translated instanceof AwsActionException
                            && AwsActionException.AwsFailureReason.INVALID_OBJECT.equals(
                            ((AwsActionException) translated).getAwsReason())
                    )
                        return true;
                }
            }
            this.connection.deleteVolume(DeleteVolumeRequest.builder().volumeId(volume).build());
            // Polls until "deleting" or any final state, for at most DELETE_TIMEOUT.
            final Ec2State state = waitForDeletionStart(this.connection, volume);
            // UNKNOWN_STATE covers a volume that was never described during the wait (last stays
            // null) as well as labels fromLabel does not recognise; either counts as success here,
            // as does DELETING.
            if (Ec2State.UNKNOWN_STATE == state || Ec2State.DELETING == state)
                return true;
            // Reached when the volume settles in a known state other than deleting, for example
            // "available"; this is logged and false is returned.
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                    "Failed to delete volume " + volume + " (timeout, last state: " + state.getLabel() + ")");
        } catch (final SdkException ex) {
            // A delete or describe error whose code maps to INVALID_OBJECT, such as
            // "InvalidVolume.NotFound", counts as already deleted. Every other error is logged and
            // rethrown as its translated exception.
            final ActionException translated = translateException(ex);
            if (translated instanceof AwsActionException
                    && ((AwsActionException) translated).getAwsReason() == AwsActionException.AwsFailureReason.INVALID_OBJECT) {
                return true;
            } else {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                        "Failed to delete volume " + volume, ex);
                throw translated;
            }
        }
        return false;
    }

    /**
     * Detaches a volume with its own client and returns true if it reaches available. It never
     * throws: SDK errors are logged, and after the normal attempts fail it tries one forced
     * detach.
     */
    public static boolean detachVolume(
            final Ec2Client connection,
            final String volume
    ) {
        try {
            int attempt = 0;
            Ec2State state = Ec2State.UNKNOWN_STATE;
            // A normal detach is retried only while the volume still reports in-use. Any other
            // non-available state, or the fourth attempt, ends the loop.
            do {
                connection.detachVolume(DetachVolumeRequest.builder().volumeId(volume).build());
                state = waitForDetach(connection, volume, null, DETACH_TIMEOUT);
                // Both waits here pass a null stop token, so the StoppedActionException branches
                // cannot be entered from these calls.
                if (Ec2State.AVAILABLE_STATE == state)
                    return true;
            } while ((++attempt < DETACH_ATTEMPTS) && (Ec2State.IN_USE_STATE == state));
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                    "Failed to detach volume " + volume + " (timeout, last state: " + state.getLabel() + ")");
        } catch (final SdkException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                    "Failed to detach volume " + volume, ex);
        } catch (final StoppedActionException ex) {
            //unsupported
        }
        // The forced detach runs after every failed path above: a timeout, a non-in-use state or
        // an SDK error.
        try {
            PluginInfoService.getService().warn(PluginInfoService.Component.AWS, "Force detach " + volume);
            connection.detachVolume(DetachVolumeRequest.builder().volumeId(volume).force(true).build());
            final Ec2State state = waitForDetach(connection, volume, null, DETACH_TIMEOUT);
            if (Ec2State.AVAILABLE_STATE == state)
                return true;
        } catch (final SdkException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                    "Failed to detach volume " + volume, ex);
        } catch (final StoppedActionException ex) {
            //unsupported
        }
        return false;
    }

    /**
     * Creates one volume per ticket from its snapshot in the given zone, stores each new id on its
     * ticket, then waits for all of them together. On any failure every volume created so far is
     * deleted before the error is rethrown.
     */
    public void restoreVolumes(
            final List<Vm.VolumeTicket> volumes,
            final String zone
    ) throws ActionException {
        if (null == this.connection)
            connect();
        try {
            // Holds the new volume ids; waitForVolumes removes ids from this list as they become
            // available.
            final ArrayList<String> pending = new ArrayList<String>(volumes.size());
            for (final Vm.VolumeTicket volume : volumes) {
                try {
                    CreateVolumeRequest request = CreateVolumeRequest.builder()
                            .snapshotId(volume.getSnapshot())
                            .availabilityZone(zone)
                            .build();
                    // Capacity 0 keeps the size out of the request, and IOPS is used only with a
                    // type that Vm.isIopVolume accepts. The encrypted flag is added only when the
                    // ticket asks for it.
                    if (0 != volume.getCapacityGb())
                        request = request.toBuilder().size((int)volume.getCapacityGb()).build();
                    if (null != volume.getType()) {
                        request = request.toBuilder().volumeType(volume.getType()).build();
                        if (0 != volume.getIops()
                                && Vm.isIopVolume(volume.getType())) {
                            request = request.toBuilder().iops(volume.getIops()).build();
                        }
                    }
                    if (volume.isEncrypted())
                        request = request.toBuilder().encrypted(true).build();
                    // The id is recorded on the ticket before the wait, so the cleanup below can
                    // find every volume created so far.
                    final String volumeId = this.connection.createVolume(request).volumeId();
                    if (null != volumeId) {
                        volume.setVolume(volumeId);
                        pending.add(volumeId);
                    } else {
                        throw new AwsActionException(
                                AwsActionException.AwsFailureReason.ERROR,
                                "Failed to restore volume"
                        );
                    }
                } catch (final SdkException ex) {
                    throw translateException(ex);
                }
            }

            // The null stop token means this wait cannot be interrupted and ends only on
            // availability, an unexpected final state or CREATE_TIMEOUT.
            final Ec2State state = waitForVolumes(
                    this.connection,
                    pending,
                    Ec2State.AVAILABLE_STATE,
                    null,
                    null,
                    CREATE_TIMEOUT
            );
            if (Ec2State.AVAILABLE_STATE != state)
                throw new AwsActionException(
                        AwsActionException.AwsFailureReason.TIMEOUT,
                        "Failed to restore volumes (last state: " + state.getLabel() + ")");
        } catch (final ActionException | SdkException ex) {
            // Cleanup uses unsafe deleteVolume, with no detach. A ticket's id is cleared only when
            // the delete is confirmed, so a ticket whose volume could not be removed still names
            // it.
            for (final Vm.VolumeTicket volume : volumes) {
                if (null != volume.getVolume()) {
                    try {
                        if (deleteVolume(volume.getVolume(), false))
                            volume.setVolume(null);
                    } catch (final Exception ignore) {
                        //a mess already
                    }
                }
            }
            // An SdkException is translated so that callers always receive an ActionException.
            if (ex instanceof SdkException)
                throw translateException((SdkException)ex);
            throw ex;
        }
    }

    /**
     * Moves volumes to another zone by snapshotting each source volume, creating a new volume from
     * each snapshot in the target zone and waiting until all are available. The tickets end up
     * holding the new volume ids, and every snapshot is deleted afterwards, whether or not the
     * move succeeded.
     */
    public void relocateVolumes(
            final List<Vm.VolumeTicket> volumes,
            final String zone,
            final String description,
            final IStopToken stopToken
    ) throws ActionException {
        if (null == this.connection)
            connect();
        // Becomes true once the tickets no longer hold source volume ids; from then on any id on a
        // ticket is a newly created volume that the cleanup may delete.
        boolean volumesReset = false;
        try {
            final ArrayList<String> pendingSnapshots = new ArrayList<String>(volumes.size());
            for (final Vm.VolumeTicket volume : volumes) {
                final CreateSnapshotResponse result = this.connection.createSnapshot(
                        CreateSnapshotRequest.builder()
                                .volumeId(volume.getVolume())
                                .description(description)
                                .build()
                );
                if (null != result && null != result.snapshotId()) {
                    volume.setSnapshot(result.snapshotId());
                    // The ticket keeps its source volume until every snapshot has been created.
                    pendingSnapshots.add(result.snapshotId());
                } else {
                    throw new AwsActionException(
                            AwsActionException.AwsFailureReason.ERROR,
                            "Failed to create volume snapshot");
                }
            }
            // Clearing every source id at once marks each ticket as needing a new volume, which is
            // what the filter in the loop below looks for.
            for (final Vm.VolumeTicket volume : volumes)
                volume.setVolume(null);
            volumesReset = true;

            final ArrayList<String> pendingVolumes = new ArrayList<String>(volumes.size());
            // A progress tracker over the pending snapshot ids, passed to each snapshot wait.
            final Snapshot.SnapshotsProgressInfo stub = new Snapshot.SnapshotsProgressInfo().register(pendingSnapshots);
            // Only waitForSnapshots can shrink pendingSnapshots in this loop, so the loop ends
            // only when that call removes every completed id, and each wait call runs for at most
            // 30 * 60 * 1000 = 1,800,000 ms.
            while (false == pendingSnapshots.isEmpty()) {
                Snapshot.waitForSnapshots(
                        this.connection,
                        pendingSnapshots,
                        null,
                        stub,
                        stopToken,
                        30 * 60 * 1000L
                );
                // After each wait, a volume is created for every ticket whose snapshot is finished
                // and which has no new volume yet. A create that fails leaves the ticket empty, so
                // it is tried again on the next round while snapshots are still pending.
                volumes.stream()
                        .filter(val -> null == val.getVolume() && false == pendingSnapshots.contains(val.getSnapshot()))
                        .forEach(val -> {
                            CreateVolumeRequest request = CreateVolumeRequest.builder()
                                    .snapshotId(val.getSnapshot())
                                    .availabilityZone(zone)
                                    .build();
                            if (0 != val.getCapacityGb())
                                request = request.toBuilder().size((int) val.getCapacityGb()).build();
                            if (null != val.getType()) {
                                request = request.toBuilder().volumeType(val.getType()).build();
                                if (0 != val.getIops()
                                        && Vm.isIopVolume(val.getType())) {
                                    request = request.toBuilder().iops(val.getIops()).build();
                                }
                            }
                            // Create errors are swallowed here so that the other tickets can
                            // proceed; the count check after the loop catches any ticket left
                            // without a volume.
                            String volumeId = null;
                            try {
                                volumeId = this.connection.createVolume(request).volumeId();
                            } catch (final SdkException ignore) {
                                //ignore, continue with other ones
                            }
                            if (null != volumeId) {
                                val.setVolume(volumeId);
                                pendingVolumes.add(volumeId);
                            }
                        });
            }

            // Example: three tickets but only two created volumes gives 3 != 2, so the move fails
            // and the cleanup deletes the two new volumes.
            if (volumes.size() != pendingVolumes.size())
                throw new AwsActionException(AwsActionException.AwsFailureReason.ERROR, "Failed to relocate volumes");

            final Ec2State state = waitForVolumes(
                    this.connection,
                    pendingVolumes,
                    Ec2State.AVAILABLE_STATE,
                    null,
                    null,
                    CREATE_TIMEOUT
            );
            if (Ec2State.AVAILABLE_STATE != state)
                throw new AwsActionException(
                        AwsActionException.AwsFailureReason.TIMEOUT,
                        "Failed to relocate volumes (last state: " + state.getLabel() + ")");

        } catch (final ActionException | SdkException ex) {
                // Before the reset, ticket ids still point at the source volumes, so nothing is
                // deleted. After it, each new volume is deleted with a direct API call that is not
                // waited on, and the ticket id is cleared only if the call succeeded.
                if (volumesReset) {
                    for (final Vm.VolumeTicket volume : volumes) {
                        if (null != volume.getVolume()) {
                            try {
                                this.connection.deleteVolume(DeleteVolumeRequest.builder()
                                        .volumeId(volume.getVolume())
                                        .build()
                                );
                                volume.setVolume(null);
                            } catch (final SdkException ex2) {
                                PluginInfoService.getService().error(PluginInfoService.Component.AWS, ex2);
                            }
                        }
                    }
                }
            if (ex instanceof SdkException)
                throw translateException((SdkException)ex);
            throw ex;
        } finally {
            // Runs on success and failure alike: every snapshot still named on a ticket is
            // deleted, and its id is cleared only when the delete call succeeds.
            for (final Vm.VolumeTicket volume : volumes) {
                if (null != volume.getSnapshot()) {
                    try {
                        this.connection.deleteSnapshot(DeleteSnapshotRequest.builder().snapshotId(volume.getSnapshot()).build());
                        volume.setSnapshot(null);
                    } catch (final SdkException ex) {
                        PluginInfoService.getService().error(PluginInfoService.Component.AWS, ex);
                    }
                }
            }
        }
    }

    /**
     * Attaches each ticket's volume to the transporter instance under the next free device name
     * and waits until all are in-use. The transporter lock is held throughout, so concurrent
     * callers cannot pick the same device names.
     */
    public void attachVolumes(final List<Vm.VolumeTicket> volumes) throws ActionException {
        if (null == this.connection)
            connect();
        final ArrayList<String> pending = new ArrayList<String>(volumes.size());
        try {
            // The lock is taken outside the main try block, so a failure to lock throws without
            // reaching the unlock in the finally block.
            this.transporter.lock();
        } catch (final LockException ex) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.TRANSPORTER_LOCK, ex);
        }
        try {
            // Built after locking, so the names it offers reflect the devices in use at that
            // moment. Running out of names before every ticket is attached fails with
            // TRANSPORTER_DEVICES_LIMIT.
            final Ec2Transporter.DeviceNameIterator it = this.transporter.getDeviceNameBuilder(this);
            for (final Vm.VolumeTicket volume : volumes) {
                if (false == it.hasNext()) {
                    throw new AwsActionException(AwsActionException.AwsFailureReason.TRANSPORTER_DEVICES_LIMIT);
                }
                try {
                    final Ec2Transporter.DeviceNamePair device = it.next();
                    final AttachVolumeResponse result = this.connection.attachVolume(
                            AttachVolumeRequest.builder()
                                    .volumeId(volume.getVolume())
                                    .instanceId(this.transporter.getInstanceId())
                                    .device(device.getPrimary())
                                    .build()
                    );
                    if (null == result.state())
                        throw new AwsActionException(
                                AwsActionException.AwsFailureReason.ERROR,
                                "Failed to attach volume"
                        );
                    // Both names are recorded only after the attach request returned a state, and
                    // the attach name is what the rollback below uses to find which tickets to
                    // detach.
                    volume.setAttachName(device.getPrimary());
                    volume.setAttachAlternate(device.getAlternate());
                    pending.add(volume.getVolume());
                } catch (final SdkException ex) {
                    throw translateException(ex);
                }
            }

            // Available is passed as the ignore state because a volume can still report available
            // before the attach takes effect; without it, that final state would end the wait as
            // unexpected.
            final Ec2State state = waitForVolumes(
                    this.connection,
                    pending,
                    Ec2State.IN_USE_STATE,
                    Ec2State.AVAILABLE_STATE,
                    null,
                    ATTACH_TIMEOUT
            );
            if (Ec2State.IN_USE_STATE != state )
                throw new AwsActionException(
                        AwsActionException.AwsFailureReason.TIMEOUT,
                        "Failed to attach volumes"
                );
        } catch (final ActionException | SdkException ex) {
            // Each ticket that recorded an attach name is detached with the static helper, which
            // logs and never throws, and its names are cleared so that the tickets no longer claim
            // an attachment.
            for (final Vm.VolumeTicket ticket : volumes) {
                if (null != ticket.getAttachName()) {
                    detachVolume(this.connection, ticket.getVolume());
                    ticket.setAttachName(null);
                    ticket.setAttachAlternate(null);
                }
            }
            if (ex instanceof SdkException)
                throw translateException((SdkException)ex);
            throw ex;
        } finally {
            this.transporter.unlock();
        }
    }

    /**
     * Detaches every ticket that has an attach name, clearing the names before any API call.
     * Errors are logged rather than thrown, apart from a failure to take the transporter lock.
     */
    public void detachVolumes(final List<Vm.VolumeTicket> volumes) throws ActionException {
        if (null == this.connection)
            connect();
        final ArrayList<String> pending = new ArrayList<String>(volumes.size());
        // Tickets without an attach name are skipped, so calling this twice does not send a second
        // detach for the same volume.
        for (final Vm.VolumeTicket volume : volumes) {
            if (null != volume.getAttachName()) {
                pending.add(volume.getVolume());
                volume.setAttachName(null);
                volume.setAttachAlternate(null);
            }
        }
        // With nothing attached, no lock is taken and no request is made.
        if (pending.isEmpty())
            return;
        try {
            this.transporter.lock();
        } catch (final LockException ex) {
            throw new AwsActionException(AwsActionException.AwsFailureReason.TRANSPORTER_LOCK, ex);
        }
        try {
            try {
                int attempt = 0;
                Ec2State state = Ec2State.UNKNOWN_STATE;
                // Each round resends a normal detach for every id still in pending. waitForVolumes
                // removes ids that reach available, so later rounds and the forced pass only
                // target volumes that are still attached.
                do {
                    for (final String volume : pending)
                        this.connection.detachVolume(DetachVolumeRequest.builder().volumeId(volume).build());
                    state = waitForVolumes(
                            this.connection,
                            pending,
                            Ec2State.AVAILABLE_STATE,
                            Ec2State.IN_USE_STATE,
                            null,
                            DETACH_TIMEOUT
                    );
                    // Available is returned only when pending has been emptied, so this early
                    // return leaves the finally block nothing to log.
                    if (Ec2State.AVAILABLE_STATE == state)
                        return;
                } while (pending.isEmpty() ? false : (++attempt < DETACH_ATTEMPTS) && (Ec2State.IN_USE_STATE == state));
                PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                        "Failed to detach volumes (timeout, last state: " + state.getLabel() + ")");
            } catch (final SdkException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                        "Failed to detach volumes", ex);
            } catch (final StoppedActionException ex) {
                //unsupported
            }
            // The forced pass runs after a timeout, an SDK error or a state other than in-use. A
            // failed forced detach for one volume is logged and the loop moves on to the next.
            try {
                for (final String volume : pending) {
                    PluginInfoService.getService().warn(PluginInfoService.Component.AWS, "Force detach " + volume);
                    try {
                        this.connection.detachVolume(DetachVolumeRequest.builder().volumeId(volume).force(true).build());
                    }
                    catch (final SdkException ignore) {
                        PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                                "Failed to detach volume " + volume, ignore);
                    }
                }
                // The result of this last wait is not checked; any ids still in pending afterwards
                // are reported by the finally block.
                waitForVolumes(this.connection, pending, Ec2State.AVAILABLE_STATE,
                        Ec2State.IN_USE_STATE, null, DETACH_TIMEOUT);
            }
            catch (final SdkException ex) {
                PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                        "Failed to detach volumes", ex);
            } catch (final StoppedActionException ex) {
                //unsupported
            }
        } finally {
            // Because successful ids have been removed from pending by the waits, each logged id
            // is a volume that did not reach available. The transporter lock is released here on
            // every path, including the early return.
            for (final String volume : pending)
                PluginInfoService.getService().error(PluginInfoService.Component.AWS,
                        "Failed to detach volume " + volume);
            this.transporter.unlock();
        }
    }

    /**
     * Polls one volume every POLLING_INTERVAL until it reaches targetState, reaches a final state
     * other than ignoreState, the stop token is set, or timeout milliseconds pass; a timeout of 0
     * means no limit. It returns the state last seen, and UNKNOWN_STATE if the volume was never
     * described.
     */
    public static Ec2State waitForVolume(
            final Ec2Client connection,
            final String volume,
            final Ec2State targetState,
            final Ec2State ignoreState,
            final IStopToken stopToken,
            final long timeout
    ) throws StoppedActionException, SdkException {
        String last = null;
        final long start = System.currentTimeMillis();
        do {
            final DescribeVolumesResponse result = connection.describeVolumes(DescribeVolumesRequest.builder()
                    .volumeIds(volume)
                    .build()
            );
            // A response without exactly one volume leaves last unchanged, and the loop keeps
            // polling.
            if (null != result && result.volumes().size() == 1) {
                last = result.volumes().get(0).stateAsString();
                // An unexpected final state is logged and ends the wait at once. An unfinished
                // state such as "creating", or the ignore state, keeps it polling.
                if (targetState == Ec2State.fromLabel(last))
                    break;
                else if (false == Ec2State.isUnfinishedState(last)
                        && (null == ignoreState || false == ignoreState.equals(last))) {
                    PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Unexpected final volume state: " + last);
                    break;
                }
            }
            // The stop flag is checked after each poll, so a stop is noticed within one interval.
            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (InterruptedException ignore) {
            }
        } while (0 != timeout ?
                System.currentTimeMillis() - start < timeout
                : true);
        // With a timeout of 90,000 ms and a five-second interval, roughly 18 polls are made before
        // the last state seen is returned.
        return Ec2State.fromLabel(last);
    }

    /**
     * Waits for a set of volumes with one describe call per round. Ids that reach targetState are
     * removed from the caller's list, so on return the list holds only the ids that did not get
     * there. It returns targetState when the list is empty and otherwise the last unexpected final
     * state seen.
     */
    public static Ec2State waitForVolumes(
            final Ec2Client connection,
            final ArrayList<String> volumes,
            final Ec2State targetState,
            final Ec2State ignoreState,
            final IStopToken stopToken,
            final long timeout
    ) throws StoppedActionException, SdkException {
        String last = null;
        final long start = System.currentTimeMillis();
        do {
            final DescribeVolumesResponse result = connection.describeVolumes(
                    DescribeVolumesRequest.builder()
                            .volumeIds(volumes)
                            .build()
            );
            if (null != result && null != result.volumes()) {
                for (final Volume volume : result.volumes()) {
                    // Removal shrinks the list used to build the next request, so settled volumes
                    // are not asked about again.
                    if (targetState == Ec2State.fromLabel(volume.stateAsString())) {
                        volumes.remove(volume.volumeId());
                    } else if (false == Ec2State.isUnfinishedState(volume.stateAsString())) {
                        last = volume.stateAsString();
                        if (null == ignoreState || false == ignoreState.equals(last)) {
                            PluginInfoService.getService().error(PluginInfoService.Component.AWS, "Unexpected final volume state: " + last);
                        }
                    }
                }
            }
            // A final state other than the ignore state ends the whole wait at once, even if other
            // volumes are still progressing. Example: one volume in "error" with targetState
            // available stops the wait and returns UNKNOWN_STATE labelled "error".
            if (null != last && (null == ignoreState || false == ignoreState.equals(last)))
                break;
            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            // No sleep once every volume has arrived, so the method returns right after the last
            // successful poll.
            if (false == volumes.isEmpty()) {
                try {
                    Thread.sleep(POLLING_INTERVAL);
                } catch (final InterruptedException ignore) {
                }
            }
        } while (false == volumes.isEmpty() ? (0 != timeout ?
                System.currentTimeMillis() - start < timeout
                : true) : false);
        // An emptied list means every volume reached the target. Otherwise the result can be
        // UNKNOWN_STATE if only unfinished states were seen before the timeout.
        if (volumes.isEmpty())
            return targetState;
        return Ec2State.fromLabel(last);
    }

    /**
     * Polls one volume until it reports available, the stop token is set, or the timeout passes (0
     * means no limit). Unlike waitForVolume, states such as "in-use" or "error" do not end the
     * wait early. The last state seen is returned.
     */
    public static Ec2State waitForDetach(
            final Ec2Client connection,
            final String volume,
            final IStopToken stopToken,
            final long timeout
    ) throws StoppedActionException, SdkException {
        String last = null;
        final long start = System.currentTimeMillis();
        do {
            final DescribeVolumesResponse result = connection.describeVolumes(
                    DescribeVolumesRequest.builder()
                            .volumeIds(volume)
                            .build()
            );
            if (null != result && result.volumes().size() == 1) {
                last = result.volumes().get(0).stateAsString();
                // Uses the enum's String overload of equals to compare the raw API string.
                if (Ec2State.AVAILABLE_STATE.equals(last))
                    break;
            }

            if (null != stopToken && stopToken.getStopFlag()) {
                throw new StoppedActionException();
            }
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (final InterruptedException ignore) {
            }
        } while (0 != timeout ?
                System.currentTimeMillis() - start < timeout
                : true);
        return Ec2State.fromLabel(last);
    }

    /**
     * Polls until the volume reports "deleting" or any final state, with a fixed DELETE_TIMEOUT
     * and no stop token. A describe error propagates to the caller, and deleteVolume treats a
     * missing volume as success.
     */
    public static Ec2State waitForDeletionStart(final Ec2Client connection, final String volume)
    throws SdkException {
        String last = null;
        final long start = System.currentTimeMillis();
        do {
            final DescribeVolumesResponse result = connection.describeVolumes(
                    DescribeVolumesRequest.builder()
                            .volumeIds(volume)
                            .build()
            );
            if (null != result && result.volumes().size() == 1) {
                last = result.volumes().get(0).stateAsString();
                // A final state ends the wait as well, so a delete that did not take effect is
                // reported as that state instead of running out the full timeout.
                if (Ec2State.DELETING.equals(last) || false == Ec2State.isUnfinishedState(last))
                    break;
            }
            try {
                Thread.sleep(POLLING_INTERVAL);
            } catch (final InterruptedException ignore) {
            }
        } while (System.currentTimeMillis() - start < DELETE_TIMEOUT);
        return Ec2State.fromLabel(last);
    }

    /**
     * Maps an SDK exception to an ActionException. Service errors are classified by their
     * lowercased error code; client-side errors by their lowercased message. Anything unmatched
     * becomes ERROR.
     */
    public static ActionException translateException(final SdkException ex) {
        // An aborted SDK call becomes a StoppedActionException, the same type the wait loops throw
        // when a stop is requested.
        if (ex instanceof AbortedException) {
            return new StoppedActionException();
        }
        if (ex instanceof AwsServiceException) {
            // The order of the checks matters because some codes match more than one test. For
            // example "invalidgroup.duplicate" is caught as ALREADY_EXISTS, and
            // "invalidipaddress.inuse" as INVALID_IP_ADDRESS, before the general "invalid" test.
            final String code = ((AwsServiceException) ex).awsErrorDetails().errorCode().toLowerCase();
            if (code.equals("unauthorizedoperation")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.CREDENTIALS, ex);
            } else if (code.equals("invalidparametervalue")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.INVALID_PARAMETER_VALUE, ex);
            } else if (code.contains("timeout")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, ex);
            } else if (code.endsWith(".duplicate")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.ALREADY_EXISTS, ex);
            } else if (code.startsWith("invalidipaddress.")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.INVALID_IP_ADDRESS, ex);
            } else if (code.contains("invalid") || code.contains("noexist")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, ex);
            } else if (code.equals("resourcelimitexceeded")) {
                final String msg = getErrorMessage(ex);
                if (msg.contains("snapshot copies"))
                    return new AwsActionException(AwsActionException.AwsFailureReason.TOO_MANY_SNAPSHOT_COPIES, ex);
                return new AwsActionException(AwsActionException.AwsFailureReason.RESOURCE_LIMIT_EXCEEDED, ex);
            }
        } else {
            // Non-service errors, such as network or credential failures raised in the client,
            // carry no error code, so only their message text can be matched.
            final String msg = getErrorMessage(ex);
            if (msg.contains("not connected") || msg.contains("connection")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.CONNECTION, ex);
            } else if (msg.contains("credentials") || msg.contains("permission")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.CREDENTIALS, ex);
            } else if (msg.contains("timeout") || msg.contains("timedout")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.TIMEOUT, ex);
            } else if (msg.contains("invalid")
                    || msg.contains("not supported")
                    || msg.contains("not exist")) {
                return new AwsActionException(AwsActionException.AwsFailureReason.INVALID_OBJECT, ex);
            }
        }
        return new AwsActionException(AwsActionException.AwsFailureReason.ERROR, ex);
    }

    /**
     * Returns the message in lowercase for case-insensitive substring tests, falling back to the
     * localized message and then to "unknown", so callers never receive null.
     */
    private static String getErrorMessage(final SdkException ex) {
        return null != ex.getMessage() ? ex.getMessage().toLowerCase() :
                (
                        null != ex.getLocalizedMessage() ? ex.getLocalizedMessage().toLowerCase() : "unknown"
                );
    }
}
