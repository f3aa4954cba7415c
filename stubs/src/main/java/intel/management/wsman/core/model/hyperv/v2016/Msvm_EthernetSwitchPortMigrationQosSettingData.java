// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv.v2016;

import java.math.BigInteger;
import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_EthernetSwitchPortMigrationQosSettingData extends CIM_SettingData {
    private BigInteger Switch_DefaultReservation;
    private BigInteger OutboundReservedValue;
    private BigInteger OutboundMaximumMbps;
    private BigInteger InboundMaximumMbps;

    public BigInteger getSwitch_DefaultReservation() {
        return Switch_DefaultReservation;
    }

    public void setSwitch_DefaultReservation(BigInteger value) {
        this.Switch_DefaultReservation = value;
    }

    public BigInteger getOutboundReservedValue() {
        return OutboundReservedValue;
    }

    public void setOutboundReservedValue(BigInteger value) {
        this.OutboundReservedValue = value;
    }

    public BigInteger getOutboundMaximumMbps() {
        return OutboundMaximumMbps;
    }

    public void setOutboundMaximumMbps(BigInteger value) {
        this.OutboundMaximumMbps = value;
    }

    public BigInteger getInboundMaximumMbps() {
        return InboundMaximumMbps;
    }

    public void setInboundMaximumMbps(BigInteger value) {
        this.InboundMaximumMbps = value;
    }
}
