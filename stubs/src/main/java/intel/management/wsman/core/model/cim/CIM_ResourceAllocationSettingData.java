// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.cim;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class CIM_ResourceAllocationSettingData extends CIM_SettingData {
    private Integer ResourceType;
    private String ResourceSubType;
    private String OtherResourceType;
    private String Address;
    private String AddressOnParent;
    private String Parent;
    private String AllocationUnits;
    private String VirtualQuantityUnits;
    private Boolean AutomaticAllocation;
    private Boolean AutomaticDeallocation;
    private Integer ConsumerVisibility;
    private Integer MappingBehavior;
    private Long Weight;
    private String[] HostResource;
    private String[] Connection;
    private String[] VirtualSystemIdentifiers;
    private BigInteger VirtualQuantity;
    private BigInteger Reservation;
    private BigInteger Limit;

    public Integer getResourceType() {
        return ResourceType;
    }

    public void setResourceType(Integer value) {
        this.ResourceType = value;
    }

    public String getResourceSubType() {
        return ResourceSubType;
    }

    public void setResourceSubType(String value) {
        this.ResourceSubType = value;
    }

    public String getOtherResourceType() {
        return OtherResourceType;
    }

    public void setOtherResourceType(String value) {
        this.OtherResourceType = value;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String value) {
        this.Address = value;
    }

    public String getAddressOnParent() {
        return AddressOnParent;
    }

    public void setAddressOnParent(String value) {
        this.AddressOnParent = value;
    }

    public String getParent() {
        return Parent;
    }

    public void setParent(String value) {
        this.Parent = value;
    }

    public String getAllocationUnits() {
        return AllocationUnits;
    }

    public void setAllocationUnits(String value) {
        this.AllocationUnits = value;
    }

    public String getVirtualQuantityUnits() {
        return VirtualQuantityUnits;
    }

    public void setVirtualQuantityUnits(String value) {
        this.VirtualQuantityUnits = value;
    }

    public Boolean getAutomaticAllocation() {
        return AutomaticAllocation;
    }

    public void setAutomaticAllocation(Boolean value) {
        this.AutomaticAllocation = value;
    }

    public Boolean getAutomaticDeallocation() {
        return AutomaticDeallocation;
    }

    public void setAutomaticDeallocation(Boolean value) {
        this.AutomaticDeallocation = value;
    }

    public Integer getConsumerVisibility() {
        return ConsumerVisibility;
    }

    public void setConsumerVisibility(Integer value) {
        this.ConsumerVisibility = value;
    }

    public Integer getMappingBehavior() {
        return MappingBehavior;
    }

    public void setMappingBehavior(Integer value) {
        this.MappingBehavior = value;
    }

    public Long getWeight() {
        return Weight;
    }

    public void setWeight(Long value) {
        this.Weight = value;
    }

    public String[] getHostResource() {
        return HostResource;
    }

    public void setHostResource(String[] value) {
        this.HostResource = value;
    }

    public String[] getConnection() {
        return Connection;
    }

    public void setConnection(String[] value) {
        this.Connection = value;
    }

    public String[] getVirtualSystemIdentifiers() {
        return VirtualSystemIdentifiers;
    }

    public void setVirtualSystemIdentifiers(String[] value) {
        this.VirtualSystemIdentifiers = value;
    }

    public BigInteger getVirtualQuantity() {
        return VirtualQuantity;
    }

    public void setVirtualQuantity(BigInteger value) {
        this.VirtualQuantity = value;
    }

    public BigInteger getReservation() {
        return Reservation;
    }

    public void setReservation(BigInteger value) {
        this.Reservation = value;
    }

    public BigInteger getLimit() {
        return Limit;
    }

    public void setLimit(BigInteger value) {
        this.Limit = value;
    }

    /** Sets a single host resource. */
    public void setHostResource(String value) {
        this.HostResource = null == value ? null : new String[]{value};
    }

    /** The feature settings (bandwidth, VLAN, routing domain ...) that this resource carries. */
    private final List<CIM_SettingData> features = new ArrayList<>();

    public List<CIM_SettingData> getFeatureSettingData() {
        return features;
    }
}
