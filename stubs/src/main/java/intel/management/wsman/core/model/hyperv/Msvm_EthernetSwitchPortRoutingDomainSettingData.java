// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.hyperv;

import intel.management.wsman.core.model.cim.CIM_SettingData;

public class Msvm_EthernetSwitchPortRoutingDomainSettingData extends CIM_SettingData {
    private String RoutingDomainGuid;
    private String RoutingDomainName;
    private Long[] IsolationIdList;
    private String[] IsolationIdNameList;

    public String getRoutingDomainGuid() {
        return RoutingDomainGuid;
    }

    public void setRoutingDomainGuid(String value) {
        this.RoutingDomainGuid = value;
    }

    public String getRoutingDomainName() {
        return RoutingDomainName;
    }

    public void setRoutingDomainName(String value) {
        this.RoutingDomainName = value;
    }

    public Long[] getIsolationIdList() {
        return IsolationIdList;
    }

    public void setIsolationIdList(Long[] value) {
        this.IsolationIdList = value;
    }

    public String[] getIsolationIdNameList() {
        return IsolationIdNameList;
    }

    public void setIsolationIdNameList(String[] value) {
        this.IsolationIdNameList = value;
    }
}
