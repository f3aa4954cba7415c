/*
 * Wraps a Nutanix cluster's REST API for VM, disk, snapshot, changed-region, cluster-version and
 * guest-tool calls. One host record supplies host, port and credentials to three lazily built HTTP
 * clients: a v2.0 client, a v3 client, and a v1 client (built with the v2 client class) used only
 * for guest tools; each typed API object is created on first use over one of them and then cached
 * on the instance. Mutating v2 calls return a task UUID that waitForTask polls every five seconds
 * until the task leaves QUEUED/RUNNING, after which the caller requires SUCCEEDED, while v3
 * snapshot creation polls the snapshot's own state instead. The operation methods pass failures
 * through NutanixActionException.translateNutanixException (three of them only for ApiException),
 * whereas waitForTask turns any failure into an INTERNAL_ERROR ActionException.
 */
package com.ralvidex.nbr.controller.nutanix.utils;

import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.nutanix.execution.NutanixActionException;

import io.swagger.client.api.ClusterApi;
import io.swagger.client.api.DataApi;
import io.swagger.client.api.DisksApi;
import io.swagger.client.api.GuestToolApi;
import io.swagger.client.api.IdempotenceIdentifiersApi;
import io.swagger.client.api.NetworksApi;
import io.swagger.client.api.SnapshotsApi;
import io.swagger.client.api.TasksApi;
import io.swagger.client.api.VirtualDisksApi;
import io.swagger.client.api.VmSnapshotApi;
import io.swagger.client.api.VmsApi;
import io.swagger.client.api.VmsApiV3;
import io.swagger.client.model.ChangedRegions;
import io.swagger.client.model.ChangedRegionsQuery;
import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.CreateDtoAcropolisSnapshotCreateDTO;
import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskAttachDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDetachDTO;
import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.CreateDtoUhuraVmConfigDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.DeleteDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetDtoAcropolisNetworkConfigDTO;
import io.swagger.client.model.GetDtoAcropolisSnapshotInfoDTO;
import io.swagger.client.model.GetDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.GetDtoApplianceConfigurationVirtualDiskDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;
import io.swagger.client.model.IdempotenceIdentifiersInput;
import io.swagger.client.model.IdempotenceIdentifiersResponse;
import io.swagger.client.model.ManageGuestToolConfigDTO;
import io.swagger.client.model.UpdateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.UpdateDtoUhuraVmConfigDTO;
import io.swagger.client.model.VmIntentResponse;
import io.swagger.client.model.VmSnapshotIntentInput;
import io.swagger.client.model.VmSnapshotIntentResponse;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nutanix.v2.ApiClient2;
import nutanix.v2.ApiException;
import nutanix.v2.auth.HttpBasicAuth;
import nutanix.v3.ApiClient3;

public class NutanixService {

    /**
     * MessageFormat fills {0} with the host and {1} with the port; this v1 path backs only the
     * guest-tool client, while the v2.0 and v3 paths below back the other clients.
     */
    private static final String NUTANIX_V1_API_ENDPOINT = "https://{0}:{1}/PrismGateway/services/rest/v1";

    private static final String NUTANIX_V2_API_ENDPOINT = "https://{0}:{1}/PrismGateway/services/rest/v2.0";

    private static final String NUTANIX_V3_API_ENDPOINT = "https://{0}:{1}/api/nutanix/v3";

    /**
     * HTTP client timeouts in milliseconds (30 s to connect, 60 s to read or write), applied
     * identically to all three clients.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int WRITE_TIMEOUT = 60 * 1000;

    protected static final long OPERATION_FULL_TIMEOUT   = 2500L * 60 * 60;
    /**
     * Task timeouts are in milliseconds because waitForTask adds POLLING_INTERVAL to its elapsed
     * counter: 600,000 ms gives an attach up to 120 five-second polls, and 90,000 ms gives a
     * detach up to 18.
     */
    protected static final long ATTACH_TIMEOUT  = 600L * 1000;
    protected static final long DETACH_TIMEOUT  = 90L  * 1000;
    protected static final int DETACH_ATTEMPTS = 4;

    /**
     * Each of these is 600,000 ms (10 minutes), which at a 5,000 ms polling interval allows at
     * most 120 status checks before the wait gives up.
     */
    private final static long CREATE_SNAPSHOT_TIMEOUT = 600L * 1000;
    private final static long CREATE_TIMEOUT = 600L * 1000;
    private final static long DELETE_TIMEOUT = 600L * 1000;
    private final static long UPDATE_TIMEOUT = 600L * 1000;

    private final static long POWER_STATE_TIMEOUT = 600L * 1000;
    
    /**
     * Sleep length in milliseconds between status checks, shared by waitForTask and
     * createSnapshotV3.
     */
    private final static long POLLING_INTERVAL = 5 * 1000;

    /**
     * Host, port, username and password are read from this object only when a client is first
     * built; a built client keeps the values it was given.
     */
    private NutanixHypervisorHostInfo hostInfo;

    /**
     * Lazily built v2.0 client shared by the VMs, snapshots, virtual disks, networks, disks and
     * cluster APIs, and by the TasksApi that waitForTask creates.
     */
    private ApiClient2 apiClient;

    private VmsApi vmsApi;

    private SnapshotsApi snapshotsApi;

    private VirtualDisksApi virtualDisksApi;

    private NetworksApi networksApi;

    /**
     * Lazily built v3 client shared by the VM snapshot, idempotence identifier, data and v3 VMs
     * APIs.
     */
    private ApiClient3 apiClientV3;

    private VmsApiV3 vmsApiV3;

    private VmSnapshotApi vmSnapshotApi;

    private IdempotenceIdentifiersApi idempotenceIdentifiersApi;

    private DataApi dataApi;

    private DisksApi disksApi;

    private ClusterApi clusterApi;

    /**
     * Built with the v2 client class but pointed at the v1 path; it serves only GuestToolApi.
     */
    private ApiClient2 guestToolApiClient;

    private GuestToolApi guestToolApi;
    
    public NutanixService(NutanixHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
    }

    /**
     * The unlocked read returns an already built client without contention; the second check
     * inside the lock ensures concurrent first callers build only one client. Every getter locks
     * the same monitor, and because Java monitors are reentrant the API getters can call this
     * method while already holding it.
     */
    public ApiClient2 getApiClient() throws ActionException {
        if (this.apiClient != null) {
            return this.apiClient;
        }
        synchronized (this) {
            if (this.apiClient == null) {
                this.apiClient = createApiClient(hostInfo);
            }
            return this.apiClient;
        }
    }

    public ApiClient3 getApiClientV3() throws ActionException {
        if (this.apiClientV3 != null) {
            return this.apiClientV3;
        }
        synchronized (this) {
            if (this.apiClientV3 == null) {
                this.apiClientV3 = createApiClient3(hostInfo);
            }
            return this.apiClientV3;
        }
    }

    public ApiClient2 getGuestToolApiClient() throws ActionException {
        if (this.guestToolApiClient != null) {
            return this.guestToolApiClient;
        }
        synchronized (this) {
            if (this.guestToolApiClient == null) {
                this.guestToolApiClient = createGuestToolApiClient(hostInfo);
            }
            return this.guestToolApiClient;
        }
    }

    /**
     * Same lazy pattern as getApiClient; the VMs API object is bound to the v2.0 client, building
     * that client first if needed.
     */
    public VmsApi getVmsApi() throws ActionException {
        if (this.vmsApi != null) {
            return this.vmsApi;
        }
        synchronized (this) {
            if (this.vmsApi == null) {
                this.vmsApi = new VmsApi(getApiClient());
            }
            return this.vmsApi;
        }
    }

    public SnapshotsApi getSnapshotApi() throws ActionException {
        if (this.snapshotsApi != null) {
            return this.snapshotsApi;
        }
        synchronized (this) {
            if (this.snapshotsApi == null) {
                this.snapshotsApi = new SnapshotsApi(getApiClient());
            }
            return this.snapshotsApi;
        }
    }

    /**
     * Bound to the v3 client, so v3 snapshot calls go to the v3 path rather than the v2.0 one.
     */
    public VmSnapshotApi getVmSnapshotApi() throws ActionException {
        if (this.vmSnapshotApi != null) {
            return this.vmSnapshotApi;
        }
        synchronized (this) {
            if (this.vmSnapshotApi == null) {
                this.vmSnapshotApi = new VmSnapshotApi(getApiClientV3());
            }
            return this.vmSnapshotApi;
        }
    }

    public NetworksApi getNetworksApi() throws ActionException {
        if (this.networksApi != null) {
            return this.networksApi;
        }
        synchronized (this) {
            if (this.networksApi == null) {
                this.networksApi = new NetworksApi(getApiClient());
            }
            return this.networksApi;
        }
    }

    public VirtualDisksApi getVirtualDisksApi() throws ActionException {
        if (this.virtualDisksApi != null) {
            return this.virtualDisksApi;
        }
        synchronized (this) {
            if (this.virtualDisksApi == null) {
                this.virtualDisksApi = new VirtualDisksApi(getApiClient());
            }
            return this.virtualDisksApi;
        }
    }
    
    /**
     * Bound to the v3 client; getChangeRegions posts its changed-regions queries through this
     * object.
     */
    public DataApi getDataApi() throws ActionException {
        if (this.dataApi != null) {
            return this.dataApi;
        }
        synchronized (this) {
            if (this.dataApi == null) {
                this.dataApi = new DataApi(getApiClientV3());
            }
            return this.dataApi;
        }
    }

    public DisksApi getDisksApi() throws ActionException {
        if (this.disksApi != null) {
            return this.disksApi;
        }
        synchronized (this) {
            if (this.disksApi == null) {
                this.disksApi = new DisksApi(getApiClient());
            }
            return this.disksApi;
        }
    }

    public IdempotenceIdentifiersApi getIdempotenceIdentifiersApi() throws ActionException {
        if (this.idempotenceIdentifiersApi != null) {
            return this.idempotenceIdentifiersApi;
        }
        synchronized (this) {
            if (this.idempotenceIdentifiersApi == null) {
                this.idempotenceIdentifiersApi = new IdempotenceIdentifiersApi(getApiClientV3());
            }
            return this.idempotenceIdentifiersApi;
        }
    }

    public ClusterApi getClusterApi() throws ActionException {
        if (this.clusterApi != null) {
            return this.clusterApi;
        }
        synchronized (this) {
            if (this.clusterApi == null) {
                this.clusterApi = new ClusterApi(getApiClient());
            }
            return this.clusterApi;
        }
    }

    public VmsApiV3 getVmsApiV3() throws ActionException {
        if (this.vmsApiV3 != null) {
            return this.vmsApiV3;
        }
        synchronized (this) {
            if (this.vmsApiV3 == null) {
                this.vmsApiV3 = new VmsApiV3(getApiClientV3());
            }
            return this.vmsApiV3;
        }
    }

    /**
     * Bound to the v1 guest-tool client, so every guest-tool call uses the v1 base path.
     */
    public GuestToolApi getGuestToolApi() throws ActionException {
        if (this.guestToolApi != null) {
            return this.guestToolApi;
        }
        synchronized (this) {
            if (this.guestToolApi == null) {
                this.guestToolApi = new GuestToolApi(getGuestToolApiClient());
            }
            return this.guestToolApi;
        }
    }

    private static ApiClient2 createApiClient(String host, Integer port, String username, String password) {
        return createApiClient(NUTANIX_V2_API_ENDPOINT, host, port, username, password);
    }

    private static ApiClient2 createGuestToolApiClient(String host, Integer port, String username, String password) {
        return createApiClient(NUTANIX_V1_API_ENDPOINT, host, port, username, password);
    }
    
    /**
     * Shared builder for both v2-class clients; the endpoint template alone decides whether the
     * client talks to the v1 or the v2.0 path.
     */
    private static ApiClient2 createApiClient(String endPoint, String host, Integer port, String username, String password) {
        ApiClient2 client = new ApiClient2();
        // The port is turned into a string first because MessageFormat formats a number argument
        // with locale grouping, e.g. 9440 would become "9,440" under an English locale and break
        // the URL; a null port becomes the text "null".
        client.setBasePath(MessageFormat.format(endPoint, host, String.valueOf(port)));

        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setReadTimeout(READ_TIMEOUT);
        client.setWriteTimeout(WRITE_TIMEOUT);

        // TLS certificate and hostname verification stay on for every client this class builds.
        client.setVerifyingSsl(true);

        HttpBasicAuth basicAuth = new HttpBasicAuth();
        basicAuth.setUsername(username);
        basicAuth.setPassword(password);
        // Credentials go into the client's authentication map under "basic"; the v3 builder below
        // uses the key "basicAuth" instead.
        client.getAuthentications().put("basic", basicAuth);
        return client;
    }
    
    /**
     * Mirrors the v2 builder with the v3 client and auth classes, which come from a separate
     * package.
     */
    private static ApiClient3 createApiClient3(String host, Integer port, String username, String password) {
        ApiClient3 client = new ApiClient3();
        client.setBasePath(MessageFormat.format(NUTANIX_V3_API_ENDPOINT, host, String.valueOf(port)));

        client.setConnectTimeout(CONNECTION_TIMEOUT);
        client.setReadTimeout(READ_TIMEOUT);
        client.setWriteTimeout(WRITE_TIMEOUT);

        client.setVerifyingSsl(true);

        nutanix.v3.auth.HttpBasicAuth basicAuth = new nutanix.v3.auth.HttpBasicAuth();
        basicAuth.setUsername(username);
        basicAuth.setPassword(password);
        client.getAuthentications().put("basicAuth", basicAuth);
        return client;
    }

    /**
     * These three adapters only unpack the host record into the four values the builders take.
     */
    private static ApiClient2 createApiClient(NutanixHypervisorHostInfo hostInfo) {
        String host = hostInfo.getHost();
        Integer port = hostInfo.getPort();
        String username = hostInfo.getUsername();
        String password = hostInfo.getPassword();
        return createApiClient(host, port, username, password);
    }

    private static ApiClient3 createApiClient3(NutanixHypervisorHostInfo hostInfo) {
        String host = hostInfo.getHost();
        Integer port = hostInfo.getPort();
        String username = hostInfo.getUsername();
        String password = hostInfo.getPassword();
        return createApiClient3(host, port, username, password);
    }

    private static ApiClient2 createGuestToolApiClient(NutanixHypervisorHostInfo hostInfo) {
        String host = hostInfo.getHost();
        Integer port = hostInfo.getPort();
        String username = hostInfo.getUsername();
        String password = hostInfo.getPassword();
        return createGuestToolApiClient(host, port, username, password);
    }

    /**
     * The flags choose whether disk and NIC details are included in the returned config; only
     * ApiException is translated, so other runtime failures propagate unchanged.
     */
    public GetDtoUhuraVmConfigDTO getVm(String vmUuid, boolean includeDisk, boolean includeNic) throws ActionException {
        try {
            return this.getVmsApi().getVM(vmUuid, includeDisk, includeNic);
        } catch (ApiException e) {
            throw NutanixActionException.translateNutanixException(e);
        }
    }

    /**
     * Convenience form that fetches the VM with neither disk nor NIC details.
     */
    public GetDtoUhuraVmConfigDTO getVm(String vmUuid) throws ActionException {
        try {
            return this.getVmsApi().getVM(vmUuid, false, false);
        } catch (ApiException e) {
            throw NutanixActionException.translateNutanixException(e);
        }
    }

    /**
     * Sends an ON or OFF transition, then waits up to 10 minutes for the task. Because the catch
     * handles only ApiException, a timeout from waitForTask or the CHANGE_VM_POWER_STATE failure
     * reaches the caller without translation.
     */
    public void changePowerStateVm(String vmUuid, boolean powerOn) throws ActionException {
        try {
            CreateDtoUhuraVMPowerStateDTO powerStateDTO = new CreateDtoUhuraVMPowerStateDTO()
                    .transition(powerOn ? CreateDtoUhuraVMPowerStateDTO.TransitionEnum.ON : CreateDtoUhuraVMPowerStateDTO.TransitionEnum.OFF);
            CreateDtoAcropolisReturnValueDTOTaskIdDTO taskIdDTO = this.getVmsApi().setPowerState(vmUuid, powerStateDTO);
            GetDtoErgonTaskDTO waitResponse = waitForTask(taskIdDTO.getTaskUuid(), POWER_STATE_TIMEOUT);
            if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.CHANGE_VM_POWER_STATE);
            }
        } catch (ApiException e) {
            throw NutanixActionException.translateNutanixException(e);
        }
    }

    public GetDtoAcropolisSnapshotInfoDTO getSnapshotV2(String snapshotId) throws ActionException {
        try {
            return this.getSnapshotApi().getSnapshot(snapshotId);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Submits the v2 snapshot request, waits for its task to succeed, then reads the snapshot
     * back.
     */
    public GetDtoAcropolisSnapshotInfoDTO createSnapshot(CreateDtoAcropolisSnapshotCreateDTO request) throws ActionException {
        try {
            CreateDtoAcropolisReturnValueDTOTaskIdDTO createResponse = this.getSnapshotApi().createSnapshot(request);
            GetDtoErgonTaskDTO waitResponse = waitForTask(createResponse.getTaskUuid(), CREATE_SNAPSHOT_TIMEOUT);
            if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.CREATE_SNAPSHOT_FAILED);
            }
            // The snapshot is re-read by the UUID of the first spec in the request, so callers
            // must place a UUID there (for example from createUuid); an empty spec list or missing
            // UUID ends in a translated failure.
            return this.getSnapshotV2(request.getSnapshotSpecs().get(0).getUuid());
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Asks the v3 idempotence endpoint for one identifier, tagged with a fresh random client
     * identifier, and returns the first entry of the returned list.
     */
    public String createUuid() throws ActionException {
        try {
            IdempotenceIdentifiersInput idempotenceIdentifiersInput = new IdempotenceIdentifiersInput();
            idempotenceIdentifiersInput.setCount(1);
            idempotenceIdentifiersInput.setClientIdentifier(UUID.randomUUID().toString());
            return this.idempotenceIdentifiers(idempotenceIdentifiersInput).getUuidList().get(0);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    private IdempotenceIdentifiersResponse idempotenceIdentifiers(IdempotenceIdentifiersInput idempotenceIdentifiersInput)
            throws ActionException {
        try {
            if (idempotenceIdentifiersInput == null) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.CREATE_UUID_FAILED);
            }
            return this.getIdempotenceIdentifiersApi().idempotenceIdentifiersPost(idempotenceIdentifiersInput);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Deletes through the v2 API with a null second argument, then requires the delete task to
     * reach SUCCEEDED within 10 minutes.
     */
    public void deleteSnapshot(String snapshotId) throws ActionException {
        try {
            SnapshotsApi snapshotsApi = this.getSnapshotApi();
            DeleteDtoAcropolisReturnValueDTOTaskIdDTO deleteResponse = snapshotsApi.deleteSnapshot(snapshotId, null);
            GetDtoErgonTaskDTO waitResponse = waitForTask(deleteResponse.getTaskUuid(), DELETE_TIMEOUT);
            if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.DELETE_SNAPSHOT_FAILED);
            }
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    public GetDtoApplianceConfigurationVirtualDiskDTO getVirtualDisk(String diskUuid) throws ActionException {
        try {
            return this.getVirtualDisksApi().getVirtualDisk(diskUuid, null);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    public GetDtoAcropolisNetworkConfigDTO getNetwork(String networkUuid) throws ActionException {
        try {
            return this.getNetworksApi().getNetwork(networkUuid);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Waits up to ATTACH_TIMEOUT for the attach task; any status other than SUCCEEDED becomes
     * ATTACH_DISK_FAILED.
     */
    public void attachVmDisk(String vmUuid, CreateDtoUhuraVMDiskAttachDTO request) throws ActionException {
        try {
            CreateDtoAcropolisReturnValueDTOTaskIdDTO createResponse = this.getVmsApi().attachVMDisk(vmUuid, request);
            GetDtoErgonTaskDTO waitResponse = waitForTask(createResponse.getTaskUuid(), ATTACH_TIMEOUT);
            if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.ATTACH_DISK_FAILED);
            }
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
        
    }

    /**
     * Builds a single empty CD-ROM disk and attaches it through attachVmDisk; the VM UUID is
     * carried both in the path and in the request body.
     */
    public void attachEmptyDisk(String vmUuid) throws ActionException {
        try {
            CreateDtoUhuraVMDiskDTO emptyDisk = new CreateDtoUhuraVMDiskDTO().isCdrom(true).isEmpty(true);
            CreateDtoUhuraVMDiskAttachDTO attachRequest = new CreateDtoUhuraVMDiskAttachDTO().uuid(vmUuid).vmDisks(Arrays.asList(emptyDisk));
            attachVmDisk(vmUuid, attachRequest);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Maps the requested vmdisk UUIDs to the VM's current disk addresses. Returns null when the VM
     * has no usable non-CD-ROM disks or when none of the requested UUIDs match, and detachVmDisk
     * then does nothing.
     */
    private CreateDtoUhuraVMDiskDetachDTO createDetachDiskDTO(String vmUuid, List<String> disks) throws ActionException {
        CreateDtoUhuraVMDiskDetachDTO detachDTO = null;
        try {
            // The VM is fetched with disk details but without NICs, since only disk addresses are
            // needed here.
            GetDtoUhuraVmConfigDTO vmDto = this.getVmsApi().getVM(vmUuid, true, false);
            // Non-CD-ROM disks of the VM, keyed by their vmdisk UUID
            Map<String, GetDtoUhuraVmDiskInfoDTO> vmDiskMap = new HashMap<>();
            for (GetDtoUhuraVmDiskInfoDTO diskInfoDTO : vmDto.getVmDiskInfo()) {
                if (diskInfoDTO.isIsCdrom()) {
                    continue;
                }
                // Disks whose address from Vm.resolveDiskAddress has no vmdisk UUID are left out
                // of the map and cannot be detached by this method.
                GetDtoAcropolisVMDiskAddressDTO diskAddressDTO = Vm.resolveDiskAddress(diskInfoDTO);
                if (diskAddressDTO.getVmdiskUuid() != null) {
                    vmDiskMap.put(diskAddressDTO.getVmdiskUuid(), diskInfoDTO);
                }
            }
            if (!vmDiskMap.isEmpty()) {
                List<CreateDtoUhuraVmDiskInfoDTO> vmDisks = new ArrayList<>();
                // Requested UUIDs not attached to the VM are skipped silently, so a request for
                // disks A and B where only A is attached detaches just A.
                for (String diskUuid : disks) {
                    if (vmDiskMap.keySet().contains(diskUuid)) {
                        GetDtoUhuraVmDiskInfoDTO vmDiskDTO = vmDiskMap.get(diskUuid);
                        GetDtoAcropolisVMDiskAddressDTO diskAddressDTO = vmDiskDTO.getDiskAddress();
                        CreateDtoAcropolisVMDiskAddressDTO createDiskAddressDTO = new CreateDtoAcropolisVMDiskAddressDTO();
                        createDiskAddressDTO.setDeviceIndex(diskAddressDTO.getDeviceIndex());
                        createDiskAddressDTO.setVmdiskUuid(diskAddressDTO.getVmdiskUuid());
                        if (diskAddressDTO.getDeviceBus() != null) {
                            // The device bus is converted between the two DTO enum types by name,
                            // taken from its string form; a form with no matching constant makes
                            // Enum.valueOf throw IllegalArgumentException, which the catch
                            // translates.
                            createDiskAddressDTO.setDeviceBus(Enum.valueOf(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.class, String.valueOf(diskAddressDTO.getDeviceBus())));
                        }
                        CreateDtoUhuraVmDiskInfoDTO diskInfoDTO = new CreateDtoUhuraVmDiskInfoDTO();
                        // Since CD-ROM disks were excluded when the map was built, this flag is
                        // false for every disk added here.
                        diskInfoDTO.setIsCdrom(vmDiskDTO.isIsCdrom());
                        diskInfoDTO.setDiskAddress(createDiskAddressDTO);
                        vmDisks.add(diskInfoDTO);
                    }

                }
                if (vmDisks.size() > 0) {
                    detachDTO = new CreateDtoUhuraVMDiskDetachDTO();
                    detachDTO.setUuid(vmUuid);
                    detachDTO.setVmDisks(vmDisks);
                }
            }
            return detachDTO;
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Waits at most DETACH_TIMEOUT (90 seconds) for the detach task.
     */
    public void detachVmDisk(String vmUuid, List<String> disks) throws ActionException {
        try {
            CreateDtoUhuraVMDiskDetachDTO detachDTORequest = createDetachDiskDTO(vmUuid, disks);
            if (detachDTORequest != null) {
                CreateDtoAcropolisReturnValueDTOTaskIdDTO createResponse = this.getVmsApi().detachVMDisk(vmUuid, detachDTORequest);
                GetDtoErgonTaskDTO waitResponse = waitForTask(createResponse.getTaskUuid(), DETACH_TIMEOUT);
                if (waitResponse.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                    throw new NutanixActionException(NutanixActionException.NutanixFailureReason.DETACH_DISK_FAILED);
                }
            }
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
        
    }

    /**
     * Creates the VM, waits up to 10 minutes, then returns a fresh read of it with disks and NICs,
     * using the first entity id the finished task reports.
     */
    public GetDtoUhuraVmConfigDTO createVm(CreateDtoUhuraVmConfigDTO vmConfigDTO) throws ActionException {
        try {
            CreateDtoAcropolisReturnValueDTOTaskIdDTO createResponse = this.getVmsApi().createVM(vmConfigDTO);
            // A null or empty task UUID means no task to follow, so the create is treated as
            // failed without polling.
            if ((createResponse.getTaskUuid() != null) && !createResponse.getTaskUuid().isEmpty()) {
                GetDtoErgonTaskDTO waitResponse = waitForTask(createResponse.getTaskUuid(), CREATE_TIMEOUT);
                if ((waitResponse.getProgressStatus() == GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) && (waitResponse.getEntityList().size() > 0)) {
                    return getVm(waitResponse.getEntityList().get(0).getEntityId(), true, true);
                } else {
                    // Unlike updateVm, this failure is built from the task's meta response, so
                    // details the task reported can reach the translated exception.
                    throw NutanixActionException.translateNutanixException(waitResponse.getMetaResponse(), NutanixActionException.NutanixFailureReason.CREATE_VM_FAILED);
                }
            } else {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.CREATE_VM_FAILED);
            }
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Same flow as createVm, but any failure is reported as UPDATE_VM_FAILED without the task's
     * meta response.
     */
    public GetDtoUhuraVmConfigDTO updateVm(String vmUuid, UpdateDtoUhuraVmConfigDTO vmConfigDTO) throws ActionException {
        try {
            UpdateDtoAcropolisReturnValueDTOTaskIdDTO createResponse = this.getVmsApi().updateVM(vmUuid, vmConfigDTO);
            if ((createResponse.getTaskUuid() != null) && !createResponse.getTaskUuid().isEmpty()) {
                GetDtoErgonTaskDTO waitResponse = waitForTask(createResponse.getTaskUuid(), UPDATE_TIMEOUT);
                if ((waitResponse.getProgressStatus() == GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) && (waitResponse.getEntityList().size() > 0)) {
                    return this.getVm(waitResponse.getEntityList().get(0).getEntityId(), true, true);
                } else {
                    throw new NutanixActionException(NutanixActionException.NutanixFailureReason.UPDATE_VM_FAILED);
                }
            } else {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.UPDATE_VM_FAILED);
            }
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    public void deleteVm(String vmUuid) throws ActionException {
        try {
            // The returned task is not waited on, so this method returns once the request is
            // accepted rather than when the VM is gone.
            this.getVmsApi().deleteVM(vmUuid, false, null);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
        
    }

    /**
     * Passes the query through the v3 data API unchanged; only errors are translated.
     */
    public ChangedRegions getChangeRegions(ChangedRegionsQuery regionsQuery) throws ActionException {
        try {
            return this.getDataApi().dataChangedRegionsPost(regionsQuery);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    public String getClusterVersion() throws ActionException {
        try {
            return this.getClusterApi().getClusterInfo().getVersion();
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Posts a v3 snapshot intent and polls its state until it is neither PENDING nor RUNNING.
     * Unlike waitForTask, the first response is checked before any sleep, so an already complete
     * snapshot returns immediately. With a 600,000 ms limit and 5,000 ms polls there are at most
     * 120 re-reads; the timeout's INTERNAL_ERROR is then passed through translateNutanixException
     * like any other failure.
     */
    public VmSnapshotIntentResponse createSnapshotV3(VmSnapshotIntentInput request) throws ActionException {
        try {
            VmSnapshotIntentResponse vmSnapshotIntentResponse = this.getVmSnapshotApi().vmSnapshotsPost(request);
            int elapsed = 0;
            while (shouldWaitForSnapshot(vmSnapshotIntentResponse)) {
                if (elapsed >= CREATE_SNAPSHOT_TIMEOUT) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
                Thread.sleep(POLLING_INTERVAL);
                elapsed += POLLING_INTERVAL;
                // Each re-read uses the UUID from the metadata of the previous response.
                vmSnapshotIntentResponse = getSnapshotV3(vmSnapshotIntentResponse.getMetadata().getUuid());
            }
            if (!isValidSnapshot(vmSnapshotIntentResponse)) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.CREATE_SNAPSHOT_FAILED);
            }
            return vmSnapshotIntentResponse;
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * A missing response, status or state counts as still in progress, so the loop keeps polling
     * rather than failing.
     */
    private boolean shouldWaitForSnapshot(VmSnapshotIntentResponse snapshotIntentResponse) {
        return snapshotIntentResponse == null
                || snapshotIntentResponse.getStatus() == null
                || snapshotIntentResponse.getStatus().getState() == null
                || snapshotIntentResponse.getStatus().getState().equals("PENDING")
                || snapshotIntentResponse.getStatus().getState().equals("RUNNING");
    }

    /**
     * Only the state "COMPLETE" counts as success; any other final state makes createSnapshotV3
     * fail with CREATE_SNAPSHOT_FAILED.
     */
    private boolean isValidSnapshot(VmSnapshotIntentResponse snapshotIntentResponse) {
        return snapshotIntentResponse != null
                && snapshotIntentResponse.getStatus() != null
                && snapshotIntentResponse.getStatus().getState() != null
                && snapshotIntentResponse.getStatus().getState().equals("COMPLETE");
    }

    public VmSnapshotIntentResponse getSnapshotV3(String snapshotId) throws ActionException {
        try {
            return this.getVmSnapshotApi().vmSnapshotsUuidGet(snapshotId);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * Reads the snapshot first, so a lookup failure is translated before any delete is sent; the
     * delete call itself is not awaited.
     */
    public void deleteSnapshotV3(String snapshotId) throws ActionException {
        try {
            VmSnapshotIntentResponse snapshotResponse = getSnapshotV3(snapshotId);
            if (snapshotResponse == null) {
                throw new NutanixActionException(NutanixActionException.NutanixFailureReason.DELETE_SNAPSHOT_FAILED);
            }
            this.getVmSnapshotApi().vmSnapshotsUuidDelete(snapshotId);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    public VmIntentResponse getVmV3(String vmUuid) throws ActionException {
        try {
            return this.getVmsApiV3().vmsUuidGet(vmUuid);
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * The guest-tool config is sent through the v1 API and the returned application names are
     * normalized before the DTO is handed back.
     */
    public ManageGuestToolConfigDTO installGuestTool(String vmUuid, ManageGuestToolConfigDTO guestToolsDTO) throws ActionException {
        try {
            return remapGuestToolResponse(this.getGuestToolApi().manageGuestTool(vmUuid, guestToolsDTO));
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    public ManageGuestToolConfigDTO getGuestToolInfo(String vmUuid) throws ActionException {
        try {
            return remapGuestToolResponse(this.getGuestToolApi().getGuestToolInfo(vmUuid));
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    /**
     * The v1 mount call answers with a map; only a true "value" entry yields true. A missing entry
     * unboxes null, throws, and reaches the caller translated.
     */
    public boolean mountGuestTool(String vmUuid) throws ActionException {
        try {
            Map<String, Boolean> result = this.getGuestToolApi().mountGuestTool(vmUuid);
            if (!result.get("value")) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            throw NutanixActionException.translateNutanixException(t);
        }
    }

    // Normalizes application names to lower case with underscores instead of spaces
    private ManageGuestToolConfigDTO remapGuestToolResponse(ManageGuestToolConfigDTO manageGuestToolConfigDTO) {
        // Null or empty application maps are returned untouched. Otherwise the DTO is changed in
        // place, e.g. "File Level Restore" becomes "file_level_restore"; names that normalize to
        // the same key collapse into one entry.
        if (manageGuestToolConfigDTO.getApplications() != null &&  manageGuestToolConfigDTO.getApplications().size() > 0) {
            HashMap<String, Boolean> applicationMap = new HashMap<>();
            for (Map.Entry<String, Boolean> entry : manageGuestToolConfigDTO.getApplications().entrySet()) {
                String key = entry.getKey().toLowerCase().replace(" ", "_");
                Boolean value = entry.getValue();
                applicationMap.put(key, value);
            }
            manageGuestToolConfigDTO.setApplications(applicationMap);
        }
        return manageGuestToolConfigDTO;
    }

    // Polls the task until it leaves the queued/running state or the timeout expires
    public GetDtoErgonTaskDTO waitForTask(String taskUuid, long timeout) throws ActionException {
        try {
            // A new TasksApi is built on the shared v2.0 client for each wait.
            TasksApi tasksApi = new TasksApi(getApiClient());
            int elapsed = 0;
            while (true) {
                if (elapsed >= timeout) {
                    throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
                }
                // The sleep comes before the first status check, so every wait lasts at least 5
                // seconds even for a task that has already finished.
                Thread.sleep(POLLING_INTERVAL);
                elapsed += POLLING_INTERVAL;
                GetDtoErgonTaskDTO task = null;
                task = tasksApi.getTask(taskUuid, false);
                // QUEUED and RUNNING keep the loop going; any other status is returned as is, and
                // callers then decide whether it counts as success.
                switch (task.getProgressStatus()) {
                    case QUEUED:
                    case RUNNING:
                        break;
                    default:
                        return task;
                }
            }
        } catch (Throwable t) {
            // Every failure here, including the timeout, an ApiException from the status read, or
            // an interrupted sleep, becomes the same INTERNAL_ERROR, so the original cause is not
            // carried to the caller.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }
    }

}
