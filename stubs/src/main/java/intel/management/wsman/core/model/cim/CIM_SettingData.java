// Stand-in for the Hyper-V WS-Management library.
package intel.management.wsman.core.model.cim;

public class CIM_SettingData {
    private String InstanceID;
    private String ElementName;
    private String Caption;

    public String getInstanceID() {
        return InstanceID;
    }

    public void setInstanceID(String value) {
        this.InstanceID = value;
    }

    public String getElementName() {
        return ElementName;
    }

    public void setElementName(String value) {
        this.ElementName = value;
    }

    public String getCaption() {
        return Caption;
    }

    public void setCaption(String value) {
        this.Caption = value;
    }
}
