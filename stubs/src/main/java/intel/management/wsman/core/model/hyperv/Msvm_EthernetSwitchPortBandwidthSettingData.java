// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import java.math.BigInteger;
import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_EthernetSwitchPortBandwidthSettingData extends CIM_SettingData {
    private BigInteger Reservation;
    private BigInteger Limit;
    private BigInteger BurstLimit;
    private BigInteger BurstSize;
    private Long Weight;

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

    public BigInteger getBurstLimit() {
        return BurstLimit;
    }

    public void setBurstLimit(BigInteger value) {
        this.BurstLimit = value;
    }

    public BigInteger getBurstSize() {
        return BurstSize;
    }

    public void setBurstSize(BigInteger value) {
        this.BurstSize = value;
    }

    public Long getWeight() {
        return Weight;
    }

    public void setWeight(Long value) {
        this.Weight = value;
    }
}
