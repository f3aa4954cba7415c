// Stand-in for the vSphere SDK data object LocalizedMethodFault (a plain class).
package com.vmware.vim25;

public class LocalizedMethodFault extends DynamicData {
    public MethodFault fault;

    public MethodFault getFault() {
        return this.fault;
    }

    public void setFault(MethodFault fault) {
        this.fault = fault;
    }

    public String localizedMessage;

    public String getLocalizedMessage() {
        return this.localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        this.localizedMessage = localizedMessage;
    }
}
