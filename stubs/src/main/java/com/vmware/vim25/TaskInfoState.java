// Stand-in for the vSphere SDK enumeration TaskInfoState.
package com.vmware.vim25;

public enum TaskInfoState {
    QUEUED("queued"),
    RUNNING("running"),
    SUCCESS("success"),
    ERROR("error");

    private final String val;

    TaskInfoState(String val) {
        this.val = val;
    }

    public String value() {
        return this.val;
    }

    @Override
    public String toString() {
        return this.val;
    }
}
